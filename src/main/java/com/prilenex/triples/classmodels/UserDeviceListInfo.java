package com.prilenex.triples.classmodels;

import java.util.ArrayList;

/** The user's registered light sticks; the list ends with one empty DeviceInfo, the "new device" slot. */
public class UserDeviceListInfo {
    private String userId = "";
    /**
     * Public and mutable; when going over real devices, skip the empty last slot.
     */
    public ArrayList<DeviceInfo> userDeviceList = new ArrayList<>();

    public String getUserId() { return userId; }
    public ArrayList<DeviceInfo> getUserDeviceList() { return userDeviceList; }
}
