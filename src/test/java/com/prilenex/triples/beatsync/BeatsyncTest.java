/*
 * Robolectric tests drive MainActivity's BeatSync tab through sign-in, page-by-page loading, the
 * stick connection dialog and the VOD and REALTIME player activities. The helpers list, row and
 * title wait on the tab's RecyclerView and read row titles. pagesReceived reads the page lines
 * that MainActivity logs, and playerStatus reads a player's status text. A row click does not run
 * a player in the test: each test clicks a row and then builds the player from the intent that
 * TestSupport.started returns, so the click must come before buildActivity. The tests share state
 * through the MainApplication statics dataManagement and beatSyncServiceManager.
 */
package com.prilenex.triples.beatsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.PermissionGuideDialog;
import com.prilenex.triples.R;
import com.prilenex.triples.TestSupport;
import com.prilenex.triples.beatlight.DeviceConnectionDialog;
import com.prilenex.triples.classmodels.SyncPlayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeatsyncTest {

    private static RecyclerView list(MainActivity main) {
        RecyclerView[] list = new RecyclerView[1];
        // Polls until the view exists and its adapter holds at least one item. The one-slot array
        // lets the lambda store the view it finds, because a lambda can only capture effectively
        // final locals.
        TestSupport.idleUntil(() -> (list[0] = main.findViewById(R.id.beatsync_recycler_view)) != null
                && list[0].getAdapter().getItemCount() > 0);
        return list[0];
    }

    private static View row(MainActivity main, int index) {
        RecyclerView list = list(main);
        list.scrollToPosition(index);
        // The 200 ms idle lets the RecyclerView bind a holder at the scrolled position.
        // findViewHolderForAdapterPosition returns null for an unbound position, and reading
        // itemView on that null would throw.
        TestSupport.idleFor(200);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.beatsync_item_title)).getText().toString();
    }

    private static List<String> pagesReceived() {
        List<String> pages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            // The greedy ".*INDEX " removes everything up to the last "INDEX ", so a message
            // ending "INDEX [1] SIZE [10]" is kept as "[1] SIZE [10]".
            if (item.msg.startsWith("syncPlayListInfo : PAGE INFO")) pages.add(item.msg.replaceAll(".*INDEX ", ""));
        }
        return pages;
    }

    private static String playerStatus(ActivityController<?> player) {
        // Idles first so that pending main-thread updates reach the status view before it is read.
        TestSupport.idleFor(100);
        return ((TextView) player.get().findViewById(R.id.beatsync_player_status)).getText().toString();
    }

    // Guards the job: list from the server, next page on scrolling to the end, VOD and REALTIME players syncing the stick.
    @Test
    public void tabListsSyncPlaysPageByPageAndPlaysThemWithTheStick() throws Exception {
        TestSupport.placeStick(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        MainActivity main = TestSupport.signInToMain("seed-user-1");
        // The first page from the server holds 10 rows.
        assertEquals(10, list(main).getAdapter().getItemCount());
        assertEquals("BeatSync 01", title(row(main, 0)));

        main.findViewById(R.id.title_bar_device_image_view).performClick();
        TestSupport.idleFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // The 1500 ms idle covers the connection that the confirm button starts, and the next line
        // checks it through the master device.
        TestSupport.idleFor(1500);
        assertTrue(MainApplication.dataManagement.getMasterDeviceInfo().isConnected());

        // Scrolling to row 9, the last row of the full first page, fetches page 1, which takes the
        // list from 10 to 14 rows.
        row(main, 9);
        TestSupport.idleUntil(() -> list(main).getAdapter().getItemCount() == 14);
        assertEquals("BeatSync 14", title(row(main, 13)));

        row(main, 0).performClick();
        ActivityController<BeatsyncVodLivePlayerActivity> vod =
                Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class, TestSupport.started(BeatsyncVodLivePlayerActivity.class)).setup();
        assertTrue(MainApplication.beatSyncServiceManager.isSyncPlaying());
        assertEquals("Sync: SYNC_PLAYER_PLAYING / Play time: 0", playerStatus(vod));
        assertEquals("BeatSync 01", ((TextView) vod.get().findViewById(R.id.beatsync_player_title)).getText().toString());
        // Tearing the player down through pause, stop and destroy must end the sync play, as the
        // next assertion checks.
        vod.pause().stop().destroy();
        assertFalse(MainApplication.beatSyncServiceManager.isSyncPlaying());

        // Five permissions are granted before the REALTIME row is tapped; the last test grants
        // only three and gets a PermissionGuideDialog instead of a player.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        row(main, 2).performClick();
        ActivityController<BeatsyncRealTimePlayerActivity> realtime =
                Robolectric.buildActivity(BeatsyncRealTimePlayerActivity.class, TestSupport.started(BeatsyncRealTimePlayerActivity.class)).setup();
        assertTrue(MainApplication.beatSyncServiceManager.isSyncPlaying());
        assertEquals("BeatSync 03", ((TextView) realtime.get().findViewById(R.id.beatsync_player_title)).getText().toString());
        assertEquals(View.GONE, realtime.get().findViewById(R.id.beatsync_player_video).getVisibility());
    }

    // Guards the paging rule: only a full page's last row asks for the next page, and a page held already is not added twice.
    @Test
    public void onlyTheLastRowOfAFullPageLoadsMore() throws Exception {
        MainActivity main = TestSupport.signInToMain("seed-user-1");
        list(main);
        // Index 9 is the last row of the 10-row first page, so this call fetches page 1 and the
        // list grows to 14.
        main.onBeatSyncLastPage(9);
        TestSupport.idleUntil(() -> main.getSyncPlayList().size() == 14);
        // Index 13 ends a 4-row page, which is not full.
        main.onBeatSyncLastPage(13);
        main.gotoBeatSyncList();
        TestSupport.idleUntil(() -> pagesReceived().size() >= 3);
        // Ten 30 ms sleeps, each followed by an idle, give late background replies time to post,
        // so any extra page request shows up in the log before the checks.
        for (int i = 0; i < 10; i++) { Thread.sleep(30); TestSupport.idleFor(10); }

        // Page 1 is logged twice, yet the list stays at 14 rows, so the repeated page adds no
        // rows.
        assertEquals(Arrays.asList("[0] SIZE [10]", "[1] SIZE [10]", "[1] SIZE [10]"), pagesReceived());
        assertEquals(14, main.getSyncPlayList().size());
        for (int i = 0; i < 14; i++) {
            // For i = 0 the expected id is "SP001", and for i = 13 it is "SP014", so the rows keep
            // their server order.
            assertEquals(String.format("SP%03d", i + 1), ((SyncPlayInfo) main.getSyncPlayList().get(i)).getSyncPlayId());
        }
    }

    // Guards the player choice: no stick means the connector first and then the resumed player; REALTIME needs REALSYNC.
    @Test
    public void withoutAStickTheConnectorComesFirstAndRealtimeNeedsItsPermissions() throws Exception {
        TestSupport.placeStick(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        MainActivity main = TestSupport.signInToMain("seed-user-1");
        // Nothing has connected the placed stick yet, so the click opens DeviceConnectionDialog
        // and starts no player.
        row(main, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceConnectionDialog);
        assertNull(TestSupport.started(BeatsyncVodLivePlayerActivity.class));

        TestSupport.idleFor(1500);
        assertFalse(dialog.isShowing());
        // Once the dialog closes, the player intent carries the tapped row's SyncPlayInfo under
        // "EXTRA_KEY_DATA_SYNCPLAYER".
        Intent live = TestSupport.started(BeatsyncVodLivePlayerActivity.class);
        assertEquals("SP002", ((SyncPlayInfo) live.getSerializableExtra("EXTRA_KEY_DATA_SYNCPLAYER")).getSyncPlayId());
        ActivityController<BeatsyncVodLivePlayerActivity> player = Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class, live).setup();
        assertEquals("BeatSync 02", ((TextView) player.get().findViewById(R.id.beatsync_player_title)).getText().toString());
        assertTrue(MainApplication.beatSyncServiceManager.isSyncPlaying());
        player.pause().stop().destroy();
        // Disconnecting returns to the no-stick state, so the next tap must show the connector
        // again.
        MainApplication.beatSyncServiceManager.disconnect();
        TestSupport.idleFor(100);
        row(main, 1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceConnectionDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(TestSupport.started(BeatsyncVodLivePlayerActivity.class));
        TestSupport.idleFor(1500);

        // Grants only three of the five permissions that the first test grants, leaving the
        // REALTIME row short of what it needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        row(main, 2).performClick();
        assertNull(TestSupport.started(BeatsyncRealTimePlayerActivity.class));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionGuideDialog);
    }
}
