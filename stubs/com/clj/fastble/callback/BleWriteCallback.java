/*
 * Small working replacement for the FastBle library (no registry here serves it): the write
 * callback. BleManager calls it on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

  /** Packet current (from 1) of total was written. */
  public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

  public abstract void onWriteFailure(BleException exception);
}
