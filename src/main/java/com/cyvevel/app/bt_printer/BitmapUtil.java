package com.cyvevel.app.bt_printer;

import android.graphics.Bitmap;

public class BitmapUtil {

  /**
   * Returns the bitmap scaled to width x height.
   */
  public static Bitmap compressPic(Bitmap bitmap, int width, int height) {
    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }
}
