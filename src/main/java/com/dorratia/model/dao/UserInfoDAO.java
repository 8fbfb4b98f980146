/*
 * Stores a user profile in its own ORMLite database through UserDBOHelper. checkUserDAO runs
 * before each data operation and reopens the helper if needed, so the object stays usable after
 * close. Writes use createOrUpdate keyed by the profile's String id, reads take the first row
 * returned, and deletion clears the whole profile table. SQL errors are printed and leave the
 * method's default result.
 */
package com.dorratia.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.model.UserProfile;

import java.sql.SQLException;
import java.util.List;

public class UserInfoDAO {

	private UserDBOHelper dbHelper;
	private SQLiteDatabase database;
	
	
	private static final String USER_TABLE_NAME = "user";
	private String USER_SERIALKEY = "serialkey";
	private String USER_PROFILE = "profile";
	private Dao<UserProfile, String> userProfileDao;
	
	public UserInfoDAO(Context context) {
		checkUserDAO();
	}
	
	/**
	 * Rebuilds the helper and DAO when the helper is null or not open, and logs each rebuild, so
	 * repeated log lines mark reopened connections.
	 */
	private void checkUserDAO() {
		if (dbHelper == null || !dbHelper.isOpen()) {
			Log.i("UserInfoDAO", "Init new connection to the user DAO database");
			dbHelper = new UserDBOHelper(DorraTiaApp.getApplication());
			try {
				userProfileDao = dbHelper.getDao(UserProfile.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * createOrUpdate overwrites the row with the same key or inserts a new one; a profile with a
	 * different key adds a second row rather than replacing the first.
	 */
	public void createUserInfo(UserProfile userProfile){
		checkUserDAO();
		try {
			userProfileDao.createOrUpdate(userProfile);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	// Gets the stored user profile (with its serialkey)
	public UserProfile getUserSerialkeyAndProfile() {

		checkUserDAO();
		UserProfile userProfile = null;
		try {
			// When several rows exist, whichever queryForAll returns first is used. The result is
			// null when the table is empty or the query fails.
			List<UserProfile> userProfiles = userProfileDao.queryForAll();
			if(userProfiles != null && userProfiles.size() > 0){
				userProfile = userProfiles.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return userProfile;
	}
	
	public void deleteUserInfo() {
		checkUserDAO();
		ConnectionSource connectionSource = null;
		try {
			connectionSource = dbHelper.getConnectionSource();
			TableUtils.clearTable(connectionSource, UserProfile.class);
			connectionSource.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

}
