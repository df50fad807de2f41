/*
 * Logs, under the tag "eSchool", whether the device has a usable network each time the broadcast
 * it is registered for arrives.
 */
package com.zalmelix.ednforparents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Connected only when the manager exists and the active network is both available and
        // connected; every other case logs a disconnect.
        if ((connectivityManager != null) && (connectivityManager.getActiveNetworkInfo() != null) && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected())
            Log.e("eSchool" , "Internet Connected");
        else
            Log.e("eSchool" , "Internet Disconnected");
    }
}
