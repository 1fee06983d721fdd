/*
 * Immutable holder for one MY-menu row: two int resource ids for icon and arrow plus title and
 * value text, all fixed at construction.
 */
package com.prilenex.triples.classmodels;

/** A row of the MY menu: icon, title, value text and arrow. */
public class MenuContainerView {
    private final int iconRes;
    private final String title;
    private final String value;
    private final int arrowRes;

    /**
     * Argument order is icon, title, value, arrow, so the two int ids are easy to swap unnoticed.
     */
    public MenuContainerView(int iconRes, String title, String value, int arrowRes) {
        this.iconRes = iconRes;
        this.title = title;
        this.value = value;
        this.arrowRes = arrowRes;
    }

    public int getIconRes() { return iconRes; }
    public String getTitle() { return title; }
    public String getValue() { return value; }
    public int getArrowRes() { return arrowRes; }
}
