/*
 * Static checks of the Bluetooth adapter, location providers and SDK level, read fresh on each
 * call with nothing cached. The two permission helpers are exact complements around API 31 (S).
 */
package com.prilenex.triples.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/** Bluetooth and location state. */
public class Utils {

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter is null on hardware without Bluetooth, which reads as disabled.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as location enabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isBluetoothSupported(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12 on. */
    public static boolean needsBluetoothPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Before Android 12 a BLE scan needs fine location. */
    public static boolean needsLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }
}
