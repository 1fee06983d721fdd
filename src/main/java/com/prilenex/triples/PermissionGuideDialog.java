/*
 * Shows a title-less dialog with a caller-supplied title and message, and reports which of its two
 * buttons was pressed. The caller builds it with the texts and the cancelable flag, sets a
 * listener if needed, then shows it. onCreate inflates the layout and fills in both texts. Each
 * button dismisses the dialog before it calls the listener, and when no listener is set the dialog
 * just closes.
 */
package com.prilenex.triples;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prilenex.service.utils.LogHelper;

/** Tells the user that permissions are missing: positive leads to the settings, negative closes. */
public class PermissionGuideDialog extends Dialog {
    private final String logTag = "PermissionGuideDialog";
    private final String title;
    private final String message;

    public interface PermissionGuideDialogListener {
        void onNegative();
        void onPositive();
    }
    private PermissionGuideDialogListener listener;
    public void setListener(PermissionGuideDialogListener listener) {
        this.listener = listener;
    }

    public PermissionGuideDialog(@NonNull Context context, String title, String message, boolean cancelable) {
        super(context);
        this.title = title;
        this.message = message;
        // Decides whether back or an outside touch may close the dialog; that way out calls
        // neither listener method.
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.log(false, logTag, "onCreate", "");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the framework refuses
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_dialog_permission_guide);
        ((TextView) findViewById(R.id.main_permission_title)).setText(title);
        ((TextView) findViewById(R.id.main_permission_message)).setText(message);
        Button negativeButton = findViewById(R.id.btnCancel);
        Button positiveButton = findViewById(R.id.btnConfirm);
        // Dismissing first means the dialog is already gone when the listener runs, so the
        // listener can open another dialog right away.
        negativeButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onNegative();
        });
        positiveButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onPositive();
        });
    }
}
