/*
 * Base activity that, on creation, publishes itself as the static context other classes read,
 * captures the device and subscriber ids from the telephony service, and shows the main layout.
 * The static fields stay null until the first onCreate runs.
 */
package cn.quarovo.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.quarovo.Fish.R;
import cn.quarovo.android.NativeUtil;

/**
 * 游戏的基础Activity，保存C层需要的上下文与手机信息
 */
public class KooUiActivity extends Activity {

	/** 当前运行的游戏Activity */
	public static Activity sAppContext = null;
	/**
	 * Filled in onCreate from TelephonyManager; stays null if reading phone state is refused.
	 */
	public static String mIMEI = null;
	public static String mIMSI = null;

	/** 把外部广播转入c中处理 */
	public static native void NativeBroadcast();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sAppContext = this;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			mIMEI = tm.getDeviceId();
			mIMSI = tm.getSubscriberId();
		} catch (SecurityException e) {// 没有读取手机状态的权限
			NativeUtil.XLOG("READ_PHONE_STATE: " + e.getMessage());
		}
		setContentView(R.layout.main);
	}
}
