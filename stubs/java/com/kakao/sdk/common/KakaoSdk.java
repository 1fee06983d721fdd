/* Stand-in for the Kakao SDK (com.kakao.sdk:v2-user): no app key to register. */
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    /**
     * Empty here; Kakao's init keeps the app key.
     */
    public static void init(Context context, String appKey) {
    }
}
