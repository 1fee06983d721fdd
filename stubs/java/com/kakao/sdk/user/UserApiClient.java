/*
 * Stand-in for the Kakao SDK's UserApiClient. No Kakao login page or account store:
 * loginWithKakaoTalk and loginWithKakaoAccount leave the login pending until the page "returns",
 * which a test does with UserApiClient.completeLogin(accessToken) (null or "" when the user
 * cancelled). KakaoTalk counts as available when the package "com.kakao.talk" is installed (a test
 * installs it with Robolectric's ShadowPackageManager). The login token is kept for the process;
 * logout clears it. There is no user API behind the stand-in: me answers with an error.
 */
package com.kakao.sdk.user;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static Function2<OAuthToken, Throwable, Unit> pendingLogin;
    private static OAuthToken token;

    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        // Opens nothing here, unlike Kakao, which opens KakaoTalk; only completeLogin ends the
        // login.
        pendingLogin = callback;
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        pendingLogin = callback;
    }

    /** The login page returns with the user's access token, or null / "" when the user cancelled. */
    public static void completeLogin(String accessToken) {
        Function2<OAuthToken, Throwable, Unit> callback = pendingLogin;
        if (callback == null) return;
        pendingLogin = null;
        if (accessToken == null || accessToken.isEmpty()) {
            callback.invoke(null, new IllegalStateException("Login cancelled"));
        } else {
            token = new OAuthToken(accessToken);
            callback.invoke(token, null);
        }
    }

    public void logout(Function1<Throwable, Unit> callback) {
        if (token == null) {
            callback.invoke(new IllegalStateException("Not logged in"));
        } else {
            token = null;
            callback.invoke(null);
        }
    }

    public void me(Function2<User, Throwable, Unit> callback) {
        // Always fails here; Kakao's me fetches the logged-in user.
        callback.invoke(null, new IllegalStateException("No Kakao user API behind the stand-in"));
    }
}
