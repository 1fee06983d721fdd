/*
 * Robolectric tests that drive MainActivity through its views: the bottom-navigation tabs, the
 * title-bar icons, the back key and the rows of the MY menu. Each test starts by signing in
 * through TestSupport. The helpers click a view and then let the main looper run for a set time.
 * Assertions read the fragment in the container, visible texts, the next started intent, toasts
 * and dialogs. drain is package-visible because MainScreenRulesTest also uses it to discard queued
 * intents before the one under test.
 */
package com.prilenex.triples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilenex.triples.auth.AuthActivity;
import com.prilenex.triples.beatlight.BeatlightFragment;
import com.prilenex.triples.beatlight.DeviceConnectionDialog;
import com.prilenex.triples.beatsync.BeatsyncFragment;
import com.prilenex.triples.concert.ConcertFragment;
import com.prilenex.triples.my.BoardActivity;
import com.prilenex.triples.my.MyFragment;
import com.prilenex.triples.utils.LanguageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The account the tests here use when they expect registered sticks and server lists.
     */
    private static final String SEED = "seed-user-1";

    // Tabs with registered sticks: BEATSYNC and CONCERT list the server's items, MY and BEATLIGHT their fragments, STORE the store page.
    @Test
    public void tabsWithRegisteredDevicesShowTheirContents() throws Exception {
        MainActivity a = TestSupport.signInToMain(SEED);
        // List items arrive asynchronously, so the test waits for both the fragment and the item
        // text instead of asserting at once.
        TestSupport.idleUntil(() -> shown(a) instanceof BeatsyncFragment && texts(a).contains("BeatSync 01"));
        tab(a, R.id.navigation_my);
        TestSupport.idleUntil(() -> shown(a) instanceof MyFragment);
        tab(a, R.id.navigation_beatlight);
        TestSupport.idleUntil(() -> shown(a) instanceof BeatlightFragment);
        assertTrue(texts(a).toString(), texts(a).contains("My light stick"));
        tab(a, R.id.navigation_concert);
        TestSupport.idleUntil(() -> shown(a) instanceof ConcertFragment && texts(a).contains("Live Tour - Seoul"));
        // Clearing the log lets the check below find only the updateBeatSyncList entry caused by
        // the next click.
        ShadowLog.clear();
        a.findViewById(R.id.navigation_beatsync).performClick();
        // Leaves BEATSYNC before its reply is handled. The reply is still processed, as the log
        // shows, yet BEATLIGHT stays on screen, so a late reply does not switch tabs.
        tab(a, R.id.navigation_beatlight);
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(i -> i.msg.startsWith("updateBeatSyncList")));
        assertTrue(shown(a) instanceof BeatlightFragment);
        tab(a, R.id.navigation_beatsync);
        TestSupport.idleUntil(() -> shown(a) instanceof BeatsyncFragment && texts(a).contains("BeatSync 01"));
        // Clears queued intents, so nextStarted returns the store page that STORE opens.
        drain();
        tab(a, R.id.navigation_store);
        assertPage(TestSupport.nextStarted(), "tripleS Store", "http://127.0.0.1:18080/pages/store.html");
        // STORE opens a WebActivity instead of a fragment, and the selected tab stays on BEATSYNC.
        assertEquals(R.id.navigation_beatsync, nav(a).getSelectedItemId());
    }

    // Without a registered stick BEATSYNC and CONCERT toast and stay on BEATLIGHT; MY shows the account, and back there exits the app.
    @Test
    public void tabsWithoutDevicesToastAndStay() throws Exception {
        // An account with no registered stick, per the test's comment.
        MainActivity a = TestSupport.signInToMain("kakao:new-user");
        TestSupport.idleUntil(() -> shown(a) instanceof BeatlightFragment);
        for (int id : new int[] {R.id.navigation_beatsync, R.id.navigation_concert}) {
            // Resetting before each tab makes the latest toast belong to that tab alone.
            ShadowToast.reset();
            tab(a, id);
            TestSupport.idleFor(1000);
            assertEquals(a.getString(R.string.auth_toast_device_info), ShadowToast.getTextOfLatestToast());
            assertEquals(R.id.navigation_beatlight, nav(a).getSelectedItemId());
            assertTrue(shown(a) instanceof BeatlightFragment);
        }
        tab(a, R.id.navigation_my);
        TestSupport.idleUntil(() -> shown(a) instanceof MyFragment);
        assertEquals("kakao:new-user", ((TextView) a.findViewById(R.id.tv_account)).getText().toString());
        // Back on MY exits here, whereas for the seeded account in backKeyFollowsTheTabHandlers
        // the same press returns to BEATSYNC.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The exit kills the app's own process as well as finishing the activity.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // The artist image opens the artist page; the device icon opens the selector only with Bluetooth and location on.
    @Test
    public void titleBarOpensArtistPageAndDeviceSelector() throws Exception {
        MainActivity a = TestSupport.signInToMain(SEED);
        drain();
        a.findViewById(R.id.title_bar_artist_image_view).performClick();
        assertPage(TestSupport.nextStarted(), "tripleS", "http://127.0.0.1:18080/pages/artist.html");
        LocationManager location = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, location counts as off; Bluetooth is not enabled here either,
        // as the bluetooth_off toast below shows.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowToast.reset();
        a.findViewById(R.id.title_bar_device_image_view).performClick();
        // With Bluetooth or location off, no selector opens; instead both toasts show and location
        // settings are opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DeviceConnectionDialog);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.bluetooth_off)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.location_off)));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, TestSupport.nextStarted().getAction());
        // The lower level is set only for this click and restored right after, so the rest of the
        // test runs at the later level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R); // no BLUETOOTH_CONNECT before Android 12
        a.findViewById(R.id.title_bar_device_image_view).performClick();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        // At the lower level the click opens location settings first and then the Bluetooth enable
        // request, in that order.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, TestSupport.nextStarted().getAction());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, TestSupport.nextStarted().getAction());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a); // back from the prompts: no new prompt
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertNull(TestSupport.nextStarted());
        // A stick is placed and GPS alone is turned back on before the click is retried.
        TestSupport.placeStick(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.findViewById(R.id.title_bar_device_image_view).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceConnectionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The selector dialog's own view tree is searched, not the activity's, because the dialog
        // has a separate window.
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.beatlight_selector_message)));
    }

    // Back: MY's handler returns to BEATSYNC; on BEATSYNC the first press warns and a second within 2 s exits.
    @Test
    public void backKeyFollowsTheTabHandlers() throws Exception {
        MainActivity a = TestSupport.signInToMain(SEED);
        tab(a, R.id.navigation_my);
        TestSupport.idleUntil(() -> shown(a) instanceof MyFragment);
        a.onBackPressed();
        TestSupport.idleUntil(() -> shown(a) instanceof BeatsyncFragment);
        assertEquals(R.id.navigation_beatsync, nav(a).getSelectedItemId());
        // Waits more than 2 s, so the next press counts as a first press and only warns.
        TestSupport.idleFor(2500);
        ShadowToast.reset();
        a.onBackPressed();
        assertEquals(a.getString(R.string.app_pressed_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // MY rows: notices and FAQ from the server on the board, the policy pages, OSS licences, the market, and the language with a restart.
    @Test
    public void myRowsOpenTheirScreens() throws Exception {
        MainActivity a = TestSupport.signInToMain(SEED);
        tab(a, R.id.navigation_my);
        TestSupport.idleUntil(() -> shown(a) instanceof MyFragment);
        // Each entry lists the texts expected on one board: its row label, its title and two
        // server items. Rows 2 and 3 open them.
        String[][] boards = {{"NOTICE", "Notices", "Notice 1", "Notice 3"}, {"FAQ", "Frequently asked questions", "FAQ 1", "FAQ 3"}};
        for (int i = 0; i < 2; i++) {
            // Cleared on each pass, so the poll below can only find this row's board intent.
            drain();
            row(a, 2 + i);
            Intent[] next = new Intent[1];
            // An array holds the intent because the lambda can only capture effectively final
            // locals; the intent the poll finds is kept.
            TestSupport.idleUntil(() -> (next[0] = TestSupport.nextStarted()) != null);
            assertEquals(BoardActivity.class.getName(), next[0].getComponent().getClassName());
            // Builds a real BoardActivity from that intent to check that the server items render,
            // not just that an intent was sent.
            List<String> board = TestSupport.texts(Robolectric.buildActivity(BoardActivity.class, next[0]).setup().get().getWindow().getDecorView());
            assertTrue(board.toString(), board.containsAll(List.of(boards[i])));
        }
        // Rows 4 to 6 open these policy pages; row 7 opens the licences and row 8 opens the
        // market.
        int[][] pages = {{R.string.txt_policy, R.string.url_policy}, {R.string.txt_terms_of_use, R.string.url_terms_of_use},
                {R.string.txt_location_policy, R.string.url_location_policy}};
        for (int i = 0; i < 3; i++) {
            row(a, 4 + i);
            assertPage(TestSupport.nextStarted(), a.getString(pages[i][0]), a.getString(pages[i][1]));
        }
        row(a, 7);
        assertEquals(OssLicensesMenuActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        row(a, 8);
        Intent market = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.prilenex.triples", market.getDataString());
        // With activity checks on, starting an intent that nothing resolves throws; no exception
        // reaches the test and no intent is recorded.
        shadowOf(a.getApplication()).checkActivities(true); // no app handles market links: nothing opens
        row(a, 8);
        assertNull(TestSupport.nextStarted());
        shadowOf(a.getApplication()).checkActivities(false);
        row(a, 1);
        ShadowDialog language = shadowOf(ShadowDialog.getLatestDialog());
        // Choosing Japanese ends in System.exit, which withoutExit turns into a SecurityException.
        // The checks that follow show that the language was stored and a task-clearing restart of
        // AuthActivity was started before the exit.
        assertThrows(SecurityException.class, () -> withoutExit(() -> language.clickOn(R.id.main_language_japanese)));
        assertEquals("ja", new LanguageUtil(a).getLanguage());
        Intent restart = TestSupport.nextStarted();
        assertEquals(AuthActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Polls nextStarted until it returns null, throwing away every queued started intent.
     */
    static void drain() {
        while (TestSupport.nextStarted() != null) { }
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> texts(MainActivity a) {
        return TestSupport.texts(a.findViewById(R.id.container));
    }

    private static BottomNavigationView nav(MainActivity a) {
        return a.findViewById(R.id.bottom_navigation);
    }

    /**
     * The 200 ms idle lets the tab's fragment transaction and click handling run before the caller
     * checks.
     */
    private static void tab(MainActivity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idleFor(200);
    }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition returns null for a row that is not
     * laid out; the idle lets layout finish.
     */
    private static void row(MainActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.menu_recycler_view);
        list.scrollToPosition(position);
        TestSupport.idleFor(200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idleFor(200);
    }

    /**
     * Web pages are WebActivity starts carrying the page title in "Title" and its address in
     * "Url".
     */
    private static void assertPage(Intent intent, String title, String url) {
        assertNotNull(intent);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("Title"));
        assertEquals(url, intent.getStringExtra("Url"));
    }

    /**
     * Installs a SecurityManager that allows everything but exit, so System.exit inside the action
     * becomes a SecurityException. The previous manager is restored in finally even when the
     * action throws. It needs a JVM that still permits setSecurityManager.
     */
    @SuppressWarnings("removal")
    private static void withoutExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Empty, so every permission check other than exit passes while the manager is
            // installed.
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
