/*
 * Robolectric tests for the ninja game opened from the BEATLIGHT tab with the stick connected.
 * openGame launches the activity in landscape and returns its GameView. The tests then advance the
 * game by calling the private updateGame through reflection at a fixed step, not through the game
 * thread. Input comes from touches at the bottom-right corner and from stick button presses. State
 * is read through the static GameView.ninja and GameView.bubbles and through the frames sent to
 * the stick. Because bubbles is static, openGame clears it before each test's game starts.
 */
package com.prilenex.triples.game.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.TestSupport;
import com.prilenex.triples.game.NinjaGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NinjaGameTest {
    private static final String START = "7100000000000000000000000003E800000003E8";
    private static final String HIT = "11000000000000000000FF000000640000000064";
    /**
     * Same as HIT except for three FF bytes where HIT has zeros; it is expected only on the hit
     * that takes the last life.
     */
    private static final String LAST_HIT = "11000000000000000000FF00000064FFFFFF0064";

    private static GameView openGame() throws Exception {
        // Gives the shadow media player a 1000 ms entry for this resource URI, so the game's
        // player can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.prilenex.triples/2131820546"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameView.bubbles.clear();
        TestSupport.placeStick(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        MainActivity main = TestSupport.signInToMain("seed-user-1");
        main.findViewById(R.id.navigation_beatlight).performClick();
        TestSupport.idleFor(200);
        ((ViewGroup) main.findViewById(R.id.beatlight_device_list)).getChildAt(0)
                .findViewById(R.id.beatlight_item_connect_button).performClick();
        TestSupport.idleFor(1500);
        assertTrue(MainApplication.beatSyncServiceManager.isConnected());
        main.findViewById(R.id.beatlight_game_button).performClick();
        Intent game = TestSupport.nextStarted();
        assertEquals(NinjaGameActivity.class.getName(), game.getComponent().getClassName());

        // The landscape qualifier is set before the activity is built, so the view comes out wider
        // than it is high.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<NinjaGameActivity> controller = Robolectric.buildActivity(NinjaGameActivity.class, game).create();
        GameView view = controller.get().findViewById(R.id.game_view);
        Field thread = GameView.class.getDeclaredField("gameThread");
        thread.setAccessible(true);
        // gameThread is private, so a fresh GameThread is put in through reflection before start()
        // runs.
        thread.set(view, view.new GameThread());
        controller.start().postCreate(null).resume().visible();
        TestSupport.idleFor(100);
        return view;
    }

    private static void tick(GameView view, int frames) throws Exception {
        Method update = GameView.class.getDeclaredMethod("updateGame");
        update.setAccessible(true);
        // A fixed 0.01 s step makes each run repeatable; ten ticks advance the game by 0.1 s.
        Time.deltaTime = 0.01f;
        for (int i = 0; i < frames; i++) update.invoke(view);
    }

    private static void tickUntil(GameView view, BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 6000 ticks is 60 s of game time; past that the test fails instead of looping for
            // ever.
            assertTrue("the game never got there", i < 6000);
            tick(view, 1);
        }
    }

    private static boolean bubblesGone() {
        // Also true for an empty list.
        for (Object bubble : GameView.bubbles) if (!((SmallBubble) bubble).dead) return false;
        return true;
    }

    private static void tapRightButton(GameView view) {
        // 15 px inside the bottom-right corner, with down and up 10 ms apart.
        float x = view.getWidth() - 15, y = view.getHeight() - 15;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void pressStick() {
        MainApplication.beatSyncServiceManager.pressButton(BeatSyncServiceManager.ButtonStatus.BUTTON_PUSH);
        TestSupport.idleFor(10);
    }

    private static int lifeIcons(GameView view) {
        int[] icons = new int[1];
        view.onDraw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // Counts bitmaps 100 px wide drawn at top 50 as life icons; the overriding canvas
                // draws nothing.
                if (top == 50 && bitmap.getWidth() == 100) icons[0]++;
            }
        });
        return icons[0];
    }

    private static String lastFrame() {
        List<String> frames = TestSupport.sentFrames();
        return frames.get(frames.size() - 1);
    }

    // Guards the job: the game opens from the BEATLIGHT tab; touch and stick jump; a hit bursts and signals; restart costs a life.
    @Test
    public void gameOpensFromTheBeatlightTabAndPlaysByTouchAndStick() throws Exception {
        GameView view = openGame();
        Ninja ninja = GameView.ninja;
        float ground = ninja.positionY;
        assertTrue(view.getWidth() > view.getHeight());
        assertEquals(START, lastFrame());

        tapRightButton(view);
        assertEquals(-1000, ninja.velocity.y, 0);
        tick(view, 10);
        assertTrue(ninja.positionY < ground);
        pressStick();
        // A press in mid-air sets the upward speed back to −1000 as well.
        assertEquals(-1000, ninja.velocity.y, 0);

        tickUntil(view, () -> !GameView.bubbles.isEmpty());
        assertTrue(ninja.score > 0);
        assertTrue(GameView.bubbles.size() >= 20 && GameView.bubbles.size() <= 29);
        assertEquals(HIT, lastFrame());
        assertEquals(2, lifeIcons(view));
        // spawnBubbles runs while onDraw is still drawing; the check is that no exception escapes
        // onDraw.
        view.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (paint != null && GameView.bubbles.size() < 30) view.spawnBubbles(); // the game thread spawns mid-draw
            }
        });

        tickUntil(view, NinjaGameTest::bubblesGone);
        pressStick();
        // With every bubble dead, a stick press restarts: the list empties and one life is gone.
        assertTrue(GameView.bubbles.isEmpty());
        assertEquals(1, lifeIcons(view));
        assertEquals(START, lastFrame());
        assertTrue(view.musicPlayer.isPlaying());
        int score = ninja.score;
        tick(view, 5);
        // Each 0.01 s tick adds 10, so five ticks add 50.
        assertEquals(score + 50, ninja.score);

        Thread.sleep(200);
        GameView.GameThread next = view.new GameThread();
        next.running = false;
        // With running false, run() returns at once. The check below expects it to refresh Time's
        // reference, since otherwise the 200 ms sleep would show in deltaTime.
        next.run();
        Time.update();
        assertTrue(Time.deltaTime < 0.1f);
    }

    // Guards the level rule (from score 100, score / 5000) and the lives rule (live bubbles block restart; the last life resets all).
    @Test
    public void levelFollowsTheScoreAndTheLastLifeResetsTheGame() throws Exception {
        GameView view = openGame();
        Ninja ninja = GameView.ninja;
        ninja.score = 11990;
        // updateGame adds 10 before the level is worked out: 12000 / 5000 = 2. Then 40 + 10 = 50
        // is below 100 and leaves level 2, while 90 + 10 = 100 gives 100 / 5000 = 0.
        tick(view, 1);
        assertEquals(2, view.level);
        ninja.score = 40;
        tick(view, 1);
        assertEquals(2, view.level);
        ninja.score = 90;
        tick(view, 1);
        assertEquals(0, view.level);

        for (int life = 3; life >= 1; life--) {
            tickUntil(view, () -> !GameView.bubbles.isEmpty());
            assertEquals(life == 1 ? LAST_HIT : HIT, lastFrame());
            assertEquals(life > 1 ? ShadowMediaPlayer.State.PAUSED : ShadowMediaPlayer.State.STOPPED,
                    Shadows.shadowOf(view.musicPlayer).getState());
            tapRightButton(view);
            // A tap while bubbles are still alive must not restart.
            assertFalse(GameView.bubbles.isEmpty());
            tickUntil(view, NinjaGameTest::bubblesGone);
            MediaPlayer music = view.musicPlayer;
            tapRightButton(view);
            assertTrue(GameView.bubbles.isEmpty());
            assertEquals(life == 1, music != view.musicPlayer);
            // Lives 3 and 2 leave 1 and 0 icons. Losing the last life resets the game, which shows
            // 2 icons and has a new player.
            assertEquals(life == 1 ? 2 : life - 2, lifeIcons(view));
        }
        assertEquals(0, ninja.score);
        assertEquals(1, view.level);
        assertTrue(view.musicPlayer.isPlaying());
    }
}
