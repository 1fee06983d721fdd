/*
 * Keeps one shared receiver for the platform connectivity broadcast, registered on at most one
 * context at a time. register must run before any callback can reach a listener. Each broadcast
 * looks up the active network and hands the listener 1 when it is connected, or 0 when it is not
 * or when there is none.
 */
package com.prilenex.triples.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.prilenex.triples.interfaces.IOnNetworEventListener;

/** Tells one listener whether the network is connected each time connectivity changes. */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Eagerly created singleton, so every caller of getInstance shares listener and context, and a
     * later register replaces the earlier listener.
     */
    private static final NetworkChangeReceiver instance = new NetworkChangeReceiver();
    private IOnNetworEventListener listener;
    private Context context;

    public static NetworkChangeReceiver getInstance() {
        return instance;
    }

    /** Replaces an earlier registration. */
    public void register(Context context, IOnNetworEventListener listener) {
        // Passes the held context so the identity check in unregister matches it; on the first
        // call it is null and nothing happens.
        unregister(this.context);
        this.context = context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 the exported flag is passed; RECEIVER_NOT_EXPORTED keeps other apps from
        // sending to this receiver, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(this, filter);
    }

    /** Does nothing unless this context holds the registration. */
    public void unregister(Context context) {
        // Compares by identity, so a different context object is ignored rather than passed to
        // unregisterReceiver, which throws for a receiver it does not hold.
        if (context == null || context != this.context) return;
        context.unregisterReceiver(this);
        this.context = null;
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (listener != null) listener.onBeatSyncConnectivityResult(network != null && network.isConnected() ? 1 : 0);
    }
}
