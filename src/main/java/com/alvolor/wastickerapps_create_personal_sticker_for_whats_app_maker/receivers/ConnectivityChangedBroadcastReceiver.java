/*
 * Reacts to connectivity broadcasts only by writing log lines. It also declares a listener
 * interface with one completion callback.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.receivers;

import android.content.Context;
import android.content.Intent;

import com.alvolor.boilerplate.base.FbbBroadcastReceiver;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity;

public class ConnectivityChangedBroadcastReceiver extends FbbBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is logged while offline. The MainActivity check runs only when a connection is
        // present, so both log lines require internet.
        if (BasicNetworkType.isConnectedToInternet(context)) {
            log("onReceive with internet connection : " + intent.getAction());
            if (!MainActivity.isRunning()) {
                log("Main activity not running, removing old trending images and erp update images , tagged images manager");
            }
        }
    }

    public interface SyncDataFromErpListener {
        void onSyncDataFromErpComplete();
    }
}
