/*
 * Drives RemotePrinter over Wi-Fi against a WifiPrinterStandIn that each test starts on a free
 * local port and tearDown stops after closing the printer. The tests set the standIn's type code
 * and status byte before opening, since open reads the printer's type, and then check the session
 * calls, the mapping of type codes and the error codes failures leave.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.VAR.PrinterType;
import com.dorvinix.printerlib.VAR.TransType;
import com.dorvinix.printerlib.image.ImageCommand;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WifiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemotePrinterTest {

	private final WifiPrinterStandIn standIn = new WifiPrinterStandIn();
	private RemotePrinter printer;

	@Before
	public void setUp() throws Exception {
		printer = new RemotePrinter(TransType.TRANS_WIFI, "127.0.0.1:" + standIn.start(0));
	}

	@After
	public void tearDown() throws Exception {
		printer.close();
		standIn.stop();
	}

	@Test
	public void wifiSessionSendsAReceiptAndReadsThePrinter() throws Exception {
		// Type code 2 maps to PT_DOT24, and status 0x05 reads as paper out and cover open.
		standIn.typeCode = 2;
		standIn.status = 0x05;
		assertTrue(printer.open(false));
		assertTrue(printer.isConnected());
		assertEquals(PrinterType.PT_DOT24, printer.getPrinterType());
		// Each byte holds its index mod 256, so a dropped, repeated or reordered chunk breaks the
		// comparison with printed().
		byte[] receipt = new byte[1300];
		for (int i = 0; i < receipt.length; i++) {
			receipt[i] = (byte) i;
		}
		assertTrue(printer.startSendData());
		assertEquals(receipt.length, printer.sendData(receipt));
		assertTrue(printer.continueSendData());
		assertTrue(printer.finishSendData());
		assertArrayEquals(receipt, standIn.printed());
		PrinterStatusInfo status = printer.getPrinterStatus();
		assertTrue(status.isPaperDeplenish && status.isCoverOpen && !status.isOverHeat);
		// The model string comes from the standIn's answer.
		assertEquals("StandIn-80", printer.getPrinterModel());
		assertTrue(printer.cleanPrinterCache());
		assertTrue(printer.close());
		assertFalse(printer.isConnected());
		// After close, recvData returns -1.
		assertEquals(-1, printer.recvData(new byte[8]));
	}

	@Test
	public void typeCodesMapToPrinterTypes() {
		// Type code 5 opens as PT_OTHER, while type code 3 makes open fail and leaves the printer
		// disconnected.
		standIn.typeCode = 5;
		assertTrue(printer.open(true));
		assertEquals(PrinterType.PT_OTHER, printer.getPrinterType());
		standIn.typeCode = 3;
		assertFalse(printer.open(true));
		assertFalse(printer.isConnected());
	}

	@Test
	public void failuresReportACode() throws Exception {
		int port;
		// Binding port 0 picks a free port; closing it right away leaves nothing listening there,
		// so the connection is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		RemotePrinter nowhere = new RemotePrinter(TransType.TRANS_WIFI, "127.0.0.1:" + port);
		assertFalse(nowhere.open(false));
		assertEquals(ImageCommand.ERROR_CONNECT, nowhere.getLastErrorCode());
		// Sending on a printer that never opened returns -1 and sets ERROR_SEND; a null payload
		// returns -1 too.
		assertEquals(-1, nowhere.sendData(new byte[] { 1 }));
		assertEquals(ImageCommand.ERROR_SEND, nowhere.getLastErrorCode());
		assertNull(nowhere.getPrinterStatus());
		assertEquals(-1, nowhere.sendData(null));
	}
}
