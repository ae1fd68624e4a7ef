/*
 * Passes info-level messages straight to android.util.Log under the caller's tag.
 */
package cn.quarovo.android;

import android.util.Log;

/**
 * 日志输出
 */
public class Loger {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
