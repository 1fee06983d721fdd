/*
 * Stand-in for Firebase Authentication's UserInfo: a provider id and a uid. The stand-in's
 * providers hand over a token only, so there is no display name, email or photo.
 */
package com.google.firebase.auth;

import android.net.Uri;

public class UserInfo {
    private final String providerId;
    private final String uid;

    UserInfo(String providerId, String uid) {
        this.providerId = providerId;
        this.uid = uid;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Always null here; Firebase gives the provider's name.
     */
    public String getDisplayName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
