/*
 * Holds one FAQ entry's title, content and date as strings, each starting empty rather than null.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;

/** A FAQ entry. */
public class HelpInfo implements Serializable {
    private String title = "";
    private String content = "";
    private String date = "";

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getDate() { return date; }
}
