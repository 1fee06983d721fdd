/*
 * Drives the main screen: it hosts the content fragments behind the bottom navigation, follows one
 * Bluetooth device through the shared BeatSyncServiceManager, and signs the user out of several
 * login providers. Server data goes out through the shared ApiViewModel and comes back to LiveData
 * observers, which merge it into lists on this activity and then switch the visible content
 * through setUiStatus. Connection events from the service call refreshDeviceState, which marks the
 * stored devices, updates the master device and the title bar, and may resume a player the user
 * picked before connecting. Most state is shared with other screens through MainApplication's
 * static dataManagement, beatSyncServiceManager and apiViewModel, and through preference keys
 * written here and read back on the next start. onCreate must build the service manager before the
 * fragments and the view model before any request, since later steps use both.
 */
package com.prilenex.triples;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.auth.AuthActivity;
import com.prilenex.triples.beatlight.BeatlightFragment;
import com.prilenex.triples.beatlight.DeviceConnectionDialog;
import com.prilenex.triples.beatlight.MemberSelectActivity;
import com.prilenex.triples.beatsync.BeatsyncFragment;
import com.prilenex.triples.beatsync.BeatsyncRealTimePlayerActivity;
import com.prilenex.triples.beatsync.BeatsyncVodLivePlayerActivity;
import com.prilenex.triples.classmodels.ApiStatus;
import com.prilenex.triples.classmodels.ConcertInfo;
import com.prilenex.triples.classmodels.ConcertListInfo;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.HelpInfo;
import com.prilenex.triples.classmodels.HelpListInfo;
import com.prilenex.triples.classmodels.NoticeInfo;
import com.prilenex.triples.classmodels.NoticeListInfo;
import com.prilenex.triples.classmodels.PageInfo;
import com.prilenex.triples.classmodels.SyncPlayInfo;
import com.prilenex.triples.classmodels.SyncPlayListInfo;
import com.prilenex.triples.classmodels.ThemeMemberList;
import com.prilenex.triples.classmodels.TicketInfo;
import com.prilenex.triples.classmodels.UserAccountStatus;
import com.prilenex.triples.classmodels.UserDeviceListInfo;
import com.prilenex.triples.concert.ConcertActivity;
import com.prilenex.triples.concert.ConcertFragment;
import com.prilenex.triples.concert.ConcertGuideDialog;
import com.prilenex.triples.control.ControlFragment;
import com.prilenex.triples.dfu.DeviceUpgradeDialog;
import com.prilenex.triples.dfu.DfuActivity;
import com.prilenex.triples.interfaces.IOnNetworEventListener;
import com.prilenex.triples.my.BoardActivity;
import com.prilenex.triples.my.MyFragment;
import com.prilenex.triples.receivers.NetworkChangeReceiver;
import com.prilenex.triples.utils.LanguageUtil;
import com.prilenex.triples.utils.ProgressBarUtil;
import com.prilenex.triples.utils.Utils;
import com.prilenex.triples.viewmodels.ApiViewModel;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * The activity is both the network event listener and the BeatSync service callback. It hands
 * itself to the shared manager on create, on every resume and after every connection dialog
 * result, so device events come back here after a dialog or another screen has been in front.
 */
public class MainActivity extends AppCompatActivity implements
        IOnNetworEventListener,
        BeatSyncServiceInterface {

    private final String logTag = "MainActivity";
    /**
     * Holds one of CONTENTS_INIT, CONTENTS_BEATLIGHT, CONTENTS_BEATSYNC, CONTENTS_CONCERT or
     * CONTENTS_MY. Only setUiStatus changes it, and it stores any string it is given, including
     * ones its switch does not handle. It starts as CONTENTS_INIT, which lets the first
     * checkUserDeviceList move straight to the BeatSync tab.
     */
    private String currentContentsState = "CONTENTS_INIT";

    /**
     * Static and set to this activity in onCreate, not to the application context. Preferences,
     * Glide and the title bar click dialogs all go through it, so it points at whichever
     * MainActivity instance was created last.
     */
    public static Context appContext;

    private TextView titleTextView;
    private ImageView artistImageView;
    private ImageView deviceImageView;
    /**
     * A zero-saturation filter built in initViews. updateTitleBarConnection puts it on the device
     * image while no device is connected and takes it off again on connection.
     */
    private ColorFilter grayColorFilter;

    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private GoogleSignInClient googleSignInClient;
    private CallbackManager callbackManager;
    private UserApiClient kakaoUserApiClient;
    private OAuthLogin naverOAuthLogin;
    private BottomNavigationView bottomNavigationView;
    private FragmentManager fragmentManager;
    /**
     * Each fragment switch begins and commits its own transaction in this field. A transaction can
     * be committed only once, so every switch needs a new one.
     */
    private FragmentTransaction fragmentTransaction;

    private BeatlightFragment beatlightFragment;
    private BeatsyncFragment beatsyncFragment;
    private ConcertFragment concertFragment;
    private MyFragment myFragment;
    /**
     * Built in initFragments with the service manager that exists at that moment. This is why
     * onCreate runs initBeatSyncService before initFragments.
     */
    private ControlFragment controlFragment;

    private DeviceConnectionDialog deviceConnectionDialog;
    private ConcertGuideDialog concertGuideDialog;
    private PermissionGuideDialog permissionGuideDialog;

    private ProgressBarUtil progressBarUtil;

    private Utils utils = new Utils();

    // Naver
    String naverAccessToken;
    /**
     * These Naver token fields are only ever written, just before the library logout; nothing in
     * this class reads them back.
     */
    String naverRefreshToken;
    long naverExpiresAt;
    String naverTokenType;

    // Notice
    public ArrayList<NoticeInfo> noticeList = new ArrayList<>();
    /**
     * noticePageInfo is the page sent with each request (index 0, size 100). noticeListPageInfo is
     * the page of the last reply. It starts at index -1 so that the first reply, page 0, differs
     * from it and takes the append branch of updateNoticeList.
     */
    PageInfo noticePageInfo = new PageInfo("0", "100");
    PageInfo noticeListPageInfo = new PageInfo("-1", "1");
    String noticeArtistName;

    // Help
    PageInfo helpPageInfo = new PageInfo("0", "100");
    /**
     * Same pairing as the notice fields. helpPageInfo is always sent as page 0 of size 100, and
     * helpListPageInfo starts at -1 so the first reply is appended to the empty helpList.
     */
    PageInfo helpListPageInfo = new PageInfo("-1", "1");
    ArrayList<HelpInfo> helpList = new ArrayList<>();
    String helpArtistName;

    // 1 when the connector dialog was opened from the MY tab
    private int deviceConnectionState = 0;

    // Language
    LanguageUtil languageUtil;

    // Theme Member
    public static ArrayList memberList = new ArrayList();
    /**
     * Kept so that showDeviceUpgradeDialog can see whether its dialog is still showing and avoid
     * stacking a second one.
     */
    DeviceUpgradeDialog upgradeDialog;

    /**
     * startDfu sets this just before it launches DfuActivity, and every onResume clears it. While
     * it is set, setUiStatus returns at once, so neither the fragment nor the recorded state
     * changes while the firmware screen is in front.
     */
    boolean uiLocked = false;
    // Set when a Bluetooth or location prompt is opened, so the resume that follows it does not
    // reopen it.
    private boolean requirementPromptShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.log(false, logTag, "LifeCycle", "onCreate");
        // The window feature has to be requested before any content is set, or the platform
        // throws. It therefore comes before setContentView, and setFeatureInt below comes after
        // it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        // custom title bar layout
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 2131493079);
        // The screen stays on for as long as this activity's window is visible, not only during
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set before any init call, because the Naver init, preferences and Glide calls that
        // follow all use appContext.
        appContext = this;
        progressBarUtil = new ProgressBarUtil(this);
        languageUtil = new LanguageUtil(this);

        // Reads theme data and the user device list without null checks, so
        // MainApplication.dataManagement must already be filled in before this activity is
        // created.
        logDataManagement();

        // The count is used only for the log line below. Index 0 is read only when the list is
        // non-empty.
        int devCnt = MainApplication.dataManagement.getUserDeviceList().size();

        if (devCnt > 0)
            LogHelper.log(false, logTag, "LifeCycle","onCreate("+devCnt+")" + MainApplication.dataManagement.getUserDeviceList().get(0).getDeviceName());

        // Bluetooth Service
        initBeatSyncService(appContext);
        // Creates the ApiViewModel and attaches every observer before any request can be made.
        // Replies that arrived with no observer attached would only be delivered once one is
        // attached.
        initViewModel();
        // Auth Service
        initServices();
        // Must follow initBeatSyncService, because ControlFragment takes the manager instance in
        // its constructor.
        initFragments();
        initBottomNavigation();
        // Runs after initBottomNavigation and initFragments. It reads the title bar views and
        // restores the master device from the address saved in preferences.
        initViews();

        // Runs on every create. Creating a channel whose ID already exists does not make a
        // duplicate; the system only updates its name and description.
        createNotificationChannels();  // create required notification channels
    }

    @Override
    protected void onStart() {
        LogHelper.log(false, logTag, "LifeCycle", "onStart");
        super.onStart();
        // Paired with unregisterAuthListener in onStop. That call clears firebaseAuth, so this one
        // fetches the instance again.
        registerAuthListener();
    }

    @Override
    protected void onResume() {
        LogHelper.log(false, logTag, "LifeCycle", "onResume");
        super.onResume();
        // Clears the lock that startDfu set, so coming back from the firmware screen lets tab
        // switches work again.
        uiLocked = false;
        // Registered here and unregistered in onPause, so network callbacks reach this activity
        // only while it is in the foreground.
        NetworkChangeReceiver.getInstance().register(appContext, this);
        // Sets this activity again as the manager's callback target, so device events reach it
        // after another screen has set its own interface on the shared manager.
        registerBeatSyncListener(this);
        // Runs on every resume, so a user who leaves Bluetooth or location off is prompted again
        // each time the app comes back, except from the prompt itself: the user has just answered it.
        if (requirementPromptShown) {
            requirementPromptShown = false;
        } else {
            checkRequirements();
        }
        // Brings the connection flags, the master device and the title bar up to date with the
        // manager's real state, which may have changed while the activity was in the background.
        refreshDeviceState();

        // May show a toast and fall back to the Beatlight tab, or select the BeatSync tab. The
        // REQUIRED permission check after it can then open the permission guide on top, on every
        // resume while something is missing.
        checkUserDeviceList();
        checkPermissions(MainApplication.checkPermissionType.REQUIRED);
    }

    @Override
    protected void onPause() {
        LogHelper.log(false, logTag, "LifeCycle", "onPause");
        super.onPause();
        // Balances the register in onResume.
        NetworkChangeReceiver.getInstance().unregister(appContext);
    }

    @Override
    protected void onStop() {
        LogHelper.log(false, logTag, "LifeCycle", "onStop");
        super.onStop();
        // Clears firebaseAuth and firebaseUser; registerAuthListener fetches the instance again on
        // the next start.
        unregisterAuthListener();
    }

    @Override
    protected void onDestroy() {
        LogHelper.log(false, logTag, "LifeCycle", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the Facebook CallbackManager that initServices creates, so that
        // manager has to exist before any result comes back.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////////// BeatSyncService Listener ///
    @Override
    public void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus syncPlayerStatus) {
        LogHelper.log(false, logTag, "onBeatSyncPlayerStatus", syncPlayerStatus.toString());
    }

    @Override
    public void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus connectionStatus) {
        LogHelper.log(false, logTag, "onBeatSyncConnectionStatus", connectionStatus.toString());

        // Both connect and disconnect go through refreshDeviceState, which reads the live
        // connection from the manager rather than trusting the status value. Other statuses only
        // produce the log line.
        switch (connectionStatus) {
            case DEVICE_CONNECTED:
                refreshDeviceState();
                break;

            case DEVICE_DISCONNECTED:
                refreshDeviceState();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBeatSyncButtonStatus(BluetoothDevice device, int rssiValue, BeatSyncServiceManager.ButtonStatus buttonStatus) {
    }

    @Override
    public void onBeatSyncPlayTime(int currentPlayTime) {
        // A play time of 0 marks the first timing report, so the toast appears once at the start
        // and not on every later tick.
        if (currentPlayTime == 0) {
            Toast.makeText(this, getString(R.string.playback_information_received), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus errorStatus) {
        LogHelper.log(false, logTag, "onBeatSyncErrorStatus", errorStatus.toString());

        // A Bluetooth-off or GPS-off error reopens the matching system prompt. Each prompt sets
        // requirementPromptShown, so the resume that follows the user's answer does not prompt a
        // second time.
        switch (errorStatus) {
            case ERROR_BLUETOOTH_DISABLE:
            case ERROR_GPS_DISABLE:
                checkRequirements();
                break;

            default:
                break;
        }

    }

    @Override
    public void onDfuStatus(String dfuStatus) {

    }

    @Override
    public void onBeatlightInfo(BluetoothDevice device, BeatlightInfo beatlightInfo) {
        LogHelper.log(false, logTag, "beatlightInfo", "deviceName : " + beatlightInfo.getDeviceName() + " deviceAddress : " + beatlightInfo.getDeviceAddress() + " batteryLevel : " + beatlightInfo.getBatteryLevel() + " manufactureName : " + beatlightInfo.getManufactureName() +
                " modelName : " + beatlightInfo.getModelName() + " serialNumber : " + beatlightInfo.getSerialNumber() + " firmwareRevision : " + beatlightInfo.getFirmwareRevision() + " hardwareRevision : " + beatlightInfo.getHardwareRevision() + " softwareRevision : " + beatlightInfo.getSoftwareRevision());
        // Waits one second before applying the device info. The no-argument Handler posts to the
        // looper of the calling thread, so this callback has to arrive on a thread that has one,
        // such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyBeatlightInfo(beatlightInfo);
            }
        }, 1000);
    }

    ////////////////////////////////////////////////////////////////////////////////// APP FUNCTION METHODS ///
    private void updatePreferences() {

        // Copies the master device and its theme assets into preferences. Only dataManagement is
        // null-checked; the master device and its firmware info are used as they are. Asset index
        // 0 is stored as the device image, 1 as the DFU image, and 5 and 6 as the two RealSync
        // images.
        DataManagement dataManagement = MainApplication.dataManagement;
        if (dataManagement != null) {
            DeviceInfo masterDeviceInfo = dataManagement.getMasterDeviceInfo();
            LogHelper.log(false, logTag, "updatePreferenceManager", "masterDeviceInfo : " + masterDeviceInfo);

            String masterDeviceName = masterDeviceInfo.getDeviceName();
            String masterDeviceAddress = masterDeviceInfo.getDeviceAddress();
            String masterDeviceAlias = masterDeviceInfo.getDeviceAlias();
            String masterDeviceIconUrl = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 0);
            String masterDeviceDfuImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 1);
            String masterDeviceRealSyncImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 5);
            String masterDeviceRealSyncServiceImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 6);
            String masterDeviceFirmware = MainApplication.dataManagement.getFirmwareInfo(masterDeviceName).getFileUrl();
            String masterArtistName = MainApplication.dataManagement.getArtistName(masterDeviceName);
            // The artist images and links are looked up with a fixed theme key, while
            // masterArtistName comes from the device's own entry.
            String masterArtistSquareImage = MainApplication.dataManagement.getArtistImage("tripleS-V1", 0);
            String masterArtistHorizontalImage = MainApplication.dataManagement.getArtistImage("tripleS-V1", 1);
            String masterArtistUrl = MainApplication.dataManagement.getArtistLink("tripleS-V1", 0);
            String masterArtistStore = MainApplication.dataManagement.getArtistLink("tripleS-V1", 1);

            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_NAME", masterDeviceName);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_ADDRESS", masterDeviceAddress);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_ALIAS", masterDeviceAlias);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_IMAGE", masterDeviceIconUrl);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_FIRMWARE", masterDeviceFirmware);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_DFU_IMAGE", masterDeviceDfuImage);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_REALSYNC_IMAGE", masterDeviceRealSyncImage);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_REALSYNC_SERVICE_IMAGE", masterDeviceRealSyncServiceImage);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_ARTIST_NAME", masterArtistName);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_ARTIST_IMAGE_SQUARE", masterArtistSquareImage);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_ARTIST_IMAGE_HORIZONTAL", masterArtistHorizontalImage);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_ARTIST_URL", masterArtistUrl);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_STORE", masterArtistStore);

            // Keeps the work device address equal to the master address each time the preferences
            // are rebuilt.
            PreferenceManager.setString(appContext, "SHARED_KEY_WORK_DEVICE_ADDRESS", masterDeviceAddress);
            // Redraws the title bar from the values just saved. initViews reads the same two
            // preference keys on the next start, so the bar looks the same after a restart.
            updateTitleBar(masterArtistHorizontalImage, masterDeviceIconUrl);
        }
    }

    private void logDataManagement() {

        // Log output only. Every getThemeData list it walks must be non-null, or onCreate fails
        // here.
        LogHelper.log(false, logTag, "mDataManagement", "VERSION : " + MainApplication.dataManagement.getThemeData().getVersion());
        for (int i=0; i<MainApplication.dataManagement.getThemeData().getThemePackList().size(); i++) {
            LogHelper.log(false, logTag, "mDataManagement", "PACK["+i+"] " + MainApplication.dataManagement.getThemeData().themePackList.get(i).getName() + " " + MainApplication.dataManagement.getThemeData().themePackList.get(i).getDescription() + " " + MainApplication.dataManagement.getThemeData().themePackList.get(i).getId() + " " + MainApplication.dataManagement.getThemeData().themePackList.get(i).getImageUrl());
        }

        for (int i=0; i<MainApplication.dataManagement.getThemeData().themeDeviceList.size(); i++) {
            LogHelper.log(false, logTag, "mDataManagement", "DEVICE["+i+"] " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getName() + " " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getId() + " " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getDescription() + " " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getImageUrl() + " " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getLinkUrl() + " " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getFirmwareInfo().getVersion() + " " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getFirmwareInfo().getFileUrl() + " " + MainApplication.dataManagement.getThemeData().themeDeviceList.get(i).getFirmwareInfo().getFileName());
        }

        for (int i=0; i<MainApplication.dataManagement.getThemeData().themeArtistList.size(); i++) {
            LogHelper.log(false, logTag, "mDataManagement", "ARTIST["+i+"] " + MainApplication.dataManagement.getThemeData().themeArtistList.get(i).getName() + " " + MainApplication.dataManagement.getThemeData().themeArtistList.get(i).getId() + " " + MainApplication.dataManagement.getThemeData().themeArtistList.get(i).getDescription() + " " + MainApplication.dataManagement.getThemeData().themeArtistList.get(i).getImageUrl() + " " + MainApplication.dataManagement.getThemeData().themeArtistList.get(i).getLinkUrl() + " ");
        }

        for (int i=0; i<MainApplication.dataManagement.getThemeData().themeCompanyList.size(); i++) {
            LogHelper.log(false, logTag, "mDataManagement", "COMPANY["+i+"] " + MainApplication.dataManagement.getThemeData().themeCompanyList.get(i).getName() + " " + MainApplication.dataManagement.getThemeData().themeCompanyList.get(i).getId() + " " + MainApplication.dataManagement.getThemeData().themeCompanyList.get(i).getDescription() + " " + MainApplication.dataManagement.getThemeData().themeCompanyList.get(i).getImageUrl() + " " + MainApplication.dataManagement.getThemeData().themeCompanyList.get(i).getLinkUrl() + " ");
        }

        LogHelper.log(false, logTag, "mDataManagement", "USER ID : " + MainApplication.dataManagement.getUserId());

        for (int i=0; i<MainApplication.dataManagement.getUserDeviceList().size(); i++) {
            LogHelper.log(false, logTag, "mDataManagement", "USER DEVICE["+i+"] " + MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceName() + " " + MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress() + " " + MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAlias());
        }
    }

    //region................................................................................ Device Action

    public void refreshDeviceState() {

        // Resets the title bar to disconnected, then looks for the manager's connected device
        // among the stored devices. For example, with stored devices A and B and B connected, B is
        // flagged connected and made master, the bar goes back to full color, and needsUpgrade
        // comes from B's firmware check. After that the current content state decides what to
        // refresh.
        boolean needsUpgrade = false;
        // The list size is read once, so the loop expects the list not to change size while it
        // runs.
        int cnt = MainApplication.dataManagement.getUserDeviceList().size();

        if (MainApplication.beatSyncServiceManager != null) {
            // all device state init
            updateTitleBarConnection(false);
            // check for connected device
            if (MainApplication.beatSyncServiceManager.isConnected()) {
                for(int i = 0; i < cnt; i++) {
                    if (MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress().equals(MainApplication.beatSyncServiceManager.getConnectedDevice().getAddress())) {
                        MainApplication.dataManagement.getUserDeviceList().get(i).setConnected(true);
                        MainApplication.dataManagement.setMasterDeviceInfo(MainApplication.dataManagement.getUserDeviceList().get(i));
                        updateTitleBarConnection(true);
                        // needsUpgrade keeps the result for the last matching device. It is true when a
                        // DFU dialog was shown, and in that case the pending BeatSync player is
                        // not resumed below.
                        needsUpgrade = checkNeedsUpgrade();
                    }
                }
                // Marks the stored devices and the master connected exactly when their address is
                // the connected one.
                MainApplication.dataManagement.setConnectedDeviceAddress(MainApplication.beatSyncServiceManager.getConnectedDevice().getAddress());
            }
            else {
                MainApplication.dataManagement.setConnectedDeviceAddress(null);
            }
        }

        // progress off
        hideProgress();

        // In the Beatlight state the fragment is rebuilt. In the MY state the control screen is
        // reopened only while deviceConnectionState is 1. In the BeatSync state the pending player
        // resumes unless an upgrade dialog has just been shown.
        if (getCurrentState().equals("CONTENTS_BEATLIGHT")) {
            setUiStatus("CONTENTS_BEATLIGHT");
        }
        else if (getCurrentState().equals("CONTENTS_MY")) {

            if (deviceConnectionState == 1) {
                showBeatlightMain();
            }
        }
        else if (getCurrentState().equals("CONTENTS_BEATSYNC")) {
            if (!needsUpgrade) {
                LogHelper.log(false, logTag, "resumeBeatSyncPlayer", "" + needsUpgrade);
                resumeBeatSyncPlayer();
            }
        }
    }

    public void handleNoDeviceState() {

        // A list of one entry or fewer counts as having no device, the same threshold that
        // checkUserDeviceList and the bottom navigation use. In that case the app exits; otherwise
        // the BeatSync tab is selected.
        int cnt = MainApplication.dataManagement.getUserDeviceList().size();
        if (cnt <= 1) {
            // BACK button force to exit
            exitApp();
        }
        else {
            // Setting the selected item calls the navigation listener, which starts the BeatSync
            // list request. The tab's fragment then appears when the reply arrives.
            bottomNavigationView.setSelectedItemId(R.id.navigation_beatsync);
        }

    }

    public void authSignOut() {
        LogHelper.log(false, logTag, "FIREBASE", "authSignOut");
        if (firebaseAuth != null)
            firebaseAuth.signOut();
        // The device command goes out before the providers sign out, while the connection is still
        // up. Each provider's completion then calls accountSignOut; only the first sends the server
        // request.
        signOutRequested = false;
        // Google's completion calls accountSignOut whether or not its task succeeded. Facebook
        // does so only when a token exists, and Kakao only on success.
        sendSecondaryCommand();
        googleSignOut();
        facebookSignOut();
        kakaoSignOut();
        naverSignOut();
    }

    private void sendPrimaryCommand() {
        // Sends a fixed hex command, and only while the manager reports a connection.
        // updateTitleBarConnection(true) calls this on each connected refresh.
        if (MainApplication.beatSyncServiceManager != null && MainApplication.beatSyncServiceManager.isConnected()) {
            MainApplication.beatSyncServiceManager.sendCommand("F100000000000000000000000000000000000000");
        }
    }

    private void sendSecondaryCommand() {
        // Same guard as the primary command. authSignOut calls this first, so the command goes out
        // while the device is still connected.
        if (MainApplication.beatSyncServiceManager != null && MainApplication.beatSyncServiceManager.isConnected()) {
            MainApplication.beatSyncServiceManager.sendCommand("0F000000000000000000424C45474F4F44425945");
        }
    }

    public void onManualClick(int deviceIndex, String deviceName, String url) {
        // The web page opens in non-self mode with the title "<deviceName> Manual". deviceIndex
        // plays no part.
        openWebPage(false, deviceName + " Manual", url);
    }

    public void onBeatlightMainButtonClick(int index, String address) {

        // The new DataManagement is replaced at once by the shared instance. setMasterDeviceInfo
        // below therefore changes the app-wide master device, not a copy.
        DataManagement tempDataManagement = new DataManagement();
        tempDataManagement = MainApplication.dataManagement;

        DeviceInfo selectDeviceInfo = new DeviceInfo();

        int cnt = MainApplication.dataManagement.getUserDeviceList().size();
        // When any stored address equals the given one, the entry at index becomes the selection.
        // With no match, the empty DeviceInfo created above stays selected and counts as not
        // connected.
        for(int i = 0; i < cnt; i++) {
            if (MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress().equals(address)) {
                selectDeviceInfo = MainApplication.dataManagement.getUserDeviceList().get(index);
            }
        }

        tempDataManagement.setMasterDeviceInfo(selectDeviceInfo);

        LogHelper.log(false, logTag, "onBeatlightMainButtonClick", "SELECT : " + selectDeviceInfo.getDeviceName());

        // A connected device opens member selection straight away if memberList is already filled.
        // Otherwise it requests the list, and the theme member observer opens the selector when
        // the reply arrives.
        if (selectDeviceInfo.isConnected()) {
            if (memberList != null && memberList.size() > 0)
                openMemberSelect();
            else
                requestMemberList("tripleS");
        } else {
            // The message is a literal string, not a string resource, so it does not change with
            // the app language.
            Toast.makeText(appContext, "\uc751\uc6d0\ub3c4\uad6c\ub97c \uba3c\uc800 \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onBeatlightDeviceClick(int index, String address) {

        // As in onBeatlightMainButtonClick, this ends up as the shared instance, so setting the
        // master device here is visible app-wide and to the dialog built below.
        DataManagement tempDataManagement = new DataManagement();
        tempDataManagement = MainApplication.dataManagement;

        DeviceInfo selectDeviceInfo = new DeviceInfo();

        int cnt = MainApplication.dataManagement.getUserDeviceList().size();
        for(int i = 0; i < cnt; i++) {
            if (MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress().equals(address)) {
                selectDeviceInfo = MainApplication.dataManagement.getUserDeviceList().get(index);
            }
        }

        tempDataManagement.setMasterDeviceInfo(selectDeviceInfo);

        LogHelper.log(false, logTag, "onBeatlightMainButtonClick", "SELECT : " + selectDeviceInfo.getDeviceName());

        // For a connected device this writes the master preferences and compares firmware. For a
        // disconnected one it opens the search or connector dialog instead.
        if (selectDeviceInfo.isConnected()) {
            MainApplication.dataManagement.setMasterDeviceInfo(selectDeviceInfo);

            String selectDeviceName = MainApplication.dataManagement.getUserDeviceList().get(index).getDeviceName();
            // The theme device for the selected name must exist, since its firmware info is read
            // without a check. Its version string is compared with the revision the device
            // reported.
            String selectDeviceNextFirmware = MainApplication.dataManagement.getThemeData().getThemeDevice(selectDeviceName).getFirmwareInfo().getVersion();
            String selectDeviceFirmwareVersion = MainApplication.dataManagement.getUserDeviceList().get(index).getFirmwareRevision();

            String masterDeviceName = MainApplication.dataManagement.getMasterDeviceInfo().getDeviceName();
            String masterDeviceAddress = MainApplication.dataManagement.getMasterDeviceInfo().getDeviceAddress();
            String masterDeviceFirmware = MainApplication.dataManagement.getThemeData().getThemeDevice(masterDeviceName).getFirmwareInfo().getFileUrl();

            // The name, address and firmware keys are written here and then again in the block
            // below with the same values, so the final preference state equals the second block's.
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_NAME", masterDeviceName);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_ADDRESS", masterDeviceAddress);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_FIRMWARE", masterDeviceFirmware);

            String masterDeviceIconUrl = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 0);
            String masterDeviceDfuImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 1);
            String masterDeviceRealSyncImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 5);
            String masterDeviceRealSyncServiceImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 6);

            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_NAME", masterDeviceName);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_ADDRESS", masterDeviceAddress);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_IMAGE", masterDeviceIconUrl);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_FIRMWARE", masterDeviceFirmware);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_DFU_IMAGE", masterDeviceDfuImage);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_REALSYNC_IMAGE", masterDeviceRealSyncImage);
            PreferenceManager.setString(appContext, "SHARED_KEY_MASTER_DEVICE_REALSYNC_SERVICE_IMAGE", masterDeviceRealSyncServiceImage);

            // Any difference between the two strings starts DFU, older or newer. For example,
            // "1.2" against "1.3" triggers it, while matching strings do not. startDfu still
            // refuses when the battery is below 30 percent.
            if (!selectDeviceFirmwareVersion.equals(selectDeviceNextFirmware)) {
                startDfu();
            }
        } else {
            // A device with an empty name has never been registered, so the dialog opens in search
            // mode; a known name opens it in connector mode.
            if (selectDeviceInfo.getDeviceName().equals("")) {
                deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_SEARCH", MainApplication.beatSyncServiceManager, tempDataManagement);
            }
            else {
                deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_CONNECTOR", MainApplication.beatSyncServiceManager, tempDataManagement);
            }
            showDeviceConnectionDialog();
        }
    }

    public void onDeviceDeleteClick(int index, String address) {

        // Only a non-empty address builds a new delete dialog. showDeviceConnectionDialog below
        // runs either way and shows whatever dialog the field holds.
        if (!address.equals("")) {
            // 1.Create Temp Management
            DataManagement tempDataManagement = MainApplication.dataManagement;

            // 2.Create Temp Devinceinfo
            DeviceInfo selectDeviceInfo = new DeviceInfo();
            int cnt = MainApplication.dataManagement.getUserDeviceList().size();
            for(int i = 0; i < cnt; i++) {
                if (MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress().equals(address)) {
                    selectDeviceInfo = MainApplication.dataManagement.getUserDeviceList().get(index);
                }
            }

            // 3.Devinceinfo to Tmp management
            tempDataManagement.setMasterDeviceInfo(selectDeviceInfo);

            // 4.CALL DeviceDelete with Tmp management Dialog
            deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_DELETE", MainApplication.beatSyncServiceManager, tempDataManagement);
        }
        showDeviceConnectionDialog();
    }

    public void onDeviceEditClick(int index, String address) {

        // Same flow as delete, but the dialog opens in editor mode. The edit result reaches
        // onDeviceEdited through the dialog listener.
        if (!address.equals("")) {
            // 1.Create Temp Management
            DataManagement tempDataManagement = MainApplication.dataManagement;

            // 2.Create Temp Devinceinfo
            DeviceInfo selectDeviceInfo = new DeviceInfo();
            int cnt = MainApplication.dataManagement.getUserDeviceList().size();
            for(int i = 0; i < cnt; i++) {
                if (MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress().equals(address)) {
                    selectDeviceInfo = MainApplication.dataManagement.getUserDeviceList().get(index);
                }
            }

            // 3.Devinceinfo to Tmp management
            tempDataManagement.setMasterDeviceInfo(selectDeviceInfo);

            // 4.CALL DeviceEdit with Tmp management Dialog
            deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_EDITOR", MainApplication.beatSyncServiceManager, tempDataManagement);
        }
        showDeviceConnectionDialog();
    }

    void requestBatteryOptimizationIgnore() {
        // Nothing happens when the package is already exempt from battery optimization. Otherwise
        // the system is asked to exempt this package through a package: URI, which opens a system
        // confirmation.
        if (!((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent();

            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName))
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }

            startActivity(intent);
        }
    }

    void requestDataOptimizationIgnore() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Runs only on a metered network. When background data is restricted for the app, it opens
        // that app's data restriction settings as a new task.
        if (connectivityManager.isActiveNetworkMetered()) {
            switch (connectivityManager.getRestrictBackgroundStatus()) {

                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    LogHelper.log(false, logTag, "requestIgnoreDataOptimization", "RESTRICT_BACKGROUND_STATUS_ENABLED");
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    LogHelper.log(false, logTag, "requestIgnoreDataOptimization", "RESTRICT_BACKGROUND_STATUS_WHITELISTED");

                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    LogHelper.log(false, logTag, "requestIgnoreDataOptimization", "RESTRICT_BACKGROUND_STATUS_DISABLED");
                    break;

                default:
                    break;
            }
        } else {
            LogHelper.log(false, logTag, "requestIgnoreDataOptimization", "ELSE");
        }
    }

    //endregion

    //region................................................................................Concert Action

        private ConcertInfo concertInfo = new ConcertInfo();

        public void onConcertSelected(int index, ConcertInfo selectConcertInfo) {
            LogHelper.log(false, logTag, "onConcertSelected", "[" + index + "]");
            runActivityConcert(selectConcertInfo);
        }

        private void runActivityConcert(ConcertInfo concertInfo) {
            LogHelper.log(false, logTag, "runActivityConcert", "");

            this.concertInfo = concertInfo;

            // A concert that has started opens ConcertActivity with the concert as an extra. One
            // that has not started shows the guide dialog in type 0 with no ticket.
            if (concertInfo.isStarted()) {
                Intent intent = new Intent(this, ConcertActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("EXTRA_KEY_DATA_CONCERT", this.concertInfo);
                startActivity(intent);
            } else {
                runConcertGuideDialog(0, this.concertInfo, null);
            }
        }

        private void runConcertGuideDialog(int type, ConcertInfo concertInfo, TicketInfo ticketInfo) {
            LogHelper.log(false, logTag, "runConcertGuideDialog", "");

            // Built each time the method runs. The listener only logs the confirmation, so closing
            // the dialog has no other effect in this class.
            concertGuideDialog = new ConcertGuideDialog(MainActivity.this, type, concertInfo, ticketInfo);
            concertGuideDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            concertGuideDialog.setListener(new ConcertGuideDialog.ConcertGuideDialogListener() {
                @Override
                public void onConfirm() {
                    LogHelper.log(false, logTag, "ConcertGuideDialog", "OK");
                }
            });
            concertGuideDialog.show();
        }
    //endregion

    //region ................................................................................ Concert API Action

        public void updateConcertList(ConcertListInfo listInfo){
            // Unlike help and notice, each concert reply replaces the whole list and its page
            // info. The concert tab is then shown no matter which tab is selected.
            concertArtistName = listInfo.getArtistName();
            concertListPageInfo = listInfo.getPageInfo();
            concertList.clear();
            concertList.addAll(listInfo.getConcertList());

            setUiStatus("CONTENTS_CONCERT");
            LogHelper.log(false, logTag, "updateConcertList", "NUM : " + concertList.size());
            LogHelper.log(false, logTag, "updateConcertList", "ARTIST NAME : " + listInfo.getArtistName());
            LogHelper.log(false, logTag, "updateConcertList", "PAGE INFO : INDEX [" + listInfo.getPageInfo().getIndexText() + "] SIZE [" + listInfo.getPageInfo().getSizeText() + "]");
        }

        private void logConcertList(ConcertListInfo listInfo){
            LogHelper.log(false, logTag, "concertListInfo", "NUM : " + listInfo.getConcertList().size());
            LogHelper.log(false, logTag, "concertListInfo", "ARTIST NAME : " + listInfo.getArtistName());
            LogHelper.log(false, logTag, "concertListInfo", "PAGE INFO : INDEX [" + listInfo.getPageInfo().getIndexText() + "] SIZE [" + listInfo.getPageInfo().getSizeText() + "]");
        }

        public void gotoConcertList() {
            // The artist name is the one updatePreferences saved. concertPageInfo is always page 0
            // of size 100, and the language comes from languageUtil, so this call needs that
            // object to exist.
            requestConcertList(PreferenceManager.getString(appContext,"SHARED_KEY_MASTER_ARTIST_NAME"), concertPageInfo, languageUtil.getLanguage());
        }
        //endRegion

    //region ................................................................................Help Action
        private void gotoHelpActivity() {
            LogHelper.log(false, logTag, "gotoHelpActivity", "");
            // Hides the spinner that requestHelpList showed, then opens the board in FAQ mode with
            // the whole helpList as an extra.
            hideProgress();
            Intent intent = new Intent(this, BoardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("EXTRA_KEY_DATA_BOARD_TYPE", getString(R.string.board_type_faq));
            intent.putExtra("EXTRA_KEY_DATA_BOARD_TITLE", getString(R.string.board_title_faq));
            intent.putExtra("EXTRA_KEY_DATA_HELP", helpList);
            startActivity(intent);
        }
    //endregion

    //region ................................................................................Help API Action
        public void updateHelpList(HelpListInfo listInfo){

            // A reply whose page index differs from the last one received is appended, and its
            // artist is adopted. The same page with a different artist replaces the list; the same
            // page and artist leaves it as it was. For example, after page 0 a second page-0 reply
            // for the same artist adds nothing.
            if (helpListPageInfo.getPageIndex() != listInfo.getPageInfo().getPageIndex()) {
                helpListPageInfo = listInfo.getPageInfo();
                helpList.addAll(listInfo.getHelpList());
                helpArtistName = listInfo.getArtistName();
            }
            else if (!listInfo.getArtistName().equals(helpArtistName)) {
                helpArtistName = listInfo.getArtistName();
                helpListPageInfo = listInfo.getPageInfo();
                helpList.clear();
                helpList.addAll(listInfo.getHelpList());
            }

            LogHelper.log(false, logTag, "updateHelpList", "NUM : " + helpList.size());
            for (int i = 0; i < helpList.size(); i ++) {
                LogHelper.log(false, logTag, "updateHelpList", "[" + i + "] " + helpList.get(i).getTitle() + " " + helpList.get(i).getContent() + " " + helpList.get(i).getDate() + " ");
            }

            // Opens the board on every reply, even one that left the list unchanged.
            gotoHelpActivity();
        }

        private void logHelpList(HelpListInfo listInfo){
            LogHelper.log(false, logTag, "HelpListInfo", "NUM : " + listInfo.getHelpList().size());
            LogHelper.log(false, logTag, "HelpListInfo", "ARTIST NAME : " + listInfo.getArtistName());
            LogHelper.log(false, logTag, "HelpListInfo", "PAGE INFO : INDEX [" + listInfo.getPageInfo().getIndexText() + "] SIZE [" + listInfo.getPageInfo().getSizeText() + "]");
        }

        public void loadHelpList() {
            // Uses a fixed artist key rather than the saved master artist, and always asks for
            // page 0 of size 100.
            requestHelpList("tripleS", helpPageInfo);
        }

        public void loadNoticeList() {
            // Same fixed artist and page rule as loadHelpList. The reply goes through
            // updateNoticeList, which opens the notice board.
            requestNoticeList("tripleS", noticePageInfo);
        }

        public void updateNoticeList(NoticeListInfo listInfo){

            // Same merge rule as the help list. noticeList belongs to this activity, so a new main
            // screen starts with an empty list.
            if (noticeListPageInfo.getPageIndex() != listInfo.getPageInfo().getPageIndex()) {
                noticeListPageInfo = listInfo.getPageInfo();
                noticeList.addAll(listInfo.getNoticeList());
                noticeArtistName = listInfo.getArtistName();
            }
            else if (!listInfo.getArtistName().equals(noticeArtistName)) {
                noticeArtistName = listInfo.getArtistName();
                noticeListPageInfo = listInfo.getPageInfo();
                noticeList.clear();
                noticeList.addAll(listInfo.getNoticeList());
            }

            LogHelper.log(false, logTag, "updateNoticeList", "NUM : " + noticeList.size());
            for (int i = 0; i < noticeList.size(); i ++) {
                LogHelper.log(false, logTag, "updateNoticeList", "[" + i + "] " + noticeList.get(i).getTitle() + " " + noticeList.get(i).getContent() + " " + noticeList.get(i).getDate() + " ");
            }

            // Opens the notice board on every reply, with the accumulated noticeList as an extra.
            gotoNoticeActivity();
        }

        private void logNoticeList(NoticeListInfo listInfo){
            LogHelper.log(false, logTag, "NoticeListInfo", "NUM : " + listInfo.getNoticeList().size());
            LogHelper.log(false, logTag, "NoticeListInfo", "ARTIST NAME : " + listInfo.getArtistName());
            LogHelper.log(false, logTag, "NoticeListInfo", "PAGE INFO : INDEX [" + listInfo.getPageInfo().getIndexText() + "] SIZE [" + listInfo.getPageInfo().getSizeText() + "]");
        }

        private void gotoNoticeActivity() {
            LogHelper.log(false, logTag, "gotoNoticeActivity", "");
            hideProgress();
            Intent intent = new Intent(this, BoardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("EXTRA_KEY_DATA_BOARD_TYPE", getString(R.string.board_type_notice));
            intent.putExtra("EXTRA_KEY_DATA_BOARD_TITLE", getString(R.string.board_title_notice));
            intent.putExtra("EXTRA_KEY_DATA_NOTICE", noticeList);
            startActivity(intent);
        }
    //endregion

    //region ................................................................................videoList
        PageInfo syncPlayPageInfo = new PageInfo("0", "10");
        PageInfo syncPlayListPageInfo = new PageInfo("-1", "1");
        ArrayList<SyncPlayInfo> syncPlayList = new ArrayList<>();
        private String syncPlayArtistName;

        public void updateBeatSyncList(SyncPlayListInfo listInfo) {

            // Paging appends: pages 0 and then 1 of size 10 leave 20 items in syncPlayList. A
            // reply for the same page but another artist clears the list and starts over with that
            // reply's items.
            if (syncPlayListPageInfo.getPageIndex() != listInfo.getPageInfo().getPageIndex()) {
                syncPlayListPageInfo = listInfo.getPageInfo();
                syncPlayList.addAll(listInfo.getSyncPlayList());
                syncPlayArtistName = listInfo.getArtistName();
            }
            else if (!listInfo.getArtistName().equals(syncPlayArtistName)) {
                syncPlayArtistName = listInfo.getArtistName();
                syncPlayListPageInfo = listInfo.getPageInfo();
                syncPlayList.clear();
                syncPlayList.addAll(listInfo.getSyncPlayList());
            }

            // The list is shown only while its tab is selected, so a late reply takes over no other tab.
            if (bottomNavigationView.getSelectedItemId() == R.id.navigation_beatsync) setUiStatus("CONTENTS_BEATSYNC");
            LogHelper.log(false, logTag, "updateBeatSyncList", "NUM : " + syncPlayList.size());
            for (int i = 0; i < syncPlayList.size(); i ++) {
                LogHelper.log(false, logTag, "updateBeatSyncList", "[" + i + "] " + syncPlayList.get(i).getSyncPlayId() + " " + syncPlayList.get(i).getTitle() + " " + syncPlayList.get(i).getSubtitle() + " " + syncPlayList.get(i).getThumbnailUrl() + " " + syncPlayList.get(i).getStartDate() + " " + syncPlayList.get(i).getArtistName() + " " + syncPlayList.get(i).getAlbumName() + " " + syncPlayList.get(i).getContentUrl() + " " +syncPlayList.get(i).getPlayType() + " " +syncPlayList.get(i).getDescription() + " " +syncPlayList.get(i).getEndDate() + " ");
            }

        }

        private void logSyncPlayList(SyncPlayListInfo listInfo){
            LogHelper.log(false, logTag, "syncPlayListInfo", "NUM : " + listInfo.getSyncPlayList().size());
            LogHelper.log(false, logTag, "syncPlayListInfo", "ARTIST NAME : " + listInfo.getArtistName());
            LogHelper.log(false, logTag, "syncPlayListInfo", "PAGE INFO : INDEX [" + listInfo.getPageInfo().getIndexText() + "] SIZE [" + listInfo.getPageInfo().getSizeText() + "]");
        }
    //endregion

    //region .................................................................................. user api action ///

    public DataManagement getDataManagement() {
        // Returns the shared instance itself, so callers that change it change app-wide state.
        return MainApplication.dataManagement;
    }

    public static final BeatSyncServiceManager getBeatSyncServiceManager() {
        return MainApplication.beatSyncServiceManager;
    }

    public int getBatteryLevel() {
        // An empty or null level reads as 100, and a negative one is clamped to 0. For example,
        // "-5" gives 0, "" gives 100 and "42" gives 42. A non-numeric string makes parseInt throw
        // NumberFormatException, and values over 100 are not capped.
        String batteryLevel = getDataManagement().getMasterDeviceInfo().getBatteryLevel();
        if (batteryLevel != null && !batteryLevel.equals(""))
        {
            int percent = Integer.parseInt(batteryLevel);
            if (percent < 0) percent = 0;
            return percent;
        }
        else
            return 100;
    }

    public boolean checkNeedsUpgrade() {

        String currentFirmware = getDataManagement().getMasterDeviceInfo().getFirmwareRevision();
        String nextFirmware = getDataManagement().getMasterThemeDevice().getFirmwareInfo().getVersion();

        boolean result = false;
        // An upgrade is flagged only when both version strings are present, non-empty and
        // different. For example, a current "1.0.2" against "1.0.3" gives true, and a null current
        // revision gives false.
        if (currentFirmware != null && nextFirmware != null && currentFirmware.length() > 0 && nextFirmware.length() > 0) {
            if (!currentFirmware.equals(nextFirmware)) result = true;
        }

        int batteryLevel = getBatteryLevel();
        // The low-battery warning appears whenever the level is below 30, even when no upgrade is
        // needed, so every connected refresh can show it.
        if (batteryLevel < 30)
            Toast.makeText(this, batteryLevel+"%\n"+getString(R.string.upgrade_low_battery), Toast.LENGTH_SHORT).show();

        // Showing the upgrade dialog is a side effect of this check. refreshDeviceState uses the
        // returned true to hold back the pending BeatSync player.
        if (result) {
            showDeviceUpgradeDialog();
        }

        return result;
    }

    public void openMemberSelect() {
        // With no service manager the member screen does not open, and no message is shown.
        if (MainApplication.beatSyncServiceManager != null) {
            Intent intent = new Intent(this, MemberSelectActivity.class);
            startActivity(intent);
        }
    }

    private void logThemeMemberList(ThemeMemberList themeMemberList) {

        LogHelper.log(false, logTag, "ThemeMemberList", "ARTIST NAME : " + themeMemberList.getArtistName());
    }

    public void updateMemberList(ThemeMemberList themeMemberList) {

        // Puts a new list holding the reply's members into the static field. Later Beatlight main
        // button clicks then open the selector without another request, until the process ends.
        memberList = new ArrayList();
        memberList.clear();
        memberList.addAll(themeMemberList.getMemberList());


        LogHelper.log(false, logTag, "updateMemberList", "ARTIST NAME : " + themeMemberList.getArtistName());
        LogHelper.log(false, logTag, "updateMemberList", "MEMBER NUM : " + memberList.size());

        hideProgress();
        openMemberSelect();
    }

    private void requestMemberList(String artistName) {
        // Shows progress only when the request can be made. The member observer and the API status
        // observer both hide it again.
        if (MainApplication.apiViewModel != null) {
            showProgress();
            LogHelper.log(false, logTag, "MemberListLoad", artistName);
            MainApplication.apiViewModel.requestMemberList(artistName);
        }
    }

    private void requestHelpList(String artistName, PageInfo pageInfo) {
        if (MainApplication.apiViewModel != null) {
            showProgress();
            // Falls back to the "ko" language code when languageUtil has not been created yet.
            String language = "ko";

            if (languageUtil != null) {
                language = languageUtil.getLanguage();
            }

            MainApplication.apiViewModel.requestHelpList(artistName, pageInfo, language);
        }
    }

    private void requestNoticeList(String artistName, PageInfo pageInfo) {
        if (MainApplication.apiViewModel != null) {
            showProgress();

            String language = "ko";
            if (languageUtil != null) {
                language = languageUtil.getLanguage();
            }
            LogHelper.log(false, logTag, "NoticeListLoad", language);

            MainApplication.apiViewModel.requestNoticeList(artistName, pageInfo, language);
        }
    }

    private void requestSyncPlayList(String artistName, PageInfo pageInfo) {
        if (MainApplication.apiViewModel != null) {
            showProgress();
            MainApplication.apiViewModel.requestSyncPlayList(artistName, pageInfo);
        }
    }

    /**
     * The caller supplies the language. Progress stays up until the concert or API status observer
     * hides it.
     */
    private void requestConcertList(String artistName, PageInfo pageInfo, String language) {
        if (MainApplication.apiViewModel != null) {
            showProgress();
            MainApplication.apiViewModel.requestConcertList(artistName, pageInfo, language);
        }
    }

    private void checkUserDeviceList() {

        if (MainApplication.dataManagement != null) {
            LogHelper.log(false, logTag, "checkUserDeviceList", "[STATUS] : " + getCurrentState());
            int cnt = MainApplication.dataManagement.getUserDeviceList().size();
            // A list of one entry or fewer counts as empty: a toast is shown and the default title
            // images and Beatlight tab come back. Otherwise the BeatSync tab is selected only from
            // the initial or BeatSync state, so a user on another tab stays there after a resume.
            if (cnt <= 1) {
                LogHelper.log(false, logTag, "checkUserDeviceList", "[EMPTY] : " + cnt);
                Toast.makeText(this, R.string.auth_toast_device_info, Toast.LENGTH_SHORT).show();
                showDefaultState();
            } else {
                LogHelper.log(false, logTag, "checkUserDeviceList", "[HAVE] : " + MainApplication.dataManagement.getUserDeviceList().get(0).getDeviceName());
                if (getCurrentState().equals("CONTENTS_BEATSYNC") || getCurrentState().equals("CONTENTS_INIT")) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_beatsync);
                }
            }
        }
    }

    public void updateUserDeviceList(UserDeviceListInfo userDeviceListInfo) {

        if (MainApplication.dataManagement != null) {
            // The server list replaces the stored one, and refreshDeviceState then marks the
            // connected entry again, since fresh entries do not carry that flag.
            MainApplication.dataManagement.setUserDeviceList(userDeviceListInfo.userDeviceList);
            refreshDeviceState();
        }
    }

    private void logUserDeviceList(UserDeviceListInfo userDeviceListInfo) {
        LogHelper.log(false, logTag, "userDeviceListInfoObserver", "USER ID : " + userDeviceListInfo.getUserId());
        for (int i=0; i<userDeviceListInfo.getUserDeviceList().size(); i++) {
            LogHelper.log(false, logTag, "userDeviceListInfoObserver", "USER DEVICE["+i+"] " + userDeviceListInfo.getUserDeviceList().get(i).getDeviceName() + " " + userDeviceListInfo.getUserDeviceList().get(i).getDeviceAddress() + " " + userDeviceListInfo.getUserDeviceList().get(i).getDeviceAlias());
        }
    }

    public void applyBeatlightInfo(BeatlightInfo beatlightInfo) {

        if (MainApplication.dataManagement != null) {
            if (beatlightInfo != null) {

                // Copies every field of the report into the master device object, flags it
                // connected, and then brings the stored list into line with it.
                MainApplication.dataManagement.getMasterDeviceInfo().setConnected(true);
                MainApplication.dataManagement.getMasterDeviceInfo().setDeviceName(beatlightInfo.getDeviceName());
                MainApplication.dataManagement.getMasterDeviceInfo().setDeviceAddress(beatlightInfo.getDeviceAddress());
                MainApplication.dataManagement.getMasterDeviceInfo().setBatteryLevel(beatlightInfo.getBatteryLevel());
                MainApplication.dataManagement.getMasterDeviceInfo().setManufactureName(beatlightInfo.getManufactureName());
                MainApplication.dataManagement.getMasterDeviceInfo().setModelName(beatlightInfo.getModelName());
                MainApplication.dataManagement.getMasterDeviceInfo().setSerialNumber(beatlightInfo.getSerialNumber());
                MainApplication.dataManagement.getMasterDeviceInfo().setFirmwareRevision(beatlightInfo.getFirmwareRevision());
                MainApplication.dataManagement.getMasterDeviceInfo().setHardwareRevision(beatlightInfo.getHardwareRevision());
                MainApplication.dataManagement.getMasterDeviceInfo().setSoftwareRevision(beatlightInfo.getSoftwareRevision());

                boolean reg = false;
                int cnt = MainApplication.dataManagement.getUserDeviceList().size();
                // An entry with the reported address is replaced by the master object itself, and
                // every other entry is marked disconnected. If nothing matched, the master is
                // appended. For example, list A,B with info for C ends as A and B disconnected,
                // then C.
                for(int i = 0; i < cnt; i++) {
                    if (MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress().equals(beatlightInfo.getDeviceAddress())) {
                        // The list slot and the master are now one object, so later changes to the
                        // master also show in this list entry.
                        MainApplication.dataManagement.getUserDeviceList().set(i, MainApplication.dataManagement.getMasterDeviceInfo());
                        reg = true;
                    }
                    else {
                        MainApplication.dataManagement.getUserDeviceList().get(i).setConnected(false);
                    }

                    LogHelper.log(false, logTag, "IDX", "["+i+"] DEVICE NAME[" + MainApplication.dataManagement.getUserDeviceList().get(i).getDeviceAddress()+"]");
                }

                if (!reg) MainApplication.dataManagement.getUserDeviceList().add(MainApplication.dataManagement.getMasterDeviceInfo());
                // Preference update
                updatePreferences();
                // Contents update
                refreshDeviceState();
                // Ends the spinner that onDeviceRegistered or onDeviceConnected showed before
                // requesting the device info.
                hideProgress();
            }
        }
    }
    //endregion

    //region .................................................................................. API Status Observer ///
    private final Observer<ApiStatus> apiStatusObserver = new Observer<ApiStatus>() {
        @Override
        public void onChanged(ApiStatus apiStatus) {
            LogHelper.log(false, logTag, "ApiStatusObserver", "[NAME] " + apiStatus.getName() + " [STATUS] " + apiStatus.getStatus());
            // Any API status report dismisses the progress indicator, which also covers requests
            // such as device update and delete that have no observer of their own here.
            hideProgress();
            // result is not used
            apiStatus.getName().equals("user_device_list");
        }
    };
    //endregion

    //region UserAccount Observer

    String accountStatus = "";
    /**
     * Starts false. The first provider completion to reach accountSignOut sets it and sends the
     * server request; the later ones return early. authSignOut clears it again for the next
     * sign-out.
     */
    private boolean signOutRequested;
    final Observer<UserAccountStatus> userAccountObserver = new Observer<UserAccountStatus>() {
        @Override
        public void onChanged(UserAccountStatus userAccountStatus) {
            if (userAccountStatus != null) {
                LogHelper.log(false, logTag, "UserAccountStatusObserver", userAccountStatus.getUserId() + " " + userAccountStatus.getStatus());
                accountStatus = userAccountStatus.getStatus();
                // The status string is assumed to be non-null. A SIGN_OUT status leads to
                // AuthActivity after a one-second delay, and other statuses are only stored in
                // accountStatus.
                if (accountStatus.equals("SIGN_OUT")) {
                    gotoAuthActivityDelayed();
                }
            } else {
                LogHelper.log(false, logTag, "UserAccountStatusObserver", "NULL");
            }
        }
    };
    //endregion

    //region UserDeviceList Observer
    private final Observer<UserDeviceListInfo> userDeviceListObserver = new Observer<UserDeviceListInfo>() {
        @Override
        public void onChanged(UserDeviceListInfo userDeviceListInfo) {
            if (userDeviceListInfo != null) {
                logUserDeviceList(userDeviceListInfo);
                // Replaces the stored device list and re-applies the connection state. A null
                // value only logs, and progress is hidden either way.
                updateUserDeviceList(userDeviceListInfo);
            } else {
                LogHelper.log(false, logTag, "UserDeviceListInfoObserver", "NULL");
            }
            hideProgress();
        }
    };
    //endregion

    //region SyncPlayList Observer
    private final Observer<SyncPlayListInfo> syncPlayListObserver = new Observer<SyncPlayListInfo>() {
        @Override
        public void onChanged(SyncPlayListInfo syncPlayListInfo) {
            if (syncPlayListInfo != null) {

                logSyncPlayList(syncPlayListInfo);
                // Merges the page into syncPlayList. The list screen is shown only while the
                // BeatSync tab is selected.
                updateBeatSyncList(syncPlayListInfo);
            } else {
                LogHelper.log(false, logTag, "SyncPlayListInfoObserver", "NULL");
            }
            hideProgress();
        }
    };
    //endregion

    //region ConcertList Observer
    private final Observer<ConcertListInfo> concertListObserver = new Observer<ConcertListInfo>() {
        @Override
        public void onChanged(ConcertListInfo concertListInfo) {
            if (concertListInfo != null) {

                logConcertList(concertListInfo);
                // Replaces the concert list and switches to the concert tab. A null value leaves
                // the current list as it is.
                updateConcertList(concertListInfo);
            } else {
                LogHelper.log(false, logTag, "ConcertListInfoObserver", "NULL");
            }
            hideProgress();
        }
    };
    //endregion

    //region NoticeList Observer
    private final Observer<NoticeListInfo> noticeListObserver = new Observer<NoticeListInfo>() {
        @Override
        public void onChanged(NoticeListInfo noticeListInfo) {
            if (noticeListInfo != null) {

                logNoticeList(noticeListInfo);
                // Merges the notice page and opens the notice board.
                updateNoticeList(noticeListInfo);
            } else {
                LogHelper.log(false, logTag, "NoticeListInfoObserver", "NULL");
            }
            hideProgress();
        }
    };
    //endregion

    //region HelpList Observer
    private final Observer<HelpListInfo> helpListObserver = new Observer<HelpListInfo>() {
        @Override
        public void onChanged(HelpListInfo helpListInfo) {
            if (helpListInfo != null) {

                logHelpList(helpListInfo);
                // Merges the help page and opens the FAQ board.
                updateHelpList(helpListInfo);
            } else {
                LogHelper.log(false, logTag, "HelpListInfoObserver", "NULL");
            }
            hideProgress();
        }
    };
    //endregion

    //region ThemeMember Observer
    private final Observer<ThemeMemberList> themeMemberObserver = new Observer<ThemeMemberList>() {
        @Override
        public void onChanged(ThemeMemberList themeMemberList) {
            if (themeMemberList != null) {

                logThemeMemberList(themeMemberList);
                // Stores the members and opens member selection. A null reply only logs and hides
                // progress, and the selector does not open.
                updateMemberList(themeMemberList);
            } else {
                LogHelper.log(false, logTag, "ThemeMemberListObserver", "NULL");
            }
            hideProgress();
        }
    };
    //endregion

    //region ...................................................................................... SIGNIN ///

    private boolean checkRequirements() {
        // Both checks are stored in locals before they are combined, so both run on every call,
        // and a device with Bluetooth and location both off gets both prompts together.
        boolean bluetoothOn = checkBluetooth();
        boolean locationOn = checkLocation();
        return bluetoothOn && locationOn;
    }

    private boolean checkBluetooth() {
        // When Bluetooth is off this asks for it to be turned on and returns false. The toast
        // appears even when the enable request is skipped below.
        if (Utils.isBluetoothEnabled()) {
            return true;
        }
        else {
            requestBluetoothEnable();
            Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean checkLocation() {
        if (Utils.isLocationEnabled(this)) {
            return true;
        }
        else {
            openLocationSettings();
            Toast.makeText(this, getString(R.string.location_off), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void requestBluetoothEnable() {

        // Unsupported hardware gets no enable request. requirementPromptShown is set only when the
        // system prompt actually opens.
        if (Utils.isBluetoothSupported(this)) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Where BLUETOOTH_CONNECT exists (Android 12 on), without it the enable request is
            // silently skipped, though checkBluetooth still shows its toast.
            if (Utils.needsBluetoothPermissions() && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            requirementPromptShown = true;
            startActivity(intent);
        }
    }

    private void openLocationSettings() {
        Intent intentLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The location settings screen opens as a new task. The flag is set before starting, so
        // the resume after the user comes back does not reopen it.
        intentLocation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requirementPromptShown = true;
        this.startActivity(intentLocation);
    }

    private void initBeatSyncService(Context context) {
        // The manager is stored statically and created once per process; later MainActivity
        // instances reuse it and only register themselves.
        if (MainApplication.beatSyncServiceManager == null) {
            MainApplication.beatSyncServiceManager = new BeatSyncServiceManager(this);
        }

        registerBeatSyncListener(this);
    }

    private void registerBeatSyncListener(BeatSyncServiceInterface beatSyncServiceInterface) {
        BeatSyncServiceManager beatSyncServiceManager = MainApplication.beatSyncServiceManager;
        if (beatSyncServiceManager != null) {
            beatSyncServiceManager.setServiceInterface(beatSyncServiceInterface);
        }
    }

    private void initServices() {
        // The three provider SDKs are initialised before their clients are built further down. The
        // Firebase listener created here only logs sign-in and sign-out.
        initFacebookSdk();
        initKakaoSdk();
        initNaverLogin();
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                FirebaseUser user = auth.getCurrentUser();
                if (user != null) {
                    LogHelper.log(false, logTag, "FIREBASE", "SIGIN-IN : " + user.getUid());
                } else {
                    LogHelper.log(false, logTag, "FIREBASE", "SIGIN-OUT");
                }
            }
        };
        initGoogleSignIn();
        initFacebookCallback();
        initKakaoClient();
        initPlaceholder();
    }

    private void initFacebookSdk() {
        // Initialises the Facebook SDK with the application context and starts app event logging
        // for the application.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());
    }

    private void initFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();
    }

    private void initGoogleSignIn() {
        // Requests an ID token for the web client ID in resources as well as the user's email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void initKakaoSdk() {
        // Initialises Kakao with the app key from resources. It has to run before initKakaoClient
        // builds the user client.
        KakaoSdk.init(this, getString(R.string.kakao_app_key));
    }

    private void initKakaoClient() {
        kakaoUserApiClient = new UserApiClient();
    }

    private void initNaverLogin() {
        naverOAuthLogin = OAuthLogin.getInstance();
        // Initialises the Naver login singleton with the client ID, secret and name from
        // resources, using appContext set earlier in onCreate.
        naverOAuthLogin.init(appContext, getString(R.string.naver_oauth_client_id), getString(R.string.naver_oauth_client_secret), getString(R.string.naver_oauth_client_name));
    }

    private void registerAuthListener() {
        // The instance is fetched again because onStop nulls it. firebaseUser is refreshed here
        // and is null when no one is signed in.
        firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth != null) {
            firebaseUser = firebaseAuth.getCurrentUser();
            if (authStateListener != null) {
                firebaseAuth.addAuthStateListener(authStateListener);
            }
        }
    }

    private void unregisterAuthListener() {
        if (authStateListener != null) {
            if (firebaseAuth != null) {
                firebaseAuth.removeAuthStateListener(authStateListener);
            }
        }

        // Both references are dropped on every stop, whether or not the listener was attached.
        firebaseAuth = null;
        firebaseUser = null;
    }

    private void initPlaceholder() {
    }

    private void initViewModel() {
        initViewModelObservers();
    }

    private void initViewModelObservers() {
        // The view model is scoped to this activity, so each new MainActivity gets its own and
        // overwrites the static reference. The observers are tied to this lifecycle: they deliver
        // only while the activity is started and are removed when it is destroyed.
        MainApplication.apiViewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        MainApplication.apiViewModel.getApiStatus().observe(this, apiStatusObserver);
        MainApplication.apiViewModel.getUserAccountStatus().observe(this, userAccountObserver);
        MainApplication.apiViewModel.getUserDeviceListInfo().observe(this, userDeviceListObserver);
        MainApplication.apiViewModel.getSyncPlayListInfo().observe(this, syncPlayListObserver);
        MainApplication.apiViewModel.getConcertListInfo().observe(this, concertListObserver);
        MainApplication.apiViewModel.getNoticeListInfo().observe(this, noticeListObserver);
        MainApplication.apiViewModel.getHelpListInfo().observe(this, helpListObserver);
        MainApplication.apiViewModel.getThemeMemberList().observe(this, themeMemberObserver);
    }

    private void initBottomNavigation() {
        // bottom navigation menu item click listeners
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The listener's return value decides whether the tapped item becomes selected. A false
        // return keeps the previous tab highlighted.
        bottomNavigationView.setOnNavigationItemSelectedListener((item) -> onNavigationItemSelected(item));
    }

    private void initFragments() {
        fragmentManager = getSupportFragmentManager();
        // Each fragment is created once here and reused; every tab switch replaces the container
        // with one of these instances.
        fragmentTransaction = fragmentManager.beginTransaction();

        beatlightFragment = new BeatlightFragment();
        beatsyncFragment = new BeatsyncFragment();
        concertFragment = new ConcertFragment();
        myFragment = new MyFragment();
        controlFragment = new ControlFragment(MainApplication.beatSyncServiceManager);
    }

    private void initViews() {
        titleTextView = findViewById(R.id.title_bar_text);
        artistImageView = findViewById(R.id.title_bar_artist_image_view);
        deviceImageView = findViewById(R.id.title_bar_device_image_view);

        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the device image gray while disconnected.
        matrix.setSaturation(0);
        grayColorFilter = new ColorMatrixColorFilter(matrix);

        String masterArtistImage = PreferenceManager.getString(appContext, "SHARED_KEY_MASTER_ARTIST_IMAGE_HORIZONTAL");
        String masterDeviceImage = PreferenceManager.getString(appContext, "SHARED_KEY_MASTER_DEVICE_IMAGE");

        // Shows the images saved by updatePreferences on the last run before any device or server
        // reply arrives.
        updateTitleBar(masterArtistImage, masterDeviceImage);

        String workDeviceAddr = PreferenceManager.getString(appContext, "SHARED_KEY_MASTER_DEVICE_ADDRESS");
        LogHelper.log(false, logTag, "initDeviceInfo -> Address", workDeviceAddr);

        // The master device is restored from the saved address. When that address is not in the
        // stored list, the master is left as it was.
        DeviceInfo workDeviceInfo = MainApplication.dataManagement.findUserDevice(workDeviceAddr);
        if (workDeviceInfo != null) {
            MainApplication.dataManagement.setMasterDeviceInfo(workDeviceInfo);
            LogHelper.log(false, logTag, "initDeviceInfo", workDeviceInfo.getDeviceAddress());
        } else {
            LogHelper.log(false, logTag, "initDeviceInfo", "NULL");
        }

        artistImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The artist name and link are read at click time, so they follow the latest
                // updatePreferences.
                String artistName = PreferenceManager.getString(appContext, "SHARED_KEY_MASTER_ARTIST_NAME");
                String artistUrl = PreferenceManager.getString(appContext, "SHARED_KEY_MASTER_ARTIST_URL");
                openWebPage(true, artistName, artistUrl);
            }
        });

        deviceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the connection dialog in selector mode over the shared data.
                // showDeviceConnectionDialog attaches the listener and shows it only when
                // Bluetooth and location are on.
                deviceConnectionDialog = new DeviceConnectionDialog(appContext, "DM_STATUS_SELECTOR", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
                showDeviceConnectionDialog();
            }
        });

    }

    private boolean checkPermissions(MainApplication.checkPermissionType type) {

        // The method returns true when a permission is missing, which is why callers return early
        // on true. Where Utils says the Bluetooth or location permissions are not needed, those
        // count as granted.
        boolean permissionMissing = false;
        boolean bluetoothConnect = false;
        boolean bluetoothScan = false;
        boolean locationAccessFine = false;
        boolean foregroundService = false;
        boolean locationAccessBackground = false;
        boolean postNotifications = false;

        LogHelper.log(false, logTag, "BEATCON-PERMISSION", "TYPE : " + type);

        if (Utils.needsBluetoothPermissions()) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
            {
                LogHelper.log(false, logTag, "BEATCON-PERMISSION", "BLUETOOTH_SCAN : GRANTED");
                bluetoothScan = true;
            } else
            {
                LogHelper.log(false, logTag, "BEATCON-PERMISSION", "BLUETOOTH_SCAN : DENIED");
            }

            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                LogHelper.log(false, logTag, "BEATCON-PERMISSION", "BLUETOOTH_CONNECT : GRANTED");
                bluetoothConnect = true;
            } else {
                LogHelper.log(false, logTag, "BEATCON-PERMISSION", "BLUETOOTH_CONNECT : DENIED");
            }
        } else {
            bluetoothConnect = true;
            bluetoothScan = true;
        }

        if (Utils.needsLocationPermission()) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LogHelper.log(false, logTag, "BEATCON-PERMISSION", "ACCESS_FINE_LOCATION : GRANTED");
                locationAccessFine = true;
            } else {
                LogHelper.log(false, logTag, "BEATCON-PERMISSION", "ACCESS_FINE_LOCATION : DENIED");
            }
        } else {
            locationAccessFine = true;
        }

        if (checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.log(false, logTag, "BEATCON-PERMISSION", "FOREGROUND_SERVICE : GRANTED");
            foregroundService = true;
        } else {
            LogHelper.log(false, logTag, "BEATCON-PERMISSION", "FOREGROUND_SERVICE : DENIED");
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.log(false, logTag, "BEATCON-PERMISSION", "ACCESS_BACKGROUND_LOCATION : GRANTED");
            locationAccessBackground = true;
        } else {
            LogHelper.log(false, logTag, "BEATCON-PERMISSION", "ACCESS_BACKGROUND_LOCATION : DENIED");
        }

        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.log(false, logTag, "BEATCON-PERMISSION", "POST_NOTIFICATIONS : GRANTED");
            postNotifications = true;
        } else {
            LogHelper.log(false, logTag, "BEATCON-PERMISSION", "POST_NOTIFICATIONS : DENIED");
        }

        // REQUIRED needs scan, connect and fine location. REALSYNC adds foreground service and
        // background location, and OPTIONAL also adds notifications. Any other type falls back to
        // the REQUIRED set.
        if (type == MainApplication.checkPermissionType.REQUIRED) {
            if (Utils.needsBluetoothPermissions()) {
                if (!bluetoothScan || !bluetoothConnect) {
                    permissionMissing = true;
                }
            }
            if (Utils.needsLocationPermission()) {
                if (!locationAccessFine) permissionMissing = true;
            }
        } else if (type == MainApplication.checkPermissionType.REALSYNC) {
            if (Utils.needsBluetoothPermissions()) {
                if (!bluetoothScan || !bluetoothConnect || !foregroundService || !locationAccessBackground) {
                    permissionMissing = true;
                }
            }
            if (Utils.needsLocationPermission()) {
                if (!locationAccessFine || !foregroundService || !locationAccessBackground) {
                    permissionMissing = true;
                }
            }

            // RealSync checks also run the battery and background data prompts on every call,
            // whether or not a permission is missing.
            requestBatteryOptimizationIgnore();
            requestDataOptimizationIgnore();
        } else if (type == MainApplication.checkPermissionType.OPTIONAL) {
            if (Utils.needsBluetoothPermissions()) {
                if (!bluetoothScan || !bluetoothConnect || !foregroundService || !locationAccessBackground || !postNotifications) {
                    permissionMissing = true;
                }
            }
            if (Utils.needsLocationPermission()) {
                if (!locationAccessFine || !foregroundService || !locationAccessBackground || !postNotifications) {
                    permissionMissing = true;
                }
            }

            requestBatteryOptimizationIgnore();
            requestDataOptimizationIgnore();
        } else {
            if (Utils.needsBluetoothPermissions()) {
                if (!bluetoothScan || !bluetoothConnect) {
                    permissionMissing = true;
                }
            }
            if (Utils.needsLocationPermission()) {
                if (!locationAccessFine) permissionMissing = true;
            }
        }

        if (permissionMissing) {
            // The guide dialog is built anew on each missing-permission check, so each resume with
            // missing permissions shows it again.
            showPermissionGuide(appContext.getString(R.string.permission_need));
        }

        return permissionMissing;
    }

    private void showPermissionGuide(String msg) {

        permissionGuideDialog = new PermissionGuideDialog(this, appContext.getString(R.string.permission_allow), msg, true);
        permissionGuideDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        permissionGuideDialog.setListener(new PermissionGuideDialog.PermissionGuideDialogListener() {
            @Override
            public void onNegative() {
                LogHelper.log(false, logTag, "permissionNoticeConfig", "NEGATIVE");
            }

            @Override
            public void onPositive() {
                LogHelper.log(false, logTag, "permissionNoticeConfig", "POSITIVE");

                // Opens this app's details page in system settings. If no activity handles that,
                // it opens the general app list instead.
                try {
                    //Open the specific App Info page:
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);

                } catch ( ActivityNotFoundException e ) {
                    e.printStackTrace();

                    //Open the generic Apps page:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);

                }
            }
        });
        permissionGuideDialog.show();
    }

    public void showDeviceUpgradeDialog() {
        // A dialog already on screen is kept, so repeated refreshes do not stack upgrade dialogs.
        if (upgradeDialog != null && upgradeDialog.isShowing()) return;
        upgradeDialog = new DeviceUpgradeDialog(this, MainApplication.dataManagement);
        upgradeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        upgradeDialog.setListener(new DeviceUpgradeDialog.DeviceUpgradeDialogListener() {
            @Override
            public void onUpgrade(DeviceInfo upgradeDeviceInfo) {
                LogHelper.log(false, logTag, "onDeviceUpgrade", "DEVICE UPGRADE : " + upgradeDeviceInfo.getDeviceName() + " " + upgradeDeviceInfo.getDeviceAddress() + " " + upgradeDeviceInfo.getDeviceAlias());
                // Choosing upgrade goes through startDfu, which checks the service manager and the
                // 30 percent battery floor before launching.
                startDfu();
            }

            @Override
            public void onCancel() {
                LogHelper.log(false, logTag, "onCancel", "CANCEL");
            }
        });
        upgradeDialog.show();
    }

    public void showDefaultState() {
        // Loads two fixed drawable resources into the artist and device images, replacing any
        // remote images there.
        loadImage(2131231301, artistImageView);
        loadImage(2131231323, deviceImageView);

        if (getCurrentState() != "CONTENTS_MY") {
            bottomNavigationView.setSelectedItemId(R.id.navigation_beatlight);
        }
    }

    public void openWebPage(boolean isSelf, String title, String url) {
        // The isSelf flag is passed to WebActivity as the PageType extra, along with the title and
        // URL.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("PageType", isSelf);
        intent.putExtra("Title", title);
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    public void startDfu() {
        if (MainApplication.beatSyncServiceManager != null) {

            Intent intent = new Intent(this, DfuActivity.class);
            int batteryLevel = getBatteryLevel();
            // The battery floor is 30 percent: 29 shows the low-battery toast, and 30 locks the UI
            // and opens DfuActivity. With no service manager nothing happens at all.
            if (batteryLevel >= 30)
            {
                uiLocked = true;
                startActivity(intent);
            }
            else
            {
                Toast.makeText(this, batteryLevel + "%\n" + getString(R.string.dfu_low_battery), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showDeviceConnectionDialog() {

        // When Bluetooth or location is off, the system prompts open and the dialog is not shown
        // at all, so a caller's device action is dropped until it is tried again.
        if (checkRequirements()) {

            deviceConnectionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The listener is attached every time the dialog is shown. Each callback first makes
            // this activity the service callback again and saves the device address under the work
            // device key.
            deviceConnectionDialog.setListener(new DeviceConnectionDialog.DeviceConnectionDialogListener() {

                @Override
                public void onEdited(DeviceInfo editDeviceInfo) {

                    LogHelper.log(false, logTag, "mDeviceConnectionDialog", "DEVICE EDITED : " + editDeviceInfo.getDeviceName() + " " + editDeviceInfo.getDeviceAddress() + " " + editDeviceInfo.getDeviceAlias());
                    registerBeatSyncListener(MainActivity.this);
                    PreferenceManager.setString(appContext, "SHARED_KEY_WORK_DEVICE_ADDRESS", editDeviceInfo.getDeviceAddress());
                    onDeviceEdited(editDeviceInfo);
                }

                @Override
                public void onRegistered(DeviceInfo registerDeviceInfo) {

                    LogHelper.log(false, logTag, "mDeviceConnectionDialog", "DEVICE REGISTER : " + registerDeviceInfo.getDeviceName() + " " + registerDeviceInfo.getDeviceAddress() + " " + registerDeviceInfo.getDeviceAlias());
                    registerBeatSyncListener(MainActivity.this);
                    PreferenceManager.setString(appContext, "SHARED_KEY_WORK_DEVICE_ADDRESS", registerDeviceInfo.getDeviceAddress());
                    onDeviceRegistered(registerDeviceInfo);
                }

                @Override
                public void onDeleted(DeviceInfo deletedDeviceInfo) {

                    LogHelper.log(false, logTag, "mDeviceConnectionDialog", "DEVICE DELETED : " + deletedDeviceInfo.getDeviceName() + " " + deletedDeviceInfo.getDeviceAddress() + " " + deletedDeviceInfo.getDeviceAlias());
                    registerBeatSyncListener(MainActivity.this);
                    PreferenceManager.setString(appContext, "SHARED_KEY_WORK_DEVICE_ADDRESS", deletedDeviceInfo.getDeviceAddress());
                    onDeviceDeleted(deletedDeviceInfo);
                }

                @Override
                public void onConnected(DeviceInfo connectedDeviceInfo) {

                    LogHelper.log(false, logTag, "mDeviceConnectionDialog", "DEVICE CONNECTED : " + connectedDeviceInfo.getDeviceName() + " " + connectedDeviceInfo.getDeviceAddress() + " " + connectedDeviceInfo.getDeviceAlias());
                    registerBeatSyncListener(MainActivity.this);
                    PreferenceManager.setString(appContext, "SHARED_KEY_WORK_DEVICE_ADDRESS", connectedDeviceInfo.getDeviceAddress());
                    onDeviceConnected(connectedDeviceInfo);
                }

                @Override
                public void onCancel() {
                    LogHelper.log(false, logTag, "mDeviceConnectionDialog", "CANCEL");
                    registerBeatSyncListener(MainActivity.this);
                    // A cancelled connector does not return to the control screen.
                    deviceConnectionState = 0;
                    refreshDeviceState();
                }
            });
            deviceConnectionDialog.show();
        }
    }

    public void showProgress() {
        if (progressBarUtil != null) {
            progressBarUtil.show();
        }
    }

    public void hideProgress() {
        if (progressBarUtil != null) {
            progressBarUtil.hide();
        }
    }

    private void onDeviceRegistered(DeviceInfo deviceInfo) {
        LogHelper.log(false, logTag, "CONNECTION", "DeviceRegister");
        registerBeatSyncListener(MainActivity.this);
        // Making the new device master before requestDeviceInfo lets the later beatlight info
        // report fill that same object. The progress indicator stays up until applyBeatlightInfo
        // or an API observer hides it.
        MainApplication.dataManagement.setMasterDeviceInfo(deviceInfo);
        MainApplication.apiViewModel.requestUpdateDevice(MainApplication.dataManagement.getUserId(), deviceInfo);
        MainApplication.beatSyncServiceManager.requestDeviceInfo();
        showProgress();
    }


    private void onDeviceEdited(DeviceInfo deviceInfo) {
        LogHelper.log(false, logTag, "CONNECTION", "DeviceEdited");
        registerBeatSyncListener(MainActivity.this);
        // An edit changes only server data. The device list observer brings the new name back and
        // hides the progress indicator.
        MainApplication.apiViewModel.requestUpdateDevice(MainApplication.dataManagement.getUserId(), deviceInfo);
        showProgress();
    }

    private void onDeviceConnected(DeviceInfo deviceInfo) {
        LogHelper.log(false, logTag, "CONNECTION", "DeviceConnected");
        registerBeatSyncListener(MainActivity.this);
        // A plain connection makes no server call; only the device info request follows, and its
        // reply goes through onBeatlightInfo.
        MainApplication.dataManagement.setMasterDeviceInfo(deviceInfo);
        MainApplication.beatSyncServiceManager.requestDeviceInfo();
        showProgress();
    }

    private void onDeviceDeleted(DeviceInfo deviceInfo) {
        LogHelper.log(false, logTag, "CONNECTION", "DeviceDeleted");
        registerBeatSyncListener(MainActivity.this);
        // The server delete reply comes back through the device list observer, which replaces the
        // stored list and refreshes the device state.
        MainApplication.apiViewModel.requestDeleteDevice(MainApplication.dataManagement.getUserId(), deviceInfo);
        showProgress();
    }

    // TitleBar methods
    public void updateTitleBar(String artistImage, String deviceImage) {
        LogHelper.log(false, logTag, "updateTitleBar", "imageArtist : " + artistImage + "imageDevice : " + deviceImage);

        // Each image loads on its own. An empty string leaves that image as it was.
        loadImageUrl(artistImage, artistImageView);
        loadImageUrl(deviceImage, deviceImageView);
    }

    private void loadImageUrl(String url, ImageView view) {
        if (appContext != null && view != null) {
            // The URL must be non-null because equals is called on it, and an empty string skips
            // the load. Nothing loads before initViews has set the view.
            if (!url.equals(""))
                Glide.with(appContext).load(url).into(view);
        }
    }

    private void loadImage(Integer res, ImageView view) {
        if (appContext != null && view != null) {
            // Loads a drawable resource ID through Glide the same way that remote images are
            // loaded.
            Glide.with(appContext).load(res).into(view);
        }
    }

    public void updateTitleBarConnection(boolean isConnected) {
        if (deviceImageView != null) {
            // Connected gives full color at alpha 255 and also sends the primary command.
            // Disconnected gives the gray filter at alpha 128, about half opacity. Before
            // initViews the call does nothing at all.
            if (isConnected) {
                sendPrimaryCommand();
                deviceImageView.setColorFilter(null);
                deviceImageView.setImageAlpha(255);
                LogHelper.log(false, logTag, "updateTitleBarConnection", "CONNECTED");
            } else {
                deviceImageView.setColorFilter(grayColorFilter);
                deviceImageView.setImageAlpha(128);
                LogHelper.log(false, logTag, "updateTitleBarConnection", "DISCONNECTED");
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////// BEATLIGHT FRAGMENT
    public void showBeatlightFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces the container and then calls refresh. The show and reload variants do the same
        // work, so both setUiStatus branches behave the same.
        fragmentTransaction.replace(R.id.container, beatlightFragment).commit();
        if (beatlightFragment != null) beatlightFragment.refresh();
    }

    public void reloadBeatlightFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, beatlightFragment).commit();
        if (beatlightFragment != null) beatlightFragment.refresh();
    }

    public void showBeatlightMain() {
        // The flag is cleared first and set back to 1 only when the connector dialog opens, so a
        // later MY-tab refresh returns here only for that case.
        deviceConnectionState = 0;

        // A connected master shows ControlFragment. Otherwise the search or connector dialog
        // opens, depending on whether the master has a name.
        if (MainApplication.dataManagement.getMasterDeviceInfo().isConnected()) {
            setTitle("BeatLight Control");
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, controlFragment).commit();
        }
        else {
            if (MainApplication.dataManagement.getMasterDeviceInfo().getDeviceName().equals("")) {
                deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_SEARCH", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
            }
            else {
                deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_CONNECTOR", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
                deviceConnectionState = 1;
            }

            showDeviceConnectionDialog();
        }
    }
    //endregion

    //region ... Set Liscense
    public void openOssLicenses(String title) {
        Intent intent = new Intent(this, OssLicensesMenuActivity.class);
        // The title is set statically on the licenses activity before it starts, so it applies to
        // this launch.
        OssLicensesMenuActivity.setActivityTitle(title);
        startActivity(intent);
    }
    //endregion

    //region ... Set Multiple onBackPressed
    public interface OnBackPressedListener {
        /**
         * While a listener is set, it takes every back press, and the activity's own double-press
         * exit does not run.
         */
        void handleBack();
    }

    OnBackPressedListener onBackPressedListener;

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }
    //endregion

    //#region ................................................................................ MY FRAGMENT ///
    public void showMyFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, myFragment).commit();
    }

    public void restartApp()
    {
        // Restarts the task from the package's launch intent and then ends the process with status
        // 0, so all static state is rebuilt.
        appContext.startActivity(Intent.makeRestartActivityTask(appContext.getPackageManager()
                .getLaunchIntentForPackage(appContext.getPackageName()).getComponent()));
        Runtime.getRuntime().exit(0);
    }

    public void exitApp() {
        moveTaskToBack(true);
        finishAndRemoveTask();
        // Kills the process after removing the task, so static state such as memberList starts
        // fresh next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void reloadBeatSyncFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, beatsyncFragment).commit();
        if (beatsyncFragment != null) beatsyncFragment.refresh();
    }

    public void showBeatSyncFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, beatsyncFragment).commit();
        if (beatsyncFragment != null) beatsyncFragment.refresh();
    }

    public void onBeatSyncLastPage(int syncPlayVideoIndex){
        LogHelper.log(false, logTag, "onBeatSyncLastPage", "[" + syncPlayVideoIndex + "]");

        // request the next page once the last item of the current page is reached
        if ( ((syncPlayListPageInfo.getPageIndex()+1)*syncPlayListPageInfo.getPageSize()) == (syncPlayVideoIndex+1))
        {
            int newPageIndex = syncPlayListPageInfo.getPageIndex()+1;

            // Only the request page's index moves; the page size stays at 10. The received page
            // info changes only when the reply arrives.
            syncPlayPageInfo.setPageIndex(newPageIndex);
            gotoBeatSyncList();
        }
    }

    public void gotoBeatSyncList() {
        // Requests the page in syncPlayPageInfo for the saved master artist. The reply switches to
        // the BeatSync fragment only if that tab is still selected.
        requestSyncPlayList(PreferenceManager.getString(appContext,"SHARED_KEY_MASTER_ARTIST_NAME"), syncPlayPageInfo);
    }

    public void onBeatSyncSelected(int index, SyncPlayInfo selectSyncPlayInfo) {

        LogHelper.log(false, logTag, "onBeatSyncSelected", "[" + index + "]");
        // Cleared first, so picking a new item drops any earlier pending one.
        waitingForBeatSync = false;

        MainApplication.dataManagement.setSyncPlayInfo(selectSyncPlayInfo);

        if (MainApplication.dataManagement.getMasterDeviceInfo().isConnected()) {

            Intent intent;

            // Real-time items need the RealSync permission set. If any is missing, the guide opens
            // and nothing plays. Other items open the VOD/live player.
            if (MainApplication.dataManagement.getSyncPlayInfo().getPlayType().equals("REALTIME")) {

                if (checkPermissions(MainApplication.checkPermissionType.REALSYNC))
                    return;

                intent = new Intent(this, BeatsyncRealTimePlayerActivity.class);
            } else {
                intent = new Intent(this, BeatsyncVodLivePlayerActivity.class);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else {

            // With no device connected, the choice is kept as pending and the connection dialog
            // opens. Once connected, refreshDeviceState calls resumeBeatSyncPlayer to start it.
            waitingForBeatSync = true;
            if (MainApplication.dataManagement.getMasterDeviceInfo().getDeviceName().equals("")) {
                deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_SEARCH", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
            }
            else {
                deviceConnectionDialog = new DeviceConnectionDialog(this, "DM_STATUS_CONNECTOR", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
            }
            showDeviceConnectionDialog();
        }
    }

    public void resumeBeatSyncPlayer() {

        // Runs only while something is pending and the BeatSync state is current. The pending flag
        // is cleared before the connection check, so a refresh that still finds no device drops
        // the choice.
        if (waitingForBeatSync && getCurrentState().equals("CONTENTS_BEATSYNC")) {
            waitingForBeatSync = false;

            if (MainApplication.dataManagement.getMasterDeviceInfo().isConnected()) {
                Intent intent;

                if (MainApplication.dataManagement.getSyncPlayInfo().getPlayType().equals("REALTIME")) {
                    if (checkPermissions(MainApplication.checkPermissionType.REALSYNC))
                        return;

                    intent = new Intent(this, BeatsyncRealTimePlayerActivity.class);
                } else {
                    intent = new Intent(this, BeatsyncVodLivePlayerActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The resumed launch passes the chosen item as an extra in addition to the copy
                // stored in dataManagement.
                intent.putExtra("EXTRA_KEY_DATA_SYNCPLAYER", MainApplication.dataManagement.getSyncPlayInfo());
                startActivity(intent);
            }

        }
    }
    //#endregion

    public ArrayList getConcertList() {
        // Returns the activity's own list objects, not copies, so fragments reading them see later
        // merges.
        return concertList;
    }

    public ArrayList getSyncPlayList() {
        return syncPlayList;
    }

    String concertArtistName;
    /**
     * Concert requests always send page 0 of size 100, while concertListPageInfo records the page
     * of the last reply.
     */
    PageInfo concertPageInfo = new PageInfo("0", "100");
    PageInfo concertListPageInfo = new PageInfo("-1", "1");
    ArrayList concertList = new ArrayList();

    public void showConcertFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, concertFragment).commit();
    }

    public void reloadConcertFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, concertFragment).commit();
    }
    //endregion

    //region ................................................................................BOTTOM NAVIGATION ///
    boolean waitingForBeatSync = false;

    private boolean onNavigationItemSelected(MenuItem item) {
        // Beatlight and MY switch content at once. BeatSync and concert only send a request, and
        // their fragment appears when the reply arrives. Store opens a web page and returns false,
        // so the highlighted tab does not change.
        switch (item.getItemId()) {
            case R.id.navigation_beatlight:
                LogHelper.log(false, logTag, "NAVIGATION", "BEATLIGHT");
                setUiStatus("CONTENTS_BEATLIGHT");
                return true;

            case R.id.navigation_beatsync:
                LogHelper.log(false, logTag, "NAVIGATION", "BEATSYNC");

                // Needs more than one stored device. With one or none, a toast is shown and false
                // keeps the previous tab selected.
                if (MainApplication.dataManagement.getUserDeviceList().size() > 1) {
                    gotoBeatSyncList();
                }
                else {
                    Toast.makeText(this, R.string.auth_toast_device_info, Toast.LENGTH_SHORT).show();
                    return false;
                }

                return true;

            case R.id.navigation_my:
                LogHelper.log(false, logTag, "NAVIGATION", "MY");
                setUiStatus("CONTENTS_MY");
                return true;

            case R.id.navigation_store:
                LogHelper.log(false, logTag, "NAVIGATION", "STORE");
                String artistName = PreferenceManager.getString(appContext,"SHARED_KEY_MASTER_ARTIST_NAME");
                String artistStore = PreferenceManager.getString(appContext,"SHARED_KEY_MASTER_STORE");
                openWebPage(true, artistName + " Store", artistStore);
                return false;

            case R.id.navigation_concert:
                LogHelper.log(false, logTag, "NAVIGATION", "CONCERT");

                if (MainApplication.dataManagement.getUserDeviceList().size() > 1) {
                    gotoConcertList();
                }
                else {
                    Toast.makeText(this, R.string.auth_toast_device_info, Toast.LENGTH_SHORT).show();
                    return false;
                }

                return true;

        }

        // An item ID not matched above is still accepted and selected.
        return true;
    }
    //endregion

    //region ................................................................................UI current state ///
    private long lastBackPressTime;

    public String getCurrentState() {
        return currentContentsState;
    }

    private void setUiStatus(String contentsStatus) {

        // While the firmware screen is open, switches are ignored entirely, and the recorded state
        // is not updated either.
        if (uiLocked)
            return;

        LogHelper.log(false, logTag, "setUiStatus", "" + contentsStatus);

        switch (contentsStatus) {

            case "CONTENTS_BEATLIGHT":
                LogHelper.log(false, logTag, "setUiStatus", "UI_STATUS_BEATLIGHT " + this.getLifecycle().getCurrentState());

                // When the lifecycle is CREATED, before start or after stop, the Beatlight switch
                // is skipped, since committing a transaction after the state is saved throws. The
                // state below is still recorded as Beatlight.
                if((this.getLifecycle().getCurrentState() == Lifecycle.State.CREATED))
                    break;

                if (currentContentsState.equals("CONTENTS_BEATLIGHT")) {
                    LogHelper.log(false, logTag, "setUiStatus", "UI_STATUS_BEATLIGHT (Reflash)");
                    reloadBeatlightFragment();
                }
                else {
                    LogHelper.log(false, logTag, "setUiStatus", "UI_STATUS_BEATLIGHT (Transaction)");
                    showBeatlightFragment();
                }

                break;

            case "CONTENTS_BEATSYNC":
                if (currentContentsState.equals("CONTENTS_BEATSYNC")) {
                    LogHelper.log(false, logTag, "setUiStatus", "UI_STATUS_BEATSYNC (Reflash)");
                    reloadBeatSyncFragment();
                }
                else {
                    LogHelper.log(false, logTag, "setUiStatus", "UI_STATUS_BEATSYNC (Transaction)");
                    showBeatSyncFragment();
                }

                break;

            case "CONTENTS_CONCERT":

                if (currentContentsState.equals("CONTENTS_CONCERT")) {
                    LogHelper.log(false, logTag, "setUiStatus", "UI_STATUS_CONCERT (Reflash)");
                    reloadConcertFragment();
                }
                else {
                    LogHelper.log(false, logTag, "setUiStatus", "UI_STATUS_CONCERT (Transaction)");
                    showConcertFragment();
                }

                break;

            case "CONTENTS_MY":
                showMyFragment();
                break;

            default:
                break;
        }

        // Unknown strings reach here too and become the current state. The state is also saved
        // under SHARED_KEY_WORK_CONTENTS, and the progress indicator is hidden.
        currentContentsState = contentsStatus;
        PreferenceManager.setString(appContext, "SHARED_KEY_WORK_CONTENTS", contentsStatus);
        hideProgress();
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) {
            LogHelper.log(false, logTag, "ACTIVITY", "onBackPressed NOT NULL");
            onBackPressedListener.handleBack();
        }
        else {
            LogHelper.log(false, logTag, "ACTIVITY", "onBackPressed NULL");
            // Outside the BeatSync state back does nothing. In it, a second press within 2000 ms
            // exits. For example, a press at 10000 ms shows the toast, and one at 11500 ms exits,
            // because 11500 is not greater than 12000.
            if (getCurrentState().equals("CONTENTS_BEATSYNC")) {
                if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, getString(R.string.app_pressed_exit), Toast.LENGTH_SHORT).show();
                }
                else {
                    exitApp();
                }
            }
        }
    }

    public void gotoAuthActivityDelayed() {

        LogHelper.log(false, logTag, "gotoAuthActivity", "");
        hideProgress();

        // Waits one second before opening the login screen. The observer calls this on the main
        // thread, so the Handler posts to the main looper.
        new Handler().postDelayed(() -> gotoAuthActivity(), 1000);
    }

    private void gotoAuthActivity() {

        Intent intent = new Intent(this, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Hands the shared data to AuthActivity and finishes this activity, so back does not
        // return to the main screen.
        intent.putExtra("EXTRA_KEY_DATA_MANAGEMENT", MainApplication.dataManagement);
        startActivity(intent);
        finish();
    }
    //endregion

    //region ................................................................................  Firebase API methods

    public void accountSignOut() {
        LogHelper.log(false, logTag, "FIREBASE", "accountSignOut");
        // Only the first provider completion per sign-out sends the server request. The server's
        // reply then reaches the account observer, which moves to the login screen.
        if (signOutRequested) return;
        signOutRequested = true;
        MainApplication.apiViewModel.requestSignOut(MainApplication.dataManagement.getUserId());
    }

    private void facebookSignOut() {
        LogHelper.log(false, logTag, "FACEBOOK", "facebookSignOut");
        // With no Facebook token this returns early, and this path never calls accountSignOut.
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        GraphRequest revokePermissionsRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    // The completion logs out locally and calls accountSignOut whatever the Graph
                    // response holds, error or not.
                    @Override
                    public void onCompleted(GraphResponse response) {
                        LoginManager.getInstance().logOut();
                        accountSignOut();
                    }
                });
        revokePermissionsRequest.executeAsync();
    }

    private void kakaoSignOut() {
        LogHelper.log(false, logTag, "KAKAO", "kakaoSignOut");
        if (kakaoUserApiClient != null) {
            kakaoUserApiClient.logout(new Function1<Throwable, Unit>() {
                @Override
                public Unit invoke(Throwable error) {
                    // A failed Kakao logout only logs, so this path calls accountSignOut only when
                    // the logout succeeds.
                    if (error != null) {
                        LogHelper.log(false, logTag, "KAKAO", "SignOut:failed : " + error);
                    } else {
                        LogHelper.log(false, logTag, "KAKAO", "SignOut:success");
                        accountSignOut();
                    }
                    return null;
                }
            });
        }
    }

    private void googleSignOut() {
        LogHelper.log(false, logTag, "GOOGLE", "googleSignOut");
        // The listener is tied to this activity and is removed if the activity stops before the
        // task completes.
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                accountSignOut();
            }
        });
    }

    private void naverSignOut() {

        LogHelper.log(false, logTag, "NAVER", "naverSignOut");
        OAuthLoginHandler oAuthLoginHandler = new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (success) {
                    naverAccessToken = naverOAuthLogin.getAccessToken(appContext);
                    naverRefreshToken = naverOAuthLogin.getRefreshToken(appContext);
                    naverExpiresAt = naverOAuthLogin.getExpiresAt(appContext);
                    naverTokenType = naverOAuthLogin.getTokenType(appContext);
                    LogHelper.log(false, logTag, "NAVER", "LoginData:accessToken : " + (naverAccessToken != null));
                    LogHelper.log(false, logTag, "NAVER", "LoginData:refreshToken : " + (naverRefreshToken != null));
                    LogHelper.log(false, logTag, "NAVER", "LoginData:expiresAt : " + naverExpiresAt);
                    LogHelper.log(false, logTag, "NAVER", "LoginData:tokenType : " + naverTokenType);
                    naverOAuthLogin.logout(appContext);
                    accountSignOut();
                } else {
                    LogHelper.log(false, logTag, "NAVER", "errorCode:" + naverOAuthLogin.getLastErrorCode(appContext).getCode() + ", errorDesc:" + naverOAuthLogin.getLastErrorDesc(appContext));
                }
            }
        };

    }

    public static class DeleteTokenTask extends AsyncTask<Void, Void, Boolean> {

        private OAuthLogin naverOAuthLogin;
        private Context context;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Calls the Naver library's logoutAndDeleteToken inside doInBackground, away from the
            // main thread, and returns its success flag as the task result.
            boolean isSuccessDeleteToken = naverOAuthLogin.logoutAndDeleteToken(context);

            return isSuccessDeleteToken;
        }
    }
    //#endregion

    //region ................................................................................Update NOTIFICATION Channels
    private void createNotificationChannels() {

        NotificationManager notificationManager;

        // The DFU library creates its own notification channel, and three low-importance channels
        // without badges follow. Code that posts notifications must use these same channel ID
        // strings.
        DfuServiceInitiator.createDfuNotificationChannel(this);

        // Connected device channel
        final NotificationChannel connectedDeviceChannel = new NotificationChannel(
                "connected_device_channel",
                getString(R.string.connected_device_channel_title),
                NotificationManager.IMPORTANCE_LOW);
        connectedDeviceChannel.setDescription(getString(R.string.connected_device_channel_description));
        connectedDeviceChannel.setShowBadge(false);
        connectedDeviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Proximity warning channel
        final NotificationChannel warningsChannel = new NotificationChannel(
                "proximity_warnings_channel",
                getString(R.string.proximity_warning_channel_title),
                NotificationManager.IMPORTANCE_LOW);
        warningsChannel.setDescription(getString(R.string.proximity_warning_channel_description));
        warningsChannel.setShowBadge(false);
        warningsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // File saved channel
        final NotificationChannel fileSavedChannel = new NotificationChannel(
                "file_saved_channel",
                getString(R.string.file_saved_channel_title),
                NotificationManager.IMPORTANCE_LOW);
        fileSavedChannel.setDescription(getString(R.string.file_saved_channel_description));
        fileSavedChannel.setShowBadge(false);
        // Saved-file notifications are private on the lock screen, while the two device channels
        // are fully public there.
        fileSavedChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(connectedDeviceChannel);
        notificationManager.createNotificationChannel(fileSavedChannel);
        notificationManager.createNotificationChannel(warningsChannel);
    }
    //endregion
}
