package com.prilenex.triples.classmodels;

import java.io.Serializable;

/** The user of the app. */
public class UserInfo implements Serializable {
    /**
     * Created with the object; there is no setter to replace it.
     */
    private final AuthInfo authInfo = new AuthInfo();

    public AuthInfo getAuthInfo() { return authInfo; }
}
