/* Stand-in for the Kakao SDK's Account, under the names the app calls: a is getEmail, b getProfile. See User. */
package com.kakao.sdk.user.model;

public class Account {
    private String email;
    private Profile profile;

    public String a() {
        return email;
    }

    public Profile b() {
        return profile;
    }
}
