/*
 * Drives the whole module in one test: BLE connect, an image print and a text print, then the
 * label printer's connect, a CPCL label and disconnect. Each callback both prints its data and
 * appends it to results. Printers.await blocks until the list reaches the expected count, which
 * keeps the asynchronous steps in call order. Printers supplies the fake devices and records what
 * they receive, and that record is printed after each step.
 */
package com.cyvevel.app.bt_printer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.alibaba.fastjson.JSON;
import com.clj.fastble.BleManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The module's start. The uni-app runtime can't be had, so this plays the host and a page: it
 * initialises BleManager with the application, puts a BLE printer and a bonded label printer on
 * Robolectric's Bluetooth, and calls PrinterUtils as a page would, printing what comes back.
 * Run: mvn -q test -Dtest=ModuleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Callbacks may arrive on threads other than the test's, so the list is synchronized.
   */
  private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

  /** The page's callback for one method. */
  private UniJSCallback page(String method) {
    return data -> {
      System.out.println(method + " -> " + JSON.toJSONString(data));
      results.add(data);
    };
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Each byte prints as two upper-case hex digits, so 0x1B becomes 1B. A negative byte such as
      // -1 prints as FF, because the Formatter treats a Byte argument as 8 bits.
      sb.append(String.format("%02X ", b));
    }
    return sb.toString().trim();
  }

  @Test
  public void start() throws Exception {
    // Robolectric then decodes the PNG written to disk for real, so a bad or missing image fails
    // as it would on a device.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    BleManager.getInstance().init(RuntimeEnvironment.getApplication());
    Printers printers = new Printers();
    printers.blePrinter(BluetoothGattCharacteristic.PROPERTY_WRITE);
    printers.labelPrinter(true, 0);
    PrinterUtils module = new PrinterUtils();
    String image = Printers.png(folder.getRoot(), 48, 24);

    module.connectBle(Printers.BLE_MAC, page("connectBle"));
    // The next call starts only after connectBle has answered.
    Printers.await(results, 1);
    module.writeData("{\"path\":\"" + image + "\",\"width\":48,\"height\":24,\"gap\":10}", page("writeData"));
    Printers.await(results, 2);
    System.out.println("  BLE printer received " + printers.blePackets.size() + " packets, the last: "
        + hex(printers.blePackets.get(printers.blePackets.size() - 1)));
    module.writeStringJson("{\"data\":\"打印测试 OK\"}", page("writeStringJson"));
    Printers.await(results, 3);
    System.out.println("  BLE printer's last packet: " + hex(printers.blePackets.get(printers.blePackets.size() - 1)));

    module.connectHM(Printers.LABEL_MAC, page("connectHM"));
    Printers.await(results, 4);
    // The element types are 1 text, 3 line, 4 box, 5 image, 6 barcode and 7 QR code;
    // PrinterUtilsTest shows the CPCL command each one produces.
    module.printMark("{\"mac\":\"" + Printers.LABEL_MAC + "\",\"data\":["
        + "{\"type\":1,\"px\":20,\"py\":10,\"text\":\"收货人 张三\",\"bold\":true,\"size\":1},"
        + "{\"type\":3,\"px\":0,\"py\":50,\"px1\":560,\"py1\":50,\"width\":2},"
        + "{\"type\":4,\"px\":0,\"py\":0,\"px1\":560,\"py1\":190,\"width\":1},"
        + "{\"type\":5,\"px\":440,\"py\":60,\"path\":\"" + image + "\",\"width\":48,\"height\":24},"
        + "{\"type\":6,\"px\":20,\"py\":70,\"text\":\"SF1234567890\",\"barHeight\":60},"
        + "{\"type\":7,\"px\":440,\"py\":100,\"text\":\"https://example.com/o/1\",\"width\":1}]}", page("printMark"));
    System.out.println("  label printer received:\n" + printers.labelText());
    module.disconnect(page("disconnect"));
  }
}
