/*
 * Shows a grid of 48 toggleable pixels, six rows of eight, plus a hex colour field, and hands the
 * edited masks and colour to a listener on confirm. onCreate sets each pixel's activated state
 * from bit j of pixelMasks[i], then fills the colour field and preview from the colour given.
 * Typing six hex digits repaints the preview. Confirm rebuilds the masks from the activated
 * states, reads the colour back from the preview, calls the listener and dismisses.
 */
package com.prilenex.triples.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.R;

import java.util.Objects;
import java.util.regex.Pattern;

public class ControlPixelMaskSetDialog extends Dialog {
    private final String logTag = "ControlPixelMaskSetDialog";
    private Context context;

    interface ControlPixelMaskSetDialogListener {
        void onPixelMaskSet(int[] pixelMask, int color);
    }
    private ControlPixelMaskSetDialogListener listener;
    public void setListener(ControlPixelMaskSetDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The constructor replaces this with the caller's array, which needs at least six entries;
     * only the low eight bits of each entry are shown.
     */
    private int[] pixelMasks = new int[6];
    private int color;

    private ImageView colorPreview;
    private EditText hexColorInput;
    /**
     * Ordered row by row, so index i*8+j is row i+1, column j+1, which is the order both mask
     * loops walk.
     */
    private static final int[] pixelViewIds = {R.id.p1_1, R.id.p1_2, R.id.p1_3, R.id.p1_4, R.id.p1_5, R.id.p1_6, R.id.p1_7, R.id.p1_8,
            R.id.p2_1, R.id.p2_2, R.id.p2_3, R.id.p2_4, R.id.p2_5, R.id.p2_6, R.id.p2_7, R.id.p2_8,
            R.id.p3_1, R.id.p3_2, R.id.p3_3, R.id.p3_4, R.id.p3_5, R.id.p3_6, R.id.p3_7, R.id.p3_8,
            R.id.p4_1, R.id.p4_2, R.id.p4_3, R.id.p4_4, R.id.p4_5, R.id.p4_6, R.id.p4_7, R.id.p4_8,
            R.id.p5_1, R.id.p5_2, R.id.p5_3, R.id.p5_4, R.id.p5_5, R.id.p5_6, R.id.p5_7, R.id.p5_8,
            R.id.p6_1, R.id.p6_2, R.id.p6_3, R.id.p6_4, R.id.p6_5, R.id.p6_6, R.id.p6_7, R.id.p6_8};
    private ImageView pixelViews[] = new ImageView[48];

    private Button cancelButton;
    private Button confirmButton;


    public ControlPixelMaskSetDialog(@NonNull Context context, int[] pixelMasks, int color) {
        super(context);
        this.context = context;
        this.pixelMasks = pixelMasks;
        this.color = color;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(false, logTag, "onCreate", "");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_system_control_pixel_mask_set);
        // Only the two buttons dismiss the dialog.
        setCancelable(false);

        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // pixels
        for (int i = 0; i < 48; i++) {
            pixelViews[i] = findViewById(pixelViewIds[i]);
            pixelViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setActivated(!view.isActivated());
                }
            });
        }
        int pixelIndex = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 8; j++) {
                // Bit j of row i drives view i*8+j, e.g. pixelMasks[0] = 5 (binary 101) turns on
                // p1_1 and p1_3.
                if (((pixelMasks[i]) & (1 << j)) >> j == 1) {
                    pixelViews[pixelIndex].setActivated(true);
                } else {
                    pixelViews[pixelIndex].setActivated(false);
                }
                pixelIndex++;
            }
            LogHelper.log(false, logTag, "loadPixelMask", "[" + i + "] " + pixelMasks[i]);
        }

        // color
        colorPreview = findViewById(R.id.ivColor);
        hexColorInput = findViewById(R.id.etColorHex);
        colorPreview.setBackgroundColor(color);
        // The field shows the six RRGGBB digits whatever the alpha byte, e.g. 0xFF12AB34 and
        // 0x0512AB34 both give "12ab34".
        hexColorInput.setText(String.format("%06x", color & 0xFFFFFF)); // 8자리 중 6자리
        hexColorInput.setFilters(new InputFilter[] {hexFilter, new InputFilter.LengthFilter(6)});
        // Added after setText, so the initial text isn't parsed and the preview keeps the colour
        // passed in, alpha included.
        hexColorInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogHelper.log(false, logTag, "onTextChanged", "[" + start + "] [" + before + "] [" + count + "]");
                String hex = hexColorInput.getText().toString();
                // Shorter text leaves the preview on its last full colour; a parsed six-digit
                // value is opaque, e.g. ff0000 gives 0xFFFF0000.
                if (hex.length() == 6) {
                    colorPreview.setBackgroundColor(Color.parseColor("#" + hex));
                }
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnConfirm);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pixelIndex = 0;
                // A fresh array, so the caller's pixelMasks is not changed; row i gets bit j set
                // when view i*8+j is activated.
                int[] newPixelMasks = new int[6];
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (pixelViews[pixelIndex].isActivated())
                            newPixelMasks[i] |= (1 << j);
                        pixelIndex++;
                    }
                    LogHelper.log(false, logTag, "newPixelMask", "[" + i + "] " + newPixelMasks[i]);
                }

                // 변경된 값 반영
                int previewColor = ((ColorDrawable) colorPreview.getBackground()).getColor();
                // setListener must have been called before confirm.
                listener.onPixelMaskSet(newPixelMasks, previewColor);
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

    // HEX Filter
    private InputFilter hexFilter = new InputFilter() {
        // Rejects a whole insertion if any character isn't a hex digit, e.g. pasting 12g4 inserts
        // nothing. A deletion has an empty source, which also returns empty, so digits can still
        // be removed; returning null keeps the input as typed.
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            Pattern hexPattern = Pattern.compile("^[a-fA-F0-9]+$");
            if (!hexPattern.matcher(source).matches())
                return "";

            return null;
        }
    };
}
