/*
 * Builds the CONCERT tab as a RecyclerView whose adapter reads the list MainActivity returns,
 * without making its own copy. Each row shows title, date and place and loads the image with Glide
 * when an url is present. Row count and contents are read from that list on every bind, so the
 * adapter always reflects it as it stands at that moment.
 */
package com.prilenex.triples.concert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.ConcertInfo;

import java.util.List;

/** The CONCERT tab: MainActivity's concert list; a tap hands the concert to MainActivity.onConcertSelected. */
public class ConcertFragment extends Fragment {
    private final String logTag = "ConcertFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        MainActivity mainActivity = (MainActivity) getActivity();
        // Held as List<?> and cast to ConcertInfo per row in onBindViewHolder, so a
        // non-ConcertInfo element fails only when its row is bound.
        List<?> concertList = mainActivity.getConcertList();
        LogHelper.log(false, logTag, "onCreateView", "NUM : " + concertList.size());

        // The layout's root view is itself the RecyclerView, hence the direct cast; attachToRoot
        // false leaves attaching it to the fragment machinery.
        RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.concert_fragment, container, false);
        listView.setLayoutManager(new LinearLayoutManager(mainActivity));
        listView.setAdapter(new RecyclerView.Adapter<ConcertViewHolder>() {
            @NonNull
            @Override
            public ConcertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ConcertViewHolder(LayoutInflater.from(mainActivity).inflate(R.layout.concert_item_concert, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ConcertViewHolder holder, int position) {
                ConcertInfo concertInfo = (ConcertInfo) concertList.get(position);
                holder.titleText.setText(concertInfo.getTitle());
                holder.dateText.setText(concertInfo.getDate());
                holder.placeText.setText(concertInfo.getPlace());
                // An empty url skips Glide entirely; the placeholder only appears while a real
                // load is pending.
                if (!concertInfo.getImageUrl().isEmpty()) {
                    Glide.with(mainActivity).load(concertInfo.getImageUrl()).placeholder(R.drawable.concert_image_placeholder).into(holder.image);
                }
                // getBindingAdapterPosition is read at click time, so the index reflects moves
                // since binding, while concertInfo is the object captured when the row was bound.
                holder.itemView.setOnClickListener(v -> mainActivity.onConcertSelected(holder.getBindingAdapterPosition(), concertInfo));
            }

            @Override
            public int getItemCount() {
                return concertList.size();
            }
        });
        return listView;
    }

    /**
     * Caches the four child views of concert_item_concert so binding does not search the view tree
     * each time.
     */
    static class ConcertViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView titleText;
        final TextView dateText;
        final TextView placeText;

        ConcertViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.concert_item_image);
            titleText = view.findViewById(R.id.concert_item_title);
            dateText = view.findViewById(R.id.concert_item_date);
            placeText = view.findViewById(R.id.concert_item_place);
        }
    }
}
