/*
 * Shows and stores notification, reminder-time and language settings in the private "settings"
 * SharedPreferences file. onCreate applies the app's chosen locale to the resources before
 * inflating the layout. It also wires the time cell to a dialog that commits hour and minutes at
 * once. onResume calls LoadPreferences, which reads the keys into the static fields and the
 * widgets, sets which cells are visible and then hooks the language radios. onPause calls
 * SavePreferences, which reads the widgets back, writes all keys in one commit and asks both
 * notification services to reschedule.
 */
package com.dorratia.ui.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.services.LoansNotificationsService;
import com.dorratia.services.RequestNotificationsService;

import java.util.Locale;

public class SettingsActivity extends SherlockActivity {

	/**
	 * Static, so the values last read or written here are shared by every instance of the class.
	 * LoadPreferences uses the current loans and requests values as its fallbacks, while the
	 * vibration keys fall back to a literal false there.
	 */
	public static boolean loansNotification = true;
	public static boolean requestsNotification = true;
	public static boolean vibration = false;
	public static boolean vibrationRequests = false;

	/**
	 * Set by LoadPreferences and by the time-cell click, which passes them to the dialog as its
	 * starting time. SavePreferences leaves them untouched, because it uses local strings with the
	 * same names.
	 */
	public static int hour;
	public static int minutes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// The stored language code is lower-cased, so "NL" becomes "nl". It is applied before
		// setContentView so that the inflated layout and the title resolve strings in that
		// language.
		conf.locale = new Locale(DorraTiaApp.getApplication().getLanguage()
				.toLowerCase());
		res.updateConfiguration(conf, dm);

		setContentView(R.layout.activity_settings);
		setTitle(DorraTiaApp.getStringResource(R.string.menu_settings));
		
		final TimePicker tp = (TimePicker) findViewById(R.id.timePicker);
		// Matches the dialog's 24-hour flag and the HH:MM text shown in the time cell.
		tp.setIs24HourView(true);

		View.OnClickListener timeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences sharedPreferences;
				
				// Every access in this class uses the same private "settings" file.
				sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		        // Re-read before each dialog opens, so it starts from the latest committed time,
		        // including one set by an earlier dialog. When nothing is stored, the Model
		        // defaults apply.
		        hour = sharedPreferences.getInt("hour", Model.Notification_Hour_Default);
		        minutes = sharedPreferences.getInt("minutes", Model.Notification_Minute_Default);

				TimePickerDialog timeDialog = new TimePickerDialog(
						SettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								
								
								SharedPreferences sharedPreferences;
								sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
								
								
								
								// store new values
								SharedPreferences.Editor editor = sharedPreferences.edit();

								editor.putInt("hour", hourOfDay);
								editor.putInt("minutes", minute);

								editor.commit();

								// update time picker
								TimePicker tp = (TimePicker) findViewById(R.id.timePicker);
								// The inline picker is kept in step because SavePreferences, on
								// pause, stores the picker's hour and minute over the keys just
								// written.
								if (tp != null) {
									tp.setCurrentHour(hourOfDay);
									tp.setCurrentMinute(minute);				
								
								}

								// update settings screen view based on UI input
								TextView tv = (TextView) findViewById(R.id.timetext);
								// Zero-pads each part below 10: hour 9 and minute 5 give "09:05",
								// while 14 and 30 give "14:30".
								tv.setText((hourOfDay < 10 ? "0" + hourOfDay
										: hourOfDay)
										+ ":"
										+ (minute < 10 ? "0" + minute
												: minute));
							}

							
						}, hour, minutes, true);
				
				
				timeDialog.show();
				
			}
		};

		// This cell is hidden by LoadPreferences while loan notifications are off, so the dialog
		// can only be opened when they are on.
		findViewById(R.id.timecell).setOnClickListener(timeListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the widgets are refilled from storage and
		// their listeners are set again each time.
		LoadPreferences();
	    
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here also reschedules both notification services with whatever the screen holds
		// when it is left.
		SavePreferences();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Applies the "language" value from the app-wide preferences, defaulting to "en", to the
	 * application and starts MainActivity. The CLEAR_TOP and SINGLE_TOP flags bring an existing
	 * MainActivity to the top of its task and close the activities above it.
	 */
	public void setLanguage() {

		String lingo = DorraTiaApp.getPreferences().getString("language",
				"en");
		DorraTiaApp.getApplication().setLanguage(lingo);

		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);

	}

	/**
	 * On each checked change, the listener maps the button's label to a language code and commits
	 * that code together with the button id.
	 */
	private void initializeLangaugeRadios() {

		RadioGroup rg = (RadioGroup) findViewById(R.id.radio_languages);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group,
					int checkedId) {
				
				
				
				SharedPreferences sharedPreferences;
				SharedPreferences.Editor editor;

				String lingo = "";
				View radioButton = group.findViewById(checkedId);

				if (radioButton != null) {

					String language;
					language = ((RadioButton) findViewById(checkedId)).getText()
							.toString();

					System.out.println("language:" + language);
					System.out.println("language:" + checkedId);

					// Matching uses the visible label against the localized resource strings,
					// ignoring case. Any other label leaves lingo empty, and that empty code is
					// what gets stored.
					if (language
							.equalsIgnoreCase(DorraTiaApp
									.getStringResource(R.string.settings_language_english))) {
						lingo = "en";
					} else if (language
							.equalsIgnoreCase(DorraTiaApp
									.getStringResource(R.string.settings_language_dutch))) {
						lingo = "nl";
					}

					System.out.println("lingo onCheckChanged :" + lingo);

					sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
					editor = sharedPreferences.edit();
					editor.putString("language", lingo);
					editor.putInt("language-ID", checkedId);
					editor.commit();

				}

			}
		});

	}

	/**
	 * Checks the button from the stored "language-ID". When none is stored, it falls back to
	 * R.id.en or R.id.nl according to the app's current language, and to 0 if the language is
	 * neither.
	 */
	private void loadLangues(SharedPreferences preferences) {

		RadioGroup group = (RadioGroup) findViewById(R.id.radio_languages);

		int defaultLingoID = 0;
		
		if(DorraTiaApp.getApplication().getLanguage().equalsIgnoreCase("en")){
			defaultLingoID = R.id.en;
		}else if(DorraTiaApp.getApplication().getLanguage()
				.equalsIgnoreCase("nl")){
			defaultLingoID = R.id.nl;
		}
		
		int lingoID = preferences.getInt("language-ID",
				defaultLingoID);

		System.out.println("lingo:" + lingoID);
		System.out.println("default:"
				+ ((RadioGroup) findViewById(R.id.radio_languages))
						.getCheckedRadioButtonId());

		((RadioGroup) findViewById(R.id.radio_languages))
				.check(lingoID);


	}

	/**
	 * Reads each widget and turns radio selections into stored numbers. It writes everything
	 * through one editor and commits once, then reschedules loan and request notifications so they
	 * pick up the new values.
	 */
	private void SavePreferences() {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// checkbox
		loansNotification = ((CheckBox) findViewById(R.id.loan_notify))
				.isChecked();

		int chechedAdvanceId = ((RadioGroup) findViewById(R.id.advance_check)).getCheckedRadioButtonId();
		
		// Starts at 1, so a group with no checked button (id -1) still stores one day. Each
		// radio_advance_N id maps to N.
		int advanceDay = 1;
		switch (chechedAdvanceId) {
		case R.id.radio_advance_1:
			advanceDay = 1;
			break;
		case R.id.radio_advance_2:
			advanceDay = 2;
			break;	
		case R.id.radio_advance_3:
			advanceDay = 3;
			break;		
		case R.id.radio_advance_4:
			advanceDay = 4;
			break;
		case R.id.radio_advance_5:
			advanceDay = 5;
			break;
		case R.id.radio_advance_6:
			advanceDay = 6;
			break;
		case R.id.radio_advance_7:
			advanceDay = 7;
			break;
		
		}		
		
		
		
		vibration = ((CheckBox) findViewById(R.id.vibrate)).isChecked();
		vibrationRequests = ((CheckBox) findViewById(R.id.check_vibbrate_requests)).isChecked();
		
		requestsNotification = ((CheckBox) findViewById(R.id.request_notify))
				.isChecked();
		//time
		TimePicker tp = (TimePicker) findViewById(R.id.timePicker);
		
		
		// Built as strings and parsed back with Integer.valueOf when stored, so picker hour 7
		// becomes "7" and then 7. These locals shadow the static hour and minutes.
		String hour = "" + tp.getCurrentHour();
		String minutes = "" + tp.getCurrentMinute();

		// check Radio
		// get selected radio button from radioGroup
		int weeklyCheckedID = ((RadioGroup) findViewById(R.id.weekly_check))
				.getCheckedRadioButtonId();

		System.out.println("weeklyCheckedID:" + weeklyCheckedID);
		System.out.println(findViewById(weeklyCheckedID));
		
		// The option becomes 0 to 4 by matching the checked button's label against five resource
		// strings. It stays 0 for the first label, for an unmatched label and when nothing is
		// checked. LoadPreferences maps it back to radio0 through radio4.
		int option = 0;

		if (findViewById(weeklyCheckedID) != null) {
			String weeklyValue = ((RadioButton) findViewById(weeklyCheckedID))
					.getText().toString();

			System.out.println("weeklyValue:" + weeklyValue);

			if (weeklyValue
					.equalsIgnoreCase(DorraTiaApp
							.getStringResource(R.string.settings_radio15))) {
				option = 0;
			} else if (weeklyValue
					.equalsIgnoreCase(DorraTiaApp
							.getStringResource(R.string.settings_radio_hour))) {
				option = 1;
			} else if (weeklyValue
					.equalsIgnoreCase(DorraTiaApp
							.getStringResource(R.string.settings_radio_4hours))) {
				option = 2;
			} else if (weeklyValue
					.equalsIgnoreCase(DorraTiaApp
							.getStringResource(R.string.settings_radio_day))) {
				option = 3;
			} else if (weeklyValue
					.equalsIgnoreCase(DorraTiaApp
							.getStringResource(R.string.settings_radio1))) {
				option = 4;
			}

			System.out.println("option set:" + option);

		}

		// lingo

		String lingo = "";

		// Unlike the language listener, this derives the code from the checked button's position:
		// index 0 gives "en" and 1 gives "nl". Any other index leaves lingo empty.
		RadioGroup group = (RadioGroup) findViewById(R.id.radio_languages);
		int checkedRadioButtonId = group.getCheckedRadioButtonId();
		View radioButton = group.findViewById(checkedRadioButtonId);
		int idx = group.indexOfChild(radioButton);

		System.out.println("buttonID:" + checkedRadioButtonId);
		System.out.println("radioButton:" + radioButton);
		System.out.println("idx:" + idx);

		switch (idx) {
		case 0:
			lingo = "en";
			break;
		case 1:
			lingo = "nl";
			break;

		}

		// store

		editor.putBoolean("loans", loansNotification);
		editor.putBoolean("vibration", vibration);
		editor.putBoolean("vibrationRequests", vibrationRequests);
		editor.putBoolean("requests", requestsNotification);
		editor.putInt("hour", Integer.valueOf(hour));
		editor.putInt("minutes", Integer.valueOf(minutes));

		// The raw checked view id is stored beside the derived option. LoadPreferences reads the
		// id into weeklyChecked but restores the selection from the option.
		editor.putInt("request check time", weeklyCheckedID);
		editor.putInt("request option", option);
		editor.putInt("advanceDay", advanceDay);
		editor.putString("language", lingo);
		editor.putInt("language-ID", checkedRadioButtonId);

		// One synchronous commit covers every key, so the services scheduled next read the values
		// just written.
		editor.commit();

		// update request service
		LoansNotificationsService.scheduleLoansNotifications();
		RequestNotificationsService.scheduleRequestNotifications();
	}

	/**
	 * Loads each key, pushes the values into the checkboxes, radios, picker and label, attaches
	 * visibility listeners, and finally restores the language selection and listens on it.
	 */
	private void LoadPreferences() {
		SharedPreferences prefernce = getSharedPreferences("settings", Context.MODE_PRIVATE);

		loansNotification = prefernce.getBoolean("loans",
				loansNotification);
		requestsNotification = prefernce.getBoolean("requests",
				requestsNotification);
		vibration = prefernce.getBoolean("vibration", false);
		vibrationRequests = prefernce.getBoolean("vibrationRequests", false);
		hour = prefernce.getInt("hour", Model.Notification_Hour_Default);
		minutes = prefernce.getInt("minutes", Model.Notification_Minute_Default);
		
		int weeklyChecked = prefernce.getInt(
				"request check time", 0);
		
		int requestionOption = prefernce.getInt("request option",
				0);

		// loans check
		((CheckBox) findViewById(R.id.loan_notify))
				.setChecked(loansNotification);

		// vibrate check
		((CheckBox) findViewById(R.id.vibrate)).setChecked(vibration);

		// vibrate requests check
		((CheckBox) findViewById(R.id.check_vibbrate_requests)).setChecked(vibrationRequests);

		// request check
		((CheckBox) findViewById(R.id.request_notify))
				.setChecked(requestsNotification);

		//advance days check
		int advanceDays = prefernce.getInt("advanceDay",
				1);
		
		RadioGroup advanceRadio = ((RadioGroup) findViewById(R.id.advance_check));
		// A stored value N checks radio_advance_N. A value outside 1 to 7 leaves the group's
		// selection as it was.
		switch (advanceDays) {
		case 1:
			advanceRadio.check(R.id.radio_advance_1);
			break;
		case 2:
			advanceRadio.check(R.id.radio_advance_2);
			break;
		case 3:
			advanceRadio.check(R.id.radio_advance_3);
			break;
		case 4:
			advanceRadio.check(R.id.radio_advance_4);
			break;
		case 5:
			advanceRadio.check(R.id.radio_advance_5);
			break;
		case 6:
			advanceRadio.check(R.id.radio_advance_6);
			break;
		case 7:
			advanceRadio.check(R.id.radio_advance_7);
			break;
		}		
		
		((CheckBox) findViewById(R.id.loan_notify))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking loans shows the time, vibration and advance cells. Unchecking
						// hides them and also the time picker cell, which the checked branch does
						// not reopen.
						if (isChecked) {
							findViewById(R.id.timecell)
									.setVisibility(View.VISIBLE);

							findViewById(R.id.vibratecell).setVisibility(
									View.VISIBLE);
							findViewById(R.id.advance_check_cell).setVisibility(
									View.VISIBLE);

						} else {

							// makes time panel collapse if it is visible
							findViewById(R.id.timePickerCell).setVisibility(
									View.GONE);
							findViewById(R.id.timecell).setVisibility(
									View.GONE);

							findViewById(R.id.vibratecell).setVisibility(
									View.GONE);
							findViewById(R.id.advance_check_cell).setVisibility(
									View.GONE);

						}

					}
				});

		((CheckBox) findViewById(R.id.request_notify))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							findViewById(R.id.radiocell).setVisibility(
									View.VISIBLE);
						} else {
							{
								findViewById(R.id.radiocell).setVisibility(
										View.GONE);

							}
						}
					}
				});

		// show / hide cells
		if (loansNotification) {
			// The same visibility rules as the listeners are applied directly here for the loaded
			// flags, since a listener only reacts to a later change.
			findViewById(R.id.timecell).setVisibility(View.VISIBLE);
			findViewById(R.id.vibratecell).setVisibility(View.VISIBLE);
			findViewById(R.id.advance_check_cell).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.timePickerCell).setVisibility(View.GONE);
			findViewById(R.id.timecell).setVisibility(View.GONE);
			findViewById(R.id.vibratecell).setVisibility(View.GONE);
			findViewById(R.id.advance_check_cell).setVisibility(View.GONE);
		}

		if (requestsNotification) {
			findViewById(R.id.radiocell).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.radiocell).setVisibility(View.GONE);
		}

		// Filling the picker from the loaded time means SavePreferences, which reads the picker,
		// stores the same time back unless the user changes it.
		TimePicker tp = (TimePicker) findViewById(R.id.timePicker);
		tp.setCurrentHour(hour);
		tp.setCurrentMinute(minutes);

		TextView tv = (TextView) findViewById(R.id.timetext);

		tv.setText((hour < 10 ? "0" + hour : hour) + ":"
				+ (minutes < 10 ? "0" + minutes : minutes));

		System.out.println("weeklyChecked:" + weeklyChecked);
		System.out.println("requestionOption:" + requestionOption);

		// Option N checks radioN. A value outside 0 to 4 leaves the group's selection unchanged.
		switch (requestionOption) {
		case 0:

			((RadioGroup) findViewById(R.id.weekly_check))
					.check(R.id.radio0);
			break;
		case 1:
			((RadioGroup) findViewById(R.id.weekly_check))
					.check(R.id.radio1);
			break;
		case 2:
			((RadioGroup) findViewById(R.id.weekly_check))
					.check(R.id.radio2);
			break;
		case 3:
			((RadioGroup) findViewById(R.id.weekly_check))
					.check(R.id.radio3);
			break;
		case 4:
			((RadioGroup) findViewById(R.id.weekly_check))
					.check(R.id.radio4);
			break;

		}

	
		// On the first resume no language listener is attached yet, so checking the stored button
		// here does not write to the preferences.
		loadLangues(prefernce);
		initializeLangaugeRadios();

	}


}
