/*
 * Spawns one particle at a given point that flies off in a random direction and later fades; the
 * caller calls update each tick and drops it once dead is set.
 */
package com.prilenex.triples.game.ninja;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.prilenex.triples.R;

import java.util.Random;

public class SmallBubble {
    public float positionX, positionY;
    public Bitmap bitmap;
    public boolean dead;
    public int radius;
    private PointF velocity;
    public int alpha;
    private int maxX, maxY;
    private float fadeTimer;
    private int speed;


    public SmallBubble(Context context, int width, int height, float x, float y ){
        velocity = new PointF();
        alpha = 255;
        maxX = width;
        maxY = height;
        positionX = x;
        positionY = y;
        Random random = new Random();
        // Speed is 300 to 500 px/s and the fade delay is 1.0 to 1.5 s; sine is negated because
        // screen y grows downward.
        speed = random.nextInt(201)+300;
        fadeTimer = (random.nextInt(6)+10)/(float)10;
        double angle = Math.toRadians(random.nextInt(360));
        velocity.x = (float)Math.cos(angle)*speed;
        velocity.y = -(float)Math.sin(angle)*speed;
        radius = random.nextInt(11)+10;
        // Adding 0 to 5 to circle_1 relies on six consecutive drawable ids; the image is scaled to
        // the 10 to 20 pixel radius.
        bitmap = BitmapFactory.decodeResource(context.getResources(), random.nextInt(6)+R.drawable.circle_1);
        bitmap = Bitmap.createScaledBitmap(bitmap, radius*2,radius*2,true);
    }

    public void update(){
        positionX +=velocity.x* Time.deltaTime;
        positionY += velocity.y*Time.deltaTime;
        fadeTimer -=Time.deltaTime;
        if(fadeTimer<0){
            // After the delay, alpha drops 5 per update, so 255 reaches 0 in 51 updates.
            alpha-=5;
            if(alpha<0){
                alpha=0;
            }
        }
        if(alpha==0
                || positionX < -radius
                || positionX > maxX + radius
                || positionY < -radius
                || positionY > maxY + radius){
            dead = true;
        }
    }
}
