/*
 * ORMLite entity for the signed-in user in the "user" table, keyed by the profile string and
 * carrying the serial key and display name.
 */
package com.dorratia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user")
public class UserProfile {

	@DatabaseField(id = true)
	private String profile;

	@DatabaseField
	private String serialKey;

	@DatabaseField
	private String displayName;
	
	/**
	 * Leaves out displayName.
	 */
	@Override
	public String toString() {
		return "UserProfile [profile=" + profile + ", serialKey=" + serialKey
				+ "]";
	}

	/**
	 * No-argument constructor that ORMLite uses to build the objects it reads from the table.
	 */
	public UserProfile(){}
	
	public UserProfile(String profile, String serialKey){
		this.profile=profile; this.serialKey=serialKey;
	}
	
	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getSerialKey() {
		return serialKey;
	}

	public void setSerialKey(String serialKey) {
		this.serialKey = serialKey;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
