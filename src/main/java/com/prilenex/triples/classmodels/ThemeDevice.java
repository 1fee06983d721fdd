package com.prilenex.triples.classmodels;

/**
 * A light-stick model of the theme, named by its BLE name. Its images are, by index: 0 icon,
 * 1 DFU, 2 main, 3 connect, 4 control, 5 RealSync, 6 RealSync service.
 */
public class ThemeDevice extends ThemeItem {
    private String artist = "";
    /**
     * Starts empty, so getFirmwareInfo().getVersion() gives "" when no firmware was set.
     */
    private FirmwareInfo firmwareInfo = new FirmwareInfo();

    public String getArtist() { return artist; }
    public FirmwareInfo getFirmwareInfo() { return firmwareInfo; }
}
