/*
 * Starts LoansNotificationsService on each broadcast it receives, which runs a single loans check;
 * it does not set up the daily alarm.
 */
package com.dorratia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorratia.services.LoansNotificationsService;

/**
 * Boot receiver which calls loans notification service on boot
 */
public class BootReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context,LoansNotificationsService.class);
        // The service's handling ignores the intent's action and extras.
        serviceIntent.setAction(LoansNotificationsService.class.getName());
        context.startService(serviceIntent);
    }
}
