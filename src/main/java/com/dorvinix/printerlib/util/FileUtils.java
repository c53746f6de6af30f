package com.dorvinix.printerlib.util;

import java.io.File;

/** 文件工具 */
public class FileUtils {

	/**
	 * 判断路径是否为已存在的普通文件
	 * 
	 * @param path
	 *            文件路径
	 * @return true表示是文件；路径为null、不存在或是目录时为false
	 */
	public static boolean isFile(String path) {
		return path != null && new File(path).isFile();
	}
}
