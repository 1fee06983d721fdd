/*
 * Forwards a click to signInWithApple on the AuthActivity set in activity.
 */
package com.prilenex.triples.auth;

import android.view.View;

class AppleSignInClickListener implements View.OnClickListener {
    AuthActivity activity;
    @Override
    public void onClick(View v) {
        activity.signInWithApple();
    }
}
