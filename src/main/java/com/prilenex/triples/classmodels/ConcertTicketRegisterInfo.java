package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A ticket registration in progress: the performance, the seat level being chosen and the seat
 * picked at each level so far. It is sent as it is to the server.
 */
public class ConcertTicketRegisterInfo implements Serializable {
    private final String userId;
    private final String deviceId;
    private final ArrayList<ConcertTimeInfo> concertTimes;
    private String timeId = "";
    /**
     * Starts at level 0 with no seat range (null) and nothing picked.
     */
    private int level;
    private SeatRangeInfo seatRange;
    private final ArrayList<String> selectedSeats = new ArrayList<>();

    /** The first performance is chosen until setTimeId picks another. */
    public ConcertTicketRegisterInfo(String userId, String deviceId, List<ConcertTimeInfo> times) {
        this.userId = userId;
        this.deviceId = deviceId;
        // Copied so changes to the caller's list do not reach this registration.
        this.concertTimes = new ArrayList<>(times);
        // With no performances, timeId keeps its initial value and none is chosen.
        if (!times.isEmpty()) timeId = times.get(0).getTimeId();
    }

    public ArrayList<ConcertTimeInfo> getConcertTimes() { return concertTimes; }
    public void setTimeId(String timeId) { this.timeId = timeId; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public SeatRangeInfo getSeatRange() { return seatRange; }
    public void setSeatRangeInfo(SeatRangeInfo seatRange) { this.seatRange = seatRange; }
    /** One picked entry per level. */
    public ArrayList<String> getSelectedSeats() { return selectedSeats; }
}
