package com.prilenex.triples.classmodels;

import java.util.ArrayList;
import java.util.List;

/** The light-stick models of each artist, from the theme. */
public class ArtistDeviceInfo {
    private final List<ThemeDevice> devices;

    /**
     * Holds the theme's list itself, not a copy.
     */
    public ArtistDeviceInfo(List<ThemeDevice> devices) { this.devices = devices; }

    /** The BLE names of the artist's light sticks. */
    public List<String> getDevices(String artist) {
        // Exact match on the artist; none gives an empty list, never null.
        List<String> names = new ArrayList<>();
        for (ThemeDevice device : devices) {
            if (device.getArtist().equals(artist)) names.add(device.getName());
        }
        return names;
    }
}
