/*
 * Turns one start intent into one notification. The title, text, type, vibrate and id come from
 * the intent's extras and are passed to Notifications, and the service stops as soon as it has
 * shown the notification.
 */
package com.dorratia.ui.notifications;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarm that Notifications.scheduleNotification sets: shows the notification that
 * its extras describe, then stops.
 */
public class NotifyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; returning null tells the system so.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = Notifications.createNotitifcation(intent.getStringExtra("title"),
				intent.getStringExtra("text"), intent.getIntExtra("type", Notifications.TYPE_LOANS), this);
		// The or keeps whatever defaults createNotitifcation already set and adds vibration only
		// when the extra is true.
		if (intent.getBooleanExtra("vibrate", false))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		// The id extra is the same number the alarm was scheduled under.
		Notifications.showNotification(notification, Integer.valueOf(intent.getStringExtra("id")), this);
		// One notification per start, so the service stops itself right after.
		stopSelf();
		// If the process is killed, the system does not restart the service with a null intent.
		return START_NOT_STICKY;
	}
}
