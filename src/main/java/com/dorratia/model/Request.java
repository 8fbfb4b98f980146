/*
 * Maps one row of the requests table: the book asked for, its pickup location, its status, two end
 * dates and the group it is filed under. The book is stored and refreshed along with the request.
 * The group field holds only the group's id, and RequestGroup's collection is matched on that id.
 */
package com.dorratia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "requests")
public class Request {

	@DatabaseField(generatedId=true)
	private int id;

	/**
	 * Saved and loaded with the request, as Loan.book is.
	 */
	@DatabaseField(foreign=true, foreignAutoCreate=true, foreignAutoRefresh=true)
	Book book;

	@DatabaseField
	String location;

	@DatabaseField
	String status;

	/**
	 * yyyyMMdd, or "00000000" while the item has not arrived.
	 */
	@DatabaseField
	String endHoldDate;

	@DatabaseField
	String endRequestDate;

	/**
	 * The group this request is stored under; RequestGroup's collection is read back through it.
	 */
	@DatabaseField(foreign=true)
	RequestGroup requestGroup;

	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setEndHoldDate(String endHoldDate) {
		this.endHoldDate = endHoldDate;
	}
	public void setEndRequestDate(String endRequestDate) {
		this.endRequestDate = endRequestDate;
	}
	/**
	 * Sets the group link; a request saved without it has a null group id and shows up in no
	 * group's requests.
	 */
	public void setForeinRequest(RequestGroup requestGroup) {
		this.requestGroup = requestGroup;
	}
}
