/*
 * Pairs one concert with the user's tickets; both start non-null, so readers need no null check
 * unless setConcertInfo is given null.
 */
package com.prilenex.triples.classmodels;

import java.util.ArrayList;

/** A concert and the user's tickets for it. */
public class ConcertTicketListInfo {
    private String userId = "";
    private ConcertInfo concertInfo = new ConcertInfo();
    private ArrayList<TicketInfo> ticketList = new ArrayList<>();

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public ConcertInfo getConcertInfo() { return concertInfo; }
    public void setConcertInfo(ConcertInfo concertInfo) { this.concertInfo = concertInfo; }
    /**
     * There is no setter, so tickets are added to or removed from this live list directly.
     */
    public ArrayList<TicketInfo> getTicketList() { return ticketList; }
}
