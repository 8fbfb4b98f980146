/*
 * Holds app-wide state for the Android process: onCreate stores the running Application in a
 * static field so the static getters can reach the context, resources and the "settings"
 * preferences from anywhere, and it picks the UI language. Event codes, language codes and the
 * service endpoints in use are kept here as shared constants. Every static accessor apart from the
 * constants relies on onCreate having already run.
 */
package com.dorratia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

public class DorraTiaApp extends Application {

	/**
	 * Integer event identifiers, each distinct, numbered 0 to 6.
	 */
	public final static int EVENT_REQUEST_LOGIN = 0;
	public final static int EVENT_REQUEST_LOANSANDHOLD = 1;
	public final static int EVENT_REQUEST_RENEWLOANS = 2;
	public final static int EVENT_ACTIONITEM_REFRESH = 3;
	public final static int EVENT_REQUEST_LOANSANDHOLD_BACKGROUND_SERVICE = 4;
	public final static int EVENT_REQUEST_LOANS_BACKGROUND_SERVICE = 5;
	public final static int EVENT_REQUEST_DISPLAY_NAME = 6;
	
	public static final String LANGUAGE_CODE_DUTCH = "nl";
	public static final String LANGUAGE_CODE_ENGLISH = "en";

	public static final String URL_Test_BASE = "https://api-test.example/catalogue/v1/alephservice/";
	public static final String URL_Test_LOGIN = "https://auth-test.example/login_form.php?lang=en&app=ar&key=YOUR_APP_KEY&view=m";
	
	public static final String URL_PRODUCTION_BASE = "https://api-prod.example/catalogue/v1/alephservice/";
	public static final String URL_PRODUCTION_LOGIN = "https://auth-prod.example/login_form.php?app=ar&view=m";


	/**
	 * Not final, so the endpoint in use can be reassigned at runtime. Both start at the production
	 * values.
	 */
	public static String URL_LOGIN = URL_PRODUCTION_LOGIN; 
	public static String URL_BASE = URL_PRODUCTION_BASE; 

	
	private static DorraTiaApp instance;
	private static DisplayMetrics metrics = null;
	private static String language ="en";

	public void onCreate() {
		super.onCreate();
		// Set first so that getApplication, getContext and getPreferences work for anything that
		// runs during or after startup.
		instance = this;
		//read saved language settings 
		SharedPreferences prefernce = getSharedPreferences( "settings", Context.MODE_PRIVATE );

		//on first time get the default language of the phone
		Resources res = getResources();
		metrics = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		
		String defaultLanguage = conf.locale.getLanguage();
		
		// Only English and Dutch are supported, so any other device language, such as "fr", falls
		// back to "en". A saved "language" preference overrides this default.
		if (!conf.locale.getLanguage().equalsIgnoreCase("en") && !conf.locale.getLanguage().equalsIgnoreCase("nl") ){
			defaultLanguage ="en";
		}
		
		language = prefernce.getString("language", defaultLanguage);
	}

	public String getLanguage(){
		return language;
	}
	/**
	 * Changes only the in-memory value and writes nothing to the preferences.
	 */
	public void setLanguage(String language){
		DorraTiaApp.language=language;
	}
	
	public static DisplayMetrics getDisplayMetrics(){
		return metrics;
	}

	public static String getStringResource(int id) {
		return getApplication().getResources().getString(id);
	}
	
	public static DorraTiaApp getApplication() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public static SharedPreferences getPreferences(){
		SharedPreferences prefernce = instance.getSharedPreferences( "settings", Context.MODE_PRIVATE );
		return prefernce;
	}

	public static void debug(String message) {
		Log.v("DorraTia App", message);
	}
}
