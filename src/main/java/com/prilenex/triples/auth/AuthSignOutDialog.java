/*
 * Shows a title-less dialog with the given account's name, email and provider, and reports the
 * user's choice. The confirm button maps to onSignOut and the cancel button to onCancel. Each
 * button dismisses the dialog before it calls the listener, and with no listener set the dialog
 * just closes.
 */
package com.prilenex.triples.auth;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.AuthInfo;

/** Shows the signed-in account (name, email, provider) and asks to sign out or cancel. */
public class AuthSignOutDialog extends Dialog {
    private final String logTag = "AuthSignOutDialog";
    /**
     * Read only in onCreate, when the dialog first builds its view.
     */
    private final AuthInfo authInfo;

    public interface SignOutDialogListener {
        void onSignOut();
        void onCancel();
    }
    private SignOutDialogListener listener;
    public void setSignOutDialogListener(SignOutDialogListener listener) {
        this.listener = listener;
    }

    public AuthSignOutDialog(@NonNull Context context, AuthInfo authInfo) {
        super(context);
        this.authInfo = authInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the provider goes to the log; the name and email do not.
        LogHelper.log(false, logTag, "onCreate", authInfo.getAuthProvider());
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework refuses the feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auth_dialog_sign_out);
        ((TextView) findViewById(R.id.auth_text_name)).setText(authInfo.getAuthName());
        ((TextView) findViewById(R.id.auth_text_email)).setText(authInfo.getAuthEmail());
        ((TextView) findViewById(R.id.auth_text_provider)).setText(authInfo.getAuthProvider());
        // In this layout btnConfirm is the sign-out button.
        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onSignOut();
        });
        // Cancel only closes the dialog and tells the listener; it signs nothing out.
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onCancel();
        });
    }
}
