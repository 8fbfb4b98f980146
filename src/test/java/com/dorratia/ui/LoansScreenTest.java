/*
 * Drives MainActivity, the settings screen and the screens opened from the menu under Robolectric,
 * signed in with test profiles whose loans come from the test server. The helpers build list rows
 * from the adapter and format expected due dates the way a row shows them. Dates are counted from
 * today, so results do not depend on the day the tests run. After acting on a screen, tests read
 * the Model singleton, the shared preferences, the scheduled alarms or a Model rebuilt from
 * storage.
 */
package com.dorratia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorratia.app.AppTestCase;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.app.Model;
import com.dorratia.librarianbertine.R;
import com.dorratia.model.Loan;
import com.dorratia.ui.activity.AboutActivity;
import com.dorratia.ui.activity.HelpActivity;
import com.dorratia.ui.activity.LoginActivity2;
import com.dorratia.ui.activity.MainActivity;
import com.dorratia.ui.activity.RestarterActivity;
import com.dorratia.ui.activity.SettingsActivity;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class LoansScreenTest extends AppTestCase {

	static MainActivity loansScreen(String serialKey, String profile) {
		signIn(serialKey, profile);
		return start(MainActivity.class, null);
	}

	/**
	 * Builds a new row view from the adapter each time, so the row reflects Model changes made
	 * after the screen started.
	 */
	static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listview);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the first child of the content view as a TextView, which is how the about and help
	 * screens show their text.
	 */
	static String screenText(Activity activity) {
		return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/**
	 * Shifts today by the given number of days and formats the result with shown. For example, -3
	 * gives the date three days ago.
	 */
	static String daysFromToday(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return shown(day.getTime());
	}

	/**
	 * A due date as a loan row shows it.
	 */
	static String shown(Date dueDate) {
		// A leading space, then month, day and year with zero padding, so day 5 of month 3 starts
		// as " 03.05.".
		return " " + new SimpleDateFormat("MM.dd.yyyy").format(dueDate);
	}

	static String today() {
		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, hence the +1. There is no zero padding here, unlike in
		// shown.
		return (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DAY_OF_MONTH) + "." + now.get(Calendar.YEAR);
	}

	@Test
	public void fetchedLoansAreListedByDueDateOverdueRedWithFineAndUpdateTime() {
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		assertEquals(4, ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount());
		// The first row is 3 days overdue: its due date is drawn in red, 0xFFFF0000, and its fine
		// is shown as " € 1,50" with a decimal comma.
		View overdue = row(main, 0);
		assertEquals("The Old Man and the Sea", text(overdue, R.id.booktitle));
		assertEquals(daysFromToday(-3), text(overdue, R.id.duedate));
		assertEquals(0xFFFF0000, ((TextView) overdue.findViewById(R.id.duedate)).getCurrentTextColor());
		assertEquals(" \u20AC 1,50", text(overdue, R.id.fine));
		// The second row, due tomorrow, is drawn in dark green, rgb(0, 100, 0), with its fine
		// hidden.
		View dueTomorrow = row(main, 1);
		assertEquals(daysFromToday(1), text(dueTomorrow, R.id.duedate));
		assertEquals(Color.rgb(0, 100, 0), ((TextView) dueTomorrow.findViewById(R.id.duedate)).getCurrentTextColor());
		assertEquals(View.GONE, dueTomorrow.findViewById(R.id.fine).getVisibility());
		// Due today, at midnight as the server's dates are: not overdue.
		Model.getInstance().getLoans().get(1).setDueDate(Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
		// The row is rebuilt after the change, so it shows the new due date without a refresh.
		assertEquals(Color.rgb(0, 100, 0), ((TextView) row(main, 1).findViewById(R.id.duedate)).getCurrentTextColor());
		assertEquals("Pride and Prejudice", text(row(main, 3), R.id.booktitle));
		// The last-updated day is today, set by the fetch made when the screen started.
		assertEquals(today(), text(main.getWindow().getDecorView(), R.id.lastUpdated_day));
		assertEquals(View.VISIBLE, main.findViewById(R.id.lastUpdated_time).getVisibility());
	}

	/**
	 * The screen comes back in a new process, saved while its fetch was running: that fetch is gone.
	 */
	@Test
	public void aScreenRestoredInANewProcessFetchesTheLoansAgain() {
		signIn(ANNA_KEY, ANNA);
		Bundle saved = new Bundle();
		// The saved flag says a fetch was running. networkRequests is cleared, as a new process
		// would have it, so the restored screen must fetch again: it hides the progress bar and
		// lists 4 loans.
		saved.putBoolean("STATE_PROGRESSBAR_SHOWN", true);
		MainActivity.networkRequests.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		assertEquals(4, ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void withoutLoansTheEmptyTextShows() {
		// This profile has no loans, so the empty text shows and the renew button is disabled.
		MainActivity main = loansScreen(COR_KEY, COR);
		assertEquals(0, ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoInformation).getVisibility());
		assertFalse(main.findViewById(R.id.extend_button).isEnabled());
	}

	@Test
	public void theFetchedDisplayNameIsUsedInTheLogOutQuestion() {
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		// The display name comes back with the fetch and is put in front of the log-out question.
		assertEquals("Anna de Vries", Model.getInstance().getDisplayname());
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		idle();
		assertEquals("Anna de Vries, do you want to log out?", dialogText());
	}

	@Test
	public void logOutYesClearsKeyAndDataAndOpensSignIn() {
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		idle();
		// Yes clears the key and the loans, starts LoginActivity2 and finishes the loans screen.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(Model.getInstance().getSerialKey());
		assertTrue(Model.getInstance().getLoans().isEmpty());
		assertEquals(LoginActivity2.class.getName(), nextStarted(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void renewGivesNewDueDatesTickAndCrossAndTheSummary() throws Exception {
		useServer(startServer());
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		main.findViewById(R.id.extend_button).performClick();
		idle();
		assertEquals("Of your 4 loans, 3 have been renewed.", dialogText());
		// After renewal, the first row is due in 11 days with the tick icon, and the second,
		// refused, keeps its date 12 days out with the cross icon.
		View renewed = row(main, 0);
		assertEquals("The Old Man and the Sea", text(renewed, R.id.booktitle));
		assertEquals(daysFromToday(11), text(renewed, R.id.duedate));
		ImageView tick = (ImageView) renewed.findViewById(R.id.loan_extend_icon);
		assertEquals(View.VISIBLE, tick.getVisibility());
		assertEquals(R.drawable.ic_tick, shadowOf(tick.getDrawable()).getCreatedFromResId());
		View refused = row(main, 1);
		assertEquals(daysFromToday(12), text(refused, R.id.duedate));
		assertEquals(R.drawable.ic_cross,
				shadowOf(((ImageView) refused.findViewById(R.id.loan_extend_icon)).getDrawable()).getCreatedFromResId());
		// A Model rebuilt from storage holds the new due date, so the renewal was saved as well as
		// shown.
		Loan stored = restartedModel().getLoans().get(0);
		assertEquals("The Old Man and the Sea", stored.getBook().getTitle());
		assertEquals(daysFromToday(11), shown(stored.getDueDate()));
	}

	@Test
	public void refreshFromTheMenuFetchesAgain() {
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.DAY_OF_MONTH, -3);
		// The last update is moved 3 days back, so a last-updated day of today proves the refresh
		// fetched again.
		Model.getInstance().setLastUpdateTimes(earlier);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		idle();
		assertEquals(today(), text(main.getWindow().getDecorView(), R.id.lastUpdated_day));
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void theBellTurnsNotificationsOffAndOn() {
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		// The menu item is passed in directly so its icon can be read. Each selection flips the
		// "notifications" preference, the toast and the bell icon.
		RoboMenuItem bell = new RoboMenuItem(R.id.menu_notifications);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bell);
		assertFalse(DorraTiaApp.getPreferences().getBoolean("notifications", true));
		assertEquals("Notifications are off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_belldisabled, shadowOf(bell.getIcon()).getCreatedFromResId());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bell);
		assertTrue(DorraTiaApp.getPreferences().getBoolean("notifications", false));
		assertEquals("Notifications are on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_bell, shadowOf(bell.getIcon()).getCreatedFromResId());
	}

	@Test
	public void aboutAndHelpOpenFromTheMenu() {
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// Each screen is started with the intent MainActivity launched for it.
		AboutActivity about = start(AboutActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.about_text), screenText(about));
		shadowOf(main).clickMenuItem(R.id.menu_help);
		HelpActivity help = start(HelpActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.help_text), screenText(help));
	}

	@Test
	public void aRefusalLeadsToTheReLoginDialog() {
		// The "WRONG" prefix makes the key be refused, which opens the re-login dialog.
		MainActivity main = loansScreen("WRONG" + ANNA_KEY, ANNA);
		assertEquals(main.getString(R.string.error_2_12), dialogText());
		// Another error while the dialog shows leaves its OK as it was.
		Model.getInstance().showErrorCode(1);
		idle();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(Model.getInstance().getSerialKey());
		assertEquals(LoginActivity2.class.getName(), nextStarted(main));
	}

	@Test
	public void noConnectionShowsItsDialog() throws Exception {
		// A port bound and closed at once has nothing listening, so the fetch fails with the
		// no-connection dialog.
		try (ServerSocket closed = new ServerSocket(0)) {
			useServer("http://127.0.0.1:" + closed.getLocalPort() + "/");
		}
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		assertEquals(main.getString(R.string.error_no_connection), dialogText());
	}

	@Test
	public void settingsAreSavedReadBackAndScheduleBothChecks() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		((CheckBox) settings.findViewById(R.id.vibrate)).setChecked(true);
		((RadioGroup) settings.findViewById(R.id.advance_check)).check(R.id.radio_advance_3);
		((RadioGroup) settings.findViewById(R.id.weekly_check)).check(R.id.radio2);
		// The preferences are read only after the screen has paused, stopped and been destroyed.
		// Option 2 is stored for the radio2 interval.
		controller.pause().stop().destroy();
		assertEquals(3, DorraTiaApp.getPreferences().getInt("advanceDay", 0));
		assertEquals(2, DorraTiaApp.getPreferences().getInt("request option", 0));

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(
				(AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		Set<Long> intervals = new HashSet<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms)
			intervals.add(alarm.getIntervalMs());
		// Both checks are scheduled: the loans check daily and the requests check every 240
		// minutes, the interval for option 2.
		assertEquals(Set.of(24 * 3600 * 1000L, 240 * 60 * 1000L), intervals);

		// A new settings screen reads the saved values back into its controls.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.vibrate)).isChecked());
		assertEquals(R.id.radio_advance_3, ((RadioGroup) settings.findViewById(R.id.advance_check)).getCheckedRadioButtonId());
		assertEquals(R.id.radio2, ((RadioGroup) settings.findViewById(R.id.weekly_check)).getCheckedRadioButtonId());
	}

	@Test
	public void aChangeOfLanguageRestartsTheLoansScreenInDutch() {
		MainActivity main = loansScreen(ANNA_KEY, ANNA);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent toSettings = shadowOf(main).getNextStartedActivity();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
		((RadioGroup) settings.get().findViewById(R.id.radio_languages)).check(R.id.nl);
		// Pausing the settings screen after choosing Dutch applies the language. The canceled
		// result sent back to MainActivity then makes it finish and start RestarterActivity, which
		// in turn starts a new MainActivity with the Dutch title.
		settings.pause();
		shadowOf(main).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		RestarterActivity restarter = start(RestarterActivity.class, shadowOf(main).getNextStartedActivity());
		MainActivity dutch = start(MainActivity.class, shadowOf(restarter).getNextStartedActivity());
		assertEquals("Mijn leningen", dutch.getSupportActionBar().getTitle());
		assertEquals("nl", DorraTiaApp.getApplication().getLanguage());
	}
}
