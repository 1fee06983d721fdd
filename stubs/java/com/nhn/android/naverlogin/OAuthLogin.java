/*
 * Stand-in for the Naver login SDK (OAuthLogin). No Naver login page: the login started by
 * startOauthLoginActivity stays pending until the page "returns", which a test does with
 * OAuthLogin.getInstance().completeLogin(accessToken) (null or "" when the user cancelled). Only
 * an access token is handed over: there is no refresh token and no known expiry. There is no Naver
 * profile API behind the stand-in: requestApi answers with an error result.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private OAuthLoginHandler pendingLogin;
    private volatile String accessToken;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";

    public static OAuthLogin getInstance() {
        return instance;
    }

    /**
     * Empty here; Naver's init keeps the client credentials.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        pendingLogin = handler;
    }

    /** The login page returns with the user's access token, or null / "" when the user cancelled. */
    public void completeLogin(String accessToken) {
        OAuthLoginHandler handler = pendingLogin;
        if (handler == null) return;
        pendingLogin = null;
        boolean success = accessToken != null && !accessToken.isEmpty();
        if (success) this.accessToken = accessToken;
        lastErrorCode = success ? OAuthErrorCode.NONE : OAuthErrorCode.CANCELLED;
        lastErrorDesc = success ? "" : "The user cancelled the login";
        handler.run(success);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public String getRefreshToken(Context context) {
        return null;
    }

    public long getExpiresAt(Context context) {
        return 0;
    }

    public String getTokenType(Context context) {
        return accessToken == null ? null : "bearer";
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        return true;
    }

    public String requestApi(Context context, String token, String url) {
        // A fixed error reply here; Naver's requestApi calls the url with the token.
        return "{\"resultcode\":\"unavailable\",\"message\":\"No Naver API behind the stand-in\"}";
    }
}
