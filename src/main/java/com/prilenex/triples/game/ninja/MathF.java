/*
 * Static helpers for the game: a box overlap test and a wrapping index step.
 */
package com.prilenex.triples.game.ninja;

import android.graphics.PointF;

public class MathF {
    private static PointF scratchA = new PointF();
    private static PointF scratchB = new PointF();

    public static boolean overlaps(float posX1, float posY1, float radius1, float posX2, float posY2, float halfWidth2, float halfHeight2) {
        // A box test rather than a distance test: the radius widens the half extents on each axis,
        // so corner contacts count as overlaps.
        return Math.abs(posX1 - posX2) < halfWidth2 + radius1 &&
                Math.abs(posY1 - posY2) < halfHeight2 + radius1;
    }

    public static int nextIndex(int index, int count) {
        // nextIndex(11, 12) returns 0 and nextIndex(3, 12) returns 4.
        index++;
        if (index >= count) index = 0;
        return(index);
    }
}
