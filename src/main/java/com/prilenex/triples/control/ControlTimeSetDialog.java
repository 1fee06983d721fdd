/*
 * Lets the user edit two start/end pairs held as strings and returns them through a listener.
 * onCreate fills four fields from the two arrays passed in, caps the first pair at four characters
 * and the second at two, and puts one shared rangeFilter on all four. Confirm writes the field
 * texts back into those same arrays in place and passes them to the listener; cancel leaves them
 * untouched.
 */
package com.prilenex.triples.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.R;
import com.prilenex.triples.utils.InputFilterMinMaxUtil;

import java.util.Objects;

public class ControlTimeSetDialog extends Dialog {
    private final String logTag = "ControlTimeSetDialog";
    private Context context;

    /**
     * Both arrays need at least two entries, with index 0 the start and index 1 the end. They are
     * the caller's own arrays, so confirm's writes are visible to the caller as well.
     */
    private String[] firstRange;
    private String[] secondRange;
    private EditText rangeStartInput;
    private EditText rangeEndInput;
    private EditText secondRangeStartInput;
    private EditText secondRangeEndInput;
    private Button cancelButton;
    private Button confirmButton;

    interface ControlTimeSetDialogListener {
        void onTimeSet(String[] firstRange, String[] secondRange);
    }
    private ControlTimeSetDialogListener listener;
    public void setListener(ControlTimeSetDialogListener listener) {
        this.listener = listener;
    }

    public ControlTimeSetDialog(@NonNull Context context, String[] firstRange, String[] secondRange) {
        super(context);
        this.context = context;
        this.firstRange = firstRange;
        this.secondRange = secondRange;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(false, logTag, "onCreate", "");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_system_control_time_set);
        // Only the two buttons close the dialog.
        setCancelable(false);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnConfirm);
        rangeStartInput = findViewById(R.id.etRangeStart);
        rangeEndInput = findViewById(R.id.etRangeEnd);
        secondRangeStartInput = findViewById(R.id.etSecondRangeStart);
        secondRangeEndInput = findViewById(R.id.etSecondRangeEnd);

        rangeStartInput.setText(firstRange[0]);
        rangeEndInput.setText(firstRange[1]);
        secondRangeStartInput.setText(secondRange[0]);
        secondRangeEndInput.setText(secondRange[1]);
        // setText runs before setFilters, so the incoming values are shown as given, even ones
        // longer than the caps; only later edits pass through these filters.
        rangeStartInput.setFilters(new InputFilter[]{rangeFilter, new InputFilter.LengthFilter(4)});
        rangeEndInput.setFilters(new InputFilter[]{rangeFilter, new InputFilter.LengthFilter(4)});
        secondRangeStartInput.setFilters(new InputFilter[]{rangeFilter, new InputFilter.LengthFilter(2)});
        secondRangeEndInput.setFilters(new InputFilter[]{rangeFilter, new InputFilter.LengthFilter(2)});


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without touching firstRange or secondRange and without calling the
                // listener.
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field is not handed on: confirm then does nothing until all four are set.
                if (rangeStartInput.length() == 0 || rangeEndInput.length() == 0
                        || secondRangeStartInput.length() == 0 || secondRangeEndInput.length() == 0) return;
                // These writes happen only after all four fields are non-empty, so a refused
                // confirm never leaves the arrays half updated.
                firstRange[0] = rangeStartInput.getText().toString();
                firstRange[1] = rangeEndInput.getText().toString();
                secondRange[0] = secondRangeStartInput.getText().toString();
                secondRange[1] = secondRangeEndInput.getText().toString();
                // The listener must be set before confirm.
                listener.onTimeSet(firstRange, secondRange);
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        LogHelper.log(false, logTag, "onStart", "");
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Built at construction, so it exists before onCreate attaches it; its min and max are passed
     * as the strings "0" and "5000".
     */
    private InputFilterMinMaxUtil rangeFilter = new InputFilterMinMaxUtil("0", "5000");
}
