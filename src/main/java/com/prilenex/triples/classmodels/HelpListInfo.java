/*
 * Bundles one FAQ page: the artist name, the page's position as a PageInfo, and the entries on
 * that page.
 */
package com.prilenex.triples.classmodels;

import java.util.ArrayList;

/** One page of the FAQ in one language. */
public class HelpListInfo {
    private String artistName = "";
    private PageInfo pageInfo;
    private ArrayList<HelpInfo> helpList = new ArrayList<>();

    public String getArtistName() { return artistName; }
    public PageInfo getPageInfo() { return pageInfo; }
    public ArrayList<HelpInfo> getHelpList() { return helpList; }
}
