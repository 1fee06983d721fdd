/*
 * Concert record with getters only: its values start as "" or as an empty list of performances,
 * and the only part a caller can change is the list that getConcertTimes returns.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;

/** A concert with its performances; status "STARTED" once its first performance has begun, else "READY". */
public class ConcertInfo implements Serializable {
    private String concertId = "";
    private String title = "";
    private String date = "";
    private String place = "";
    private String description = "";
    private String imageUrl = "";
    private String status = "";
    private ArrayList<ConcertTimeInfo> concertTimes = new ArrayList<>();

    public String getConcertId() { return concertId; }
    public String getTitle() { return title; }
    public String getDate() { return date; }
    public String getPlace() { return place; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getStatus() { return status; }
    /**
     * The constant is compared first, so a null status gives false, and "READY" or any other value
     * also gives false.
     */
    public boolean isStarted() { return "STARTED".equals(status); }
    /**
     * Returns the live list, so a caller that changes it changes this concert.
     */
    public ArrayList<ConcertTimeInfo> getConcertTimes() { return concertTimes; }
}
