/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): no Firebase project
 * behind it. A sign-in succeeds from the token the caller hands over: the user's uid is that token,
 * and the user has one provider entry with the provider id ("google.com", "facebook.com",
 * "apple.com", or "firebase" for a custom token) and the same uid. An empty or missing token fails.
 * The current user is kept for the process (the instance is static), so a returning user is still
 * signed in when the next activity starts; signOut clears it.
 *
 * Provider sign-in through an activity (startActivityForSignInWithProvider) stays pending until the
 * provider's page "returns": a test calls completeSignInWithProvider(token), or (null) for a cancelled
 * sign-in. While it is pending, getPendingAuthResult() returns its task; otherwise null.
 */
package com.google.firebase.auth;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    private final List<AuthStateListener> authStateListeners = new ArrayList<>();
    private FirebaseUser currentUser;
    private TaskCompletionSource<AuthResult> pendingSignIn;
    private String pendingProviderId;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.providerId, credential.token);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return signIn("firebase", token);
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (pendingSignIn == null) {
            pendingSignIn = new TaskCompletionSource<>();
            pendingProviderId = provider.providerId;
        }
        return pendingSignIn.getTask();
    }

    public Task<AuthResult> getPendingAuthResult() {
        return pendingSignIn == null ? null : pendingSignIn.getTask();
    }

    /** The provider's sign-in page returns with the user's token, or null when the user cancelled. */
    public void completeSignInWithProvider(String token) {
        TaskCompletionSource<AuthResult> source = pendingSignIn;
        if (source == null) return;
        pendingSignIn = null;
        try {
            source.setResult(signInUser(pendingProviderId, token));
        } catch (FirebaseException e) {
            source.setException(e);
        }
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        // Unlike Firebase, which calls a listener once right after it is added, this stub calls it
        // only on a later sign-in or sign-out.
        authStateListeners.add(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    private Task<AuthResult> signIn(String providerId, String token) {
        try {
            return Tasks.forResult(signInUser(providerId, token));
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
    }

    private AuthResult signInUser(String providerId, String token) throws FirebaseException {
        if (token == null || token.isEmpty()) throw new FirebaseException("No " + providerId + " token: sign-in cancelled or refused");
        // The token itself becomes the uid here; Firebase gives the uid of its own account.
        setCurrentUser(new FirebaseUser(token, new UserInfo(providerId, token)));
        return new AuthResult(currentUser);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(authStateListeners)) listener.onAuthStateChanged(this);
    }
}
