/*
 * Runs a side-scrolling game as a custom View: a background GameThread calls Time.update and
 * updateGame about every 10 ms and requests a redraw, while onDraw paints the game state on the UI
 * thread. onSizeChanged creates every game object at the view's size and starts the thread once,
 * so it must run before any step. Touches and BeatSync device buttons both feed ninja.handleInput;
 * a ball hit ends the round, spawns bubbles and sends a sync command, and restart spends a life,
 * resetting score, level and speeds when lives run out.
 */
package com.prilenex.triples.game.ninja;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameView extends View implements BeatSyncServiceInterface {
  /**
   * Copy-on-write because the game thread adds and updates bubbles while onDraw and the input
   * handlers iterate; each iteration sees a snapshot.
   */
  public static CopyOnWriteArrayList<SmallBubble> bubbles = new CopyOnWriteArrayList<>();
  private Paint scorePaint = new Paint();
  private Paint bestScorePaint = new Paint();
  private Ball ball;
  private int bestScore = 0;
  /**
   * Static so Ball.checkNinjaHit and Fields read it directly; it is replaced on every
   * onSizeChanged.
   */
  public static Ninja ninja;
  private Sky sky;
  private Fields fields;
  private int width, height;

  private Button rightButton, middleButton, leftButton;
  /**
   * Rounds left including the current one; restart decrements it and refills it to 3 after it
   * reaches 0.
   */
  private int lives = 3;

  private Bitmap lifeIcon;

  private GameThread gameThread;
  private boolean spawning;

  private Boolean gameOver = false;

  private Paint bubblePaint = new Paint();

  private PointF tempPoint = new PointF();

  private Random random = new Random();

  private Context context;

  public MediaPlayer musicPlayer;

  int level = 1;

  private BeatSyncServiceManager syncManager = null;

  class GameThread extends Thread {
    /**
     * volatile so the false written by onDetachedFromWindow on the UI thread is seen by this loop.
     */
    public volatile boolean running = true;
    @Override
    public void run() {
      // A new game's first step measures from here, not from the last step of an earlier game.
      Time.update();
      // Loop until we are notified to exit.
      while(running) {
        try {
          Time.update();
          updateGame();
          postInvalidate();
          Thread.sleep(10);
        }
        catch(Exception ex) {
          // Any exception in a step, including an interrupted sleep, is logged and the loop keeps
          // running.
          LogHelper.log(false, "GameView", "GameThread", ex.toString());
        }
      }
    }
  }

  private Boolean invertedControls = true;

  private void drawBubbles(Canvas canvas) {
    for(SmallBubble bubble : bubbles) {
      bubblePaint.setAlpha(bubble.alpha);
      canvas.drawBitmap(bubble.bitmap, bubble.positionX - bubble.radius, bubble.positionY - bubble.radius, bubblePaint);
    }
  }

  private void drawLives(Canvas canvas) {
    // Only lives beyond the current one get icons: 3 lives draw two, 2 draw one, 1 draws none.
    if (lives > 2) canvas.drawBitmap(lifeIcon, width - 300, 50, null);
    if (lives > 1) canvas.drawBitmap(lifeIcon, width - 150, 50, null);
  }

  private void initButtons() {
    Resources res = getResources();
    // extract round button images from the resources
    Bitmap imgLeft = BitmapFactory.decodeResource(res, 2131230906);
    Bitmap imgMiddle = BitmapFactory.decodeResource(res, 2131230908);
    Bitmap imgRight = BitmapFactory.decodeResource(res, 2131230905);
    // calculate the positions
    int w = imgLeft.getWidth();
    int h = imgLeft.getHeight();
    // All three buttons share one row 10 px above the bottom, sized from the left image; the
    // middle button sits 10 px right of the left one and the right button 10 px from the right
    // edge.
    int y = height - h - 10;
    Point ptLeft = new Point(10, y);
    Point ptMiddle = new Point(w + 20, y);
    Point ptRight = new Point(width - w - 10, y);
    // create the virtual buttons
    leftButton = new Button(imgLeft, ptLeft);
    middleButton = new Button(imgMiddle, ptMiddle);
    rightButton = new Button(imgRight, ptRight);
  }

  private void loadLifeIcon() {
    lifeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), 2131230891), 100, 100, true);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clearing running ends the loop after its current step; the player is then stopped and
    // released, so it cannot be used afterwards.
    gameThread.running = false;
    super.onDetachedFromWindow();
    musicPlayer.stop();
    musicPlayer.release();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    sky.draw(canvas);
    fields.draw(canvas);
    canvas.save();
    // When facing left the canvas is mirrored about the ninja's position to flip the frame; save
    // and restore keep this from affecting later draws.
    if (ninja.facingLeft) canvas.scale(-1, 1, ninja.positionX, ninja.positionY);
    canvas.drawBitmap(ninja.currentFrame, ninja.positionX - ninja.frameWidth, ninja.positionY - ninja.frameHeight, null);
    canvas.restore();
    canvas.save();
    // The glow is scaled around its ground point by ball.scale, so it shrinks as the ball rises.
    canvas.scale(ball.scale, ball.scale, ball.positionX, ball.groundY);
    canvas.drawBitmap(ball.glowBitmap, ball.positionX - ball.glowHalfWidth, ball.groundY - ball.glowHalfHeight, null);
    canvas.restore();
    canvas.save();
    // canvas.rotate takes degrees, so ball.angle spins the bitmap about the ball's centre.
    canvas.rotate(ball.angle, ball.positionX, ball.positionY);
    canvas.drawBitmap(ball.bitmap, ball.positionX - ball.radius, ball.positionY - ball.radius, null);
    canvas.rotate(-ball.angle, ball.positionX, ball.positionY);
    canvas.restore();
    canvas.drawText(String.valueOf(ninja.score), width / 2, 200, scorePaint);

    if (ninja.score >= bestScore) {
      bestScore = ninja.score;
    }
    canvas.drawText(String.valueOf(bestScore), 100, 150, bestScorePaint);
    drawLives(canvas);
    drawBubbles(canvas);
    for (Button button : new Button[] {leftButton, middleButton, rightButton}) canvas.drawBitmap(button.bitmap, button.originX, button.originY, null);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    this.width = width;
    this.height = height;
    // Every game object is rebuilt at the new size, so a size change discards the ninja, ball and
    // background state.
    ninja = new Ninja(context, width, height);
    sky = new Sky(context, width, height);
    fields = new Fields(context, width, height);
    ball = new Ball(context, width, height);
    initButtons();

    bestScorePaint.setColor(Color.RED);
    bestScorePaint.setTextSize(120);
    bestScorePaint.setTextAlign(Paint.Align.LEFT);

    scorePaint.setColor(Color.GRAY);
    scorePaint.setTextSize(200);
    scorePaint.setTextAlign(Paint.Align.CENTER);

    loadLifeIcon();
    // The thread is created only once, even if the size changes again.
    if (gameThread == null) {
      gameThread = new GameThread();
      gameThread.start();
    }
    ninja.handleInput(leftButton.pressed , true, rightButton.pressed);

    // The cast requires MainActivity.appContext to be the MainActivity instance; this view then
    // registers as the sync service's event handler.
    syncManager = ((MainActivity) MainActivity.appContext).getBeatSyncServiceManager();
    setBeatSyncServiceEventHandler(this);

    syncManager.sendCommand("7100000000000000000000000003E800000003E8");
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    // support up to two fingers
    boolean down;
    // Only down and up actions, including extra pointers, reach the buttons; moves and other
    // actions are consumed without effect.
    switch( MotionEventCompat.getActionMasked(me) ) {
      case MotionEvent.ACTION_DOWN:
      case MotionEventCompat.ACTION_POINTER_DOWN:
        down = true;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEventCompat.ACTION_POINTER_UP:
        down = false;
        break;
      default:
        return true;
    }

    // while game over, ignore input until all bubbles are gone
    if (gameOver) {
      // While any bubble is still alive after a game over, the touch is consumed without reaching
      // the buttons.
      for (int b = bubbles.size()-1; b >= 0; b--) {
        SmallBubble bubble = bubbles.get(b);
        if (!bubble.dead) return(true);
      }
    }

    // get the current pointer
    int actionIndex = MotionEventCompat.getActionIndex(me);
    // get the pointer id
    int pointerId = MotionEventCompat.getPointerId(me, actionIndex);
    // extract the tap location
    float x = MotionEventCompat.getX(me, actionIndex);
    float y = MotionEventCompat.getY(me, actionIndex);
    // check if we are touching any of the buttons
    leftButton.handleTouch(pointerId, down, x, y);
    middleButton.handleTouch(pointerId, down, x, y);
    // The right button gets the inverted flag: a finger lifting inside it sets pressed, and a
    // later down from the same pointer id clears it.
    rightButton.handleTouch(pointerId, !down, x, y);
    // raise the button pressed event
    ninja.handleInput(leftButton.pressed , true, rightButton.pressed);
    // restart if game over
    if (rightButton.pressed && gameOver) {
      restart();
    }
    return true;
  }

  private void updateBubbles() {
    for (SmallBubble bubble : bubbles) {
      bubble.update();
    }
  }

  private void updateGame() {
    if (!gameOver) {
      ninja.update();
      sky.update();
      fields.update();
      // The hit test runs before ball.update, so it uses the position from the previous step.
      gameOver = ball.checkNinjaHit();
      ball.update();
      updateLevel();
      if (gameOver) {
        spawnBubbles();
        // On the last life the music stops and restart later creates a new player; otherwise it
        // pauses and restart resumes it.
        if (lives <= 1) {
          syncManager.sendCommand("11000000000000000000FF00000064FFFFFF0064");
          musicPlayer.stop();

        } else {
          syncManager.sendCommand("11000000000000000000FF000000640000000064");
          musicPlayer.pause();
        }
      }
    }
    else updateBubbles();
  }

  private void updateLevel() {
    if (ninja.score >= 100) {
      // Levels apply only from score 100 and use integer division: 100 to 4999 give level 0, the
      // default speeds, and 5000 gives level 1 with sky 50, fields 100 and 320, ball 600.
      level = (int)(ninja.score / 5000);
      sky.setSpeed(25 + (level * 25));
      fields.setSpeeds(50 + (level * 50), 220 + (level * 100));
      ball.setSpeed(400 + (level * 200));
    }
  }

  public boolean spawnBubbles() {
    spawning = false;
    // nextInt(10) + 20 spawns 20 to 29 bubbles, all starting at the horizontal centre, two thirds
    // down the screen; the method always returns true.
    int qty =  random.nextInt(10 - 1 + 1) + 20;
    for(int i = 1; i <= qty; i++) {
      bubbles.add(new SmallBubble(context, width, height, width/2, height * 2 / 3));
    }
    return(spawning = true);
  }

  public void restart() {
    if (gameOver) {
      gameOver = false;
      // Each restart spends a life; reaching 0 refills lives and resets score, level and speeds to
      // their starting values.
      lives--;
      if (lives <= 0) {
        lives = 3;
        ninja.score = 0;
        level = 1;
        sky.setSpeed(25);
        fields.setSpeeds(50, 220);
        ball.setSpeed(400);
        musicPlayer.release();
        // A stopped MediaPlayer cannot start again without preparing, so a fresh player is created
        // here.
        musicPlayer = MediaPlayer.create(context, 2131820546);
      }

      musicPlayer.start();
      syncManager.sendCommand("7100000000000000000000000003E800000003E8");
      ball.respawn();
      // Bubbles are removed from the end so the remaining indices stay valid.
      int b = bubbles.size()-1;
      while (b >= 0) {
        bubbles.remove(b);
        b--;
      }
    }
  }

  public GameView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // Music starts when the view is constructed, before onSizeChanged creates the game objects.
    musicPlayer = MediaPlayer.create(context, 2131820546);
    musicPlayer.start();
  }

  @Override
  public void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus syncPlayerStatus) {

  }

  @Override
  public void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus errorStatus) {

  }

  @Override
  public void onBeatSyncButtonStatus(BluetoothDevice bluetoothDevice, int rssiValue, BeatSyncServiceManager.ButtonStatus buttonStatus) {
    LogHelper.log(true, "GameView", "onButtonStateChanged", "[" + rssiValue + "] " + buttonStatus);
    // Device buttons follow the same rule as touches: ignored while any bubble is still alive
    // after a game over.
    if (gameOver) {
      int b = bubbles.size() - 1;
      while (b >= 0) {
        SmallBubble bubble = bubbles.get(b);
        if (!bubble.dead) return;
        b--;
      }
    }
    Boolean jump = false;
    if (buttonStatus == BeatSyncServiceManager.ButtonStatus.BUTTON_PUSH) {
      if (gameOver) {
        restart();
        return;
      }
      else jump = true;
    } else if (buttonStatus == BeatSyncServiceManager.ButtonStatus.BUTTON_RELEASE) {
    } else if (buttonStatus == BeatSyncServiceManager.ButtonStatus.BUTTON_DOUBLE_CLICK) {
      // A double click toggles which pair of handleInput flags is sent; release and any other
      // status re-send the current pair with no jump.
      if (invertedControls)  invertedControls = false; else invertedControls = true;
    }

    if (invertedControls) ninja.handleInput(false, true, jump);
    else ninja.handleInput(true, false, jump);
  }

  @Override
  public void onBeatSyncConnection(String message) {

  }

  private void setBeatSyncServiceEventHandler(BeatSyncServiceInterface beatSyncServiceInterface) {
    if(syncManager != null) {
      syncManager.setServiceInterface(beatSyncServiceInterface);
    }
  }

  @Override
  public void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus connectionStatus) {

  }

  @Override
  public void onBeatlightInfo(BluetoothDevice bluetoothDevice, BeatlightInfo beatlightInfo) {

  }
}
