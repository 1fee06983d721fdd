package com.prilenex.triples.classmodels;

/** The server's answer to the user's auth info. */
public class UserAuthInfo {
    private String userId = "";
    /**
     * Raw status text; this class does not check its values.
     */
    private String status = "";

    public String getUserId() { return userId; }
    public String getStatus() { return status; }
}
