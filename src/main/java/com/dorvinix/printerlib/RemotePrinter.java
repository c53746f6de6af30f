/*
 * Drives one printer over a transport type and address fixed at construction, forwarding open,
 * send, receive, status and close calls to an ImageCommand implementation picked by printer type.
 * open connects and then reads the printer's type code, maps it to a PrinterType and marks the
 * type as known in BitmapEncoder; an unusable code closes the connection and records an error
 * message. Content goes out as startSendData, then repeated sendData calls, then finishSendData.
 * Static helpers turn bitmaps, image files, JSON and HTML into print data, and start or cancel a
 * local-network search for Wi-Fi printers.
 */
package com.dorvinix.printerlib;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.VAR.PrinterType;
import com.dorvinix.printerlib.VAR.TransType;
import com.dorvinix.printerlib.html.HtmlPrinter;
import com.dorvinix.printerlib.html.JsonPrintEncoder;
import com.dorvinix.printerlib.image.AltImage;
import com.dorvinix.printerlib.image.CompressedImage;
import com.dorvinix.printerlib.image.ImageCommand;
import com.dorvinix.printerlib.image.RasterImage;
import com.dorvinix.printerlib.util.BitmapEncoder;
import com.dorvinix.printerlib.util.LogUtil;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil.RefleshHandler;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 打印机接口，使用流程如下： RemotePrinter实例化-->打开-->发送-->关闭 发送过程又分为：开始发送-->反复发送-->结束发送
 * 
 */
public class RemotePrinter {

	/** 每包数据最大长度 */
	private final static int CHUNK_SIZE = 512;
	/** 数据包地址偏移量 */
	private final static int OFFSET = 0;
	/** 打印机操作实现类 */
	private ImageCommand printerImpl = null;
	/** 打印机默认类型 */
	private PrinterType printerType = PrinterType.PT_THERMAL;
	/** 连接设备网络连接类型 */
	private TransType transType;
	/** 连接设备地址 */
	private String address;

	/**
	 * 实例化
	 * 
	 * @param transType
	 *            打印机连接的类型
	 * @param address
	 *            打印机的IP:端口 或 IP。例如："192.168.0.116:9100"，"192.168.0.116"
	 */
	public RemotePrinter(TransType transType, String address) {

		// transType and address must be set before selectPrinterType, which passes them to the new
		// implementation. With the default PT_THERMAL, printerImpl is a CompressedImage once
		// construction finishes.
		this.transType = transType;
		this.address = address;
		selectPrinterType(printerType);

	}

	/**
	 * 创建打印机实例
	 * 
	 * @param printerType
	 *            打印机类型
	 * @return 打印机实例；类型不支持时为null
	 */
	private ImageCommand createPrinter(PrinterType printerType) {
		ImageCommand command = null;
		switch (printerType) {
		case PT_THERMAL:
			command = new CompressedImage(transType, address);
			break;
		case PT_DOT9:
			command = new AltImage(transType, address);
			break;
		case PT_DOT24:
			command = new RasterImage(transType, address);
			break;
		default:
			break;
		}
		return command;
	}

	/**
	 * 将指定的位图转化成数据
	 * 
	 * @param printerType
	 *            打印机类型
	 * @param bitmap
	 *            位图
	 * @return 打印数据
	 */
	public static byte[] ConvertImage(PrinterType printerType, Bitmap bitmap) {
		// Returns null when the type has no image command, such as PT_OTHER. Otherwise the command
		// is used only for convertBitmap.
		byte[] data = null;
		ImageCommand command = createDefaultPrinter(printerType);
		if (command != null) {
			data = command.convertBitmap(bitmap);
		}
		return data;
	}

	/**
	 * 将指定的图片转化成数据
	 * 
	 * @param printerType
	 *            打印机类型
	 * @param filePath
	 *            图片路径
	 * @return 打印数据
	 */
	public static byte[] ConvertImage(PrinterType printerType, String filePath) {
		byte[] data = null;
		ImageCommand command = createDefaultPrinter(printerType);
		if (command != null) {
			data = command.convertImageFile(filePath);
		}
		return data;
	}

	/**
	 * 将指定的JSON字符串转化成打印数据
	 * 
	 * @param json
	 *            JSON字符串
	 * @return 打印数据
	 * @throws JSONException
	 *             JSON字符串格式错
	 * @throws IOException 
	 *             输入输出错误
	 */
	public static byte[] JSON2PrintData(String json) throws JSONException, IOException {
		// Uses the shared encoder instance and no state of any RemotePrinter, so it needs no open
		// printer.
		JsonPrintEncoder encoder = JsonPrintEncoder.getInstance();
		return encoder.buildPrintData(json);
	}

	/**
	 * 将指定的HTML转化成打印数据
	 * 
	 * @param html
	 *            HTML字符串
	 * @return 打印数据
	 * @throws IOException
	 *             输入输出错误
	 * @throws XmlPullParserException
	 *             Html格式错误
	 */
	public static byte[] html2PrintData(String html) throws XmlPullParserException, IOException {
		HtmlPrinter htmlPrinter = HtmlPrinter.getInstance();
		return htmlPrinter.convertHtml(html);
	}

	/**
	 * 释放打印机实例
	 */
	private void releasePrinter() {
		// Only drops the reference; it does not call close on the implementation.
		printerImpl = null;
	}

	/**
	 * 选择操作默认打印机类型，默认使用目前打印机对象
	 * 
	 * @param printerType
	 *            打印机类型
	 * @return true表示设置成功；false表示设置失败
	 */
	private boolean selectPrinterType(PrinterType printerType) {

		boolean result = true;

		// An implementation is replaced only when it is not already of the class that matches the
		// type, so repeated calls keep the existing object and its connection.
		this.printerType = printerType;

		switch (printerType) {
		case PT_THERMAL:
			if (!(printerImpl instanceof CompressedImage)) {
				printerImpl = null;
				printerImpl = new CompressedImage(transType, address);
			}
			break;
		case PT_DOT9:
			if (!(printerImpl instanceof AltImage)) {
				printerImpl = null;
				printerImpl = new AltImage(transType, address);
			} else {
				result = false;
			}
			break;
		case PT_DOT24:
			if (!(printerImpl instanceof RasterImage)) {
				printerImpl = null;
				printerImpl = new RasterImage(transType, address);
			}
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	// ===============设备相关=====================

	/**
	 * 创建默认打印机
	 * 
	 * @param printerType
	 *            打印机类型
	 * @return 默认打印机
	 */
	private static ImageCommand createDefaultPrinter(PrinterType printerType) {
		ImageCommand command = null;
		// The fixed Wi-Fi transport and address only satisfy the constructors; the callers, the
		// ConvertImage methods, use the result only to convert images.
		String address = "192.168.43.250:9100";
		TransType transType = TransType.TRANS_WIFI;

		switch (printerType) {
		case PT_THERMAL:
			command = new CompressedImage(transType, address);
			break;
		case PT_DOT9:
			command = new AltImage(transType, address);
			break;
		case PT_DOT24:
			command = new RasterImage(transType, address);
			break;
		default:
			break;
		}

		return command;
	}

	/**
	 * 打开打印机并获取打印机类型
	 * 
	 * @param isBlock 是否使用阻塞方式获取打印机类型
	 * @return true表示打开成功；false表示打开失败
	 */
	public boolean open(boolean isBlock) {
		// Relies on printerImpl set by the constructor; finalize clears it.
		boolean result = printerImpl.open(isBlock);
		if (result) {
			int type;
			// The same isBlock flag chooses between blocking and non-blocking reads of the type
			// code.
			if(isBlock)
			{
				type = printerImpl.readPrinterTypeBlocking();
			}
			else 
			{
				type = printerImpl.readPrinterType();
			}
			
			// Codes 0 to 2 map straight to the enum ordinal, and both 4 and 5 map to PT_OTHER.
			// Code 3, negatives and anything above 5 count as failure.
			if ((type >= 0 && type <= 2) || type == 4 || type == 5) {
				if(type == 4 || type == 5){
					printerType = PrinterType.PT_OTHER;
				}else{
					// Depends on the declaration order of PrinterType. Only the reported type
					// changes here; printerImpl stays the instance chosen at construction.
					printerType = PrinterType.values()[type];
				}
				
				// A static flag shared by every printer instance; nothing in this class clears it.
				BitmapEncoder.printerTypeKnown = true;
				LogUtil.info("-----Remote--open", "获取类型成功");
			} else {
				// A rejected type closes the connection that open just made, so a false result
				// leaves nothing open.
				result = false;
				printerImpl.close();
				LogUtil.info("----Remote--open", "获取类型失败");
				ErrorReporter.setErrorMessage("获取打印机类型失败");
			}
		}
		return result;
	}

	/**
	 * 检查当前打印机类型
	 * 
	 * @return 当前打印机类型
	 */
	public PrinterType getPrinterType() {
		return printerType;
	}

	/**
	 * 接收数据
	 * 
	 * @param recvBuf
	 *            接受数据的buffer
	 * @return 接收结果
	 */
	public int recvData(byte[] recvBuf) {
		return printerImpl.recvData(recvBuf);
	}

	/**
	 * 关闭打印机
	 * 
	 * @return true表示关闭成功；false表示关闭失败
	 */
	public boolean close() {

		boolean result = false;

		if (printerImpl != null) {
			result = printerImpl.close();
		}

		return result;
	}

	/**
	 * 清空打印机缓存
	 * 
	 * @return true表示执行成功；false表示执行失败
	 */
	public boolean cleanPrinterCache() {
		boolean result = false;
		if (printerImpl != null) {
			result = printerImpl.cleanCache();
		}
		return result;
	}

	/**
	 * 获取当前连接打印机型号信息
	 * 
	 * @return 打印机型号名称
	 */
	public String getPrinterModel() {
		return printerImpl.getPrinterModel();
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the implementation reference before the superclass finalization runs.
		releasePrinter();
		super.finalize();
	}

	/**
	 * 发送数据，用于内容发送，多次调用此方法
	 * 
	 * @param srcBuf
	 *            待发送的数据缓存
	 * @return 成功：发送结果；打印机未实例化或传入的buffer为空：-1
	 */
	public int sendData(byte[] srcBuf) {
		int result = -1;
		if (printerImpl != null) {
			if (srcBuf != null) {
				// The 512-byte chunk limit and offset 0 are passed through to the implementation.
				// A null buffer returns -1 without reaching the printer.
				result = printerImpl.sendData(srcBuf, CHUNK_SIZE, OFFSET);
			}
		}
		return result;
	}

	/**
	 * 开始发送数据，此方法后多次调用sendData()“发送数据”
	 * 
	 * @return true表示执行成功；false表示执行失败
	 */
	public boolean startSendData() {
		boolean result = false;
		if (printerImpl != null) {
			// Must come before the sendData calls, with finishSendData after them.
			result = printerImpl.startSend();
		}
		return result;
	}

	/**
	 * 继续发送数据
	 * 
	 * @return true表示执行成功；false表示执行失败
	 */
	public boolean continueSendData() {
		boolean result = false;
		if (printerImpl != null) {
			result = printerImpl.continueSend();
		}
		return result;
	}

	/**
	 * 停止数据发送
	 * 
	 * @return true表示执行成功；false表示执行失败
	 */
	public boolean finishSendData() {
		boolean result = false;
		if (printerImpl != null) {
			result = printerImpl.finishSend();
		}
		return result;
	}

	/**
	 * 获取打印机状态信息
	 * 
	 * @return 无错误：打印机状态信息；错误：null
	 */
	public PrinterStatusInfo getPrinterStatus() {
		byte[] data;
		PrinterStatusInfo statusInfo;
		if (printerImpl != null) {
			data = printerImpl.readStatus();
		} else {
			return null;
		}

		if (data == null) {
			return null;
		}

		// Only the first byte of the returned status is decoded.
		statusInfo = PrinterPacketUtil.parseStatus(data[0]);

		return statusInfo;
	}

	/**
	 * 获取当前连接状态
	 * 
	 * @return true表示已连接; false表示未连接
	 */
	public boolean isConnected() {
		// Returns false when no implementation exists, instead of failing.
		return printerImpl != null && printerImpl.isConnected();
	}

	/**
	 * 取消搜索同一个局域网中Wi-Fi打印机IP地址
	 */
	public static void cancelGetWifiPrinterIP() {
		WifiPrinterIPUtil.getInstance().cancelSearch();
	}

	/**
	 * 搜索同一个局域网中Wi-Fi打印机IP地址
	 * 
	 * @param searchTime 查询IP地址的时间
	 * @param handler 回调函数
	 */
	public static void getWifiPrinterIP(int searchTime, RefleshHandler handler) {
		// Uses the shared search utility, so cancelGetWifiPrinterIP stops the same search.
		WifiPrinterIPUtil.getInstance().search(searchTime, handler);
	}

	/**
	 * 获取最后一次的错误码
	 * 
	 * @return 错误码
	 */
	public int getLastErrorCode() {
		// ErrorReporter is accessed statically, so the code may come from another printer
		// instance, not just this one.
		return ErrorReporter.getLastErrorCode();
	}
}
