/*
 * Stand-in for Processing's Android core (PApplet), written from the calls of the CTRC sketch.
 * It runs the sketch as an Android activity: one full-screen view, a frame loop on the main
 * looper (setup() on the first frame, then draw() 60 times a second), touches and keys handed to
 * the sketch, and files in the app's private folder. The renderer is a plain stand-in: the drawing
 * calls accept their arguments and draw nothing.
 */
package processing.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.regex.Pattern;

public class PApplet extends Activity {

  public static final char CODED = 0xffff;
  public static final int CORNER = 0;
  public static final int CENTER = 3;
  public static final int LEFT = 37;
  public static final int BOTTOM = 102;
  public static final int SQUARE = 1;
  public static final int LANDSCAPE = 2;
  public static final int UP = KeyEvent.KEYCODE_DPAD_UP;
  public static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;

  public int displayWidth, displayHeight;
  public int width, height;
  public int mouseX, mouseY;
  public boolean mousePressed;
  public char key;
  public int keyCode;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean setupDone;
  private final Runnable frame = new Runnable() {
    public void run() {
      handler.postDelayed(this, 1000 / 60);
      if (setupDone) {
        draw();
      } else {
        setupDone = true;
        setup();
      }
    }
  };

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    displayWidth = metrics.widthPixels;
    displayHeight = metrics.heightPixels;
    width = sketchWidth();
    height = sketchHeight();
    View surface = new View(this) {
      public boolean onTouchEvent(MotionEvent event) {
        return surfaceTouchEvent(event);
      }

      public boolean onKeyDown(int code, KeyEvent event) {
        return surfaceKeyDown(code, event);
      }

      public boolean onKeyUp(int code, KeyEvent event) {
        return surfaceKeyUp(code, event);
      }
    };
    surface.setFocusable(true);
    surface.setFocusableInTouchMode(true);
    setContentView(surface);
    surface.requestFocus();
  }

  protected void onResume() {
    super.onResume();
    handler.post(frame);
  }

  protected void onPause() {
    handler.removeCallbacks(frame);
    super.onPause();
  }

  public void setup() {
  }

  public void draw() {
  }

  public void keyPressed() {
  }

  public int sketchWidth() {
    return displayWidth;
  }

  public int sketchHeight() {
    return displayHeight;
  }

  /**
   * Only pointer 0's position and the pressed flag are set here; Processing also runs the sketch's
   * mousePressed(), mouseDragged() and mouseReleased() handlers, which this stub never calls.
   */
  public boolean surfaceTouchEvent(MotionEvent event) {
    mouseX = (int) event.getX(0);
    mouseY = (int) event.getY(0);
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      mousePressed = true;
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      mousePressed = false;
    }
    return true;
  }

  public boolean surfaceKeyDown(int code, KeyEvent event) {
    return false;
  }

  public boolean surfaceKeyUp(int code, KeyEvent event) {
    return false;
  }

  public boolean onKeyDown(int code, KeyEvent event) {
    int unicode = event.getUnicodeChar();
    key = unicode == 0 ? CODED : (char) unicode;
    keyCode = code;
    keyPressed();
    return keyCode == 0 || super.onKeyDown(code, event);
  }

  public void orientation(int which) {
    setRequestedOrientation(which == LANDSCAPE
        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  // files

  public String dataPath(String where) {
    return new File(getFilesDir(), where).getAbsolutePath();
  }

  public void saveStrings(String filename, String[] data) {
    try (PrintWriter writer = new PrintWriter(filename)) {
      for (String line : data) {
        writer.println(line);
      }
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A file that cannot be read throws here, whereas Processing's loadStrings prints an error and
   * returns null.
   */
  public String[] loadStrings(String filename) {
    try {
      return Files.readAllLines(new File(filename).toPath()).toArray(new String[0]);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The file is only opened, never parsed, and the shape returned is always empty; Processing
   * builds the shape's geometry from the file.
   */
  public PShape loadShape(String filename) {
    try (InputStream input = getAssets().open(filename)) {
      return new PShape();
    } catch (IOException e) {
      throw new RuntimeException("missing shape " + filename, e);
    }
  }

  // helpers

  public static float map(float value, float start1, float stop1, float start2, float stop2) {
    return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
  }

  public static int constrain(int amt, int low, int high) {
    return amt < low ? low : (amt > high ? high : amt);
  }

  public static float constrain(float amt, float low, float high) {
    return amt < low ? low : (amt > high ? high : amt);
  }

  public static int parseInt(float what) {
    return (int) what;
  }

  public static byte parseByte(int what) {
    return (byte) what;
  }

  public static char parseChar(int what) {
    return (char) what;
  }

  public static String str(int x) {
    return String.valueOf(x);
  }

  public static String[] split(String value, char delim) {
    return value.split(Pattern.quote(String.valueOf(delim)), -1);
  }

  public static void println(Object what) {
    System.out.println(what);
  }

  // renderer stand-in: accepts the calls and draws nothing

  public void background(int... colour) {
  }

  public void fill(int... colour) {
  }

  public void noFill() {
  }

  public void stroke(int... colour) {
  }

  public void noStroke() {
  }

  public void strokeWeight(float weight) {
  }

  public void strokeCap(int cap) {
  }

  public void smooth() {
  }

  public void noSmooth() {
  }

  public void rect(float a, float b, float c, float d) {
  }

  public void rectMode(int mode) {
  }

  public void line(float x1, float y1, float x2, float y2) {
  }

  public void text(Object what, float x, float y) {
  }

  public void textAlign(int... align) {
  }

  public void shape(PShape shape) {
  }

  public void shapeMode(int mode) {
  }

  public void pushMatrix() {
  }

  public void popMatrix() {
  }

  public void translate(float x, float y) {
  }

  public void scale(float s) {
  }
}
