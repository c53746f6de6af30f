/*
 * Checks that RemotePrinter.getWifiPrinterIP reports a printer listening on port 9100 once through
 * its callback, that its worker thread named wifi-printer-search ends after the given time, and
 * that cancelGetWifiPrinterIP ends it early.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WifiPrinterStandIn;

/** Surefire points the search at 127.0.0.1, where the stand-in listens on the printers' port. */
@RunWith(RobolectricTestRunner.class)
public class WifiPrinterSearchTest {

	/**
	 * The callback is called from the search thread while the test reads the list, so it must be
	 * safe for concurrent use.
	 */
	private final List<String> found = new CopyOnWriteArrayList<>();

	private static boolean searching() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("wifi-printer-search"));
	}

	@Test
	public void searchFindsTheListeningPrinterOnceAndEnds() throws Exception {
		WifiPrinterStandIn standIn = new WifiPrinterStandIn();
		standIn.start(9100);
		try {
			// Waiting 1500 after an 800 search gives the search time to end; a list of exactly one
			// address shows the printer was reported once.
			RemotePrinter.getWifiPrinterIP(800, found::add);
			Thread.sleep(1500);
			assertEquals(Collections.singletonList("127.0.0.1"), found);
			assertFalse(searching());
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void searchWithNothingListeningFindsNone() throws Exception {
		RemotePrinter.getWifiPrinterIP(500, found::add);
		Thread.sleep(1000);
		assertTrue(found.isEmpty());
	}

	@Test
	public void cancelStopsTheSearchBeforeItsTime() throws Exception {
		// The printer starts listening only after cancel, so any address found would mean the
		// search was still running.
		RemotePrinter.getWifiPrinterIP(10000, found::add);
		Thread.sleep(300);
		RemotePrinter.cancelGetWifiPrinterIP();
		WifiPrinterStandIn standIn = new WifiPrinterStandIn();
		standIn.start(9100);
		try {
			Thread.sleep(700);
			assertTrue(found.isEmpty());
			assertFalse(searching());
		} finally {
			standIn.stop();
		}
	}
}
