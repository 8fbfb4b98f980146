/*
 * Caches the signed-in user's profile, loans and hold requests in memory on top of two DAOs and
 * the shared preferences, and sends integer event codes to observers when data changes. Getters
 * load lazily: each list or profile is read from its DAO the first time the field is null, and the
 * cached copy is returned after that. Setters replace the cache, write through to the database and
 * then notify observers. The DAOs are built from DorraTiaApp.getApplication(), so the instance
 * must first be obtained after the Application's onCreate has run.
 */
package com.dorratia.app;

import android.content.SharedPreferences;

import com.dorratia.model.Loan;
import com.dorratia.model.RequestGroup;
import com.dorratia.model.UserProfile;
import com.dorratia.model.dao.LoansHoldsDAO;
import com.dorratia.model.dao.UserInfoDAO;
import com.dorratia.patterns.observer.WeakObservable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class Model extends WeakObservable 
{
	static Model _instance = null;
	private UserProfile userProfile;
	
	List<RequestGroup> requestsAwaiting = null;
	List<RequestGroup> requestsNotYetArrived = null;
	List<Loan> loans =null;
	String		dataUpdateTime = "";
	String		dataUpdateDate = "";
	String		displayname =null;
	String      solisid = null;
	Calendar calLastUpdatedTime = null;
	Calendar calLastUpdatedExtendLoans = null;

	/**
	 * Built by the field initialisers, so constructing Model needs the Application instance to be
	 * set already.
	 */
	UserInfoDAO userDAO = new UserInfoDAO(DorraTiaApp.getApplication());
	LoansHoldsDAO loansholdsDAO = new LoansHoldsDAO(DorraTiaApp.getApplication());
	
	/**
	 * Chosen once per process. The hour falls in 9..14 and the minute in 0..55 in steps of 5; for
	 * example, nextInt results 3 and 7 give 12:35.
	 */
	static public final int Notification_Hour_Default = 	9 + new Random().nextInt(6);
	static public final int Notification_Minute_Default = 	5 * new Random().nextInt(12);
	static public final int Notification_Advance_Days_Default = 1;
	
	Model(){  }
	
	public static Model getInstance() {
		// Created on the first call and reused after that.
		if (_instance == null) _instance = new Model();
		return _instance;
	}

	public void clearAllData(){
		//clear session specific data
		requestsAwaiting = null;
		requestsNotYetArrived =null;
		loans = null;
		dataUpdateTime =dataUpdateDate="";
		displayname ="";
		calLastUpdatedTime =null;
		calLastUpdatedExtendLoans=null;
		SharedPreferences preferences = DorraTiaApp.getPreferences();
		// Wipes every key in the "settings" preferences, including the saved language and both
		// last-update times.
		preferences.edit().clear().commit();
		loansholdsDAO.clearLoansAndHold();
		userDAO.deleteUserInfo();
		userProfile = null;
		System.gc();
	}
	
	public void closeAllDatabases(){
		userDAO.close();
		loansholdsDAO.close();
	}
	
	public String getDisplayname() {
		// Falls back to the cached profile's name only when no name is held. With no profile
		// loaded, the result can still be null or empty.
		if (displayname ==null || displayname.length()==0)
			if (userProfile != null) displayname =userProfile.getDisplayName();
		return displayname;
	}

	public String getSerialKey() {
		// Loads the stored profile on first use. Returns null when nothing is stored.
		if (userProfile ==null) userProfile = userDAO.getUserSerialkeyAndProfile();
		return (userProfile !=null ? userProfile.getSerialKey() : null);
	}
	
	public String getProfile(){
		if (userProfile ==null) userProfile = userDAO.getUserSerialkeyAndProfile();
		String profile = null;
		if (userProfile !=null){ System.out.println(userProfile.toString()); profile = userProfile.getProfile();}
		else System.out.println("user profile is null");
		return profile;
	}
	
	public void deleteSerialKeyAndPofile(){
		userDAO.deleteUserInfo();
		userProfile =null;
	}
	
	public void setSerialKeyAndPofile(String serialKey , String profile , int eventID){
		// The new profile has no display name until setDisplayName runs.
		userProfile = new UserProfile(profile, serialKey);
		userDAO.createUserInfo(userProfile);
		notifyObservers(Integer.valueOf(eventID));
	}
	
	public void setDisplayName(String displayName , String solisid , int eventID){
		displayname = displayName;
		this.solisid =solisid;
		//update in the database for future use
		if (userProfile !=null){
			userProfile.setDisplayName(displayName);
			userDAO.createUserInfo(userProfile);
		}
		notifyObservers(Integer.valueOf(eventID));
	}

	public void showErrorCode(int error){
		// Errors reach observers as the negated code, so error 3 arrives as Integer -3.
		notifyObservers(Integer.valueOf(error * -1));
	}
	
	public List<RequestGroup> getRequestsAwaiting() {
		if (requestsAwaiting ==null) requestsAwaiting = loansholdsDAO.getRequestsAwaiting();
		return requestsAwaiting;
	}

	public void setAllData(ArrayList<Loan> loans, ArrayList<RequestGroup> requestsAwaiting,ArrayList<RequestGroup> requestsNotYetArrived , int eventID){
		this.requestsAwaiting = requestsAwaiting;
		this.requestsNotYetArrived = requestsNotYetArrived;
		this.loans = loans;
		// The caches are replaced first, then persisted, and only after that are observers
		// notified with eventID.
		loansholdsDAO.saveLoans(this.loans);
		loansholdsDAO.saveRequests(requestsNotYetArrived, requestsAwaiting);
		notifyObservers(Integer.valueOf(eventID));
	}
	
	public List<RequestGroup> getRequestsNotYetArrived() {
		if (requestsNotYetArrived ==null) requestsNotYetArrived = loansholdsDAO.getRequestsNotYetArrived();
		return requestsNotYetArrived;
	}

	public List<Loan> getLoans() {
		if (loans ==null) loans = loansholdsDAO.getLoans();
		return loans;
	}

	public void setExtensionLoans(List<Loan> loansExtended , int eventID){
		this.loans = loansExtended;
		loansholdsDAO.updateLoans(loans);
		setChanged();
		notifyObservers(Integer.valueOf(eventID));
	}
	
	public void updateAllObservers(int eventId ){
		setChanged();
		notifyObservers(Integer.valueOf(eventId));
	}
	
	/**
	 * Recomputes both strings from the last update time on every call, in the current language.
	 */
	public String getDataUpdateTime(){
		formatLastUpdatedDateTime(getLastUpdateTimes());
		return dataUpdateTime;
	}
	public String getDataUpdateDate(){
		formatLastUpdatedDateTime(getLastUpdateTimes());
		return dataUpdateDate;
	}
	public void setLastUpdateTimes(Calendar cal){
		calLastUpdatedTime =cal;
		SharedPreferences preferences = DorraTiaApp.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lastUpdatedTimeInMillis", cal.getTimeInMillis());
		editor.commit();
	}
	public void setLastUpdateExtendLoans(Calendar cal){
		calLastUpdatedExtendLoans =cal;
		SharedPreferences preferences = DorraTiaApp.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lastUpdatedTimeExtendLoansInMillis", cal.getTimeInMillis());
		editor.commit();
	}
	public Calendar getLastUpdateTimes(){
		// When nothing is cached, reads the saved milliseconds. If nothing was saved, the default
		// of 0 yields the epoch start rather than null.
		if (calLastUpdatedTime ==null){
			SharedPreferences preferences = DorraTiaApp.getPreferences();
			calLastUpdatedTime = Calendar.getInstance();
			calLastUpdatedTime.setTimeInMillis(preferences.getLong("lastUpdatedTimeInMillis", 0));
		}
		return calLastUpdatedTime;
	}
	public Calendar getLastUpdateExtendLoans(){
		if (calLastUpdatedExtendLoans ==null){
			SharedPreferences preferences = DorraTiaApp.getPreferences();
			calLastUpdatedExtendLoans = Calendar.getInstance();
			calLastUpdatedExtendLoans.setTimeInMillis(preferences.getLong("lastUpdatedTimeExtendLoansInMillis", 0));
		}
		return calLastUpdatedExtendLoans;
	}
	/**
	 * Drops only the cached value. The next read reloads it from the preferences, so the stored
	 * time is kept.
	 */
	public void clearLastUpdateTimes(){
		calLastUpdatedTime =null;
	}
	public void clearLastUpdateExtendLoans(){
		calLastUpdatedExtendLoans=null;
	}
	/**
	 * Uses the same lazy load as getLastUpdateTimes but returns the raw millisecond value, which
	 * is 0 if nothing was ever saved.
	 */
	public long getLastUpdatedTimeInMillis(){
		if (calLastUpdatedTime ==null){
			SharedPreferences preferences = DorraTiaApp.getPreferences();
			calLastUpdatedTime = Calendar.getInstance();
			calLastUpdatedTime.setTimeInMillis(preferences.getLong("lastUpdatedTimeInMillis", 0));
		}
		return calLastUpdatedTime.getTimeInMillis();
	}
	
	private void formatLastUpdatedDateTime(Calendar cal){
		// A null calendar blanks both strings. The getters in this class always pass a non-null
		// one.
		if (cal ==null) dataUpdateTime=dataUpdateDate="";
		else{
			// Dutch format is day-month-year with a 24-hour clock and the minute padded to two
			// digits, so 14:07 stays "14:07". Calendar.MONTH starts at 0, hence the +1.
			if(DorraTiaApp.getApplication().getLanguage().compareTo(DorraTiaApp.LANGUAGE_CODE_DUTCH)==0){
				String strdate =cal.get(Calendar.DAY_OF_MONTH) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR);
				String strtime = cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE)<10 ? "0"+cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE));
				dataUpdateTime = strtime; dataUpdateDate=strdate;
			}
			// English format is month.day.year with a 12-hour clock and AM/PM, so 14:07 becomes
			// "2:07 PM" and 00:30 becomes "12:30 AM". For any other language neither branch runs,
			// and the previous strings are kept.
			if(DorraTiaApp.getApplication().getLanguage().compareTo(DorraTiaApp.LANGUAGE_CODE_ENGLISH)==0){
				String strdate =(cal.get(Calendar.MONTH) + 1 )+ "." + cal.get(Calendar.DAY_OF_MONTH) + "." + cal.get(Calendar.YEAR);
				// 12-hour clock: hour 0 is shown as 12
				String strtime = (cal.get(Calendar.HOUR)==0 ? 12 : cal.get(Calendar.HOUR)) + ":" + (cal.get(Calendar.MINUTE)<10 ? "0"+cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE))
						+ " "+	(cal.get(Calendar.AM_PM)==Calendar.AM ? "AM" :"PM");
				dataUpdateTime = strtime; dataUpdateDate=strdate;
			}
		}
	}
}
