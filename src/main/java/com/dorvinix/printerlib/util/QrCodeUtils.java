/*
 * Renders text as a QR code bitmap with ZXing. The content is encoded as UTF-8 with a one-module
 * quiet zone, and each matrix cell becomes one black or white ARGB_8888 pixel. An encoding failure
 * is logged and returns null instead of throwing.
 */
package com.dorvinix.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/** 二维码生成 */
public class QrCodeUtils {

	/**
	 * 生成二维码位图
	 * 
	 * @param text
	 *            二维码内容
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @return 黑白二维码位图；编码失败时为null
	 */
	public static Bitmap createQrCode(String text, int width, int height) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
		} catch (WriterException e) {
			LogUtil.info("QrCodeUtils", e.toString());
			return null;
		}
		// 内容过多时矩阵会大于所给尺寸，按矩阵的实际尺寸输出
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
