package com.prilenex.triples.classmodels;

import java.util.ArrayList;

/** One page of the artist's notices in one language. */
public class NoticeListInfo {
    private String artistName = "";
    /**
     * Stays null unless the data supplies it, so check it before reading page numbers.
     */
    private PageInfo pageInfo;
    private ArrayList<NoticeInfo> noticeList = new ArrayList<>();

    public String getArtistName() { return artistName; }
    public PageInfo getPageInfo() { return pageInfo; }
    public ArrayList<NoticeInfo> getNoticeList() { return noticeList; }
}
