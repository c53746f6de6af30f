/*
 * Passes library messages to Android's Log at debug or info level, under the caller's tag.
 */
package com.dorvinix.printerlib.util;

import android.util.Log;

/** 日志输出 */
public class LogUtil {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
