package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;

/** The seats to choose from at one level (e.g. floor, section, row) of a performance; levels run 0..maxLevel. */
public class SeatRangeInfo implements Serializable {
    private String timeId = "";
    /**
     * ConcertSeatPickerDialog shows this plus one, so maxLevel 2 means three levels to pick.
     */
    private int maxLevel;
    private RangeInfo rangeInfo = new RangeInfo();

    public String getTimeId() { return timeId; }
    public int getMaxLevel() { return maxLevel; }
    public RangeInfo getRangeInfo() { return rangeInfo; }

    public static class RangeInfo implements Serializable {
        private int index;
        /**
         * Choices at this level; a picked title is stored as it is.
         */
        private ArrayList<String> titles = new ArrayList<>();

        /** The level. */
        public int getIndex() { return index; }
        public ArrayList<String> getTitles() { return titles; }
    }
}
