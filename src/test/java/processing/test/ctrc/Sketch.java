/*
 * Launches the app the way the launcher would and works it through Robolectric. Static helpers
 * reach the application, its Bluetooth adapter and files in its private files folder, where the
 * sketch keeps its saves and settings; tests write and read those files directly. An instance
 * holds one launched activity. Every input helper dispatches events to it and then advances the
 * main looper by a few frames, so the sketch's draw() can act on them before the next event.
 */
package processing.test.ctrc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Starts the app from its launch intent and works it through its own input, as a user would. */
class Sketch {

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  static BluetoothAdapter adapter() {
    return context().getSystemService(BluetoothManager.class).getAdapter();
  }

  /** Turns the radio on and pairs one remote device for each name. */
  static void pair(String... names) {
    // Bluetooth is switched on, so the app does not ask for it.
    shadowOf(adapter()).setEnabled(true);
    LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
    for (int i = 0; i < names.length; i++) {
      // Each name gets its own address, so the set keeps the devices apart.
      BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + i);
      shadowOf(device).setName(names[i]);
      devices.add(device);
    }
    // Replaces any devices paired by an earlier call.
    shadowOf(adapter()).setBondedDevices(devices);
  }

  static File file(String name) {
    return new File(context().getFilesDir(), name);
  }

  static void write(String name, String... lines) throws IOException {
    // Creates or overwrites the file, one line per string.
    Files.write(file(name).toPath(), Arrays.asList(lines));
  }

  static List<String> read(String name) throws IOException {
    return Files.readAllLines(file(name).toPath());
  }

  final ActivityController<CTRC> controller;
  final CTRC app;
  private long downTime;

  @SuppressWarnings("unchecked")
  Sketch() throws ClassNotFoundException {
    Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    // The activity class comes from the launcher entry, so this starts what tapping the app icon
    // would.
    Class<CTRC> activity = (Class<CTRC>) Class.forName(launch.getComponent().getClassName());
    // setup() runs create, start and resume; resume posts the sketch's first frame.
    controller = Robolectric.buildActivity(activity, launch).setup();
    app = controller.get();
    // Two frames let the first posted frame run setup() and the following ones run draw().
    frames(2);
  }

  void frames(int count) {
    // A frame is counted as 17 ms, just over the 1000 / 60 = 16 ms between frames, so each counted
    // frame runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17L * count));
  }

  /** Sends one touch event; xy holds x and y of pointers 0, 1, ... */
  void touch(int action, float... xy) {
    // An odd last value has no partner and is dropped.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      // Pointer ids equal their index, so the pointer index packed into a POINTER_DOWN action
      // names the same pointer.
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    long now = SystemClock.uptimeMillis();
    // Later events of the gesture keep the time of its last ACTION_DOWN.
    if (action == MotionEvent.ACTION_DOWN) {
      downTime = now;
    }
    MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords,
        0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    // The activity hands the event to its window, whose focused content view receives it.
    app.dispatchTouchEvent(event);
    event.recycle();
    // Three frames after each event let the sketch act on it before the next one.
    frames(3);
  }

  void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  void drag(float x1, float y1, float x2, float y2) {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    // The midpoint move makes the drag arrive in two steps.
    touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
    touch(MotionEvent.ACTION_MOVE, x2, y2);
    touch(MotionEvent.ACTION_UP, x2, y2);
  }

  void key(int code) {
    // Down and up go through the activity's key dispatch, as a hardware key press would.
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    frames(2);
  }
}
