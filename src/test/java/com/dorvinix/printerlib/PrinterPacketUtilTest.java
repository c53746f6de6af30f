/*
 * Checks the packet framing of PrinterPacketUtil: a 0x1a mark, a type byte, the low byte of the
 * packet number, a little-endian length, the payload and a little-endian CRC32 over everything
 * before it. It also checks how answers are validated and split, how a status byte becomes flags
 * and when a package counts as listed.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterPacketUtilTest {

	@Test
	public void packetsCarryTypeNumberLengthAndCrc() {
		// Number 258 is 0x0102 and only its low byte 2 is kept; the length field 7 counts the 3
		// payload bytes plus the 4 CRC bytes, giving 5 + 3 + 4 = 12 bytes in all, with 0x17 as the
		// default type.
		byte[] packet = PrinterPacketUtil.buildPacket(new byte[] { 1, 2, 3 }, 258);
		assertArrayEquals(new byte[] { 0x1a, 0x17, 2, 7, 0, 1, 2, 3 }, Arrays.copyOf(packet, 8));
		CRC32 crc = new CRC32();
		crc.update(packet, 0, 8);
		// The CRC covers the mark, type, number, length and payload bytes (the first 8) and is
		// stored low byte first.
		long stored = (packet[8] & 0xffL) | (packet[9] & 0xffL) << 8 | (packet[10] & 0xffL) << 16 | (packet[11] & 0xffL) << 24;
		assertEquals(crc.getValue(), stored);
		assertEquals(12, packet.length);
		byte[] typed = PrinterPacketUtil.buildPacketWithType(new byte[] { 1, 2, 3 }, 258, 0x42);
		assertEquals(0x42, typed[1]);
		// Only bytes 2 to 7 are compared, because the CRC covers the type byte and so differs
		// between the two packets.
		assertArrayEquals(Arrays.copyOfRange(packet, 2, 8), Arrays.copyOfRange(typed, 2, 8));
	}

	@Test
	public void answersAreCheckedAndDecoded() {
		// With type 0x11 and payload 0, 0x05, 9, 8, parsing gives result 17 and package type 32,
		// keeps the bytes after the first two as content, and reads the 0x05 byte as connected and
		// cover open.
		byte[] answer = PrinterPacketUtil.buildPacketWithType(new byte[] { 0, 0x05, 9, 8 }, 7, 0x11);
		ReceivePackageInfo info = PrinterPacketUtil.parseReceivePacket(answer, 7);
		assertEquals(17, info.result);
		assertEquals(32, info.packageType);
		assertArrayEquals(new byte[] { 9, 8 }, info.contentData);
		assertTrue(info.isConnect && info.isCoverOpen && !info.isMoneyBoxOpen);
		// A packet numbered 7 is refused when 8 is expected, and so is one with a flipped payload
		// bit, whose CRC no longer matches.
		assertNull(PrinterPacketUtil.parseReceivePacket(answer, 8));
		answer[7] ^= 1;
		assertNull(PrinterPacketUtil.parseReceivePacket(answer, 7));

		// Number 0xff passes even though 4 is expected, and the payload 3, 0 yields result 20,
		// package type 25 and no content.
		byte[] anyNumber = PrinterPacketUtil.buildPacketWithType(new byte[] { 3, 0 }, 0xff, 0x11);
		ReceivePackageInfo refused = PrinterPacketUtil.parseReceivePacket(anyNumber, 4);
		assertEquals(20, refused.result);
		assertEquals(25, refused.packageType);
		assertNull(refused.contentData);
	}

	@Test
	public void statusHasOneFlagPerBit() {
		// 0x85 sets exactly three flags and leaves the other five false.
		PrinterStatusInfo status = PrinterPacketUtil.parseStatus((byte) 0x85);
		assertTrue(status.isPaperDeplenish && status.isCoverOpen && status.isPrinting);
		assertFalse(status.isOverHeat || status.isKnifeError || status.isRecBufferError || status.isFinshTaskFlag
				|| status.isHadPrinterError);
	}

	@Test
	public void packageInListNeedsBoth() {
		// A second fresh instance with the same default fields does not count as listed, and a
		// null list or a null package never does.
		ReceivePackageInfo info = new ReceivePackageInfo();
		assertTrue(PrinterPacketUtil.isPackageInList(Collections.singletonList(info), info));
		assertFalse(PrinterPacketUtil.isPackageInList(Collections.singletonList(new ReceivePackageInfo()), info));
		assertFalse(PrinterPacketUtil.isPackageInList(null, info));
		assertFalse(PrinterPacketUtil.isPackageInList(Collections.singletonList(info), null));
	}
}
