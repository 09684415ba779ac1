/*
 * Shows a long toast when a connectivity broadcast arrives while no network is active or
 * connected; gaining a connection shows nothing.
 */
package com.welbelio.app.appstorymall.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.welbelio.app.appstorymall.R;

/**
 * Registered for android.net.conn.CONNECTIVITY_CHANGE: tells the user in a toast when no network
 * is connected.
 */
public class NetworkCheck extends BroadcastReceiver {

    private final Context context;

    public NetworkCheck(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // Uses the Context given to the constructor, not the one passed with the broadcast, both
        // for the system service and for the toast.
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, and that case counts as
        // disconnected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(context, R.string.network_disconnected, Toast.LENGTH_LONG).show();
        }
    }
}
