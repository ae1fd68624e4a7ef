/*
 * Worker thread that performs one HTTP request each time it is activated. A caller sets the URL,
 * method, optional POST body and save filename, then setRunning(true) wakes run(). run() reads the
 * response into memory, optionally saves it, marks StatusOK and clears runningFlag to wait again.
 * On any exception the status becomes StatusFail and, after a pause, the same request is retried
 * because runningFlag stays set; only setStopedFlag(true) ends the loop.
 */
package cn.quarovo.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

/**
 * 网络线程类，http网络通信实现的具体操作
 * 
 */
public class NetThread extends Thread {
	private String reqUrl;
	private int conTimeout;
	private String method;
	private String saveFilename;
	private String postContent;
	private int totalContentSize;// 全部的数据长度
	private int overContentSize;// 当前流水收到的数据
	private int resultSize;// 结果字符串数组的长度
	private byte[] resultData;
	/**
	 * One of the Status constants below, or 0 before the first request starts.
	 */
	private int netStatus;

	/**
	 * True while a request is pending; run() waits whenever it is false.
	 */
	private boolean runningFlag;
	private boolean StopedFlag = false;

	/** 此线程所需要的参数设置 */
	public NetThread(String reqUrl, int conTimeout) {
		// method stays null until setMethod is called, and run() needs it for every network
		// request.
		this.StopedFlag = false;
		this.runningFlag = false;
		this.reqUrl = reqUrl;
		this.conTimeout = conTimeout;
	}

	/** 获取全部的数据长度 */
	public int getTotalContentSize() {
		return totalContentSize;
	}

	/** 当前流水收到的数据 */
	public int getOverContentSize() {
		return overContentSize;
	}

	/** 设置文件保存的路径 */
	public void setSaveFilename(String saveFilename) {
		this.saveFilename = saveFilename;
	}

	/** 设置提交数据的内容 */
	public void setPostContent(String postContent) {
		this.postContent = postContent;
	}

	/** 获取线程运行状态 */
	public boolean isRunning() {
		return runningFlag;
	}

	/** 设置线程运行状态 */
	public synchronized void setRunning(boolean running) {
		runningFlag = running;
		// notify wakes run() from wait(). This method holds the same monitor, so it blocks while
		// run() is busy outside wait().
		if (running) {
			this.notify();
		}
	}

	/** 线程主循环：等待任务并执行http请求，直到被标记停止 */
	public synchronized void run() {

		while (!this.StopedFlag) {
			try {
				if (!runningFlag) {
					this.wait();
				} else if (saveFilename != null && saveFilename.indexOf("sound") >= 0) {// 过滤声音
					// A save filename containing "sound" skips the network: ten zero bytes are
					// saved under that name and all sizes report 10.
					netStatus = StatusIsbegin;
					totalContentSize = 10;
					overContentSize = 10;
					resultSize = 10;
					resultData = new byte[10];
					NativeUtil.saveAppFile(saveFilename, resultData, "ww");
					netStatus = StatusOK;// 重置
					runningFlag = false;// 线程等待
					continue;
				} else {
					// Only the received count is reset; totalContentSize keeps the previous value
					// until the new response arrives.
					netStatus = StatusIsbegin;
					overContentSize = 0;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					URL url = new URL(reqUrl);
					HttpURLConnection connection = null;
					filterCMWAP = false;
					boolean is3guu = false;
					// For one particular host an ApnManager connection is required first; if it
					// cannot be prepared, the worker pauses and tries again on the next loop pass.
					if (reqUrl.indexOf("js.i139.cn") >= 0) {// 如果请求js.i139.cn下的资源
						is3guu = true;
						if (!ApnManager.isCMWAPconned()) {// 建立一次cmwap网络
							if (!ApnManager.prepareCMWAP()) {
								theadSleep(retrySleepTime);
								baos.close();
								continue;
							}
						}
					}

					// When ApnManager reports that connection, the request goes through a fixed
					// HTTP proxy.
					if (ApnManager.isCMWAPconned()) {
						Proxy proxy = new Proxy(Proxy.Type.HTTP,
								new InetSocketAddress("10.0.0.172", 80));
						connection = (HttpURLConnection) url
								.openConnection(proxy);
						filterCMWAP = true;
						ApnManager.destroyCMWAP();// 使用cmwap网络
					} else {
						connection = (HttpURLConnection) url.openConnection();
					}
					connection.setUseCaches(false);
					connection.setDoOutput(true);
					connection.setConnectTimeout(conTimeout);

					connection.setRequestMethod(method);
					connection
							.addRequestProperty("Content-Type",
									"application/octet-stream; charset=utf-8");

					connection.connect();

					// postContent must be non-null for POST; it is sent as UTF-8 after connect().
					if (method.equals("POST")) {
						DataOutputStream out = new DataOutputStream(connection
								.getOutputStream());
						out.write(postContent.getBytes("UTF-8"));
						out.flush();
						out.close();

					}

					InputStream is = connection.getInputStream();
					// getContentLength returns -1 when the length is unknown.
					totalContentSize = connection.getContentLength();
					netStatus = StatusReading;// 开始读取文件

					// write is to baos
					byte[] buf = new byte[128];
					int bsize;

					while (true) {
						
						// Reads up to 128 bytes at a time; a 300-byte body arrives as 128, 128 and
						// 44, so overContentSize goes 128, 256, 300.
						bsize = is.read(buf);
						if (bsize == -1) {
							resultData = baos.toByteArray();
							resultSize = resultData.length;
							// The filename is cleared after saving, so a later request only saves
							// if a new name is set.
							if (saveFilename != null && !"".equals(saveFilename)) {
								NativeUtil.saveAppFile(saveFilename, resultData, "ww");
								this.saveFilename = null;
							}
							netStatus = StatusOK;// 文件下载成功
							runningFlag = false;// 等待

							baos.flush();
							baos.close();
							connection.disconnect();
							if (is3guu) {
								ApnManager.destroyCMWAP();
							}
							break;
						} else {
							baos.write(buf, 0, bsize);
							overContentSize += bsize;
						}
					}
				}
			} catch (MalformedURLException e) {
				// runningFlag is left true, so after the pause the same request runs again. An
				// interrupt from setStopedFlag during wait() lands in these handlers. theadSleep
				// then returns at once and the loop exits.
				netStatus = StatusFail;
				theadSleep(retrySleepTime);
				NativeUtil.XLOG("MalformedURLException", e.getMessage());
			} catch (ProtocolException e) {
				netStatus = StatusFail;
				theadSleep(retrySleepTime);
				NativeUtil.XLOG("ProtocolException", e.getMessage());
			} catch (InterruptedException e) {
				netStatus = StatusFail;
				theadSleep(retrySleepTime);
				NativeUtil.XLOG("InterruptedException", e.getMessage());
			} catch (IOException e) {
				netStatus = StatusFail;
				theadSleep(retrySleepTime);
				NativeUtil.XLOG("IOException", e.getMessage());
			} catch (Exception ioe) {
				netStatus = StatusFail;
				theadSleep(retrySleepTime);
				NativeUtil.XLOG("unknow KException", "" + ioe.getMessage());
			}
		}

	}

	public void setStopedFlag(boolean StopedFlag) {
		this.StopedFlag = StopedFlag;
		if (StopedFlag) {
			// Interrupting wakes a thread blocked in wait() or sleep() so it can see the flag.
			this.interrupt();// 唤醒等待或暂停中的线程，使其退出主循环
		}
	}

	/** 设置网络请求的url地址 */
	public void setUrl(String url) {
		reqUrl = url;
	}

	/** 设置请求方式，POST或GET请求 */
	public void setMethod(String method) {
		this.method = method;
	}

	/** 设置连接超时 */
	public void setConTimeout(int conTimeout) {
		this.conTimeout = conTimeout;
	}

	/** 获取网络请求返回的的数据的byte数组 */
	public byte[] getResultData() {
		return resultData;
	}

	/** 设置网络连接状态 */
	public void setNetSatus(int netStatus) {
		this.netStatus = netStatus;
	}

	/** 获取当前网络状态 */
	public int getNetSatus() {
		return netStatus;
	}

	/** 线程暂停；已标记停止的线程不再暂停，直接退出主循环 */
	public void theadSleep(int time) {
		// An interrupted sleep also returns early after printing the stack trace.
		if (StopedFlag) {
			return;
		}
		try {
			sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** 获取返回数据的整体长度 */
	public int getResultSize() {
		return resultSize;
	}

	private final static int StatusOK = 1;
	public final static int StatusFail = 2;
	private final static int StatusIsbegin = 3;
	private final static int StatusReading = 4;

	private final static int retrySleepTime = 10000;// 请求失败后重试前暂停的毫秒数

	private boolean filterCMWAP;

}
