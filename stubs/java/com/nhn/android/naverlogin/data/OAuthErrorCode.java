/* Stand-in for the Naver login SDK's OAuthErrorCode, under the name the app calls: b is getCode. */
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE(""), CANCELLED("cancelled");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String b() {
        return code;
    }
}
