/*
 * Groups the requests that share one pickup location under a title and stores the group in the
 * requestgroups table. Requests are added to the in-memory collection first; once the group is
 * read back, the collection holds the stored requests whose group field points at this row.
 * isNotYetArrived classifies the whole group from its requests' end hold dates.
 */
package com.dorratia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The requests of one pickup location, titled with that location.
 */
@DatabaseTable(tableName = "requestgroups")
public class RequestGroup {

	@DatabaseField(generatedId=true)
	private int id;

	@DatabaseField
	String title;

	/**
	 * Filled by addRequest before the group is saved; a group read from the database gets its
	 * stored requests here.
	 */
	@ForeignCollectionField(eager=true)
	Collection<Request> requests = new ArrayList<Request>();

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Collection<Request> getRequests() {
		return requests;
	}
	public void addRequest(Request request) {
		requests.add(request);
	}

	/**
	 * The rule ResponseParser sorts by: an end hold date of "00000000" means not yet arrived.
	 */
	public boolean isNotYetArrived() {
		// One request with any other end hold date makes the whole group count as arrived, and so
		// does null, which equalsIgnoreCase never matches.
		for (Request request : requests) {
			if (!"00000000".equalsIgnoreCase(request.endHoldDate))
				return false;
		}
		// Reached only when every request has "00000000". An empty group still gives false, so two
		// waiting requests give true but none give false.
		return !requests.isEmpty();
	}
}
