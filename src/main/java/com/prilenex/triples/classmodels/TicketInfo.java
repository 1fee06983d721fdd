/*
 * Models a registered ticket as a tree of small Serializable holders, so the whole ticket can be
 * passed as one Serializable value. Each field starts as an empty string, an empty list or a fresh
 * nested object rather than null. The active flag is the only field with a setter; the nested
 * holders expose getters only.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A concert ticket registered by seat: its performance, seat, owner, the light sticks mapped to it,
 * its stamp and the frames the light stick receives when it is mapped.
 */
public class TicketInfo implements Serializable {
    private String ticketId = "";
    private ConcertTimeInfo concertTime = new ConcertTimeInfo();
    private SeatInfo seatInfo = new SeatInfo();
    private OwnerInfo ownerInfo = new OwnerInfo();
    /**
     * The getter returns this list itself, so adding or removing through getDevices changes the
     * ticket.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    private StampInfo stampInfo = new StampInfo();
    private MappingInfo mappingInfo = new MappingInfo();
    /**
     * Starts false and is changed only through setActive.
     */
    private boolean active;

    public String getTicketId() { return ticketId; }
    public ConcertTimeInfo getConcertTime() { return concertTime; }
    public SeatInfo getSeatInfo() { return seatInfo; }
    public OwnerInfo getOwnerInfo() { return ownerInfo; }
    public ArrayList<DeviceInfo> getDevices() { return devices; }
    public StampInfo getStampInfo() { return stampInfo; }
    public MappingInfo getMappingInfo() { return mappingInfo; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /**
     * Seat id plus its display name, both empty until filled.
     */
    public static class SeatInfo implements Serializable {
        private String seatId = "";
        private String seatName = "";

        public String getSeatId() { return seatId; }
        public String getSeatName() { return seatName; }
    }

    public static class OwnerInfo implements Serializable {
        private String ownerId = "";
        private String ownerName = "";

        public String getOwnerId() { return ownerId; }
        public String getOwnerName() { return ownerName; }
    }

    public static class StampInfo implements Serializable {
        private String stampId = "";
        private String stampName = "";

        public String getStampId() { return stampId; }
        public String getStampName() { return stampName; }
    }

    public static class MappingInfo implements Serializable {
        private ArrayList<String> dataList = new ArrayList<>();

        /** 40-hex-digit frames, written to the light stick in order. */
        public ArrayList<String> getDataList() { return dataList; }
    }
}
