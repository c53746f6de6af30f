/*
 * Builds the framed control packets sent to the printer and checks and decodes the packets and
 * status bytes it sends back. An outgoing frame is 0x1a, a type byte, a sequence number, a
 * two-byte little-endian length, the payload, and then a CRC32 of all earlier bytes, stored low
 * byte first in the last four bytes. parseReceivePacket reverses this: it verifies the trailing
 * CRC and the sequence number, then turns the response code and status byte into a
 * ReceivePackageInfo. parseStatus decodes a single status byte into flags.
 */
package com.dorvinix.printerlib;

import com.dorvinix.printerlib.util.LogUtil;

import java.util.List;
import java.util.zip.CRC32;

/** 打印机数据包组装工具类 */
public class PrinterPacketUtil {

	/**
	 * 解析打印机状态信息
	 * 
	 * @param status
	 *            状态
	 * @return 状态数据结构
	 */
	public static PrinterStatusInfo parseStatus(byte status) {
		// Each flag is one bit, with bit 0 the lowest. For example, 0x85 (1000 0101) sets
		// isPaperDeplenish, isCoverOpen and isPrinting. The sign extension from >> on a negative
		// byte does not matter, because only bit 0 is kept.
		PrinterStatusInfo info = new PrinterStatusInfo();

		info.isPaperDeplenish = (status & 0x01) == 0x01;
		info.isOverHeat = ((status >> 1) & 0x01) == 0x01;
		info.isCoverOpen = ((status >> 2) & 0x01) == 0x01;
		info.isKnifeError = ((status >> 3) & 0x01) == 0x01;
		info.isRecBufferError = ((status >> 4) & 0x01) == 0x01;
		info.isFinshTaskFlag = ((status >> 5) & 0x01) == 0x01;
		info.isHadPrinterError = ((status >> 6) & 0x01) == 0x01;
		info.isPrinting = ((status >> 7) & 0x01) == 0x01;

		return info;

	}

	/**
	 * 判断指定包所回应的数据包是否在发送数据包的列表中
	 * 
	 * @param srcList
	 *            发送数据包的列表
	 * @param desPacket
	 *            指定包所回应的数据包
	 * @return true表示存在；false表示不存在
	 */
	public static boolean isPackageInList(List srcList,
			ReceivePackageInfo desPacket) {

		boolean result = false;

		// A null list or packet gives false. Otherwise the match depends on how the list elements'
		// equals treats a ReceivePackageInfo.
		if ((srcList != null) && (desPacket != null)) {
			result = srcList.contains(desPacket);
		}

		return result;
	}

	/**
	 * 组装控制数据包
	 * 
	 * @param data
	 *            数据部分
	 * @param num
	 *            包序号
	 * @return 控制数据包
	 */
	public static byte[] buildPacket(byte[] data, int num) {
		// The length field counts the payload plus the 4 CRC bytes, but not the 5 header bytes.
		// For a 3-byte payload, len is 7, the buffer holds 12 bytes, the CRC covers bytes 0 to 7,
		// and it is written to bytes 8 to 11. Only the low 16 bits of len are stored.
		int len = (data.length + 4);
		byte[] buffer = new byte[data.length + 9];

		buffer[0] = 0x1a;
		buffer[1] = 0x17;
		// Only the low 8 bits of num are kept, so 256 is sent as 0.
		buffer[2] = (byte) num;
		buffer[3] = (byte) (len & 0x00ff);
		buffer[4] = (byte) ((len >> 8) & 0x00ff);
		System.arraycopy(data, 0, buffer, 5, data.length);

		CRC32 crc32 = new CRC32();
		try {
			crc32.update(buffer, 0, data.length + 5);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		long crc = crc32.getValue();
		LogUtil.debug("addHeadMessage", "-------------- 包序号：" + num);
		LogUtil.debug("addHeadMessage", "-------------- crc：" + crc);
		buffer[buffer.length - 4] = (byte) (crc & 0x00ff);
		buffer[buffer.length - 3] = (byte) ((crc >> 8) & 0x00ff);
		buffer[buffer.length - 2] = (byte) ((crc >> 16) & 0x00ff);
		buffer[buffer.length - 1] = (byte) ((crc >> 24) & 0x00ff);

		return buffer;
	}
	
	/**
	 * 组装指定类型的控制数据包
	 * 
	 * @param data
	 *            数据部分
	 * @param num
	 *            包序号
	 * @param packetType
	 *            包类型
	 * @return 控制数据包
	 */
	public static byte[] buildPacketWithType(byte[] data, int num,int packetType) {
		// The frame layout and CRC steps match buildPacket, so any change to the frame format must
		// be made in both methods.
		int len = (data.length + 4);
		byte[] buffer = new byte[data.length + 9];

		buffer[0] = 0x1a;
		// This builds the same frame as buildPacket, but with packetType in byte 1 instead of
		// 0x17.
		buffer[1] = (byte) packetType;
		buffer[2] = (byte) num;
		buffer[3] = (byte) (len & 0x00ff);
		buffer[4] = (byte) ((len >> 8) & 0x00ff);
		System.arraycopy(data, 0, buffer, 5, data.length);

		CRC32 crc32 = new CRC32();
		try {
			crc32.update(buffer, 0, data.length + 5);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		long crc = crc32.getValue();
		LogUtil.debug("addHeadMessage", "-------------- 包序号：" + num);
		LogUtil.debug("addHeadMessage", "-------------- crc：" + crc);
		buffer[buffer.length - 4] = (byte) (crc & 0x00ff);
		buffer[buffer.length - 3] = (byte) ((crc >> 8) & 0x00ff);
		buffer[buffer.length - 2] = (byte) ((crc >> 16) & 0x00ff);
		buffer[buffer.length - 1] = (byte) ((crc >> 24) & 0x00ff);

		return buffer;
	}
	
	/**
	 * 解析接收到的数据包，判定是否合法
	 * 
	 * @param recData
	 *            接受到的数据包
	 * @param targetPacketNum
	 *            正确的序号
	 * @return 解析后的数据, 为null，代表这个包是垃圾包
	 */
	public static ReceivePackageInfo parseReceivePacket(byte[] recData,
			int targetPacketNum) {
		// Input shorter than 7 bytes has no room for the response code and status: garbage.
		int len = recData.length;
		if (len < 7) {
			return null;
		}

		CRC32 crc32 = new CRC32();
		try {
			crc32.update(recData, 0, len - 4);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		long crcValue = crc32.getValue();

		// The trailer is read little-endian. The 0x00ffl masks widen the terms to long, so a high
		// byte of 0x80 or more shifted by 24 stays positive and can equal the unsigned getValue().
		if (crcValue != ((recData[len - 4] & 0x00ff)
				+ ((recData[len - 3] & 0x00ffl) << 8)
				+ ((recData[len - 2] & 0x00ffl) << 16) + ((recData[len - 1] & 0x00ffl) << 24))) {
			return null;
		}

		// 一般的包号校验，判断当前的包号是否对应，0xff视为任意包号
		if (((recData[2] & 0x00ff) != targetPacketNum)
				&& (recData[2] != (byte) 0xff)) {
			return null;
		}

		ReceivePackageInfo packageInfo = new ReceivePackageInfo();

		// 25 is the default type; it becomes 32 only when content bytes are extracted below.
		packageInfo.packageType = 25;

		// Byte 6 is the status byte. Bits 0 to 6 are decoded, and bit 7 is not read.
		packageInfo.isConnect = (recData[6] & 0x01) == 0x01;
		packageInfo.isMoneyBoxOpen = ((recData[6] >> 1) & 0x01) == 0x01;
		packageInfo.isCoverOpen = ((recData[6] >> 2) & 0x01) == 0x01;
		packageInfo.isPaperDeplenish = ((recData[6] >> 3) & 0x01) == 0x01;
		packageInfo.isPaperDeplenishLater = ((recData[6] >> 4) & 0x01) == 0x01;
		packageInfo.isKnifeError = ((recData[6] >> 5) & 0x01) == 0x01;
		packageInfo.isOtherError = ((recData[6] >> 6) & 0x01) == 0x01;

		// 回应码映射为结果码，回应码为0时附带的内容数据一并取出
		switch (recData[5]) {
		case 0x00:
			packageInfo.result = 17;

			// The content lies between the 7 leading bytes and the 4 CRC bytes, so it has len - 11
			// bytes. For len 14, that is bytes 7 to 9.
			if (len > 11) {
				byte[] content = new byte[len - 11];
				for (int i = 7; i < len - 4; i++) {
					content[i - 7] = recData[i];
				}
				packageInfo.contentData = content;
				packageInfo.packageType = 32;
			}
			break;
		case 0x01:
			packageInfo.result = 18;
			break;
		case 0x02:
			packageInfo.result = 19;
			break;
		case 0x03:
			packageInfo.result = 20;
			break;
		case 0x04:
			packageInfo.result = 21;
			break;
		case 0x05:
			packageInfo.result = 22;
			break;
		}

		packageInfo.CRC = new byte[] { recData[len - 4], recData[len - 3],
				recData[len - 2], recData[len - 1] };

		return packageInfo;

	}

}
