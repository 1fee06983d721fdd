package com.prilenex.triples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.prilenex.server.ApiServer;
import com.prilenex.triples.auth.AuthActivity;
import com.prilenex.triples.receivers.NetworkChangeReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the server replacement, the looper, the host's package and a light stick. */
public final class TestSupport {
    public static final String STICK_NAME = "STICK_V1";
    public static final String STICK_ADDRESS = "AA:BB:CC:DD:EE:01";

    private TestSupport() {}

    /**
     * Starts (or re-seeds) the API server replacement and gives the app a signed package, as a device does.
     * Process-wide state of earlier tests (signed-in user, SDK manager) is cleared.
     */
    public static void startHost() throws Exception {
        // Port 18080 is the one every hard-coded server URL in the tests uses, such as the device
        // list read in BeatlightTest.
        ApiServer.start(18080);
        FirebaseAuth.getInstance().signOut();
        MainApplication.beatSyncServiceManager = null;
        // sentFrames and the dialog statuses are read back from ShadowLog, so entries left by an
        // earlier test would be counted too.
        ShadowLog.clear();
        // A device pauses every activity before the next test's app starts; here the receiver's
        // process-wide registration of an earlier test's activity is dropped instead.
        java.lang.reflect.Field registered = NetworkChangeReceiver.class.getDeclaredField("context");
        // The field is found by name, so renaming it in NetworkChangeReceiver makes every test
        // fail here with NoSuchFieldException.
        registered.setAccessible(true);
        registered.set(NetworkChangeReceiver.getInstance(), null);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Signature takes a hex string; the host package ends up with exactly one signature.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
    }

    /**
     * Starts the app from its launcher as the returning Google user {@code uid} (the server's seed user has
     * one registered stick) and follows it to MainActivity, which is returned created and resumed.
     */
    public static MainActivity signInToMain(String uid) throws Exception {
        startHost();
        // Signing in before AuthActivity is built makes the app start as a returning user.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(uid, null));
        Robolectric.buildActivity(AuthActivity.class).setup();
        Intent[] main = new Intent[1];
        // Other activities may start first. Each round takes the next started intent and drops it
        // unless it is MainActivity, so a skipped intent is gone.
        idleUntil(() -> {
            idleFor(100);
            main[0] = nextStarted();
            // Assumes an explicit intent, unlike started(), which also skips intents without a
            // component.
            return main[0] != null && main[0].getComponent().getClassName().equals(MainActivity.class.getName());
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        idleFor(1500);
        return activity;
    }

    /** Runs the main looper until the condition holds (Volley replies arrive from other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        // The wait has a real-time limit of 10 s, after which the test fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is drained before each check so that replies posted by other threads have
            // been applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The 20 ms pause gives background threads time to post their results.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper and its delayed tasks for the given time. */
    public static void idleFor(long millis) {
        // This advances the looper's clock instead of sleeping, so tasks due within the window run
        // without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Places a bonded light stick in the Bluetooth adapter and switches Bluetooth on. */
    public static BluetoothDevice placeStick(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // setBondedDevices replaces the whole set, so only the last placed stick is bonded.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Connects the placed stick through the SDK stand-in, as the app's scan and connect do, and waits for the app to see it. */
    public static void connectStick() {
        MainApplication.beatSyncServiceManager.startScanByAddress(STICK_ADDRESS);
        idleFor(100);
        MainApplication.beatSyncServiceManager.connectDevice();
        idleUntil(() -> MainApplication.dataManagement.getMasterDeviceInfo().isConnected());
    }

    /** The frames the SDK stand-in has sent to the stick, in order. */
    public static List<String> sentFrames() {
        List<String> frames = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeatSyncServiceManager")) {
            // 14 is the length of "sendCommand : ", so only the frame itself is kept.
            if (item.msg.startsWith("sendCommand : ")) frames.add(item.msg.substring(14));
        }
        return frames;
    }

    /** The texts shown in a view tree, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Both INVISIBLE and GONE views are skipped along with their whole subtree. Empty
        // TextViews add nothing, and button labels count because buttons are TextViews.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, so a window that was never laid out still
        // yields a 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        // Robolectric removes the intent from its queue, so each started activity can be read only
        // once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity of this type the app started, skipping others, or null. */
    public static Intent started(Class<?> type) {
        // Intents of other types, and intents without a component, are consumed while searching
        // and cannot be read again.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }
}
