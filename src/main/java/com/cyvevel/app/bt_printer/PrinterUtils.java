/*
 * Builds printer byte streams from images and text, and sends them to a Bluetooth printer for
 * JavaScript callers of a uni-app module, using two transports. The BLE path runs through FastBle:
 * connectBle stores the device and its first writable characteristic, and writeData,
 * writeStringData and writeStringJson then split their bytes into 20-byte packets on that
 * characteristic. The classic path opens an RFCOMM socket on a worker thread in connectHM or
 * reconnectHM, and mHandler reports the PrinterHelper port state back to the caller; printMark
 * then issues CPCL label commands through PrinterHelper. Image commands decode and scale a file in
 * getCompressImage before RemotePrinter converts it to bytes. Results go back as JSON whose code
 * is 0 for success, 1 for a failed connect, 2 for no BLE device, 3 for no writable characteristic,
 * 4 for a disconnect and 5 for a failed write.
 */
package com.cyvevel.app.bt_printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.ByteArrayUtils;

import cpcl.PrinterHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * One module instance holds the connection fields below, so a connection made in one JavaScript
 * call is used by later calls.
 */
public class PrinterUtils extends UniModule {

  /**
   * Set when connectBle succeeds; the write methods look it up again from mConnectBleDevice when
   * it is still null.
   */
  private BluetoothGattCharacteristic mWriteCharacteristic;
  /**
   * Set only in connectBle's success callback; every BLE write method and printMark returns code 2
   * while it is null.
   */
  private BleDevice mConnectBleDevice;
  public static final byte[] INIT_COMMAND = new byte[]{0x1B, 0x40};
  public static final byte[] RESET = new byte[]{0x1B, 0x40};
  public static final byte[] QUIET = new byte[]{0x1B, 0x73, 0x01};
  public static final byte[] SPEED = new byte[]{0x1B, 0x78, 0x02};
  public static final byte[] WRAP = new byte[]{0x0A};
  public static final byte[] NextPage = new byte[]{0x0C};
  /**
   * Not final, because getImageCommandSync3 writes its third byte on every call; the change stays
   * in this shared static array for all later users.
   */
  public static byte[] ABT_PAPER_LEN = new byte[]{0x1B, 0x43, 0x00};

  /**
   * Values compared with each component's "type" in printMark; types that have no branch there,
   * such as 2 and 8, are skipped without output.
   */
  public static final int COMPONENT_TYPE_TEXT = 1;
  public static final int COMPONENT_TYPE_OBJECT = 2;
  public static final int COMPONENT_TYPE_LINEHORI = 3;
  public static final int COMPONENT_TYPE_RECT = 4;
  public static final int COMPONENT_TYPE_IMAGE = 5;
  public static final int COMPONENT_TYPE_BARCODE = 6;
  public static final int COMPONENT_TYPE_QRCODE = 7;
  public static final int COMPONENT_TYPE_TABLE = 8;
  public static final int COMPONENT_TYPE_LINEVER = 9;
  RemotePrinter mRemotePrinter;

  @UniJSMethod(uiThread = false)
  public String[] getImageCommand(String data) {
    try {
      JSONObject json = JSONObject.parseObject(data);
      String path = json.getString("path");
      int p_width = json.getInteger("width");
      int p_height = json.getInteger("height");
      Bitmap newBitmap = this.getCompressImage(path, p_width, p_height);
      byte[] imageData = RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, newBitmap);
      // Ten header entries (RESET 2, QUIET 3, SPEED 3, INIT_COMMAND 2) come before the image, so
      // the image starts at index 10, which is the same index as 2 + 8 below.
      String[] wordDatas = new String[imageData.length + 2 + 8];
      int j = 0;
      wordDatas[j++] = String.valueOf(RESET[0]);
      wordDatas[j++] = String.valueOf(RESET[1]);

      wordDatas[j++] = String.valueOf(QUIET[0]);
      wordDatas[j++] = String.valueOf(QUIET[1]);
      wordDatas[j++] = String.valueOf(QUIET[2]);

      wordDatas[j++] = String.valueOf(SPEED[0]);
      wordDatas[j++] = String.valueOf(SPEED[1]);
      wordDatas[j++] = String.valueOf(SPEED[2]);

      wordDatas[j++] = String.valueOf(INIT_COMMAND[0]);
      wordDatas[j++] = String.valueOf(INIT_COMMAND[1]);
      for (int i = 0; i < imageData.length; i++) {
        // String.valueOf on a signed byte gives its signed decimal form, so 0x1B becomes "27" and
        // a byte of 0xC0 becomes "-64".
        wordDatas[2 + i + 8] = String.valueOf(imageData[i]);
      }
      return wordDatas;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @UniJSMethod(uiThread = true)
  public void getImageCommandSync(String data, UniJSCallback callback) {
    try {
      JSONObject json = JSONObject.parseObject(data);
      String path = json.getString("path");
      int p_width = json.getInteger("width");
      int p_height = json.getInteger("height");
      Bitmap newBitmap = this.getCompressImage(path, p_width, p_height);
      byte[] imageData = RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, newBitmap);
      String[] wordDatas = new String[imageData.length + 2 + 8];
      int j = 0;
      wordDatas[j++] = String.valueOf(RESET[0]);
      wordDatas[j++] = String.valueOf(RESET[1]);

      wordDatas[j++] = String.valueOf(QUIET[0]);
      wordDatas[j++] = String.valueOf(QUIET[1]);
      wordDatas[j++] = String.valueOf(QUIET[2]);

      wordDatas[j++] = String.valueOf(SPEED[0]);
      wordDatas[j++] = String.valueOf(SPEED[1]);
      wordDatas[j++] = String.valueOf(SPEED[2]);

      wordDatas[j++] = String.valueOf(INIT_COMMAND[0]);
      wordDatas[j++] = String.valueOf(INIT_COMMAND[1]);
      for (int i = 0; i < imageData.length; i++) {
        wordDatas[2 + i + 8] = String.valueOf(imageData[i]);
      }
      if (callback != null) {
        callback.invoke(wordDatas);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @UniJSMethod(uiThread = false)
  public int[] getImageCommand2(String data) {
    try {
      JSONObject json = JSONObject.parseObject(data);
      String path = json.getString("path");
      int p_width = json.getInteger("width");
      int p_height = json.getInteger("height");
      Bitmap newBitmap = this.getCompressImage(path, p_width, p_height);
      byte[] imageData = RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, newBitmap);
      // Two INIT_COMMAND bytes plus one NextPage byte, so a 100-byte image gives an array of 103.
      int[] wordDatas = new int[imageData.length + 2 + 1];
      wordDatas[0] = INIT_COMMAND[0];
      wordDatas[1] = INIT_COMMAND[1];
      for (int i = 0; i < imageData.length; i++) {
        wordDatas[2 + i] = imageData[i];
      }
      wordDatas[2 + imageData.length] = NextPage[0];
      return wordDatas;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @UniJSMethod(uiThread = true)
  public void getImageCommandSync2(String data, UniJSCallback callback) {
    try {
      JSONObject json = JSONObject.parseObject(data);
      String path = json.getString("path");
      int p_width = json.getInteger("width");
      int p_height = json.getInteger("height");
      Bitmap newBitmap = this.getCompressImage(path, p_width, p_height);
      byte[] imageData = RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, newBitmap);
      int[] wordDatas = new int[imageData.length + 2 + 1];
      wordDatas[0] = INIT_COMMAND[0];
      wordDatas[1] = INIT_COMMAND[1];
      for (int i = 0; i < imageData.length; i++) {
        wordDatas[2 + i] = imageData[i];
      }
      wordDatas[2 + imageData.length] = NextPage[0];
      if (callback != null) {
        callback.invoke(wordDatas);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false)
  public byte[] getImageCommandSync3(String datas) {
    try {
      JSONObject json = JSONObject.parseObject(datas);
      String path = json.getString("path");
      int p_width = json.getInteger("width");
      int p_height = json.getInteger("height");
      Integer wrap = json.getInteger("wrap");
      Bitmap newBitmap = this.getCompressImage(path, p_width, p_height);
      byte[] imageData = RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, newBitmap);
      byte[] dataTemp = null;
      // dataTemp is built by successive twoToOne calls in this order: RESET, QUIET, ABT_PAPER_LEN,
      // INIT_COMMAND, image, WRAP bytes, RESET.
      dataTemp = ByteArrayUtils.twoToOne(dataTemp, RESET);
      dataTemp = ByteArrayUtils.twoToOne(dataTemp, QUIET);
      // Writes 33 into the shared static array before it is appended, so each call sends that
      // value whatever an earlier caller left there.
      ABT_PAPER_LEN[2] = 33;
      dataTemp = ByteArrayUtils.twoToOne(dataTemp, ABT_PAPER_LEN);
      dataTemp = ByteArrayUtils.twoToOne(dataTemp, INIT_COMMAND);
      dataTemp = ByteArrayUtils.twoToOne(dataTemp, imageData);

      // With wrap 3, three WRAP bytes are appended; a missing, zero or negative wrap still appends
      // exactly one.
      if (wrap != null && wrap > 0) {
        for (int i = 0; i < wrap; i++) {
          dataTemp = ByteArrayUtils.twoToOne(dataTemp, WRAP);
        }
      } else {
        dataTemp = ByteArrayUtils.twoToOne(dataTemp, WRAP);
      }

      dataTemp = ByteArrayUtils.twoToOne(dataTemp, RESET);
      return dataTemp;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 通过路径默认获压缩过的bitmap
   *
   * @param srcPath 源文件路径
   * @param pixelW  压缩时的宽
   * @param pixelH  压缩时的高
   */
  public Bitmap getCompressImage(String srcPath, int pixelW, int pixelH) {
    try {
      Bitmap bitmap = BitmapFactory.decodeFile(srcPath);

      // Only when both sizes are 0 is the decoded bitmap returned unscaled; 0 for width with a
      // nonzero height still goes through scaling.
      if (pixelW == 0 && pixelH == 0) {
        return bitmap;
      }

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      // A missing, negative or oversized width falls back to 1450; for example, 2000 becomes 1450.
      if (pixelW <= 0 || pixelW >= 1480) {
        pixelW = 1450;
      }

      // Both branches compute height * pixelW / width; for example, a 2000x1000 image at pixelW
      // 500 gives 1000 / 4 = 250.
      pixelH = (int) (width > pixelW ? height / (width * 1.0 / pixelW) : height * (pixelW * 1.0 / width));

      // A scaled height from 981 to 1175 is capped at 980 with the width rescaled to match; for
      // example, a 1000x1500 image at pixelW 700 gives a height of 1050, which becomes width 653
      // and height 980. Heights of 1176 or more are left as computed.
      if (pixelH > 980) {
        if (pixelH < 1200 - 24) {
          pixelW = (int) (height > 980 ? width / (height * 1.0 / 980) : width * (980 * 1.0 / height));
          pixelH = 980;
        }
      }

      return BitmapUtil.compressPic(bitmap, pixelW, pixelH);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // 连接
  @UniJSMethod(uiThread = true)
  public void connectBle(String mac, UniJSCallback uniJSCallback) {
    if (mac == null) {
      JSONObject result = new JSONObject();
      result.put("code", 1);
      result.put("msg", "连接失败");
      if (uniJSCallback != null) {
        uniJSCallback.invoke(result);
      }
      return;
    }
    BleManager.getInstance().connect(mac, new BleGattCallback() {
      @Override
      public void onStartConnect() {
      }

      @Override
      public void onConnectFail(BleDevice bleDevice, BleException exception) {
      }

      @Override
      public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // Stored before the characteristic check, so the device field is set even when code 1 is
        // reported because no writable characteristic was found.
        mConnectBleDevice = bleDevice;
        // 获取 characteristic
        mWriteCharacteristic = getWriteCharacteristic(mConnectBleDevice);
        JSONObject result = new JSONObject();
        if (mWriteCharacteristic != null) {
          // mMac is updated only on a full success, so printMark can later use it for the classic
          // reconnect.
          mMac = mConnectBleDevice.getMac();
          result.put("code", 0);
          result.put("ble", mConnectBleDevice.getMac());
          result.put("msg", "蓝牙连接成功");
        } else {
          result.put("code", 1);
          result.put("msg", "蓝牙连接失败");
        }
        if (uniJSCallback != null) {
          uniJSCallback.invoke(result);
        }
      }

      @Override
      public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        JSONObject result = new JSONObject();
        result.put("code", 4);
        result.put("msg", "蓝牙连接断开");
        if (uniJSCallback != null) {
          uniJSCallback.invoke(result);
        }
      }
    });
  }

  /**
   * Walks the services in the order FastBle returns them and picks the first characteristic that
   * allows a write, with or without response; it returns null when the device is null or no such
   * characteristic exists.
   */
  public BluetoothGattCharacteristic getWriteCharacteristic(BleDevice device) {
    if (device == null) {
      return null;
    }
    List<BluetoothGattService> bluetoothGattServices = BleManager.getInstance().getBluetoothGattServices(device);
    for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
      List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
      for (BluetoothGattCharacteristic characteristic : characteristics) {
        int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
          (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
          return characteristic;
        }
      }
    }
    return null;
  }

  // 写入数据
  @UniJSMethod(uiThread = true)
  public void writeData(String json, UniJSCallback uniJSCallback) {
    if (mConnectBleDevice == null) {
      connectBle(null, null);
      JSONObject result = new JSONObject();
      result.put("code", 2);
      result.put("msg", "请连接蓝牙");
      uniJSCallback.invoke(result);
      return;
    }
    if (mWriteCharacteristic == null) {
      mWriteCharacteristic = getWriteCharacteristic(mConnectBleDevice);
    }

    if (mWriteCharacteristic == null) {
      JSONObject result = new JSONObject();
      result.put("code", 3);
      result.put("msg", "未找到蓝牙打印服务");
      uniJSCallback.invoke(result);
      return;
    }

    byte[] data = getImageCommandSync3(json);
    JSONObject options = JSONObject.parseObject(json);
    // A missing or non-positive gap gives an interval of 0 between packets.
    Integer gap = options.getInteger("gap");

    long cGap = 0;
    if (gap != null && gap > 0) {
      cGap = gap;
    }

    String serviceUuid = mWriteCharacteristic.getService().getUuid().toString();
    String charUuid = mWriteCharacteristic.getUuid().toString();
    // FastBle then sends data in 20-byte packets, each one after the previous write succeeds, with
    // cGap as the pause.
    BleManager.getInstance().setSplitWriteNum(20);
    BleManager.getInstance().write(mConnectBleDevice, serviceUuid, charUuid, data, true, true, cGap, new BleWriteCallback() {
      @Override
      public void onWriteSuccess(int current, int total, byte[] justWrite) {
        // onWriteSuccess fires once per packet; for 45 bytes there are three packets, and only
        // current 3 of total 3 reports code 0.
        if (current == total) {
          JSONObject result = new JSONObject();
          result.put("code", 0);
          result.put("msg", "发送成功");
          uniJSCallback.invoke(result);
        }
      }

      @Override
      public void onWriteFailure(BleException exception) {
        JSONObject result = new JSONObject();
        result.put("code", 5);
        result.put("msg", "蓝牙打印数据发送失败");
        uniJSCallback.invoke(result);
      }
    });
  }


  // 写入字符串
  @UniJSMethod(uiThread = true)
  public void writeStringData(String str, UniJSCallback uniJSCallback) {
    if (mConnectBleDevice == null) {
      connectBle(null, null);
      JSONObject result = new JSONObject();
      result.put("code", 2);
      result.put("msg", "请连接蓝牙");
      uniJSCallback.invoke(result);
      return;
    }
    if (mWriteCharacteristic == null) {
      mWriteCharacteristic = getWriteCharacteristic(mConnectBleDevice);
    }
    if (mWriteCharacteristic == null) {
      JSONObject result = new JSONObject();
      result.put("code", 3);
      result.put("msg", "未找到蓝牙打印服务");
      uniJSCallback.invoke(result);
      return;
    }
    String serviceUuid = mWriteCharacteristic.getService().getUuid().toString();
    String charUuid = mWriteCharacteristic.getUuid().toString();
    BleManager.getInstance().setSplitWriteNum(20);
    try {

      String charset = "GB2312";
      byte[] datas = str.getBytes(charset);

      // 0x01 0x52 + 3字节长度 + 数据
      byte[] wordDatas = new byte[datas.length + 5];
      wordDatas[0] = 0x01;
      wordDatas[1] = 0x52;

      // The three length bytes are big-endian; 300 data bytes give 0x00, 0x01, 0x2C.
      wordDatas[2] = (byte) (datas.length >> 16);
      wordDatas[3] = (byte) (datas.length >> 8);
      wordDatas[4] = (byte) (datas.length & 0xff);

      if (datas.length > 0) {
        for (int i = 0; i < datas.length; i++) {
          wordDatas[5 + i] = datas[i];
        }
      }
      writeData(wordDatas, uniJSCallback, serviceUuid, charUuid);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  // 写入字符串
  @UniJSMethod(uiThread = true)
  public void writeStringJson(String json, UniJSCallback uniJSCallback) {
    if (mConnectBleDevice == null) {
      connectBle(null, null);
      JSONObject result = new JSONObject();
      result.put("code", 2);
      result.put("msg", "请连接蓝牙");
      uniJSCallback.invoke(result);
      return;
    }
    if (mWriteCharacteristic == null) {
      mWriteCharacteristic = getWriteCharacteristic(mConnectBleDevice);
    }
    if (mWriteCharacteristic == null) {
      JSONObject result = new JSONObject();
      result.put("code", 3);
      result.put("msg", "未找到蓝牙打印服务");
      uniJSCallback.invoke(result);
      return;
    }
    String serviceUuid = mWriteCharacteristic.getService().getUuid().toString();
    String charUuid = mWriteCharacteristic.getUuid().toString();
    BleManager.getInstance().setSplitWriteNum(20);
    try {

      JSONObject options = JSONObject.parseObject(json);
      String str = options.getString("data");
      String charset = options.getString("charset");

      if (charset == null || charset.equals("")) {
        charset = "GB2312";
      }

      byte[] datas = str.getBytes(charset);

      // 0x01 0x52 + 3字节长度 + 数据
      byte[] wordDatas = new byte[datas.length + 5];
      wordDatas[0] = 0x01;
      wordDatas[1] = 0x52;

      wordDatas[2] = (byte) (datas.length >> 16);
      wordDatas[3] = (byte) (datas.length >> 8);
      wordDatas[4] = (byte) (datas.length & 0xff);

      if (datas.length > 0) {
        for (int i = 0; i < datas.length; i++) {
          wordDatas[5 + i] = datas[i];
        }
      }
      writeData(wordDatas, uniJSCallback, serviceUuid, charUuid);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Device for the classic connection, set by connectHM and reconnectHM from mMac and cleared by
   * disconnect.
   */
  protected BluetoothDevice mRemoteDevice;

  /**
   * Service UUID passed to createRfcommSocketToServiceRecord for the classic socket.
   */
  private static final UUID CONNECT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private BluetoothSocket mBluetoothSocket;
  /**
   * Holds the latest connect worker so disconnect can interrupt it; each connect call replaces it.
   */
  private Thread thread;
  /**
   * Written on the worker thread just before it is posted to mHandler, and replaced on each
   * connect.
   */
  private Message mMessage;
  /**
   * Mac address reported in every classic-connection result; it is set by connectHM, reconnectHM,
   * a successful connectBle, and printMark when it is still null.
   */
  private String mMac;

  @UniJSMethod(uiThread = true)
  public void connectHM(String mac, UniJSCallback uniJSCallback) {
    Log.d("===>>connectHM", "" + mac);
    // 创建远程设备
    mMac = mac;
    mRemoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
    try {
      // A previous socket that is still connected is closed before a new one replaces the field.
      if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
        mBluetoothSocket.close();
      }
      Log.d("===>>getBondState()", mRemoteDevice.getBondState() + "");
      // 判断是否配对
      if (mRemoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
        mBluetoothSocket = mRemoteDevice.createRfcommSocketToServiceRecord(CONNECT_UUID);
        // connect() blocks, so it and portOpenBT run on a worker thread. The result goes to
        // mHandler, with the portOpenBT return value in what and the callback in obj. A failed
        // connect closes the socket and sends -1.
        thread = new Thread() {
          @Override
          public void run() {
            super.run();
            try {
              mBluetoothSocket.connect();
              int openBT = PrinterHelper.portOpenBT(BleManager.getInstance().getContext(), mac.toUpperCase());
              Log.d("===>>openBT", "" + openBT);
              mMessage = new Message();
              mMessage.what = openBT;
              mMessage.obj = uniJSCallback;
              mHandler.sendMessage(mMessage);
            } catch (Exception e) {
              e.printStackTrace();
              connectFailed(uniJSCallback);
            }
          }
        };
        thread.start();
      } else {
        JSONObject result = new JSONObject();
        result.put("openBT", -5);
        result.put("code", 1);
        result.put("mac", mMac);
        result.put("msg", "蓝牙还未配对");
        if (uniJSCallback != null) {
          uniJSCallback.invoke(result);
        }
        BleManager.getInstance().getContext().startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Not exposed to JavaScript; printMark calls it when the PrinterHelper port is closed. Unlike
   * connectHM it skips the bond check and always starts the worker, showing a toast first.
   */
  public void reconnectHM(String mac, UniJSCallback uniJSCallback) {

    Log.d("===>>reconnectHM", "" + mac);
    // 创建远程设备
    mMac = mac;
    mRemoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
    try {

      if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
        mBluetoothSocket.close();
      }
      mBluetoothSocket = mRemoteDevice.createRfcommSocketToServiceRecord(CONNECT_UUID);
      Log.d("===>>reconnectHM socket", mBluetoothSocket.toString());
      Toast.makeText(BleManager.getInstance().getContext(), "蓝牙正在重连!", Toast.LENGTH_LONG).show();

      thread = new Thread() {
        @Override
        public void run() {
          super.run();
          try {
            Log.d("===>>re openBT", "run");
            mBluetoothSocket.connect();
            // The worker waits one second after the socket connects and one second after
            // portOpenBT before posting the result, so the report arrives at least two seconds
            // after the connect returns.
            Thread.sleep(1000);
            int openBT = PrinterHelper.portOpenBT(BleManager.getInstance().getContext(), mac.toUpperCase());
            Log.d("===>>re openBT", openBT + "");
            Thread.sleep(1000);
            mMessage = new Message();
            mMessage.what = openBT;
            mMessage.obj = uniJSCallback;
            mHandler.sendMessage(mMessage);
          } catch (Exception e) {
            e.printStackTrace();
            connectFailed(uniJSCallback);
          }
        }
      };
      thread.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A connect that threw closes its socket and reports -1 through mHandler, so the callback still
   * gets the result.
   */
  private void connectFailed(UniJSCallback uniJSCallback) {
    // The field is read once into a local, so the null check and the close act on the same socket
    // even if disconnect changes the field meanwhile.
    BluetoothSocket socket = mBluetoothSocket;
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // what -1 and obj set to the callback give the same message shape as the success path, so
    // handleMessage reports both the same way.
    mHandler.obtainMessage(-1, uniJSCallback).sendToTarget();
  }

  //蓝牙打印标签CPCL指令
  @UniJSMethod(uiThread = true)
  public void printMark(String json, UniJSCallback uniJSCallback) {
    Log.d("===>>json", json);
    if (mConnectBleDevice == null) {
      connectBle(null, null);
      JSONObject result = new JSONObject();
      result.put("code", 2);
      result.put("msg", "请连接蓝牙");
      uniJSCallback.invoke(result);
      return;
    }
    try {
      JSONObject data = JSONObject.parseObject(json);
      String mac = data.getString("mac");
      // A mac from the json is used only when none is stored yet, so an earlier connection's
      // address takes priority.
      if (mMac == null && mac != null) {
        mMac = mac;
      }
      if (!PrinterHelper.IsOpened()) {
        Log.d("===>>!IsOpened", "" + mac);
        reconnectHM(mMac, uniJSCallback);
        Toast.makeText(BleManager.getInstance().getContext(), "蓝牙未连接!", Toast.LENGTH_LONG).show();
        return;
      }
      // The status is only logged; printing goes ahead whatever value it returns.
      int status = PrinterHelper.getstatus();//获取打印机状态
      System.out.println("===>>status=" + status);
      Log.d("===>>status=", status + "");
      String height = "200";
      //打印区域
      PrinterHelper.printAreaSize("0", "200", height, "720", "1");
      //设置宽度
      PrinterHelper.PageWidth("560");
      JSONArray components = data.getJSONArray("data");
      for (int i = 0; i < components.size(); i++) {
        JSONObject component = components.getJSONObject(i);
        // getInteger unboxes, so a component without "type" throws into the outer catch and stops
        // the whole label with a toast and no callback; the other keys use getIntValue, which
        // defaults to 0.
        int c_type = component.getInteger("type");
        int px = component.getIntValue("px");
        int py = component.getIntValue("py");
        if (c_type == COMPONENT_TYPE_TEXT) {//文字
          try {
            String text = component.getString("text");
            boolean bold = component.getBooleanValue("bold");
            if (bold) {
              PrinterHelper.SetBold("2");
            } else {
              PrinterHelper.SetBold("1");
            }
            //设置字体x方向、y方向放大倍数
            int magnification = component.getIntValue("size");
            // A missing or non-positive size is treated as 1, so SetMag never receives 0.
            if (magnification <= 0) {
              magnification = 1;
            }
            PrinterHelper.SetMag(magnification + "", magnification + "");
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT, 24, (px + ""), (py + ""), text, 0, false, 0);
          } catch (Exception e) {
            e.printStackTrace();
          }

        } else if (c_type == COMPONENT_TYPE_LINEVER || c_type == COMPONENT_TYPE_LINEHORI) {//直线
          try {
            int px1 = component.getIntValue("px1");
            int py1 = component.getIntValue("py1");
            int width = component.getIntValue("width");
            PrinterHelper.Line((px + ""), (py + ""), (px1 + ""), (py1 + ""), (width + ""));
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (c_type == COMPONENT_TYPE_RECT) {//矩形
          try {
            int px1 = component.getIntValue("px1");
            int py1 = component.getIntValue("py1");
            int width = component.getIntValue("width");
            PrinterHelper.Box((px + ""), (py + ""), (px1 + ""), (py1 + ""), (width + ""));
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (c_type == COMPONENT_TYPE_IMAGE) {
          // The image branch has no inner try, so an exception here aborts the remaining
          // components and the label, unlike the text, line, box and barcode branches.
          int p_width = component.getIntValue("width");
          int p_height = component.getIntValue("height");
          String path = component.getString("path");
          //设置图片宽高
          Bitmap newBitmap = this.getCompressImage(path, p_width, p_height);
          PrinterHelper.printBitmapCPCL(newBitmap, px, py, 0, 0, 0);
        } else if (c_type == COMPONENT_TYPE_BARCODE) {
          try {
            String content = component.getString("text");
            int barHeight = component.getIntValue("barHeight");
            PrinterHelper.Barcode(PrinterHelper.BARCODE,
              PrinterHelper.code128,//一维码codetype
              "1",
              "1",
              barHeight + "",
              px + "",//X轴坐标
              py + "",//Y轴坐标
              true,//是否打印文本-可读
              "7",
              "0",
              "5",
              content);

          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (c_type == COMPONENT_TYPE_QRCODE) { //二维码
          float width = component.getFloatValue("width");
          String text = component.getString("text");
          int textLen = text.length();
          // The module count factor depends on text length: 48 up to 40 characters, 42 for 41 to
          // 50, and 32 above 50.
          int lenX = 48;
          if (textLen > 50) {
            lenX = 32;
          } else if (textLen > 40) {
            lenX = 42;
          }

          // Rounds width * lenX / 3 to the nearest integer; width 1.5 with 45 characters gives 1.5
          // * 42 / 3 = 21, plus 0.5 truncated back to 21.
          int unit = (int) (width * lenX / 3 + 0.5);
          PrinterHelper.PrintQR(PrinterHelper.BARCODE, "" + px,
            "" + py, "2", "" + unit, text);

        }
      }
      //打印标签
      PrinterHelper.Form();
      PrinterHelper.Print();
      JSONObject result = new JSONObject();
      result.put("code", 0);
      result.put("msg", "发送成功");
      // Code 0 means the commands were issued; the printer status is not checked before this
      // report.
      uniJSCallback.invoke(result);
      return;
    } catch (Exception e) {
      Log.d("===>>err", e.toString());
      Toast.makeText(BleManager.getInstance().getContext(), "报错!", Toast.LENGTH_LONG).show();
      e.printStackTrace();
    }

  }

  /**
   * Built with the no-argument Handler, so it runs on the looper of the thread that created this
   * module; the workers post here so the callback and toast run on that thread.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      JSONObject result = new JSONObject();
      // Success is decided by PrinterHelper.IsOpened() at handling time, not by msg.what, which is
      // only passed through as openBT (for example, -1 from connectFailed).
      if (PrinterHelper.IsOpened()) {
        result.put("code", 0);
        result.put("mac", mMac);
        result.put("openBT", msg.what);
        result.put("msg", "蓝牙连接成功");
        Toast.makeText(BleManager.getInstance().getContext(), "蓝牙连接成功!", Toast.LENGTH_LONG).show();
      } else {
        result.put("openBT", msg.what);
        result.put("code", 1);
        result.put("mac", mMac);
        result.put("msg", "蓝牙连接失败");
        Toast.makeText(BleManager.getInstance().getContext(), "蓝牙连接失败!" + msg.what, Toast.LENGTH_LONG).show();
      }
      UniJSCallback uniJSCallback = (UniJSCallback) msg.obj;
      if (uniJSCallback != null) {
        uniJSCallback.invoke(result);
      }

    }
  };

  public void sendData(byte[] data) {
  }

  /**
   * Shared by the two string writers; it has no pause between packets and reports code 0 once the
   * last packet is written, or code 5 on a failure.
   */
  private void writeData(byte[] data, UniJSCallback uniJSCallback, String serviceUuid, String charUuid) {
    BleManager.getInstance().write(mConnectBleDevice, serviceUuid, charUuid, data, true, true, 0, new BleWriteCallback() {
      @Override
      public void onWriteSuccess(int current, int total, byte[] justWrite) {
        if (current == total) {
          JSONObject result = new JSONObject();
          result.put("code", 0);
          result.put("msg", "发送成功");
          uniJSCallback.invoke(result);
        }
      }

      @Override
      public void onWriteFailure(BleException exception) {
        JSONObject result = new JSONObject();
        result.put("code", 5);
        result.put("msg", "蓝牙打印数据发送失败");
        uniJSCallback.invoke(result);
      }
    });
  }

  @UniJSMethod(uiThread = true)
  public void disconnect(UniJSCallback uniJSCallback) {

    try {
      PrinterHelper.portClose();
    } catch (Exception e) {
      e.printStackTrace();
    }
    BleManager.getInstance().disconnectAllDevice();
    BleManager.getInstance().destroy();
    if (uniJSCallback != null) {
      uniJSCallback.invoke(1);
    }

    // connect close
    if (thread != null) {
      // The field is cleared before interrupting, so a later connect can store a new worker;
      // closing the socket below is what makes a blocking connect() throw, and the worker then
      // reports -1 through connectFailed.
      Thread worker = thread;
      thread = null;
      worker.interrupt();
    }
    if (mBluetoothSocket != null) {
      try {
        mBluetoothSocket.close();
        mBluetoothSocket = null;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (mRemoteDevice != null) {
      mRemoteDevice = null;
    }
  }

}
