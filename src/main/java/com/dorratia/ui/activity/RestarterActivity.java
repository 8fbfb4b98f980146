/*
 * Relays a restart of MainActivity through a separate activity and passes on every extra it was
 * started with.
 */
package com.dorratia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * MainActivity.setLanguage finishes itself and starts this, which opens MainActivity anew with the
 * same extras, so that the new language applies.
 */
public class RestarterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// Copies the extras of the starting intent, not the intent itself, so the component stays
		// MainActivity.
		intent.putExtras(getIntent());
		startActivity(intent);
		// Finishing at once keeps this screen out of the back stack.
		finish();
	}
}
