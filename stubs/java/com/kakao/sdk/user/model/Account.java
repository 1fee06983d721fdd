/* Stand-in for the Kakao SDK's Account. See User. */
package com.kakao.sdk.user.model;

public class Account {
    private String email;
    private Profile profile;

    public String getEmail() {
        return email;
    }

    public Profile getProfile() {
        return profile;
    }
}
