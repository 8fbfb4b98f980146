/*
 * Opens the SQLite file userDB through ORMLite and keeps its single table, the one for
 * UserProfile, matched to databaseVersion. Android calls onCreate when the file does not yet
 * exist, and onUpgrade when the stored version is lower than the one passed here.
 */
package com.dorratia.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorratia.model.UserProfile;

import java.sql.SQLException;

/**
 * ORMLite helper for userDB, holding the UserProfile table.
 */
public class UserDBOHelper extends OrmLiteSqliteOpenHelper {

	private static final String databaseName = "userDB";
	/**
	 * Raising this makes the next open run onUpgrade.
	 */
	private static final int databaseVersion = 1;

	public UserDBOHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			// A failure is only printed, which leaves the database without the table.
			TableUtils.createTable(connectionSource, UserProfile.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// true ignores a missing table. Dropping and recreating means every stored profile is
			// gone after a version change.
			TableUtils.dropTable(connectionSource, UserProfile.class, true);
			onCreate(sqLiteDatabase, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
