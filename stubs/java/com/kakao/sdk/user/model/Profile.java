/* Stand-in for the Kakao SDK's Profile. See User. */
package com.kakao.sdk.user.model;

public class Profile {
    private String nickname;
    private String profileImageUrl;

    public String getNickname() {
        return nickname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
