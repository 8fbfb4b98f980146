package com.dorratia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;

public class SplashActivity extends Activity {
	
	boolean isRestarted = false;
	Thread t;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Check if this was the task root. If not, this was called by the
        // system because the app was re-launched through the launcher. Finish
        // this activity, and the task root will appear.
        // NOTE: FLAG_ACTIVITY_BROUGHT_TO_FRONT is only set when a matching
        // task is found.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        
        // Otherwise, this is the task root Activity.
        setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DorraTiaApp.debug("onResume:"+isRestarted);
		t = new Thread() {
			public void run() {
				try {
					Object mutex = new Object();
					synchronized (mutex) {
						// Nothing calls notify on this local object, so the wait works as a 2
						// second delay before routing.
						mutex.wait(2000);
					}
					
				} catch (InterruptedException e) {
					// onPause stopped the delay: this screen was left, so it routes nowhere.
					e.printStackTrace();
					return;
				}

				// With no serial key the user goes to login, otherwise to the main screen. The
				// splash finishes in both cases.
				if (Model.getInstance().getSerialKey() == null) {
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity2.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(intent);
					finish();
				}
				
			}
		};
		// A recreated instance starts its own timer; the old one stopped when its screen paused.
		if (!isRestarted) {
			t.start();
		}	
	}

	@Override
	protected void onPause() {
		super.onPause();
		t.interrupt();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		DorraTiaApp.debug("onSaveInstanceState:"+isRestarted);
		// Always false: a restored instance has no running timer of its own.
		savedInstanceState.putBoolean("isRestarted", false);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		isRestarted = savedInstanceState.getBoolean("isRestarted");
		DorraTiaApp.debug("onRestoreInstanceState:"+isRestarted);
		super.onRestoreInstanceState(savedInstanceState);
	}

}
