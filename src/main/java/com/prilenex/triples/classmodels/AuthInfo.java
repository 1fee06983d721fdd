/*
 * Serializable holder of five strings for the signed-in account, with plain getters and setters
 * that do no checks; each field starts as "", so a reader gets empty text rather than null until
 * it is set.
 */
package com.prilenex.triples.classmodels;

import java.io.Serializable;

/** The signed-in account as the sign-in provider gave it. */
public class AuthInfo implements Serializable {
    private String authId = "";
    private String authName = "";
    private String authEmail = "";
    private String authPhoto = "";
    /**
     * Stores the provider value exactly as it is given; nothing here checks it against a fixed
     * set.
     */
    private String authProvider = "";

    public String getAuthId() { return authId; }
    public void setAuthId(String authId) { this.authId = authId; }
    public String getAuthName() { return authName; }
    public void setAuthName(String authName) { this.authName = authName; }
    public String getAuthEmail() { return authEmail; }
    public void setAuthEmail(String authEmail) { this.authEmail = authEmail; }
    public String getAuthPhoto() { return authPhoto; }
    public void setAuthPhoto(String authPhoto) { this.authPhoto = authPhoto; }
    public String getAuthProvider() { return authProvider; }
    public void setAuthProvider(String authProvider) { this.authProvider = authProvider; }
}
