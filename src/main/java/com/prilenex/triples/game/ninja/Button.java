/*
 * On-screen button whose bounds come from its bitmap size at the given origin; handleTouch tracks
 * the pointer that pressed it.
 */
package com.prilenex.triples.game.ninja;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

public class Button {
  public Bitmap bitmap;
  public int originX, originY;
  public boolean pressed;
  public float scale = 1;
  private RectF bounds;
  private int pointerId = -1;

  public Button(Bitmap bitmap, Point pt) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    this.bitmap = bitmap;
    this.bounds = new RectF(pt.x, pt.y, pt.x + w, pt.y + h);
    this.originX = pt.x;
    this.originY = pt.y;
  }

  /**
   * A press needs a down inside bounds; an up clears pressed only for the pointer that pressed it,
   * wherever it lifts.
   */
  public void handleTouch(int pointerId, boolean down, float x, float y) {
    if (down && bounds.contains(x, y)) {
      pressed = true;
      this.pointerId = pointerId;
    }
    if (!down) {
      if (pointerId == this.pointerId) {
        pressed = false;
      }
    }
  }
}
