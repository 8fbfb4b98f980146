/*
 * Runs one server request off the UI thread and routes its reply by the event number set before
 * execution. doInBackground sends a POST with postData for the renew event and a GET for all
 * others. onPostExecute runs on the UI thread, drops the result if the task was marked cancelled,
 * and otherwise marks it finished and dispatches to a branch for that event. Interactive events
 * report failures through Model.showErrorCode and hide failed notifications. The two background
 * events raise error notifications instead and, on success, schedule loan-due or request
 * notifications according to the "settings" preferences. setEvent, plus setPostData for POSTs,
 * must be called before execute.
 */
package com.dorratia.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.model.Loan;
import com.dorratia.model.RequestGroup;
import com.dorratia.ui.activity.MainActivity;
import com.dorratia.ui.activity.SettingsActivity;
import com.dorratia.ui.notifications.Notifications;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * This class handles all the requests to/from the server
 */
public class RequestTask extends AsyncTask<String, String, NetworkMessage> {

	// The various states the task can be in.
	public static final int STATUS_READY = 0; // newly constructed and ready to
												// run
	public static final int STATUS_CANCELLED = 1;
	/**
	 * Lifecycle: READY until doInBackground sets PROCESSING, then FINISHED in onPostExecute.
	 * CANCELLED, set by a caller through setStatus, survives both and suppresses result handling.
	 */
	public static final int STATUS_PROCESSING = 2;
	public static final int STATUS_FINISHED = 3;
	
	/**
	 * Each ID is passed by both the error and the success notification of its kind, so the two
	 * share one value.
	 */
	public static final String notification_ID_Loans = "4567654";

	public static final String notification_ID_Requests = "1040";

	/**
	 * Chooses POST or GET in doInBackground and the handling branch in onPostExecute; stays 0
	 * unless setEvent is called.
	 */
	int event;
	/**
	 * Read only for the renew event; every other event ignores it.
	 */
	List<NameValuePair> postData;
	// status is public so you can get it from anywhere without needing a
	// function
	public int status = STATUS_READY;


	/**
	 * Sets the event of the task
	 * 
	 * @param _event
	 */
	public void setEvent(int _event) 
	{
		event = _event;
	}

	/**
	 * If task has been cancelled, then mark it as cancelled
	 * 
	 * @param newStatus
	 */
	public void setStatus(int newStatus) 
	{
		// Setting STATUS_CANCELLED before the reply arrives makes onPostExecute return without
		// handling it; the network call itself is not stopped.
		status = newStatus;
		DorraTiaApp.debug("cancelled : " + this);
	}

	/**
	 * For the POST requests
	 * 
	 * @param _data
	 */
	public void setPostData(List<NameValuePair> _data) 
	{
		postData = _data;
	}

	@Override
	protected NetworkMessage doInBackground(String... params) 
	{

		// Runs on the background thread. A task cancelled while still queued stays cancelled.
		if (status != STATUS_CANCELLED) status = STATUS_PROCESSING;
		NetworkMessage message = null;
		// Extension requests are sent as HTTP POST
		if (event == DorraTiaApp.EVENT_REQUEST_RENEWLOANS) 
		{
			// params[0] is the complete URL built by RequestService; any further parameters are
			// ignored.
			message = NetworkManager.doHTTPPost(params[0], postData);
		} 
		else 
		{
			message = NetworkManager.doHTTPGetWithHTTPCLIENT(params[0]);
		}
		
		return message;
	}

	@Override
	protected void onPostExecute(NetworkMessage message)
	{
		
		DorraTiaApp.debug("@@@@@@@@@@@@@@@@@@@@@@@");
		DorraTiaApp.debug("data arrived, " + this);
		DorraTiaApp.debug("@@@@@@@@@@@@@@@@@@@@@@@");

	    //Check our flag to see if we've been cancelled, and if so
	    // return without calling the event handler.
	    if (status == STATUS_CANCELLED) 
	    {
	      DorraTiaApp.debug("****** request cancelled *******");
	      return;
	    }
	    
	    // Set before the branches run, so an early return inside a branch still leaves the task
	    // FINISHED.
	    status = STATUS_FINISHED;
	    
		// An event with no matching case is silently ignored after being marked finished.
		switch(event)
		{
		case DorraTiaApp.EVENT_REQUEST_LOGIN: // login request
			
			// The error code is checked before the response. All three outcomes fall through to
			// hideFailedNotifications below.
			if(message.getErrorCode() > 0)
			{
				//show the dlg as error
				Model.getInstance().showErrorCode(message.getErrorCode());
			} else if (message.getResponse() == null)
			{
				// show unknown error dialog
				Model.getInstance().showErrorCode(667); 
			
			} else
			{ // we have the message to parse
				ResponseParser parser = new ResponseParser();
				parser.parseLoginResponse(message.getResponse());
			}
			
			
			Notifications.hideFailedNotifications(DorraTiaApp.getApplication().getApplicationContext());
			
			break;
		case DorraTiaApp.EVENT_REQUEST_DISPLAY_NAME: // display name request
			// Failures for this event are only logged: no dialog or notification is shown, and the
			// parser is not run.
			if(message.getErrorCode() > 0)
			{
				DorraTiaApp.debug(" error code greater");
				return;
			}
				
			if(message.getResponse() == null)
			{
				DorraTiaApp.debug(" response null");
				return;
			}
			
			ResponseParser parser = new ResponseParser();
			parser.parseDisplayName(message.getResponse());
			break;
			
		case DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD: // loans and holds request
			// With no profile set, the reply is dropped before any error handling, and failed
			// notifications are not hidden.
			if(Model.getInstance().getProfile()==null)
			{
				
				return;
			}
			
			if(message.getErrorCode() > 0)
			{
				DorraTiaApp.debug(" error code > 0");
				Model.getInstance().showErrorCode(message.getErrorCode());

			} else if (message.getResponse() == null)
			{
				DorraTiaApp.debug(" response null");
				Model.getInstance().showErrorCode(667);
			} else
			{ // we can parse the message
				ResponseParser parserLoadAndHolds = new ResponseParser();
				parserLoadAndHolds.parseLoandAndHoldsResponse(message.getResponse());
			}
			
			
			Notifications.hideFailedNotifications(DorraTiaApp.getApplication().getApplicationContext());
			
	
			break;

		
		case DorraTiaApp.EVENT_REQUEST_LOANS_BACKGROUND_SERVICE: // loans notification request
			if(Model.getInstance().getProfile()==null)
			{
				return;
			}
			// Unlike the interactive branches, a null response is checked before the error code,
			// and either one raises an error notification rather than a dialog.
			if(message.getResponse() == null)
			{
				showErrorNotificationForLoans();
				return;
			}
			
			if(message.getErrorCode() > 0)
			{
				showErrorNotificationForLoans();
				return;
			}

			ResponseParser parserLoadAndHolds = new ResponseParser();
			parserLoadAndHolds.parseLoandAndHoldsResponse(message.getResponse());
			
			// Counts due loans from Model.getInstance().getLoans(), not from the message, after
			// the parse above.
			this.prepareNotificationsForLoans(message);
			
			break;
		
		case DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD_BACKGROUND_SERVICE: // requests notification request
			if(Model.getInstance().getProfile()==null)
			{
				return;
			}
			if(message.getResponse() == null)
			{
				showErrorNotificationForRequests();
				return;
			}
			
			if(message.getErrorCode() > 0)
			{
				showErrorNotificationForRequests();
				return;
			}

			ResponseParser parserRequests = new ResponseParser();
			parserRequests.parseLoandAndHoldsResponse(message.getResponse());
			
			//check if any requests have arrived
			//if yes , send notifications
			this.prepareNotificationsForRequests(message);
			
			break;

		case DorraTiaApp.EVENT_REQUEST_RENEWLOANS: // extension request
			if(Model.getInstance().getProfile()==null)
			{
				return;
			}
			if(message.getErrorCode() > 0)
			{
			//show the dlg as error
			Model.getInstance().showErrorCode(message.getErrorCode());
			} else if (message.getResponse() == null)
			{

				Model.getInstance().showErrorCode(667);
			} else
			{ // we have the message to parse
					
					ResponseParser parseconfirmation = new ResponseParser();
					// The parsed confirmation is stored in a static field of MainActivity; nothing
					// is displayed from this branch.
					MainActivity.mConfirmationMessage = parseconfirmation.parseLoanExtensionResponse(message
							.getResponse());
			}
			
			Notifications.hideFailedNotifications(DorraTiaApp.getApplication().getApplicationContext());
			break;
		}
		
	}
	
	
	private void showErrorNotificationForLoans() 
	{
		SharedPreferences prefernce = DorraTiaApp.getApplication().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// When the keys were never written, loan notifications default to off and the master
		// switch defaults to on.
		boolean isActive = prefernce.getBoolean("loans", false);
		boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
		
		// Non-short-circuit &; with both booleans already read, it gives the same result as &&.
		if(isNotificationsEnabled & isActive)
		{
			//put into prefs
			prefernce.edit().putBoolean("loans_error_shown", true).commit();
					
			// commit() above writes the flag synchronously first. The error notification is then
			// scheduled for the current moment, not for the user's chosen hour.
			Calendar notifyTime = Calendar.getInstance();
			String notTitle = DorraTiaApp.getApplication().getResources().getString(R.string.notification_loans_title);
			String text = DorraTiaApp.getApplication().getResources().getString(R.string.notification_error_text);
			Notifications.scheduleNotification(notTitle, text, notification_ID_Loans, notifyTime.getTime(),SettingsActivity.vibration, Notifications.TYPE_LOANS, DorraTiaApp.getApplication());
		}
		
	}

	
	
	private void showErrorNotificationForRequests() 
	{
		SharedPreferences prefernce = DorraTiaApp.getApplication().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Same flow as the loans error path but keyed on "requests". This default is false, while
		// prepareNotificationsForRequests falls back to SettingsActivity.requestsNotification.
		boolean isActive = prefernce.getBoolean("requests", false);
		boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
		
		if(isNotificationsEnabled & isActive)
		{
			//put into prefs
			prefernce.edit().putBoolean("requests_error_shown", true).commit();
					
			Calendar notifyTime = Calendar.getInstance();
			String notTitle = DorraTiaApp.getApplication().getResources().getString(R.string.notification_request_title);
			String text = DorraTiaApp.getApplication().getResources().getString(R.string.notification_error_text);
			Notifications.scheduleNotification(notTitle, text, notification_ID_Requests, notifyTime.getTime(),SettingsActivity.vibrationRequests, Notifications.TYPE_REQUESTS, DorraTiaApp.getApplication());
		}
		
	}

	private void prepareNotificationsForRequests(NetworkMessage message) 
	{
		ArrayList<RequestGroup> awaiting = new ArrayList<RequestGroup>();
		ArrayList<RequestGroup> notYetArrivedRequests = new ArrayList<RequestGroup>();
		
		if(message.getResponse() != null)
		{
			ResponseParser parserRequests = new ResponseParser();
			// Fills both lists from the response. Only the awaiting list decides whether to
			// notify, e.g. three awaiting requests still produce one notification.
			parserRequests.parseRequests(message.getResponse(), awaiting,notYetArrivedRequests );
			
			if(awaiting.size() > 0)
			{
				// raise notification
				Calendar cal = Calendar.getInstance();
				String title = DorraTiaApp.getApplication().getResources().getString(R.string.notification_request_title);
				String text = DorraTiaApp.getApplication().getResources().getString(R.string.notification_request_text);
				
				SharedPreferences prefernce = DorraTiaApp.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
				boolean isActive = prefernce.getBoolean("requests", SettingsActivity.requestsNotification);
				boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
				
				if(isNotificationsEnabled & isActive)
				{
					Notifications.scheduleNotification(title, text, notification_ID_Requests, cal.getTime(), SettingsActivity.vibrationRequests, Notifications.TYPE_REQUESTS, DorraTiaApp.getApplication());
					System.out.println("notify text:" + text);
				}
			}
			
		}
	}
	
	
	
	private void prepareNotificationsForLoans(NetworkMessage message) 
	{
		int dueItemsCount = 0;
		// Read from DorraTiaApp.getPreferences(), not from the "settings" file used for the other
		// notification keys; defaults to 1 day.
		int daysInAdvance = DorraTiaApp.getPreferences().getInt("advanceDay", 1);
	
		// go through loans and count those due within the days in advance
		for(Loan loan : Model.getInstance().getLoans())
		{
			Date due = loan.getDueDate();
			
			Calendar dueDate = Calendar.getInstance();
			dueDate.setTime(due);
			Calendar checkTime = Calendar.getInstance();
			long daysInAdvanceMillis = 86400 * daysInAdvance * 1000;
			checkTime.setTimeInMillis(checkTime.getTime().getTime() + daysInAdvanceMillis);
			System.out.println("checkTime:" + checkTime);
			System.out.println("dueDate:" + dueDate);
			// A loan counts when now plus the advance window is past its due date. With 1 day
			// (86,400,000 ms), a loan due in 20 hours counts and one due in 30 hours does not;
			// overdue loans also count.
			if(checkTime.after(dueDate))
			{
				dueItemsCount++;
			}
			
		}
		if(dueItemsCount > 0)
		{
			SharedPreferences prefernce = DorraTiaApp.getApplication().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
			boolean isActive = prefernce.getBoolean("loans", SettingsActivity.loansNotification);
			boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
			if(isNotificationsEnabled & isActive)
			{
				int hours = prefernce.getInt("hour", 0);
				int minutes = prefernce.getInt("minutes", 0);
				// Offset from midnight; e.g. hour 8 and minutes 30 give (30*60 + 8*3600)*1000 =
				// 30,600,000 ms, i.e. 08:30 today.
				long timeToAdd = (minutes*60 + (hours*60*60)) * 1000;
				Calendar today = Calendar.getInstance();
				// Clearing all four fields moves today to local midnight, the base to which the
				// chosen time is added.
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				
				Calendar notifyTime = Calendar.getInstance();
				notifyTime.setTimeInMillis(today.getTime().getTime()+timeToAdd);
				String notTitle = DorraTiaApp.getApplication().getResources().getString(R.string.notification_loans_title);
				String text;
				// Singular text for exactly one due loan, plural text for two or more.
				if(dueItemsCount == 1)
				{
					text = DorraTiaApp.getApplication().getResources().getString(R.string.notification_single_loan);
				} else
				{
					text = DorraTiaApp.getApplication().getResources().getString(R.string.notification_multiple_loans);
				}
				Notifications.scheduleNotification(notTitle, text, notification_ID_Loans, notifyTime.getTime(),SettingsActivity.vibration, Notifications.TYPE_LOANS, DorraTiaApp.getApplication());
				
			}
		}
	}
}
