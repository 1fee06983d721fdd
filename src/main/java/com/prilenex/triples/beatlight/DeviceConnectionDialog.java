/*
 * Runs a state machine over status strings. The constructor picks the starting device, onStart
 * makes the dialog the service listener and applies the starting status, and from then on button
 * taps, service callbacks and updateStatus itself move it between statuses. Search and connector
 * scans lead through DEVICE_SCAN_DISCOVERED to connectDevice. DEVICE_CONNECTED then either
 * finishes a known stick or starts the colour check for a new one, and that check ends with a
 * device-info request whose answer completes registration. Editor and delete use the edit layout,
 * where the panel lookups come back null; every other status uses the mapping layout.
 */
package com.prilenex.triples.beatlight;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.R;
import com.prilenex.triples.adapter.DeviceMappingContainerViewAdapter;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.DeviceInfo;

import java.util.Random;

import me.relex.circleindicator.CircleIndicator;

/**
 * Finds, connects, registers, renames or deletes one light stick, driven by the status strings of
 * concert.DeviceMappingDialog plus EDITOR and DELETE. While open it is the service listener; each
 * outcome goes to the listener, whose owner registers itself again. The cancel button moves any
 * status to its "_CANCEL" twin.
 */
public class DeviceConnectionDialog extends Dialog implements BeatSyncServiceInterface, View.OnClickListener {
    private final String logTag = "DeviceConnectionDialog";
    /**
     * The colours the match check can use; one is picked at random each time CONFIRM is entered.
     */
    private static final int[] confirmColors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

    private final BeatSyncServiceManager beatSyncServiceManager;
    private final DataManagement dataManagement;
    /**
     * The current status. onClick appends _CANCEL to it, and each service callback acts only in
     * the statuses it tests for.
     */
    private String status;
    /**
     * The stick being handled: a user device, the master, or, during a search, a new DeviceInfo
     * built from the connected Bluetooth device.
     */
    private DeviceInfo currentDevice;
    private DeviceConnectionDialogListener listener;

    /**
     * The four mapping panels in the order selector, search, connector, mapping; each entry is
     * null in the edit layout.
     */
    private View[] panels;
    private TextView titleText;
    private TextView messageText;
    private ImageView deviceImage;
    private TextView deviceNameText;
    private View colorView;
    private EditText aliasEdit;
    private ViewPager viewPager;
    private Button confirmButton;

    public interface DeviceConnectionDialogListener {
        void onEdited(DeviceInfo deviceInfo);
        void onRegistered(DeviceInfo deviceInfo);
        void onDeleted(DeviceInfo deviceInfo);
        void onConnected(DeviceInfo deviceInfo);
        void onCancel();
    }

    /**
     * The selector starts from the first user device; every other status works on the master.
     */
    public DeviceConnectionDialog(Context context, String status, BeatSyncServiceManager bsm, DataManagement dm) {
        super(context);
        this.status = status;
        this.beatSyncServiceManager = bsm;
        this.dataManagement = dm;
        // get(0) throws when the user device list is empty.
        this.currentDevice = status.equals("DM_STATUS_SELECTOR") ? dm.getUserDeviceList().get(0) : dm.getMasterDeviceInfo();
    }

    public void setListener(DeviceConnectionDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.log(false, logTag, "onCreate", status);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The editor and the delete confirmation need no scanning panels, but an alias field.
        boolean editing = status.equals("DM_STATUS_EDITOR") || status.equals("DM_STATUS_DELETE");
        setContentView(editing ? R.layout.beatlight_dialog_device_edit : R.layout.dialog_device_mapping);
        // With back disabled, the cancel button is the user's only way out, and it runs a cancel
        // status that stops scans and notifies the listener.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        panels = new View[]{findViewById(R.id.dm_layout_selector), findViewById(R.id.dm_layout_search),
                findViewById(R.id.dm_layout_connector), findViewById(R.id.dm_layout_mapping)};
        titleText = findViewById(R.id.dm_text_title);
        messageText = findViewById(R.id.dm_text_message);
        deviceImage = findViewById(R.id.dm_device_image);
        deviceNameText = findViewById(R.id.dm_text_device_name);
        colorView = findViewById(R.id.dm_color_view);
        // Present only in the edit layout. It is null in the mapping layout, but only EDITOR and
        // DELETE touch it.
        aliasEdit = findViewById(R.id.beatlight_edit_alias);

        Button cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton.setText(R.string.dm_cancel);
        confirmButton.setText(R.string.dm_confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Only the selector uses the pager; viewPager stays null otherwise, and only the selector
        // branch of onClick reads it.
        if (status.equals("DM_STATUS_SELECTOR")) initPager();
    }

    private void initPager() {
        viewPager = findViewById(R.id.dm_pager_devices);
        DeviceMappingContainerViewAdapter pagerAdapter = new DeviceMappingContainerViewAdapter(getContext());
        pagerAdapter.setDataManagement(dataManagement);
        // Tapping a page scrolls to it, so the confirm button acts on the page being shown.
        pagerAdapter.setOnItemSelectedListener((view, position) -> viewPager.setCurrentItem(position, true));
        viewPager.setAdapter(pagerAdapter);
        ((CircleIndicator) findViewById(R.id.indicator)).setViewPager(viewPager);
        // setCurrentItem keeps the page within the adapter's range.
        findViewById(R.id.dm_prev_arrow).setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true));
        findViewById(R.id.dm_next_arrow).setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog takes the service callbacks before updateStatus can start a scan, so no
        // discovery or connect event goes to the previous listener.
        beatSyncServiceManager.setServiceInterface(this);
        updateStatus(status);
    }

    private void updateStatus(String newStatus) {
        // Stored first, so callbacks set off by the calls below already see the new status.
        status = newStatus;
        LogHelper.log(false, logTag, "updateStatus", newStatus);

        switch (newStatus) {
            case "DM_STATUS_SELECTOR":
                showPanel(panels[0], R.string.dm_selector_title, R.string.beatlight_selector_message, true);
                break;
            // Any earlier link is dropped first, so the found stick reports a fresh DEVICE_CONNECTED.
            case "DM_STATUS_SEARCH":
                showPanel(panels[1], R.string.dm_search_title, R.string.dm_search_message, false);
                disconnectDevice();
                // Scans for a list of device types from the artist data rather than one address,
                // so an unregistered stick can be found.
                beatSyncServiceManager.startScanByDeviceList(dataManagement.getArtistDeviceInfo().getDevices("tripleS"));
                break;
            case "DM_STATUS_CONNECTOR":
                showPanel(panels[2], R.string.dm_connector_title, R.string.dm_connector_message, false);
                showDevice();
                colorView.setBackgroundColor(Color.WHITE);
                disconnectDevice();
                // Scans only for the chosen stick's stored address.
                beatSyncServiceManager.startScanByAddress(currentDevice.getDeviceAddress());
                break;
            case "DM_STATUS_CONNECTED":
                // setListener must have been called, since no branch checks the listener for null.
                listener.onConnected(currentDevice);
                dismiss();
                break;
            // The stick and the screen show the same random colour; the user confirms that they
            // match with the confirm button or the stick's button.
            case "DM_STATUS_CONFIRM":
                // nextInt(6) gives an index from 0 to 5; for example 2 picks BLUE.
                int color = confirmColors[new Random().nextInt(confirmColors.length)];
                showPanel(panels[2], R.string.dm_confirm_title, R.string.dm_confirm_message, true);
                showDevice();
                colorView.setBackgroundColor(color);
                // The colour's components are passed as green, red, blue; for MAGENTA (red 255,
                // green 0, blue 255) the call gets 0, 255, 255.
                beatSyncServiceManager.setLedColor(1, Color.green(color), Color.red(color), Color.blue(color), 0);
                break;
            // Registration completes when the stick's report arrives in onBeatlightInfo.
            case "DM_STATUS_CONFIRMED":
                // Hiding confirm blocks a second confirmation while the info request is pending;
                // the stick's button is ignored as well, because the status is no longer CONFIRM.
                confirmButton.setVisibility(View.GONE);
                beatSyncServiceManager.requestDeviceInfo();
                break;
            case "DM_STATUS_EDITOR":
                showPanel(null, R.string.beatlight_editor_title, R.string.beatlight_editor_message, true);
                showDevice();
                aliasEdit.setText(currentDevice.getDeviceAlias());
                break;
            case "DM_STATUS_DELETE":
                showPanel(null, R.string.beatlight_delete_title, R.string.beatlight_delete_message, true);
                showDevice();
                // Delete shows the device without the alias field.
                aliasEdit.setVisibility(View.GONE);
                break;
            // A colour the user does not recognise means another stick: search again.
            case "DM_STATUS_CONFIRM_CANCEL":
                // Going back to SEARCH drops the current link and starts a fresh scan.
                updateStatus("DM_STATUS_SEARCH");
                break;
            case "DM_STATUS_SEARCH_CANCEL":
            case "DM_STATUS_CONNECTOR_CANCEL":
            case "DM_STATUS_CONFIRMED_CANCEL":
                // Stops any scan still running and drops any link before the cancel is reported.
                beatSyncServiceManager.stopScan();
                disconnectDevice();
                listener.onCancel();
                cancel();
                break;
            // SELECTOR_CANCEL, EDITOR_CANCEL, DELETE_CANCEL
            default:
                // cancel rather than dismiss, so an OnCancelListener set on the dialog also runs.
                listener.onCancel();
                cancel();
                break;
        }
    }

    /**
     * Shows one panel of the mapping layout (none in the edit layout, which has no panels).
     */
    private void showPanel(View panel, int title, int message, boolean withConfirm) {
        // Every panel except the given one becomes INVISIBLE and keeps its space; with a null
        // panel, every non-null panel is hidden.
        for (View layout : panels) {
            if (layout != null) layout.setVisibility(layout == panel ? View.VISIBLE : View.INVISIBLE);
        }
        titleText.setText(title);
        messageText.setText(message);
        confirmButton.setVisibility(withConfirm ? View.VISIBLE : View.GONE);
    }

    private void showDevice() {
        String imageUrl = dataManagement.getDeviceAsset(currentDevice.getDeviceName(), 0);
        if (!imageUrl.equals(""))
            Glide.with(getContext()).load(imageUrl).placeholder(deviceImage.getDrawable()).into(deviceImage);
        deviceNameText.setText(currentDevice.getDeviceAlias().equals("") ? currentDevice.getDeviceName() : currentDevice.getDeviceAlias());
    }

    private void disconnectDevice() {
        if (beatSyncServiceManager.isConnected()) beatSyncServiceManager.disconnect();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancel) {
            // For example, CONNECTOR becomes CONNECTOR_CANCEL, which stops the scan; a status with
            // no cancel case of its own falls to the default branch.
            updateStatus(status + "_CANCEL");
            return;
        }
        // Statuses not listed here ignore the confirm button.
        switch (status) {
            // The last page is the "new device" slot.
            case "DM_STATUS_SELECTOR":
                int page = viewPager.getCurrentItem();
                // With three pages (two sticks and the slot), page 2 starts a search and page 0 or
                // 1 connects to that stick.
                if (page == dataManagement.getUserDeviceList().size() - 1) {
                    updateStatus("DM_STATUS_SEARCH");
                } else {
                    currentDevice = dataManagement.getUserDeviceList().get(page);
                    updateStatus("DM_STATUS_CONNECTOR");
                }
                break;
            case "DM_STATUS_CONFIRM":
                updateStatus("DM_STATUS_CONFIRMED");
                break;
            case "DM_STATUS_EDITOR":
                // The alias is written into the device object itself before the listener receives
                // it.
                currentDevice.setDeviceAlias(aliasEdit.getText().toString());
                listener.onEdited(currentDevice);
                dismiss();
                break;
            case "DM_STATUS_DELETE":
                listener.onDeleted(currentDevice);
                dismiss();
                break;
        }
    }

    @Override
    public void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus connectionStatus) {
        LogHelper.log(false, logTag, "onBeatSyncConnectionStatus", connectionStatus.toString());
        switch (connectionStatus) {
            case DEVICE_SCAN_DISCOVERED:
                // The dialog connects as soon as a scan reports a find, whichever status started
                // the scan.
                beatSyncServiceManager.connectDevice();
                break;
            case DEVICE_CONNECTED:
                // A known stick is finished once it connects; a new stick found by the search is
                // checked by colour first.
                if (status.equals("DM_STATUS_CONNECTOR")) {
                    updateStatus("DM_STATUS_CONNECTED");
                } else if (status.equals("DM_STATUS_SEARCH")) {
                    BluetoothDevice device = beatSyncServiceManager.getConnectedDevice();
                    // The new DeviceInfo holds only the Bluetooth name and address until
                    // onBeatlightInfo fills in the rest.
                    currentDevice = new DeviceInfo();
                    currentDevice.setDeviceName(device.getName());
                    currentDevice.setDeviceAddress(device.getAddress());
                    updateStatus("DM_STATUS_CONFIRM");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBeatSyncButtonStatus(BluetoothDevice device, int rssiValue, BeatSyncServiceManager.ButtonStatus buttonStatus) {
        LogHelper.log(false, logTag, "onBeatSyncButtonStatus", buttonStatus.toString());
        // Pressing the stick's own button confirms the colour, just like the confirm button.
        if (status.equals("DM_STATUS_CONFIRM") && buttonStatus == BeatSyncServiceManager.ButtonStatus.BUTTON_PUSH) {
            updateStatus("DM_STATUS_CONFIRMED");
        }
    }

    @Override
    public void onBeatlightInfo(BluetoothDevice device, BeatlightInfo beatlightInfo) {
        LogHelper.log(false, logTag, "onBeatlightInfo", beatlightInfo.getDeviceAddress());
        // Only a report that arrives after confirmation completes registration; reports at any
        // other time are only logged.
        if (status.equals("DM_STATUS_CONFIRMED")) {
            currentDevice.setBatteryLevel(beatlightInfo.getBatteryLevel());
            currentDevice.setManufactureName(beatlightInfo.getManufactureName());
            currentDevice.setModelName(beatlightInfo.getModelName());
            currentDevice.setSerialNumber(beatlightInfo.getSerialNumber());
            currentDevice.setFirmwareRevision(beatlightInfo.getFirmwareRevision());
            currentDevice.setHardwareRevision(beatlightInfo.getHardwareRevision());
            currentDevice.setSoftwareRevision(beatlightInfo.getSoftwareRevision());
            listener.onRegistered(currentDevice);
            dismiss();
        }
    }

    @Override
    public void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus syncPlayerStatus) {
    }

    @Override
    public void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus errorStatus) {
        // Errors are only logged; the status does not change, so the user leaves through the
        // cancel button.
        LogHelper.log(false, logTag, "onBeatSyncErrorStatus", errorStatus.toString());
    }
}
