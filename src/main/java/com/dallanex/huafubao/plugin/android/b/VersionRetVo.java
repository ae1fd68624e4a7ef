package com.dallanex.huafubao.plugin.android.b;

/**
 * java bean, 存储版本返回值对象，服务器端检查版本更新方法的返回值
 */
public final class VersionRetVo {

	/**
	 * 客户端更新URL
	 */
	public String url;
	
}
