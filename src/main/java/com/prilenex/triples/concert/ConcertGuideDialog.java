/*
 * Builds a one-button dialog whose title and message are chosen in onCreate from the values handed
 * to the constructor. setListener must be called before the confirm button is pressed, since the
 * click calls the listener directly.
 */
package com.prilenex.triples.concert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.ConcertInfo;
import com.prilenex.triples.classmodels.TicketInfo;

/** A concert notice: type 7 shows the ticket's stamp; any other type says the concert has not started yet. */
public class ConcertGuideDialog extends Dialog {
    private final int guideType;
    private final ConcertInfo concertInfo;
    private final TicketInfo ticketInfo;
    private ConcertGuideDialogListener listener;

    public interface ConcertGuideDialogListener {
        void onConfirm();
    }

    public ConcertGuideDialog(Context context, int guideType, ConcertInfo concertInfo, TicketInfo ticketInfo) {
        super(context);
        this.guideType = guideType;
        this.concertInfo = concertInfo;
        this.ticketInfo = ticketInfo;
    }

    public void setListener(ConcertGuideDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.concert_dialog_guide);

        TextView titleText = findViewById(R.id.concert_guide_title);
        TextView messageText = findViewById(R.id.concert_guide_message);
        // Only ticketInfo is read in this branch and only concertInfo in the other, so the unused
        // argument is never touched.
        if (guideType == 7) {
            titleText.setText(R.string.concert_guide_stamp_title);
            messageText.setText(ticketInfo.getStampInfo().getStampName());
        } else {
            titleText.setText(R.string.concert_guide_title);
            // The not-started string is formatted with two arguments, the concert title first and
            // then its date.
            messageText.setText(getContext().getString(R.string.concert_guide_not_started, concertInfo.getTitle(), concertInfo.getDate()));
        }

        // Dismisses before calling onConfirm, so the listener runs while the dialog is already
        // closing.
        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            dismiss();
            listener.onConfirm();
        });
    }
}
