/*
 * Shows a scrolling list of sync plays that the fragment never copies: every count, bind and click
 * reads MainActivity.getSyncPlayList() directly. refresh() only tells the adapter the data
 * changed, so the activity's list must already hold the new rows when it is called. Binding the
 * final row reports that position back to the activity, and a tap hands the row's index and play
 * to onBeatSyncSelected. The activity reference exists only between onAttach and onDetach, and the
 * row count drops to zero outside that window.
 */
package com.prilenex.triples.beatsync;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.SyncPlayInfo;

/**
 * The BEATSYNC tab: the artist's sync plays that MainActivity collects page by page. A tap selects
 * a play; binding the last row asks MainActivity for the next page.
 */
public class BeatsyncFragment extends Fragment {

    private MainActivity mainActivity;
    private SyncPlayAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host is a MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.beatsync_fragment, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter stays null until the view is created, which is why refresh() checks it
        // before notifying.
        adapter = new SyncPlayAdapter();
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity's double-press exit on this tab runs only while no other tab's back listener is set.
        mainActivity.setOnBackPressedListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks stop reaching a detached activity; getItemCount then reports 0.
        mainActivity = null;
    }

    /**
     * Calls made before onCreateView do nothing, because no adapter exists yet.
     */
    public void refresh() {
        LogHelper.log(false, "[BeatsyncFragment]", "refresh", "");
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private class SyncPlayAdapter extends RecyclerView.Adapter<SyncPlayAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView title, subtitle, dates;

            Holder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.beatsync_item_thumbnail);
                title = view.findViewById(R.id.beatsync_item_title);
                subtitle = view.findViewById(R.id.beatsync_item_subtitle);
                dates = view.findViewById(R.id.beatsync_item_dates);
                view.setOnClickListener(v -> {
                    // The binding position is NO_POSITION while a row is being removed or rebound,
                    // so taps in that window are dropped.
                    int index = getBindingAdapterPosition();
                    if (mainActivity != null && index != RecyclerView.NO_POSITION) {
                        mainActivity.onBeatSyncSelected(index, (SyncPlayInfo) mainActivity.getSyncPlayList().get(index));
                    }
                });
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.beatsync_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Rows exist only while getItemCount has read a non-null activity, which this lookup
            // relies on.
            SyncPlayInfo item = (SyncPlayInfo) mainActivity.getSyncPlayList().get(position);
            // Glide shows the bundled thumbnail until the URL loads, and ties the request to this
            // row's view so a recycled row does not keep the old image.
            Glide.with(holder.itemView).load(item.getThumbnailUrl()).placeholder(R.drawable.beatsync_thumbnail).into(holder.thumbnail);
            holder.title.setText(item.getTitle());
            holder.subtitle.setText(item.getSubtitle());
            holder.dates.setText(getString(R.string.beatsync_item_dates, item.getStartDate(), item.getEndDate()));
            // With 20 plays, binding position 19 calls onBeatSyncLastPage(19); scrolling away and
            // back binds it again, so the same position can be reported more than once.
            if (position == getItemCount() - 1) mainActivity.onBeatSyncLastPage(position);
        }

        @Override
        public int getItemCount() {
            // Zero rows while detached keeps the adapter from reading a null activity.
            return mainActivity == null ? 0 : mainActivity.getSyncPlayList().size();
        }
    }
}
