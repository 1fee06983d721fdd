/*
 * Stand-in for Firebase Authentication's FirebaseUser: a signed-in user (provider id "firebase")
 * with the one provider entry it signed in with. See FirebaseAuth.
 */
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public class FirebaseUser extends UserInfo {
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, UserInfo provider) {
        super("firebase", uid);
        providerData = Collections.singletonList(provider);
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
