/*
 * Drives AuthActivity's sign-in and sign-out flows through its provider buttons and completes each
 * provider step by hand, with an activity result or a completion call on the provider object. It
 * then follows started intents to MainActivity. launch registers a com.kakao.talk package and
 * builds AuthActivity. signInWith chains startHost, launch, a button click and an OK result, and
 * keeps the MainActivity controller in mainController so that leaveMain can end it after each
 * test. awaitStart polls the looper for a start of one activity type. assertStaysOnSignIn checks
 * for no MainActivity start, no Firebase user and no finishing. Some tests record request names
 * from apiViewModel.getApiStatus to count or exclude server calls.
 */
package com.prilenex.triples.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.firebase.auth.FirebaseAuth;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.TestSupport;
import com.prilenex.triples.classmodels.AuthInfo;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.UserAccountStatus;
import com.prilenex.triples.my.BoardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthJobTest {
    /**
     * User id the server side is set up with; signInWith passes it as the Google idToken, and
     * other tests use it for direct requests.
     */
    private static final String SEED_USER = "seed-user-1";
    /**
     * Set only by signInWith; it stays null in tests that never reach MainActivity, and leaveMain
     * then does nothing.
     */
    private ActivityController<MainActivity> mainController;

    @After
    public void leaveMain() {
        // Takes the MainActivity built in this test through the rest of its lifecycle before the
        // next test starts.
        if (mainController != null) mainController.pause().stop().destroy();
    }

    // Sign-in job: the Google button with the account's result ends on MainActivity holding the user's devices from the server.
    @Test
    public void googleSignInEndsOnMainWithTheUsersDevices() throws Exception {
        MainActivity main = signInWith(R.id.btn_google, new Intent().putExtra("idToken", SEED_USER));
        List<DeviceInfo> devices = MainApplication.dataManagement.getUserDeviceList();
        // Two entries in the device list, the first of which must be the seeded stick, which also
        // becomes the master device.
        assertEquals(2, devices.size());
        assertEquals(TestSupport.STICK_ADDRESS, devices.get(0).getDeviceAddress());
        assertEquals(TestSupport.STICK_ADDRESS, MainApplication.dataManagement.getMasterDeviceInfo().getDeviceAddress());
        assertEquals("google", MainApplication.dataManagement.getUserInfo().getAuthInfo().getAuthProvider());
        assertFalse(main.isFinishing());
    }

    // A cancelled sign-in at any provider leaves no user and stays on the sign-in screen.
    @Test
    public void cancelledSignInStaysOnTheSignInScreen() throws Exception {
        TestSupport.startHost();
        AuthActivity auth = launch().get();
        // Each click starts one provider's flow, and the next line completes it with a cancel or a
        // null result, so the failure branch of all five providers runs in turn.
        auth.findViewById(R.id.btn_google).performClick();
        returnResult(auth, Activity.RESULT_CANCELED, null);
        auth.findViewById(R.id.btn_facebook).performClick();
        returnResult(auth, Activity.RESULT_CANCELED, null);
        auth.findViewById(R.id.btn_apple).performClick();
        FirebaseAuth.getInstance().completeSignInWithProvider(null);
        auth.findViewById(R.id.btn_naver).performClick();
        OAuthLogin.getInstance().completeLogin(null);
        auth.findViewById(R.id.btn_kakao).performClick();
        UserApiClient.completeLogin(null);
        // This is checked once after all five providers, so a MainActivity start caused by any of
        // them fails the test.
        assertStaysOnSignIn(auth);
    }

    // Sign-out job: MY tab row 0 -> AuthSignOutDialog -> sign out ends signed out at the server and back on one AuthActivity,
    // also for a Facebook user whose main screen was stopped (Notices, then back); signed in again, each notice shows once.
    @Test
    public void signOutFromMyTabReturnsToSignIn() throws Exception {
        // Signs in as a Facebook user whose access token is fb-user; the sign-out status below
        // must carry this same id.
        MainActivity main = signInWith(R.id.btn_facebook, new Intent().putExtra("access_token", "fb-user"));
        main.findViewById(R.id.navigation_my).performClick();
        TestSupport.idleFor(500);
        // Menu row 2 opens the notices, and BoardActivity gets three of them before the main
        // screen is stopped.
        assertEquals(3, openNotices(main).size());
        // Stops and restarts MainActivity, so the sign-out below runs on a screen that has been
        // through onStop and onRestart.
        mainController.pause().stop().restart().resume();
        main.findViewById(R.id.navigation_my).performClick();
        TestSupport.idleFor(500);
        List<String> requests = new ArrayList<>();
        // From here on every API status name is recorded, so the sign-out request can be counted.
        MainApplication.apiViewModel.getApiStatus().observeForever(status -> requests.add(status.getName()));
        RecyclerView menu = main.findViewById(R.id.menu_recycler_view);
        // Row 0 of the MY menu opens AuthSignOutDialog, which must name the user's provider.
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AuthSignOutDialog);
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains("facebook"));
        dialog.findViewById(R.id.btnConfirm).performClick();

        // awaitStart consumes the first AuthActivity start; two lines down, a second start within
        // the next two seconds fails the test.
        Intent signIn = awaitStart(AuthActivity.class);
        TestSupport.idleFor(2000);
        assertNull(TestSupport.started(AuthActivity.class));
        // Exactly one sign-out request, even though the main screen was stopped and restarted
        // before it.
        assertEquals(requests.toString(), 1, Collections.frequency(requests, "user_sign_out"));
        UserAccountStatus status = MainApplication.apiViewModel.getUserAccountStatus().getValue();
        assertEquals("fb-user", status.getUserId());
        assertEquals("SIGN_OUT", status.getStatus());
        assertTrue(main.isFinishing());
        // Builds the sign-in screen from the very intent MainActivity started and checks that it
        // stays there.
        assertStaysOnSignIn(Robolectric.buildActivity(AuthActivity.class, signIn).setup().get());

        // The first MainActivity is ended before signing in again, because signInWith replaces
        // mainController.
        mainController.pause().stop().destroy();
        main = signInWith(R.id.btn_google, new Intent().putExtra("idToken", SEED_USER));
        main.findViewById(R.id.navigation_my).performClick();
        TestSupport.idleFor(500);
        // A second Notices visit after signing in again still gives three entries, so the list
        // does not grow across sign-ins.
        assertEquals(3, openNotices(main).size());
    }

    /**
     * Clicks MY menu row 2 and returns the notice list that BoardActivity was started with; the
     * cast fails if that extra is not a List.
     */
    private static List<?> openNotices(MainActivity main) {
        RecyclerView menu = main.findViewById(R.id.menu_recycler_view);
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();
        return (List<?>) awaitStart(BoardActivity.class).getSerializableExtra("EXTRA_KEY_DATA_NOTICE");
    }

    // handleFirebaseUser records the provider matched from the Firebase provider id (custom tokens by uid), and the icon signs out of all.
    @Test
    public void eachProviderIsRecordedFromItsFirebaseUser() throws Exception {
        TestSupport.startHost();
        // A returning user signed in with a custom token before AuthActivity starts.
        FirebaseAuth.getInstance().signInWithCustomToken(SEED_USER);
        ActivityController<AuthActivity> returning = launch();
        // Read right after launch: for this custom-token user the recorded provider is the empty
        // string.
        assertEquals("", MainApplication.dataManagement.getUserInfo().getAuthInfo().getAuthProvider());
        awaitStart(MainActivity.class);
        // The screen is ended and the user signed out, so each case below starts with no Firebase
        // user and no AuthActivity.
        returning.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();

        // Each pair holds an expected provider and an expected user id. For naver and kakao the id
        // is the token prefixed with the provider name and a colon: completing with nv-token must
        // yield naver:nv-token.
        String[][] cases = {{"facebook", "fb-user"}, {"apple", "apple-user"}, {"naver", "naver:nv-token"}, {"kakao", "kakao:kk-token"}};
        for (String[] c : cases) {
            ActivityController<AuthActivity> controller = launch();
            AuthActivity auth = controller.get();
            switch (c[0]) {
                case "facebook":
                    auth.findViewById(R.id.btn_facebook).performClick();
                    returnResult(auth, Activity.RESULT_OK, new Intent().putExtra("access_token", c[1]));
                    break;
                case "apple":
                    auth.findViewById(R.id.btn_apple).performClick();
                    FirebaseAuth.getInstance().completeSignInWithProvider(c[1]);
                    break;
                case "naver":
                    auth.findViewById(R.id.btn_naver).performClick();
                    OAuthLogin.getInstance().completeLogin("nv-token");
                    break;
                default:
                    auth.findViewById(R.id.btn_kakao).performClick();
                    UserApiClient.completeLogin("kk-token");
            }
            awaitStart(MainActivity.class);
            AuthInfo info = MainApplication.dataManagement.getUserInfo().getAuthInfo();
            // The same id must appear as the data-management user id and as the recorded auth id.
            assertEquals(c[1], MainApplication.dataManagement.getUserId());
            assertEquals(c[1], info.getAuthId());
            assertEquals(c[0], info.getAuthProvider());
            controller.pause().stop().destroy();
            FirebaseAuth.getInstance().signOut();
        }

        AuthActivity auth = launch().get();
        // The sign-out icon on the sign-in screen; after 500 ms both the Facebook access token and
        // the Naver token must be gone.
        auth.findViewById(R.id.image_view_sign_out).performClick();
        TestSupport.idleFor(500);
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(OAuthLogin.getInstance().getAccessToken(auth));
    }

    // The chain stops at an account status other than SIGN_IN/JOINED, or none: no auth request, and a device list does not open MainActivity.
    @Test
    @SuppressWarnings("unchecked")
    public void otherAccountStatusStopsTheChain() throws Exception {
        TestSupport.startHost();
        AuthActivity auth = launch().get();
        List<String> requests = new ArrayList<>();
        MainApplication.apiViewModel.getApiStatus().observeForever(status -> requests.add(status.getName()));
        // A real sign-out request for the seed user runs first, and the test waits until it is
        // reported before the status is overwritten.
        MainApplication.apiViewModel.requestSignOut(SEED_USER);
        TestSupport.idleUntil(() -> requests.contains("user_sign_out"));
        ((MutableLiveData<UserAccountStatus>) MainApplication.apiViewModel.getUserAccountStatus())
                .setValue(new Gson().fromJson("{\"userId\":\"" + SEED_USER + "\",\"status\":null}", UserAccountStatus.class));
        // The status now holds a null status value. A device-list reply arriving in that state
        // must not open MainActivity, and no user_auth request may follow.
        MainApplication.apiViewModel.requestUserDeviceList(SEED_USER);
        TestSupport.idleUntil(() -> requests.contains("user_device_list"));
        assertStaysOnSignIn(auth);
        assertFalse(requests.toString(), requests.contains("user_auth"));
    }

    // A token the social token server rejects (400) ends with no Firebase user, on the sign-in screen; a failed Naver profile request is ignored.
    @Test
    @SuppressWarnings("unchecked")
    public void rejectedSocialTokenLeavesNoUser() throws Exception {
        TestSupport.startHost();
        AuthActivity auth = launch().get();
        // Calls the Kakao callback directly, without the button. Since no activity start marks the
        // end, the wait is for the logged ClientError failure.
        auth.kakaoLoginCallback.invoke(new OAuthToken(""), null);
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("AuthActivity").stream()
                .anyMatch(item -> item.msg.contains("kakaoWithFirebaseAuth:Failed") && item.msg.contains("ClientError")));
        // Runs only the completion step of the Naver profile task with a null result, as a failed
        // profile request would give.
        new AuthActivity.naverRequestApiTask(auth, OAuthLogin.getInstance()).onPostExecute(null);
        assertStaysOnSignIn(auth);
    }

    /**
     * Registers a package named com.kakao.talk before building AuthActivity, so the sign-in screen
     * starts with that package present. The 100 ms idle runs the work posted during startup.
     */
    private static ActivityController<AuthActivity> launch() {
        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = "com.kakao.talk";
        kakaoTalk.applicationInfo = new ApplicationInfo();
        kakaoTalk.applicationInfo.packageName = "com.kakao.talk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kakaoTalk);
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        TestSupport.idleFor(100);
        return controller;
    }

    /**
     * Host reset, sign-in screen, provider button, OK result and MainActivity build, in this
     * order. The 1500 ms idle lets the main screen's first server replies arrive.
     */
    private MainActivity signInWith(int button, Intent result) throws Exception {
        TestSupport.startHost();
        AuthActivity auth = launch().get();
        auth.findViewById(button).performClick();
        returnResult(auth, Activity.RESULT_OK, result);
        mainController = Robolectric.buildActivity(MainActivity.class, awaitStart(MainActivity.class)).setup();
        TestSupport.idleFor(1500);
        return mainController.get();
    }

    private static void returnResult(Activity activity, int resultCode, Intent data) {
        // Answers the latest startActivityForResult with the given code and data; if the click
        // started no such activity, reading intent throws NullPointerException.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /**
     * Polls within idleUntil's ten-second limit. Each poll advances the looper 100 ms and drains
     * started intents through TestSupport.started, which discards starts of other types.
     */
    private static Intent awaitStart(Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> {
            TestSupport.idleFor(100);
            return (started[0] = TestSupport.started(type)) != null;
        });
        return started[0];
    }

    /**
     * Fifteen rounds of 50 ms real sleep and 100 ms looper time give other threads about 0.75 s of
     * real time and the looper 1.5 s to deliver any late start.
     */
    private static void assertStaysOnSignIn(AuthActivity auth) throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(50);
            TestSupport.idleFor(100);
        }
        // Drains every remaining started intent; any one aimed at MainActivity fails with that
        // intent as the message.
        for (Intent next = TestSupport.nextStarted(); next != null; next = TestSupport.nextStarted()) {
            assertFalse(next.toString(), next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(auth.isFinishing());
    }
}
