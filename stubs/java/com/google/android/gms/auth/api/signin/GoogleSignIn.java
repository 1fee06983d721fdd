/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): no Google account
 * picker. The sign-in Intent (GoogleSignInClient.getSignInIntent) opens nothing; the account comes
 * back in the result Intent that the caller (a test) hands to onActivityResult, with the String
 * extras "idToken" and "displayName". A null result or one without "idToken" is a cancelled
 * sign-in and fails with ApiException (Status.RESULT_CANCELED).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken == null) return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        return Tasks.forResult(new GoogleSignInAccount(idToken, data.getStringExtra("displayName")));
    }
}
