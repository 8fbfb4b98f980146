/*
 * Lists the user's loans from the shared Model, shows a progress bar while a request runs, and
 * reports request errors in a confirmation dialog. Model notifications arrive in update, which
 * turns them into messages carrying an event id for the handler created in onCreateView. Negative
 * ids show an error dialog and then redraw. The renew event redraws with renewal icons, the
 * refresh event shows the progress bar, the display-name event invalidates the window and menu,
 * and any other id redraws without icons. The progress and icon flags survive recreation through
 * the saved-instance bundle.
 */
package com.dorratia.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.model.Loan;
import com.dorratia.network.RequestService;
import com.dorratia.ui.activity.LoginActivity2;
import com.dorratia.ui.activity.MainActivity;
import com.dorratia.ui.adapters.LoanAdapter;
import com.dorratia.ui.dialogs.ConfirmationDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LoanFragment extends SherlockFragment implements Observer {
	private Activity mActivity;
	/**
	 * Static, so update on any instance posts to the handler built by the most recent
	 * onCreateView. It is null until onCreateView first runs, so update must not be called before
	 * then.
	 */
	static Handler mEventHandler = null;
	LoanAdapter mAdapter = null;
	/**
	 * One confirmation dialog per fragment, reused by every showDialog call. Its callbacks are
	 * created as inner instances of it.
	 */
	ConfirmationDialogFragment dialog = ConfirmationDialogFragment
			.newInstance();
	View rootView = null;
	/**
	 * Set in onSaveInstanceState and cleared in onResume. showDialog refuses to show while it is
	 * set, because committing a fragment transaction after state is saved throws.
	 */
	boolean onsaveInstanceStateCalled = false;
	boolean showExtensionsIcons = false;
	boolean isFragmentInForeground = false;
	public static String mConfirmationMessage = null;
	/**
	 * Mirrors whether the progress bar is up. onResume uses it to avoid drawing cached loans while
	 * a request is still pending.
	 */
	boolean STATE_PROGRESSBAR_SHOWN = false;

	int mStackLevel = 0;

	public LoanFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		// Registered here and removed only in onDestroy.
		Model.getInstance().addObserver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_loans, container, false);

		final Button button = (Button) rootView
				.findViewById(R.id.extend_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The bar stays up until a reply reaches the handler. Its error, renew and
                // plain-update branches all call showLoans, which hides the bar.
                showProgressBar();
                RequestService requestService = new RequestService();
                requestService.requestRenewLoan();
			}
		});

		// Created on the main thread during onCreateView, so messages posted from update run there
		// whatever thread the Model notifies on.
		mEventHandler = new Handler() {
			@Override
			@SuppressLint("NewApi")
			public void handleMessage(Message message) {
				int eventID = message.what;

				// Negative event IDs are error codes
				if (eventID < 0) {
					// Each code group picks a string resource. A negative code not listed shows no
					// dialog, but every negative code still ends in showLoans.
					switch (eventID) {
					case -667:
						showDialog(
								DorraTiaApp
										.getStringResource(R.string.error_no_connection),
								null);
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
						showDialog(
								DorraTiaApp
										.getStringResource(R.string.error_misc),
								null);
						break;
					case -16:
					case -15:
					case -12:
					case -2:

						// On OK, this dialog deletes the stored key and profile, clears all model
						// data, opens the login screen and finishes the current activity. onResume
						// also routes here by passing -12 when no serial key is stored.
						showDialog(
								DorraTiaApp.getStringResource(R.string.error_2_12),
								 dialog.new ConfirmationDialogInterface() {
									@Override
									public void onYes() {
										Model.getInstance()
												.deleteSerialKeyAndPofile();
										Model.getInstance().clearAllData();

										Intent i = new Intent(
												DorraTiaApp.getApplication(),
												LoginActivity2.class);
										mActivity.startActivity(i);
										mActivity.finish();

									}
								});
						break;
					case -11:
					case -10:
						showDialog(
								DorraTiaApp
										.getStringResource(R.string.error_10_11),
								null);
						break;

					case -4:
						showDialog(
								DorraTiaApp
										.getStringResource(R.string.error_4),
								null);

						break;
					default:
						break;
					}
					showLoans();
				} else if (eventID == DorraTiaApp.EVENT_REQUEST_RENEWLOANS) {
					showLoans();
					// After a renew reply the icons are turned on. If MainActivity left a
					// non-blank confirmation message, it is shown with a plain OK.
					showExtensionsIcons = true;
					mAdapter.showExtensions(showExtensionsIcons);
					if (MainActivity.mConfirmationMessage != null && MainActivity.mConfirmationMessage.trim().length() > 0)
						showDialog(MainActivity.mConfirmationMessage, null);
				} else if (eventID == DorraTiaApp.EVENT_ACTIONITEM_REFRESH) {
					showProgressBar();
				} else if (eventID == DorraTiaApp.EVENT_REQUEST_DISPLAY_NAME) {

					// Each link may be null while the fragment is detached or its window is not
					// built, so each is checked before the content view is invalidated.
					if (getActivity() != null) {
						if (getActivity().getWindow() != null) {
							if (getActivity().getWindow().getDecorView() != null) {

								View root = getActivity().getWindow()
										.getDecorView()
										.findViewById(android.R.id.content);
								if (root != null)
									root.invalidate();
							}
						}
					}

					// invalidateOptionsMenu exists only from API 11 (above GINGERBREAD_MR1), hence
					// the version check and the lint suppression.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
				} else {
					// Also reached by id 0, which update sends for notifications without data.
					showLoans();
					showExtensionsIcons = false;
					if (mAdapter != null)
						mAdapter.showExtensions(showExtensionsIcons);
				}
			};
		};
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		onsaveInstanceStateCalled = true;
		// Both flags are read back in onActivityCreated.
		outState.putBoolean("STATE_PROGRESSBAR_SHOWN",
				STATE_PROGRESSBAR_SHOWN);
		outState.putBoolean("showExtensionsIcons", showExtensionsIcons);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			STATE_PROGRESSBAR_SHOWN = savedInstanceState
					.getBoolean("STATE_PROGRESSBAR_SHOWN");
			showExtensionsIcons = savedInstanceState.getBoolean("showExtensionsIcons");
		}
        System.out.println("STATE_PROGRESSBAR_SHOWN:" + STATE_PROGRESSBAR_SHOWN);
	}

    @Override
    public void onResume() {
        super.onResume();
        onsaveInstanceStateCalled = false;

        // Cached loans are drawn at once only if there is at least one and no request was pending.
        // Otherwise a missing serial key takes the logout path, and a stale cache triggers a new
        // request. For example, a last update yesterday requests loans and holds, while one
        // earlier today requests nothing.
        if (Model.getInstance().getLoans() != null&&Model.getInstance().getLoans().size()>0&&!STATE_PROGRESSBAR_SHOWN)
            showLoans();
        else {
			if (Model.getInstance().getSerialKey() == null) {
                update(Model.getInstance(), -12);
			} else {
	            Calendar lastUpdateTime = Model.getInstance().getLastUpdateTimes();
				if (!DateUtils.isToday(lastUpdateTime.getTimeInMillis()))
					new RequestService().requestLoansAndHolds(DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD);
			}
		}
		// Reapplies the icon flag, which onStop resets to false when an adapter exists, so icons
		// from a renew reply do not outlast leaving the screen.
		if (mAdapter != null)
			mAdapter.showExtensions(showExtensionsIcons);

		isFragmentInForeground = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isFragmentInForeground = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mAdapter != null) {
			showExtensionsIcons = false;
			mAdapter.showExtensions(showExtensionsIcons);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Model.getInstance().removeObserver(this);

	}

	/**
	 * Requires rootView, so it works only after onCreateView.
	 */
	public void showLoans() {
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		TextView emptyTextView = (TextView) rootView
				.findViewById(R.id.textViewNoInformation);
		if (emptyTextView != null)
			listView.setEmptyView(emptyTextView);
        List<Loan> loans;
        loans = Model.getInstance().getLoans();

		// The "last updated" block is hidden while the model has no update time. Otherwise the
		// extend button is enabled only with at least one loan, and the label switches to the
		// no-loans text for a null or empty list.
		if (Model.getInstance().getDataUpdateTime()
				.equalsIgnoreCase(""))
			rootView.findViewById(R.id.lastUpdated).setVisibility(
					View.GONE);
		else {
			rootView.findViewById(R.id.lastUpdated).setVisibility(
					View.VISIBLE);
			final Button button = (Button) rootView
					.findViewById(R.id.extend_button);
			LinearLayout llLastUpdate = (LinearLayout) rootView
					.findViewById(R.id.lastUpdatedTimeLayout);
			TextView tvNoBooksCheckedOut = (TextView) rootView
					.findViewById(R.id.lastUpdated_text);

			if (loans == null || loans.size() == 0) {
				button.setEnabled(false);
				llLastUpdate.setVisibility(View.GONE);
				tvNoBooksCheckedOut.setText(R.string.not_loans);
			} else {
				button.setEnabled(true);
				llLastUpdate.setVisibility(View.VISIBLE);
				tvNoBooksCheckedOut.setText(R.string.last_updated);
			}
			TextView tvLastUpdateDate = (TextView) rootView
					.findViewById(R.id.lastUpdated_day);
			tvLastUpdateDate.setText(Model.getInstance()
					.getDataUpdateDate());
			TextView tvLastUpdateTime = (TextView) rootView
					.findViewById(R.id.lastUpdated_time);
			tvLastUpdateTime.setText(Model.getInstance()
					.getDataUpdateTime());

		}

		// A null list is replaced by an empty one, so the adapter always receives a list.
		if (loans == null)
			loans = new ArrayList<Loan>();

		// The adapter is built once, and only while an activity is attached. Later calls refill
		// it, and the progress bar is hidden at the end.
		if (mAdapter == null) {
			if (getActivity() != null)
				mAdapter = new LoanAdapter(getActivity(),
						R.layout.listitem_loans, loans);
		}

		else
			mAdapter.setLoans(loans);
		listView.setAdapter(mAdapter);
		hideProgressBar();

	}

    /**
     * Hides the list and its header while a request runs, and records that in the flag that
     * onResume checks and the saved state keeps.
     */
    public void showProgressBar() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.listview).setVisibility(View.GONE);
        rootView.findViewById(R.id.loan_cell_header).setVisibility(View.GONE);
        STATE_PROGRESSBAR_SHOWN=true;
    }

    public void hideProgressBar() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.listview).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loan_cell_header).setVisibility(
                View.VISIBLE);
        STATE_PROGRESSBAR_SHOWN=false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // data must be an Integer event id, or the cast throws ClassCastException. Null becomes id
        // 0, which takes the handler's plain-redraw branch.
        if (data != null) {
            Integer i = (Integer) data;
            mEventHandler.sendEmptyMessage(i);
        } else
            mEventHandler.sendEmptyMessage(0);
    }

	void showDialog(String message,
			ConfirmationDialogFragment.ConfirmationDialogInterface dialogInterface) {
        // A null dialogInterface makes OK just dismiss. Both setters ignore calls while a
        // confirmation dialog is already shown.
        mStackLevel++;

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		dialog.setTextMessage(message);
		dialog.setDialogInterface(dialogInterface);
		// The message is shown only while in the foreground, before state is saved, and when no
		// confirmation dialog is up. Otherwise it is dropped.
		if (!onsaveInstanceStateCalled && isFragmentInForeground
				&& !ConfirmationDialogFragment.isShown)
			dialog.show(ft, "dialog");
	}


}
