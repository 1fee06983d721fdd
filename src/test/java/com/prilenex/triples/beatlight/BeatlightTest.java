/*
 * Exercises MainActivity's light-stick screen against the API server and the Bluetooth layer
 * reached through MainApplication.beatSyncServiceManager. Each test first calls start, which bonds
 * a stick, signs in the seed user, opens the beatlight tab and clears the log. The dialog flow is
 * read back from DeviceConnectionDialog log lines (statuses) and frames sent to the stick from
 * TestSupport.sentFrames. Server state comes from posting to the device-list endpoint directly
 * (serverDevices). In the device list, row 0 is the seed user's stick; row 1, when present, is the
 * new-device slot.
 */
package com.prilenex.triples.beatlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.PreferenceManager;
import com.prilenex.triples.R;
import com.prilenex.triples.TestSupport;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.dfu.DeviceUpgradeDialog;
import com.prilenex.triples.dfu.DfuActivity;
import com.prilenex.triples.dfu.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class BeatlightTest {
    private static final String NEW_ADDRESS = "AA:BB:CC:DD:EE:02";
    /**
     * Set by start; rows() and the helpers that use it read this activity, so start must run
     * first.
     */
    private MainActivity main;

    // Search on the "new device" slot finds a second stick, confirms it by the stick's button and registers it.
    @Test
    public void searchRegistersANewStick() throws Exception {
        // The bonded stick's address is one the seed user has not registered, so the search finds
        // it as a new stick.
        start(TestSupport.STICK_NAME, NEW_ADDRESS);
        // Connect on row 1, the new-device slot, starts the search and then the colour
        // confirmation.
        tap(1, R.id.beatlight_item_connect_button);
        assertEquals(Arrays.asList("DM_STATUS_SEARCH", "DM_STATUS_CONFIRM"), statuses());
        // Exactly one sent frame starting with "000000" during the search and confirm steps.
        assertEquals(1, colourFrames());
        // The stick's button press confirms the colour; registration then grows the list from two
        // rows to three.
        MainApplication.beatSyncServiceManager.pressButton(BeatSyncServiceManager.ButtonStatus.BUTTON_PUSH);
        TestSupport.idleUntil(() -> rows().getChildCount() == 3);
        assertTrue(serverDevices().contains(NEW_ADDRESS));
        assertEquals(NEW_ADDRESS, MainApplication.dataManagement.getUserDeviceList().get(1).getDeviceAddress());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Connecting the seed stick un-greys the title-bar icon and keeps its reported info in the list and the preferences.
    @Test
    public void connectKeepsTheReportedInfo() throws Exception {
        start(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        ImageView icon = main.findViewById(R.id.title_bar_device_image_view);
        // Alpha 128 before connecting; after the connection it must be 255 with no colour filter.
        assertEquals(128, icon.getImageAlpha());
        // The three preferences are blanked first, so the checks below show that this connection
        // wrote them.
        for (String key : new String[] {"SHARED_KEY_MASTER_DEVICE_ADDRESS", "SHARED_KEY_MASTER_DEVICE_IMAGE", "SHARED_KEY_MASTER_DEVICE_FIRMWARE"}) {
            PreferenceManager.setString(main, key, "");
        }
        // Battery 80 and firmware 1.0.1, the same firmware the upgrade dialog offers as new, so no
        // upgrade dialog opens here.
        connect("80", "1.0.1");
        assertEquals(Arrays.asList("DM_STATUS_CONNECTOR", "DM_STATUS_CONNECTED"), statuses());
        assertEquals(255, icon.getImageAlpha());
        assertNull(icon.getColorFilter());
        assertEquals("80", MainApplication.dataManagement.getUserDeviceList().get(0).getBatteryLevel());
        assertEquals("Connected", text(rows().getChildAt(0), R.id.beatlight_item_state));
        assertEquals(TestSupport.STICK_ADDRESS, PreferenceManager.getString(main, "SHARED_KEY_MASTER_DEVICE_ADDRESS"));
        // After a disconnect the icon gets its colour filter back, while the image and firmware
        // preferences keep the server URLs stored at connect.
        MainApplication.beatSyncServiceManager.disconnect();
        TestSupport.idleFor(500);
        assertFalse(MainApplication.dataManagement.getMasterDeviceInfo().isConnected());
        assertNotNull(icon.getColorFilter());
        assertEquals("http://127.0.0.1:18080/images/device_icon.png", PreferenceManager.getString(main, "SHARED_KEY_MASTER_DEVICE_IMAGE"));
        assertEquals("http://127.0.0.1:18080/firmware/STICK_V1.zip", PreferenceManager.getString(main, "SHARED_KEY_MASTER_DEVICE_FIRMWARE"));
    }

    // The editor renames the stick on the server and in the list; the row's four buttons each show their word on one line.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editRenamesTheStick() throws Exception {
        start(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        // Each of the four row buttons must lay out its word on one line at the top of the row;
        // NATIVE graphics mode gives real text measuring for getLineCount.
        for (int id : new int[] {R.id.beatlight_item_member_button, R.id.beatlight_item_edit_button, R.id.beatlight_item_delete_button, R.id.beatlight_item_manual_button}) {
            TextView button = rows().getChildAt(0).findViewById(id);
            assertEquals(button.getText().toString(), 1, button.getLineCount());
            assertEquals(0, button.getTop());
        }
        tap(0, R.id.beatlight_item_edit_button);
        EditText alias = ShadowDialog.getLatestDialog().findViewById(R.id.beatlight_edit_alias);
        assertEquals("My light stick", alias.getText().toString());
        alias.setText("Stage stick");
        press(R.id.btnConfirm);
        // Two waits: the server must hold the new alias first, then the list row must show it.
        TestSupport.idleUntil(() -> serverDevices().contains("Stage stick"));
        TestSupport.idleUntil(() -> "Stage stick".equals(text(rows().getChildAt(0), R.id.beatlight_item_name)));
    }

    // Delete removes the stick from the server, and the list keeps only the "new device" slot.
    @Test
    public void deleteRemovesTheStick() throws Exception {
        start(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        tap(0, R.id.beatlight_item_delete_button);
        press(R.id.btnConfirm);
        // After the delete only one row is left, the new-device slot.
        TestSupport.idleUntil(() -> rows().getChildCount() == 1);
        assertFalse(serverDevices().contains(TestSupport.STICK_ADDRESS));
        assertEquals("New light stick", text(rows().getChildAt(0), R.id.beatlight_item_name));
    }

    // A stick reporting older firmware opens the upgrade dialog; Upgrade runs DFU for that stick's address.
    @Test
    public void firmwareDifferenceStartsDfuForTheStick() throws Exception {
        start(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        // Reported firmware 1.0.0 differs from the new firmware 1.0.1, so connecting opens
        // DeviceUpgradeDialog.
        connect("80", "1.0.0");
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade instanceof DeviceUpgradeDialog && upgrade.isShowing());
        assertTrue(upgrade.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        List<String> texts = TestSupport.texts(upgrade.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Current: 1.0.0") && texts.contains("New: 1.0.1"));
        upgrade.findViewById(R.id.btnConfirm).performClick();
        // Upgrade starts DfuActivity. Building it from that intent starts DfuService, which is
        // polled for because the start is recorded later.
        Intent dfu = TestSupport.started(DfuActivity.class);
        assertNotNull(dfu);
        Robolectric.buildActivity(DfuActivity.class, dfu).setup();
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(TestSupport.STICK_ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    // The connected stick's Member button loads the server's members; picking one sends its colour to the stick.
    @Test
    public void memberSelectLightsTheStick() throws Exception {
        start(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        connect("80", "1.0.1");
        // The Member button on the connected row starts MemberSelectActivity with the server's
        // members.
        tap(0, R.id.beatlight_item_member_button);
        Intent[] select = new Intent[1];
        TestSupport.idleUntil(() -> (select[0] = TestSupport.started(MemberSelectActivity.class)) != null);
        MemberSelectActivity activity = Robolectric.buildActivity(MemberSelectActivity.class, select[0]).setup().get();
        // Clicking member 0 must send exactly this frame to the stick and finish the selection
        // screen.
        shadowOf((ListView) activity.findViewById(R.id.beatlight_member_list)).performItemClick(0);
        assertTrue(TestSupport.sentFrames().contains("11000000000000000000E6194B0064E6194B0064"));
        assertTrue(activity.isFinishing());
    }

    // A colour the user rejects searches again; the confirm button accepts the next one.
    @Test
    public void rejectedColourSearchesAgain() throws Exception {
        start(TestSupport.STICK_NAME, NEW_ADDRESS);
        tap(1, R.id.beatlight_item_connect_button);
        // Cancel rejects the first colour; the dialog stays open and a new search runs, so Confirm
        // then accepts the second colour.
        press(R.id.btnCancel);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(R.id.btnConfirm);
        TestSupport.idleFor(1500);
        assertEquals(Arrays.asList("DM_STATUS_SEARCH", "DM_STATUS_CONFIRM", "DM_STATUS_CONFIRM_CANCEL", "DM_STATUS_SEARCH",
                "DM_STATUS_CONFIRM", "DM_STATUS_CONFIRMED"), statuses());
        // Two frames starting with "000000", one for each confirm step.
        assertEquals(2, colourFrames());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Selector paging leads to connector or search; every cancel closes the dialog and changes nothing.
    @Test
    public void cancelPathsChangeNothing() throws Exception {
        // A stick the seed user has not registered, under a different name, so no cancel path can
        // connect the seed stick.
        start("OTHER_STICK", "AA:BB:CC:DD:EE:09");
        View icon = main.findViewById(R.id.title_bar_device_image_view);
        // The title-bar icon opens the selector three times. The first time it is cancelled at
        // once. The second time Confirm leads to the connector. The third time the next arrow
        // pages on, so Confirm leads to search instead.
        icon.performClick();
        TestSupport.idleFor(500);
        press(R.id.btnCancel);
        icon.performClick();
        TestSupport.idleFor(500);
        press(R.id.btnConfirm);
        press(R.id.btnCancel);
        icon.performClick();
        TestSupport.idleFor(500);
        press(R.id.dm_next_arrow);
        press(R.id.btnConfirm);
        press(R.id.btnCancel);
        // The editor is cancelled with a changed alias, and the delete prompt is cancelled too;
        // both must leave the stick as it was.
        tap(0, R.id.beatlight_item_edit_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.beatlight_edit_alias)).setText("Other");
        press(R.id.btnCancel);
        tap(0, R.id.beatlight_item_delete_button);
        press(R.id.btnCancel);
        assertEquals(Arrays.asList("DM_STATUS_SELECTOR", "DM_STATUS_SELECTOR_CANCEL", "DM_STATUS_SELECTOR", "DM_STATUS_CONNECTOR",
                "DM_STATUS_CONNECTOR_CANCEL", "DM_STATUS_SELECTOR", "DM_STATUS_SEARCH", "DM_STATUS_SEARCH_CANCEL",
                "DM_STATUS_EDITOR", "DM_STATUS_EDITOR_CANCEL", "DM_STATUS_DELETE", "DM_STATUS_DELETE_CANCEL"), statuses());
        // No DeviceConnectionDialog may still be showing after all the cancels.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof DeviceConnectionDialog && dialog.isShowing());
        // The alias is unchanged in the local list and on the server.
        assertEquals("My light stick", MainApplication.dataManagement.getUserDeviceList().get(0).getDeviceAlias());
        assertTrue(serverDevices().contains("My light stick"));
    }

    // Only a firmware that differs from the theme's, both being known, offers the upgrade; Later starts nothing.
    @Test
    public void checkNeedsUpgradeOffersOnlyADifferentFirmware() throws Exception {
        start(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        DataManagement dm = MainApplication.dataManagement;
        DeviceInfo stick = dm.getUserDeviceList().get(0);
        dm.setMasterDeviceInfo(stick);
        // Empty firmware on the master gives false, and so does firmware equal to the one offered.
        stick.setFirmwareRevision("");
        assertFalse(main.checkNeedsUpgrade());
        stick.setFirmwareRevision("1.0.1");
        assertFalse(main.checkNeedsUpgrade());
        // Row 1, the new-device slot, as master with firmware 1.0.0 also gives false, and no
        // dialog opens.
        dm.setMasterDeviceInfo(dm.getUserDeviceList().get(1));
        dm.getMasterDeviceInfo().setFirmwareRevision("1.0.0");
        assertFalse(main.checkNeedsUpgrade());
        assertEquals(0, upgradeDialogs());
        dm.setMasterDeviceInfo(stick);
        stick.setFirmwareRevision("1.0.0");
        assertTrue(main.checkNeedsUpgrade());
        // A second true result does not open a second dialog; exactly one stays showing.
        assertTrue(main.checkNeedsUpgrade());
        assertEquals(1, upgradeDialogs());
        // Cancel on the upgrade dialog (Later) closes it without starting DfuActivity.
        press(R.id.btnCancel);
        assertNull(TestSupport.started(DfuActivity.class));
    }

    /**
     * Bonds the stick before sign-in, opens the beatlight tab, then clears ShadowLog, so
     * statuses() and sentFrames() see only the steps the test takes afterwards.
     */
    private void start(String stickName, String stickAddress) throws Exception {
        TestSupport.placeStick(stickName, stickAddress);
        main = TestSupport.signInToMain("seed-user-1");
        main.findViewById(R.id.navigation_beatlight).performClick();
        TestSupport.idleFor(500);
        ShadowLog.clear();
    }

    /**
     * Sets the battery and firmware reported for the seed stick's address, whatever stick start
     * placed. It then taps Connect on row 0 and lets 1.5 s of looper time pass.
     */
    private void connect(String battery, String firmware) {
        BeatlightInfo info = new BeatlightInfo();
        info.setBatteryLevel(battery);
        info.setFirmwareRevision(firmware);
        MainApplication.beatSyncServiceManager.setBeatlightInfo(TestSupport.STICK_ADDRESS, info);
        tap(0, R.id.beatlight_item_connect_button);
        TestSupport.idleFor(1500);
    }

    private ViewGroup rows() {
        return main.findViewById(R.id.beatlight_device_list);
    }

    /**
     * The row is a child index of the list view group, so only rows currently laid out can be
     * reached; the 500 ms idle lets the tap's dialog or request settle.
     */
    private void tap(int row, int button) {
        rows().getChildAt(row).findViewById(button).performClick();
        TestSupport.idleFor(500);
    }

    /**
     * Acts on the most recently created dialog, so calls must follow the order in which dialogs
     * open.
     */
    private static void press(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        TestSupport.idleFor(500);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Keeps only log lines beginning with "updateStatus : " and strips those 15 characters:
     * "updateStatus : DM_STATUS_SEARCH" yields DM_STATUS_SEARCH.
     */
    private static List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeviceConnectionDialog")) {
            if (item.msg.startsWith("updateStatus : ")) statuses.add(item.msg.substring(15));
        }
        return statuses;
    }

    private static long colourFrames() {
        return TestSupport.sentFrames().stream().filter(f -> f.startsWith("000000")).count();
    }

    /**
     * Counts dialogs shown so far that are upgrade dialogs and still showing.
     */
    private static long upgradeDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DeviceUpgradeDialog && d.isShowing()).count();
    }

    /**
     * Posts the seed user's id as JSON to the device-list endpoint and returns the raw reply body,
     * so callers test it by substring, such as an address or an alias. Any I/O error becomes an
     * AssertionError and fails the test.
     */
    private static String serverDevices() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/user_device_list").openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write("{\"userId\":\"seed-user-1\"}".getBytes(StandardCharsets.UTF_8));
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
