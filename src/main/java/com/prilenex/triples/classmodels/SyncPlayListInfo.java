/*
 * Bundles one page of sync plays: the artist name, the page's PageInfo position and the shows on
 * it.
 */
package com.prilenex.triples.classmodels;

import java.util.ArrayList;

/** One page of the artist's sync plays. */
public class SyncPlayListInfo {
    private String artistName = "";
    /**
     * Has no default, unlike the other fields, so it stays null until filled.
     */
    private PageInfo pageInfo;
    private ArrayList<SyncPlayInfo> syncPlayList = new ArrayList<>();

    public String getArtistName() { return artistName; }
    public PageInfo getPageInfo() { return pageInfo; }
    public ArrayList<SyncPlayInfo> getSyncPlayList() { return syncPlayList; }
}
