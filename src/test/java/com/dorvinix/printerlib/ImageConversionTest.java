/*
 * Checks RemotePrinter.ConvertImage against a 10 x 9 PNG whose first row is dark on its left half,
 * written into a temporary folder before each test. Conversions are checked from a file path and
 * from a decoded Bitmap, in raster (GS v 0) form and in nine-pin column form, and each failure is
 * checked for the error code it leaves. The codes are read from a RemotePrinter built only for
 * that purpose, so ConvertImage, which is static, records its last error where any instance can
 * read it.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;

import com.cyvevel.app.bt_printer.Printers;
import com.dorvinix.printerlib.VAR.PrinterType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageConversionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String png;

	@Before
	public void setUp() throws Exception {
		// With invalid data disallowed, Robolectric's BitmapFactory returns null for bytes that
		// are no image, so the text file below fails to decode instead of yielding a blank bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// 10 x 9: the left half of the first row is dark
		png = Printers.png(folder.getRoot(), 10, 9);
	}

	@Test
	public void rasterDataFollowsTheDarkPixels() {
		// Raster form is an 8-byte header (GS v 0, mode 0, 2 bytes per row since 10 pixels round
		// up to 2 bytes, then height 9, both little-endian) and 2 x 9 data bytes; the five dark
		// pixels fill the top five bits of row 0, giving 0xF8 0x00, and every other byte stays 0.
		byte[] expected = new byte[8 + 2 * 9];
		System.arraycopy(new byte[] { 0x1D, 0x76, 0x30, 0x00, 2, 0, 9, 0, (byte) 0xF8, 0x00 }, 0, expected, 0, 10);
		assertArrayEquals(expected, RemotePrinter.ConvertImage(PrinterType.PT_THERMAL, png));
		// PT_DOT24 given a Bitmap yields the same raster bytes as PT_THERMAL given the path.
		assertArrayEquals(expected, RemotePrinter.ConvertImage(PrinterType.PT_DOT24, BitmapFactory.decodeFile(png)));
	}

	@Test
	public void ninePinDataIsColumnsOfEightDots() {
		byte[] data = RemotePrinter.ConvertImage(PrinterType.PT_DOT9, png);
		// ESC 3 16 sets the line spacing, then 9 rows need two 8-dot bands, each an ESC * 1 header
		// naming 10 columns, 10 column bytes and a line feed (16 bytes), and ESC 2 restores the
		// spacing: 3 + 32 + 2 = 37 bytes.
		byte[] expected = new byte[3 + 2 * (5 + 10 + 1) + 2];
		byte[] band = { 0x1B, 0x2A, 0x01, 10, 0 };
		System.arraycopy(new byte[] { 0x1B, 0x33, 16 }, 0, expected, 0, 3);
		for (int i = 0; i < 2; i++) {
			System.arraycopy(band, 0, expected, 3 + 16 * i, 5);
			expected[3 + 16 * i + 15] = 0x0A;
		}
		// Only the first band's first five columns carry a dark dot, in their top position, which
		// is the high bit 0x80; offset 8 is the 3 spacing bytes plus the 5 band header bytes.
		for (int x = 0; x < 5; x++) {
			expected[8 + x] = (byte) 0x80;
		}
		expected[expected.length - 2] = 0x1B;
		expected[expected.length - 1] = 0x32;
		assertArrayEquals(expected, data);
		assertArrayEquals(data, RemotePrinter.ConvertImage(PrinterType.PT_DOT9, BitmapFactory.decodeFile(png)));
	}

	@Test
	public void failedConversionsReportTheirCode() throws Exception {
		RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1");
		assertNull(RemotePrinter.ConvertImage(PrinterType.PT_THERMAL, folder.getRoot() + "/missing.png"));
		assertEquals(16386, printer.getLastErrorCode());
		File text = folder.newFile("text.png");
		Files.write(text.toPath(), "not an image".getBytes());
		assertNull(RemotePrinter.ConvertImage(PrinterType.PT_DOT24, text.getPath()));
		assertEquals(16385, printer.getLastErrorCode());
		assertNull(RemotePrinter.ConvertImage(PrinterType.PT_DOT24, (android.graphics.Bitmap) null));
		assertEquals(16387, printer.getLastErrorCode());
		// PT_OTHER gets no conversion at all, so it returns null.
		assertNull(RemotePrinter.ConvertImage(PrinterType.PT_OTHER, png));
	}
}
