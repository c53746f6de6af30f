package com.dorvinix.printerlib.util;

import java.nio.charset.Charset;

/** 字节数组工具 */
public class ByteArrayUtils {

	/** 打印机的中文代码页 */
	private static final Charset PRINTER_CHARSET = Charset.forName("GB2312");

	/**
	 * 合并两个字节数组
	 * 
	 * @param first
	 *            前一部分，可为null
	 * @param second
	 *            后一部分，可为null
	 * @return 新数组：first 后接 second；两者都为null时为null
	 */
	public static byte[] twoToOne(byte[] first, byte[] second) {
		if (first == null) {
			return second == null ? null : second.clone();
		}
		if (second == null) {
			return first.clone();
		}
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * 将文本转换为打印机代码页（GB2312）的字节
	 * 
	 * @param text
	 *            文本
	 * @return 字节数据
	 */
	public static byte[] stringToByte(String text) {
		return text.getBytes(PRINTER_CHARSET);
	}
}
