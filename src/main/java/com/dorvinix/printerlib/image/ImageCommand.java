/*
 * Connects to a printer over TCP or USB and runs one request-and-reply exchange per command. open
 * must succeed first. It resets the packet counter, and every request and data chunk then draws a
 * number from it, so parseReceivePacket can match each reply to its request. exchange writes one
 * packet, reads until the length named in the reply header has arrived, parses the reply and
 * accepts it only with result 17; on any failure it reports one of the ERROR_ codes and yields
 * null. Turning images into printable bytes is left to subclasses through encode and encodeFile.
 */
package com.dorvinix.printerlib.image;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.ErrorReporter;
import com.dorvinix.printerlib.PrinterPacketUtil;
import com.dorvinix.printerlib.ReceivePackageInfo;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.usb.UsbPort;
import com.dorvinix.printerlib.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 打印机操作：图片编码（由子类实现）及与打印机的连接、收发。
 * 每个请求按 PrinterPacketUtil 的格式组包并带递增的包序号，打印机的应答用 parseReceivePacket 校验，结果17表示接受。
 */
public class ImageCommand {

	/** 请求包类型（buildPacketWithType）；打印数据用 buildPacket，类型为0x17 */
	public static final int PACKET_PRINTER_TYPE = 0x10;
	/**
	 * These request types go out with an empty body through request(). The replies to
	 * PRINTER_TYPE, STATUS and MODEL are read for their content data; the send and cache requests
	 * only need to be accepted.
	 */
	public static final int PACKET_STATUS = 0x11;
	public static final int PACKET_MODEL = 0x12;
	public static final int PACKET_START_SEND = 0x13;
	public static final int PACKET_CONTINUE_SEND = 0x14;
	public static final int PACKET_FINISH_SEND = 0x15;
	public static final int PACKET_CLEAN_CACHE = 0x16;

	/** 错误码：连接失败或未连接 */
	public static final int ERROR_CONNECT = 16388;
	/** 错误码：发送失败 */
	public static final int ERROR_SEND = 16389;
	/** 错误码：没有收到合法的应答 */
	public static final int ERROR_RECEIVE = 16390;
	/** 错误码：打印机拒绝了请求 */
	public static final int ERROR_REFUSED = 16391;

	/** 打印机默认端口 */
	private static final int DEFAULT_PORT = 9100;
	/** 非阻塞方式等待连接和应答的时间（ms） */
	private static final int SHORT_WAIT = 3000;
	/** 应答包的结果码：接受 */
	private static final int RESULT_ACCEPTED = 17;

	/** 最近一次编码的数据，失败时为null */
	protected byte[] data = null;

	private final VAR.TransType transType;
	private final String address;
	/**
	 * open sets socket, input and output together, and only after a TCP connect has succeeded;
	 * close clears all three together. A non-null socket therefore always comes with its streams.
	 */
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private UsbPort usbPort;
	/**
	 * On USB, isConnected reads only this flag. It is set from UsbPort.open inside open and
	 * cleared by close.
	 */
	private boolean usbOpened = false;
	/**
	 * Number for the next packet, 0 to 255. open resets it to 0 and nextPacketNum advances it.
	 */
	private int packetNum = 0;

	/**
	 * @param transType
	 *            连接类型
	 * @param address
	 *            Wi-Fi打印机的 IP:端口 或 IP（默认端口9100）；USB时不用
	 */
	public ImageCommand(VAR.TransType transType, String address) {
		this.transType = transType;
		this.address = address;
	}

	/** 将 Bitmap 编码为打印数据，由子类实现 */
	public byte[] encode(Bitmap bm) {
		return null;
	}

	/** 将 图片文件 编码为打印数据，由子类实现 */
	public byte[] encodeFile(String fileName) {
		return null;
	}

	public byte[] convertBitmap(Bitmap bitmap) {
		return encode(bitmap);
	}

	public byte[] convertImageFile(String filePath) {
		return encodeFile(filePath);
	}

	public void setUsbPort(UsbPort usbPort) {
		this.usbPort = usbPort;
	}

	/**
	 * 连接打印机
	 * 
	 * @param isBlock
	 *            阻塞方式：Wi-Fi不限连接时间，USB等待用户授权
	 * @return true表示连接成功
	 */
	public boolean open(boolean isBlock) {
		// Closing first drops any earlier socket or USB device, so a second open does not keep the
		// first link, and packet numbers start again from 0 on the new link.
		close();
		packetNum = 0;
		if (transType == VAR.TransType.TRANS_USB) {
			// USB counts as open only when a port was set with setUsbPort and its open succeeds.
			// Without a port the flag stays false and ERROR_CONNECT is reported below.
			usbOpened = usbPort != null && usbPort.open(isBlock);
		} else {
			// The last colon splits host from port. "printer:9200" connects to host printer on
			// port 9200, while an address with no colon uses 9100.
			int colon = address.lastIndexOf(':');
			String host = colon < 0 ? address : address.substring(0, colon);
			Socket s = new Socket();
			try {
				// A non-numeric port makes parseInt throw NumberFormatException. It is caught
				// below as a RuntimeException, so it ends as a failed connect and not a crash.
				int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
				// A timeout of 0 makes the blocking connect wait without limit; otherwise connect
				// gives up after 3 s.
				s.connect(new InetSocketAddress(host, port), isBlock ? 0 : SHORT_WAIT);
				input = s.getInputStream();
				output = s.getOutputStream();
				socket = s;
			} catch (IOException | RuntimeException e) {
				LogUtil.info("ImageCommand", "open " + address + ": " + e);
			}
		}
		if (!isConnected()) {
			ErrorReporter.report(ERROR_CONNECT);
			return false;
		}
		return true;
	}

	/** 读取打印机类型码（0到5），等待较短时间；失败时为-1 */
	public int readPrinterType() {
		return readPrinterType(SHORT_WAIT);
	}

	/** 读取打印机类型码（0到5），一直等到应答；失败时为-1 */
	public int readPrinterTypeBlocking() {
		return readPrinterType(0);
	}

	/**
	 * The type code is the first byte of the reply's content, and any failed exchange gives -1.
	 */
	private int readPrinterType(int timeOut) {
		byte[] content = requestContent(PACKET_PRINTER_TYPE, timeOut);
		return content == null ? -1 : content[0];
	}

	public boolean startSend() {
		return request(PACKET_START_SEND, SHORT_WAIT) != null;
	}

	public boolean continueSend() {
		return request(PACKET_CONTINUE_SEND, SHORT_WAIT) != null;
	}

	public boolean finishSend() {
		return request(PACKET_FINISH_SEND, SHORT_WAIT) != null;
	}

	public boolean cleanCache() {
		return request(PACKET_CLEAN_CACHE, SHORT_WAIT) != null;
	}

	/**
	 * 发送打印数据：从offset起，每包最多chunkSize字节，每包都等待打印机接受
	 * 
	 * @return 发送的字节数；失败时为-1
	 */
	public int sendData(byte[] buf, int chunkSize, int offset) {
		int sent = 0;
		// Chunks go out one after another, and each must be accepted before the next is sent. For
		// example, 1000 bytes with chunkSize 400 from offset 0 go as 400, 400 and 200 and return
		// 1000. A refused or missing reply stops the loop at once with -1, even after earlier
		// chunks were sent.
		for (int pos = offset; pos < buf.length; pos += chunkSize) {
			byte[] chunk = Arrays.copyOfRange(buf, pos, Math.min(pos + chunkSize, buf.length));
			int num = nextPacketNum();
			if (exchange(PrinterPacketUtil.buildPacket(chunk, num), num, SHORT_WAIT) == null) {
				return -1;
			}
			sent += chunk.length;
		}
		return sent;
	}

	/** 读取状态字节，第一个字节可由 PrinterPacketUtil.parseStatus 解析；失败时为null */
	public byte[] readStatus() {
		return requestContent(PACKET_STATUS, SHORT_WAIT);
	}

	/** 在timeOut（ms）内读取USB打印机的状态字节；失败时为null */
	public byte[] getUsbStatus(int timeOut) {
		return requestContent(PACKET_STATUS, timeOut);
	}

	/** 读取打印机型号；失败时为null */
	public String getPrinterModel() {
		byte[] content = requestContent(PACKET_MODEL, SHORT_WAIT);
		// The model name is decoded as GB2312, the same code page ByteArrayUtils uses for text
		// sent to the printer.
		return content == null ? null : new String(content, Charset.forName("GB2312"));
	}

	/**
	 * 接收打印机发来的数据
	 * 
	 * @return 收到的字节数；失败或超时为-1
	 */
	public int recvData(byte[] buf) {
		// Zero bytes and end of stream both map to -1, so callers see a count only when it is
		// positive.
		int n = read(buf, SHORT_WAIT);
		return n > 0 ? n : -1;
	}

	public boolean isConnected() {
		if (transType == VAR.TransType.TRANS_USB) {
			return usbOpened;
		}
		// Socket.isConnected stays true once a connect has succeeded, and isClosed reflects only a
		// local close. A link dropped by the printer therefore shows up only as a failing read or
		// write.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public boolean close() {
		boolean result = true;
		// The USB port is closed even on a TCP instance. The socket fields are cleared even when
		// close throws, so only the return value tells of the failure.
		if (usbPort != null) {
			usbPort.close();
		}
		usbOpened = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				result = false;
			}
			socket = null;
			input = null;
			output = null;
		}
		return result;
	}

	private int nextPacketNum() {
		int num = packetNum;
		// Masking with 0xff wraps the number from 255 back to 0.
		packetNum = (packetNum + 1) & 0xff;
		return num;
	}

	private ReceivePackageInfo request(int packetType, int timeOut) {
		int num = nextPacketNum();
		return exchange(PrinterPacketUtil.buildPacketWithType(new byte[0], num, packetType), num, timeOut);
	}

	/** 发送请求并取应答的内容数据；失败或没有内容时为null */
	private byte[] requestContent(int packetType, int timeOut) {
		ReceivePackageInfo info = request(packetType, timeOut);
		// An accepted reply without content still counts as ERROR_RECEIVE for callers that need
		// data. Null is returned in that case as well as on a failed exchange.
		if (info != null && info.contentData == null) {
			ErrorReporter.report(ERROR_RECEIVE);
		}
		return info == null ? null : info.contentData;
	}

	/**
	 * 发送一个包并读取、校验打印机的应答
	 * 
	 * @return 被接受的应答；失败时为null并上报错误码
	 */
	private ReceivePackageInfo exchange(byte[] packet, int num, int timeOut) {
		if (!write(packet, timeOut)) {
			ErrorReporter.report(ERROR_SEND);
			return null;
		}
		// 应答包：5字节包头（长度在第3、4字节）后跟长度所示的字节
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		// total starts at the 5-byte header size. As soon as five bytes are in, it becomes 5 plus
		// the little-endian length in bytes 3 and 4; for example 0x02 and 0x00 there give a total
		// of 7. Reads repeat until that many bytes have arrived, however the transport splits
		// them.
		int total = 5;
		while (answer.size() < total) {
			int n = read(buf, timeOut);
			if (n <= 0) {
				ErrorReporter.report(ERROR_RECEIVE);
				return null;
			}
			answer.write(buf, 0, n);
			byte[] head = answer.toByteArray();
			if (head.length >= 5) {
				total = 5 + ((head[3] & 0xff) | ((head[4] & 0xff) << 8));
			}
		}
		// Bytes beyond total are cut off before parsing and are not kept for the next exchange.
		ReceivePackageInfo info = PrinterPacketUtil.parseReceivePacket(Arrays.copyOf(answer.toByteArray(), total), num);
		if (info == null) {
			ErrorReporter.report(ERROR_RECEIVE);
			return null;
		}
		// Any result other than 17 is reported as a refusal.
		if (info.result != RESULT_ACCEPTED) {
			ErrorReporter.report(ERROR_REFUSED);
			return null;
		}
		return info;
	}

	private boolean write(byte[] packet, int timeOut) {
		if (!isConnected()) {
			return false;
		}
		if (transType == VAR.TransType.TRANS_USB) {
			// A USB write counts only when the port reports the full packet length. A negative
			// code or a short write fails.
			return usbPort.write(packet, timeOut) == packet.length;
		}
		try {
			output.write(packet);
			output.flush();
			return true;
		} catch (IOException e) {
			LogUtil.info("ImageCommand", "write: " + e);
			return false;
		}
	}

	/** 读取数据，timeOut为0时一直等待；失败或超时返回-1 */
	private int read(byte[] buf, int timeOut) {
		if (!isConnected()) {
			return -1;
		}
		if (transType == VAR.TransType.TRANS_USB) {
			return usbPort.read(buf, timeOut);
		}
		try {
			// The timeout is set before every read. 0 blocks until data arrives; a timeout raises
			// SocketTimeoutException, an IOException, and is returned as -1.
			socket.setSoTimeout(timeOut);
			return input.read(buf);
		} catch (IOException e) {
			LogUtil.info("ImageCommand", "read: " + e);
			return -1;
		}
	}
}
