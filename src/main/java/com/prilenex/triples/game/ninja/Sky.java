package com.prilenex.triples.game.ninja;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.prilenex.triples.R;

/**
 * The full-screen sky behind the fields: one frame drawn twice side by side, scrolled by the
 * ninja's horizontal direction like the Fields layers and wrapped every screen width.
 */
public class Sky {
    private int speed = 25;
    private float offset;
    private int screenWidth;
    private Bitmap frame;

    public Sky(Context context, int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        frame = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.game_sky),
                screenWidth, screenHeight, true);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void update() {
        // Moves speed × velocity.x × deltaTime pixels, e.g. 25 × 2 × 0.1 = 5; negative velocity
        // scrolls back.
        offset += speed * GameView.ninja.velocity.x * Time.deltaTime;
        // One wrap per frame keeps offset within 0..screenWidth only while a step is shorter than
        // screenWidth.
        if (offset > screenWidth) offset -= screenWidth;
        if (offset < 0) offset += screenWidth;
    }

    public void draw(Canvas canvas) {
        // The two copies meet at screenWidth - offset, so together they cover the screen.
        canvas.drawBitmap(frame, -offset, 0, null);
        canvas.drawBitmap(frame, screenWidth - offset, 0, null);
    }
}
