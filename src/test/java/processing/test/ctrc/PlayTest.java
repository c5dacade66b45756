/*
 * Checks what play mode writes to the Bluetooth device. play() writes a six-block layout to save1
 * and names it in settings.txt, so the app opens in play mode; it then picks "Robot" from the
 * device list, which connects an RFCOMM socket. Touches go through Sketch, and sent() drains the
 * socket's output, so each assertion sees only the bytes written since the previous call. Each
 * message is the block's letter, its value and a carriage return, and slider values from 0 to 999
 * are written with three digits.
 */
package processing.test.ctrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.MotionEvent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bluetooth, and play mode reaching the device. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

  /**
   * The standard Bluetooth serial port profile UUID.
   */
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  // a user's saved layout; play mode scales it by 8/7
  static final String[] LAYOUT = {
    "s,70,0,280,35,0,0,0,S,1,x",     // wide sprung slider at 80,0 320x40
    "s,0,70,35,280,0,0,0,T,1,x",     // tall sprung slider at 0,80 40x320
    "j,420,70,140,140,0,0,0,J,1,x",  // stick sprung in x at 480,80 160x160
    "b,70,280,105,70,0,0,0,B,1,0",   // button at 80,320 120x80
    "c,280,280,105,70,0,0,0,W,1,0",  // switch at 320,320 120x80
    "s,70,140,280,35,0,0,0,U,1,0",   // wide slider at 80,160 320x40
  };

  /** Starts the app on LAYOUT and picks the device named "Robot" in its device list. */
  static Sketch play() throws Exception {
    Sketch.pair("HC-05", "Robot");
    String[] lines = Collections.nCopies(28, "s,110,0,100,100,100,100,100,A,0,0").toArray(new String[0]);
    System.arraycopy(LAYOUT, 0, lines, 0, LAYOUT.length);
    lines[26] = "255,255,255";
    Sketch.write("save1.txt", lines);
    // settings.txt names save1, so the app starts in play mode on that layout.
    Sketch.write("settings.txt", "save1");
    Sketch sketch = new Sketch();
    // Item 1 is "Robot", since pair() lists the names in the order given.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    return sketch;
  }

  // Robolectric hands every device the same socket
  static BluetoothSocket socket() throws Exception {
    BluetoothDevice device = Sketch.adapter().getBondedDevices().iterator().next();
    return device.createRfcommSocketToServiceRecord(SERIAL_PORT);
  }

  static String sent() throws Exception {
    InputStream sink = shadowOf(socket()).getOutputStreamSink();
    // available() counts every byte written so far, and reading them empties the sink for the next
    // call.
    byte[] bytes = new byte[sink.available()];
    sink.read(bytes);
    return new String(bytes, StandardCharsets.US_ASCII);
  }

  void hold(Sketch sketch, float x, float y) {
    sketch.touch(MotionEvent.ACTION_DOWN, x, y);
    // Down then move at the same point keeps the finger held. Each touch runs three frames, and a
    // held control sends its message once per frame, hence the (...)+ patterns.
    sketch.touch(MotionEvent.ACTION_MOVE, x, y);
  }

  void release(Sketch sketch, float x, float y) {
    sketch.touch(MotionEvent.ACTION_UP, x, y);
  }

  @Test
  public void pickingAPairedNameConnectsAndAnUnpairedNameConnectsNothing() throws Exception {
    Sketch.pair("HC-05", "Robot");
    Sketch sketch = new Sketch();
    // The app listed "Robot", but the paired set is replaced before the pick, so the chosen name
    // matches no bonded device and nothing connects.
    Sketch.pair("HC-05");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    sketch.frames(3);
    assertFalse(socket().isConnected());

    Sketch.pair("HC-05", "Robot");
    Sketch later = new Sketch();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // The list records the name that was picked.
    assertEquals("Robot", later.app.klist.getSelection());
    assertTrue(socket().isConnected());
  }

  @Test
  public void slidersSendTheirValueWhileHeldAndSprungOnes499OnRelease() throws Exception {
    Sketch sketch = play();
    assertEquals('m', sketch.app.mode);
    // 160 of 317 pixels along 0..999
    hold(sketch, 240, 180);
    assertTrue(sent().matches("(U504\r)+"));
    release(sketch, 240, 180);
    // U has no spring, so its release sends nothing.
    assertEquals("", sent());

    // S spans x 80..400, so x = 100 is 20 pixels in: 20 / 317 * 999 = 63.0, sent as 063. S is
    // sprung, so its release sends 499 once.
    hold(sketch, 100, 20);
    assertTrue(sent().matches("(S063\r)+"));
    release(sketch, 100, 20);
    assertEquals("S499\r", sent());

    // T is tall, spans y 80..400 and counts upward: y = 100 is 20 pixels down, so (317 - 20) / 317
    // * 999 = 935.97, which is cut to 935.
    hold(sketch, 20, 100);
    assertTrue(sent().matches("(T935\r)+"));
    release(sketch, 20, 100);
    assertEquals("T499\r", sent());
  }

  @Test
  public void stickSendsBothAxesAndOnReleaseOnlyTheSprungAxisCentres() throws Exception {
    Sketch sketch = play();
    hold(sketch, 500, 100);
    // Both axes go in one message, x then y. y = 100 is near the stick's top edge at 80, so its
    // value, 888, is high.
    assertTrue(sent().matches("(J110888\r)+"));
    release(sketch, 500, 100);
    // Only x is sprung, so release returns x to 499 and keeps y at 888.
    assertEquals("J499888\r", sent());
  }

  @Test
  public void buttonSendsOneAsPressBeginsAndZeroOnceAfterRelease() throws Exception {
    Sketch sketch = play();
    hold(sketch, 140, 360);
    // The button sends 1 once, not once per frame.
    assertEquals("B1\r", sent());
    release(sketch, 140, 360);
    // The release message comes in later frames, so three more frames run before reading.
    sketch.frames(3);
    assertEquals("B0\r", sent());
  }

  @Test
  public void switchSendsItsStateWhileHeldAndTogglesOncePerPress() throws Exception {
    Sketch sketch = play();
    hold(sketch, 380, 360);
    // The first press turns the switch on, and it repeats W1 while held; the next press turns it
    // off.
    assertTrue(sent().matches("(W1\r)+"));
    release(sketch, 380, 360);
    hold(sketch, 380, 360);
    assertTrue(sent().matches("(W0\r)+"));
  }

  @Test
  public void twoFingersWorkASliderAndAButtonTogether() throws Exception {
    Sketch sketch = play();
    sketch.touch(MotionEvent.ACTION_DOWN, 240, 180);
    // Pointer 1 goes down with its index packed into the action bits, and both pointers' positions
    // travel in the one event.
    sketch.touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
        240, 180, 140, 360);
    String both = sent();
    assertTrue(both.contains("U504\r"));
    assertTrue(both.contains("B1\r"));
    sketch.touch(MotionEvent.ACTION_MOVE, 240, 180, 140, 360);
    // While both fingers stay down, only the slider repeats; the button sent its 1 when pressed.
    assertTrue(sent().matches("(U504\r)+"));
  }

  @Test
  public void withBluetoothOffTheAppAsksToTurnItOnAndStartsOnYes() throws Exception {
    Sketch.pair("HC-05");
    // The radio is off at launch, so the app asks the system to turn it on.
    shadowOf(Sketch.adapter()).setEnabled(false);
    Sketch sketch = new Sketch();
    ShadowActivity activity = shadowOf(sketch.app);
    ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

    activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    // A no leaves the request unanswered, and nothing is asked again.
    assertEquals(null, activity.getNextStartedActivityForResult());
    // a yes starts the helper again, which asks again while the radio stays off
    activity.receiveResult(request.intent, Activity.RESULT_OK, null);
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
        activity.getNextStartedActivityForResult().intent.getAction());
  }
}
