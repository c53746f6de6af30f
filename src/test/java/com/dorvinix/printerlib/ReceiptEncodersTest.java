/*
 * Checks that JSON2PrintData and html2PrintData turn a receipt into ESC/POS bytes, that
 * UsbPrinter's encoders give the same bytes as RemotePrinter's, and which exceptions malformed
 * input raises. Output is matched as a sequence of expected fragments rather than byte for byte,
 * so bytes the tests don't name may lie between them.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyvevel.app.bt_printer.Printers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ReceiptEncodersTest {

	/**
	 * GS L 0 0 zeroes the left margin, ESC ! 0 clears the print mode and GS ! 0 restores normal
	 * character size; the encoders write this after a styled element.
	 */
	private static final byte[] RESET_STYLE = { 0x1D, 0x4C, 0, 0, 0x1B, 0x21, 0, 0x1D, 0x21, 0 };
	/**
	 * ESC a 0 sets left alignment.
	 */
	private static final byte[] LEFT = { 0x1B, 0x61, 0 };
	/** GS v 0 of a 128 x 128 QR code */
	private static final byte[] QR_IMAGE = { 0x1D, 0x76, 0x30, 0, 16, 0, (byte) 128, 0 };
	/** GS v 0 of the 10 x 9 PNG, and its first row */
	private static final byte[] PNG_IMAGE = { 0x1D, 0x76, 0x30, 0, 2, 0, 9, 0, (byte) 0xF8, 0 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String pngUrl;

	@Before
	public void setUp() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Images are referenced by URL, so the PNG's path gets a file: scheme.
		pngUrl = "file:" + Printers.png(folder.getRoot(), 10, 9);
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static String repeat(char c, int n) {
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	/** Each piece stands in data, one after another. */
	private static void assertInOrder(byte[] data, byte[]... pieces) {
		// Each piece is searched from the end of the previous match, and the first match wins; for
		// pieces A then B, B must start at or after A's last byte plus one, with any gap allowed
		// between them.
		int from = 0;
		for (byte[] piece : pieces) {
			int at = -1;
			// The at < 0 test stops the scan at the first match; the bound keeps the compared
			// slice inside data.
			for (int i = from; at < 0 && i + piece.length <= data.length; i++) {
				if (Arrays.equals(piece, Arrays.copyOfRange(data, i, i + piece.length))) {
					at = i;
				}
			}
			assertTrue("missing " + Arrays.toString(piece) + " after " + from, at >= 0);
			from = at + piece.length;
		}
	}

	@Test
	public void jsonReceiptBecomesEscPos() throws Exception {
		String json = "{\"print-width\":\"384px\",\"print-body\":["
				+ "{\"content-type\":\"p\",\"content\":\"AB\",\"attribute\":{\"text-align\":\"center\"}},"
				+ "{\"content-type\":\"br\",\"content\":\"1\"},"
				+ "{\"content-type\":\"hr\",\"content\":\"*\"},"
				+ "{\"content-type\":\"barcode\",\"content\":\"123\",\"attribute\":{\"barcode-type\":\"code39\"}},"
				+ "{\"content-type\":\"qrcode\",\"content\":\"hi\",\"attribute\":{\"text-align\":\"center\"}},"
				+ "{\"content-type\":\"img\",\"content\":\"" + pngUrl + "\",\"attribute\":{\"text-align\":\"left\"}},"
				+ "{\"content-type\":\"table\",\"content\":[{\"content-type\":\"tr\",\"content\":["
				+ "{\"content-type\":\"text\",\"content\":\"a\"},{\"content-type\":\"text\",\"content\":\"b\"}]}]}]}";
		byte[] data = RemotePrinter.JSON2PrintData(json);
		String spaces = repeat(' ', 15);
		// GS W 0x80 0x01 sets a 0x0180 = 384 dot print area from print-width; 32 characters fit
		// across it, so centered AB gets 15 spaces on each side (15 + 2 + 15 = 32) and the rule
		// repeats * 32 times; code39 becomes GS k 4 with a NUL terminator, and the QR and image
		// each sit between an alignment command and a return to left.
		assertInOrder(data, new byte[] { 0x1D, 0x57, (byte) 0x80, 1 }, text(spaces + "AB" + spaces), RESET_STYLE,
				text("\r\n\r\n" + repeat('*', 32) + "\r\n"), new byte[] { 0x1D, 0x6B, 4, '1', '2', '3', 0, 0x1B, 0x61, 0 },
				RESET_STYLE, new byte[] { 0x1B, 0x61, 1 }, QR_IMAGE, LEFT, RESET_STYLE, LEFT, PNG_IMAGE, LEFT, RESET_STYLE,
				text("ab\r\n"));
		// The table row is the last thing written, with no reset after it.
		assertTrue(Arrays.equals(text("ab\r\n"), Arrays.copyOfRange(data, data.length - 4, data.length)));
		// UsbPrinter's encoder gives byte-for-byte the same result as RemotePrinter's.
		assertTrue(Arrays.equals(data, UsbPrinter.JSON2PrintData(json)));
		// an empty paragraph is a blank line; a paragraph of elements prints them, not its own JSON
		byte[] nested = RemotePrinter.JSON2PrintData("{\"print-body\":[{\"content-type\":\"p\",\"content\":\"\"},"
				+ "{\"content-type\":\"p\",\"attribute\":{\"font-weight\":\"bold\"},"
				+ "\"content\":[{\"content-type\":\"text\",\"content\":\"a\"}]}]}");
		// With no print-width no width command is written, and the bold attribute adds no bytes
		// here, so the whole output is just the two lines.
		assertTrue(Arrays.equals(text("\r\na\r\n"), nested));

		// Both failures are JSONExceptions with these exact messages, one for a missing print-body
		// and one for an unsupported content-type.
		JSONException missing = assertThrows(JSONException.class, () -> RemotePrinter.JSON2PrintData("{\"print-width\":\"384\"}"));
		assertEquals("JSON parsing errors, missing \"print-body\"", missing.getMessage());
		JSONException unknown = assertThrows(JSONException.class,
				() -> RemotePrinter.JSON2PrintData("{\"print-body\":[{\"content-type\":\"div\",\"content\":\"x\"}]}"));
		assertEquals("can't support this content-type:div", unknown.getMessage());
	}

	@Test
	public void htmlReceiptBecomesEscPos() throws Exception {
		String html = "<html><body style=\"width:384px\"><p>AB</p><br/><h1>T</h1><hr/>"
				+ "<table><tr><td>a</td><td>b</td></tr></table><label barcode=\"ean13\">123</label>"
				+ "<label qrcode=\"qrcode\">hi</label><img src=\"" + pngUrl + "\"/></body></html>";
		byte[] data = RemotePrinter.html2PrintData(html);
		// In HTML, h1 sets ESC ! 8 and GS ! 0x11 before its text, the rule is 32 dashes, table
		// cells are joined without padding into ab, and an ean13 label becomes GS k 2.
		assertInOrder(data, new byte[] { 0x1D, 0x57, (byte) 0x80, 1 }, RESET_STYLE, text("AB\r\n\r\n"),
				new byte[] { 0x1B, 0x21, 8, 0x1D, 0x21, 0x11, 'T' }, RESET_STYLE,
				text("\r\n" + repeat('-', 32) + "\r\nab\r\n"), new byte[] { 0x1D, 0x6B, 2, '1', '2', '3', 0, 0x1B, 0x61, 0 },
				QR_IMAGE, LEFT, PNG_IMAGE, LEFT);
		assertTrue(Arrays.equals(data, UsbPrinter.html2PrintData(html)));
		// A body that only sets text-align still yields a style reset before the paragraph line.
		assertInOrder(RemotePrinter.html2PrintData("<html><body style=\"text-align:center\"><p>AB</p></body></html>"), RESET_STYLE,
				text("AB\r\n"));

		// The unclosed p element raises XmlPullParserException, so the HTML must be well-formed
		// XML.
		assertThrows(XmlPullParserException.class, () -> RemotePrinter.html2PrintData("<html><body><p>x</body></html>"));
	}
}
