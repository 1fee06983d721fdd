/*
 * Simulates a ball that rolls across the screen under gravity, bouncing off a ground line at 90%
 * of the screen height and respawning off a random edge once it travels too far. checkNinjaHit
 * tests it against the shared GameView.ninja and reverses its horizontal direction on contact.
 */
package com.prilenex.triples.game.ninja;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import java.util.Random;

public class Ball {
    private final float gravity = 800;
    public float angle;
    /**
     * velocity.x holds only a direction of 1 or -1, which update multiplies by speed; velocity.y
     * is a full vertical rate.
     */
    private PointF velocity = new PointF();
    private int screenWidth;
    private int screenHeight;

    private float speed;

    public float groundY;
    public float positionX, positionY;
    public Bitmap bitmap, glowBitmap;
    public int radius;
    public float scale;
    public int glowHalfWidth, glowHalfHeight;

    public Ball(Context context, int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.groundY = screenHeight * .9f;
        // Bitmaps must load before reset, because reset positions the ball using radius.
        loadBitmaps(context);
        reset();
    }

    private void bounceOffGround() {
        if (positionY > groundY - radius) {
            positionY = groundY - radius;
            velocity.y = -velocity.y;
        }
        // scale is 1 on the ground and smaller higher up; with groundY - radius = 900, a ball at y
        // 450 gives 0.5, which shrinks the glow.
        scale = positionY / (groundY - radius);
    }

    private void reset() {
        // start from the left or the right
        Random random = new Random();
        if (random.nextInt(2) == 1) {
            velocity.x = 1;
            positionX = -radius * 4;
        }
        else {
            velocity.x = -1;
            positionX = screenWidth + radius * 4;
        }

        // randomise the height
        positionY = 900 + random.nextInt(300);

        // nextInt(101) + 400 gives a speed from 400 to 500 inclusive.
        speed = random.nextInt(500 - 400 + 1) + 400;
        velocity.y = 0;
    }

    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        bitmap = BitmapFactory.decodeResource(res, 2131230875);
        radius = (bitmap.getWidth()/2);
        glowBitmap = BitmapFactory.decodeResource(res, 2131231295);
        glowHalfWidth = glowBitmap.getWidth()/2;
        glowHalfHeight = glowBitmap.getHeight()/2;
    }

    public Boolean checkNinjaHit() {
        Boolean result = false;
        if (GameView.ninja.hitBall(positionX, positionY, radius)) {
            velocity.x = -velocity.x;
            result = true;
        }
        return(result);
    }

    public void respawn() {
        reset();
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void update() {
        velocity.y += gravity * Time.deltaTime;
        // angle grows with horizontal travel so the ball turns as it moves, the other way when
        // moving left.
        angle += velocity.x * speed * Time.deltaTime;
        positionX += velocity.x * speed * Time.deltaTime;
        positionY += velocity.y * Time.deltaTime;
        bounceOffGround();
        // Four radii past either edge matches the spawn distance, so a ball that leaves the screen
        // comes back from a random side.
        if ((positionX < -radius * 4) || (positionX > screenWidth + radius * 4)) {
            reset();
        }
    }
}
