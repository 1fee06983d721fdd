/* Stand-in for Firebase Authentication's GoogleAuthProvider: a "google.com" credential from a Google id token. */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Unlike Firebase, this drops accessToken.
        return new AuthCredential("google.com", idToken);
    }
}
