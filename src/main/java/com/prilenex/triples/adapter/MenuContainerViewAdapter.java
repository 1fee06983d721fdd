/*
 * Binds a list of menu rows to a RecyclerView. Each row shows its item's icon, title, value and
 * arrow, and a tap reports the row's current position to an optional listener. The adapter keeps
 * the caller's list by reference, so a caller that changes it must notify the adapter itself.
 * ViewHolder looks up the four views once per inflated row, so binding only sets their contents.
 */
package com.prilenex.triples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.MenuContainerView;

import java.util.List;

public class MenuContainerViewAdapter extends RecyclerView.Adapter<MenuContainerViewAdapter.ViewHolder> {
    private final Context context;
    private final List<MenuContainerView> menuItems;

    public interface OnItemSelectedInterface {
        void onItemSelected(View v, int position);
    }
    /**
     * May stay null, in which case taps do nothing.
     */
    private OnItemSelectedInterface listener;
    public void setOnItemSelectedListener(OnItemSelectedInterface listener) {
        this.listener = listener;
    }

    public MenuContainerViewAdapter(Context context, List<MenuContainerView> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.main_item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MenuContainerView item = menuItems.get(position);
        holder.iconImage.setImageResource(item.getIconRes());
        holder.titleText.setText(item.getTitle());
        holder.valueText.setText(item.getValue());
        holder.arrowImage.setImageResource(item.getArrowRes());
        holder.itemView.setOnClickListener(v -> {
            // getBindingAdapterPosition is read when the tap happens, not when the row is bound,
            // so a row that has moved reports where it is now. It can be NO_POSITION (-1) while
            // the row is being removed.
            if (listener != null) listener.onItemSelected(v, holder.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Holds the row's four views, found once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconImage;
        final TextView titleText;
        final TextView valueText;
        final ImageView arrowImage;

        ViewHolder(View view) {
            super(view);
            iconImage = view.findViewById(R.id.main_menu_icon);
            titleText = view.findViewById(R.id.main_menu_title);
            valueText = view.findViewById(R.id.main_menu_value);
            arrowImage = view.findViewById(R.id.main_menu_arrow);
        }
    }
}
