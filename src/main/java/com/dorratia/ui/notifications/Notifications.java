package com.dorratia.ui.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.network.RequestTask;
import com.dorratia.ui.activity.LoansNotificationActivityLauncher;
import com.dorratia.ui.activity.RequestNotificationActivityLauncher;

import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that build, schedule, show and cancel the app's notifications.
 */
public class Notifications {
	public static final int TYPE_LOANS = 0;
	public static final int TYPE_REQUESTS = 1; 
	
	/**
	 * This counter gives each content PendingIntent its own request code. Otherwise intents to the
	 * same activity would match, and later notifications would reuse the first PendingIntent and
	 * its extras.
	 */
	private static int NOTIFICATION_ID = 0;
	
	public static Notification createNotitifcation(String title, String text, int seletcedTab, Context context){
		// Apply the app language to the resources
		Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The locale change applies to these shared Resources, so later string lookups also use
        // the app language.
        conf.locale = new Locale(DorraTiaApp.getApplication().getLanguage().toLowerCase());
        
        res.updateConfiguration(conf, dm);

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_notify)
		        .setContentTitle(title)
		        .setContentText(text);
		
		Intent resultIntent = null;
		
		
		if(seletcedTab == TYPE_LOANS){
			// Creates an explicit intent for an Activity in your app
			resultIntent = new Intent(context, LoansNotificationActivityLauncher.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The tab extra is one-based, so TYPE_LOANS 0 becomes 1 and TYPE_REQUESTS 1 becomes 2.
			resultIntent.putExtra("selected-tab", seletcedTab+1);
		}
		else if(seletcedTab == TYPE_REQUESTS){
			// Creates an explicit intent for an Activity in your app
			resultIntent = new Intent(context, RequestNotificationActivityLauncher.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.putExtra("selected-tab", seletcedTab+1);
		}

		mBuilder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID++, resultIntent, 0));
		
		return mBuilder.getNotification();
	}
	
	/**
	 * id must be a decimal integer string, because Integer.valueOf throws otherwise. It becomes
	 * the request code, so scheduling "42" again replaces the earlier alarm for "42".
	 */
	public static void scheduleNotification(String title, String text, String id, java.util.Date date, boolean vibrate, int type, Context context){
		
		// Schedule the notification service to be run at the given date,
		// so that it can create the notification for the user.
		
		Intent intent = new Intent(context, NotifyService.class);
		
		// Stop the notification service if it is running.
		
		context.stopService(intent);
		
		intent.putExtra("title", 	title);
		intent.putExtra("text", 	text);
		intent.putExtra("id", 		id);
		intent.putExtra("vibrate", 	vibrate);
		intent.putExtra("type",   	type);
		
		PendingIntent pendingIntent = PendingIntent.getService(context, Integer.valueOf(id), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		
		
		System.out.println("scheduling notification with id:" + id+", at:"+date.toLocaleString() + " text: "+text);
		
		
		// Schedule a notification...
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device. A date already in the past fires
		// right away.
		am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
	}
	
	public static void showNotification(Notification notification, int id, Context context){
		NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// id allows you to update the notification later on.
		mNotificationManager.notify(id, notification);
	}
	/**
	 * The cancelled ids must match the ids the failure notifications were posted with, or cancel
	 * does nothing.
	 */
	public static void hideFailedNotifications(Context context){
		// get the preference
		SharedPreferences prefernce = DorraTiaApp.getApplication().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		boolean loansFaildNotificationshown = prefernce.getBoolean("loans_error_shown", false);
		boolean requestsFaildNotificationshown = prefernce.getBoolean("requests_error_shown", false);
		
		if(loansFaildNotificationshown || requestsFaildNotificationshown){
			// get the preference editor 
			SharedPreferences.Editor editor = prefernce.edit();
			
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if(loansFaildNotificationshown){
				// cancel the failed loans notification and mark it as not visible.
				mNotificationManager.cancel(Integer.parseInt(RequestTask.notification_ID_Loans));
				editor.putBoolean("loans_error_shown", false);
			}
			if(requestsFaildNotificationshown){
				// cancel the failed requests notification and mark it as not visible.
				mNotificationManager.cancel(Integer.parseInt(RequestTask.notification_ID_Requests));
				editor.putBoolean("requests_error_shown", false);
			}
			// commit the editor
			editor.commit();
			
		}
	}
}
