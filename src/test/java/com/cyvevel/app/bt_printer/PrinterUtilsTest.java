/*
 * Tests PrinterUtils on Robolectric, with Printers providing a fake BLE printer and a fake label
 * printer. setUp gives each test a fresh module, a 16×4 PNG and a closed PrinterHelper port. Every
 * callback appends to results, so results.get(i) is the i-th answer in call order, and
 * Printers.await waits for the asynchronous ones. The tests pin the byte layout of image commands,
 * the scaling rules, the result codes for connect and write failures, the 20-byte BLE packets and
 * the CPCL text of a label.
 */
package com.cyvevel.app.bt_printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;

import cpcl.PrinterHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterUtilsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Printers printers = new Printers();
  private final List<Object> results = Collections.synchronizedList(new ArrayList<>());
  private Application app;
  private PrinterUtils module;
  private String image;

  @Before
  public void setUp() throws Exception {
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    app = RuntimeEnvironment.getApplication();
    BleManager.getInstance().init(app);
    PrinterHelper.portClose(); // the port is static: an earlier test may have left it open
    module = new PrinterUtils();
    // A 16×4 image makes exactly 2 bytes per row over 4 rows, small enough to check byte by byte.
    image = Printers.png(folder.getRoot(), 16, 4);
  }

  private JSONObject result(int i) {
    return (JSONObject) results.get(i);
  }

  /**
   * The count is taken before connecting, so await targets exactly one new callback, however many
   * answers earlier steps added.
   */
  private void connectBle(int properties) throws Exception {
    printers.blePrinter(properties);
    int count = results.size();
    module.connectBle(Printers.BLE_MAC, results::add);
    Printers.await(results, count + 1);
  }

  @Test
  public void imageCommandsWrapTheImageData() {
    String json = "{\"path\":\"" + image + "\",\"width\":16,\"height\":4,\"wrap\":3}";
    String[] strings = module.getImageCommand(json);
    // The strings are the signed decimal values of the command bytes. After the leading commands
    // comes GS v 0 with 2 bytes per row and 4 rows, and the image byte 0xFF appears as "-1".
    assertEquals(Arrays.asList("27", "64", "27", "115", "1", "27", "120", "2", "27", "64", "29", "118", "48", "0", "2", "0", "4", "0", "-1", "0"),
        Arrays.asList(strings).subList(0, 20));
    // The array holds 10 command values, 8 image bytes (2 per row × 4 rows) and 8 trailing values.
    assertEquals(10 + 8 + 8, strings.length);
    int[] ints = module.getImageCommand2(json);
    assertEquals(2 + 16 + 1, ints.length);
    assertEquals(27, ints[0]);
    assertEquals(-1, ints[10]);
    assertEquals(12, ints[18]);
    // The Sync variants give the same arrays to the callback. Reading results.get(0) and get(1)
    // right away depends on them answering before they return.
    module.getImageCommandSync(json, results::add);
    module.getImageCommandSync2(json, results::add);
    assertArrayEquals(strings, (String[]) results.get(0));
    assertArrayEquals(ints, (int[]) results.get(1));

    byte[] stream = module.getImageCommandSync3(json);
    // The stream form differs from the string form: its third command is ESC C 33 instead of ESC x
    // 2, and it ends with three line feeds, matching wrap 3, followed by ESC @.
    assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x73, 0x01, 0x1B, 0x43, 33, 0x1B, 0x40, 0x1D, 0x76}, Arrays.copyOf(stream, 12));
    assertArrayEquals(new byte[]{0x0A, 0x0A, 0x0A, 0x1B, 0x40}, Arrays.copyOfRange(stream, stream.length - 5, stream.length));
    // A missing file gives null, not an empty array.
    assertNull(module.getImageCommand("{\"path\":\"/no/such.png\",\"width\":16,\"height\":4}"));
  }

  @Test
  public void compressImageKeepsAspectAndRefitsTallImages() throws Exception {
    Bitmap wide = module.getCompressImage(Printers.png(folder.getRoot(), 200, 100), 50, 1);
    // 200×100 scaled to width 50 keeps the 2:1 ratio and gives 50×25.
    assertEquals(Arrays.asList(50, 25), Arrays.asList(wide.getWidth(), wide.getHeight()));
    Bitmap tall = module.getCompressImage(Printers.png(folder.getRoot(), 100, 230), 500, 1);
    // 100×230 at width 500 would be 500×1150. The result 426×980 shows tall images are refitted to
    // height 980, with width 100×980/230 = 426 after rounding down.
    assertEquals(Arrays.asList(426, 980), Arrays.asList(tall.getWidth(), tall.getHeight()));
    // With width 0, the second argument decides: 5 gives 1450, and 0 keeps the image's own 16
    // pixels.
    assertEquals(1450, module.getCompressImage(image, 0, 5).getWidth());
    assertEquals(16, module.getCompressImage(image, 0, 0).getWidth());
  }

  @Test
  public void connectBleAnswersWithTheMacOrCode1() throws Exception {
    connectBle(BluetoothGattCharacteristic.PROPERTY_WRITE);
    assertEquals(0, result(0).getIntValue("code"));
    assertEquals(Printers.BLE_MAC, result(0).getString("ble"));

    // A null MAC answers code 1 at once, with no await needed.
    module.connectBle(null, results::add);
    assertEquals(1, result(1).getIntValue("code"));
  }

  @Test
  public void writeDataSendsTheImageStreamIn20BytePackets() throws Exception {
    connectBle(BluetoothGattCharacteristic.PROPERTY_WRITE);
    String json = "{\"path\":\"" + image + "\",\"width\":16,\"height\":4,\"gap\":5}";
    module.writeData(json, results::add);
    Printers.await(results, 2);
    assertEquals(2, results.size());
    assertEquals(0, result(1).getIntValue("code"));
    // Every BLE write must be at most 20 bytes, and the packets joined in order must equal
    // getImageCommandSync3's stream for the same JSON.
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    for (byte[] packet : printers.blePackets) {
      assertTrue(packet.length <= 20);
      received.write(packet, 0, packet.length);
    }
    assertArrayEquals(module.getImageCommandSync3(json), received.toByteArray());

    // With the fake GATT's characteristic write set to fail, the next writeData answers code 5
    // synchronously.
    shadowOf(printers.gatt).setWriteCharacteristicResult(1);
    module.writeData(json, results::add);
    assertEquals(5, result(2).getIntValue("code"));
  }

  @Test
  public void writesNeedAConnectedWritablePrinter() throws Exception {
    // Before any BLE connect, each of the three write methods answers code 2 synchronously.
    module.writeData("{}", results::add);
    module.writeStringData("x", results::add);
    module.printMark("{}", results::add);
    for (Object result : results) {
      assertEquals(2, ((JSONObject) result).getIntValue("code"));
    }
    assertEquals(3, results.size());

    // A printer whose characteristic is only readable fails connectBle with code 1, and a text
    // write then answers code 3.
    connectBle(BluetoothGattCharacteristic.PROPERTY_READ);
    assertEquals(1, result(3).getIntValue("code"));
    module.writeStringJson("{\"data\":\"x\"}", results::add);
    assertEquals(3, result(4).getIntValue("code"));
  }

  @Test
  public void stringsGoOutAfterTheHeaderAndLength() throws Exception {
    connectBle(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    // Each text packet is 0x01 0x52, two zero bytes, the payload length, then the text. By default
    // 中 becomes D6 D0, giving length 4 for "AB中"; with charset UTF-8 it becomes E4 B8 AD and the
    // length is 3.
    module.writeStringData("AB中", results::add);
    Printers.await(results, 2);
    assertArrayEquals(new byte[]{0x01, 0x52, 0, 0, 4, 'A', 'B', (byte) 0xD6, (byte) 0xD0}, printers.blePackets.get(0));
    module.writeStringJson("{\"data\":\"中\",\"charset\":\"UTF-8\"}", results::add);
    Printers.await(results, 3);
    assertArrayEquals(new byte[]{0x01, 0x52, 0, 0, 3, (byte) 0xE4, (byte) 0xB8, (byte) 0xAD}, printers.blePackets.get(1));
    assertEquals(0, result(1).getIntValue("code"));
    assertEquals(0, result(2).getIntValue("code"));
  }

  @Test
  public void connectHMOpensABondedPrinterOnly() throws Exception {
    // An unbonded label printer is refused with code 1, and the Bluetooth settings screen is
    // started. Once the device is bonded, connect answers code 0 with openBT 0 and shows a toast.
    printers.labelPrinter(false, 0);
    module.connectHM(Printers.LABEL_MAC, results::add);
    assertEquals(1, result(0).getIntValue("code"));
    assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Printers.LABEL_MAC)).setBondState(BluetoothDevice.BOND_BONDED);
    module.connectHM(Printers.LABEL_MAC, results::add);
    Printers.await(results, 2);
    assertEquals(0, result(1).getIntValue("code"));
    assertEquals(0, result(1).getIntValue("openBT"));
    assertEquals("蓝牙连接成功!", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void anUnreachableLabelPrinterStillAnswers() throws Exception {
    connectBle(BluetoothGattCharacteristic.PROPERTY_WRITE);
    // Closing what labelPrinter returns makes the socket connect fail, so connectHM answers code 1
    // with openBT -1. printMark on the unopened port then answers code 1 and carries the printer's
    // MAC.
    printers.labelPrinter(true, 0).close(); // the printer is off: connecting its socket fails
    module.connectHM(Printers.LABEL_MAC, results::add);
    Printers.await(results, 2);
    assertEquals(1, result(1).getIntValue("code"));
    assertEquals(-1, result(1).getIntValue("openBT"));

    module.printMark("{\"data\":[]}", results::add);
    Printers.await(results, 3);
    assertEquals(1, result(2).getIntValue("code"));
    assertEquals(Printers.LABEL_MAC, result(2).getString("mac"));
  }

  @Test
  public void printMarkSendsACpclLabelAndDisconnectClosesAll() throws Exception {
    connectBle(BluetoothGattCharacteristic.PROPERTY_WRITE);
    printers.labelPrinter(true, 0);
    module.connectHM(Printers.LABEL_MAC, results::add);
    Printers.await(results, 2);
    String qr = "123456789012345678901234567890";
    String label = "{\"data\":["
        + "{\"type\":1,\"px\":10,\"py\":20,\"text\":\"标签\",\"bold\":true,\"size\":2},"
        + "{\"type\":3,\"px\":0,\"py\":40,\"px1\":300,\"py1\":40,\"width\":2},"
        + "{\"type\":4,\"px\":0,\"py\":0,\"px1\":500,\"py1\":190,\"width\":1},"
        + "{\"type\":5,\"px\":5,\"py\":6,\"path\":\"" + image + "\",\"width\":16,\"height\":4},"
        + "{\"type\":6,\"px\":30,\"py\":60,\"text\":\"A1\",\"barHeight\":50},"
        + "{\"type\":7,\"px\":300,\"py\":60,\"text\":\"" + qr + "\",\"width\":1.5}]}";
    module.printMark(label, results::add);
    assertEquals(0, result(2).getIntValue("code"));
    assertEquals("发送成功", result(2).getString("msg"));
    // Each element maps in order. Type 1 gives SETBOLD, SETMAG and TEXT; 3 gives LINE; 4 gives
    // BOX; 5 gives EG with 2 bytes per row, 4 rows and the bytes in hex; 6 gives BARCODE 128
    // between BARCODE-TEXT lines; 7 gives the QR block ending in ENDQR. FORM and PRINT close the
    // page.
    assertEquals("\u001Bh! 0 200 200 720 1\r\nPAGE-WIDTH 560\r\nSETBOLD 2\r\nSETMAG 2 2\r\nTEXT 24 0 10 20 标签\r\n"
        + "LINE 0 40 300 40 2\r\nBOX 0 0 500 190 1\r\nEG 2 4 5 6 FF00000000000000\r\n"
        + "BARCODE-TEXT 7 0 5\r\nBARCODE 128 1 1 50 30 60 A1\r\nBARCODE-TEXT OFF\r\n"
        + "BARCODE QR 300 60 M 2 U 24\r\nMA," + qr + "\r\nENDQR\r\nFORM\r\nPRINT\r\n", printers.labelText());

    // disconnect answers with the plain integer 1. Afterwards the label port and the BLE GATT are
    // both closed.
    module.disconnect(results::add);
    assertEquals(1, results.get(3));
    assertFalse(PrinterHelper.IsOpened());
    assertTrue(shadowOf(printers.gatt).isClosed());
  }
}
