/*
 * Stand-in for the light stick's BeatSync SDK (its BLE service manager). The device is not rebuilt: scanning
 * looks for light sticks among the Bluetooth adapter's bonded devices, a command frame is written to the log
 * (tag "BeatSyncServiceManager", "sendCommand : " + frame) instead of to the stick, and each report goes to the
 * one listener on the main looper.
 */
package com.prilenex.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.utils.LogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class BeatSyncServiceManager {
    private static final String TAG = "BeatSyncServiceManager";

    public enum SyncPlayerStatus { SYNC_PLAYER_PLAYING, SYNC_PLAYER_STOPPED }

    public enum ConnectionStatus { DEVICE_SCAN_START, DEVICE_SCAN_DISCOVERED, DEVICE_CONNECTED, DEVICE_DISCONNECTED, DEVICE_LOST }

    public enum ErrorStatus { ERROR_BLUETOOTH_DISABLE, ERROR_GPS_DISABLE, ERROR_NETWORK_NOT_CONNECTED }

    public enum ButtonStatus { BUTTON_PUSH, BUTTON_RELEASE, BUTTON_DOUBLE_CLICK }

    private final Handler handler = new Handler(Looper.getMainLooper());
    // What each stick (by address) reports about itself.
    private final Map<String, BeatlightInfo> beatlightInfos = new HashMap<>();
    private BeatSyncServiceInterface serviceInterface;
    private BluetoothDevice scannedDevice;
    private BluetoothDevice connectedDevice;
    private boolean syncPlaying;

    public BeatSyncServiceManager(Context context) {
    }

    public void setServiceInterface(BeatSyncServiceInterface serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    /** Sets what the stick with this address reports (battery, firmware revision, ...). */
    public void setBeatlightInfo(String address, BeatlightInfo beatlightInfo) {
        beatlightInfos.put(address, beatlightInfo);
    }

    public boolean isConnected() {
        return connectedDevice != null;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public BluetoothDevice getScannedDevice() {
        return scannedDevice;
    }

    public BeatlightInfo getDeviceInfo() {
        if (connectedDevice == null) return null;
        BeatlightInfo info = beatlightInfos.computeIfAbsent(connectedDevice.getAddress(), a -> new BeatlightInfo());
        info.setDeviceName(connectedDevice.getName());
        info.setDeviceAddress(connectedDevice.getAddress());
        return info;
    }

    public void startScanByAddress(String address) {
        scan("startScanByAddress", address, d -> d.getAddress().equalsIgnoreCase(address));
    }

    public void startScanByDeviceList(List<String> deviceNames) {
        scan("startScanByDeviceList", String.valueOf(deviceNames), d -> deviceNames.contains(d.getName()));
    }

    public void stopScan() {
        LogHelper.log(false, TAG, "stopScan", "");
    }

    public void connectDevice() {
        if (bluetoothOff()) return;
        if (scannedDevice == null) {
            LogHelper.log(false, TAG, "connectDevice", "no scanned device");
            return;
        }
        connectedDevice = scannedDevice;
        LogHelper.log(false, TAG, "connectDevice", connectedDevice.getAddress());
        report(l -> l.onBeatSyncConnectionStatus(ConnectionStatus.DEVICE_CONNECTED));
    }

    public void disconnect() {
        if (connectedDevice == null) return;
        LogHelper.log(false, TAG, "disconnect", connectedDevice.getAddress());
        connectedDevice = null;
        report(l -> l.onBeatSyncConnectionStatus(ConnectionStatus.DEVICE_DISCONNECTED));
    }

    public void requestDeviceInfo() {
        BluetoothDevice device = connectedDevice;
        if (device == null) return;
        BeatlightInfo info = getDeviceInfo();
        report(l -> l.onBeatlightInfo(device, info));
    }

    /** Sends one 20-byte frame (40 hex digits); it is dropped (false) when no stick is connected. */
    public boolean sendCommand(String hexFrame) {
        if (!isConnected()) return false;
        LogHelper.log(false, TAG, "sendCommand", hexFrame);
        return true;
    }

    /**
     * Lights the stick in one colour: a stream-solid frame (command 0x00, config = mode | slot << 4, no filter,
     * the colour twice at full brightness 0x64).
     */
    public void setLedColor(int slot, int green, int red, int blue, int mode) {
        String rgb = String.format("%02X%02X%02X", red & 0xFF, green & 0xFF, blue & 0xFF);
        sendCommand(String.format("000000%02X000000000000", (mode & 0x0F) | (slot & 0x07) << 4)
                + rgb + "0064" + rgb + "0000");
    }

    public void startSync(String syncPlayId) {
        LogHelper.log(false, TAG, "startSync", syncPlayId);
        syncPlaying = true;
        report(l -> {
            l.onBeatSyncPlayerStatus(SyncPlayerStatus.SYNC_PLAYER_PLAYING);
            l.onBeatSyncPlayTime(0);
        });
    }

    public boolean isSyncPlaying() {
        return syncPlaying;
    }

    public void stopSync() {
        LogHelper.log(false, TAG, "stopSync", "");
        syncPlaying = false;
        report(l -> l.onBeatSyncPlayerStatus(SyncPlayerStatus.SYNC_PLAYER_STOPPED));
    }

    /** Stands for the connected stick's physical button. */
    public void pressButton(ButtonStatus buttonStatus) {
        BluetoothDevice device = connectedDevice;
        if (device == null) return;
        report(l -> l.onBeatSyncButtonStatus(device, 1, buttonStatus));
    }

    private void scan(String where, String target, Predicate<BluetoothDevice> match) {
        if (bluetoothOff()) return;
        LogHelper.log(false, TAG, where, target);
        report(l -> l.onBeatSyncConnectionStatus(ConnectionStatus.DEVICE_SCAN_START));
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (match.test(device)) {
                scannedDevice = device;
                report(l -> l.onBeatSyncConnectionStatus(ConnectionStatus.DEVICE_SCAN_DISCOVERED));
                return;
            }
        }
    }

    private boolean bluetoothOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) return false;
        report(l -> l.onBeatSyncErrorStatus(ErrorStatus.ERROR_BLUETOOTH_DISABLE));
        return true;
    }

    // Delivered on the main looper to whichever listener is set by then.
    private void report(Consumer<BeatSyncServiceInterface> callback) {
        handler.post(() -> {
            if (serviceInterface != null) callback.accept(serviceInterface);
        });
    }
}
