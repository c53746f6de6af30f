/*
 * Small working replacement for the FastBle library (no registry here serves it): the error handed
 * to a failed connect or write.
 */
package com.clj.fastble.exception;

public class BleException {

  private final String description;

  public BleException(String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    return "BleException{" + description + "}";
  }
}
