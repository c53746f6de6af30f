/*
 * Runs one Wi-Fi session against a WifiPrinterStandIn and prints each call's result instead of
 * asserting it, so a reader sees in one run how open, type detection, JSON conversion, the send
 * sequence, status, model, cache cleaning and close behave. Each step relies on the one before:
 * sends need the open connection, and status and model are read over the same connection before
 * close ends it.
 */
package com.dorvinix.printerlib;

import com.dorvinix.printerlib.VAR.TransType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WifiPrinterStandIn;

/**
 * The library's start: the Wi-Fi printer stand-in listens on 127.0.0.1, a RemotePrinter opens it,
 * sends what JSON2PrintData makes of a small receipt, and prints what the printer answers.
 * Run: mvn -q test -Dtest=LibraryStart
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryStart {

	/**
	 * Covers a centered bold paragraph, a rule, a one-row table of two half-width cells, a
	 * centered QR code and two line breaks, with non-ASCII text so the encoder's character
	 * conversion is exercised.
	 */
	private static final String RECEIPT = "{\"print-width\":\"384px\",\"print-body\":["
			+ "{\"content-type\":\"p\",\"content\":\"小票 No.1024\",\"attribute\":{\"text-align\":\"center\",\"font-weight\":\"bold\"}},"
			+ "{\"content-type\":\"hr\",\"content\":\"-\"},"
			+ "{\"content-type\":\"table\",\"content\":[{\"content-type\":\"tr\",\"content\":["
			+ "{\"content-type\":\"text\",\"content\":\"咖啡\",\"attribute\":{\"width\":\"50%\"}},"
			+ "{\"content-type\":\"text\",\"content\":\"18.00\",\"attribute\":{\"width\":\"50%\",\"text-align\":\"right\"}}]}]},"
			+ "{\"content-type\":\"qrcode\",\"content\":\"https://example.com/r/1024\",\"attribute\":{\"text-align\":\"center\"}},"
			+ "{\"content-type\":\"br\",\"content\":\"2\"}]}";

	@Test
	public void start() throws Exception {
		WifiPrinterStandIn standIn = new WifiPrinterStandIn();
		// Bit 0x80 is the one parseStatus reads as printing (compare 0x85 and 0x05 in the other
		// tests), so the status line shows printing true.
		standIn.status = 0x80;
		// start(0) binds a free port and returns it, and the address takes the form host:port.
		RemotePrinter printer = new RemotePrinter(TransType.TRANS_WIFI, "127.0.0.1:" + standIn.start(0));
		System.out.println("open: " + printer.open(false) + ", connected: " + printer.isConnected());
		System.out.println("type: " + printer.getPrinterType());
		byte[] data = RemotePrinter.JSON2PrintData(RECEIPT);
		System.out.println("receipt: " + data.length + " bytes of ESC/POS");
		// String concatenation evaluates left to right, so the four send calls run in the order
		// the printer needs: start, data, continue, finish.
		System.out.println("startSendData: " + printer.startSendData() + ", sendData: " + printer.sendData(data)
				+ ", continueSendData: " + printer.continueSendData() + ", finishSendData: " + printer.finishSendData());
		// printed() gives back the payload the standIn reassembled from the packets, so equality
		// with data shows the receipt arrived whole and in order.
		System.out.println("printer received " + standIn.printed().length + " bytes, the receipt whole: "
				+ Arrays.equals(data, standIn.printed()));
		PrinterStatusInfo status = printer.getPrinterStatus();
		System.out.println("status: printing " + status.isPrinting + ", paper out " + status.isPaperDeplenish
				+ ", cover open " + status.isCoverOpen);
		System.out.println("model: " + printer.getPrinterModel());
		System.out.println("cleanPrinterCache: " + printer.cleanPrinterCache());
		// close runs before isConnected is read, so the line shows the state after closing and the
		// error code the whole session left.
		System.out.println("close: " + printer.close() + ", connected: " + printer.isConnected()
				+ ", last error code: " + printer.getLastErrorCode());
		standIn.stop();
	}
}
