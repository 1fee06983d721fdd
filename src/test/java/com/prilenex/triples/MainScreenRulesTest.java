/*
 * Robolectric tests of MainActivity rules that are reached by calling its methods directly. They
 * cover how paged list replies merge, which permissions each check type demands, and the battery
 * gate before DFU. Each test signs in through TestSupport.signInToMain, then sets state such as
 * Gson-built pages, granted permissions and battery strings. It then reads the activity's lists,
 * started intents, dialogs and toasts.
 */
package com.prilenex.triples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilenex.triples.MainApplication.checkPermissionType;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.HelpInfo;
import com.prilenex.triples.classmodels.HelpListInfo;
import com.prilenex.triples.classmodels.NoticeInfo;
import com.prilenex.triples.classmodels.NoticeListInfo;
import com.prilenex.triples.classmodels.SyncPlayInfo;
import com.prilenex.triples.classmodels.SyncPlayListInfo;
import com.prilenex.triples.dfu.DfuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs the Android framework on the JVM, so activities, dialogs and toasts can be
 * inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    // Notice, FAQ and sync-play pages: the first page after the -1 sentinel fills, a repeat is ignored, the next page appends, another artist replaces.
    @Test
    public void listPagesMergeByIndexAndArtist() throws Exception {
        // The same activity serves all three kinds; each kind has its own list, so the "Other"
        // step of one kind does not affect the next.
        MainActivity a = TestSupport.signInToMain("new-user-2");
        for (String kind : new String[] {"noticeList", "helpList", "syncPlayList"}) {
            assertEquals(kind, List.of("a", "b"), merge(a, kind, 0, "Artist", "a", "b"));
            // "x" never appears: page 0 of "Artist" was already applied, so the repeated page
            // leaves the list as it was.
            assertEquals(kind, List.of("a", "b"), merge(a, kind, 0, "Artist", "x"));
            assertEquals(kind, List.of("a", "b", "c"), merge(a, kind, 1, "Artist", "c"));
            assertEquals(kind, List.of("d"), merge(a, kind, 1, "Other", "d"));
        }
    }

    // REQUIRED needs scan+connect, REALSYNC adds foreground service and background location (and asks for the battery exemption), OPTIONAL adds notifications.
    @Test
    public void checkPermissionsAsksForWhatEachTypeNeeds() throws Exception {
        MainActivity a = TestSupport.signInToMain("seed-user-1");
        // Signing in as this account leaves the permission guide showing; confirming it opens this
        // app's settings page.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionGuideDialog);
        // Discards the intents started during sign-in, so nextStarted returns the one from the
        // confirm click.
        MainScreenTest.drain();
        shadowOf(ShadowDialog.getLatestDialog()).clickOn(R.id.btnConfirm);
        Intent settings = TestSupport.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.prilenex.triples", settings.getDataString());

        // true means something is missing; check also asserts that a dialog was shown exactly when
        // the result is true.
        assertTrue(check(a, checkPermissionType.REQUIRED));
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(check(a, checkPermissionType.REQUIRED));
        // Clears queued intents, so the next one read is the battery-optimization request that
        // REALSYNC starts.
        MainScreenTest.drain();
        assertTrue(check(a, checkPermissionType.REALSYNC));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, TestSupport.nextStarted().getAction());
        grant(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse(check(a, checkPermissionType.REALSYNC));
        assertTrue(check(a, checkPermissionType.OPTIONAL));
        grant(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(check(a, checkPermissionType.OPTIONAL));
    }

    // DFU starts only from 30% battery; an empty or missing battery level reads as full, a negative one as 0.
    @Test
    public void dfuNeedsThirtyPercentBatteryAndBatteryLevelReadsEmptyAsFullAndNegativeAsZero() throws Exception {
        MainActivity a = TestSupport.signInToMain("seed-user-1");
        DeviceInfo master = MainApplication.dataManagement.getMasterDeviceInfo();
        master.setBatteryLevel(null);
        // A null level and an empty level both read as 100.
        assertEquals(100, a.getBatteryLevel());
        master.setBatteryLevel("");
        assertEquals(100, a.getBatteryLevel());
        master.setBatteryLevel("-5");
        assertEquals(0, a.getBatteryLevel());
        master.setBatteryLevel("29");
        // Clears earlier intents, so the following assertNull proves only that startDfu opened
        // nothing at 29.
        MainScreenTest.drain();
        a.startDfu();
        assertNull(TestSupport.nextStarted());
        // The toast shows the level and a percent sign, a newline, then the low-battery text.
        assertEquals("29%\n" + a.getString(R.string.dfu_low_battery), ShadowToast.getTextOfLatestToast());
        master.setBatteryLevel("30");
        a.startDfu();
        // 30 is the boundary that passes, and DfuActivity starts.
        assertEquals(DfuActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    /**
     * Builds {artistName, pageInfo{pageIndex, pageSize 10}, <kind>: [{title}...]} and parses it
     * with Gson into the matching model, so kind must match that model's list field name. It
     * returns the titles in the activity's list after the update, so one call both applies a page
     * and reports the merged state.
     */
    private static List<String> merge(MainActivity a, String kind, int index, String artist, String... titles) {
        JsonObject page = new JsonObject();
        page.addProperty("artistName", artist);
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("pageIndex", index);
        pageInfo.addProperty("pageSize", 10);
        page.add("pageInfo", pageInfo);
        JsonArray items = new JsonArray();
        for (String title : titles) {
            JsonObject item = new JsonObject();
            item.addProperty("title", title);
            items.add(item);
        }
        page.add(kind, items);
        Gson gson = new Gson();
        List<String> result = new ArrayList<>();
        if (kind.equals("noticeList")) {
            a.updateNoticeList(gson.fromJson(page, NoticeListInfo.class));
            for (NoticeInfo item : a.noticeList) result.add(item.getTitle());
        } else if (kind.equals("helpList")) {
            a.updateHelpList(gson.fromJson(page, HelpListInfo.class));
            for (HelpInfo item : a.helpList) result.add(item.getTitle());
        } else {
            a.updateBeatSyncList(gson.fromJson(page, SyncPlayListInfo.class));
            for (SyncPlayInfo item : a.syncPlayList) result.add(item.getTitle());
        }
        return result;
    }

    /**
     * Grants on the shadow of the Robolectric application; later permission checks in the activity
     * see them as granted.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Calls checkPermissions by reflection with setAccessible, which reaches it whatever its
     * access. It counts shown dialogs before and after the call to tie the returned value to
     * whether a dialog appeared.
     */
    private static boolean check(MainActivity a, checkPermissionType type) throws Exception {
        Method method = MainActivity.class.getDeclaredMethod("checkPermissions", checkPermissionType.class);
        method.setAccessible(true);
        int before = ShadowDialog.getShownDialogs().size();
        boolean missing = (boolean) method.invoke(a, type);
        assertEquals(missing, ShadowDialog.getShownDialogs().size() > before);
        return missing;
    }
}
