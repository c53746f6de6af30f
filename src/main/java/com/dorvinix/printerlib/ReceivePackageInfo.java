package com.dorvinix.printerlib;

/** 打印机应答包的解析结果，由 PrinterPacketUtil.parseReceivePacket 填写 */
public class ReceivePackageInfo {
	/** 包类型：25 无内容数据，32 带内容数据 */
	public int packageType;
	/** 结果码：17 表示接受，18 到 22 对应应答码 1 到 5 */
	public int result;
	/** 应答附带的内容数据，没有时为null */
	public byte[] contentData;
	/** 应答包的CRC */
	public byte[] CRC;
	public boolean isConnect;
	public boolean isMoneyBoxOpen;
	public boolean isCoverOpen;
	public boolean isPaperDeplenish;
	public boolean isPaperDeplenishLater;
	public boolean isKnifeError;
	public boolean isOtherError;
}
