package com.dorvinix.printerlib.html;

/**
 * ESC/POS 打印命令
 */
public class PrintCommand {

	/**
	 * 选择对齐方式 ESC a n
	 * 
	 * @param n
	 *            0左对齐，1居中，2右对齐
	 */
	public static byte[] selectAlignment(int n) {
		return new byte[] { 0x1B, 0x61, (byte) n };
	}

	/**
	 * 选择字符大小 GS ! n
	 * 
	 * @param n
	 *            高4位为宽度倍数-1，低4位为高度倍数-1，例如17为倍宽倍高
	 */
	public static byte[] selectCharacterSize(int n) {
		return new byte[] { 0x1D, 0x21, (byte) n };
	}

	/**
	 * 设置左边距 GS L nL nH
	 * 
	 * @param margin
	 *            左边距（点）
	 */
	public static byte[] setLeftMargin(int margin) {
		return new byte[] { 0x1D, 0x4C, (byte) margin, (byte) (margin >> 8) };
	}

	/**
	 * 选择打印模式 ESC ! n
	 * 
	 * @param n
	 *            模式位，例如8为加粗
	 */
	public static byte[] selectPrintMode(int n) {
		return new byte[] { 0x1B, 0x21, (byte) n };
	}

	/**
	 * 设置打印区域宽度 GS W nL nH
	 * 
	 * @param width
	 *            宽度（点）
	 */
	public static byte[] setPrintAreaWidth(int width) {
		return new byte[] { 0x1D, 0x57, (byte) width, (byte) (width >> 8) };
	}

	/**
	 * 打印条形码 GS k m d1...dk NUL
	 * 
	 * @param m
	 *            条码类型：0 UPC-A，1 UPC-E，2 EAN13，3 EAN8，4 CODE39，5 ITF，6 CODABAR
	 * @param content
	 *            条码内容
	 */
	public static byte[] printBarcode(int m, byte[] content) {
		byte[] command = new byte[content.length + 4];
		command[0] = 0x1D;
		command[1] = 0x6B;
		command[2] = (byte) m;
		System.arraycopy(content, 0, command, 3, content.length);
		command[command.length - 1] = 0x00;
		return command;
	}
}
