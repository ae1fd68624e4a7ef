/*
 * Switches the device's preferred access point to the one whose apn column is cmwap, waits for it
 * to connect, and can later put back the access point that was preferred before. prepareCMWAP
 * looks up both ids through the telephony carriers provider and writes the cmwap id to the
 * preferapn row. It then polls isCMWAPconned until the connection is up or it gives up. The
 * earlier id goes into sOldApnId only when that field is empty and the switch succeeded, so
 * repeated prepares keep the original choice for destroyCMWAP to restore. Every method reads its
 * context from KooUiActivity.sAppContext, which is null until that activity's onCreate has run.
 */
package cn.quarovo.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.quarovo.ui.KooUiActivity;

/**
 * 中国移动cmwap接入点的判断、切换与恢复
 */
public class ApnManager {

	private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/** prepareCMWAP之前的首选接入点，没有切换过时为null */
	private static String sOldApnId = null;

	/** 当前活动网络是否为cmwap接入点 */
	public static boolean isCMWAPconned() {
		ConnectivityManager cm = (ConnectivityManager) KooUiActivity.sAppContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A missing active network gives false instead of a null dereference, and the extra-info
		// text must match cmwap ignoring case.
		return info != null && info.isConnected() && "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}

	/** 把cmwap设为首选接入点并等它连上；设备不允许应用修改接入点时返回false */
	public static synchronized boolean prepareCMWAP() {
		ContentResolver cr = KooUiActivity.sAppContext.getContentResolver();
		try {
			String cmwapId = queryId(cr, APN_URI, "apn=?", new String[] { "cmwap" });
			// Read before setPreferApn overwrites the preferred row, since reading it afterwards
			// would return the cmwap id itself.
			String oldId = queryId(cr, PREFER_APN_URI, null, null);
			if (cmwapId == null || !setPreferApn(cr, cmwapId)) {
				return false;
			}
			if (sOldApnId == null) {
				sOldApnId = oldId;
			}
			// At most 20 polls of 500 ms each, so the wait lasts about 10 seconds before the last
			// check decides the result.
			for (int i = 0; i < 20 && !isCMWAPconned(); i++) {
				Thread.sleep(500);
			}
			return isCMWAPconned();
		} catch (Exception e) {// 只有系统应用可以修改接入点
			NativeUtil.XLOG("ApnManager", "prepareCMWAP: " + e);
			return false;
		}
	}

	/** 恢复prepareCMWAP之前的首选接入点，没有需要恢复的时什么也不做 */
	public static synchronized void destroyCMWAP() {
		if (sOldApnId == null) {
			return;
		}
		try {
			setPreferApn(KooUiActivity.sAppContext.getContentResolver(), sOldApnId);
		} catch (Exception e) {
			NativeUtil.XLOG("ApnManager", "destroyCMWAP: " + e);
		}
		// Cleared even when the write above failed, so a failed restore is not retried by a later
		// call.
		sOldApnId = null;
	}

	/**
	 * Returns the _id of the first matching row, or null when the provider gives no cursor or no
	 * rows; the cursor is closed on every path that opened it.
	 */
	private static String queryId(ContentResolver cr, Uri uri, String selection, String[] args) {
		Cursor c = cr.query(uri, new String[] { "_id" }, selection, args, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static boolean setPreferApn(ContentResolver cr, String id) {
		ContentValues values = new ContentValues();
		values.put("apn_id", id);
		// Success means the provider reported at least one changed row; zero rows counts as
		// failure.
		return cr.update(PREFER_APN_URI, values, null, null) > 0;
	}
}
