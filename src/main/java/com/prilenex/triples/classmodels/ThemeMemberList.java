package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;

/** The members of an artist, each with the colour the light stick shows for them. */
public class ThemeMemberList {
    private String artistName = "";
    private ArrayList<Member> memberList = new ArrayList<>();

    public String getArtistName() { return artistName; }
    public ArrayList<Member> getMemberList() { return memberList; }

    /**
     * Only Member is Serializable; ThemeMemberList is not, so only members can go into an Intent
     * as Serializable.
     */
    public static class Member implements Serializable {
        private String name = "";
        private String color = "";

        public String getName() { return name; }
        /** "RRGGBB" */
        public String getColor() { return color; }
    }
}
