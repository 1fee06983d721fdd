/* Stand-in for Firebase Authentication's AuthCredential: a provider id and the provider's token. */
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;
    final String token;

    AuthCredential(String providerId, String token) {
        this.providerId = providerId;
        this.token = token;
    }
}
