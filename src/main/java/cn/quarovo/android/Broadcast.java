/*
 * Receives external broadcasts and passes them to native code. The Intent is stored in mIntent
 * before NativeBroadcast runs, so getBrIntent can return it during that call. Any Exception or
 * Error thrown is swallowed.
 */
package cn.quarovo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.quarovo.ui.KooUiActivity;

/**
 * 广播消息的接收器，用于接收外部广播消息并直接转入c中处理
 */
public class Broadcast extends BroadcastReceiver {

	private Intent mIntent = null;
	/**
	 * 设置当前接收到广播的消息体，并转入c中处理
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			mIntent = intent;
			KooUiActivity.NativeBroadcast();//转入c中处理广播
			
		} catch (Exception ke) {

		} catch (Error ke) {

		}

	}
	
	/**
	 * 返回在C中所需要的数据
	 * @return Intent 返回的机数据
	 */
	public Intent getBrIntent() {
		return mIntent;
	}	
	
}
