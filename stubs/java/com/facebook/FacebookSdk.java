/* Stand-in for the Facebook SDK (com.facebook.android:facebook-login): no app id or server to set up. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /**
     * Empty here; the SDK's sdkInitialize loads its settings, including the app id from the
     * manifest.
     */
    public static void sdkInitialize(Context context) {
    }
}
