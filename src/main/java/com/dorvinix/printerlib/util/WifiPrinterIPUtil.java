/*
 * search replaces any running search with a new background thread, which runs scan until the time
 * is up or cancelSearch interrupts it. Each round probes the 254 hosts of the /24 prefix in
 * parallel and then walks the results in host order. A host that accepted a connection on port
 * 9100 is passed to the handler only the first time it is seen. Rounds repeat with a 200 ms pause,
 * so a printer switched on during the search is still found. search and cancelSearch are
 * synchronized on the singleton, so only one search thread is tracked.
 */
package com.dorvinix.printerlib.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 搜索同一网段中的Wi-Fi打印机：在搜索时间内反复探测网段内每个地址的打印端口（9100），每台打印机只回调一次。
 * 系统属性 printerlib.search.network 可指定本机地址，按它所在的网段搜索；未指定时取本机网卡的IPv4地址。
 */
public class WifiPrinterIPUtil {

	/** 指定本机地址的系统属性 */
	public static final String NETWORK_PROPERTY = "printerlib.search.network";
	/** 打印机端口 */
	private static final int PRINTER_PORT = 9100;
	/** 探测一个地址的连接时间（ms） */
	private static final int PROBE_TIMEOUT = 300;
	/** 两轮探测之间的间隔（ms） */
	private static final int ROUND_PAUSE = 200;
	/**
	 * With a 300 ms connect timeout, one round over 254 silent hosts on 32 threads takes about 8
	 * batches of 300 ms, roughly 2.4 s.
	 */
	private static final int PROBE_THREADS = 32;

	private static WifiPrinterIPUtil instance;

	private Thread searchThread;

	/** 搜索结果回调 */
	public interface RefleshHandler {
		/**
		 * 找到一台打印机，在搜索线程中调用
		 * 
		 * @param ip
		 *            打印机IP地址
		 */
		void onPrinterFound(String ip);
	}

	private WifiPrinterIPUtil() {
	}

	public static synchronized WifiPrinterIPUtil getInstance() {
		if (instance == null) {
			instance = new WifiPrinterIPUtil();
		}
		return instance;
	}

	/**
	 * 开始搜索，不阻塞调用者；正在进行的搜索先被取消
	 * 
	 * @param searchTime
	 *            搜索时间（ms）
	 * @param handler
	 *            回调
	 */
	public synchronized void search(final int searchTime, final RefleshHandler handler) {
		cancelSearch();
		searchThread = new Thread("wifi-printer-search") {
			@Override
			public void run() {
				// The thread passes itself in, so scan checks its own interrupt flag and not the
				// searchThread field, which a newer search may already have replaced.
				scan(this, searchTime, handler);
			}
		};
		searchThread.start();
	}

	/** 取消搜索 */
	public synchronized void cancelSearch() {
		if (searchThread != null) {
			// The interrupt ends scan at its next check, its waiting Future.get or its sleep.
			// scan's finally block then shuts the probe pool down.
			searchThread.interrupt();
			searchThread = null;
		}
	}

	private void scan(Thread self, int searchTime, RefleshHandler handler) {
		List<String> hosts = subnetHosts();
		Set<String> found = new HashSet<>();
		ExecutorService pool = Executors.newFixedThreadPool(PROBE_THREADS);
		// The deadline is checked only between rounds, so a search can run past searchTime by up
		// to one round.
		long end = System.currentTimeMillis() + searchTime;
		try {
			while (!self.isInterrupted() && System.currentTimeMillis() < end) {
				List<Future<Boolean>> probes = new ArrayList<>();
				for (final String host : hosts) {
					probes.add(pool.submit(() -> acceptsConnection(host)));
				}
				for (int i = 0; i < hosts.size(); i++) {
					// found.add returns false for a host already reported, so each printer
					// triggers onPrinterFound at most once per search. The interrupt check keeps
					// results from being reported after a cancel.
					if (probes.get(i).get() && !self.isInterrupted() && found.add(hosts.get(i))) {
						handler.onPrinterFound(hosts.get(i));
					}
				}
				Thread.sleep(ROUND_PAUSE);
			}
		} catch (InterruptedException | ExecutionException e) {
			LogUtil.debug("WifiPrinterIPUtil", "search ended: " + e);
		} finally {
			pool.shutdownNow();
		}
	}

	private static boolean acceptsConnection(String host) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, PRINTER_PORT), PROBE_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** 本机所在网段（/24）的全部主机地址 */
	private static List<String> subnetHosts() {
		String own = System.getProperty(NETWORK_PROPERTY);
		if (own == null) {
			own = localAddress();
		}
		if (own == null) {
			return Collections.emptyList();
		}
		// Everything up to the last dot is kept, so an address a.b.c.d gives hosts a.b.c.1 through
		// a.b.c.254, the own address included.
		String prefix = own.substring(0, own.lastIndexOf('.') + 1);
		List<String> hosts = new ArrayList<>();
		for (int i = 1; i < 255; i++) {
			hosts.add(prefix + i);
		}
		return hosts;
	}

	/** 本机第一个非回环网卡的IPv4地址 */
	private static String localAddress() {
		try {
			// Interfaces are taken in the order the platform lists them. The first non-loopback
			// IPv4 address wins, whatever kind of interface it is on.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			LogUtil.info("WifiPrinterIPUtil", e.toString());
		}
		return null;
	}
}
