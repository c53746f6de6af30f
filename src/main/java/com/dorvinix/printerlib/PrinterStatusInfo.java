package com.dorvinix.printerlib;

/** 打印机状态信息，由 PrinterPacketUtil.parseStatus 解析状态字节得到 */
public class PrinterStatusInfo {
	/** 缺纸 */
	public boolean isPaperDeplenish;
	/** 过热 */
	public boolean isOverHeat;
	/** 开盖 */
	public boolean isCoverOpen;
	/** 切刀错误 */
	public boolean isKnifeError;
	/** 接收缓存错误 */
	public boolean isRecBufferError;
	/** 任务完成 */
	public boolean isFinshTaskFlag;
	/** 打印机出错 */
	public boolean isHadPrinterError;
	/** 正在打印 */
	public boolean isPrinting;
}
