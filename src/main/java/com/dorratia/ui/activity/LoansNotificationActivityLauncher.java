/*
 * Hosts a single fragment that fills the content area, under a title taken from a resource. The
 * title field and newFragment are the two points a subclass changes, as
 * RequestNotificationActivityLauncher does, while onCreate stays shared.
 */
package com.dorratia.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorratia.librarianbertine.R;
import com.dorratia.ui.fragments.LoanFragment;

/**
 * Where a tap on a loans notification leads: hosts LoanFragment. RequestNotificationActivityLauncher
 * hosts RequestFragment the same way.
 */
public class LoansNotificationActivityLauncher extends SherlockFragmentActivity {

	int title = R.string.title_activity_main;

	/**
	 * Called only when the activity starts without saved state.
	 */
	Fragment newFragment() {
		return new LoanFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		// After a recreation the fragment manager restores the old fragment itself, so adding
		// another here would stack two.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment()).commit();
	}
}
