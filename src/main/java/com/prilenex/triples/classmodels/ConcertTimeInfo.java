/*
 * One performance's id, date, start time and end time, all held as strings that default to "" and
 * can only be read.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;

/** One performance of a concert. */
public class ConcertTimeInfo implements Serializable {
    private String timeId = "";
    private String date = "";
    private String startTime = "";
    private String endTime = "";

    /**
     * The id is what ConcertTicketRegisterInfo stores to choose a performance; its constructor
     * takes the first one's.
     */
    public String getTimeId() { return timeId; }
    public String getDate() { return date; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
}
