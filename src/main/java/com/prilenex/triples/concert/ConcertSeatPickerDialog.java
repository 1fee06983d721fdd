package com.prilenex.triples.concert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.ConcertTicketRegisterInfo;
import com.prilenex.triples.classmodels.ConcertTimeInfo;
import com.prilenex.triples.classmodels.SeatRangeInfo;

/**
 * One step of the ticket registration. Before any seat range is known it lists the concert's
 * performances: the picked one becomes the register info's time and its first seat range is requested
 * (ConcertActivity reopens the picker with it). With a seat range it lists the current level's seats:
 * the picked one is added to the selected seats and handed back through onConfirm.
 */
public class ConcertSeatPickerDialog extends Dialog {
    private final ConcertTicketRegisterInfo registerInfo;
    private SeatPickerDialogListener listener;

    public interface SeatPickerDialogListener {
        void onCancel();
        void onConfirm(ConcertTicketRegisterInfo registerInfo);
    }

    public ConcertSeatPickerDialog(Context context, ConcertTicketRegisterInfo registerInfo) {
        super(context);
        this.registerInfo = registerInfo;
    }

    public void setListener(SeatPickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.concert_dialog_seat_picker);

        TextView titleText = findViewById(R.id.concert_picker_title);
        LinearLayout entries = findViewById(R.id.concert_picker_list);
        SeatRangeInfo seatRange = registerInfo.getSeatRange();
        // A null seat range marks the first step: choosing the performance.
        if (seatRange == null) {
            titleText.setText(R.string.concert_picker_time_title);
            for (ConcertTimeInfo time : registerInfo.getConcertTimes()) {
                addEntry(entries, getContext().getString(R.string.concert_ticket_time, time.getDate(), time.getStartTime(), time.getEndTime()), v -> {
                    // The time id is set before the request so the request carries it; this step
                    // calls no listener, as ConcertActivity reopens the picker with the reply.
                    registerInfo.setTimeId(time.getTimeId());
                    dismiss();
                    MainApplication.apiViewModel.requestSeatRange(registerInfo);
                });
            }
        } else {
            // Levels count from 0 but show from 1: level 0 with maxLevel 2 displays as 1 and 3.
            titleText.setText(getContext().getString(R.string.concert_picker_seat_title, registerInfo.getLevel() + 1, seatRange.getMaxLevel() + 1));
            for (String title : seatRange.getRangeInfo().getTitles()) {
                addEntry(entries, title, v -> {
                    // Appended, not replaced: seats build up one per level, in pick order.
                    registerInfo.getSelectedSeats().add(title);
                    dismiss();
                    listener.onConfirm(registerInfo);
                });
            }
        }

        // Back press and btnCancel both go through cancel() to onCancel, so the listener must be
        // set before the user can cancel.
        setOnCancelListener(dialog -> listener.onCancel());
        findViewById(R.id.btnCancel).setOnClickListener(v -> cancel());
    }

    /**
     * One button per entry; the entry count comes from the data.
     */
    private void addEntry(LinearLayout entries, String text, View.OnClickListener onClick) {
        Button entry = new Button(getContext());
        entry.setText(text);
        entry.setOnClickListener(onClick);
        entries.addView(entry);
    }
}
