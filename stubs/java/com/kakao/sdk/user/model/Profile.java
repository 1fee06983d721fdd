/* Stand-in for the Kakao SDK's Profile, under the names the app calls: a is getNickname, b getProfileImageUrl. See User. */
package com.kakao.sdk.user.model;

public class Profile {
    private String nickname;
    private String profileImageUrl;

    public String a() {
        return nickname;
    }

    public String b() {
        return profileImageUrl;
    }
}
