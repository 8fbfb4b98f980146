/*
 * The same host as LoansNotificationActivityLauncher, with the requests title set in the
 * constructor and RequestFragment supplied through the overridden factory.
 */
package com.dorratia.ui.activity;

import android.support.v4.app.Fragment;

import com.dorratia.librarianbertine.R;
import com.dorratia.ui.fragments.RequestFragment;

/**
 * Where a tap on a requests notification leads: hosts RequestFragment.
 */
public class RequestNotificationActivityLauncher extends LoansNotificationActivityLauncher {

	public RequestNotificationActivityLauncher() {
		title = R.string.title_activity_requests;
	}

	@Override
	Fragment newFragment() {
		return new RequestFragment();
	}
}
