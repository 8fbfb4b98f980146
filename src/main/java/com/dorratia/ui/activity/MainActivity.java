package com.dorratia.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.model.Loan;
import com.dorratia.network.RequestService;
import com.dorratia.network.RequestTask;
import com.dorratia.ui.adapters.LoanAdapter;
import com.dorratia.ui.dialogs.ConfirmationDialogFragment;
import com.dorratia.ui.dialogs.YesNoDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives Model notifications as Integer event codes and passes them to EventHandler, so all UI
 * changes happen in handleMessage. Negative codes are errors, non-negative codes are states.
 */
public class MainActivity extends SherlockFragmentActivity implements Observer {
	private static final String TAG = MainActivity.class.getName();

	private final int Request_Code_ActivitySettings = 0;
	LoanAdapter mAdapter = null;
	/**
	 * Static and replaced in every onCreate, so events always reach the most recently created
	 * instance.
	 */
	private static Handler mEventHandler = null;
	public static String mConfirmationMessage = null;
	/**
	 * Static, so the list is shared by all instances. Requests stay listed until a back press
	 * clears them.
	 */
	public static ArrayList<RequestTask> networkRequests = new ArrayList<RequestTask>();
	public static int mStackLevel = 0;

	/**
	 * One dialog per activity instance. showDialog refills it with text and callbacks on every
	 * call.
	 */
	ConfirmationDialogFragment dialog = ConfirmationDialogFragment
			.newInstance();
	boolean onsaveInstanceStateCalled = false;
	boolean showExtensionsIcons = false;
	boolean isFragmentInForeground = false;

	boolean STATE_PROGRESSBAR_SHOWN = false;
	boolean STATE_ACTIVITY_RESTARTED = false;

	/* ******************************************************************************
	 * Application interval
	 * ******************************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved spinner stands for a request still running in this process. In a new process
		// none is listed and none will answer, so the flag is dropped and onResume fetches again.
		if (savedInstanceState != null && networkRequests.isEmpty())
			savedInstanceState.remove("STATE_PROGRESSBAR_SHOWN");
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		DorraTiaApp.debug("onCreate: " + this);
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");

		// Set language
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// The locale must be set before setContentView; otherwise the layout inflates with the
		// previous language.
		conf.locale = new Locale(DorraTiaApp.getApplication().getLanguage()
				.toLowerCase());
		res.updateConfiguration(conf, dm);

		setContentView(R.layout.fragment_loans);

		getSupportActionBar().setTitle(
				getResources().getString(R.string.title_activity_main));

		// Request display name
		RequestService requestService = new RequestService();
		RequestTask networkRequest = requestService.requestDisplayName();
		if (networkRequest != null) {
			networkRequests.add(networkRequest);
		}
		DorraTiaApp.debug("display name request: " + networkRequest);

		// register view to model
		Model.getInstance().addObserver(this);

		// Setup renew button
		Button button = (Button) findViewById(R.id.extend_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressBar();
				RequestService requestService = new RequestService();
				RequestTask networkRequest = requestService
						.requestRenewLoan();
				if (networkRequest != null) {
					networkRequests.add(networkRequest);
				}
				DorraTiaApp.debug("renew loan request: "
						+ networkRequest);
			}
		});

		// Event handler
		mEventHandler = new EventHandler();
		((EventHandler) mEventHandler).setActivity(this);

		// setLanguage passes the progress flag as an extra when restarting, so a spinner shown
		// before the restart stays up. With no extras the flag stays false.
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				STATE_PROGRESSBAR_SHOWN = extras
						.getBoolean("STATE_PROGRESSBAR_SHOWN");
			}
			DorraTiaApp.debug("STATE_PROGRESSBAR_SHOWN:"
					+ STATE_PROGRESSBAR_SHOWN);
			if (STATE_PROGRESSBAR_SHOWN) {
				showProgressBar();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		} else {
			// make icons white
			getSupportMenuInflater().inflate(R.menu.activity_main_light, menu);
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		// After a language restart, pending requests are left running and listed. Otherwise each
		// one gets status 1 and the list is emptied.
		if (!STATE_ACTIVITY_RESTARTED) {
			if (networkRequests != null) {
				DorraTiaApp.debug("total networkRequests: "
						+ networkRequests.size());
				// release all network requests
				for (RequestTask request : networkRequests) {
					if (request != null) {
						DorraTiaApp.debug("status #: " + request.status + ", "
								+ request);
						request.setStatus(RequestTask.STATUS_CANCELLED);
					}
				}
			}
			networkRequests.clear();
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the request code is checked. Any return from Settings re-reads the language,
		// whatever the result code.
		if (requestCode == Request_Code_ActivitySettings) {
			setLanguage(true);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		DorraTiaApp.debug("onNewIntent: " + this);
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");

		// must store the new intent unless getIntent() will return the old
		// one
		setIntent(intent);

	}

	@Override
	protected void onResume() {
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		DorraTiaApp.debug("onResume: " + this);
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		super.onResume();
		// Clears the guard set in onSaveInstanceState so showDialog may display dialogs again.
		onsaveInstanceStateCalled = false;

		// No serial key is handled like server error -12, which shows the re-login dialog.
		if (Model.getInstance().getSerialKey() == null) {

			DorraTiaApp.debug("relogon procedure");

			update(Model.getInstance(), -12);
		} else {

			Calendar lastUpdateTime = Model.getInstance().getLastUpdateTimes();
			// Loans are fetched at most once per calendar day on resume. If the spinner flag is
			// already set (restored or restarted), only the spinner is shown, so a second request
			// is not sent for one still in flight.
			if (!DateUtils.isToday(lastUpdateTime.getTimeInMillis())) {

				// make sure we are not in restore mode. We need this
				// progressbar
				// shown. Otherwise we send a new request
				if (STATE_PROGRESSBAR_SHOWN) {
					DorraTiaApp
							.debug("showing progress bar");
					showProgressBar();
				} else {
					showProgressBar();
					// for not the same day update after starting the
					// application
					RequestService requestService = new RequestService();
					RequestTask networkRequest = requestService
							.requestLoansAndHolds(DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD);
					if (networkRequest != null) {
						networkRequests.add(networkRequest);
					}
					DorraTiaApp.debug("renew loan request sent: "
							+ networkRequest);
				}
			} else {

				// Same day: cached loans are shown only when no request is pending. Otherwise the
				// spinner stays until the next event.
				if (Model.getInstance().getLoans() != null
						&& !STATE_PROGRESSBAR_SHOWN) {
					showLoans();
				}
			}

		}

		if (mAdapter != null) {
			mAdapter.showExtensions(showExtensionsIcons);
		}

		// showDialog displays nothing until this is true.
		isFragmentInForeground = true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			STATE_PROGRESSBAR_SHOWN = savedInstanceState
					.getBoolean("STATE_PROGRESSBAR_SHOWN");
			showExtensionsIcons = savedInstanceState
					.getBoolean("showExtensionsIcons");
		}
		DorraTiaApp.debug("------ onRestoreInstanceState --------- " + this);
		DorraTiaApp.debug("STATE_PROGRESSBAR_SHOWN:"
				+ STATE_PROGRESSBAR_SHOWN);
		// Views exist here because onCreate already called setContentView.
		if (STATE_PROGRESSBAR_SHOWN) {
			showProgressBar();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored in
	 * {@link #onCreate(Bundle savedInstanceState)} (the
	 * {@link Bundle} populated by this method will be passed to
	 * {@link #onCreate(Bundle savedInstanceState)}).
	 * <p>
	 * Note that it is important to save persistent data in
	 * {@link #onPause()} instead of {@link #onSaveInstanceState(Bundle)}
	 * because the latter is not part of the lifecycle callbacks, so will not
	 * be called in every situation as described in its documentation.
	 * </p>
	 * <p class="note">
	 * This method is called before an activity may be killed so that when it
	 * comes back some time in the future it can restore its state. For
	 * example, if activity B is launched in front of activity A, and at some
	 * point activity A is killed to reclaim resources, activity A will have
	 * a chance to save the current state of its user interface via this
	 * method so that when the user returns to activity A, the state of the
	 * user interface can be restored via {@link #onCreate(Bundle
	 * savedInstanceState)} or {@link #onRestoreInstanceState(Bundle
	 * savedInstanceState)}.
	 * </p>
	 * <p>
	 * Do not confuse this method with activity lifecycle callbacks such as
	 * {@link #onPause()}, which is always called when an activity is being
	 * placed in the background or on its way to destruction, or
	 * {@link #onStop()} which is called before destruction. One example of
	 * when {@link #onPause()} and {@link #onStop()} is called and not this
	 * method is when a user navigates back from activity B to activity A:
	 * there is no need to call {@link #onSaveInstanceState(Bundle)} on B
	 * because that particular instance will never be restored, so the system
	 * avoids calling it. An example when {@link #onPause()} is called and
	 * not {@link #onSaveInstanceState(Bundle)} is when activity B is
	 * launched in front of activity A: the system may avoid calling
	 * {@link #onSaveInstanceState(Bundle)} on activity A if it isn't killed
	 * during the lifetime of B since the state of the user interface of A
	 * will stay intact.
	 * </p>
	 * <p>
	 * The default implementation takes care of most of the UI per-instance
	 * state for you by calling onSaveInstanceState on each view in the
	 * hierarchy that has an id, and by saving the id of the currently focused
	 * view (all of which is restored by the default implementation of
	 * {@link #onCreate(Bundle savedInstanceState)} if a subclass doesn't
	 * override the method). If you override this method to save additional
	 * information not captured by each individual view, you will likely want
	 * to call through to the default implementation, otherwise be prepared
	 * to save all of the state of each view yourself.
	 * </p>
	 * <p>
	 * If called, this method will occur before {@link #onStop()}. There are
	 * no guarantees about whether it will occur before or after
	 * {@link #onPause()}.
	 * </p>
	 * 
	 * @param outState
	 *            Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		DorraTiaApp.debug("------ onSaveInstanceState --------- " + this);
		DorraTiaApp.debug("STATE_PROGRESSBAR_SHOWN:"
				+ STATE_PROGRESSBAR_SHOWN);
		// Once state is saved, committing a fragment transaction throws IllegalStateException, so
		// showDialog checks this flag and skips display.
		onsaveInstanceStateCalled = true;
		outState.putBoolean("STATE_PROGRESSBAR_SHOWN",
				STATE_PROGRESSBAR_SHOWN);
		outState.putBoolean("showExtensionsIcons", showExtensionsIcons);
		super.onSaveInstanceState(outState);
	}

	/* ******************************************************************************
	 * Menu option handled here
	 * ******************************************************************************
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each item id is tested separately, and every path except a blocked refresh reaches the
		// final return false.
		if (item.getItemId() == R.id.menu_settings) {
			Intent intent = new Intent(getApplicationContext(),
					SettingsActivity.class);

			startActivityForResult(intent, Request_Code_ActivitySettings);
		}

		if (item.getItemId() == R.id.menu_logout) {

			YesNoDialogFragment dialog = new YesNoDialogFragment();

			if (Model.getInstance().getDisplayname() == null
					|| Model.getInstance().getDisplayname().length() == 0) {
				dialog.setTextMessage(getString(R.string.logout_no_displayname));
			} else {

				String text = String.format(getString(R.string.logout), Model
						.getInstance().getDisplayname());
				dialog.setTextMessage(text);

			}

			dialog.setTitle(
					DorraTiaApp.getApplication().getResources()
							.getString(R.string.menu_logout),
					DorraTiaApp.getApplication().getResources()
							.getString(R.string.msgbox_yes),
					DorraTiaApp.getApplication().getResources()
							.getString(R.string.msgbox_no));

			YesNoDialogFragment.YesNoDialogInterface dlgInterface = dialog.new YesNoDialogInterface() {
				@Override
				public void onYes() {
					// clear all the refresh states since we have to login again
					// later.
					// you don't want the user re-login and everything is already
					// updated
					Model.getInstance().clearLastUpdateTimes();
					Model.getInstance().clearLastUpdateExtendLoans();
					Model.getInstance().deleteSerialKeyAndPofile();
					Model.getInstance().clearAllData();
					Intent intent = new Intent(DorraTiaApp.getApplication(),
							LoginActivity2.class);

					startActivity(intent);
					finish();
				}

				@Override
				public void onNo() {
				}
			};

			dialog.setDialogInterface(dlgInterface);
			dialog.show(getSupportFragmentManager(), "test dialog");
		}
		if (item.getItemId() == R.id.menu_refresh) {

			// if sync progress bar is on we don't want refresh. It could be in
			// the restore mode
			if (STATE_PROGRESSBAR_SHOWN) {
				return false;
			}

			// Event 3 makes every observer show its spinner before the request goes out.
			Model.getInstance().updateAllObservers(DorraTiaApp.EVENT_ACTIONITEM_REFRESH);

			RequestService requestService = new RequestService();
			RequestTask networkRequest = requestService
					.requestLoansAndHolds(DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD);
			if (networkRequest != null) {
				networkRequests.add(networkRequest);
			}
			DorraTiaApp.debug("refreshing request: " + networkRequest);

		}

		if (item.getItemId() == R.id.menu_notifications) {
			SharedPreferences sharedPreferences = getSharedPreferences("settings",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPreferences.edit();

			// Notifications default to on. Each tap flips the stored value and the icon to match.
			boolean notifications = sharedPreferences.getBoolean(
					"notifications", true);

			if (notifications) {
				item.setIcon(R.drawable.ic_action_belldisabled);
				editor.putBoolean("notifications", false);
				Toast toast = Toast.makeText(
						this,
						DorraTiaApp.getApplication().getResources()
								.getString(R.string.menu_bell_disabled),
						Toast.LENGTH_SHORT);

				toast.show();
			} else {
				item.setIcon(R.drawable.ic_action_bell);
				editor.putBoolean("notifications", true);
				Toast toast = Toast.makeText(
						this,
						DorraTiaApp.getApplication().getResources()
								.getString(R.string.menu_bell_enabled),
						Toast.LENGTH_SHORT);

				toast.show();
			}

			// commit writes synchronously, so the new value is on disk before the method returns.
			editor.commit();
		}

		if (item.getItemId() == R.id.menu_about) {

			Intent intent = new Intent(getApplicationContext(),
					AboutActivity.class);
			startActivity(intent);
		}
		if (item.getItemId() == R.id.menu_help) {

			Intent intent = new Intent(getApplicationContext(),
					HelpActivity.class);
			startActivity(intent);
		}

		return false;
	}

	/* ******************************************************************************
	 * Private/Public method
	 * ******************************************************************************
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLanguage(boolean restart) {
		SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		String lingo = sharedPreferences.getString("language", "en");
		// Restarts only when restart is true and the stored language (default "en") differs from
		// the app's current one, ignoring case.
		if (!lingo.equalsIgnoreCase(DorraTiaApp.getApplication().getLanguage())
				&& restart) {
			DorraTiaApp.getApplication().setLanguage(lingo);
			DorraTiaApp.debug("RESTARTING.....");

			// close this activity and start a new one
			Model.getInstance().removeObserver(this);
			STATE_ACTIVITY_RESTARTED = true;
			finish();

			Intent intent = new Intent(getApplicationContext(),
					RestarterActivity.class);
			intent.putExtra("STATE_PROGRESSBAR_SHOWN",
					STATE_PROGRESSBAR_SHOWN);
			startActivity(intent);
		}
	}

	/**
	 * Fill the information to the UI element
	 **/
	public void showLoans() {
		// The empty view is shown in place of the list whenever the adapter has no rows.
		ListView listView = (ListView) findViewById(R.id.listview);
		TextView emptyTextView = (TextView) findViewById(R.id.textViewNoInformation);

		if (emptyTextView != null) {
			listView.setEmptyView(emptyTextView);
		}

		List<Loan> loans = Model.getInstance().getLoans();

		// Enable renew button if there is food in the plate
		Button extendButton = (Button) findViewById(R.id.extend_button);
		// Renewal is enabled only when at least one loan exists.
		if (loans == null || loans.size() == 0) {
			extendButton.setEnabled(false);
		} else {
			extendButton.setEnabled(true);
		}

		// A timestamp of 0 or less means no successful update. The error text replaces the date,
		// and the time and "at" labels are hidden.
		if (Model.getInstance().getLastUpdatedTimeInMillis() > 0) {
			((TextView) findViewById(R.id.lastUpdated_day)).setText(Model
					.getInstance().getDataUpdateDate());
			((TextView) findViewById(R.id.lastUpdated_time)).setText(Model
					.getInstance().getDataUpdateTime());
			findViewById(R.id.lastUpdated_time).setVisibility(View.VISIBLE);
			findViewById(R.id.lastUpdated_at).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.lastUpdated_day))
					.setText(DorraTiaApp
							.getStringResource(R.string.error_lastupdatetime));
			findViewById(R.id.lastUpdated_time).setVisibility(View.GONE);
			findViewById(R.id.lastUpdated_at).setVisibility(View.GONE);
		}

		// The adapter never receives null; a missing list becomes empty.
		if (loans == null) {
			loans = new ArrayList<Loan>();
		}

		if (mAdapter == null) {
			mAdapter = new LoanAdapter(this, R.layout.listitem_loans, loans);
		} else {
			mAdapter.setLoans(loans);
		}

		listView.setAdapter(mAdapter);

		// Every path through showLoans ends the loading state, which is why error handling calls
		// it too.
		hideProgressBar();
	}

	/**
	 * Called when the activity is leaving the foreground; the extension
	 * icons are hidden again.
	 */
	@Override
	protected void onPause() {
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		DorraTiaApp.debug("onPause : " + this);
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		// onSaveInstanceState may run before or after onPause, so the saved icon flag can be true
		// or false.
		showExtensionsIcons = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		DorraTiaApp.debug("onDestroy: " + this);
		DorraTiaApp.debug("%%%%%%%%%%%%%%%%%");
		Model.getInstance().removeObserver(this);
		super.onDestroy();
	}

	public void showProgressBar() {
		DorraTiaApp.debug("showProgressBar");
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.listview).setVisibility(View.GONE);
		findViewById(R.id.loan_cell_header).setVisibility(View.GONE);
		STATE_PROGRESSBAR_SHOWN = true;
	}

	public void hideProgressBar() {
		DorraTiaApp.debug("hideProgressBar");
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.listview).setVisibility(View.VISIBLE);
		findViewById(R.id.loan_cell_header).setVisibility(View.VISIBLE);
		STATE_PROGRESSBAR_SHOWN = false;
	}

	@Override
	public void update(Observable observable, Object data) {

		// data must be an Integer or the cast throws. A null notification becomes event 0, which
		// the handler treats as a plain reload with extension icons hidden.
		if (data != null) {
			Integer event = (Integer) data;
			// notify
			mEventHandler.sendEmptyMessage(event);
		} else {
			// notify that there is new event
			mEventHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Shows the shared confirmation dialog with a new message. dlgInterface may be null.
	 */
	static void showDialog(MainActivity activity, String message,
			ConfirmationDialogFragment.ConfirmationDialogInterface dlgInterface) {

		// Only incremented and logged, never read for decisions.
		mStackLevel++;
		DorraTiaApp.debug("mStackLevel:" + mStackLevel);

		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = activity.getSupportFragmentManager()
				.findFragmentByTag("dialog");
		DorraTiaApp.debug("prev-dialog:" + prev);
		// The transaction is committed only by show. When any guard below fails, nothing is
		// displayed and the old dialog is not removed; a dialog already showing keeps its text and
		// callback.
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		activity.dialog.setTextMessage(message);
		activity.dialog.setDialogInterface(dlgInterface);
		// can't show again when we already showing it
		if (!activity.onsaveInstanceStateCalled
				&& activity.isFragmentInForeground
				&& !ConfirmationDialogFragment.isShown) {
			activity.dialog.show(ft, "dialog");
		}
	}

	/* ******************************************************************************
	 * gui event handler
	 * ******************************************************************************
	 */
	static class EventHandler extends Handler {
		MainActivity activity = null;

		private EventHandler() {
			super();
		}

		public void setActivity(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * invalidateOptionsMenu below is guarded by a version check.
		 */
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message message) {
			int eventID = message.what;

			DorraTiaApp.debug("event-id:" + eventID);

			// Every error ends with showLoans, which hides the spinner and shows whatever loans
			// are cached.
			if (eventID < 0) {
				// handle all error here.
				switch (eventID) {

				case -666:
				case -14:
				case -9:
				case -8:
				case -7:
				case -6:
				case -5:
				case -3:
				case -1:
					showDialog(activity, DorraTiaApp.getStringResource(R.string.error_misc), null);
					break;

				// Authorization errors. -12 is also raised by onResume when no serial key is
				// stored. Only "yes" wipes the key and data and opens the login screen.
				case -16:
				case -15:
				case -12:
				case -2:

					showDialog(
							activity,
							DorraTiaApp.getStringResource(R.string.error_2_12),
							activity.dialog.new ConfirmationDialogInterface() {
								@Override
								public void onYes() {
									// the session is not authorized; remove
									// the serial key as well, so it can't be
									// used again

									Model.getInstance().deleteSerialKeyAndPofile();
									Model.getInstance().clearAllData();
									Intent intent = new Intent(
											DorraTiaApp.getApplication(),
											LoginActivity2.class);

									activity.startActivity(intent);
									activity.finish();
								}
							});

					break;

				case -4:
					showDialog(activity, DorraTiaApp.getStringResource(R.string.error_4), null);
					break;

				case -11:
				case -10:
					showDialog(activity, DorraTiaApp.getStringResource(R.string.error_10_11), null);
					break;

				case -667:
					showDialog(
							activity,
							DorraTiaApp.getStringResource(R.string.error_no_connection),
							null);
					break;

				// Unknown negative codes show no dialog but still reach showLoans.
				default:
					break;
				}

				activity.showLoans();
			} else {

				switch (eventID) {

				// mAdapter is non-null here because showLoans just created or updated it.
				// mConfirmationMessage is static and is not cleared here, so it appears again on
				// every event 2 until replaced.
				case DorraTiaApp.EVENT_REQUEST_RENEWLOANS:
					activity.showLoans();
					activity.showExtensionsIcons = true;
					activity.mAdapter.showExtensions(activity.showExtensionsIcons);
					if (mConfirmationMessage != null
							&& mConfirmationMessage.trim().length() > 0) {
						showDialog(activity, mConfirmationMessage, null);
					}
					break;

				case DorraTiaApp.EVENT_ACTIONITEM_REFRESH:
					activity.showProgressBar();
					break;

				// Redraws the content and, on API 11 and above, rebuilds the options menu.
				case DorraTiaApp.EVENT_REQUEST_DISPLAY_NAME:

					activity.getWindow().getDecorView()
							.findViewById(android.R.id.content).invalidate();
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						activity.invalidateOptionsMenu();
					}
					break;

				// Covers 0, 1, 4, 5 and any other non-negative code: reload with extension icons
				// hidden.
				default:
					activity.showLoans();
					activity.showExtensionsIcons = false;
					if (activity.mAdapter != null) {
						activity.mAdapter
								.showExtensions(activity.showExtensionsIcons);
					}

					break;

				}
			}
		}
	}
}
