/*
 * Keeps a static registry of NetThread workers keyed by an integer, so native code can create,
 * configure, wake and query each HTTP worker by key. Every per-key method looks the key up and
 * calls straight into the thread. An unknown key, or any key after stopDestroyAllthreads,
 * therefore throws NullPointerException. The map is a plain HashMap with no locking here.
 */
package cn.quarovo.android;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 网络引擎类，http网络通信实现的管理
 * 
 */
public class NetEngine {

	private static HashMap<Integer, NetThread> threads = new HashMap<Integer, NetThread>();

	/* *********************************NetWorkThread控制方法类*********************************************** */
	public static void initThread(int mapkey, String reqUrl, int conTimeout) {
		// The worker starts at once but waits until setRunning(true); put replaces any thread
		// already under this key without stopping it.
		NetThread nt = new NetThread(reqUrl, conTimeout);
		threads.put(mapkey, nt);
		nt.start();
		NativeUtil.XLOG("initThread->mapKey():" +mapkey);
		NativeUtil.XLOG("initThread->getName():" + nt.getName());
	}

	public static void startThread(int mapKey) {// 无实现，在initThread已经实现
	}

	// 标记当前线程停止，并在同一mapKey下重新建立一个新线程
	public static void stopThread(int mapKey) {
		
		NativeUtil.XLOG("stopThread:" + threads.get(mapKey).getName());
		// Marks the old worker failed and stopped, which also interrupts it. It then puts a fresh
		// worker with a default URL and a 20000 ms timeout under the same key, so the caller must
		// set the URL and method again before running it.
		threads.get(mapKey).setNetSatus(NetThread.StatusFail);
		threads.get(mapKey).setStopedFlag(true);
		initThread(mapKey, "http://www.baidu.com", 20000);

	}

	public static void destroyThread(int mapKey) {
	}

	public static void resumeThread(int mapKey) {
		threads.get(mapKey).resume();
	}

	/* **********************************NetWorkThread通信方法类********************************************** */

	public static void notifyThread(int mapKey) {
		NetThread nt = threads.get(mapKey);
		// notify needs the worker's monitor. NetThread.run is synchronized and keeps that monitor
		// while requesting or sleeping, so this blocks until the worker is in wait().
		synchronized (nt) {
			nt.notify();
		}
	}

	public static boolean isRunning(int mapKey) {
		return threads.get(mapKey).isRunning();
	}

	public static void setRunning(int mapKey, boolean running) {
		threads.get(mapKey).setRunning(running);
	}

	public static void sleepThread(int mapKey, int sleepTime) {
		threads.get(mapKey).theadSleep(sleepTime);
	}

	public static void waitThread(int mapKey, int timeout) {
		NetThread nt = threads.get(mapKey);
		try {
			synchronized (nt) {
				// A timeout of zero or less waits with no limit; joinThread follows the same rule.
				if (timeout <= 0) {
					nt.wait();
				} else {
					nt.wait(timeout);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void joinThread(int mapKey, int timeout) {
		try {
			if (timeout <= 0) {
				threads.get(mapKey).join();
			} else {
				threads.get(mapKey).join(timeout);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void saveFile(int mapKey) {
		// The returned bytes are discarded; files are written by the worker itself when a save
		// filename was set.
		threads.get(mapKey).getResultData();
	}

	/* ******************************NetWorkThread各站数据对应操作方法类************************************** */

	public static void setUrl(int mapKey, String s) {

		threads.get(mapKey).setUrl(s);
	}

	public static void setMethod(int mapKey, String s) {
		threads.get(mapKey).setMethod(s);
	}

	public static void setSaveFilename(int mapKey, String s) {
		threads.get(mapKey).setSaveFilename(s);
	}

	public static void setConTimeout(int mapKey, int ret) {
		threads.get(mapKey).setConTimeout(ret);
	}

	public static void setPostContent(int mapKey, String s) {
		threads.get(mapKey).setPostContent(s);
	}

	public static Object getResultData(int mapKey) {
		return threads.get(mapKey).getResultData();
	}

	public static int getResultSize(int mapKey) {
		return threads.get(mapKey).getResultSize();
	}

	public static int getTotalContentSize(int mapKey) {
		return threads.get(mapKey).getTotalContentSize();
	}

	public static int getOverContentSize(int mapKey) {
		return threads.get(mapKey).getOverContentSize();
	}

	/* *********************************NetWorkThread各站状态转换方法类******************************************* */

	public static void setNetSatus(int mapKey, int newStatus) {
		threads.get(mapKey).setNetSatus(newStatus);
	}

	public static int getNetSatus(int mapKey) {
		return threads.get(mapKey).getNetSatus();
	}

	/* ************************************NetWorkThread生命结束方法类***************************************** */
	/**
	 * 停止并结束所有已使用的网络线程
	 */
	public static void stopDestroyAllthreads() {
		Iterator<NetThread> it = threads.values().iterator();
		NetThread nt;
		while (it.hasNext()) {
			nt = it.next();
			// Each worker is flagged and interrupted but not joined. Clearing the map means later
			// per-key calls fail until initThread runs again.
			nt.setStopedFlag(true);
		}
		threads.clear();
	}

}
