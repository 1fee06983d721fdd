/*
 * Stand-in for the Kakao SDK's User, under the names the app calls: a is getId, b getKakaoAccount.
 * The stand-in's UserApiClient has no user API, so no User is ever filled in.
 */
package com.kakao.sdk.user.model;

public class User {
    private Long id;
    private Account kakaoAccount;

    public Long a() {
        return id;
    }

    public Account b() {
        return kakaoAccount;
    }
}
