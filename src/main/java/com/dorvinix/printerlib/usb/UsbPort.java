/*
 * Keeps the USB parameters given through the setters and wraps a UsbDeviceHelper that each open
 * creates anew. context, vendorId and productId are read when Device is constructed, so they must
 * be set before open; deviceIndex is read on every transfer. Before open, or after close, write
 * and read return -2 without touching any device.
 */
package com.dorvinix.printerlib.usb;

import android.content.Context;

import com.dorvinix.printerlib.UsbDeviceHelper;

/**
 * USB打印机端口：按厂商ID找到设备，经 UsbDeviceHelper 的批量传输收发数据
 */
public class UsbPort {

	/** 阻塞打开时等待USB权限的时间（ms） */
	private static final int PERMISSION_WAIT = 10000;

	private Context context;
	private int vendorId;
	private int productId;
	/** 传输使用的接口索引 */
	private int deviceIndex;
	private Device device;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	/**
	 * 查找设备并申请权限
	 * 
	 * @param isBlock
	 *            是否等待用户授权
	 * @return true表示找到设备且有权限
	 */
	public boolean open(boolean isBlock) {
		// Any earlier device is released first, so at most one helper is held at a time.
		close();
		device = new Device();
		return device.permitted(isBlock);
	}

	/**
	 * 写入数据
	 * 
	 * @return 写入的长度或错误码（负数）
	 */
	public int write(byte[] data, int timeOut) {
		return device == null ? -2 : device.write(data, timeOut);
	}

	/**
	 * 读取数据到buffer
	 * 
	 * @return 读取的长度或错误码（负数）
	 */
	public int read(byte[] buffer, int timeOut) {
		return device == null ? -2 : device.read(buffer, timeOut);
	}

	/** 释放设备连接 */
	public void close() {
		if (device != null) {
			device.release();
			device = null;
		}
	}

	/** UsbDeviceHelper 的方法只对子类开放，由这个子类转交 */
	private class Device extends UsbDeviceHelper {

		/**
		 * As an inner class, Device reads the outer fields at construction. A later setVendorId or
		 * setProductId takes effect only at the next open.
		 */
		Device() {
			super(context, vendorId, productId);
		}

		boolean permitted(boolean isBlock) {
			// Blocking waits up to 10 s for permission; otherwise only the permission already held
			// is checked.
			return isBlock ? waitForPermission(PERMISSION_WAIT) : hasUsbPermission();
		}

		int write(byte[] data, int timeOut) {
			return bulkWrite(deviceIndex, data, data.length, timeOut);
		}

		int read(byte[] buffer, int timeOut) {
			return bulkReadIn(deviceIndex, buffer, buffer.length, timeOut);
		}

		void release() {
			close();
		}
	}
}
