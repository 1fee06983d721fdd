/*
 * Holds the display and playback fields of one BeatSync show as plain strings, each starting
 * empty; nothing here parses dates or validates values.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;

/** A BeatSync show: playType "VOD", "LIVE" or "REALTIME". */
public class SyncPlayInfo implements Serializable {
    private String syncPlayId = "";
    private String title = "";
    private String subtitle = "";
    private String thumbnailUrl = "";
    /**
     * Start and end dates stay raw text, so any ordering or formatting is up to the caller.
     */
    private String startDate = "";
    private String endDate = "";
    private String artistName = "";
    private String albumName = "";
    private String contentUrl = "";
    private String description = "";
    /**
     * Kept as free text; nothing here checks it against the three listed values.
     */
    private String playType = "";

    public String getSyncPlayId() { return syncPlayId; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getStartDate() { return startDate; }
    public String getEndDate() { return endDate; }
    public String getArtistName() { return artistName; }
    public String getAlbumName() { return albumName; }
    public String getContentUrl() { return contentUrl; }
    public String getDescription() { return description; }
    public String getPlayType() { return playType; }
}
