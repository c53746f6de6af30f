/*
 * Small working replacement for the FastBle library (no registry here serves it): the connection
 * callback. BleManager calls it on the main thread.
 */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public abstract class BleGattCallback {

  public abstract void onStartConnect();

  public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

  /** The device is connected and its services are discovered. */
  public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

  public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
