/*
 * Shows a titleless dialog with three language rows and a cancel button. Each choice dismisses the
 * dialog and then reports the language code to the listener set through setLanguageDialogListener.
 * With no listener set, a click only closes the dialog.
 */
package com.prilenex.triples.my;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;

import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.R;

/** Lets the user pick the app language: ko, ja or en. */
public class LanguageDialog extends Dialog {
    private final String logTag = "LanguageDialog";

    /**
     * This class calls onCancel only from the cancel button, not when the dialog is closed in
     * another way, such as by the back key.
     */
    public interface LanguageDialogListener {
        void onLanguageChanged(String language);
        void onCancel();
    }
    private LanguageDialogListener listener;
    public void setLanguageDialogListener(LanguageDialogListener listener) {
        this.listener = listener;
    }

    public LanguageDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.log(false, logTag, "onCreate", "");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects a window feature request once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_dialog_language);
        findViewById(R.id.main_language_korean).setOnClickListener(v -> select("ko"));
        findViewById(R.id.main_language_japanese).setOnClickListener(v -> select("ja"));
        findViewById(R.id.main_language_english).setOnClickListener(v -> select("en"));
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onCancel();
        });
    }

    /**
     * The dialog is dismissed before the listener runs, so it is already closing when the listener
     * acts on the choice; no language is stored here.
     */
    private void select(String language) {
        dismiss();
        if (listener != null) listener.onLanguageChanged(language);
    }
}
