/*
 * Small working replacement for the CPCL label-printer library (no registry here serves it), with
 * only the members and constants this project calls. It opens an RFCOMM (SPP) socket to the
 * printer, and each label call writes its CPCL command to that socket at once, text in GB2312.
 */
package cpcl;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class PrinterHelper {

  public static final String TEXT = "TEXT";
  public static final String BARCODE = "BARCODE";
  public static final String code128 = "128";

  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final Charset CHARSET = Charset.forName("GB2312");
  /** How long getstatus waits for the printer's answer, in ms. */
  private static final int STATUS_WAIT = 1000;

  private static BluetoothSocket socket;

  /** Opens the SPP socket to the printer; 0 on success, -1 on failure. */
  public static int portOpenBT(Context context, String mac) {
    try {
      BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      socket = manager.getAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
      socket.connect();
      return 0;
    } catch (IOException | RuntimeException e) {
      socket = null;
      return -1;
    }
  }

  public static boolean IsOpened() {
    return socket != null && socket.isConnected();
  }

  public static void portClose() throws IOException {
    if (socket != null) {
      socket.close();
      socket = null;
    }
  }

  /** Asks the printer for its status (ESC h) and returns the byte it answers, or -1 without one. */
  public static int getstatus() throws IOException, InterruptedException {
    send(new byte[]{0x1B, 0x68});
    InputStream input = socket.getInputStream();
    long end = System.currentTimeMillis() + STATUS_WAIT;
    while (input.available() == 0) {
      if (System.currentTimeMillis() > end) {
        return -1;
      }
      Thread.sleep(10);
    }
    return input.read();
  }

  /** Starts a label: ! offset horizontalDpi verticalDpi height quantity */
  public static void printAreaSize(String offset, String horizontal, String vertical, String height, String quantity) throws IOException {
    send("! " + offset + " " + horizontal + " " + vertical + " " + height + " " + quantity);
  }

  public static void PageWidth(String width) throws IOException {
    send("PAGE-WIDTH " + width);
  }

  public static void SetBold(String bold) throws IOException {
    send("SETBOLD " + bold);
  }

  public static void SetMag(String width, String height) throws IOException {
    send("SETMAG " + width + " " + height);
  }

  /**
   * A text line: command font size x y text. The last two arguments are taken for the callers'
   * signature; this replacement prints every line alike.
   */
  public static void PrintTextCPCL(String command, int font, String x, String y, String text, int size, boolean underline, int spacing) throws IOException {
    send(command + " " + font + " " + size + " " + x + " " + y + " " + text);
  }

  public static void Line(String x0, String y0, String x1, String y1, String width) throws IOException {
    send("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
  }

  public static void Box(String x0, String y0, String x1, String y1, String width) throws IOException {
    send("BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
  }

  /** A barcode, with its readable text in the given font, size and offset when readable is set. */
  public static void Barcode(String command, String type, String width, String ratio, String height, String x, String y,
      boolean readable, String font, String size, String offset, String data) throws IOException {
    if (readable) {
      send("BARCODE-TEXT " + font + " " + size + " " + offset);
    }
    send(command + " " + type + " " + width + " " + ratio + " " + height + " " + x + " " + y + " " + data);
    if (readable) {
      send("BARCODE-TEXT OFF");
    }
  }

  /** A QR code of the given model and unit size, error correction M, automatic data mode. */
  public static void PrintQR(String command, String x, String y, String model, String unit, String data) throws IOException {
    send(command + " QR " + x + " " + y + " M " + model + " U " + unit);
    send("MA," + data);
    send("ENDQR");
  }

  /**
   * The bitmap's dark dots as CPCL graphics (EG widthBytes height x y hex). The last three
   * arguments are taken for the callers' signature; this replacement prints every bitmap alike.
   */
  public static void printBitmapCPCL(Bitmap bitmap, int x, int y, int type, int compress, int light) throws IOException {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int rowBytes = (width + 7) / 8;
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    StringBuilder hex = new StringBuilder();
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < rowBytes * 8; col += 8) {
        int b = 0;
        for (int bit = 0; bit < 8 && col + bit < width; bit++) {
          int c = pixels[row * width + col + bit];
          if (Color.alpha(c) >= 128 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000) {
            b |= 0x80 >> bit;
          }
        }
        hex.append(String.format("%02X", b));
      }
    }
    send("EG " + rowBytes + " " + height + " " + x + " " + y + " " + hex);
  }

  public static void Form() throws IOException {
    send("FORM");
  }

  public static void Print() throws IOException {
    send("PRINT");
  }

  private static void send(String command) throws IOException {
    send((command + "\r\n").getBytes(CHARSET));
  }

  private static void send(byte[] bytes) throws IOException {
    socket.getOutputStream().write(bytes);
    socket.getOutputStream().flush();
  }
}
