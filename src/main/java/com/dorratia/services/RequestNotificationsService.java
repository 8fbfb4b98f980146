/*
 * Runs one requests check per start, holding a partial wake lock from handleIntent until stopSelf
 * leads to onDestroy, which releases it. scheduleRequestNotifications sets a repeating RTC_WAKEUP
 * alarm that starts the service, with interval and first trigger taken from the "request option"
 * preference. killService cancels the alarm's PendingIntent. Whether a check actually runs is
 * decided at start time from the "notifications" and "requests" preferences.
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

import com.dorratia.app.DorraTiaApp;
import com.dorratia.network.RequestService;
import com.dorratia.ui.activity.SettingsActivity;

import java.util.Calendar;

/**
 *
 * Request Notifications Service. New request of Holds/Loans made are checked every __ minutes
 * which is set by settings (default 15 minutes)
 */
public class RequestNotificationsService extends Service {

        /**
         * Used as the wake lock tag.
         */
        private String TAG = RequestNotificationsService.class.getSimpleName();


        private PowerManager.WakeLock mWakeLock;

    public RequestNotificationsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            handleIntent(intent);
            // If the process is killed, the system does not restart the service, so the next run
            // comes from the alarm.
            return START_NOT_STICKY;
        }

        private void handleIntent(Intent intent) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A start before the last one's destroy keeps the lock that destroy will release.
            if (mWakeLock == null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        TAG);
                mWakeLock.acquire();
            }

            DorraTiaApp.debug("checking for requests now...");

            SharedPreferences prefernce = DorraTiaApp.getPreferences();
            boolean isActive = prefernce.getBoolean("requests", SettingsActivity.requestsNotification);
            boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
            // Both flags must be true. Missing keys fall back to true for "notifications" and to
            // SettingsActivity.requestsNotification for "requests".
            if(isNotificationsEnabled & isActive) {
                RequestService requestService = new RequestService();
                requestService.requestLoansAndHoldsBackgroundService();
            }

            // Ends the service after a single pass, which leads to onDestroy and the lock release.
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
            DorraTiaApp.debug("lock released, service killed");
        }

        /**
         * FLAG_CANCEL_CURRENT cancels the existing matching PendingIntent before building a new
         * one, which is then cancelled too, so an alarm holding it delivers nothing. A running
         * instance is not stopped.
         */
        public static void killService(){
            Context context = DorraTiaApp.getContext();
            Intent intent = new Intent(context, RequestNotificationsService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            pendingIntent.cancel();
        }

        public static void scheduleRequestNotifications(){

            int repeatMinutes = getRepeatIntervalMinutes();
            // This is int arithmetic; the largest option, 1440 minutes, gives 86,400,000 ms, which
            // fits.
            long delay = repeatMinutes * 60 * 1000;


            Calendar notifyTime = Calendar.getInstance();
            // Calendar normalizes minutes past 59: at 10:50 with 15 minutes the minute becomes 65,
            // which rolls to 11:05:00.
            notifyTime.set(Calendar.MINUTE, notifyTime.get(Calendar.MINUTE) + repeatMinutes);
            notifyTime.set(Calendar.SECOND,0);


            DorraTiaApp.debug("repeat-minutes:"+repeatMinutes);


            Context context = DorraTiaApp.getContext();
            Intent intent = new Intent(context, RequestNotificationsService.class);
            // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent each call, so
            // am.cancel clears the alarm from any earlier schedule before the new one is set.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) DorraTiaApp.getApplication().getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
            if(repeatMinutes > 0) {
                // On newer API levels the platform treats repeating alarms as inexact, so runs can
                // drift from whole-minute marks.
                am.setRepeating(AlarmManager.RTC_WAKEUP, notifyTime.getTimeInMillis(),delay, pendingIntent);
            }
        }

    /**
     * Maps the stored option to minutes: 0 to 15, 1 to 60, 2 to 240, 3 to 1440, 4 to 1, anything
     * else to 15.
     */
    private static int getRepeatIntervalMinutes(){
        SharedPreferences prefernce = DorraTiaApp.getPreferences();
        int delay = 15;
        int option = prefernce.getInt("request option", 0);
        switch(option){
            case 0: delay = 15;break;
            case 1: delay = 60;break;
            case 2: delay = 240;break;
            case 3: delay = 1440;break;
            case 4: delay = 1;break;
            default: delay = 15;break;
        }
        System.out.println("repeat minutes # "+delay);
        return delay;
    }



}
