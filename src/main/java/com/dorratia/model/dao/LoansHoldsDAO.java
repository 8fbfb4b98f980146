/*
 * Keeps loans and holds (request groups with their child requests) in a local SQLite database
 * through ORMLite. Each instance holds one helper and three DAOs. Every public method except close
 * first calls checkLoansDAO, which builds a new helper and new DAOs whenever the helper is null or
 * closed, so an instance can be reused after close. Saving loans wipes the stored loans and books
 * first, while updateLoans only patches rows that already exist. Reads split request groups by
 * their not-yet-arrived flag. SQL errors are printed and swallowed, so reads return null instead
 * of throwing.
 */
package com.dorratia.model.dao;

import android.content.Context;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.model.Loan;
import com.dorratia.model.Request;
import com.dorratia.model.RequestGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoansHoldsDAO {

	private LoansHoldsDBOHelper dbHelper;
	private Dao<Loan, Integer> loansDao;
	private Dao<RequestGroup,Integer> requetsGroupDao;
	private Dao<Request,Integer> requetDao;
	
	
	private static final String DATA_TABLE_NAME = "loans";
	private String column_data = "data";

	/**
	 * Opens the database at once through checkLoansDAO, which builds the helper from
	 * DorraTiaApp.getApplication().
	 */
	public LoansHoldsDAO(Context context) {
		checkLoansDAO();
	}
	
	/**
	 * Reopens lazily: a null helper (first use, or after close) or one whose isOpen is false gets
	 * replaced. If getDao throws, the exception is printed and the DAO fields keep their previous
	 * values, which are null on first use.
	 */
	private void checkLoansDAO(){
		if (dbHelper == null || !dbHelper.isOpen()) {
			dbHelper = new LoansHoldsDBOHelper(DorraTiaApp.getApplication());
			try {
				loansDao = dbHelper.getDao(Loan.class);
				requetsGroupDao = dbHelper.getDao(RequestGroup.class);
				requetDao = dbHelper.getDao(Request.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void saveLoans(List<Loan> loans) {
		
		checkLoansDAO();
		
		// Null or empty input returns before the table is cleared, so an empty refresh leaves the
		// stored loans in place.
		if(loans == null || loans.size() <= 0)
			return;
		
		try {
			//first delete all stored loans
			dbHelper.clearLoansTable();
			//after that save the loans to the database
			loansDao.setAutoCommit(dbHelper.getConnectionSource().getReadWriteConnection(), true);
			// Each loan is inserted with create rather than createOrUpdate; the clear just before
			// this loop removed the old rows, so ids from a previous save cannot collide.
			for (Iterator iterator = loans.iterator(); iterator.hasNext();) {
				Loan loan = (Loan) iterator.next();
				loansDao.create(loan);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	public void updateLoans(List<Loan> loans) {
		
		checkLoansDAO();
		
		if(loans == null || loans.size() <= 0)
			return;
		
		
		try {
			for (Iterator iterator = loans.iterator(); iterator.hasNext();) {
				Loan newLoan = (Loan) iterator.next();
				//select stored loan and update object
				List<Loan> oldLoan = loansDao.queryForEq("id", newLoan.getId());
				// A loan with no stored row of the same id is skipped, so this method never
				// inserts. Only the due date and renewed flag are copied onto the stored object;
				// its other persisted fields stay as they were.
				if(oldLoan == null || oldLoan.size() <= 0)
					continue;
				Loan loan = oldLoan.get(0);
				loan.setDueDate(newLoan.getDueDate());
				loan.setRenewed(newLoan.isRenewed());
				loansDao.update(loan);
			}


		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Empties the loans, books, request groups and requests tables. checkLoansDAO runs first, so
	 * this also works after close.
	 */
	public void clearLoansAndHold(){
		checkLoansDAO();
		dbHelper.clearLoansTable();
		dbHelper.clearRequestsTable();
	}

	/**
	 * Returns null, not an empty list, when the DAO could not be created, the table is missing or
	 * the query fails, so callers must check for null.
	 */
	public List<Loan> getLoans() {
		
		checkLoansDAO();
		
		List<Loan> loans = null;
		try {
			if (loansDao != null && loansDao.isTableExists()) {
				loans = loansDao.queryForAll();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return loans;
	}

	/**
	 * Not-yet-arrived groups replace the stored requests; the table is cleared when that list, or
	 * else the awaiting list, is non-empty. Awaiting groups are saved afterwards with createOrUpdate.
	 * Clearing after the awaiting pass would drop them.
	 */
	public void saveRequests(List<RequestGroup> requestsNotYetArrived,List<RequestGroup> requestsAwaiting) {
		
		checkLoansDAO();
		
		try {
			// Autocommit is switched on for the read-write connection, so each create and
			// createOrUpdate below is committed as it runs.
			requetsGroupDao.setAutoCommit(dbHelper.getConnectionSource().getReadWriteConnection(), true);
			if(requestsNotYetArrived != null && requestsNotYetArrived.size() > 0){
				//clear tables, than store holds
				dbHelper.clearRequestsTable();
				for (Iterator iterator = requestsNotYetArrived.iterator(); iterator.hasNext();) {
					RequestGroup requestGroup = (RequestGroup) iterator.next();
					requetsGroupDao.createOrUpdate(requestGroup);
					if(requestGroup.getRequests() != null && requestGroup.getRequests().size() > 0){
						for (Iterator iterator2 = requestGroup.getRequests().iterator(); iterator2.hasNext();) {
							Request request = (Request) iterator2.next();
							// Sets the back-reference, so the child row's foreign column points at
							// the group just stored.
							request.setForeinRequest(requestGroup);
							requetDao.create(request);
						}
					}
				}
			}
			if(requestsAwaiting != null && requestsAwaiting.size() > 0){
				// Example: with an empty not-yet-arrived list and two awaiting groups, the table
				// is cleared here and then both groups are stored. When both lists are non-empty,
				// the clear already ran above, and clearing again would erase the not-yet-arrived
				// groups.
				if(requestsNotYetArrived == null || requestsNotYetArrived.size() <= 0)
					dbHelper.clearRequestsTable();
				for (Iterator iterator = requestsAwaiting.iterator(); iterator.hasNext();) {
					RequestGroup requestGroup = (RequestGroup) iterator.next();
					requetsGroupDao.createOrUpdate(requestGroup);
					if(requestGroup.getRequests() != null && requestGroup.getRequests().size() > 0){
						for (Iterator iterator2 = requestGroup.getRequests().iterator(); iterator2.hasNext();) {
							Request request = (Request) iterator2.next();
							request.setForeinRequest(requestGroup);
							requetDao.createOrUpdate(request);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Walks all groups through a closeable iterator and keeps those whose isNotYetArrived is
	 * false. Returns null when the table is absent or a SQL error occurs, and an empty list when
	 * no group matches.
	 */
	public List<RequestGroup> getRequestsAwaiting() {
		
		checkLoansDAO();

		List<RequestGroup> requestGroups = null;
		CloseableIterator<RequestGroup> iterator;
		try {
			if (requetsGroupDao != null && requetsGroupDao.isTableExists()) {
				iterator = requetsGroupDao.iterator();
				requestGroups = new ArrayList<RequestGroup>();
				while(iterator.hasNext()){
					RequestGroup tempRequestGroup = iterator.next();
					if(!tempRequestGroup.isNotYetArrived()){
						requestGroups.add(tempRequestGroup);
					}
				}
				// Closing releases the database cursor held by the iterator.
				iterator.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return requestGroups;
	}
	
	/**
	 * Keeps only the groups flagged not-yet-arrived. Because the flag is a boolean, this method
	 * and getRequestsAwaiting split the stored groups between them, and no group appears in both.
	 */
	public List<RequestGroup> getRequestsNotYetArrived() {
		
		checkLoansDAO();

		List<RequestGroup> requestGroups = null;
		CloseableIterator<RequestGroup> iterator;
		try {
			if (requetsGroupDao != null && requetsGroupDao.isTableExists()) {
				iterator = requetsGroupDao.iterator();
				requestGroups = new ArrayList<RequestGroup>();
				while(iterator.hasNext()){
					RequestGroup tempRequestGroup = iterator.next();
					if(tempRequestGroup.isNotYetArrived()){
						requestGroups.add(tempRequestGroup);
					}
				}
				iterator.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return requestGroups;
	}

	/**
	 * Object caches are cleared before the helper closes, so no DAO keeps entities from this
	 * session. Setting dbHelper to null makes the next checkLoansDAO call open a fresh helper. A
	 * second call to close does nothing.
	 */
	public void close() {
		if (dbHelper != null) {
			//before close connection to the DB clear cache
			loansDao.clearObjectCache();
			requetsGroupDao.clearObjectCache();
			requetDao.clearObjectCache();
			//close connection
			dbHelper.close();
			//set db helper on null
			dbHelper = null;
		}
	}
}
