/*
 * Runs a sprite character that walks, stands idle and can jump twice before landing, using frames
 * cut from a two-row sheet. Each tick the caller passes input to handleInput and then calls
 * update. update advances the animation through animate and, only while airborne, applies gravity
 * using Time.deltaTime in seconds. frameWidth and frameHeight hold half a sheet cell and set the
 * standing height and hit boxes.
 */
package com.prilenex.triples.game.ninja;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.prilenex.triples.R;

public class Ninja {
    public Bitmap currentFrame;
    public PointF velocity;
    public float positionX, positionY, groundY;
    public boolean facingLeft;
    public int frameWidth, frameHeight;

    private STATE state;
    private float frameTimer;
    private int frameIndex;
    private int jumpCount = 0;
    /**
     * Row 0 holds jump frames and row 1 walk frames; the array is 2 by 8, so framesPerRow must
     * stay at 8 or below.
     */
    private Bitmap[][] frames;
    private boolean jumping;
    private final int jumpRow = 0;
    private final int walkRow = 1;
    private int framesPerRow = 8;
    /**
     * Takeoff at 1000 px/s against 2000 px/s² of gravity gives about 0.5 s to the apex and roughly
     * 250 pixels of rise.
     */
    private int jumpSpeed = 1000;
    private int gravity = 2000;
    private float frameDuration = 1.0f / 12.0f;
    public int score;

    public Ninja( Context context, int width, int height) {
        frameIndex = 0;
        frames = new Bitmap[2][8];
        frameTimer = 0;
        velocity = new PointF(0,0);
        state = STATE.IDLE;
        score = 0;
        loadFrames(context);
        groundY = height * 0.9f;
        positionX = width / 2;
        // This needs frameHeight from loadFrames. For example, height 1000 gives groundY 900, and
        // an 800 by 400 sheet gives 100 by 200 cells, halved to 50 by 100, so positionY starts at
        // 800.
        positionY = groundY - frameHeight;
    }

    public boolean hitBall(float x, float y, int radius){
        boolean hit;
        float width = frameWidth*0.9f;
        float height = frameHeight*0.9f;
        hit = MathF.overlaps(x,y,radius,positionX,y,width, height);
        if(hit){
            width = frameWidth*0.2f;
            height = frameHeight*0.8f;
            hit = MathF.overlaps(x,y,radius,positionX,positionY,width,height);
        }
        score +=10;
        return hit;
    }

    public void handleInput(boolean left, boolean right, boolean jump) {
        if (left) {
            velocity.x = -1;
            facingLeft = true;
        }
        if (right) {
            velocity.x = 1;
            facingLeft = false;
        }
        if(!left&&!right){
            velocity.x = 0;
            state = STATE.IDLE;
        }
        if (jump) {
            // The count returns to 0 only on landing, which allows one extra jump in the air.
            if (jumpCount < 2) {
                velocity.y = -jumpSpeed;
                frameIndex = 0;
                jumpCount++;
                jumping = true;
            }
        }
    }

    public void update() {
        animate();
        if(!jumping)
            return;
        // velocity.y is left as is on landing; the early return keeps it unused until the next
        // jump overwrites it.
        velocity.y += gravity * Time.deltaTime;
        positionY += velocity.y * Time.deltaTime;
        if (positionY > groundY - frameHeight) {
            positionY = groundY - frameHeight;
            jumpCount = 0;
            jumping = false;
            frameIndex = 0;
        }
    }

    private void animate() {
        frameTimer += Time.deltaTime;
        if (frameTimer > frameDuration) {
            // The idle branch returns before frameTimer is reset, so the first moving tick
            // advances a frame at once.
            if(velocity.x == 0&&!jumping){
                currentFrame = frames[walkRow][1];
                return;
            }
            frameTimer = 0;
            frameIndex = MathF.nextIndex(frameIndex,framesPerRow);
            if(jumping){
                // When the index comes back as 0 mid-jump, the last jump frame is held instead.
                if(frameIndex==0){
                    frameIndex =framesPerRow-1;
                }
                currentFrame = frames[jumpRow][frameIndex];
                state = STATE.JUMP;
            }else {
                currentFrame = frames[walkRow][frameIndex];
                state = STATE.WALK;
            }
        }
    }

    private void loadFrames(Context context) {
        Bitmap raw = BitmapFactory.decodeResource(context.getResources(), R.drawable.ninja);
        frameWidth = raw.getWidth() / framesPerRow;
        frameHeight = raw.getHeight() / 2;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < framesPerRow; col++) {
                frames[row][col] = Bitmap.createBitmap(raw, col * frameWidth, row * frameHeight, frameWidth, frameHeight);
            }
        }
        // The cells keep full size; only the reported size is halved.
        frameWidth = frameWidth/2;
        frameHeight = frameHeight/2;
        currentFrame = frames[walkRow][1];
    }


    private enum STATE{
        IDLE, JUMP, WALK,
    }
}
