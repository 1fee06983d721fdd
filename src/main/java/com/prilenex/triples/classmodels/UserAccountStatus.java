package com.prilenex.triples.classmodels;

/** The server's account state of a user: "JOINED", "SIGN_IN" or "SIGN_OUT". */
public class UserAccountStatus {
    private String userId = "";
    /**
     * Plain text, so comparisons must match the server's upper-case values exactly.
     */
    private String status = "";

    public String getUserId() { return userId; }
    public String getStatus() { return status; }
}
