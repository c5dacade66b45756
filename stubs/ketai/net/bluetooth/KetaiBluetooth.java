/*
 * Replacement for Ketai's Bluetooth helper, written from the CTRC sketch's calls. It hands the
 * work on to Android's android.bluetooth API: it asks the user to turn Bluetooth on, lists the
 * paired devices, connects to one over RFCOMM with the serial port profile and writes to every
 * connected device.
 */
package ketai.net.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import processing.core.PApplet;

public class KetaiBluetooth {

  static final int REQUEST_ENABLE_BT = 3;
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final PApplet parent;
  private final BluetoothAdapter adapter;
  private final ArrayList<BluetoothSocket> sockets = new ArrayList<BluetoothSocket>();

  public KetaiBluetooth(PApplet parent) {
    this.parent = parent;
    BluetoothManager manager = parent.getSystemService(BluetoothManager.class);
    adapter = manager == null ? null : manager.getAdapter();
  }

  /** Asks the user to turn Bluetooth on when it is off; answers whether it is on. */
  public boolean start() {
    if (adapter == null) {
      return false;
    }
    if (!adapter.isEnabled()) {
      parent.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
      return false;
    }
    return true;
  }

  /** Takes the user's answer to the request of start(): on yes the helper starts. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
      start();
    }
  }

  public ArrayList<String> getPairedDeviceNames() {
    ArrayList<String> names = new ArrayList<String>();
    if (adapter != null) {
      for (BluetoothDevice device : adapter.getBondedDevices()) {
        names.add(device.getName());
      }
    }
    return names;
  }

  /** Connects to the paired device of that name; answers whether it did. */
  public boolean connectToDeviceByName(String name) {
    if (adapter == null) {
      return false;
    }
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      if (name.equals(device.getName())) {
        try {
          BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
          socket.connect();
          sockets.add(socket);
          return true;
        } catch (IOException e) {
          return false;
        }
      }
    }
    return false;
  }

  /** Writes the bytes to every connected device. */
  public void broadcast(byte[] data) {
    for (BluetoothSocket socket : sockets) {
      try {
        socket.getOutputStream().write(data);
      } catch (IOException e) {
        PApplet.println(e);
      }
    }
  }
}
