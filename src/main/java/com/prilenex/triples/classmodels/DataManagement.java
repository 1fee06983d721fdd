package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's data in memory: the theme, the user, the user's light sticks with the master (selected)
 * one, the selected sync play and the ticket being mapped.
 */
public class DataManagement implements Serializable {
    private ThemeData themeData = new ThemeData();
    private String userId = "";
    /**
     * Final: the user info is changed in place, never replaced.
     */
    private final UserInfo userInfo = new UserInfo();
    private ArrayList<DeviceInfo> userDeviceList = new ArrayList<>();
    /**
     * Never null: the setter swaps null for an empty DeviceInfo, so callers need no check.
     */
    private DeviceInfo masterDeviceInfo = new DeviceInfo();
    /**
     * Both null until a play or ticket is selected.
     */
    private SyncPlayInfo syncPlayInfo;
    private TicketInfo selectedTicket;

    public ThemeData getThemeData() { return themeData; }
    public void setThemeData(ThemeData themeData) { this.themeData = themeData; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public UserInfo getUserInfo() { return userInfo; }

    public ArrayList<DeviceInfo> getUserDeviceList() { return userDeviceList; }
    /**
     * Stores the given list itself; the caller and this class share it.
     */
    public void setUserDeviceList(ArrayList<DeviceInfo> userDeviceList) { this.userDeviceList = userDeviceList; }

    public DeviceInfo getMasterDeviceInfo() { return masterDeviceInfo; }
    public void setMasterDeviceInfo(DeviceInfo masterDeviceInfo) {
        this.masterDeviceInfo = masterDeviceInfo != null ? masterDeviceInfo : new DeviceInfo();
    }

    /** Marks each of the user's devices, and the master, connected exactly when its address is this one (null: none). */
    public void setConnectedDeviceAddress(String connectedDeviceAddress) {
        // equals(null) is false, so a null address marks every device disconnected.
        for (DeviceInfo device : userDeviceList) device.setConnected(device.getDeviceAddress().equals(connectedDeviceAddress));
        masterDeviceInfo.setConnected(masterDeviceInfo.getDeviceAddress().equals(connectedDeviceAddress));
    }

    public SyncPlayInfo getSyncPlayInfo() { return syncPlayInfo; }
    public void setSyncPlayInfo(SyncPlayInfo syncPlayInfo) { this.syncPlayInfo = syncPlayInfo; }

    public TicketInfo getSelectedTicket() { return selectedTicket; }
    public void setSelectedTicket(TicketInfo selectedTicket) { this.selectedTicket = selectedTicket; }

    /** The user's device with this address, or null. */
    public DeviceInfo findUserDevice(String address) {
        for (DeviceInfo device : userDeviceList) {
            // The first match wins if addresses repeat.
            if (device.getDeviceAddress().equals(address)) return device;
        }
        return null;
    }

    /** Replaces the user's device with the same address (and the master, if it is that device). */
    public void saveDeviceInfo(DeviceInfo deviceInfo) {
        for (int i = 0; i < userDeviceList.size(); i++) {
            if (userDeviceList.get(i).getDeviceAddress().equals(deviceInfo.getDeviceAddress())) {
                // The connected flag comes from the stored entry, not from the incoming info.
                deviceInfo.setConnected(userDeviceList.get(i).isConnected());
                userDeviceList.set(i, deviceInfo);
            }
        }
        // The master then becomes the same object as the list entry. A device in neither place is
        // not added.
        if (masterDeviceInfo.getDeviceAddress().equals(deviceInfo.getDeviceAddress())) masterDeviceInfo = deviceInfo;
    }

    /** An image url of a light-stick model: 0 icon, 1 DFU, 5 RealSync, 6 RealSync service; "" if unknown. */
    public String getDeviceAsset(String deviceName, int index) {
        return themeData.getThemeDevice(deviceName).image(index);
    }

    public FirmwareInfo getFirmwareInfo(String deviceName) {
        return themeData.getThemeDevice(deviceName).getFirmwareInfo();
    }

    public String getArtistName(String deviceName) {
        return themeData.getThemeDevice(deviceName).getArtist();
    }

    /** An artist image: 0 square, 1 horizontal. */
    public String getArtistImage(String artistKey, int index) {
        return ThemeData.findById(themeData.themeArtistList, artistKey).image(index);
    }

    /** A company link of the artist: 0 artist page, 1 store. */
    public String getArtistLink(String artistKey, int index) {
        // Companies are looked up by the artist key.
        return ThemeData.findById(themeData.themeCompanyList, artistKey).link(index);
    }

    public ThemeDevice getMasterThemeDevice() {
        return themeData.getThemeDevice(masterDeviceInfo.getDeviceName());
    }

    public ArtistDeviceInfo getArtistDeviceInfo() {
        // A new wrapper over the theme's current list on each call.
        return new ArtistDeviceInfo(themeData.themeDeviceList);
    }

    public ImageInfo getImageInfo() {
        return new ImageInfo(themeData.themePackList);
    }

    /** Of the user's device with this address: 0 its device id, 1 its icon url; "" if unknown. */
    public String getBondedDeviceInfo(String address, int index) {
        DeviceInfo device = findUserDevice(address);
        if (device == null) return "";
        // Any index other than 0 gives the icon, e.g. 1 or 7.
        return index == 0 ? device.getDeviceId() : getDeviceAsset(device.getDeviceName(), 0);
    }
}
