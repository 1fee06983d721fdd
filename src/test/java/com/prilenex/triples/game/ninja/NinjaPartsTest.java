/*
 * Tests the side-scrolling ninja game's parts under Robolectric: the overlap and index-wrap
 * helpers, the ninja's jumping and hit box, the touch button, the bouncing ball and the scrolling
 * Fields and Sky layers. The tests drive each part by calling handleInput or handleTouch, then
 * update, then checking fields or what draw produced. They set the static Time.deltaTime before
 * stepping, so each update moves by a known amount. The ball and layer tests also set the static
 * GameView.ninja before building the part. Drawn records drawBitmap calls so the tests can check
 * which frames are drawn where.
 */
package com.prilenex.triples.game.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NinjaPartsTest {
    /**
     * The Robolectric application, passed to every part that takes a Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Overrides only the four-argument drawBitmap and does not call super, so nothing is painted;
     * the lists keep the calls in order, so index 0 is the first bitmap drawn.
     */
    private static class Drawn extends Canvas {
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<Float> lefts = new ArrayList<>();

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps.add(bitmap);
            lefts.add(left);
        }
    }

    /**
     * Used for Fields only; the Sky check builds its Drawn by hand.
     */
    private static Drawn draw(Fields fields) {
        Drawn canvas = new Drawn();
        fields.draw(canvas);
        return canvas;
    }

    // Guards MathF: touching edges do not overlap on either axis, and nextIndex wraps to 0 at the count.
    @Test
    public void overlapsIsStrictAndNextIndexWraps() {
        // 14.9 apart on x overlaps, while exactly 15 apart on x, or on y, does not.
        assertTrue(MathF.overlaps(0, 0, 5, 14.9f, 0, 10, 10));
        assertFalse(MathF.overlaps(0, 0, 5, 15, 0, 10, 10));
        assertFalse(MathF.overlaps(0, 0, 5, 0, -15, 10, 10));
        // 11 is the last index of 12, so the next one wraps to 0; 51 shows the plain step from 0
        // to 1.
        assertEquals(0, MathF.nextIndex(11, 12));
        assertEquals(1, MathF.nextIndex(0, 12));
    }

    // Guards Ninja: one extra jump in the air, a third refused, landing on the ground line re-arms; the body hit box and score.
    @Test
    public void ninjaJumpsTwiceAtMostAndLandsOnTheGround() {
        Ninja ninja = new Ninja(context, 600, 400);
        // The top-left y at which the ninja stands; a new Ninja starts there.
        float ground = ninja.groundY - ninja.frameHeight;
        assertEquals(ground, ninja.positionY, 0);
        // Each update below covers 0.01 s.
        Time.deltaTime = 0.01f;
        ninja.handleInput(false, true, true);
        ninja.update();
        // A jump sets -1000 (66 shows it), and one 0.01 s update leaves -980, so the ninja gains
        // 20 downward per step here.
        assertEquals(-980, ninja.velocity.y, 0.01);
        assertTrue(ninja.positionY < ground);
        // A second press in the air sets -1000 again.
        ninja.handleInput(false, true, true);
        assertEquals(-1000, ninja.velocity.y, 0);
        ninja.update();
        // A third press is refused: the velocity stays at the -980 of one step after the second
        // jump.
        ninja.handleInput(false, true, true);
        assertEquals(-980, ninja.velocity.y, 0.01);

        // 300 steps are 3 s; the exact equality below means landing stops the ninja on the ground
        // line rather than below it.
        for (int i = 0; i < 300; i++) ninja.update();
        assertEquals(ground, ninja.positionY, 0);
        // Back on the ground, a press jumps again, so landing re-armed the jumps.
        ninja.handleInput(true, false, true);
        assertEquals(-1000, ninja.velocity.y, 0);
        assertTrue(ninja.facingLeft);

        assertTrue(ninja.hitBall(ninja.positionX, ninja.positionY, 2));
        // Half a frame right of the ninja's corner misses, so the body box is narrower than the
        // frame.
        assertFalse(ninja.hitBall(ninja.positionX + ninja.frameWidth * 0.5f, ninja.positionY, 2));
        assertFalse(ninja.hitBall(ninja.positionX, ninja.positionY - ninja.frameHeight * 2, 2));
        assertEquals(30, ninja.score);
    }

    // Guards Button: the box includes its top-left edge but not its right edge; only the pressing pointer's release clears it.
    @Test
    public void buttonIsHeldUntilItsOwnPointerLifts() {
        // A 50 by 40 bitmap at (10, 20) covers x 10 to 60 and y 20 to 60.
        Button button = new Button(Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888), new Point(10, 20));
        // x 9 is left of the box; 89 tries x 60, the excluded right edge; 91 tries the included
        // top-left corner.
        button.handleTouch(1, true, 9, 30);
        assertFalse(button.pressed);
        button.handleTouch(1, true, 60, 30);
        assertFalse(button.pressed);
        button.handleTouch(1, true, 10, 20);
        assertTrue(button.pressed);
        button.handleTouch(2, false, 30, 30);
        assertTrue(button.pressed);
        // Pointer 1's release clears the press even far outside the box.
        button.handleTouch(1, false, 500, 500);
        assertFalse(button.pressed);
    }

    // Guards Ball: it bounces on the ground line without sinking, turns back on a hit and respawns past an edge.
    @Test
    public void ballBouncesTurnsOnAHitAndRespawnsPastAnEdge() {
        GameView.ninja = new Ninja(context, 4000, 400);
        Ball ball = new Ball(context, 4000, 400);
        float rest = ball.groundY - ball.radius;
        // Dropped from 100 above its resting centre; 80 steps of 0.02 s give it 1.6 s.
        ball.positionY = rest - 100;
        Time.deltaTime = 0.02f;
        boolean bounced = false;
        float highest = rest;
        for (int i = 0; i < 80; i++) {
            ball.update();
            assertTrue(ball.positionY <= rest);
            if (ball.positionY == rest) {
                bounced = true;
                assertEquals(1, ball.scale, 0);
            } else if (bounced) {
                // y grows downward, so the smallest y after a bounce is the highest point.
                highest = Math.min(highest, ball.positionY);
            }
        }
        assertTrue(bounced);
        // The rebound must climb more than 80 of the 100 it fell.
        assertTrue(highest < rest - 80);

        float x = ball.positionX;
        ball.update();
        // The sign of one step's x change is the ball's direction of travel.
        float direction = Math.signum(ball.positionX - x);
        ball.positionX = GameView.ninja.positionX;
        ball.positionY = GameView.ninja.positionY;
        assertTrue(ball.checkNinjaHit());
        x = ball.positionX;
        ball.update();
        assertEquals(-direction, Math.signum(ball.positionX - x), 0);

        // 50 past the right limit of 4000 plus four radii.
        ball.positionX = 4000 + ball.radius * 4 + 50;
        ball.update();
        assertTrue(ball.positionX == -ball.radius * 4 || ball.positionX == 4000 + ball.radius * 4);
        assertTrue(ball.positionY >= 900);
    }

    // Guards the scrolling layers: Fields and Sky wrap every screen width, stepping frames forward and backward with wrap-around.
    @Test
    public void layersWrapEveryScreenWidthBothWays() {
        GameView.ninja = new Ninja(context, 600, 300);
        Fields fields = new Fields(context, 600, 300);
        fields.setSpeeds(100, 100);
        Time.deltaTime = 3;
        GameView.ninja.velocity.x = 1;
        fields.update();
        Drawn drawn = draw(fields);
        // Speed 100 for 3 s moves the layer 300, so the first frame sits at -300 and the next at
        // -300 + 600.
        assertEquals(-300, drawn.lefts.get(0), 0);
        assertEquals(300, drawn.lefts.get(1), 0);
        Bitmap first = drawn.bitmaps.get(0), second = drawn.bitmaps.get(1), layer3Next = drawn.bitmaps.get(5);
        // Three updates move 900 in all, one 600 wrap plus 300, so the left edge is -300 again
        // with the frames swapped.
        fields.update();
        fields.update();
        drawn = draw(fields);
        assertEquals(-300, drawn.lefts.get(0), 0);
        assertSame(second, drawn.bitmaps.get(0));
        assertSame(first, drawn.bitmaps.get(1));
        assertSame(layer3Next, drawn.bitmaps.get(4));

        // Two updates back undo 600 and bring the first frame back to the front.
        GameView.ninja.velocity.x = -1;
        fields.update();
        fields.update();
        drawn = draw(fields);
        assertSame(first, drawn.bitmaps.get(0));
        Bitmap layer3Left = drawn.bitmaps.get(4);
        fields.update();
        fields.update();
        drawn = draw(fields);
        assertSame(second, drawn.bitmaps.get(0));
        assertSame(layer3Left, drawn.bitmaps.get(5));

        Sky sky = new Sky(context, 600, 300);
        sky.setSpeed(100);
        Time.deltaTime = 4;
        GameView.ninja.velocity.x = 1;
        sky.update();
        sky.update();
        Drawn skyDrawn = new Drawn();
        sky.draw(skyDrawn);
        // Two updates of 100 for 4 s move 800, one 600 wrap plus 200, giving -200 and -200 + 600.
        assertEquals(-200, skyDrawn.lefts.get(0), 0);
        assertEquals(400, skyDrawn.lefts.get(1), 0);
        GameView.ninja.velocity.x = -1;
        sky.update();
        skyDrawn = new Drawn();
        sky.draw(skyDrawn);
        // One update back shifts -200 right by 400 to 200, which wraps to 200 - 600 = -400.
        assertEquals(-400, skyDrawn.lefts.get(0), 0);
    }
}
