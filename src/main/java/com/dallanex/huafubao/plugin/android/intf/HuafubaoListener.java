package com.dallanex.huafubao.plugin.android.intf;

/**
 * 插件错误的回调，由游戏实现
 */
public interface HuafubaoListener {

	/**
	 * @param code 错误码，见Huafubao.ERROR_*
	 * @param msg 错误信息
	 * @return true 时插件再用Toast提示该错误
	 */
	boolean onError(int code, String msg);
}
