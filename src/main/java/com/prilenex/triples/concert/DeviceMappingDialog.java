/*
 * Walks the user through pairing a light device with the selected ticket, one screen at a time,
 * driven by a single status string. onCreate inflates the layout and looks up every view; onStart
 * then replays the status passed to the constructor through updateStatus. updateStatus is a state
 * machine whose steps show a panel through updateLayout, start or stop Bluetooth scans through the
 * shared service manager, and end the dialog through the listener. Service callbacks (scan start,
 * discovery, connection, device details, stick button presses) and the two buttons move the status
 * forward. The last step schedules the ticket's mapping writes on a Handler and reports the device
 * to the listener.
 */
package com.prilenex.triples.concert;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.adapter.DeviceMappingContainerViewAdapter;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.TicketInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import me.relex.circleindicator.CircleIndicator;

/**
 * Acts as the service manager's callback target, the click handler for both buttons and the pager
 * adapter's selection listener, so the events from all three sources meet in this one object.
 */
public class DeviceMappingDialog extends Dialog implements BeatSyncServiceInterface, View.OnClickListener, DeviceMappingContainerViewAdapter.OnItemSelectedInterface {
    private Context context;
    private final String logTag = "DeviceMappingDialog";
    /**
     * Indexes 0 to 5 line up with the channel switch in startDeviceConfirmEffect, so the swatch on
     * screen and the stick's LED show the same color for one colorIndex.
     */
    private static final String[] colorPalette = new String[]{"#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF"};

    /**
     * Current step name. It is compared by string equality in onClick, onBeatSyncButtonStatus and
     * onBeatSyncConnectionStatus, so those handlers act only in the steps they name.
     */
    private String status ;

    private AnimationDrawable blinkAnimation;
    /**
     * Called without a null check on every cancel path, on finish and on disconnect, so
     * setListener must run before the dialog can reach any of those steps.
     */
    public DeviceMappingDialog.DeviceMappingDialogListener listener;

    private LinearLayout selectorLayout;
    private LinearLayout searchLayout;
    private LinearLayout connectorLayout;
    private LinearLayout mappingLayout;

    private ImageView backgroundImage;
    private ImageView deviceImage;
    private ImageView colorView;
    private TextView deviceNameText;

    private TextView titleText;
    private TextView messageText;

    private ImageView searchImage;
    private ImageView mappingImage;

    private ProgressBar progressBar;
    private Button cancelButton;
    private Button confirmButton;
    ViewPager viewPager;
    DeviceMappingContainerViewAdapter pagerAdapter;
    CircleIndicator pageIndicator;
    private ImageView previousArrow;
    private ImageView nextArrow;
    /**
     * Written by pickRandomColor and read both by getColorHex for the on-screen swatch and by the
     * delayed LED runnable.
     */
    private int colorIndex = 0;
    /**
     * Always a copy made by copyDeviceInfo, so the setters used by updateDeviceInfo and
     * onBeatlightInfo change this object and leave the DataManagement entries as they are.
     */
    private DeviceInfo currentDevice;

    /**
     * Spacing in milliseconds between mapping writes: write i is posted at delay*(i+1), and the
     * closing write is posted one step after the last one.
     */
    private final int delay = 500;
    // Holds the pending mapping writes, so a cancel can drop them.
    private final Handler mappingHandler = new Handler();

    /**
     * Size of the user device list when the dialog is built. It bounds the next arrow and marks
     * the last pager page as the one that starts a new search.
     */
    int deviceCount = 0;
    /**
     * Page that is showing now. It starts at 0 and is updated only by onPageSelected.
     */
    int deviceIndex = 0;
    private Boolean ready = false;
    boolean dismissOnDisconnect = false;
    /**
     * Last result of checkMappingChanged. It stays false until both firmware revisions are known,
     * and it picks which closing command the mapping sends.
     */
    boolean mappingChanged = false;

    /**
     * Picks the starting device from the status. CONNECTOR and unknown statuses take the master
     * device, SEARCH takes the last user device and SELECTOR takes the first. SEARCH and SELECTOR
     * need a non-empty user list, because get throws on an empty one. The BeatSyncServiceManager
     * argument is not used here.
     */
    public DeviceMappingDialog(Context context, String status, BeatSyncServiceManager bsm, DataManagement dm) {
        super(context);
        this.context = context;
        this.status = status;

        this.deviceCount = dm.getUserDeviceList().size();
        this.currentDevice = new DeviceInfo();

        switch (status) {
            case "DM_STATUS_CONNECTOR": {
                this.currentDevice = copyDeviceInfo(dm.getMasterDeviceInfo());
                break;
            }
            case "DM_STATUS_SEARCH": {
                // With three user devices this reads index 2, the same page that onClick treats as
                // the search entry.
                this.currentDevice = copyDeviceInfo(dm.getUserDeviceList().get(deviceCount-1));
                break;
            }
            case "DM_STATUS_SELECTOR": {
                this.currentDevice = copyDeviceInfo(dm.getUserDeviceList().get(0));
                break;
            }
            default: {
                this.currentDevice = copyDeviceInfo(dm.getMasterDeviceInfo());
                break;
            }
        }
        LogHelper.log(false, logTag, "DeviceConnectionDialog", "idx"+this.deviceIndex+" "+"size"+this.deviceCount);
    }

    /**
     * Like every init method here, it finds views in the layout set by onCreate, so it must run
     * after setContentView or the lookups return null.
     */
    private void initConnectorViews() {
        this.connectorLayout = this.findViewById(2131296734);

        this.deviceImage = this.findViewById(2131296608);
        this.colorView = this.findViewById(2131296607);

        this.deviceNameText = this.findViewById(2131297082);
    }

    private void initSearchViews() {
        this.searchLayout = this.findViewById(2131296736);

        this.searchImage = this.findViewById(2131296610);
        // Loads the search image once at startup; updateLayout loads it again each time the SEARCH
        // panel is shown.
        this.loadImageResource(2131231260, this.searchImage);
    }

    private void initPager() {
        this.selectorLayout = this.findViewById(2131296737);

        // The adapter reads the device list from the global DataManagement, the same list that
        // onPageSelected later indexes by page.
        this.pagerAdapter = new DeviceMappingContainerViewAdapter(this.context);
        this.pagerAdapter.setDataManagement(MainApplication.dataManagement);
        this.pagerAdapter.setOnItemSelectedListener(this);

        this.viewPager = this.findViewById(2131297240);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.pageIndicator = this.findViewById(2131296432);

        this.previousArrow = this.findViewById(2131296611);
        this.nextArrow = this.findViewById(2131296612);
    }

    private void initMessageText() {
        this.messageText = this.findViewById(2131297086);
        this.messageText.setText(2131886264);
    }

    private void initTitleViews() {
        this.titleText = this.findViewById(2131297177);
        this.backgroundImage = this.findViewById(2131296707);

        this.titleText.setText(2131886265);
    }

    /**
     * Copies eleven fields one by one into a new DeviceInfo. Any other DeviceInfo field keeps the
     * value a fresh object gets.
     */
    private DeviceInfo copyDeviceInfo(DeviceInfo source) {
        DeviceInfo copy=new DeviceInfo();
        copy.setDeviceName(source.getDeviceName());
        copy.setDeviceAddress(source.getDeviceAddress());
        copy.setDeviceAlias(source.getDeviceAlias());
        copy.setDeviceId(source.getDeviceId());
        copy.setBatteryLevel(source.getBatteryLevel());
        copy.setManufactureName(source.getManufactureName());
        copy.setModelName(source.getModelName());
        copy.setSerialNumber(source.getSerialNumber());
        copy.setFirmwareRevision(source.getFirmwareRevision());
        copy.setHardwareRevision(source.getHardwareRevision());
        copy.setSoftwareRevision(source.getSoftwareRevision());
        return copy;
    }

    /**
     * nextInt(5) returns 0 to 4, so each pick selects one of the first five palette entries.
     */
    private void pickRandomColor() {
        Random rand = new Random();
        this.colorIndex = rand.nextInt(5);
    }

    private String getStatus() {
        return this.status;
    }

    /**
     * Maps colorIndex to a palette entry, for example 3 gives "#FFFF00". An index outside 0 to 5
     * returns the fallback literal.
     */
    private String getColorHex() {
        String colorHex = "00FF00";
        if (this.colorIndex >= 0 && this.colorIndex <= 5) {
            colorHex = colorPalette[this.colorIndex];
        }

        return colorHex;
    }

    private int getColorIndex() {
        return this.colorIndex;
    }

    /**
     * Null-safe registration. onStart registers again through the same manager without this check.
     */
    private void registerService(BeatSyncServiceInterface bssi) {
        BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
        if (bsm != null) {
            bsm.setServiceInterface(bssi);
        }
    }

    /**
     * The alias is set to the address, so the confirm screen's name text shows the address of the
     * device just found. requestDeviceInfo asks the service for details, and onBeatlightInfo is
     * the callback that copies such details into currentDevice.
     */
    private void updateDeviceInfo(String deviceName, String deviceAddress) {
        this.currentDevice.setDeviceName(deviceName);
        this.currentDevice.setDeviceAddress(deviceAddress);

        this.currentDevice.setDeviceAlias(deviceAddress);

        MainApplication.beatSyncServiceManager.requestDeviceInfo();
    }

    /**
     * Skips the load when the context or the target view is null, so the view keeps whatever it
     * showed before.
     */
    private void loadImageResource(Integer imageResource, ImageView imageView) {
        if (this.context != null && imageView != null) {
            Glide.with(this.context).load(imageResource).into(imageView);
        }
    }

    /**
     * An empty URL skips the load and leaves the previous image in place.
     */
    private void loadImageUrl(String imageUrl, ImageView imageView) {
        if (this.context != null && imageView != null && !imageUrl.equals("")) {
            Glide.with(this.context).load(imageUrl).into(imageView);
        }
    }

    private void updateStatus(String newStatus) {
        // onStart clears the status the constructor stored before passing it in, so this check
        // lets the constructor's starting screen through.
        if (!newStatus.equals(this.status)) {
            // The new status is stored before the switch, so nested calls compare against it. For
            // example, SEARCH_FOUND is stored and then updateStatus("DM_STATUS_CONFIRM") runs as a
            // real change.
            this.status = newStatus;
            LogHelper.log(false, logTag, "updateProcess", newStatus);

            switch(newStatus) {
                case "DM_STATUS_SELECTOR_CANCEL":
                    // Every cancel branch tells the listener first and then cancels the dialog.
                    // The SEARCH and CONNECTOR variants also stop the scan, and CONNECTOR drops
                    // the link.
                    listener.onCancel();
                    cancel();
                    break;
                case "DM_STATUS_SELECTOR":
                    updateLayout("DM_STATUS_SELECTOR");
                    break;
                case "DM_STATUS_SEARCH":
                    updateLayout("DM_STATUS_SEARCH");
                    // Drops any current link before scanning, so the service can connect to
                    // whatever device the artist-list scan finds.
                    disconnectDevice();
                    startDeviceSearchByArtist("tripleS");
                    break;
                case "DM_STATUS_SEARCH_CANCEL":
                    stopDeviceSearch();
                    listener.onCancel();
                    cancel();
                    break;
                case "DM_STATUS_CONNECTOR":
                    updateLayout("DM_STATUS_CONNECTOR");
                    disconnectDevice();
                    // Scans only for the address of the device chosen in the pager; discovery and
                    // connection then arrive through onBeatSyncConnectionStatus.
                    startDeviceSearchByAddress(currentDevice.getDeviceAddress());
                    break;
                case "DM_STATUS_CONNECTOR_CANCEL":
                    stopDeviceSearch();
                    disconnectDevice();
                    listener.onCancel();
                    cancel();
                    break;
                case "DM_STATUS_CONFIRM":
                    // No layout change happens here. The delayed runnable in
                    // startDeviceConfirmEffect shows the CONFIRM panel after 1500 ms, and only
                    // when the service is connected.
                    startDeviceConfirmEffect();
                    break;
                case "DM_STATUS_CONFIRM_CANCEL":
                    // Returns to SEARCH, which disconnects and scans again. Because status now
                    // holds CONFIRM_CANCEL, the nested call is not ignored.
                    updateStatus("DM_STATUS_SEARCH");
                    break;
                case "DM_STATUS_MAPPING":
                    updateLayout("DM_STATUS_MAPPING");
                    // Maps the selected ticket's data onto the connected stick; the progress bar
                    // on the MAPPING panel follows the writes.
                    startDeviceMapping(MainApplication.dataManagement.getSelectedTicket());
                    break;
                case "DM_STATUS_MAPPING_FINISH":
                    updateLayout("DM_STATUS_MAPPING_FINISH");
                    // Copies the stored alias of the list entry whose address matches. If several
                    // match, the last one wins; if none matches, such as a newly found device, the
                    // alias stays as updateDeviceInfo set it.
                    for (int i = 0; i < MainApplication.dataManagement.getUserDeviceList().size(); i++) {
                        if (MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress().equals(currentDevice.getDeviceAddress())) {
                            currentDevice.setDeviceAlias(MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAlias());
                        }
                    }
                    // The listener receives this dialog's copy before the dialog is dismissed.
                    listener.onMappingFinished(currentDevice);
                    dismiss();
                    break;
                case "DM_STATUS_MAPPING_SUCCESS":
                    dismiss();
                    break;
                case "DM_STATUS_MAPPING_FAIL":
                    // The pending writes are dropped, so none reaches the stick or reports a
                    // finished mapping after the cancel.
                    mappingHandler.removeCallbacksAndMessages(null);
                    listener.onCancel();
                    cancel();
                    break;
                case "DM_STATUS_CONFIRMED":
                    updateStatus("DM_STATUS_MAPPING");
                    break;
                case "DM_STATUS_CONNECTED":
                    // This throws if the firmware revision is still null, because it is read
                    // before requestDeviceInfo is called just below.
                    LogHelper.log(false, logTag, "FIRMWARE", currentDevice.getFirmwareRevision().toString());
                    MainApplication.beatSyncServiceManager.requestDeviceInfo();

                    // The CONNECTOR path goes straight to mapping and skips the color confirmation
                    // that the SEARCH path uses.
                    updateStatus("DM_STATUS_MAPPING");
                    break;
                case "DM_STATUS_SEARCH_FOUND":
                    updateStatus("DM_STATUS_CONFIRM");
                    break;
                // Any unlisted status, for example an unknown value handed to the constructor,
                // shows the selector and is stored as SELECTOR.
                default:
                    updateLayout("DM_STATUS_SELECTOR");
                    this.status = "DM_STATUS_SELECTOR";
                    break;
            }
            // Logs status after the switch; nested calls such as SEARCH_FOUND to CONFIRM may
            // already have replaced it.
            LogHelper.log(false, logTag, "UpdateProcess", status);
        }
    }

    /**
     * Hides all four panels and then shows one of them. CONFIRM and MAPPING_FINISH reuse the
     * connector panel. A status with no case leaves every panel hidden and the texts unchanged.
     * All views must already be initialised by initViews.
     */
    private void updateLayout(String newStatus) {
        this.selectorLayout.setVisibility(View.INVISIBLE);
        this.searchLayout.setVisibility(View.INVISIBLE);
        this.connectorLayout.setVisibility(View.INVISIBLE);
        this.mappingLayout.setVisibility(View.INVISIBLE);

        switch(newStatus) {
            case "DM_STATUS_SELECTOR": {
                this.selectorLayout.setVisibility(View.VISIBLE);

                this.titleText.setText(2131886265);
                this.messageText.setText(2131886264);

                this.cancelButton.setVisibility(View.VISIBLE);
                this.confirmButton.setVisibility(View.VISIBLE);
                break;
            }
            case "DM_STATUS_SEARCH": {
                this.searchLayout.setVisibility(View.VISIBLE);

                this.titleText.setText(2131886263);
                this.messageText.setText(2131886262);

                this.loadImageResource(2131231260, this.searchImage);

                this.cancelButton.setVisibility(View.VISIBLE);
                this.confirmButton.setVisibility(View.GONE);
                break;
            }
            case "DM_STATUS_CONNECTOR": {
                this.connectorLayout.setVisibility(View.VISIBLE);

                this.titleText.setText(2131886257);
                this.messageText.setText(2131886256);

                String deviceImageUrl = MainApplication.dataManagement.getDeviceAsset(currentDevice.getDeviceName(),0);
                this.loadImageUrl(deviceImageUrl, this.deviceImage);

                this.deviceNameText.setText(currentDevice.getDeviceAlias());
                // A plain color background replaces any blink drawable that startBlinkAnimation
                // installed.
                this.colorView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                this.cancelButton.setVisibility(View.VISIBLE);
                this.confirmButton.setVisibility(View.GONE);
                break;
            }
            case "DM_STATUS_CONFIRM": {
                LogHelper.log(false, logTag, "updateUI", "["+currentDevice.getDeviceName()+"]");
                this.connectorLayout.setVisibility(View.VISIBLE);

                this.titleText.setText(2131886255);
                this.messageText.setText(2131886254);

                String deviceImageUrl = MainApplication.dataManagement.getDeviceAsset(currentDevice.getDeviceName(),0);
                this.loadImageUrl(deviceImageUrl, this.deviceImage);

                this.deviceNameText.setText(currentDevice.getDeviceAlias());
                // Shows the same colorIndex that the delayed runnable sends to the LED.
                this.colorView.setBackgroundColor(Color.parseColor(getColorHex()));

                this.cancelButton.setVisibility(View.VISIBLE);
                this.confirmButton.setVisibility(View.VISIBLE);
                break;
            }
            case "DM_STATUS_MAPPING": {
                this.mappingLayout.setVisibility(View.VISIBLE);

                this.titleText.setText(2131886261);
                this.messageText.setText(2131886259);

                String deviceImageUrl = MainApplication.dataManagement.getDeviceAsset(currentDevice.getDeviceName(),0);
                this.loadImageUrl(deviceImageUrl, this.deviceImage);

                this.deviceNameText.setText(currentDevice.getDeviceAlias());
                this.colorView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                this.cancelButton.setVisibility(View.VISIBLE);
                this.confirmButton.setVisibility(View.VISIBLE);
                break;
            }
            case "DM_STATUS_MAPPING_FINISH": {
                this.connectorLayout.setVisibility(View.VISIBLE);

                this.titleText.setText(2131886261);
                this.messageText.setText(2131886260);

                String deviceImageUrl = MainApplication.dataManagement.getDeviceAsset(currentDevice.getDeviceName(),0);
                this.loadImageUrl(deviceImageUrl, this.deviceImage);

                this.deviceNameText.setText(currentDevice.getDeviceAlias());
                this.colorView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                this.cancelButton.setVisibility(View.GONE);
                this.confirmButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * The cast requires the resource to be an AnimationDrawable. Frames fade in over 10 ms and out
     * over 500 ms.
     */
    private void startBlinkAnimation() {
        this.colorView.setBackgroundResource(2131230988);
        this.blinkAnimation = (AnimationDrawable)this.colorView.getBackground();
        this.blinkAnimation.setEnterFadeDuration(10);
        this.blinkAnimation.setExitFadeDuration(500);
        this.blinkAnimation.start();
    }

    /**
     * Does nothing until an animation has been started; afterwards it stops it and sets the swatch
     * back to white.
     */
    private void stopBlinkAnimation() {
        if (this.blinkAnimation != null) {
            this.blinkAnimation.stop();
            this.colorView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Picks a color at once, then posts the screen change and the LED command 1500 ms later if the
     * service is connected at call time. If it is not, status is CONFIRM but no CONFIRM panel or
     * LED change follows.
     */
    private void startDeviceConfirmEffect() {
            LogHelper.log(false, logTag, "StartDeviceConfirmEffect", "[1]");
            pickRandomColor();

            BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
            if (bsm != null) {
                LogHelper.log(false, logTag, "StartDeviceConfirmEffect", "[2]");
                if (bsm.isConnected()) {
                    // Posted on a new Handler rather than on mappingHandler, so removing
                    // mappingHandler callbacks does not affect this runnable.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            LogHelper.log(false, logTag, "StartDeviceConfirmEffect", "[3] : ");
                            int color_red = 0;
                            int color_green = 0;
                            int color_blue = 0;

                            // The channels match the colorPalette entry that getColorHex shows
                            // for the same index; setLedColor takes them as green, red, blue.
                            switch(getColorIndex()) {
                                case 0:
                                    color_red = 255;
                                    break;
                                case 1:
                                    color_green = 255;
                                    break;
                                case 2:
                                    color_blue = 255;
                                    break;
                                case 3:
                                    color_red = 255;
                                    color_green = 255;
                                    break;
                                case 4:
                                    color_red = 255;
                                    color_blue = 255;
                                    break;
                                case 5:
                                    color_green = 255;
                                    color_blue = 255;
                                    break;
                                default:
                                    color_red = 255;
                                    break;
                            }

                            updateLayout("DM_STATUS_CONFIRM");
                            // Example: colorIndex 4 sets red and blue to 255, so the call becomes
                            // setLedColor(1, 0, 255, 255, 0).
                            MainApplication.beatSyncServiceManager.setLedColor(1, color_green, color_red, color_blue, 0);
                        }
                    }, 1500);
                }
            }
    }

    /**
     * Called when a scan reports a discovered device; the service connects without a device being
     * passed in.
     */
    private void connectDevice() {
        BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
        if (bsm != null) {
            bsm.connectDevice();
        }
    }

    /**
     * Disconnects only a live link, so it can be called on paths where no device is connected.
     */
    private void disconnectDevice() {
        BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
        if (bsm != null) {
            if (bsm.isConnected()) {
                bsm.disconnect();
            }
        }
    }

    /**
     * Schedules one write per mapping entry and then a closing write. Example: four entries are
     * written at 500, 1000, 1500 and 2000 ms with progress 25, 50, 75 and 100, and the closing
     * write runs at 2500 ms. An empty list schedules only the closing write at 500 ms, and the bar
     * stays at 0.
     */
    private void startDeviceMapping(TicketInfo ti) {
        int data_size = ti.getMappingInfo().getDataList().size();
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < data_size; i++) {
            // A per-iteration copy that the anonymous Runnable can capture, because the loop
            // variable itself changes.
            int index = i;
            String data = ti.getMappingInfo().getDataList().get(index);
            // Computed when the write is scheduled and truncated by the int cast, so three entries
            // give 33, 66 and 100.
            int progress = (int)(((double)(index+1)/(double)data_size) * 100);
            mappingHandler.postDelayed(new Runnable() {
                public void run() {
                    LogHelper.log(false, logTag, "StartDeviceMapping", "DATA["+index+"]["+data+"]["+progress+"]");

                    BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
                    if (bsm != null) {
                        if (bsm.isConnected()) {
                            // A write is skipped when the link is down, but the bar still advances
                            // and the closing runnable still runs.
                            bsm.sendCommand(data);
                        }
                    }

                    progressBar.setProgress(progress);
                }
            }, delay*(index+1));
        }

        mappingHandler.postDelayed(new Runnable() {
            public void run() {
                // isMappingChanged is read when this runs, so a revision that onBeatlightInfo
                // reports during the writes still changes the choice.
                if (isMappingChanged()) {
                    MainApplication.beatSyncServiceManager.sendCommand("0200000000000000000000000000320000000000");
                } else {
                    MainApplication.beatSyncServiceManager.sendCommand("0F000000000000000000424C45474F4F44425945");
                }

                LogHelper.log(false, logTag, "StartDeviceMapping", "FINISHED");

                // MAPPING_FINISH looks up the stored alias, reports to the listener and dismisses
                // the dialog.
                updateStatus("DM_STATUS_MAPPING_FINISH");
            }
        }, delay*(data_size+1));
    }

    private void startDeviceSearchByAddress(String deviceAddress) {
        BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
        if (bsm != null) {
            bsm.startScanByAddress(deviceAddress);
            // Logs currentDevice's address, which is the value updateStatus passes in at the only
            // call site.
            LogHelper.log(false, logTag, "StartDeviceSearchByAddress", "[" + currentDevice.getDeviceAddress() + "]");
        }
    }

    /**
     * Scans for the device names the artist info lists. A null DataManagement or an empty list
     * starts no scan, so the search screen stays open until the user cancels.
     */
    private void startDeviceSearchByArtist(String artist) {
        BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
        if (bsm != null) {
            LogHelper.log(false, logTag, "StartDeviceSearchByArtist", "Start");
            List<String> artistDevices = new ArrayList<String>();
            if (MainApplication.dataManagement != null) {
                artistDevices = MainApplication.dataManagement.getArtistDeviceInfo().getDevices(artist);
                if (artistDevices.size() > 0) {
                    bsm.startScanByDeviceList(artistDevices);
                    LogHelper.log(false, logTag, "StartDeviceSearchByArtist", "artistDevices : (" + artistDevices + ")");
                }
            }
        }
    }

    /**
     * Null-safe stop, called only on cancel paths.
     */
    private void stopDeviceSearch() {
        BeatSyncServiceManager bsm = MainApplication.beatSyncServiceManager;
        if (bsm != null) {
            bsm.stopScan();
        }
    }


    /**
     * Finds every view and then sets the panel visibility to match SELECTOR. onStart's
     * updateStatus then switches to the real starting panel.
     */
    private void initViews() {
        this.initTitleViews();
        this.initMessageText();
        this.initButtons();
        this.initPager();
        this.initSearchViews();
        this.initConnectorViews();
        this.initMappingViews();

        this.selectorLayout.setVisibility(View.VISIBLE);
        this.searchLayout.setVisibility(View.INVISIBLE);
        this.connectorLayout.setVisibility(View.INVISIBLE);
        this.mappingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Both buttons share onClick, which tells them apart by view id.
     */
    private void initButtons() {
        this.cancelButton = this.findViewById(2131296393);
        this.confirmButton = this.findViewById(2131296394);

        this.cancelButton.setText(2131886154);
        this.confirmButton.setText(2131886156);

        this.cancelButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
    }

    /**
     * The progress bar found here is the one startDeviceMapping resets and advances.
     */
    private void initMappingViews() {
        this.mappingLayout = this.findViewById(2131296733);

        this.mappingImage = this.findViewById(2131296609);
        this.loadImageResource(2131231259, mappingImage);

        this.progressBar = this.findViewById(2131297040);
    }

    public boolean isMappingChanged() {
        return mappingChanged;
    }

    public void setListener(DeviceMappingDialog.DeviceMappingDialogListener listener) {
        this.listener = listener;
    }

    /**
     * onMappingFinished is called only from MAPPING_FINISH. onCancel is called from every cancel
     * step, from MAPPING_FAIL and from a disconnect while dismissOnDisconnect is set.
     */
    public interface DeviceMappingDialogListener {
        void onMappingFinished(DeviceInfo currentDevice);
        void onCancel();
    }

    /**
     * Only logs the selection; deviceIndex and currentDevice follow the pager through
     * onPageSelected.
     */
    @Override
    public void onItemSelected(View view, int position) {
        LogHelper.log(false, logTag, "onItemSelected", "Pos"+position);
    }

    @Override
    public void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus syncPlayerStatus) {
        LogHelper.log(false, logTag, "onBeatSyncPlayerStatus", syncPlayerStatus.toString());
    }

    /**
     * Overwrites the reported fields of currentDevice but keeps its alias and id. The device is
     * saved only when checkMappingChanged finds a known firmware revision that differs from the
     * latest one.
     */
    @Override
    public void onBeatlightInfo(BluetoothDevice bluetoothDevice, BeatlightInfo beatlightInfo) {
        LogHelper.log(false, logTag, "beatlightInfo", "deviceName : " + beatlightInfo.getDeviceName() + " deviceAddress : " + beatlightInfo.getDeviceAddress() + " batteryLevel : " + beatlightInfo.getBatteryLevel()
                + " manufactureName : " + beatlightInfo.getManufactureName() + " modelName : " + beatlightInfo.getModelName() + " serialNumber : " + beatlightInfo.getSerialNumber()
                + " firmwareRevision : " + beatlightInfo.getFirmwareRevision() + " hardwareRevision : " + beatlightInfo.getHardwareRevision() + " softwareRevision : " + beatlightInfo.getSoftwareRevision() + " ");

        this.currentDevice.setDeviceName(beatlightInfo.getDeviceName());
        this.currentDevice.setDeviceAddress(beatlightInfo.getDeviceAddress());
        this.currentDevice.setBatteryLevel(beatlightInfo.getBatteryLevel());
        this.currentDevice.setManufactureName(beatlightInfo.getManufactureName());
        this.currentDevice.setModelName(beatlightInfo.getModelName());
        this.currentDevice.setSerialNumber(beatlightInfo.getSerialNumber());
        this.currentDevice.setFirmwareRevision(beatlightInfo.getFirmwareRevision());
        this.currentDevice.setHardwareRevision(beatlightInfo.getHardwareRevision());
        this.currentDevice.setSoftwareRevision(beatlightInfo.getSoftwareRevision());

        if (checkMappingChanged(this.currentDevice)) {
            MainApplication.dataManagement.saveDeviceInfo(this.currentDevice);
        }
    }

    /**
     * In CONFIRM, a BUTTON_PUSH on button 1 starts mapping, the same step the confirm button
     * triggers. Other buttons, states and steps are only logged.
     */
    @Override
    public void onBeatSyncButtonStatus(BluetoothDevice bluetoothDevice, int i, BeatSyncServiceManager.ButtonStatus buttonStatus) {
        String buttonStateName = buttonStatus.toString();

        LogHelper.log(false, logTag, "onButtonStateChanged", buttonStateName);

        if (this.getStatus().equals("DM_STATUS_CONFIRM")) {
            if (buttonStateName.equals("BUTTON_PUSH")) {
                if (i == 1) {
                    updateStatus("DM_STATUS_MAPPING");
                }
            }
        }
    }

    /**
     * Cancel maps each step to its cancel variant; steps with no case, such as MAPPING_FINISH,
     * ignore the press. Confirm on SELECTOR checks the page: with three devices, page 2 starts a
     * new search and pages 0 and 1 connect to the chosen device. Confirm during MAPPING dismisses
     * the dialog without reporting to the listener.
     */
    @Override
    public void onClick(View view) {
        String currentStatus;
        switch (view.getId()) {
            case 2131296393:
                currentStatus = getStatus(); // cancel
                switch (currentStatus) {
                    case "DM_STATUS_SELECTOR":
                        updateStatus("DM_STATUS_SELECTOR_CANCEL");
                        break;
                    case "DM_STATUS_SEARCH":
                        updateStatus("DM_STATUS_SEARCH_CANCEL");
                        break;
                    case "DM_STATUS_CONNECTOR":
                        updateStatus("DM_STATUS_CONNECTOR_CANCEL");
                        break;
                    case "DM_STATUS_CONFIRM":
                        updateStatus("DM_STATUS_CONFIRM_CANCEL");
                        break;
                    case "DM_STATUS_MAPPING":
                        updateStatus("DM_STATUS_MAPPING_FAIL");
                        break;
                }
                break;
            case 2131296394:
                currentStatus = getStatus(); // confirm
                LogHelper.log(false, logTag, "onClick", "positive : status" + status + "idx"+this.deviceIndex+" "+"size"+this.deviceCount);
                switch (currentStatus) {
                    case "DM_STATUS_SELECTOR":
                        if (deviceIndex == deviceCount-1) {
                            updateStatus("DM_STATUS_SEARCH");
                        } else {
                            updateStatus("DM_STATUS_CONNECTOR");
                        }
                        break;
                    case "DM_STATUS_CONFIRM":
                        updateStatus("DM_STATUS_MAPPING");
                        break;
                    case "DM_STATUS_MAPPING":
                        updateStatus("DM_STATUS_MAPPING_SUCCESS");
                        break;
                }
                break;
        }
    }

    /**
     * Not cancelable, so the dialog ends only through the cancel, finish and success steps.
     * requireNonNull throws if the dialog has no window. registerService runs before initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(false, logTag, "onCreate", "");
        super.onCreate(savedInstanceState);
        this.setContentView(2131492974);
        this.setCancelable(false);

        Window window = this.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        this.registerService(this);
        this.initViews();
    }

    /**
     * Registers again without a null check, so MainApplication.beatSyncServiceManager must exist.
     * Status is cleared so that updateStatus does not ignore the starting status, then the pager
     * and arrows are wired.
     */
    @Override
    public void onStart() {
        LogHelper.log(false, logTag, "onStart", "");
        super.onStart();

        MainApplication.beatSyncServiceManager.setServiceInterface(this);
        String startStatus = status;
        status = "";
        updateStatus(startStatus);

        if (this.viewPager != null) {
            this.pageIndicator.setViewPager(this.viewPager);

            // Requires at least one image URL, because get(0) throws on an empty list.
            String imageUrl = MainApplication.dataManagement.getImageInfo().getImageUrls().get(0);

            this.loadImageUrl(imageUrl, this.backgroundImage);
            this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
                    LogHelper.log(false, logTag, "onPageScrolled", "Pos"+pos);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    LogHelper.log(false, logTag, "onPageScrollStateChanged", "state"+state);
                }

                @Override
                public void onPageSelected(int pos) {
                    LogHelper.log(false, logTag, "onPageSelected", "Pos" + pos);
                    // Replaces currentDevice with a fresh copy of the page's device, which drops
                    // any details onBeatlightInfo wrote into the previous copy.
                    deviceIndex = pos;
                    currentDevice = copyDeviceInfo(MainApplication.dataManagement.getUserDeviceList().get(deviceIndex));
                }
            });

            this.previousArrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The arrows stop at page 0 and at page deviceCount - 1.
                    if (deviceIndex != 0) {
                        viewPager.setCurrentItem(deviceIndex - 1, true);
                    }
                }
            });

            this.nextArrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (deviceIndex < deviceCount-1)
                        viewPager.setCurrentItem(deviceIndex + 1, true);
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Nothing is unregistered here, so the service manager keeps this dialog as its callback
        // target.
        super.onStop();
    }

    @Override
    public void onFirmwareRevision(String firmwareRevision) {

    }

    @Override
    public void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus errorStatus) {
        LogHelper.log(false, logTag, "onBeatSyncErrorStatus", errorStatus.toString());
    }

    @Override
    public void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus connectionStatus) {
        LogHelper.log(false, logTag, "onBeatSyncConnectionStatus", connectionStatus.toString());
        // SCAN_START starts the blink and DISCOVERED connects. CONNECTED has an effect only in
        // CONNECTOR, where it stops the blink and moves to mapping, or in SEARCH, where it records
        // the scanned device and moves to CONFIRM. In any other step a connection is only logged.
        switch (connectionStatus) {
            case DEVICE_SCAN_START:
                this.startBlinkAnimation();
                break;
            case DEVICE_SCAN_DISCOVERED:
                LogHelper.log(false, logTag, "DEVICE_SCAN_DISCOVERED", MainApplication.beatSyncServiceManager.getScannedDevice().getAddress());
                connectDevice();
                break;
            case DEVICE_CONNECTED:
                LogHelper.log(false, logTag, "DEVICE_CONNECTED", MainApplication.beatSyncServiceManager.getConnectedDevice().getAddress());
                if (this.status.equals("DM_STATUS_CONNECTOR")) {
                    this.stopBlinkAnimation();
                    updateStatus("DM_STATUS_CONNECTED");
                } else if (this.status.equals("DM_STATUS_SEARCH")) {
                    updateDeviceInfo(MainApplication.beatSyncServiceManager.getScannedDevice().getName(), MainApplication.beatSyncServiceManager.getScannedDevice().getAddress());
                    updateStatus("DM_STATUS_SEARCH_FOUND");
                }
                break;
            case DEVICE_DISCONNECTED:
                // A disconnect ends the dialog only while dismissOnDisconnect is true.
                if (dismissOnDisconnect) {
                    listener.onCancel();
                    cancel();
                }
            break;
        }
    }

    /**
     * Compares the device's firmware revision with the latest known revision. The result is
     * updated only when both are non-empty, so otherwise the previous result is returned. The
     * result chooses the closing mapping write and whether device info is saved.
     */
    public boolean checkMappingChanged(DeviceInfo currentDevice) {
        String currentRevision = currentDevice.getFirmwareRevision();
        // The latest revision comes from the master theme device's firmware info, so
        // DataManagement must provide that chain without nulls.
        String latestRevision = MainApplication.dataManagement.getMasterThemeDevice().getFirmwareInfo().getVersion();
        if (currentRevision != null && latestRevision != null) {
            if (currentRevision.length() > 0 && latestRevision.length() > 0) {
                mappingChanged = !currentRevision.equals(latestRevision);
            }
        }
        return mappingChanged;
    }
}
