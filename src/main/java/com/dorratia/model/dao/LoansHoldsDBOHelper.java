/*
 * ORMLite open helper for the loansDB SQLite file, with tables for loans, books, request groups
 * and requests. Creating the database makes all four tables. Any version change drops all four and
 * recreates them, so stored data is discarded on upgrade rather than migrated. The two clear
 * methods empty the tables in the pairs that LoansHoldsDAO uses: loans with books, and request
 * groups with requests.
 */
package com.dorratia.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorratia.model.Book;
import com.dorratia.model.Loan;
import com.dorratia.model.Request;
import com.dorratia.model.RequestGroup;

import java.sql.SQLException;

public class LoansHoldsDBOHelper extends OrmLiteSqliteOpenHelper {
    
	private static final String databaseName = "loansDB";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops and recreates
	 * every table.
	 */
	private static final int databaseVersion = 2;


	public LoansHoldsDBOHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Loan.class);
			TableUtils.createTable(connectionSource, Book.class);
			
			TableUtils.createTable(connectionSource, RequestGroup.class);
			TableUtils.createTable(connectionSource, Request.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors for tables that don't exist, so the upgrade still
			// succeeds when an older database lacks one of them.
			TableUtils.dropTable(connectionSource, Loan.class, true);
			TableUtils.dropTable(connectionSource, Book.class, true);
			
			TableUtils.dropTable(connectionSource, RequestGroup.class, true);
			TableUtils.dropTable(connectionSource, Request.class, true);
			onCreate(sqLiteDatabase, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void clearLoansTable(){
		try {
			ConnectionSource connection = getConnectionSource();
			TableUtils.clearTable(connection, Loan.class);
			TableUtils.clearTable(connection, Book.class);
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void clearRequestsTable(){
		try {
			ConnectionSource connection = getConnectionSource();
			TableUtils.clearTable(connection, RequestGroup.class);
			TableUtils.clearTable(connection, Request.class);
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    
}
