/*
 * Each method passes its argument unchanged to the matching PrintCommand builder and returns those
 * bytes, so every byte layout is defined once, in PrintCommand, and a change made there shows up
 * here too.
 */
package com.dorvinix.printerlib.html;

/**
 * HtmlPrinter 使用的 ESC/POS 命令名，每条命令由 PrintCommand 生成
 */
public class EscCommand {

	public static byte[] setAlign(int n) {
		return PrintCommand.selectAlignment(n);
	}

	public static byte[] setCharSize(int n) {
		return PrintCommand.selectCharacterSize(n);
	}

	public static byte[] setLeftMargin(int margin) {
		return PrintCommand.setLeftMargin(margin);
	}

	public static byte[] setPrintMode(int n) {
		return PrintCommand.selectPrintMode(n);
	}

	public static byte[] setPrintWidth(int width) {
		return PrintCommand.setPrintAreaWidth(width);
	}

	public static byte[] printBarcode(int m, byte[] content) {
		return PrintCommand.printBarcode(m, content);
	}
}
