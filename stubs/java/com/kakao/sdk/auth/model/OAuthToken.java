/* Stand-in for the Kakao SDK's OAuthToken, under the name the app calls: c is getAccessToken. */
package com.kakao.sdk.auth.model;

public class OAuthToken {
    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String c() {
        return accessToken;
    }
}
