/*
 * Draws the device rows of the BEATLIGHT tab from MainApplication.dataManagement's user device
 * list. The fragment changes no device state itself; each button only calls a MainActivity method.
 * refresh rebuilds every row from scratch and returns at once while there is no view. A row whose
 * device name is empty gets the new-device texts and the add button and hides its other buttons.
 * Every other row shows the alias or name, the connection state and the image.
 */
package com.prilenex.triples.beatlight;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.game.NinjaGameActivity;

import java.util.ArrayList;

/**
 * BEATLIGHT tab: one row per user device, the last being the empty "new device" slot. Every button
 * hands its row's index and address (the manual button: its name and manual link) to MainActivity,
 * which does the work.
 */
public class BeatlightFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.beatlight_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The game is played with the connected light stick's button.
        view.findViewById(R.id.beatlight_game_button).setOnClickListener(v -> startActivity(new Intent(getActivity(), NinjaGameActivity.class)));
        refresh();
    }

    /**
     * Redraws the device rows. MainActivity calls it right after committing the fragment, before
     * the view exists; onViewCreated then draws them.
     */
    public void refresh() {
        View root = getView();
        // getView is null before onCreateView returns and after the view is destroyed; skipping
        // then loses nothing, since onViewCreated calls refresh again.
        if (root == null) return;

        LinearLayout deviceList = root.findViewById(R.id.beatlight_device_list);
        // Clearing first keeps repeated refreshes from piling up duplicate rows.
        deviceList.removeAllViews();
        ArrayList<DeviceInfo> devices = MainApplication.dataManagement.getUserDeviceList();
        for (int i = 0; i < devices.size(); i++) {
            deviceList.addView(createDeviceRow(deviceList, i, devices.get(i)));
        }
    }

    private View createDeviceRow(ViewGroup parent, int index, DeviceInfo device) {
        View row = getLayoutInflater().inflate(R.layout.beatlight_item_device, parent, false);
        TextView nameText = row.findViewById(R.id.beatlight_item_name);
        TextView stateText = row.findViewById(R.id.beatlight_item_state);
        Button connectButton = row.findViewById(R.id.beatlight_item_connect_button);
        // Name and address are read once here, so the click lambdas report the values the row was
        // drawn with.
        String name = device.getDeviceName();
        String address = device.getDeviceAddress();

        // Connects, registers (new slot) or, when connected, checks the firmware.
        connectButton.setOnClickListener(v -> mainActivity().onBeatlightDeviceClick(index, address));

        // An empty name marks the new-device slot. Returning early leaves that row without an
        // image and without the member, edit, delete and manual handlers.
        if (name.equals("")) {
            nameText.setText(R.string.beatlight_new_device);
            stateText.setText(R.string.beatlight_new_device_message);
            connectButton.setText(R.string.beatlight_add);
            row.findViewById(R.id.beatlight_item_buttons).setVisibility(View.GONE);
            return row;
        }

        nameText.setText(device.getDeviceAlias().equals("") ? name : device.getDeviceAlias());
        // The state text and the main button both follow isConnected at draw time; a new refresh
        // is needed to update them.
        stateText.setText(device.isConnected() ? R.string.beatlight_connected : R.string.beatlight_disconnected);
        connectButton.setText(device.isConnected() ? R.string.beatlight_firmware : R.string.beatlight_connect);
        // Index 0 asks for the device's first asset; an empty string keeps the layout's default
        // image.
        String imageUrl = MainApplication.dataManagement.getDeviceAsset(name, 0);
        if (!imageUrl.equals(""))
            Glide.with(this).load(imageUrl).into((ImageView) row.findViewById(R.id.beatlight_item_image));

        row.findViewById(R.id.beatlight_item_member_button).setOnClickListener(v -> mainActivity().onBeatlightMainButtonClick(index, address));
        row.findViewById(R.id.beatlight_item_edit_button).setOnClickListener(v -> mainActivity().onDeviceEditClick(index, address));
        row.findViewById(R.id.beatlight_item_delete_button).setOnClickListener(v -> mainActivity().onDeviceDeleteClick(index, address));
        // The manual link is looked up in the theme data when the button is tapped, not when the
        // row is built.
        row.findViewById(R.id.beatlight_item_manual_button).setOnClickListener(v -> mainActivity().onManualClick(index, name,
                MainApplication.dataManagement.getThemeData().getThemeDevice(name).getLinkUrl()));
        return row;
    }

    private MainActivity mainActivity() {
        // Clicks reach MainActivity through this cast; getActivity returns null once the fragment
        // is detached.
        return (MainActivity) getActivity();
    }
}
