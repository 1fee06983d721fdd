package com.prilenex.triples.classmodels;

import java.io.Serializable;

/** The latest firmware of a light-stick model and where to download it. */
public class FirmwareInfo implements Serializable {
    /**
     * Every field starts empty; a ThemeDevice without firmware data keeps such an instance.
     */
    private String version = "";
    private String fileUrl = "";
    private String fileName = "";

    public String getVersion() { return version; }
    public String getFileUrl() { return fileUrl; }
    public String getFileName() { return fileName; }
}
