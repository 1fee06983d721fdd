/*
 * Serializable record of one light stick, with every string starting as "", so the address
 * comparisons in DataManagement meet null only if a setter was given null. The fields fall into
 * three groups: how the stick is identified and named, what the server assigned to it, and what
 * the stick reported about itself (battery, maker, model, serial number and revisions). The
 * connected flag is not reported by the stick; DataManagement sets it from the address it is told
 * is connected.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;

/**
 * A light stick of the user: its BLE name and address, the alias the user gave it, the server's
 * device id and type, and what the device reported about itself.
 */
public class DeviceInfo implements Serializable {
    private String deviceName = "";
    /**
     * The address is the key that DataManagement matches on in findUserDevice, saveDeviceInfo and
     * setConnectedDeviceAddress; saveDeviceInfo replaces every entry that has the same address.
     */
    private String deviceAddress = "";
    private String deviceAlias = "";
    private String deviceId = "";
    /**
     * deviceType has no setter, unlike the fields around it.
     */
    private String deviceType = "";
    private String deviceImageUrl = "";
    /**
     * Kept as the text that was reported; no number range is enforced here.
     */
    private String batteryLevel = "";
    private String manufactureName = "";
    private String modelName = "";
    private String serialNumber = "";
    private String firmwareRevision = "";
    private String hardwareRevision = "";
    private String softwareRevision = "";
    /**
     * Defaults to false, but saveDeviceInfo copies the flag from the entry it replaces, so a fresh
     * DeviceInfo saved over a connected entry stays connected.
     */
    private boolean connected;

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceAddress() { return deviceAddress; }
    public void setDeviceAddress(String deviceAddress) { this.deviceAddress = deviceAddress; }
    public String getDeviceAlias() { return deviceAlias; }
    public void setDeviceAlias(String deviceAlias) { this.deviceAlias = deviceAlias; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceType() { return deviceType; }
    public String getDeviceImageUrl() { return deviceImageUrl; }
    public void setDeviceImageUrl(String deviceImageUrl) { this.deviceImageUrl = deviceImageUrl; }
    public String getBatteryLevel() { return batteryLevel; }
    public void setBatteryLevel(String batteryLevel) { this.batteryLevel = batteryLevel; }
    public String getManufactureName() { return manufactureName; }
    public void setManufactureName(String manufactureName) { this.manufactureName = manufactureName; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getFirmwareRevision() { return firmwareRevision; }
    public void setFirmwareRevision(String firmwareRevision) { this.firmwareRevision = firmwareRevision; }
    public String getHardwareRevision() { return hardwareRevision; }
    public void setHardwareRevision(String hardwareRevision) { this.hardwareRevision = hardwareRevision; }
    public String getSoftwareRevision() { return softwareRevision; }
    public void setSoftwareRevision(String softwareRevision) { this.softwareRevision = softwareRevision; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
}
