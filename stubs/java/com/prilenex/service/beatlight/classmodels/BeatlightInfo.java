/*
 * Stand-in for the light stick's BeatSync SDK (the device information a light stick reports).
 */
package com.prilenex.service.beatlight.classmodels;

public class BeatlightInfo {
    private String deviceName = "";
    private String deviceAddress = "";
    private String deviceId = "";
    private String batteryLevel = "";
    private String manufactureName = "";
    private String modelName = "";
    private String serialNumber = "";
    private String firmwareRevision = "";
    private String hardwareRevision = "";
    private String softwareRevision = "";

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceAddress() { return deviceAddress; }
    public void setDeviceAddress(String deviceAddress) { this.deviceAddress = deviceAddress; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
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
}
