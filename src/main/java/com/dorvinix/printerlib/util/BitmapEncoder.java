/*
 * Turns a bitmap into black-and-white ESC/POS image commands in two layouts: a GS v 0 raster
 * block, and 8-dot column strips for 9-pin printers. Both layouts first threshold every pixel
 * through darkPixels. They return 0 without writing anything when the bitmap is null, recycled or
 * empty, and 1 after writing.
 */
package com.dorvinix.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 将位图编码为 ESC/POS 图像数据：一位一个点，深色像素置1
 */
public class BitmapEncoder {

	/** 打印机类型是否已由打开的打印机获取 */
	public static boolean printerTypeKnown = false;

	private final Bitmap bitmap;

	public BitmapEncoder(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * 按光栅位图（GS v 0）写出：逐行，每字节8个横向点，高位在左
	 * 
	 * @param output
	 *            输出流
	 * @return 1表示成功；位图为null或不可用时为0
	 */
	public int writeCompressed(OutputStream output) throws IOException {
		boolean[] dark = darkPixels();
		if (dark == null) {
			return 0;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each row is padded to whole bytes. A width of 16 gives 2 bytes per row; a width of 10
		// also gives 2, with the last six bits left 0. The header carries bytes-per-row and height
		// as low/high byte pairs.
		int rowBytes = (width + 7) / 8;
		output.write(new byte[] { 0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height,
				(byte) (height >> 8) });
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x += 8) {
				int b = 0;
				for (int bit = 0; bit < 8 && x + bit < width; bit++) {
					if (dark[y * width + x + bit]) {
						// Bit 7 is the leftmost pixel of the group: a dark pixel x+0 sets 0x80 and
						// a dark pixel x+7 sets 0x01.
						b |= 0x80 >> bit;
					}
				}
				output.write(b);
			}
		}
		return 1;
	}

	/**
	 * 按9针式打印机的列位图（ESC * 1）写出：每8行一条，每字节一列8个纵向点，高位在上，每条后换行。
	 * 写出前把行距设为一条的高度（ESC 3 16），写完后恢复默认行距（ESC 2）。
	 * 
	 * @param output
	 *            输出流
	 * @return 1表示成功；位图为null或不可用时为0
	 */
	public int writeAlt(OutputStream output) throws IOException {
		boolean[] dark = darkPixels();
		if (dark == null) {
			return 0;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		output.write(new byte[] { 0x1B, 0x33, 16 });
		// Rows past the bottom of the last strip stay 0. For example, height 20 gives strips
		// starting at rows 0, 8 and 16, and the last strip holds only 4 real rows.
		for (int top = 0; top < height; top += 8) {
			output.write(new byte[] { 0x1B, 0x2A, 0x01, (byte) width, (byte) (width >> 8) });
			for (int x = 0; x < width; x++) {
				int b = 0;
				for (int bit = 0; bit < 8 && top + bit < height; bit++) {
					if (dark[(top + bit) * width + x]) {
						b |= 0x80 >> bit;
					}
				}
				output.write(b);
			}
			output.write(0x0A);
		}
		output.write(new byte[] { 0x1B, 0x32 });
		return 1;
	}

	/** 每个像素是否为深色（不透明且亮度低于一半）；位图不可用时为null */
	private boolean[] darkPixels() {
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		boolean[] dark = new boolean[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// This is integer luminance with weights 0.299, 0.587 and 0.114. Pure red gives
			// 255*299/1000 = 76, which counts as dark, while white gives 255. A pixel with alpha
			// below 128 is light whatever its colour.
			int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			dark[i] = Color.alpha(c) >= 128 && luminance < 128;
		}
		return dark;
	}
}
