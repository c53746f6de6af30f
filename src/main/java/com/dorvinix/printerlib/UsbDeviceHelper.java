package com.dorvinix.printerlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * USB设备访问辅助类。
 * 传输方法的返回码：-2没有设备，-3打开设备失败，-4占用接口失败，-5没有该接口，-6没有该端口
 */
public class UsbDeviceHelper {
    protected static final String ACTION_USB_PERMISSION = "com.dorvinix.android.USB_PERMISSION";
    UsbDevice device = null;
    UsbDeviceConnection connection = null;
    UsbManager usbManager;

    //all of states
    boolean permissionGranted = false;
    boolean initialized = false;

    Context context;

    /**
     * This takes the first attached device whose vendor id matches; productId is never compared.
     * If nothing matches, device stays null and every transfer returns -2.
     */
    protected UsbDeviceHelper(Context context, int vendorId, int productId) {
        this.context = context;
        //get UsbManager at start
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if (usbDevice.getVendorId() == vendorId) {
                //found you
                this.device = usbDevice;
                //now request permission
                requestPermission();
                break;
            }
        }
    }

    public int controlTransfer(int requestType, int request, int value, int index,
                               byte[] buffer, int start, int length) {
        if (device == null) {
            return -2;
        }

        // The connection is opened once and then reused. Interface 0 is claimed only on that first
        // open; a failed claim closes it again, so the next call retries.
        if (connection == null) {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                return -3;
            }
            if (connection.claimInterface(device.getInterface(0), true) == false) {
                connection.close();
                connection = null;
                return -4;
            }
        }

        return connection.controlTransfer(requestType, request, value, index, buffer, start, length);
    }

    /**
     * 从接口的输入端点读取数据，超时时间固定为10000ms
     *
     * @param interfaceIndex 接口索引
     * @param buffer         数据
     * @param length         读取长度
     * @param timeout        未使用
     * @return 读取的长度或错误码
     */
    protected int bulkReadIn(int interfaceIndex, byte[] buffer, int length, int timeout) {

        if (device == null) {
            return -2;
        }

        // Only the call that opens the connection claims an interface, and it uses its own index.
        // Later calls reuse the connection without claiming; a failed claim closes it again.
        if (connection == null) {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                return -3;
            }
            if (!connection.claimInterface(device.getInterface(interfaceIndex), true)) {
                connection.close();
                connection = null;
                return -4;
            }
        }

        UsbInterface usbInterface = device.getInterface(interfaceIndex);
        if (usbInterface == null) {
            return -5;
        }
        // 取最后一个输入端点
        UsbEndpoint inEndpoint = null;
        // The loop does not break, so with several IN endpoints the last one is used.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = usbInterface.getEndpoint(i);
            }
        }
        if (inEndpoint == null) {
            return -6;
        }

        return connection.bulkTransfer(inEndpoint, buffer, length, 10000);
    }

    /**
     * 从指定端点读取数据
     *
     * @param interfaceIndex 接口索引
     * @param endPointIndex  端点索引
     * @param buffer         数据
     * @param count          读取长度
     * @param timeout        超时时间
     * @return 读取的长度或错误码
     */
    protected int bulkRead(int interfaceIndex, int endPointIndex, byte[] buffer, int count, int timeout) {

        if (device == null) {
            return -2;
        }

        if (connection == null) {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                return -3;
            }
            if (!connection.claimInterface(device.getInterface(interfaceIndex), true)) {
                connection.close();
                connection = null;
                return -4;
            }
        }

        UsbInterface usbInterface = device.getInterface(interfaceIndex);
        if (usbInterface == null) {
            return -5;
        }
        // The endpoint's direction is not checked here, and bulkTransfer follows the endpoint's
        // direction. The caller must therefore pass the index of an IN endpoint.
        UsbEndpoint inEndpoint = usbInterface.getEndpoint(endPointIndex);

        if (inEndpoint == null) {
            return -6;
        }

        return connection.bulkTransfer(inEndpoint, buffer, count, timeout);
    }

    /**
     * 向接口的输出端点写入数据
     *
     * @param interfaceIndex 接口索引
     * @param buffer         数据
     * @param length         写入长度
     * @param timeOut        超时时间
     * @return 写入的长度或错误码
     */
    protected int bulkWrite(int interfaceIndex, byte[] buffer, int length, int timeOut) {

        if (device == null) {
            return -2;
        }

        if (connection == null) {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                return -3;
            }
            if (!connection.claimInterface(device.getInterface(interfaceIndex), true)) {
                connection.close();
                connection = null;
                return -4;
            }
        }

        UsbInterface usbInterface = device.getInterface(interfaceIndex);
        if (usbInterface == null) {
            return -5;
        }
        // 取最后一个输出端点
        UsbEndpoint outEndpoint = null;
        // The loop does not break, so with several OUT endpoints the last one is used.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = usbInterface.getEndpoint(i);
            }
        }
        if (outEndpoint == null) {
            return -6;
        }

        return connection.bulkTransfer(outEndpoint, buffer, length,
                timeOut);
    }

    /**
     * Both usbManager and device are cleared. After close, every transfer returns -2 and the
     * permission checks return false, so the helper cannot be reopened.
     */
    protected void close() {
        //release all references
        usbManager = null;
        device = null;
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    // usb权限申请调用完成之后，需要等待权限回调处理
    protected boolean waitForPermission(int time) {
        if (device == null) {
            return false;
        }

        // This polls once per iteration with a sleep of at least 1 ms, so time acts as a lower
        // bound in milliseconds. For example, 3000 waits at least 3 s when permission never
        // arrives. An interrupt ends the wait with false and keeps the thread's interrupt status.
        for (; time > 0; time--) {
            if (usbManager.hasPermission(device)) {
                return true;
            }
            try {
                //最小延时时间
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return false;
    }

    protected boolean hasUsbPermission() {
        if (device == null) {
            return false;
        }
        if (usbManager.hasPermission(device) == false) return false;
        return true;
    }

    /**
     * The flags are set only when permission already exists. After an asynchronous request they
     * stay false, so callers must poll with waitForPermission or hasUsbPermission.
     */
    protected void requestPermission() {
        //before requesting, make sure that device is obtained!

        if (device == null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        // Android 12 and up need a mutability flag. Immutable is enough: permission is polled
        // with hasPermission, and nothing reads the extras the system would add to the broadcast.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

        if (usbManager.hasPermission(device)) {
            permissionGranted = true;
            initialized = true;
        } else {
            usbManager.requestPermission(device, permissionIntent);
        }
    }
}
