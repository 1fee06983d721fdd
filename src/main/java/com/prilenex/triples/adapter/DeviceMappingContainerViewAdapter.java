/*
 * Builds the pages of the device picker's ViewPager from the user device list of the
 * DataManagement it is given. setDataManagement must be called before the pager asks for getCount,
 * which reads that field without a null check. Each page shows a device's alias or name and its
 * first asset image, except the last position, which gets the search image and text. A tap on a
 * page reports its position to the selection listener.
 */
package com.prilenex.triples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.DeviceInfo;

/** The user's light sticks, one page each; the last page (the list's empty entry) searches for a new one. */
public class DeviceMappingContainerViewAdapter extends PagerAdapter {
    private final Context context;
    private DataManagement dataManagement;
    private OnItemSelectedInterface listener;

    public interface OnItemSelectedInterface {
        void onItemSelected(View view, int position);
    }

    public DeviceMappingContainerViewAdapter(Context context) {
        this.context = context;
    }

    public void setDataManagement(DataManagement dataManagement) {
        this.dataManagement = dataManagement;
    }

    public void setOnItemSelectedListener(OnItemSelectedInterface listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The count includes the final empty entry, so two sticks plus the slot give three pages,
        // the third being the search page.
        return dataManagement.getUserDeviceList().size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page object is the inflated view itself, as returned by instantiateItem.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.concert_item_mapping_device, container, false);
        ImageView deviceImage = page.findViewById(R.id.concert_mapping_image);
        TextView deviceName = page.findViewById(R.id.concert_mapping_name);
        // The last position becomes the search page whatever that entry holds.
        if (position == getCount() - 1) {
            deviceImage.setImageResource(R.drawable.dm_search_image);
            deviceName.setText(R.string.concert_mapping_search);
        } else {
            DeviceInfo device = dataManagement.getUserDeviceList().get(position);
            deviceName.setText(device.getDeviceAlias().isEmpty() ? device.getDeviceName() : device.getDeviceAlias());
            // Index 0 asks for the device's first asset; an empty string means there is none, and
            // the layout's default image stays.
            String imageUrl = dataManagement.getDeviceAsset(device.getDeviceName(), 0);
            if (!imageUrl.isEmpty()) {
                Glide.with(context).load(imageUrl).into(deviceImage);
            }
        }
        // The listener is called without a null check, so it must be set before any page can be
        // tapped.
        page.setOnClickListener(v -> listener.onItemSelected(v, position));
        // A PagerAdapter has to add the page to the container itself; the pager does not do it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
