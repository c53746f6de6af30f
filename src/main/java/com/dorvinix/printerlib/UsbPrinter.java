package com.dorvinix.printerlib;

import android.content.Context;

import com.dorvinix.printerlib.VAR.PrinterType;
import com.dorvinix.printerlib.VAR.TransType;
import com.dorvinix.printerlib.html.HtmlPrinter;
import com.dorvinix.printerlib.html.JsonPrintEncoder;
import com.dorvinix.printerlib.image.ImageCommand;
import com.dorvinix.printerlib.usb.UsbPort;
import com.dorvinix.printerlib.util.BitmapEncoder;
import com.dorvinix.printerlib.util.LogUtil;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 打印机接口，使用流程如下： UsbPrinter实例化-->打开-->发送-->关闭 发送过程又分为：开始发送-->反复发送-->结束发送
 *
 */
public class UsbPrinter {

	/** 每包数据最大长度 */
	private final static int CHUNK_SIZE = 512;
	/** 默认参数值 */
	private final static int DEFAULT_FLAG = 0;
	/** 打印机操作实现类 */
	private ImageCommand printerImpl = null;
	/** 打印机默认类型 */
	private PrinterType printerType = PrinterType.PT_THERMAL;
	private UsbPort usbTransport;
	
	private boolean opened = false;
	/**传入的context*/
	private Context context;
	/**
	 * USB构造函数
	 * @param context
	 */
	public UsbPrinter(Context context) {
		this.context = context;
		// USB has no address. The port is attached in open(), before printerImpl.open, so nothing
		// can be sent before open.
		printerImpl = new ImageCommand(TransType.TRANS_USB, null);
		usbTransport = new UsbPort();
		usbTransport.setContext(context);
		// The vendor id is fixed at 7072. The product id reuses DEFAULT_FLAG, so it is 0.
		usbTransport.setVendorId(7072);
		usbTransport.setProductId(DEFAULT_FLAG);
	}

	/**
	 * 将指定的JSON字符串转化成打印数据
	 * 
	 * @param json
	 *            JSON字符串
	 * @return 打印数据
	 * @throws JSONException
	 *             JSON字符串格式错误
	 */
	public static byte[] JSON2PrintData(String json) throws JSONException, IOException {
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
	 * 打开打印机并获取打印机类型
	 * 
	 * @param usbIndex usb设备索引
	 * @param isBlock 是否使用阻塞方式获取打印机类型
	 * @return true表示打开成功；false表示打开失败
	 */
	public boolean open(int usbIndex, boolean isBlock) {
		// The index and port are set on every open, before printerImpl.open, so a reopen can pick
		// a different device.
		usbTransport.setDeviceIndex(usbIndex);
		printerImpl.setUsbPort(usbTransport);
		boolean result = printerImpl.open(isBlock);
		if (result) {
			int type;
			if(isBlock)
			{
				type = printerImpl.readPrinterTypeBlocking();
			}
			else 
			{
				type = printerImpl.readPrinterType();
			}
			
			// Codes 0 to 2 are used as ordinals, and 4 maps to PT_OTHER. Unlike
			// RemotePrinter, 5 is rejected here, as are 3 and negatives.
			if (type >= 0 && type <= 2||type==4) {
				printerType = type == 4 ?
						PrinterType.PT_OTHER : PrinterType.values()[type];
				BitmapEncoder.printerTypeKnown = true;
				LogUtil.info("-----Remote--open", "获取类型成功");
			} else {
				result = false;
				// The connection is closed again so that a false return does not leave it open
				// after an unknown type.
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
				// The third argument is DEFAULT_FLAG, which is 0. The result is -1 when srcBuf is
				// null.
				result = printerImpl.sendData(srcBuf, CHUNK_SIZE, DEFAULT_FLAG);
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
	 * 获取USB打印机状态信息
	 * @param timeOut 超时时间
	 * @return 无错误：打印机状态信息的byte[]；错误：null
	 */
	public byte[] getUsbPrinterStatus(int timeOut) {
		byte[] data = null;
		if (printerImpl != null) {
			// The status bytes are returned as read, without decoding through
			// PrinterPacketUtil.parseStatus.
			data = printerImpl.getUsbStatus(timeOut);
		}

		return data;
	}

	/**
	 * 获取当前连接状态
	 * 
	 * @return true表示已连接; false表示未连接
	 */
	public boolean isConnected() {
		// No null check is needed, because printerImpl is set in the constructor and never cleared
		// in this class.
		return printerImpl.isConnected();
	}

	/**
	 * 获取最后一次的错误码
	 * 
	 * @return 错误码
	 */
	public int getLastErrorCode() {
		return ErrorReporter.getLastErrorCode();
	}
}
