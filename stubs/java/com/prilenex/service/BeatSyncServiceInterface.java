/*
 * Stand-in for the light stick's BeatSync SDK (the listener that BeatSyncServiceManager reports to).
 */
package com.prilenex.service;

import android.bluetooth.BluetoothDevice;

import com.prilenex.service.beatlight.classmodels.BeatlightInfo;

public interface BeatSyncServiceInterface {
    void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus syncPlayerStatus);

    void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus connectionStatus);

    void onBeatSyncButtonStatus(BluetoothDevice device, int rssiValue, BeatSyncServiceManager.ButtonStatus buttonStatus);

    void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus errorStatus);

    void onBeatlightInfo(BluetoothDevice device, BeatlightInfo beatlightInfo);

    default void onBeatSyncPlayTime(int currentPlayTime) {}

    default void onDfuStatus(String dfuStatus) {}

    default void onBeatSyncConnection(String message) {}

    default void onFirmwareRevision(String revision) {}
}
