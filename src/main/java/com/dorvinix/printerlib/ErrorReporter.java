package com.dorvinix.printerlib;

import com.dorvinix.printerlib.util.LogUtil;

/**
 * 错误码记录：保存最后一次上报的错误码，两种打印机的 getLastErrorCode 都从这里读取
 */
public class ErrorReporter {

	private static volatile int lastErrorCode = 0;

	/**
	 * 上报错误码
	 * 
	 * @param errorCode
	 *            错误码，例如 16385 图片解码失败，16386 不是文件，16387 图片编码失败
	 */
	public static void report(int errorCode) {
		lastErrorCode = errorCode;
		LogUtil.debug("ErrorReporter", "error code: " + errorCode);
	}

	/**
	 * 记录错误信息
	 * 
	 * @param message
	 *            错误信息
	 */
	public static void setErrorMessage(String message) {
		LogUtil.info("ErrorReporter", message);
	}

	/**
	 * 获取最后一次的错误码
	 * 
	 * @return 错误码，没有错误时为0
	 */
	public static int getLastErrorCode() {
		return lastErrorCode;
	}
}
