/*
 * ORMLite entity for one borrowed item in the "loans" table, linking issue and due dates, a
 * renewal flag, a fine and a Book row. The renewed flag exists in memory only.
 */
package com.dorratia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "loans")
public class Loan {

	/**
	 * Generated by the database on insert. allowGeneratedIdInsert also lets an explicitly set id
	 * be kept.
	 */
	@DatabaseField(allowGeneratedIdInsert=true, generatedId=true)
	private int id;

	@DatabaseField
	Date issueDate;                
	
	@DatabaseField
	Date dueDate;                
	
	@DatabaseField
	char canRenew;       
	
	@DatabaseField
	float fine=0;

	/**
	 * Saving a loan inserts its Book if that Book has no row yet, and loading a loan fills in the
	 * Book's fields as well.
	 */
	@DatabaseField(foreign=true, foreignAutoCreate=true, foreignAutoRefresh=true)
	Book book;                    
	
	@DatabaseField
	String loanID;                 
	
	/**
	 * Not annotated, so it is not stored and reads back false for every loan loaded from the
	 * database.
	 */
	boolean isRenewed = false;
	
	public boolean isRenewed() {
		return isRenewed;
	}
	public void setRenewed(boolean isRenewed) {
		System.out.println("loan renewed:" + loanID +" " + isRenewed);
		this.isRenewed = isRenewed;
	}
	public String getLoanID() {
		return loanID;
	}
	public void setLoanID(String loanID) {
		this.loanID = loanID;
	}
	public float getFine() {
		return fine;
	}
	public void setFine(float fine) {
		this.fine = fine;
	}
	public char getCanRenew() {
		return canRenew;
	}
	public void setCanRenew(char canRenew) {
		this.canRenew = canRenew;
	}
	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}
	public Date getDueDate() {
		return dueDate;
	}
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	public Date getIssueDate() {
		return issueDate;
	}
	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
