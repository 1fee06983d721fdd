package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The theme shipped with the app: packs, light-stick models, artists and companies. */
public class ThemeData implements Serializable {
    private String version = "";
    public List<ThemeItem> themePackList = new ArrayList<>();
    public List<ThemeDevice> themeDeviceList = new ArrayList<>();
    public List<ThemeItem> themeArtistList = new ArrayList<>();
    public List<ThemeItem> themeCompanyList = new ArrayList<>();

    public String getVersion() { return version; }
    public List<ThemeItem> getThemePackList() { return themePackList; }

    /** The model with this BLE name, or an empty one. */
    public ThemeDevice getThemeDevice(String name) {
        for (ThemeDevice device : themeDeviceList) {
            // Name is compared exactly, case included; the first of repeated names wins.
            if (device.getName().equals(name)) return device;
        }
        // A fresh empty device, so callers get "" fields and an empty firmware instead of null.
        return new ThemeDevice();
    }

    /** The entry with this id, or an empty one. */
    static ThemeItem findById(List<ThemeItem> items, String id) {
        for (ThemeItem item : items) {
            // Exact id match; the first of duplicate ids is returned.
            if (item.getId().equals(id)) return item;
        }
        return new ThemeItem();
    }
}
