/*
 * One page as it was received: the artist name, the paging data and the concerts on that page.
 */
package com.prilenex.triples.classmodels;

import java.util.ArrayList;

/** One page of the artist's concerts. */
public class ConcertListInfo {
    private String artistName = "";
    /**
     * Unlike the other fields, pageInfo has no default and stays null until it is filled.
     */
    private PageInfo pageInfo;
    private ArrayList<ConcertInfo> concertList = new ArrayList<>();

    public String getArtistName() { return artistName; }
    public PageInfo getPageInfo() { return pageInfo; }
    public ArrayList<ConcertInfo> getConcertList() { return concertList; }
}
