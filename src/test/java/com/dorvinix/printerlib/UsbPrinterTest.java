/*
 * Runs UsbPrinter and UsbPort against a Robolectric USB device whose connection is replaced by
 * PrinterConnection. Each bulk transfer out is handed to a WifiPrinterStandIn's answer method and
 * the reply is queued, and the next transfer in returns the oldest queued reply. attachPrinter
 * registers a device with the given vendor id and one printer-class interface with bulk endpoints
 * 0x01 out and 0x81 in, and grants permission for it, so the library can find and claim it.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dorvinix.printerlib.image.ImageCommand;
import com.dorvinix.printerlib.usb.UsbPort;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import standin.WifiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.PrinterConnection.class)
public class UsbPrinterTest {

	/**
	 * Static because the shadow class has no reference to the test; its status and printed data
	 * carry over between tests in the same run.
	 */
	static final WifiPrinterStandIn PRINTER = new WifiPrinterStandIn();

	/** The USB printer's end of the connection: it answers each frame sent out through the stand-in's logic. */
	@Implements(UsbDeviceConnection.class)
	public static class PrinterConnection extends ShadowUsbDeviceConnection {
		/** How many claims fail before the next one succeeds. */
		static int claimFailures;
		private final Deque<byte[]> answers = new ArrayDeque<>();
		private boolean claimed;

		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			// Post-decrement counts a failure off each claim: with claimFailures 1 the first claim
			// sees 1 and fails, and the next sees 0 and succeeds; the count then goes negative, so
			// later claims keep succeeding.
			claimed = claimFailures-- <= 0;
			return claimed;
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Until a claim succeeds, every transfer fails with -1.
			if (!claimed) {
				return -1;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				// Only the first length bytes are the frame, so they are copied out; each frame
				// queues exactly one reply.
				answers.add(PRINTER.answer(Arrays.copyOf(buffer, length)));
				return length;
			}
			// An in-transfer with no queued reply returns -1.
			byte[] answer = answers.poll();
			if (answer == null) {
				return -1;
			}
			System.arraycopy(answer, 0, buffer, 0, answer.length);
			return answer.length;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	private void attachPrinter(int vendorId) {
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printerInterface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
		configuration.setInterfaces(new Parcelable[] { printerInterface });
		// addOrUpdateUsbDevice with true also grants permission for the device.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	@Test
	public void usbSessionSendsAndReadsStatus() {
		// Vendor id 7072 is one the library opens; openNeedsThePrintersVendor shows 1234 is not.
		attachPrinter(7072);
		PRINTER.status = 0x40;
		UsbPrinter printer = new UsbPrinter(context);
		assertTrue(printer.open(0, false));
		assertTrue(printer.isConnected());
		byte[] receipt = new byte[700];
		Arrays.fill(receipt, (byte) 'x');
		assertTrue(printer.startSendData());
		assertEquals(700, printer.sendData(receipt));
		assertTrue(printer.finishSendData());
		assertArrayEquals(receipt, PRINTER.printed());
		// The status byte set on the standIn comes back as a one-byte array.
		assertArrayEquals(new byte[] { 0x40 }, printer.getUsbPrinterStatus(1000));
		assertTrue(printer.close());
		assertFalse(printer.isConnected());
	}

	@Test
	public void aFailedClaimIsTriedAgain() {
		attachPrinter(7072);
		UsbPort port = new UsbPort();
		port.setContext(context);
		port.setVendorId(7072);
		assertTrue(port.open(false));
		// Set after open, so the next claim is the one that fails: the first write returns -4, and
		// the second claims again and sends the whole request.
		PrinterConnection.claimFailures = 1;
		// A status request with an empty payload and packet number 0.
		byte[] request = PrinterPacketUtil.buildPacketWithType(new byte[0], 0, ImageCommand.PACKET_STATUS);
		assertEquals(-4, port.write(request, 1000));
		assertEquals(request.length, port.write(request, 1000));
		port.close();
	}

	@Test
	public void openNeedsThePrintersVendor() {
		attachPrinter(1234);
		UsbPrinter printer = new UsbPrinter(context);
		// With only a 1234 vendor device attached, open fails and reports ERROR_CONNECT.
		assertFalse(printer.open(0, true));
		assertEquals(ImageCommand.ERROR_CONNECT, printer.getLastErrorCode());
	}
}
