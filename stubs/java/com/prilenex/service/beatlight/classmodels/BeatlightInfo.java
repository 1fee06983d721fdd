/*
 * Stand-in for the light stick's BeatSync SDK (the device information a light stick reports). The stand-in's
 * sticks report their name, address, battery level and firmware revision; the other fields are empty.
 */
package com.prilenex.service.beatlight.classmodels;

public class BeatlightInfo {
    private String deviceName = "";
    private String deviceAddress = "";
    private String batteryLevel = "";
    private String firmwareRevision = "";

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceAddress() { return deviceAddress; }
    public void setDeviceAddress(String deviceAddress) { this.deviceAddress = deviceAddress; }
    public String getDeviceId() { return ""; }
    public String getBatteryLevel() { return batteryLevel; }
    public void setBatteryLevel(String batteryLevel) { this.batteryLevel = batteryLevel; }
    public String getManufactureName() { return ""; }
    public String getModelName() { return ""; }
    public String getSerialNumber() { return ""; }
    public String getFirmwareRevision() { return firmwareRevision; }
    public void setFirmwareRevision(String firmwareRevision) { this.firmwareRevision = firmwareRevision; }
    public String getHardwareRevision() { return ""; }
    public String getSoftwareRevision() { return ""; }
}
