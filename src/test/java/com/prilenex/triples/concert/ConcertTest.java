/*
 * Robolectric tests drive the concert flow: MainActivity's CONCERT tab, ConcertActivity's ticket
 * pager, the seat picker, the guide dialogs and DeviceMappingDialog writing frames to the stick.
 * openConcert builds on openConcertTab, which turns location on, places the stick, signs in and
 * opens the tab. openConcert then connects the stick, taps the Seoul concert and builds
 * ConcertActivity from the started intent, keeping its controller in concertController. Content
 * arrives asynchronously from the test host, so page, dialog and openConcertTab poll with
 * idleUntil and 100 ms idles. Tests clear ShadowLog just before the step whose frames they then
 * read with TestSupport.sentFrames.
 */
package com.prilenex.triples.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.TestSupport;
import com.prilenex.triples.classmodels.ConcertTicketListInfo;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.dfu.DeviceUpgradeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConcertTest {
    private static final String SEOUL = "Live Tour - Seoul";
    private static final String FAN = "Fan Concert 2099";
    private static final String SEED_SEAT = "Seat: A 1 1";
    private static final String ADD = "Add a light stick";
    /**
     * The expected last frame of a mapping in which the stick keeps its firmware revision;
     * CLOSING_CHANGED is expected after mappingProgressFollowsTheFrames gives the stick revision
     * 1.0.0.
     */
    private static final String CLOSING_SAME = "0F000000000000000000424C45474F4F44425945";
    private static final String CLOSING_CHANGED = "0200000000000000000000000000320000000000";
    /**
     * Set by openConcert. bluetoothOffAsksToEnableItOnce needs it to pause and resume the concert
     * screen.
     */
    private ActivityController<ConcertActivity> concertController;

    // Guards the CONCERT tab: it lists the server's concerts with date and venue.
    @Test
    public void concertTabListsTheServersConcerts() throws Exception {
        List<String> shown = TestSupport.texts(openConcertTab());
        // The tab's rows show each concert's title, date and venue, and containsAll ignores their
        // order.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(SEOUL, "2024-06-01", "Seoul Arena", FAN, "2099-12-31", "Tokyo Hall")));
    }

    // Guards a tap on a concert that has not started: the guide says so and no concert screen opens.
    @Test
    public void notStartedConcertShowsTheGuide() throws Exception {
        tap(openConcertTab(), FAN);
        ConcertGuideDialog guide = dialog(ConcertGuideDialog.class);
        assertEquals(Arrays.asList("Coming soon", FAN + " (2099-12-31) has not started yet.", "OK"), texts(guide));
        // No intent for ConcertActivity has been started.
        assertNull(TestSupport.started(ConcertActivity.class));
        guide.findViewById(R.id.btnConfirm).performClick();
        assertFalse(guide.isShowing());
    }

    // Guards a started concert: ConcertActivity shows the concert and the user's ticket from the server.
    @Test
    public void startedConcertListsTheUsersTickets() throws Exception {
        ConcertActivity concert = openConcert();
        assertEquals(SEOUL, text(concert.findViewById(R.id.text_concert_title)));
        assertEquals("Seoul Arena", text(concert.findViewById(R.id.text_concert_venue)));
        assertEquals("Live tour, Seoul. Register your seat to join the light show.", text(concert.findViewById(R.id.text_description_content)));
        // The seed ticket's page lists title, time, seat, owner, the two buttons and the add slot,
        // in that order.
        assertEquals(Arrays.asList(SEOUL, "2024-06-01 18:00 - 20:00", SEED_SEAT, "Owner: Seed User", "Stamp", "Delete", ADD),
                TestSupport.texts(page(concert, SEED_SEAT)));
        // The pager holds two pages: the seed ticket and the register card.
        assertEquals(2, pager(concert).getAdapter().getCount());
    }

    // Guards registering: one seat per level, then the server's new ticket is listed.
    @Test
    public void registeringBySeatLevelsAddsATicket() throws Exception {
        ConcertActivity concert = openConcert();
        page(concert, "Register a ticket").findViewById(R.id.concert_ticket_register).performClick();
        // Four picks are made: the performance, then three seat levels. Each pick opens a fresh
        // picker, so dialog() waits for the new one before choose reads its entries.
        for (String entry : new String[] {"2024-06-01 18:00 - 20:00", "B", "2", "3"}) choose(dialog(ConcertSeatPickerDialog.class), entry);
        List<String> ticket = TestSupport.texts(page(concert, "Seat: B 2 3"));
        assertTrue(ticket.toString(), ticket.contains("2024-06-01 18:00 - 20:00"));
        // The new ticket raises the page count from 2 to 3.
        assertEquals(3, pager(concert).getAdapter().getCount());
    }

    // Guards delete: the ticket leaves the server's list and only the register card is left.
    @Test
    public void deleteRemovesTheTicket() throws Exception {
        ConcertActivity concert = openConcert();
        page(concert, SEED_SEAT).findViewById(R.id.concert_ticket_delete).performClick();
        // Polls because the delete request runs asynchronously; after it, only the register card
        // is left.
        TestSupport.idleUntil(() -> pager(concert).getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Register your ticket to join the light show.", "Register a ticket"), TestSupport.texts(page(concert, "Register a ticket")));
    }

    // Guards the stamp button: the guide shows the ticket's stamp.
    @Test
    public void stampShowsTheGuide() throws Exception {
        ConcertActivity concert = openConcert();
        page(concert, SEED_SEAT).findViewById(R.id.concert_ticket_stamp).performClick();
        assertEquals(Arrays.asList("Ticket stamp", "Seoul Tour Stamp", "OK"), texts(dialog(ConcertGuideDialog.class)));
    }

    // Guards mapping: the connected stick gets the ticket's frames and the server then lists it on the ticket.
    @Test
    public void mappingAConnectedStickWritesTheFramesAndTheServerShowsIt() throws Exception {
        ConcertActivity concert = openConcert();
        DeviceMappingDialog mapping = openMapping(concert);
        // Clearing here means sentFrames returns only the frames that this confirm writes.
        ShadowLog.clear();
        mapping.findViewById(R.id.btnConfirm).performClick();
        View ticket = page(concert, "My light stick");
        List<String> frames = TestSupport.sentFrames();
        assertEquals(frames.toString(), 4, frames.size());
        // Frames 0 to 2 must start with "31", "32" and "33", then "0001000000", then twenty zeros
        // and eight hex digits. For k = 1, for example, the frame starts "320001000000".
        for (int k = 0; k < 3; k++) assertTrue(frames.get(k), frames.get(k).matches((31 + k) + "0001000000" + "0{20}[0-9A-F]{8}"));
        assertEquals(CLOSING_SAME, frames.get(3));
        assertFalse(mapping.isShowing());
        // The stick now shows in the ticket's device area, ahead of the add slot.
        assertEquals(Arrays.asList("My light stick", ADD), TestSupport.texts(ticket.findViewById(R.id.concert_ticket_devices)));
    }

    // Guards the confirm step of a new stick: for each palette index the stick lights the swatch's colour.
    @Test
    public void confirmStepLightsTheSwatchColour() throws Exception {
        DeviceMappingDialog mapping = openMapping(openConcert());
        ViewPager devices = mapping.findViewById(R.id.dm_pager_devices);
        // Moves to the last page of the stick pager before confirming.
        devices.setCurrentItem(devices.getAdapter().getCount() - 1);
        mapping.findViewById(R.id.btnConfirm).performClick();
        // colorIndex is private, so reflection sets it for each round of the loop.
        java.lang.reflect.Field index = DeviceMappingDialog.class.getDeclaredField("colorIndex");
        index.setAccessible(true);
        for (int i = 0; i < 6; i++) {
            TestSupport.idleFor(100);
            index.setInt(mapping, i);
            ShadowLog.clear();
            TestSupport.idleFor(1500);
            int swatch = ((ColorDrawable) mapping.findViewById(R.id.dm_color_view).getBackground()).getColor();
            // Masking with 0xFFFFFF drops the alpha byte, and %06X prints six hex digits;
            // 0xFFFF0000 becomes "FF0000". That value must equal characters 20 to 25 of the first
            // frame written after the index was set.
            assertEquals(String.format("%06X", swatch & 0xFFFFFF), TestSupport.sentFrames().get(0).substring(20, 26));
            mapping.findViewById(R.id.btnCancel).performClick();
        }
    }

    // Guards the ticket list rules: id-less tickets are dropped, each ticket gets an add slot, the register card ends the list.
    @Test
    public void ticketListFiltersAndAddsTheEmptySlots() throws Exception {
        ConcertActivity concert = openConcert();
        // Gson's fromJson reads leniently, so these single-quoted keys and strings parse.
        ConcertTicketListInfo list = new Gson().fromJson("{'userId':'seed-user-1','concertInfo':{'concertId':'C001','title':'Show'},'ticketList':["
                + "{'ticketId':'','seatInfo':{'seatName':'X 0'},'stampInfo':{'stampName':'Stamp X'}},"
                + "{'ticketId':'TK9','seatInfo':{'seatName':'Z 9'},'ownerInfo':{'ownerName':'Ann'},'stampInfo':{'stampName':'Stamp 9'},"
                + "'devices':[{'deviceName':'STICK_V1','deviceType':'STICK_V1'}]}]}", ConcertTicketListInfo.class);
        concert.updateTicketList(list);
        // Handing in the same list a second time must not double the pages: the count stays at 2,
        // the TK9 ticket plus the register card, because the ticket with an empty id is left out.
        concert.updateTicketList(list); // After a rotation the view model hands the same list in again.
        assertEquals(2, pager(concert).getAdapter().getCount());
        View ticket = page(concert, "Seat: Z 9");
        assertEquals(Arrays.asList("STICK_V1", ADD), TestSupport.texts(ticket.findViewById(R.id.concert_ticket_devices)));
        // The device area has two children, the one listed stick and its add slot.
        assertEquals(2, ((ViewGroup) ticket.findViewById(R.id.concert_ticket_devices)).getChildCount());
        // The update fills deviceImageUrl on the model it is given. The ticket is at index 1
        // because the id-less ticket is still at index 0 in the model list, which is filtered only
        // for display.
        assertEquals("http://127.0.0.1:18080/images/device_icon.png", list.getTicketList().get(1).getDevices().get(0).getDeviceImageUrl());
        assertNotNull(page(concert, "Register a ticket"));
        ticket.findViewById(R.id.concert_ticket_stamp).performClick();
        assertTrue(texts(dialog(ConcertGuideDialog.class)).contains("Stamp 9"));
    }

    // Guards the seat level loop: each pick asks for the next level's range, cancel stops, a new registration starts over.
    @Test
    public void seatLevelLoopAsksLevelByLevelAndStartsOverAfterCancel() throws Exception {
        ConcertActivity concert = openConcert();
        page(concert, "Register a ticket").findViewById(R.id.concert_ticket_register).performClick();
        ConcertSeatPickerDialog picker = dialog(ConcertSeatPickerDialog.class);
        assertEquals("Choose the performance", text(picker.findViewById(R.id.concert_picker_title)));
        assertEquals(Arrays.asList("2024-06-01 18:00 - 20:00", "2024-06-02 17:00 - 19:00"), TestSupport.texts(picker.findViewById(R.id.concert_picker_list)));
        choose(picker, "2024-06-02 17:00 - 19:00");
        // The seat levels offer 3 rows of letters, then 4 numbers, then 10 numbers.
        String[][] levels = {{"A", "B", "C"}, {"1", "2", "3", "4"}, {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}};
        for (int level = 0; level < 3; level++) {
            picker = dialog(ConcertSeatPickerDialog.class);
            assertEquals("Choose your seat (" + (level + 1) + "/3)", text(picker.findViewById(R.id.concert_picker_title)));
            assertEquals(Arrays.asList(levels[level]), TestSupport.texts(picker.findViewById(R.id.concert_picker_list)));
            // Picks the last entry on the first two levels and leaves the third level open, so the
            // cancel below comes mid-selection.
            if (level < 2) choose(picker, levels[level][levels[level].length - 1]);
        }
        picker.findViewById(R.id.btnCancel).performClick();
        TestSupport.idleFor(1000);
        assertNull(showing(ConcertSeatPickerDialog.class));
        // Cancel added no ticket: the seed ticket and the register card are still the only pages.
        assertEquals(2, pager(concert).getAdapter().getCount());
        page(concert, "Register a ticket").findViewById(R.id.concert_ticket_register).performClick();
        picker = dialog(ConcertSeatPickerDialog.class);
        assertEquals("Choose the performance", text(picker.findViewById(R.id.concert_picker_title)));
        choose(picker, "2024-06-01 18:00 - 20:00");
        // The new registration begins again at the first seat level, so no pick survived the
        // cancel.
        assertEquals("Choose your seat (1/3)", text(dialog(ConcertSeatPickerDialog.class).findViewById(R.id.concert_picker_title)));
    }

    // Guards mapping progress: one frame each 500 ms with the bar at 33/66/100, then the closing frame of a changed firmware and the upgrade offer.
    @Test
    public void mappingProgressFollowsTheFrames() throws Exception {
        ConcertActivity concert = openConcert();
        BeatlightInfo older = new BeatlightInfo();
        older.setFirmwareRevision("1.0.0");
        // Gives the stick an older revision, so the mapping ends with CLOSING_CHANGED and offers
        // an upgrade.
        MainApplication.beatSyncServiceManager.setBeatlightInfo(TestSupport.STICK_ADDRESS, older);
        DeviceMappingDialog mapping = openMapping(concert);
        ShadowLog.clear();
        mapping.findViewById(R.id.btnConfirm).performClick();
        // Running the main looper shows the mapping layout at progress 0 before the timed steps
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar bar = mapping.findViewById(R.id.dm_progress_mapping);
        assertEquals(View.VISIBLE, mapping.findViewById(R.id.dm_layout_mapping).getVisibility());
        assertEquals(0, bar.getProgress());
        int[] steps = {33, 66, 100};
        for (int k = 0; k < 3; k++) {
            // After each 500 ms step one more frame has been written and the bar reads 33, 66,
            // then 100.
            TestSupport.idleFor(500);
            assertEquals(steps[k], bar.getProgress());
            assertEquals(k + 1, TestSupport.sentFrames().size());
        }
        // A fourth 500 ms step brings the closing frame.
        TestSupport.idleFor(500);
        assertEquals(Arrays.asList(CLOSING_CHANGED), TestSupport.sentFrames().subList(3, 4));
        assertNotNull(dialog(DeviceUpgradeDialog.class));
    }

    // Guards the firmware comparison of the concert screen and the mapping dialog: empty, equal and different revisions.
    @Test
    public void firmwareComparisonOfConcertAndMapping() throws Exception {
        ConcertActivity concert = openConcert();
        DeviceInfo device = new DeviceInfo();
        // An empty revision needs no upgrade. "1.0.1" also needs none and shows no dialog, while
        // "1.0" needs one and shows DeviceUpgradeDialog as well.
        assertFalse(concert.needsDeviceUpgrade(device));
        device.setFirmwareRevision("1.0.1");
        assertFalse(concert.needsDeviceUpgrade(device));
        assertNull(showing(DeviceUpgradeDialog.class));
        device.setFirmwareRevision("1.0");
        assertTrue(concert.needsDeviceUpgrade(device));
        assertNotNull(showing(DeviceUpgradeDialog.class));

        DeviceMappingDialog mapping = new DeviceMappingDialog(concert, "DM_STATUS_SELECTOR", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
        // Here the empty revision's result follows the revision checked just before it: true after
        // "1.0", false after "1.0.1".
        assertTrue(mapping.checkMappingChanged(device));
        device.setFirmwareRevision("");
        assertTrue(mapping.checkMappingChanged(device));
        device.setFirmwareRevision("1.0.1");
        assertFalse(mapping.checkMappingChanged(device));
        device.setFirmwareRevision("");
        assertFalse(mapping.checkMappingChanged(device));
    }

    // Guards a cancel while the frames are written: no further frame goes to the stick.
    @Test
    public void cancelWhileMappingStopsTheWrites() throws Exception {
        DeviceMappingDialog mapping = openMapping(openConcert());
        mapping.findViewById(R.id.btnConfirm).performClick();
        // Idling first starts the write schedule, so the cancel lands while frames are still
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        mapping.findViewById(R.id.btnCancel).performClick();
        // 2500 ms is longer than the four 500 ms steps of a full mapping, yet no frame appears
        // after the cancel.
        TestSupport.idleFor(2500);
        assertEquals(Arrays.asList(), TestSupport.sentFrames());
    }

    // Guards a mapping dialog that starts on the search step: it shows the search, not the selector.
    @Test
    public void mappingDialogStartingOnSearchShowsTheSearch() throws Exception {
        DeviceMappingDialog mapping = new DeviceMappingDialog(openConcert(), "DM_STATUS_SEARCH", MainApplication.beatSyncServiceManager, MainApplication.dataManagement);
        mapping.show();
        assertEquals(View.VISIBLE, mapping.findViewById(R.id.dm_layout_search).getVisibility());
        assertEquals(View.INVISIBLE, mapping.findViewById(R.id.dm_layout_selector).getVisibility());
    }

    // Guards the Bluetooth prompt: a platform before the connect permission still asks, and the resume after the answer does not ask again.
    @Test
    public void bluetoothOffAsksToEnableItOnce() throws Exception {
        openConcert();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        int sdk = Build.VERSION.SDK_INT;
        // Forces the reported platform to API level 30, below the level that brings the Bluetooth
        // connect permission. The finally block puts the real value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            concertController.pause().resume();
            // The first resume with Bluetooth off starts ACTION_REQUEST_ENABLE; the second resume
            // starts nothing.
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, TestSupport.nextStarted().getAction());
            concertController.pause().resume();
            assertNull(TestSupport.nextStarted());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private RecyclerView openConcertTab() throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are switched on in the shadow before signing in.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.placeStick(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        MainActivity main = TestSupport.signInToMain("seed-user-1");
        main.findViewById(R.id.navigation_concert).performClick();
        RecyclerView[] list = new RecyclerView[1];
        // Polls until the fragment in R.id.container has a RecyclerView with exactly two children,
        // one per concert from the server.
        TestSupport.idleUntil(() -> {
            TestSupport.idleFor(100);
            View view = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            list[0] = view instanceof RecyclerView ? (RecyclerView) view : null;
            return list[0] != null && list[0].getChildCount() == 2;
        });
        return list[0];
    }

    private ConcertActivity openConcert() throws Exception {
        RecyclerView list = openConcertTab();
        // The stick is connected before the tap, so ConcertActivity opens with a connected stick.
        TestSupport.connectStick();
        tap(list, SEOUL);
        Intent intent = TestSupport.started(ConcertActivity.class);
        assertNotNull(intent);
        concertController = Robolectric.buildActivity(ConcertActivity.class, intent).setup();
        ConcertActivity concert = concertController.get();
        // Waits for the seed ticket's page, so callers get a screen whose tickets have loaded.
        page(concert, SEED_SEAT);
        return concert;
    }

    private DeviceMappingDialog openMapping(ConcertActivity concert) {
        ViewGroup devices = page(concert, SEED_SEAT).findViewById(R.id.concert_ticket_devices);
        // The last child of the device area is the add slot, which opens the mapping dialog.
        devices.getChildAt(devices.getChildCount() - 1).performClick();
        return dialog(DeviceMappingDialog.class);
    }

    private static void tap(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row whose texts contain the title is clicked, not only the first match.
            if (TestSupport.texts(list.getChildAt(i)).contains(title)) list.getChildAt(i).performClick();
        }
    }

    private static ViewPager pager(ConcertActivity concert) {
        return concert.findViewById(R.id.pager_ticket);
    }

    private static View page(ConcertActivity concert, String text) {
        View[] found = new View[1];
        TestSupport.idleUntil(() -> {
            TestSupport.idleFor(100);
            ViewPager pager = pager(concert);
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Scans the pager's current child views; if several contain the text, the last one
                // wins.
                if (TestSupport.texts(pager.getChildAt(i)).contains(text)) found[0] = pager.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks newest first, so it returns the most recently shown dialog of the type that is
        // still showing, or null.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        }
        return null;
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        TestSupport.idleUntil(() -> {
            TestSupport.idleFor(100);
            return showing(type) != null;
        });
        return showing(type);
    }

    private static void choose(ConcertSeatPickerDialog picker, String entry) {
        ViewGroup entries = picker.findViewById(R.id.concert_picker_list);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (text(entries.getChildAt(i)).equals(entry)) {
                entries.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test when no entry's text equals the requested one.
        throw new AssertionError("no entry " + entry);
    }

    private static List<String> texts(Dialog dialog) {
        return TestSupport.texts(dialog.getWindow().getDecorView());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
