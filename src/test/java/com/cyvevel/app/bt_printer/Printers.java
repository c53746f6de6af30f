package com.cyvevel.app.bt_printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowLooper;

/** The printers as devices on Robolectric's Bluetooth, and a page's callback, for the module's tests and start. */
public final class Printers {

  static final String BLE_MAC = "00:11:22:33:44:55";
  static final String LABEL_MAC = "66:77:88:99:AA:BB";

  /** Packets the BLE printer confirmed, in order. */
  final List<byte[]> blePackets = new ArrayList<>();
  /** What the label printer's socket received. */
  final ByteArrayOutputStream label = new ByteArrayOutputStream();
  BluetoothGatt gatt;

  /** A BLE printer that accepts every connection and offers a characteristic with these properties. */
  void blePrinter(int properties) {
    BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0));
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE_MAC);
    shadowOf(device).setGattConnectionInterceptor(newGatt -> {
      gatt = newGatt;
      BluetoothGattCallback central = shadowOf(newGatt).getGattCallback();
      shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
          central.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
          central.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
          blePackets.add(c.getValue().clone());
          central.onCharacteristicWrite(g, c, status);
        }
      });
      shadowOf(newGatt).addDiscoverableService(service);
      shadowOf(newGatt).notifyConnection(BLE_MAC);
    });
  }

  /** A label printer, bonded or not, that keeps what its socket receives and answers a status request with status. */
  BluetoothSocket labelPrinter(boolean bonded, int status) throws IOException {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LABEL_MAC);
    shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    shadowOf(socket).getInputStreamFeeder().write(status);
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    Thread reader = new Thread(() -> {
      byte[] buf = new byte[4096];
      try {
        for (int n; (n = sink.read(buf)) > 0; ) {
          synchronized (label) {
            label.write(buf, 0, n);
          }
        }
      } catch (IOException closed) {
        // the test ended
      }
    });
    reader.setDaemon(true);
    reader.start();
    return socket;
  }

  /** What the label printer received, once a whole label (up to PRINT) is in or two seconds passed. */
  String labelText() throws Exception {
    for (int i = 0; i < 100; i++) {
      synchronized (label) {
        if (label.toString("GB2312").endsWith("PRINT\r\n")) {
          break;
        }
      }
      Thread.sleep(20);
    }
    synchronized (label) {
      return label.toString("GB2312");
    }
  }

  /** Runs the main looper until results holds count answers, waiting for worker threads. */
  static void await(List<Object> results, int count) throws InterruptedException {
    for (int i = 0; i < 300 && results.size() < count; i++) {
      ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
      if (results.size() < count) {
        Thread.sleep(10);
      }
    }
  }

  /** A PNG of width x height, white with the left half of its first row black. */
  public static String png(File dir, int width, int height) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    for (int x = 0; x < width / 2; x++) {
      bitmap.setPixel(x, 0, Color.BLACK);
    }
    File file = new File(dir, "image-" + width + "x" + height + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }
}
