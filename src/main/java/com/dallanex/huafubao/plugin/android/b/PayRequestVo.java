package com.dallanex.huafubao.plugin.android.b;

/**
 * java bean, 支付请求对象
 */
public final class PayRequestVo {

	/** 商户号 */
	public String merId;
	/** 商品号 */
	public String goodsId;
	/** 定单号 */
	public String orderId;
	/** 定单日期 */
	public String merDate;
	/** 商品金额 */
	public String amount;
	/** 商户私有信息 */
	public String merPriv;
	/** 扩展信息 */
	public String expand;
	/** 是否获得通知结果 */
	public boolean isNetResult;
}
