/* Stand-in for the Naver login SDK's OAuthErrorCode: a login's last error. */
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE(""), CANCELLED("cancelled");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
