package com.prilenex.triples.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The app's Nordic DFU service; its progress notification leads back to DfuActivity. */
public class DfuService extends DfuBaseService {

    /**
     * Returned as a class; the library opens this activity from the notification.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
