/* Stand-in for the Kakao SDK (com.kakao.sdk:v2-user), under the name the app calls: g is init. No app key to register. */
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    public static void g(Context context, String appKey) {
    }
}
