package com.dallanex.huafubao.plugin.android.b;

/**
 * java bean, 支付请求对象
 */
public final class a {

	/** 商户号 merId */
	public String a;
	/** 商品号 goodsId */
	public String b;
	/** 定单号 orderId */
	public String c;
	/** 定单日期 merDate */
	public String d;
	/** 商品金额 amount */
	public String e;
	/** 商户私有信息 merPriv */
	public String f;
	/** 扩展信息 expand */
	public String g;
	/** 是否获得通知结果 isNetResult */
	public boolean h;
}
