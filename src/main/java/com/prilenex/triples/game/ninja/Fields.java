/*
 * Draws three horizontally scrolling background layers, each with its own pixels-per-second speed,
 * moving in the direction the shared GameView.ninja travels. Each layer keeps an offset within one
 * screen width; when it wraps, the frame index steps to the neighbouring frame, and draw paints
 * the current frame at -offset with a second frame to its right. update must run scrollLayer1
 * first, because only that step reads the ninja's velocity into direction, which the other two
 * layers reuse.
 */
package com.prilenex.triples.game.ninja;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class Fields {
    /**
     * These defaults are also restored by GameView.restart through setSpeeds(50, 220); after any
     * setSpeeds call, layer 3 carries the layer 2 speed.
     */
    private int layer1Speed = 50;
    private int layer2Speed = 220;
    private int layer3Speed = 220;
    private float layer1Offset, layer2Offset, layer3Offset;
    private final int layer1FrameCount = 2;
    private final int layer2FrameCount = 2;
    private final int layer3FrameCount = 12;
    private int screenWidth;
    private int screenHeight;
    private int direction;
    /**
     * Array sizes come from the frame counts above, and every index below stays within 0 to count
     * - 1.
     */
    private Bitmap[] layer1Frames = new Bitmap[layer1FrameCount];
    private Bitmap[] layer2Frames = new Bitmap[layer2FrameCount];
    private Bitmap[] layer3Frames = new Bitmap[layer3FrameCount];
    private int layer1Index, layer1NextIndex;
    private int layer2Index, layer2NextIndex;
    private int layer3Index, layer3NextIndex;

    public Fields(Context context, int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        loadBitmaps(context);
    }

    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        Bitmap bitmap;

        // Layer 1 and 2 frames are scaled to the full screen width and half its height, so each
        // drawn pair spans two screens side by side.
        layer1Frames[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230984),
                screenWidth, screenHeight / 2, true);
        layer1Frames[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230985),
                screenWidth, screenHeight / 2, true);

        for(int f = 0; f < layer2FrameCount; f++) {
            switch (f) {
                case 0 :
                    bitmap = BitmapFactory.decodeResource(res, 2131231243);
                    break;
                default :
                    bitmap = BitmapFactory.decodeResource(res, 2131231244);
            }
            layer2Frames[f] = Bitmap.createScaledBitmap(bitmap, this.screenWidth, (int)(this.screenHeight * .5f), true);
        }

        // Layer 3 frames are only a sixth of the screen width but two thirds of its height, so its
        // pair appears as two separate pieces one screen width apart.
        layer3Frames[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230972), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230973), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230976), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230977), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230978), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230979), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[6] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230980), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[7] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230981), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[8] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230982), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[9] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230983), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[10] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230974), this.screenWidth/6, this.screenHeight*2/3, true);
        layer3Frames[11] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, 2131230975), this.screenWidth/6, this.screenHeight*2/3, true);
    }

    private void scrollLayer1() {
        // The cast truncates the ninja's horizontal velocity; only 1 and -1 match a case, and any
        // other value leaves the frame indices as they were.
        direction = (int) GameView.ninja.velocity.x;
        layer1Offset += layer1Speed * direction * Time.deltaTime;

        switch(direction) {
            case 1 :
                if (layer1Offset > screenWidth) {
                    layer1Offset -= screenWidth;
                    // The postfix increment passes the old index and its own effect is
                    // overwritten, so the result is old index + 1 wrapped: with 2 frames, index 1
                    // becomes 0.
                    layer1Index = MathF.nextIndex(layer1Index++, layer1FrameCount);
                }
                layer1NextIndex = layer1Index + 1;
                if (layer1NextIndex >= layer1FrameCount) layer1NextIndex = 0;
                break;
            case -1 :
                // Moving left, a negative offset is brought back into range by adding a screen
                // width, and the index steps back, wrapping from 0 to count - 1.
                if (layer1Offset < 0) {
                    layer1Offset += screenWidth;
                    layer1Index--;
                    if (layer1Index < 0) layer1Index = layer1FrameCount - 1;
                }
                layer1NextIndex = layer1Index - 1;
                if (layer1NextIndex < 0) layer1NextIndex = layer1FrameCount - 1;
        }
    }

    private void scrollLayer3() {
        layer3Offset += layer3Speed * direction * Time.deltaTime;

        switch(direction) {
            case 1 :
                if (layer3Offset > screenWidth) {
                    layer3Offset -= screenWidth;
                    layer3Index = MathF.nextIndex(layer3Index++, layer3FrameCount);
                }
                layer3NextIndex = layer3Index + 1;
                if (layer3NextIndex >= layer3FrameCount) layer3NextIndex = 0;
                break;
            case -1 :
                if (layer3Offset < 0) {
                    layer3Offset += screenWidth;
                    layer3Index--;
                    if (layer3Index < 0) layer3Index = layer3FrameCount - 1;
                }
                // Unlike layers 1 and 2, layer 3 uses index + 1 as its neighbouring frame in both
                // directions.
                layer3NextIndex = layer3Index + 1;
                if (layer3NextIndex >= layer3FrameCount) layer3NextIndex = 0;
        }
    }

    private void scrollLayer2() {
        layer2Offset += layer2Speed * direction * Time.deltaTime;

        switch(direction) {
            case 1 :
                if (layer2Offset > screenWidth) {
                    layer2Offset -= screenWidth;
                    layer2Index = MathF.nextIndex(layer2Index++, layer2FrameCount);
                }
                layer2NextIndex = layer2Index + 1;
                if (layer2NextIndex >= layer2FrameCount) layer2NextIndex = 0;
                break;
            case -1 :
                if (layer2Offset < 0) {
                    layer2Offset += screenWidth;
                    layer2Index--;
                    if (layer2Index < 0) layer2Index = layer2FrameCount - 1;
                }
                layer2NextIndex = layer2Index - 1;
                if (layer2NextIndex < 0) layer2NextIndex = layer2FrameCount - 1;
        }
    }


    public void draw(Canvas canvas) {
        // The current frame sits at -offset and the next a screen width to its right; with width
        // 1000 and offset 300 they span -300 to 700 and 700 to 1700.
        canvas.drawBitmap(layer1Frames[layer1Index], -layer1Offset, this.screenHeight * .14f, null);
        canvas.drawBitmap(layer1Frames[layer1NextIndex], screenWidth - layer1Offset, this.screenHeight * .14f, null);

        // Layers are painted in order 1, 2, 3, so layer 3 lands on top; their tops sit at 14%, 50%
        // and 20% of the screen height.
        canvas.drawBitmap(layer2Frames[layer2Index], -layer2Offset, this.screenHeight * .5f, null);
        canvas.drawBitmap(layer2Frames[layer2NextIndex], screenWidth - layer2Offset, this.screenHeight * .5f, null);

        canvas.drawBitmap(layer3Frames[layer3Index], -layer3Offset, this.screenHeight * .2f, null);
        canvas.drawBitmap(layer3Frames[layer3NextIndex], screenWidth - layer3Offset, this.screenHeight * .2f, null);
    }


    public void setSpeeds(int layer1, int layer2) {
        layer1Speed = layer1;
        layer2Speed = layer2;
        // Layer 3 has no separate parameter and takes the layer 2 speed.
        layer3Speed = layer2;
    }


    public void update() {
        // Order matters: scrollLayer1 refreshes direction before the other two layers use it.
        scrollLayer1();
        scrollLayer2();
        scrollLayer3();
    }
}
