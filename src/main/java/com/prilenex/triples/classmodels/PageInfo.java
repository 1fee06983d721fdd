/*
 * Keeps a list page's index and size as ints, parsed from text once and turned back into decimal
 * text by getIndexText and getSizeText.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;

/** A page of a server list: its index (from 0) and size. */
public class PageInfo implements Serializable {
    private int pageIndex;
    private int pageSize;

    /**
     * Integer.parseInt throws NumberFormatException on null, empty or non-numeric text; "0" and
     * "20" give index 0 and size 20.
     */
    public PageInfo(String index, String size) {
        pageIndex = Integer.parseInt(index);
        pageSize = Integer.parseInt(size);
    }

    public int getPageIndex() { return pageIndex; }
    /**
     * Only the index can change after construction; the size stays as parsed.
     */
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public int getPageSize() { return pageSize; }
    public String getIndexText() { return String.valueOf(pageIndex); }
    public String getSizeText() { return String.valueOf(pageSize); }
}
