/*
 * Small working replacement for the FastBle library (no registry here serves it): a BLE device.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

  private final BluetoothDevice device;

  public BleDevice(BluetoothDevice device) {
    this.device = device;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public String getMac() {
    return device.getAddress();
  }
}
