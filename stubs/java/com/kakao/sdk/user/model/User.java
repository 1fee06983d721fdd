/*
 * Stand-in for the Kakao SDK's User. The stand-in's UserApiClient has no user API, so no User is ever filled in.
 */
package com.kakao.sdk.user.model;

public class User {
    private Long id;
    private Account kakaoAccount;

    public Long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}
