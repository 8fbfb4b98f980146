/*
 * Runs the loans and requests check services under Robolectric, then inspects the alarms they
 * leave with AlarmManager and the notifications those alarms post. The notified helper fires every
 * scheduled NotifyService alarm by starting the service with the alarm's saved intent, so a
 * notification set for later can be read at once. Before each check, preferences and static
 * settings choose vibration, the days in advance, the time of day and the request interval. The
 * failure test also follows how a later loans request clears both error notifications.
 */
package com.dorratia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorratia.app.AppTestCase;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.network.RequestService;
import com.dorratia.ui.activity.LoansNotificationActivityLauncher;
import com.dorratia.ui.activity.RequestNotificationActivityLauncher;
import com.dorratia.ui.activity.SettingsActivity;
import com.dorratia.ui.notifications.NotifyService;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationsTest extends AppTestCase {
	/**
	 * The ids under which loans and requests notifications are looked up in NotificationManager.
	 */
	static final int LOANS_ID = 4567654, REQUESTS_ID = 1040;

	/**
	 * Reads the alarms now scheduled on the app's AlarmManager through Robolectric's shadow.
	 */
	static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) DorraTiaApp.getContext().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * What the alarms set for NotifyService do when they go off: the notification posted under id.
	 */
	static Notification notified(int id) {
		// Only alarms aimed at NotifyService are fired. Each one starts a fresh service instance
		// with start id 1, and the notification under id is then read, or null if none was posted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(NotifyService.class.getName()))
				Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
		}
		return shadowOf((NotificationManager) DorraTiaApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Takes a check service through create, one start command and destroy, then calls idle before
	 * the caller reads alarms or notifications.
	 */
	static void check(Class<? extends android.app.Service> service) {
		Robolectric.buildService(service).create().startCommand(0, 1).destroy();
		idle();
	}

	/**
	 * Asserts that the tap intent carries the expected "selected-tab" extra, which reads as 0 when
	 * absent, and returns the class the tap opens.
	 */
	static String tapLeadsTo(Notification notification, int tab) {
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(tab, tap.getIntExtra("selected-tab", 0));
		return tap.getComponent().getClassName();
	}

	@Test
	public void theLoansCheckSchedulesTheNotificationThatOpensTheLoans() {
		signIn(ANNA_KEY, ANNA);
		// With vibration set, the posted notification's defaults include DEFAULT_VIBRATE, which is
		// tested bitwise below.
		SettingsActivity.vibration = true;
		check(LoansNotificationsService.class);
		Notification notification = notified(LOANS_ID);
		assertEquals("Loans due", shadowOf(notification).getContentTitle());
		assertEquals(DorraTiaApp.getStringResource(R.string.notification_multiple_loans), shadowOf(notification).getContentText());
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(LoansNotificationActivityLauncher.class.getName(), tapLeadsTo(notification, 1));
	}

	@Test
	public void aFailedLoansCheckGivesTheErrorNotification() throws Exception {
		// Binds a free port and closes it straight away, so the server URL points at a port where
		// nothing listens and the loans request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			useServer("http://127.0.0.1:" + closed.getLocalPort() + "/");
		}
		signIn(ANNA_KEY, ANNA);
		DorraTiaApp.getPreferences().edit().putBoolean("loans", true).commit();
		check(LoansNotificationsService.class);
		assertEquals(DorraTiaApp.getStringResource(R.string.notification_error_text), shadowOf(notified(LOANS_ID)).getContentText());
		// The failure is also recorded in the "loans_error_shown" preference.
		assertTrue(DorraTiaApp.getPreferences().getBoolean("loans_error_shown", false));

		// The next loans request, answered or not, takes both failure notifications away.
		DorraTiaApp.getPreferences().edit().putBoolean("requests", true).commit();
		check(RequestNotificationsService.class);
		assertNotNull(notified(REQUESTS_ID));
		// A direct loans-and-holds request then removes both notifications. Reading
		// "requests_error_shown" with a default of true shows that the key is present and reset to
		// false.
		new RequestService().requestLoansAndHolds(DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD);
		idle();
		NotificationManager manager = (NotificationManager) DorraTiaApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(LOANS_ID));
		assertNull(shadowOf(manager).getNotification(REQUESTS_ID));
		assertFalse(DorraTiaApp.getPreferences().getBoolean("requests_error_shown", true));
	}

	@Test
	public void theRequestsCheckPostsTheNotificationThatOpensTheRequests() {
		signIn(ANNA_KEY, ANNA);
		check(RequestNotificationsService.class);
		Notification notification = notified(REQUESTS_ID);
		assertEquals("Requests arrived", shadowOf(notification).getContentTitle());
		assertEquals(RequestNotificationActivityLauncher.class.getName(), tapLeadsTo(notification, 2));
	}

	/**
	 * bram's one loan is due in 7 days: inside 7 days in advance, not inside 1. The notification
	 * goes out at the chosen time of today.
	 */
	@Test
	public void loansCountAsDueWithinTheDaysInAdvanceAndNotifyAtTheChosenTime() {
		signIn("Zt5Wq8Er1Ty4Ui7Op0As3Df6Gh9Jk2Lz5Xc8", "PR0002");
		SharedPreferences.Editor settings = DorraTiaApp.getPreferences().edit().putInt("hour", 8).putInt("minutes", 30);
		// With 1 day in advance, a loan due in 7 days is not due yet, so no loans notification is
		// posted.
		settings.putInt("advanceDay", 1).commit();
		check(LoansNotificationsService.class);
		assertNull(notified(LOANS_ID));

		// The same editor is committed again with 7 days, which now covers the loan and gives the
		// single-loan text.
		settings.putInt("advanceDay", 7).commit();
		check(LoansNotificationsService.class);
		assertEquals(DorraTiaApp.getStringResource(R.string.notification_single_loan), shadowOf(notified(LOANS_ID)).getContentText());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().get(0).triggerAtTime);
		// The alarm is set for 8:30 on today's date, the hour and minutes stored above.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
	}

	/**
	 * The daily check comes at the next chosen hour and minute: later today, or tomorrow once
	 * today's has passed.
	 */
	@Test
	public void theDailyLoansCheckComesAtTheNextChosenTime() {
		// A time 2 minutes ahead gives a first alarm within the next 2 minutes. A time 2 minutes
		// back has passed today, so the first alarm comes tomorrow, between 23 and 24 hours away.
		// Both repeat every 24 hours.
		for (int minutes : new int[] { 2, -2 }) {
			Calendar chosen = Calendar.getInstance();
			chosen.add(Calendar.MINUTE, minutes);
			DorraTiaApp.getPreferences().edit().putInt("hour", chosen.get(Calendar.HOUR_OF_DAY))
					.putInt("minutes", chosen.get(Calendar.MINUTE)).commit();
			LoansNotificationsService.scheduleLoansNotifications();
			ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
			long wait = alarm.triggerAtTime - System.currentTimeMillis();
			assertTrue(minutes > 0 ? wait > 0 && wait <= 2 * 60000 : wait > 23 * 3600000L && wait <= 24 * 3600000L);
			assertEquals(24 * 3600000L, alarm.getIntervalMs());
		}
	}

	@Test
	public void theRequestsCheckRepeatsAtTheChosenInterval() {
		// Pairs of stored option and interval in minutes: 0 gives 15, 1 gives 60, 2 gives 240, 3
		// gives 1440 and 4 gives 1. The unknown option 9 gives 15 as well.
		int[][] optionMinutes = { { 0, 15 }, { 1, 60 }, { 2, 240 }, { 3, 1440 }, { 4, 1 }, { 9, 15 } };
		for (int[] pair : optionMinutes) {
			DorraTiaApp.getPreferences().edit().putInt("request option", pair[0]).commit();
			RequestNotificationsService.scheduleRequestNotifications();
			// One alarm after each schedule call shows that rescheduling replaces the earlier
			// alarm rather than adding another.
			assertEquals(1, alarms().size());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
			assertEquals(pair[1] * 60000L, alarm.getIntervalMs());
			long wait = alarm.triggerAtTime - System.currentTimeMillis();
			// The first trigger falls within the last minute of one full interval from now.
			assertTrue(wait > (pair[1] - 1) * 60000L && wait <= pair[1] * 60000L);
		}
	}
}
