/*
 * Runs one loans check per start, holding a partial wake lock from handleIntent until stopSelf
 * leads to onDestroy, which releases it. scheduleLoansNotifications arms a repeating AlarmManager
 * alarm that starts this service once a day at the hour and minute stored in preferences. Whether
 * a check actually runs is decided at start time from the "notifications" and "loans" preferences.
 */
package com.dorratia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;

import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.network.RequestService;
import com.dorratia.ui.activity.SettingsActivity;

import java.util.Calendar;

/**
 * Loans Notifications Service which is registered via Alarm Manager to run
 * every 24 hours at the configured notification time
 */
public class LoansNotificationsService extends Service {

    /**
     * Used as the wake lock tag.
     */
    private String TAG = LoansNotificationsService.class.getSimpleName();
    
    private PowerManager.WakeLock mWakeLock;
    
    public LoansNotificationsService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // If the process is killed, the system does not restart the service, so the next run comes
        // from the alarm.
        return START_NOT_STICKY;
    }

    /**
     * The intent's contents are unused. stopSelf at the end ends the service after a single pass.
     */
    private void handleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A start before the last one's destroy keeps the lock that destroy will release.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG);
            mWakeLock.acquire();
        }

        DorraTiaApp.debug("checking for loans now...");

        SharedPreferences prefernce = DorraTiaApp.getPreferences();
        boolean isActive = prefernce.getBoolean("loans", SettingsActivity.loansNotification);
        boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
        // Both flags must be true. Missing keys fall back to true for "notifications" and to
        // SettingsActivity.loansNotification for "loans".
        if(isNotificationsEnabled & isActive) {
            new RequestService().requestLoansAndHolds(DorraTiaApp.EVENT_REQUEST_LOANS_BACKGROUND_SERVICE);
        } 

        stopSelf();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mWakeLock.release();
        DorraTiaApp.debug("lock released on LoansNotificationsService, service killed");
    }

    /**
     * Stops a running instance only; any alarm set by scheduleLoansNotifications stays set.
     */
    public static void killService(){
        Context context = DorraTiaApp.getContext();
        Intent intent = new Intent(context, LoansNotificationsService.class);
        context.stopService(intent);
    }

    public static void scheduleLoansNotifications(){

        // Stops a running instance before the alarm is replaced.
        killService();

        /* set default timer */
        long delay24HrsMillis = 24 * 3600 * 1000;

        SharedPreferences prefernce = DorraTiaApp.getPreferences();
        int hours = prefernce.getInt("hour", Model.Notification_Hour_Default);
        int minutes = prefernce.getInt("minutes", Model.Notification_Minute_Default);


        long delayToday = 0;

        /* current  time */
        Calendar currentTime = Calendar.getInstance();
        /* notification time */
        Calendar notifyTime = Calendar.getInstance();
        notifyTime.set(Calendar.HOUR_OF_DAY, hours);
        notifyTime.set(Calendar.MINUTE, minutes);
        notifyTime.set(Calendar.SECOND, 0);

        // Find the time difference between two dates
        if(currentTime.before(notifyTime)){
            // These values only feed the log and can be negative. For example, 8:50 against 9:10
            // logs "1:-40".
            long hoursLeft = hours - currentTime.get(Calendar.HOUR_OF_DAY);
            int minutesLeft = minutes - currentTime.get(Calendar.MINUTE);
            DorraTiaApp.debug("Loans Notification time left:" + hoursLeft + ":" + minutesLeft);
            // Example: stored 9:00 and now 8:30 gives a delay of 30 minutes. Now 10:00 takes the
            // else branch and gives 23 hours.
            delayToday = notifyTime.getTime().getTime() - currentTime.getTime().getTime();
        }else{
            // Calendar arithmetic carries over the end of a month or year.
            notifyTime.add(Calendar.DAY_OF_MONTH,1);
            delayToday = notifyTime.getTime().getTime() - currentTime.getTime().getTime();
            DorraTiaApp.debug("Loans Notification time left:" + delayToday/3600000 + ":" + (delayToday/60000)%60);
        }
        Context context = DorraTiaApp.getContext();
        Intent intent = new Intent(context, LoansNotificationsService.class);
        // Request code 0 and the same intent give the same PendingIntent on every call, so
        // am.cancel removes the alarm set by any earlier call.
        PendingIntent pendingIntent = PendingIntent.getService(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) DorraTiaApp.getApplication().getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
        // First fires after delayToday, then every 24 hours, waking the device. On newer API
        // levels the platform treats repeating alarms as inexact.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayToday,delay24HrsMillis, pendingIntent);
    }
}
