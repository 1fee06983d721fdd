/*
 * Shows one concert passed in the launching intent and lets the user work with their tickets for
 * it: list them, register a new one seat level by seat level, delete one, map a Bluetooth device
 * to one, and start a firmware upgrade. Data flows through the shared ApiViewModel. onStart
 * requests the ticket list, ticketListObserver receives it, and updateTicketList filters and
 * decorates it and rebinds the pager. Registration loops between the seat picker dialog,
 * requestSeatRange and seatRangeObserver until every level is chosen. Static state in
 * MainApplication (apiViewModel, dataManagement, beatSyncServiceManager) is shared with the
 * dialogs. observeViewModel, run from onCreate, must assign apiViewModel before onStart uses it.
 */
package com.prilenex.triples.concert;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.adapter.TicketContainerViewAdapter;
import com.prilenex.triples.classmodels.ApiStatus;
import com.prilenex.triples.classmodels.ConcertInfo;
import com.prilenex.triples.classmodels.ConcertTicketListInfo;
import com.prilenex.triples.classmodels.ConcertTicketRegisterInfo;
import com.prilenex.triples.classmodels.ConcertTimeInfo;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.SeatRangeInfo;
import com.prilenex.triples.classmodels.TicketInfo;
import com.prilenex.triples.dfu.DeviceUpgradeDialog;
import com.prilenex.triples.dfu.DfuActivity;
import com.prilenex.triples.interfaces.IOnNetworEventListener;
import com.prilenex.triples.utils.ProgressBarUtil;
import com.prilenex.triples.utils.Utils;
import com.prilenex.triples.viewmodels.ApiViewModel;

import me.relex.circleindicator.CircleIndicator;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Serves as the BeatSync service callback target: registerBeatSyncListener hands this instance to
 * the shared service manager, so the onBeatSync callbacks below reach it.
 */
public class ConcertActivity extends AppCompatActivity implements IOnNetworEventListener, BeatSyncServiceInterface {
    /**
     * Passed as the first argument to every LogHelper.log call in this class, so this one constant
     * governs all of its logging.
     */
    private static final boolean LOG_PRINT = false;
    private static final String TAG_CONCERT_ACTIVITY = "ConcertActivity";
    /**
     * Key under which the launching intent must carry a Serializable ConcertInfo. onCreate calls
     * getConcertId on the result without a null check, so the extra is required.
     */
    private static final String EXTRA_KEY_DATA_CONCERT = "EXTRA_KEY_DATA_CONCERT";

    /**
     * Set to this in onCreate. loadImage only calls Glide when it is non-null, and the mapping
     * listener uses it for its toast.
     */
    private Context context;

    // Progress bar util.
    private ProgressBarUtil progressBar;

    // Concert information.
    private ConcertInfo concertInfo = new ConcertInfo();
    /**
     * Kept so onDestroy can dismiss it. Each stamp click replaces it with a new dialog.
     */
    private ConcertGuideDialog guideDialog;

    /**
     * True from requestTicketRegister until the picker is cancelled or the final register-by-seat
     * request is sent. seatRangeObserver reopens the picker only while it is true, so a seat range
     * delivered outside the flow (for example a LiveData redelivery on re-observe) opens nothing.
     */
    private Boolean seatRequested = false;

    // Set when a Bluetooth or location prompt is opened, so the resume that follows it does not
    // reopen it.
    private boolean requirementPromptShown = false;

    // Ticket Register Information.
    private ConcertSeatPickerDialog seatPickerDialog;
    /**
     * Built by requestTicketRegister, then replaced by the object each picker confirm returns,
     * with its level advanced. seatRangeObserver stores each new range in it. requestSeatRange and
     * requestTicketRegisterBySeat dereference it, so they may only run after
     * requestTicketRegister.
     */
    private ConcertTicketRegisterInfo ticketRegisterInfo;

    // Title bar.
    private TextView titleText;
    private ImageView backButton;
    private ImageView deviceImage;
    private ImageView connectionIcon;
    private String deviceImageUrl;
    private String connectionImageUrl;
    /**
     * Zero-saturation filter built in initTitleBar. updateConnectionState applies it to grey out
     * the connection icon while disconnected.
     */
    private ColorFilter grayFilter;

    // Concert information view.
    private ImageView concertImage;
    private TextView concertTitleView;
    private TextView concertDateView;
    private TextView concertVenueView;
    private TextView descriptionView;

    // Ticket list and view.
    private String userId;
    private String concertId;
    /**
     * Read from the bonded-device info at index 0 in initTitleBar and put into every
     * ConcertTicketRegisterInfo this activity builds.
     */
    private String deviceId;
    /**
     * The activity's own copy of the ticket list, rebuilt on each request. The adapter and every
     * click handler index into its ticket list, so positions refer to this filtered list plus its
     * trailing blank ticket.
     */
    private ConcertTicketListInfo ticketListInfo;
    private ViewPager ticketPager;
    private TicketContainerViewAdapter ticketAdapter;

    // Dialog for device mapping.
    DeviceUpgradeDialog deviceUpgradeDialog;

    private DeviceMappingDialog deviceMappingDialog;

    private Utils utils = new Utils();

    /**
     * Activity functions.
     */
    @Override
    // Called when the activity is first created.
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "Lifecycle", "onCreate");
        super.onCreate(savedInstanceState);

        // Keep the activity context.
        context = this;

        // Initialize progress bar util.
        progressBar = new ProgressBarUtil(this);

        // Set unnecessary information off.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar.
        // Both window settings come before setContentView below. requestWindowFeature in
        // particular must be called before content is set, or the platform rejects it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Screen always on.

        // Get concert information from the intent.
        concertInfo = (ConcertInfo)getIntent().getSerializableExtra(EXTRA_KEY_DATA_CONCERT);
        // The user id is used for the ticket list request, ticket registration, deletion and
        // device mapping.
        userId = MainApplication.dataManagement.getUserId();

        // Initialize concert information.
        initConcertInfo(concertInfo);

        // Initialize concert ticket list information.
        concertId = concertInfo.getConcertId();
        // Placeholder only: requestTicketList, called from onStart, replaces it with a fresh
        // object before any response is applied.
        ticketListInfo = new ConcertTicketListInfo();

        // Initialize view and view model.
        setContentView(R.layout.activity_concert);
        // initViews calls findViewById, so it must follow setContentView. It also assigns
        // MainApplication.apiViewModel, which onStart needs right after.
        initViews();
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground, not only after creation, so the ticket list is
        // fetched again each time. The progress bar shown by the request is hidden by the list or
        // status observer.
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "Lifecycle", "onStart");
        super.onStart();

        // Request ticket list.
        requestTicketList();

        // Register Sync Player listener.
        registerBeatSyncListener(this);
    }

    @Override
    protected void onResume() {
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "Lifecycle", "onResume");
        super.onResume();

        // Check the requirements, except on the resume that follows a prompt opened here: the user
        // has just answered it.
        if (requirementPromptShown) {
            // checkRequirements launched a settings or enable screen that paused this activity.
            // The resume on return clears the flag instead of checking again, so a user who
            // declined is not sent straight back. Example: Bluetooth off, the enable prompt opens,
            // the user refuses, this resume skips the check, and the next resume checks again.
            requirementPromptShown = false;
        } else {
            checkRequirements();
        }

        // Register Sync Player listener.
        registerBeatSyncListener(this);
    }

    @Override
    protected void onPause() {
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "Lifecycle", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The service manager is shared through MainApplication, so sync it started keeps playing
        // unless it is stopped here when the activity leaves the screen.
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "Lifecycle", "onStop");

        // Stop beat synchronization before going to background.
        if ((MainApplication.beatSyncServiceManager != null) && (MainApplication.beatSyncServiceManager.isSyncPlaying() == true)) {
            MainApplication.beatSyncServiceManager.stopSync();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "Lifecycle", "onDestroy");

        // Destroy components.
        ticketAdapter = null;
        ticketPager = null;

        // Dismiss the dialogs, whose windows belong to this activity.
        if (guideDialog != null) { guideDialog.dismiss(); }
        if (seatPickerDialog != null) { seatPickerDialog.dismiss(); }
        if (deviceMappingDialog != null) { deviceMappingDialog.dismiss(); }
        if (deviceUpgradeDialog != null) { deviceUpgradeDialog.dismiss(); }

        // Remove the view model's observers.
        removeObservers();

        // Observers were tied to this activity as lifecycle owner. Removing them here, before
        // super.onDestroy, also detaches them from the view model held in the static
        // MainApplication field.
        super.onDestroy();
    }

    @Override
    // Handle back press
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void initConcertInfo(ConcertInfo concertInfo) {
    }

    /**
     * Init.
     */
    private void initViews() {
        // Order matters: views are bound first, and setupViewModel runs last to create and observe
        // the view model that requestTicketList in onStart uses.
        initTitleBar();
        bindConcertInfo();
        initTicketList();
        setupViewModel();
    }

    /**
     * View Models.
     */
    private void setupViewModel() {
        observeViewModel();
    }

    //-- Observers ------------------------------------------------------------------------------------------------------------

    /**
     * Observers.
     */

    // Observer for API status.
    private final Observer<ApiStatus> apiStatusObserver = new Observer<ApiStatus>() {
        @Override
        public void onChanged(@Nullable final ApiStatus status) {
            // status is dereferenced without a null check. Any status change hides the progress
            // bar, whichever request it names.
            LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "apiStatusObserver", "[NAME] " + status.getName() + " [STATUS] " + status.getStatus());

            hideProgress();

            if (status.getName().equals("user_device_list")) {
            }
        }
    };

    private ConcertTicketListInfo emptyTicketList = new ConcertTicketListInfo();
    private final Observer<ConcertTicketListInfo> ticketListObserver = new Observer<ConcertTicketListInfo>() {
        @Override
        public void onChanged(@Nullable ConcertTicketListInfo ticketList) {
            // A non-null list is logged and applied. A null one is only logged, and the progress
            // bar is hidden either way.
            if (ticketList != null) {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "concertTicketListInfoObserver", "");

                // Log and update ticket list.
                logConcertTicketInfo(ticketList);
                updateTicketList(ticketList);
            } else {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "concertTicketListInfoObserver", "NULL");
            }
            hideProgress();
        }
    };

    final Observer<SeatRangeInfo> seatRangeObserver = new Observer<SeatRangeInfo>() {
        @Override
        public void onChanged(SeatRangeInfo seatRangeInfo) {
            // The progress bar from requestSeatRange is hidden before the range is handled,
            // including when the value is null.
            hideProgress();
            if (seatRangeInfo != null) {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "seatRangeInfoObserver","TIME ID : " + seatRangeInfo.getTimeId());
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "seatRangeInfoObserver","RANGE INFO : INDEX [" + seatRangeInfo.getRangeInfo().getIndex() + "] TITLES [" + seatRangeInfo.getRangeInfo().getTitles() + "]");

                // Continues the registration loop: the new range is stored in ticketRegisterInfo,
                // and the picker reopens on it for the next level.
                if (seatRequested) {
                    ticketRegisterInfo.setSeatRangeInfo(seatRangeInfo);

                    showSeatPickerDialog();
                }
            } else {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "seatRangeInfoObserver", "NULL");
            }
        }
    };

    private void observeViewModel() {
        // The view model is scoped to this activity and survives rotation. Storing it in the
        // static field overwrites any earlier instance, and every request method here goes through
        // that field.
        MainApplication.apiViewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        // Observers registered with this activity as owner receive values only while it is
        // started, and get the latest value again when they start observing.
        MainApplication.apiViewModel.getApiStatus().observe(this, apiStatusObserver);
        MainApplication.apiViewModel.getConcertTicketListInfo().observe(this, ticketListObserver);

        // Observe seat range.
        MainApplication.apiViewModel.getSeatRangeInfo().observe(this, seatRangeObserver);
    }

    private void removeViewModelObservers() {
        // Does nothing if the view model was never created.
        if (MainApplication.apiViewModel != null) {
            MainApplication.apiViewModel.getApiStatus().removeObserver(apiStatusObserver);
            MainApplication.apiViewModel.getConcertTicketListInfo().removeObserver(ticketListObserver);

            MainApplication.apiViewModel.getSeatRangeInfo().removeObserver(seatRangeObserver);
        }
    }

    private void removeObservers() {
        removeViewModelObservers();
    }

    /**
     * BLE and GPS management.
     */

    // Check for bluetooth status.
    private boolean checkBluetoothEnabled() {
        // Returns false when Bluetooth is off, after opening the enable request (when possible)
        // and showing the bluetooth_off toast. Returns true otherwise, with no side effects.
        if (Utils.isBluetoothEnabled() == false) { // Bluetooth is disabled.
            // Redirect to the bluetooth setting.
            requestBluetoothEnable();

            Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Bluetooth is enabled.
            return true;
        }
    }

    // Check for GPS status.
    private boolean checkGpsEnabled() {
        // Same pattern as the Bluetooth check: when location is off it opens the location
        // settings, shows the toast and returns false.
        if (Utils.isLocationEnabled(this) == false) { // GPS is disabled.
            // Redirect to the GPS setting.
            openLocationSettings();

            Toast.makeText(this, getString(R.string.location_off), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // GPS is enabled.
            return true;
        }
    }

    // Check for both of BLE - GPS status.
    private boolean checkRequirements() {
        // Both checks run before being combined, so when Bluetooth and location are both off, both
        // prompts and both toasts are raised in one call instead of stopping at the first.
        boolean bleEnabled = checkBluetoothEnabled();
        boolean gpsEnabled = checkGpsEnabled();
        return bleEnabled && gpsEnabled;
    }

    // Request to enable bluetooth.
    private void requestBluetoothEnable() {
        // On devices without Bluetooth support no request is made, yet checkBluetoothEnabled still
        // returns false.
        if (Utils.isBluetoothSupported(this) == true) {
            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Without BLUETOOTH_CONNECT the enable request is skipped silently, but the toast in
            // checkBluetoothEnabled still shows. Platforms before that permission need none.
            if (Utils.needsBluetoothPermissions() && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the request is skipped.
                return;
            }
            // The flag is set only when the request screen is actually started, so onResume skips
            // exactly the resume that follows it.
            requirementPromptShown = true;
            startActivity(turnOn);
        }
    }

    // Request to allow location settings.
    private void openLocationSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The location settings screen is started as a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requirementPromptShown = true;
        startActivity(intent);
    }

    /**
     * Progress Bar.
     */

    // Hide the progress bar.
    public void hideProgress() {
        if(progressBar != null) {
            progressBar.hide();
        };
    }

    // Show the progress bar.
    public void showProgress() {
        if(progressBar != null) {
            progressBar.show();
        };
    }

    /**
     * Title Bar.
     */
    private void initTitleBar() {
        // Get objects to set.
        titleText = findViewById(R.id.text_title);
        backButton = findViewById(R.id.image_back_button);
        deviceImage = findViewById(R.id.image_device);
        connectionIcon = findViewById(R.id.image_connection_icon);

        // Create filter for disconnection icon.
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all colour, so the filtered icon is drawn in greyscale.
        matrix.setSaturation(0f); // Set saturation to zero.
        grayFilter = new ColorMatrixColorFilter(matrix);

        // Initialize device information.
        if (MainApplication.dataManagement.getMasterDeviceInfo().isConnected() == true) {
            // The initial icon state comes from the stored master device info. grayFilter must
            // already exist at this point, because the disconnected branch applies it.
            updateConnectionState(true);
        } else {
            updateConnectionState(false);
        }

        // Get device info from bonding devices list.
        String deviceAddress = MainApplication.dataManagement.getMasterDeviceInfo().getDeviceAddress();
        String deviceName = MainApplication.dataManagement.getMasterDeviceInfo().getDeviceName();
        // dataManagement lookups by index: getDeviceAsset with 0 gives the connection icon URL for
        // the device name. getBondedDeviceInfo with 0 gives the id used for registration, and with
        // 1 the device image URL.
        connectionImageUrl = MainApplication.dataManagement.getDeviceAsset(deviceName, 0);
        deviceId = MainApplication.dataManagement.getBondedDeviceInfo(deviceAddress, 0);
        deviceImageUrl = MainApplication.dataManagement.getBondedDeviceInfo(deviceAddress, 1);

        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "initDeviceInfo -> Address",deviceName);

        loadDeviceImages(deviceImageUrl, connectionImageUrl);

        // Handle back button click.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Connected: filter cleared, full alpha 255. Disconnected: greyscale filter and alpha 128,
     * about half opacity. Does nothing before initTitleBar has found the icon.
     */
    public void updateConnectionState(boolean isConnected) {
        if (connectionIcon != null) {
            if (isConnected) {
                connectionIcon.setColorFilter(null);
                connectionIcon.setImageAlpha(255);
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "updateTitleBarConnection", "CONNECTED");
            } else {
                connectionIcon.setColorFilter(grayFilter);
                connectionIcon.setImageAlpha(128);
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "updateTitleBarConnection", "DISCONNECTED");
            }
        }
    }

    public void loadDeviceImages(String deviceImageUrl, String connectionImageUrl) {
        loadImage(deviceImageUrl, deviceImage);
        loadImage(connectionImageUrl, connectionIcon);
    }

    /**
     * url must be non-null, since it is compared with equals. An empty url leaves the view's
     * current image in place, and loading only starts once both context and view exist.
     */
    private void loadImage(String url, ImageView imageView) {
        if (context != null) {
            if (imageView != null) {
                if (url.equals("") == false) {
                    Glide.with(context).load(url).into(imageView);
                }
            }
        }
    }

    /**
     * Main body of Concert Info.
     */
    // Bind concert information...
    private void bindConcertInfo() {

        concertImage = findViewById(R.id.image_concert);
        concertTitleView = findViewById(R.id.text_concert_title);
        concertDateView = findViewById(R.id.text_concert_date);
        concertVenueView = findViewById(R.id.text_concert_venue);
        descriptionView = findViewById(R.id.text_description_content);

        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        concertTitleView.setSelected(true);

        loadImage(concertInfo.getImageUrl(), concertImage);

        // unescapeHtml4 turns entities such as &amp; back into characters before display. The
        // title, date and place are shown as plain text.
        concertTitleView.setText(StringEscapeUtils.unescapeHtml4(concertInfo.getTitle())); // Title.
        concertDateView.setText(StringEscapeUtils.unescapeHtml4(concertInfo.getDate())); // Date.
        concertVenueView.setText(StringEscapeUtils.unescapeHtml4(concertInfo.getPlace())); // Place.

        // Entities are decoded first so encoded tags become real tags. Html.fromHtml then renders
        // them, and toString drops the styling. Example: "&lt;p&gt;Hi&lt;/p&gt;" becomes
        // "<p>Hi</p>", then "Hi".
        String description = Html.fromHtml(StringEscapeUtils.unescapeHtml4(concertInfo.getDescription())).toString(); // Description.
        // Literal "&nbsp;" text left over after HTML conversion is removed.
        description = description.replaceAll("&nbsp;","");
        descriptionView.setText(description);
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Ticket List Functions.
    private void initTicketList() { }

    // Request ticket list to the server.
    public void requestTicketList() {
        // A fresh object is made before each request, so updateTicketList fills a new list. The
        // response arrives asynchronously through ticketListObserver.
        ticketListInfo = new ConcertTicketListInfo();
        MainApplication.apiViewModel.requestConcertTicketList(userId, concertId);
        showProgress();
    }

    // Print concert and ticket list information.
    private void logConcertTicketInfo(ConcertTicketListInfo concertTicketListInfo) {
        // Builds every string even when logging is switched off. Concert info, its times, and each
        // ticket's concert time, seat, owner, device list and stamp are dereferenced without null
        // checks, so the response must carry all of them.
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "concertTicketListInfo", "USER ID : " + concertTicketListInfo.getUserId());

        StringBuilder builder = new StringBuilder();
        builder.delete(0, builder.length());
        builder.append("CONCERT INFO : ");
        builder.append(" [" + concertTicketListInfo.getConcertInfo().getConcertId() + "]");
        builder.append(" [" + concertTicketListInfo.getConcertInfo().getTitle() + "]");
        builder.append(" [" + concertTicketListInfo.getConcertInfo().getImageUrl() + "]");
        builder.append(" [" + concertTicketListInfo.getConcertInfo().getDate() + "]");
        builder.append(" [" + concertTicketListInfo.getConcertInfo().getPlace() + "]");
        builder.append(" [" + concertTicketListInfo.getConcertInfo().getDescription() + "]");
        for (int loop = 0; loop < concertTicketListInfo.getConcertInfo().getConcertTimes().size(); loop++) {
            ConcertTimeInfo timeInfo = concertTicketListInfo.getConcertInfo().getConcertTimes().get(loop);
            builder.append(" [" + timeInfo.getTimeId() + " ");
            builder.append(timeInfo.getDate() + " ");
            builder.append(timeInfo.getStartTime() + " ");
            builder.append(timeInfo.getEndTime() + "]");
        }
        builder.append(" [" + concertTicketListInfo.getConcertInfo().getStatus() + "]");
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "concertTicketListInfo", builder.toString());

        for (int loop = 0; loop < concertTicketListInfo.getTicketList().size(); loop++) {
            TicketInfo ticket = concertTicketListInfo.getTicketList().get(loop);
            // The builder is reused, so it is cleared for each ticket line.
            builder.delete(0, builder.length());
            builder.append("TICKET LIST[" + loop + "]");
            builder.append(" [" + ticket.getTicketId());
            builder.append(" " + ticket.getConcertTime().getTimeId());
            builder.append(" " + ticket.getConcertTime().getDate());
            builder.append(" " + ticket.getConcertTime().getStartTime());
            builder.append(" " + ticket.getConcertTime().getEndTime() + "]");
            builder.append(" [" + ticket.getSeatInfo().getSeatId());
            builder.append(" " + ticket.getSeatInfo().getSeatName() + "]");
            builder.append(" [" + ticket.getOwnerInfo().getOwnerName());
            builder.append(" " + ticket.getOwnerInfo().getOwnerId() + "]");
            for (int loop2 = 0; loop2 < ticket.getDevices().size(); loop2++) {
                DeviceInfo device = ticket.getDevices().get(loop2);
                builder.append(" MAPPING DEVICE [" + loop2 + "]");
                builder.append(" [" + device.getDeviceType());
                builder.append(" " + device.getDeviceName());
                builder.append(" " + device.getDeviceAddress() + "]");
            }
            builder.append(" [" + ticket.getStampInfo().getStampName());
            builder.append(" " + ticket.getStampInfo().getStampId() + "]");
            LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "concertTicketListInfo", builder.toString());
        }
    }

    public void updateTicketList(ConcertTicketListInfo ticketList) {
        // At first this counts the raw response tickets. It is recounted after filtering below.
        int ticketNum = ticketList.getTicketList().size();
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "updateTicketList", "OK : " + ticketNum);

        // Only the user and the concert info are copied. The ticket objects themselves are shared
        // with the response, which is why they can carry the active flag across redeliveries.
        ticketListInfo.setUserId(ticketList.getUserId()); // Set user information.
        ticketListInfo.setConcertInfo(ticketList.getConcertInfo()); // Set concert information.

        // Ticket List (only tickets with an id).
        ticketListInfo.getTicketList().clear();
        // Tickets with an empty id are dropped, and getTicketId must be non-null. Example: a
        // response of [A, "", B] becomes [A, B], so ticketNum goes from 3 to 2.
        for (int loop = 0; loop < ticketNum; loop++) {
            if (ticketList.getTicketList().get(loop).getTicketId().length() > 0) {
                ticketListInfo.getTicketList().add(ticketList.getTicketList().get(loop));
            }
        }
        ticketNum = ticketListInfo.getTicketList().size();
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ticketNum", "" + ticketNum);

        for (int loop = 0; loop < ticketNum; loop++) {
            // An active ticket was adapted already: after a rotation the view model hands in its
            // last list again, which holds the same tickets.
            if (ticketListInfo.getTicketList().get(loop).isActive()) {
                continue;
            }

            // Adapt ticket data
            ticketListInfo.getTicketList().get(loop).setActive(true);

            // Each device gets its image URL from its type. Because the active check above skips
            // tickets already handled, the blank DeviceInfo appended below is added once per
            // ticket object. Example: a ticket with 2 mapped devices ends up with 3 entries.
            int deviceNum = ticketListInfo.getTicketList().get(loop).getDevices().size();
            LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "deviceNum", "" + deviceNum);
            for (int loop2 = 0; loop2 < deviceNum; loop2++) {
                String deviceType = ticketListInfo.getTicketList().get(loop).getDevices().get(loop2).getDeviceType();
                String deviceTypeImage = MainApplication.dataManagement.getDeviceAsset(deviceType, 0);
                ticketListInfo.getTicketList().get(loop).getDevices().get(loop2).setDeviceImageUrl(deviceTypeImage);
            }

            // Add an empty device to the tail of ticket list.
            ticketListInfo.getTicketList().get(loop).getDevices().add(new DeviceInfo());
        }

        // Prepare exceptional ticket data.
        TicketInfo emptyTicket = new TicketInfo();

        // Add an empty ticket to the last ticket.
        ticketListInfo.getTicketList().add(emptyTicket);

        // Create ticket adapter for view pager.
        ticketAdapter = new TicketContainerViewAdapter(this, ticketListInfo.getConcertInfo(), ticketListInfo.getTicketList());

        // A new adapter is made for every response, with one extra blank ticket page after the
        // real ones: two tickets give three pages. So the pager and indicator are rebound and the
        // click interface below is set again each time.
        ticketPager = findViewById(R.id.pager_ticket);
        ticketPager.setAdapter(ticketAdapter);

        // 화면의 양쪽 끝에 여백을 주기 위한 변수
        ticketPager.setPadding(0, 100, 0, 100);

        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(ticketPager);

        // The listener only logs the selected page.
        ticketPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onPageSelected", "pos" + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Positions from these callbacks index into ticketListInfo's ticket list, the same list
        // handed to the adapter.
        ticketAdapter.setOnInterface(new TicketContainerViewAdapter.OnInterface() {
            @Override
            public void onTicketRegisterClicked(View v, int position) {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onTicketRegisterClicked", "[" + position + "]");

                // Request ticket registeration.
                requestTicketRegister();
            }

            @Override
            public void onTicketDeleteClicked(View v, int position) {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onTicketDeleteClicked", "[" + position + "]");

                // Deletion sends only the request. The local list is not changed here.
                deleteTicket(userId, ticketListInfo.getTicketList().get(position).getTicketId());
            }

            @Override
            public void onTicketMappingClicked(View v, int parentPosition, int childPosition) {
                // The chosen ticket is stored in dataManagement, and registerDeviceMapping reads
                // it back after the dialog finishes. childPosition is only logged.
                TicketInfo ticket = ticketListInfo.getTicketList().get(parentPosition);
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onTicketMappingClicked", "[" + parentPosition + " -> " + childPosition + "] DATA" +  ticket.getOwnerInfo().getOwnerId());

                // Save data to the application.
                MainApplication.dataManagement.setSelectedTicket(ticket);

                // Run mapping dialog.
                showDeviceMappingDialog();
            }

            @Override
            public void onTicketStampClicked(View v, int position) {
                // The stamp dialog gets the concertInfo from the intent, not the concert info in
                // the response, together with the clicked ticket.
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onTicketStampClicked", "[" + position + "]");

                // Run concert stamp dialog.
                showConcertGuideDialog(7, concertInfo, ticketListInfo.getTicketList().get(position));
            }
        });

    }

    // Start the ticket registration with the seat picker.
    private void requestTicketRegister() {
        // The first picker opens at once on the concert times from the intent, without a seat
        // range request. Later levels fetch their ranges through requestSeatRange.
        ticketRegisterInfo = new ConcertTicketRegisterInfo(userId, deviceId, concertInfo.getConcertTimes());
        seatRequested = true;
        showSeatPickerDialog();
    }

    public void requestSeatRange() {
        // Requires ticketRegisterInfo from requestTicketRegister. The result comes back through
        // seatRangeObserver, which reopens the picker while seatRequested is true.
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "reqSeatRange", "LEVEL" + ticketRegisterInfo.getLevel());

        MainApplication.apiViewModel.requestSeatRange(ticketRegisterInfo);

        showProgress();
    }

    public void deleteTicket(String ownerId, String ticketUid) {
        MainApplication.apiViewModel.requestTicketDelete(ownerId, ticketUid);

        showProgress();
    }

    public void requestTicketRegisterBySeat() {
        // Cleared before the request, so a seat range arriving afterwards no longer reopens the
        // picker.
        seatRequested = false;

        MainApplication.apiViewModel.requestTicketRegisterBySeat(ticketRegisterInfo);
        showProgress();
    }

    public void registerDeviceMappingToServer(String userId, String ticketId, DeviceInfo deviceInfo) {
        MainApplication.apiViewModel.requestDeviceMapping(userId, ticketId, deviceInfo);

        showProgress();
    }

    /**
     * Dialogs.
     */
    private void showConcertGuideDialog(int guideType, ConcertInfo concertInfo, TicketInfo ticketInfo) {
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "runConcertGuideDialog", "");

        // A new dialog is made on every call, replacing the stored reference that onDestroy
        // dismisses.
        guideDialog = new ConcertGuideDialog(ConcertActivity.this, guideType, concertInfo, ticketInfo);
        guideDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        guideDialog.setListener(new ConcertGuideDialog.ConcertGuideDialogListener() {
            @Override
            public void onConfirm() {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ConcertGuideDialog", "OK");
            }
        });
        guideDialog.show();
    }

    /**
     * The requirement check runs first. If Bluetooth or location is off, the prompts are opened
     * and no dialog is shown.
     */
    public void showDeviceMappingDialog() {
        // Show Mapping Dialog.
        if (checkRequirements() == false) {
            return;
        }

        deviceMappingDialog = new DeviceMappingDialog(this, "DM_STATUS_SELECTOR", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
        deviceMappingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        deviceMappingDialog.setListener(new DeviceMappingDialog.DeviceMappingDialogListener() {
            @Override
            public void onMappingFinished(DeviceInfo deviceInfo) {
                // Order on completion: this activity takes back the service interface, the mapping
                // is sent to the server, the completion toast is shown before any server result,
                // and the firmware check may then open the upgrade dialog.
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onDeviceMapping", "DEVICE MAPPING : " + deviceInfo.getDeviceType() + " " + deviceInfo.getDeviceName() + " " + deviceInfo.getDeviceAddress());

                // Save data to server...
                registerBeatSyncListener(ConcertActivity.this);
                registerDeviceMapping(deviceInfo);

                // Show toast message...
                Toast.makeText(context, context.getString(R.string.sync_device_mapping_completed), Toast.LENGTH_SHORT).show();

                // Check... the necessity of device upgrade...
                needsDeviceUpgrade(deviceInfo);
            }

            @Override
            public void onCancel() {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onCancel", "CANCEL");
                // The service interface is taken back on cancel too, so after the dialog this
                // activity again receives the service callbacks.
                registerBeatSyncListener(ConcertActivity.this);
            }
        });
        deviceMappingDialog.show();
    }

    private void showSeatPickerDialog() {
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ConcertSeatPickerDialog", "" + seatRequested);

        // A new picker is built for each level on the current ticketRegisterInfo, including the
        // range seatRangeObserver just stored.
        seatPickerDialog = new ConcertSeatPickerDialog(this, ticketRegisterInfo);
        seatPickerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        seatPickerDialog.setListener(new ConcertSeatPickerDialog.SeatPickerDialogListener() {
            @Override
            public void onCancel() {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ConcertSeatPickerDialog", "CANCEL");
                seatRequested = false;
            }

            @Override
            public void onConfirm(ConcertTicketRegisterInfo registerInfo) {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ConcertSeatPickerDialog", "OK");

                ticketRegisterInfo = registerInfo;
                // Each confirm moves to the next level before the comparison. Example with max
                // level 2: a confirm that raises the level to 2 asks for the next range; the next
                // confirm raises it to 3, which is over 2, so registration is sent.
                ticketRegisterInfo.setLevel(ticketRegisterInfo.getLevel() + 1);
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ConcertSeatPickerDialog", "CHECK-LEVEL" + ticketRegisterInfo.getLevel());

                // Register once every seat level is chosen, else ask for the next range.
                if (ticketRegisterInfo.getLevel() > ticketRegisterInfo.getSeatRange().getMaxLevel()) {
                    LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ConcertSeatPickerDialog", "reqTicketRegisterBySeat");
                    requestTicketRegisterBySeat(); // Request ticket registration.

                } else {
                    LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "ConcertSeatPickerDialog", "reqSeatRange");
                    requestSeatRange(); // Request seat range.
                }
            }
        });
        seatPickerDialog.show();
    }

    private void registerDeviceMapping(DeviceInfo device) {
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "MAPPING REGISTER", "DeviceMappingRegister");

        // Relies on onTicketMappingClicked having stored the selected ticket before the mapping
        // dialog opened.
        String ticketId = MainApplication.dataManagement.getSelectedTicket().getTicketId();
        registerDeviceMappingToServer(userId, ticketId, device);
    }

    /**
     * Plain string equality, not version ordering. Device "1.0.3" against latest "1.0.4" returns
     * true, and so does "1.0.5" against "1.0.4". "1.0.4" against "1.0.4" returns false, as does a
     * null or empty value on either side. The dialog opens only when true is returned.
     */
    public boolean needsDeviceUpgrade(DeviceInfo device) {
        String deviceVersion = device.getFirmwareRevision();
        String latestVersion = MainApplication.dataManagement.getMasterThemeDevice().getFirmwareInfo().getVersion();
        boolean hasDifference = false;

        if (deviceVersion != null && latestVersion != null && deviceVersion.length() > 0 && latestVersion.length() > 0) {
            if (deviceVersion.equals(latestVersion) == false) {
                // Need to device upgrade.
                hasDifference = true;
            }
        }
        if (hasDifference == true) {
            // Run device upgrade dialog.
            showDeviceUpgradeDialog();
        }

        return hasDifference;
    }

    // Run device upgrade dialog...
    public void showDeviceUpgradeDialog() {
        // A new dialog is made per call, kept so onDestroy can dismiss it.
        deviceUpgradeDialog = new DeviceUpgradeDialog(this, MainApplication.dataManagement);
        deviceUpgradeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        deviceUpgradeDialog.setListener(new DeviceUpgradeDialog.DeviceUpgradeDialogListener() {
            @Override
            public void onUpgrade(DeviceInfo deviceInfo) {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onDeviceUpgrade", "DEVICE UPGRADE : " + deviceInfo.getDeviceType() + " " + deviceInfo.getDeviceName() + " " + deviceInfo.getDeviceAddress());

                // Open DFU activity.
                openDfuActivity();
            }

            @Override
            public void onCancel() {
                LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onCancel", "CANCEL");
            }
        });
        deviceUpgradeDialog.show();
    }

    private void openDfuActivity() {
        // The DFU screen is opened only when the shared service manager exists.
        if (MainApplication.beatSyncServiceManager != null) {
            startActivity(new Intent(ConcertActivity.this, DfuActivity.class));
        }
    }

    //-- Beat Sync --------------------------------------------------------------------------------------------------------------
    // Register the Beat Synchronization listener.
    private void registerBeatSyncListener(BeatSyncServiceInterface beatSyncServiceInterface) {
        // Does nothing while the service manager is null. Called from onStart, onResume and the
        // mapping dialog callbacks, so the activity repeatedly reclaims the single service
        // interface slot.
        if (MainApplication.beatSyncServiceManager != null) {
            MainApplication.beatSyncServiceManager.setServiceInterface(beatSyncServiceInterface);
        }
    }

    // Receive the beat sync service connection state.
    @Override
    public void onBeatSyncConnection(String msg) {
    }

    // Receive the Beat Sync player status.
    @Override
    public void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus syncPlayerStatus) {
        // Print log.
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onBeatSyncPlayerStatus", syncPlayerStatus.toString());
    }

    // Receive the Beat Sync service connection status.
    @Override
    public void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus connectionStatus) {
        // Print log.
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onBeatSyncConnectionStatus", connectionStatus.toString());

        // Check connection status.
        switch (connectionStatus) {
            // Disconnected and lost both show the same not-found message.
            case DEVICE_CONNECTED: // Connected.
                Toast.makeText(this, R.string.status_ble_connected, Toast.LENGTH_SHORT).show();
                break;
            case DEVICE_DISCONNECTED: // Disconnected.
                Toast.makeText(this, R.string.status_ble_not_found, Toast.LENGTH_SHORT).show();
                break;
            case DEVICE_LOST: // Lost.
                Toast.makeText(this, R.string.status_ble_not_found, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    // Receive the Beat Sync error status.
    @Override
    public void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus errorStatus) {
        // Print log.
        LogHelper.log(LOG_PRINT, TAG_CONCERT_ACTIVITY, "onBeatSyncErrorStatus", errorStatus.toString());

        // Handle error states.
        switch (errorStatus) {
            // After the toast, checkBluetoothEnabled reads the state again. If Bluetooth is still
            // off, it opens the enable request and queues a second toast with the same text.
            case ERROR_BLUETOOTH_DISABLE: // Bluetooth is disabled.
                Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
                checkBluetoothEnabled();
                break;

            // Same pattern as the Bluetooth error: the check may open location settings and queue
            // a second toast.
            case ERROR_GPS_DISABLE: // GPS is disabled.
                Toast.makeText(this, R.string.location_off, Toast.LENGTH_SHORT).show();
                checkGpsEnabled();
                break;
            case ERROR_NETWORK_NOT_CONNECTED:
                Toast.makeText(this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

    }

    // Receive the Beat Sync bluetooth device information.
    @Override
    public void onBeatlightInfo(BluetoothDevice device, BeatlightInfo data) {
    }

    // Receive the button status.
    @Override
    public void onBeatSyncButtonStatus(BluetoothDevice device, int sequence, BeatSyncServiceManager.ButtonStatus buttonStatus) {
    }

    // Receive the Beat Sync service's network connection status.
    @Override
    public void onBeatSyncConnectivityResult(int connectivityResult) {
        // No network connection.
        if (connectivityResult == 0) {
            // Only a result of 0 is handled; any other value is ignored here.
            Toast.makeText(this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
        }
    }
}
