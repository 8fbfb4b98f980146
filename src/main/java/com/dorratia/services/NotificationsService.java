/*
 * Schedules two checks on in-process java.util.Timer threads instead of alarms. The loans check
 * first runs at the stored hour and minute and then repeats every 12×advanceDay hours. The
 * requests check repeats at the interval picked by the "request option" preference. Timers and
 * tasks are static, so they are shared by every instance: initializeService cancels and replaces
 * them, and onDestroy cancels them. Each timer task posts its work to a Handler, so preference
 * reads and RequestService calls run on the handler's thread rather than the timer thread.
 */
package com.dorratia.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.network.RequestService;
import com.dorratia.ui.activity.SettingsActivity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationsService extends Service{

    /**
     * Static, so these outlive any single service instance until onDestroy or the next
     * initializeService replaces them.
     */
    static Timer timer = null;
    static Timer loansTimer = null;
    Handler handler = null;
    static TimerTask requestTask = null;
    static TimerTask loanTask = null;

    public NotificationsService() {

    }

    /**
     * Binding also arms the timers. Returning null gives binding clients no interface.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        initializeService();
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("************ starting the background service" );
        initializeService();
        // The base implementation returns START_STICKY for apps not targeting very old API levels,
        // so the system may recreate the service after a kill.
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        System.out.println("************ destorying the background service" );
        super.onDestroy();
        // Cancelling stops each timer's thread. The fields are cleared so the next
        // initializeService starts fresh.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        loansTimer.cancel();
        loansTimer = null;
    }



    /**
     * Every call rebuilds both tasks and replaces both timers, so calling it repeatedly re-arms
     * the schedule from now.
     */
    public void initializeService() {
        // Created on the thread that first calls initializeService; for service callbacks that is
        // the main thread, so posted work runs there.
        if (handler == null) {
            handler = new Handler();
        }
        requestTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        System.out.println("checking requests");
                        Log.v(this.getClass().getName(), "checking for requests");
                        //Perform your normal background service work here... this section will be called regularly
                        SharedPreferences prefernce = DorraTiaApp.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
                        boolean isActive = prefernce.getBoolean("requests", SettingsActivity.requestsNotification);
                        boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
                        if(isNotificationsEnabled & isActive) {
                            RequestService requestService = new RequestService();
                            requestService.requestLoansAndHoldsBackgroundService();
                        } 
                    }
                });
            }
        };

        loanTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        System.out.println("checking loans");
                        Log.v(this.getClass().getName(), "checking for loans");
                        //Perform your normal background service work here... this section will be called regularly
                        SharedPreferences prefernce = DorraTiaApp.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
                        boolean isActive = prefernce.getBoolean("loans", SettingsActivity.loansNotification);
                        boolean isNotificationsEnabled = prefernce.getBoolean("notifications", true);
                        if(isNotificationsEnabled & isActive) {
                            new RequestService().requestLoansAndHolds(DorraTiaApp.EVENT_REQUEST_LOANS_BACKGROUND_SERVICE);
                        }
                    }
                });
            }
        };

        // Without this cancel, the earlier timer would keep firing its old task alongside the new
        // one.
        if (loansTimer != null) {
            loansTimer.cancel();
        }

        loansTimer = new Timer();
        long delay24Hrs;
        long delay12Hrs = 12 * 60 * 60 * 1000;
        SharedPreferences prefernce = DorraTiaApp.getApplication().getApplicationContext().getSharedPreferences("settings",Context.MODE_PRIVATE);
        int advanceDay = prefernce.getInt("advanceDay", 1);

        // advanceDay n sets a period of n×12 hours (1 gives 12 h, 2 gives 24 h, up to 7 giving 84
        // h). Any other value gives 12 h.
        switch(advanceDay){
            case 1:delay24Hrs = delay12Hrs; break;
            case 2:delay24Hrs = 24 * 60 * 60 * 1000; break;
            case 3:delay24Hrs = delay12Hrs*3; break;
            case 4:delay24Hrs = 48 * 60 * 60 * 1000; break;
            case 5:delay24Hrs = delay12Hrs*5; break;
            case 6:delay24Hrs = 72 * 60 * 60 * 1000; break;
            case 7:delay24Hrs = delay12Hrs*7; break;
            default:delay24Hrs = delay12Hrs;break;
        }

        int hours = prefernce.getInt("hour", Model.Notification_Hour_Default);
        int minutes = prefernce.getInt("minutes", Model.Notification_Minute_Default);
        long delayToday = 0;

        /* current  time */
        Calendar currentTime = Calendar.getInstance();
        /* notification time */
        Calendar notifyTime = Calendar.getInstance();
        notifyTime.set(Calendar.HOUR_OF_DAY, hours);
        notifyTime.set(Calendar.MINUTE, minutes);

        // Find the time difference between two dates
        if(currentTime.before(notifyTime)){
            // Example: now 8:50 and stored 9:10 gives minutesLeft -40, which is corrected to
            // 10+10=20 with hoursLeft 0, so the delay is 20 minutes. Current seconds are ignored,
            // so the first run can land up to a minute past the target.
            long hoursLeft = hours - currentTime.get(Calendar.HOUR_OF_DAY);
            int minutesLeft = minutes - currentTime.get(Calendar.MINUTE);
            if(minutesLeft < 0) {
                minutesLeft = (60 - currentTime.get(Calendar.MINUTE)) + minutes;
                hoursLeft--;
            }
            delayToday = hoursLeft*60*60*1000 + (minutesLeft*60*1000);
            System.out.println("Loans Notification time left:" + hoursLeft + ":" + minutesLeft);
        }else{
            // Example: now 10:30, stored 9:00, advanceDay 1 gives 24-10+9=23 hours, and the minute
            // borrow makes it 22 h 30 m. With advanceDay 2 the same inputs give 46 h 30 m.
            long hoursLeft = (24*advanceDay) - currentTime.get(Calendar.HOUR_OF_DAY) + hours;
            int minutesLeft = minutes - currentTime.get(Calendar.MINUTE);
            if(minutesLeft < 0) {
                minutesLeft = (60 - currentTime.get(Calendar.MINUTE)) + minutes;
                hoursLeft--;
            }
            delayToday = hoursLeft*60*60*1000 + (minutesLeft*60*1000);
            System.out.println("Loans Notification time left:" + hoursLeft + ":" + minutesLeft);
        }
        loansTimer.schedule(loanTask,delayToday, delay24Hrs);

        // The requests check runs every repeat interval, from one interval on.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The 1000L makes the product long. The largest case, 1440 minutes, is 86,400,000 ms.
        long requestsPeriod = getRepeatIntervalMinutes() * 60 * 1000L;
        timer.schedule(requestTask, requestsPeriod, requestsPeriod);
    }

    /**
     * Maps the stored option to minutes: 0 to 15, 1 to 60, 2 to 240, 3 to 1440, 4 to 1, anything
     * else to 15. It uses the service's own Context, so it needs an attached instance.
     */
    public int getRepeatIntervalMinutes(){
        SharedPreferences prefernce = getSharedPreferences("settings", Context.MODE_PRIVATE);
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
        System.out.println("request option# "+option);
        System.out.println("repeat minutes # "+delay);
        return delay;
    }
}
