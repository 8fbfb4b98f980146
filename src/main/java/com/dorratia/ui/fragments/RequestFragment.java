package com.dorratia.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.model.RequestGroup;
import com.dorratia.network.RequestService;
import com.dorratia.ui.activity.LoginActivity2;
import com.dorratia.ui.dialogs.ConfirmationDialogFragment;
import com.dorratia.widget.AmazingListView;
import com.dorratia.widget.RequestAmazingAdapter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer of the Model singleton. Events from the Model reach update(), which passes them on as
 * message ids to mEventHandler. All view work therefore runs in handleMessage on the thread that
 * built the handler in onCreateView.
 */
public class RequestFragment extends SherlockFragment implements Observer {
	
	RequestAmazingAdapter mAdapter1 = null;
	RequestAmazingAdapter mAdapter2 = null;

	View rootView = null;
	/**
	 * This field is static, so all instances share it. Each onCreateView replaces it with a
	 * handler bound to the newest view.
	 */
	static Handler mEventHandler = null;
	public static String mConfirmationMessage = null;
	ConfirmationDialogFragment dialog = null;
	
	// true when the method onSaveInstaneState is called;
	// used to prevent an exception by FragmentManager.
	boolean onsaveInstanceStateCalled = false;
	/**
	 * This flag is saved and restored across recreation. Only showProgressBar and hideProgressBar
	 * change it.
	 */
	boolean STATE_PROGRESSBAR_SHOWN_RF = false;
	boolean isFragmentInForeground = false;
	int mStackLevel = 0;
	private Activity mActivity;
	
	/**
	 * One dialog is kept per fragment and reused. showDialog overwrites its text and callback on
	 * every call.
	 */
	public RequestFragment(){
		dialog = ConfirmationDialogFragment.newInstance();
	}

	@Override
    public void onAttach(Activity activity){
	    super.onAttach(activity);
	    mActivity = activity;
	    // Registration lasts until onDestroy, so events can arrive while the fragment is paused.
	    Model.getInstance().addObserver(this);
	    
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_requests, container, false);
		
		/**
		 * Observable is updated with an integer signifies an Event occurred.
		 * The event is received inside the below Handler.
		 */
		mEventHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				int eventID = msg.what;

				// Negative ids are errors. Non-negative ids are 3 for a started request, and
				// anything else, including the 0 sent by update(null), means the list should be
				// redrawn.
				if(eventID < 0){
					// print error log in the console
					System.out.println("RequestFragment, eventID:"+eventID);

					// RequestService error events handling
					switch (eventID) {
					case -667: // no connection

						showDialog(DorraTiaApp.getStringResource(R.string.error_no_connection), null);
						
						// reinitialize rootView if displayed
						if(rootView!=null){
							// cancel the progressbar
							hideProgressBar();
							showListRequests(rootView);
						}
						break;

					// These ids lead to a prompt to log in again. Confirming wipes the stored key,
					// profile and data before the login screen opens.
					case -16:
					case -15:
					case -12:
					case -2:

						// clear the serial key and profile 
						showDialog(DorraTiaApp.getStringResource(R.string.error_2_12), dialog.new ConfirmationDialogInterface() {
						
							@Override
							public void onYes() {
								// clear the serial key
								Model.getInstance().deleteSerialKeyAndPofile();
								Model.getInstance().clearAllData();
								// change activity to the login form
								Intent intent = new Intent(DorraTiaApp.getApplication(), LoginActivity2.class);
								mActivity.startActivity(intent);
								// Finishing the activity keeps the back button from returning to
								// the wiped screen.
								mActivity.finish();
							}
						});
						
						// reinitialize rootView if displayed
						if(rootView!=null){
							hideProgressBar();
							showListRequests(rootView);
						}
						break;
						
					case -11:
					case -10:
						
						showDialog(DorraTiaApp.getStringResource(R.string.error_10_11), null);
						
						// reinitialize rootView if displayed
						if(rootView!=null){
							// cancel the progressbar
							hideProgressBar();
							showListRequests(rootView);
						}
						break;
					case -4:

						showDialog(DorraTiaApp.getStringResource(R.string.error_4), null);

						// reinitialize rootView if displayed
						if(rootView!=null){
							// cancel the progressbar
							hideProgressBar();
							showListRequests(rootView);
							
						}
						break;
					case -666:
					case -14:
					case -9:
					case -8:
					case -7:
					case -6:
					case -5:
					case -3:
					case -1:
						
						showDialog(DorraTiaApp.getStringResource(R.string.error_misc), null);

						// reinitialize rootView if displayed
						if(rootView!=null){
							// cancel the progressbar
							hideProgressBar();
							showListRequests(rootView);
						}
						break;
					// Any other negative id is ignored, and the progress bar keeps its current
					// state.
					default:
						break;
					}
				}
				else{
					switch (eventID) {
					case DorraTiaApp.EVENT_ACTIONITEM_REFRESH: // process started
						showProgressBar();
						break;
					default:
						// No errors, show the list
						hideProgressBar();
						showListRequests(rootView);
						break;
					}
				}
			}
		};

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// From this point, showDialog must not show a dialog, because a FragmentManager
		// transaction after state saving throws IllegalStateException. onResume clears the flag.
		onsaveInstanceStateCalled = true;
		outState.putBoolean("STATE_PROGRESSBAR_SHOWN_RF", STATE_PROGRESSBAR_SHOWN_RF);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		
		super.onActivityCreated(savedInstanceState);
		
		if( savedInstanceState != null)
			STATE_PROGRESSBAR_SHOWN_RF = savedInstanceState.getBoolean("STATE_PROGRESSBAR_SHOWN_RF");
		
		System.out.println(" onActivityCreated(),  STATE_PROGRESSBAR_SHOWN_RF:"+STATE_PROGRESSBAR_SHOWN_RF);
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// set onsaveInstanceState to false when the fragment is resumed
		onsaveInstanceStateCalled = false;
		isFragmentInForeground = true;
		
		// if the showing progress bar flag is false and
		// the Model has the requests data, don't start the request service
		if(STATE_PROGRESSBAR_SHOWN_RF == false && 
				(  Model.getInstance().getRequestsAwaiting()!=null || Model.getInstance().getRequestsNotYetArrived() != null) )
		{
			//showing the list directly
			showListRequests(rootView);
			update(null, null);
		}
		else{
			// A missing serial key is handled like error -12.
			if(Model.getInstance().getSerialKey() == null){
				update(Model.getInstance(), -12);
			}
			// only run the request service for updating the loans when the data is not from today
			else if(DateUtils.isToday(Model.getInstance().getLastUpdateTimes().getTimeInMillis()) == false){
				new RequestService().requestLoansAndHolds(DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD);
				
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		isFragmentInForeground = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Model.getInstance().removeObserver(this);
	}
	public void showProgressBar()
	{
		// show the progress bar
		rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		STATE_PROGRESSBAR_SHOWN_RF = true;
	}
	
	public void hideProgressBar()
	{
		rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
		STATE_PROGRESSBAR_SHOWN_RF = false;
	}

	/**
	 * The parameter hides the field of the same name. The adapter is rebuilt from the Model each
	 * time, and either list may be null.
	 */
	private void showListRequests(View rootView) {

		// Populate the listview with requests from Model
		AmazingListView lv = (AmazingListView) rootView.findViewById(R.id.listViewRequest); 

		List<RequestGroup> groupsAwaiting;
		List<RequestGroup> groupsNotArrived;

		groupsAwaiting = Model.getInstance().getRequestsAwaiting();
		groupsNotArrived = Model.getInstance().getRequestsNotYetArrived();

		final RequestAmazingAdapter adapterRequest = new RequestAmazingAdapter(this.mActivity, groupsAwaiting, groupsNotArrived);

		lv.setAdapter(adapterRequest);
		
		View emptyView = rootView.findViewById(R.id.no_pickup_items);
		
		// The empty view is used only if the layout contains it.
		if(emptyView != null)
			lv.setEmptyView(emptyView);
	}
	
	
	/**
	 * data must be an Integer event id or null, since any other type throws ClassCastException.
	 * onCreateView must have run first, because it creates the handler.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(data!=null){
			Integer event = (Integer) data; 
			mEventHandler.sendEmptyMessage(event. intValue());
		}
		else{
			mEventHandler.sendEmptyMessage(0);
		}
	}
	
	
	void showDialog(String message, ConfirmationDialogFragment.ConfirmationDialogInterface dialogInterface) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
		
        mStackLevel++;
        
        
       // The manager is null while the fragment is detached, and then no dialog is shown.
       if(this.getFragmentManager() != null )
       {
	        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
	        // Only one dialog tagged "dialog" exists at a time. The previous one is removed in the
	        // same transaction.
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        
	        ft.addToBackStack(null);
	
	        // Create and show the dialog.
	        dialog.setTextMessage(message);
	        dialog.setDialogInterface(dialogInterface);
	        
	        // The message is dropped when state is saved, the fragment is not resumed, or another
	        // confirmation dialog is already showing.
	        if( this.onsaveInstanceStateCalled == false && this.isFragmentInForeground == true &&
	        		ConfirmationDialogFragment.isShown == false )
	        {
	        	dialog.show(ft, "dialog");
	        }
       }
	}
}
