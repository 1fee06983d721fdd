/* Stand-in for the Naver login SDK's OAuthLoginHandler: told whether a login succeeded. See OAuthLogin. */
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
