/*
 * Small working replacement for the FastBle library (no registry here serves it), over
 * android.bluetooth, with only the members this project calls. Every callback runs on the main
 * thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

  private static final BleManager INSTANCE = new BleManager();

  private Application context;
  private BluetoothAdapter bluetoothAdapter;
  private Handler mainHandler;
  /** Connected devices, by mac, once their services are discovered. */
  private final Map<String, BluetoothGatt> gatts = new HashMap<>();
  private int splitWriteNum = 20;
  private SplitWriter writer;

  public static BleManager getInstance() {
    return INSTANCE;
  }

  /** Called once by the host app. */
  public void init(Application app) {
    context = app;
    bluetoothAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    mainHandler = new Handler(Looper.getMainLooper());
  }

  public Context getContext() {
    return context;
  }

  public BluetoothAdapter getBluetoothAdapter() {
    return bluetoothAdapter;
  }

  /** Connects the GATT and discovers its services before onConnectSuccess. */
  public void connect(String mac, final BleGattCallback callback) {
    final BleDevice bleDevice = new BleDevice(bluetoothAdapter.getRemoteDevice(mac));
    callback.onStartConnect();
    bleDevice.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
      private boolean connected;

      @Override
      public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        mainHandler.post(() -> {
          if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            gatt.discoverServices();
          } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean active = gatts.get(bleDevice.getMac()) != gatt;
            if (!active) {
              gatts.remove(bleDevice.getMac());
            }
            gatt.close();
            if (connected) {
              callback.onDisConnected(active, bleDevice, gatt, status);
            } else {
              callback.onConnectFail(bleDevice, new BleException("connect failed, status " + status));
            }
          }
        });
      }

      @Override
      public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        mainHandler.post(() -> {
          if (status == BluetoothGatt.GATT_SUCCESS) {
            connected = true;
            gatts.put(bleDevice.getMac(), gatt);
            callback.onConnectSuccess(bleDevice, gatt, status);
          } else {
            gatt.disconnect();
          }
        });
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        mainHandler.post(() -> {
          SplitWriter current = writer;
          if (current != null && current.characteristic == characteristic && current.sendNextWhenLastSuccess) {
            current.written(status);
          }
        });
      }
    });
  }

  public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
    BluetoothGatt gatt = gatts.get(bleDevice.getMac());
    return gatt == null ? new ArrayList<>() : gatt.getServices();
  }

  public void setSplitWriteNum(int num) {
    splitWriteNum = num;
  }

  /**
   * Writes data to the characteristic, split into packets of the split size when split is set,
   * one after another with intervalBetweenTwoPackage ms between them; with sendNextWhenLastSuccess
   * each packet waits for the device to confirm the one before.
   */
  public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
    BluetoothGatt gatt = gatts.get(bleDevice.getMac());
    BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
    BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuidWrite));
    if (characteristic == null) {
      callback.onWriteFailure(new BleException("characteristic not found: " + uuidWrite));
      return;
    }
    List<byte[]> packets = new ArrayList<>();
    // Unlike FastBle, whose write reports null data through onWriteFailure and returns, this stub
    // does not check data for null, so a null array throws here once the characteristic is found.
    int size = split ? splitWriteNum : Math.max(data.length, 1);
    for (int pos = 0; pos < data.length; pos += size) {
      packets.add(Arrays.copyOfRange(data, pos, Math.min(pos + size, data.length)));
    }
    writer = new SplitWriter(gatt, characteristic, packets, sendNextWhenLastSuccess, intervalBetweenTwoPackage, callback);
    writer.send();
  }

  public void disconnectAllDevice() {
    List<BluetoothGatt> all = new ArrayList<>(gatts.values());
    gatts.clear();
    for (BluetoothGatt gatt : all) {
      gatt.disconnect();
      gatt.close();
    }
  }

  /** Disconnects every device and drops every pending write and callback. */
  public void destroy() {
    disconnectAllDevice();
    writer = null;
    mainHandler.removeCallbacksAndMessages(null);
  }

  /** One write in packets. */
  private final class SplitWriter {
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    final List<byte[]> packets;
    final boolean sendNextWhenLastSuccess;
    final long interval;
    final BleWriteCallback callback;
    int sent;

    SplitWriter(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, List<byte[]> packets,
        boolean sendNextWhenLastSuccess, long interval, BleWriteCallback callback) {
      this.gatt = gatt;
      this.characteristic = characteristic;
      this.packets = packets;
      this.sendNextWhenLastSuccess = sendNextWhenLastSuccess;
      this.interval = interval;
      this.callback = callback;
    }

    void send() {
      if (writer != this) {
        return;
      }
      characteristic.setValue(packets.get(sent));
      if (!gatt.writeCharacteristic(characteristic)) {
        written(BluetoothGatt.GATT_FAILURE);
      } else if (!sendNextWhenLastSuccess) {
        written(BluetoothGatt.GATT_SUCCESS);
      }
    }

    void written(int status) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        writer = null;
        callback.onWriteFailure(new BleException("write failed, status " + status));
        return;
      }
      sent++;
      callback.onWriteSuccess(sent, packets.size(), packets.get(sent - 1));
      if (sent < packets.size()) {
        mainHandler.postDelayed(this::send, interval);
      } else {
        writer = null;
      }
    }
  }
}
