/*
 * Maps one row of the books table through ORMLite. The database assigns id on insert, and the four
 * plain string columns are filled through the setters before a save. A Request holds its book as a
 * foreign field, so saving a request can create the book row as well.
 */
package com.dorratia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "books")
public class Book {

	/**
	 * Stays 0 on a new Book; ORMLite writes the generated key here when the row is inserted.
	 */
	@DatabaseField(generatedId=true)
	private int id;

	@DatabaseField
	String title;

	@DatabaseField
	String author;

	@DatabaseField
	String bibsysnumber;

	@DatabaseField
	String admnumber;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getBibsysnumber() {
		return bibsysnumber;
	}
	public void setBibsysnumber(String bibsysnumber) {
		this.bibsysnumber = bibsysnumber;
	}
	public void setAdmnumber(String admnumber) {
		this.admnumber = admnumber;
	}
}
