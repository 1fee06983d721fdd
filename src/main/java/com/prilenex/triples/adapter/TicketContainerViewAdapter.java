/*
 * Builds one ViewPager page per ticket of a concert and passes every tap to the OnInterface
 * listener with the ticket's position, plus the slot index for a light stick slot. A ticket with
 * an empty id gets the register layout. Any other ticket gets the ticket layout, filled with the
 * concert title, the performance date and times, the seat name, the owner name, and a row of its
 * devices. In that row the last device entry is drawn as the add slot. The listener must be set
 * before any page is tapped, because no click handler checks it for null.
 */
package com.prilenex.triples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.ConcertInfo;
import com.prilenex.triples.classmodels.ConcertTimeInfo;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.TicketInfo;

import java.util.List;

/**
 * The ticket pages of a concert: one card per ticket with its performance, seat, owner, stamp and mapped
 * light sticks, whose last entry is the empty "add a light stick" slot. A ticket without an id (the last
 * one) is the "register a ticket" card.
 */
public class TicketContainerViewAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Only its title is read, and it is shown on every ticket card.
     */
    private final ConcertInfo concertInfo;
    /**
     * Kept by reference; the pager only sees changes to it after notifyDataSetChanged.
     */
    private final List<TicketInfo> tickets;
    private OnInterface listener;

    public interface OnInterface {
        void onTicketRegisterClicked(View v, int position);
        void onTicketDeleteClicked(View v, int position);
        void onTicketMappingClicked(View v, int parentPosition, int childPosition);
        void onTicketStampClicked(View v, int position);
    }

    public TicketContainerViewAdapter(Context context, ConcertInfo concertInfo, List<TicketInfo> tickets) {
        this.context = context;
        this.concertInfo = concertInfo;
        this.tickets = tickets;
    }

    public void setOnInterface(OnInterface listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The register card is one of the tickets, so it is counted here too.
        return tickets.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        TicketInfo ticket = tickets.get(position);
        View page;
        // The test is on the id, not the position, so any ticket with an empty id becomes a
        // register card wherever it sits.
        if (ticket.getTicketId().isEmpty()) {
            page = inflater.inflate(R.layout.concert_item_ticket_register, container, false);
            page.findViewById(R.id.concert_ticket_register).setOnClickListener(v -> listener.onTicketRegisterClicked(v, position));
        } else {
            page = inflater.inflate(R.layout.concert_item_ticket, container, false);
            ConcertTimeInfo time = ticket.getConcertTime();
            ((TextView) page.findViewById(R.id.concert_ticket_title)).setText(concertInfo.getTitle());
            ((TextView) page.findViewById(R.id.concert_ticket_time)).setText(context.getString(R.string.concert_ticket_time, time.getDate(), time.getStartTime(), time.getEndTime()));
            ((TextView) page.findViewById(R.id.concert_ticket_seat)).setText(context.getString(R.string.concert_ticket_seat, ticket.getSeatInfo().getSeatName()));
            ((TextView) page.findViewById(R.id.concert_ticket_owner)).setText(context.getString(R.string.concert_ticket_owner, ticket.getOwnerInfo().getOwnerName()));
            page.findViewById(R.id.concert_ticket_stamp).setOnClickListener(v -> listener.onTicketStampClicked(v, position));
            page.findViewById(R.id.concert_ticket_delete).setOnClickListener(v -> listener.onTicketDeleteClicked(v, position));

            LinearLayout deviceViews = page.findViewById(R.id.concert_ticket_devices);
            List<DeviceInfo> devices = ticket.getDevices();
            // Each device entry gets its own view inside the ticket's LinearLayout. For a list of
            // two sticks plus the empty slot, children 0 and 1 show the sticks and child 2 shows
            // the add slot.
            for (int child = 0; child < devices.size(); child++) {
                DeviceInfo device = devices.get(child);
                View deviceView = inflater.inflate(R.layout.concert_item_ticket_device, deviceViews, false);
                ImageView deviceImage = deviceView.findViewById(R.id.concert_device_image);
                TextView deviceName = deviceView.findViewById(R.id.concert_device_name);
                // An empty device list adds no views at all, not even the add slot.
                if (child == devices.size() - 1) {
                    deviceImage.setImageResource(R.drawable.concert_add_device);
                    deviceName.setText(R.string.concert_device_add);
                } else {
                    deviceName.setText(device.getDeviceAlias().isEmpty() ? device.getDeviceName() : device.getDeviceAlias());
                    // The image comes from the device's own URL; when it is empty, the layout's
                    // default image stays.
                    if (!device.getDeviceImageUrl().isEmpty()) {
                        Glide.with(context).load(device.getDeviceImageUrl()).into(deviceImage);
                    }
                }
                // The lambda needs an effectively final copy of the loop index; the click then
                // reports both the ticket and this slot.
                int childPosition = child;
                deviceView.setOnClickListener(v -> listener.onTicketMappingClicked(v, position, childPosition));
                deviceViews.addView(deviceView);
            }
        }
        // The page must be added to the container here, since the pager does not add it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
