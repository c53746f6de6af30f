package com.dorvinix.printerlib;

/**
 * 打印机相关的枚举定义
 */
public class VAR {

	/** 打印机类型 */
	public enum PrinterType {
		/** 热敏打印机 */
		PT_THERMAL,
		/** 9针式打印机 */
		PT_DOT9,
		/** 24针式打印机 */
		PT_DOT24,
		/** 其他打印机（类型码4、5），没有对应的图片编码 */
		PT_OTHER
	}

	/** 打印机连接类型 */
	public enum TransType {
		/** Wi-Fi（TCP） */
		TRANS_WIFI,
		/** USB */
		TRANS_USB
	}
}
