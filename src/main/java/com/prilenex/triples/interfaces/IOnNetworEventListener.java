package com.prilenex.triples.interfaces;

/** Told of network changes by NetworkChangeReceiver. */
public interface IOnNetworEventListener {
    /** status: 1 connected, 0 no network. */
    default void onBeatSyncConnectivityResult(int status) {}
}
