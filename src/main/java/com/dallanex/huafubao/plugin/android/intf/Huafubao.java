/*
 * Validates a payment request given as a string map, then either starts an external billing
 * activity with the request as Intent extras or, when that package is not installed, asks a server
 * for a download URL and offers to open it. setRequest drives the flow: map2CP builds the request
 * object, checkCP stops at the first missing required field, and checkNetwork and isAvilible pick
 * the branch before lauch starts the activity for a result. Errors go to the listener's onError,
 * whose true return also lets this class show a Toast or start the server check. The dialog and
 * versionRetVo fields are shared between setRequest and the handler, which handles later messages
 * on the thread that built this object.
 */
package com.dallanex.huafubao.plugin.android.intf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dallanex.huafubao.plugin.android.a.HttpRequest;
import com.dallanex.huafubao.plugin.android.b.PayRequestVo;
import com.dallanex.huafubao.plugin.android.b.VersionRetVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: Huafubao
 * @Description: 插件接口，活动该对象可以完成插件调用
 */
public class Huafubao {

	/***errorCode****/
	public static final int ERROR_NO_MERID							= 1;									
	/**
	 * These codes are passed as the first argument of onError, each paired with the matching
	 * message string below.
	 */
	public static final int ERROR_NO_GOODSID						= 2;									
	public static final int ERROR_NO_ORDERID						= 3;									
	public static final int ERROR_NO_MERDATE						= 4;									
	public static final int ERROR_NO_AMOUNT							= 5;									
	public static final int ERROR_NO_INSTALL						= 6;									
	public static final int ERROR_NO_NETWORK						= 7;									
	public static final int ERROR_NO_CHINA_MOBILE					= 8;									
	
	/***errorInfo*****/
	
	public static final String SUCC 								= "succ";								
	public static final String ERROR_NO_MERID_STR					= "商户号不能为空！";						
	public static final String ERROR_NO_GOODSID_STR					= "商品号不能为空！";						
	public static final String ERROR_NO_ORDERID_STR					= "定单号不能为空！";						
	public static final String ERROR_NO_MERDATE_STR					= "定单日期不能为空！";						
	public static final String ERROR_NO_AMOUNT_STR					= "商品金额不能为空！";						
	public static final String ERROR_NO_NETWORK_STR					= "没有可用的网络！";     					 
    public static final String ERROR_NO_INSTALL_STR					= "没有安装话付宝安全支付服务！";
    
    /*****请求参数名******/
    public static final String MERID_STRING                         = "merId";
    public static final String GOODSID_STRING                       = "goodsId";
    public static final String ORDERID_STRING                       = "orderId";
    public static final String MERDATE_STRING                       = "merDate";
    public static final String EXPAND_STRING                        = "expand";
    public static final String MERPRIV_STRING			            = "merPriv";
    public static final String AMOUNT_STRING			            = "amount";
    /**
     * Unlike the other keys, this one is never read from the request map; isNetResult comes only
     * from the boolean argument of setRequest and is sent as a boolean extra.
     */
    public static final String ISNETRESULT_STRING		            = "isNetResult";
	
	/*****功能常量******/
	public static final String PACKAGAENAME         				= "com.dallanex.huafubao";
	/**
	 * Together with PACKAGAENAME this forms the explicit component in lauch, so the Intent targets
	 * exactly this activity class.
	 */
	private static final String BILLINGNAME      					= "com.dallanex.huafubao.ui.BillingActivity";
	/**
	 * Request code given to startActivityForResult, so the host Activity's onActivityResult sees
	 * 5554 for replies from the billing activity.
	 */
	public static final int HUAFUBAOREQCODE         				= 5554;                                                        
	public static final int HUAFUBAORESULTCODE      				= 5556;
	public static final String Dialog_Title         				= "提示";                               
	
	private HuafubaoListener huafubaoListener;
	private Activity activity;
		
	/**
	 * Progress dialog opened in setRequest before the server check and dismissed by the handler
	 * when a reply message arrives.
	 */
	Dialog dialog = null;
	
	/**
	 * 服务器返回的版本信息
	 */
	VersionRetVo versionRetVo = null;
	
	/**
	 * The handler field is created during construction, so this object should be built on a thread
	 * with a Looper, normally the UI thread.
	 */
	public Huafubao(Activity activity, HuafubaoListener huafubaoListener) {
		this.activity = activity;
		this.huafubaoListener = huafubaoListener;
	}
	
	/**
	 * 
	 * @Title: setRequest
	 * @param requestParams
	 * @param isNetResult
	 * @return void
	 */
	public void setRequest(Map<String, String> requestParams,boolean isNetResult) {
			//把请求map解析生产请求的对象
			PayRequestVo  cp=map2CP(requestParams);
			
			//设置是否获得通知结果
			cp.isNetResult=isNetResult;
			
			//设置请求
			setRequest(cp);
	}
	
	/**
	 * 
	 * @Title: setRequest
	 * @param requestParams
	 * @return void
	 */
	public void setRequest(Map <String ,String> requestParams){
			//默认获得通知结果
			setRequest(requestParams,true);
	}

	private PayRequestVo map2CP(Map<String, String> requestParams) {
		
		PayRequestVo  vo =new PayRequestVo();
		
		vo.merId 	= requestParams.get(MERID_STRING);
		vo.goodsId 	= requestParams.get(GOODSID_STRING);
		vo.orderId 	= requestParams.get(ORDERID_STRING);
		vo.merDate 	= requestParams.get(MERDATE_STRING);
		vo.amount 	= requestParams.get(AMOUNT_STRING);
		
		vo.merPriv 	= requestParams.get(MERPRIV_STRING);
		vo.expand 	= requestParams.get(EXPAND_STRING);
		
		return vo;

	}

	/**
	 * 
	 * @Title: setRequest
	 * @Description: 处理请求
	 * @param cp
	 * @return void
	 */
	private void setRequest(PayRequestVo cp ){
			//请求参数验证
			if (checkCP(cp)) {
					//检查网络是否可用
					if (!checkNetwork(activity)) {
						// With no usable network the request stops here; neither the launch nor
						// the server check is tried.
						if (huafubaoListener.onError(ERROR_NO_NETWORK, ERROR_NO_NETWORK_STR)) {
							Toast.makeText(activity, ERROR_NO_NETWORK_STR, Toast.LENGTH_SHORT).show();
						}
					}
					//检查本地是否已安装话付宝安全支付服务
					else if (isAvilible(PACKAGAENAME)) {
						lauch(cp);
					} else {
						// A false return from onError means the caller handles the missing package
						// itself, and nothing more happens.
						if(huafubaoListener.onError(ERROR_NO_INSTALL, ERROR_NO_INSTALL_STR)){
								   //从服务器获得版本号与地址
						           dialog = ProgressDialog.show(activity, Dialog_Title, "正在检查安全支付环境....");
						           // Fixed values sent in the JSON body of the version check; they
						           // do not depend on the request.
						           String clientName="RemoteBilling";
						           String versionCode="1.0";
						           String type="1";
						           JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("clientName", clientName);
									jsonObject.put("versionCode", versionCode);
									jsonObject.put("type", type);
									String  request=jsonObject.toString();
									// The handler is handed over so replies can reach
									// handleMessage, which closes the progress dialog opened
									// above; the number 3 is passed unchanged.
									HttpRequest httpRequest=new HttpRequest(handler,3,request);
									httpRequest.start();
								} catch (JSONException e) {
									e.printStackTrace();
								}	
						}
					}
		}
	}

	/**
	 * 
	 * @Title: simpleDownload
	 * @Description: 调用浏览器打开下载地址
	 * @param url
	 * @return void
	 */
	private void simpleDownload(String url) {
		Uri uri = Uri.parse(url);
		// ACTION_VIEW lets the system pick an app for the URL, typically a browser, which performs
		// the download.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);	
	}

	/**
	 * 
	 * @Title: lauch
	 * @Description: 启动应用
	 * @param cp
	 * @return void
	 */
	private void lauch(PayRequestVo cp) {
		Intent intent = new Intent();   
		// Every request field, including null ones, is copied under the same key names map2CP
		// reads, so the billing activity sees the caller's map keys.
		intent.setComponent(new ComponentName(PACKAGAENAME,BILLINGNAME));
		intent.putExtra(MERID_STRING, cp.merId);
		intent.putExtra(GOODSID_STRING, cp.goodsId);
		intent.putExtra(ORDERID_STRING, cp.orderId);
		intent.putExtra(MERDATE_STRING, cp.merDate);
		intent.putExtra(AMOUNT_STRING, cp.amount);
		intent.putExtra(MERPRIV_STRING, cp.merPriv);
		intent.putExtra(EXPAND_STRING, cp.expand);
		intent.putExtra(ISNETRESULT_STRING, cp.isNetResult);
		activity.startActivityForResult(intent, HUAFUBAOREQCODE);
	}

    private boolean checkCP(PayRequestVo cp){
    		// The else-if chain reports only the first missing field: with merId empty and goodsId
    		// null, only ERROR_NO_MERID reaches onError and the result is false.
    		boolean  isOk=true;

    		/*******检查是否有商户号*********/
			if (cp.merId==null||"".equals(cp.merId)) {
				if (huafubaoListener.onError(ERROR_NO_MERID, ERROR_NO_MERID_STR)) {
					Toast.makeText(activity, ERROR_NO_MERID_STR, Toast.LENGTH_SHORT).show();
				}
				isOk=false;
			}
			
			/*******检查是GoodsID*********/
			else if (cp.goodsId==null||"".equals(cp.goodsId)) {
				if (huafubaoListener.onError(ERROR_NO_GOODSID, ERROR_NO_GOODSID_STR)) {
					Toast.makeText(activity, ERROR_NO_GOODSID_STR, Toast.LENGTH_SHORT).show();
				}
				isOk=false;
			}

			/*******检查是orderId*********/
			else if (cp.orderId==null||"".equals(cp.orderId)) {
				if (huafubaoListener.onError(ERROR_NO_ORDERID, ERROR_NO_ORDERID_STR)) {
					Toast.makeText(activity, ERROR_NO_ORDERID_STR, Toast.LENGTH_SHORT).show();
				}
				isOk=false;
			}

			/*******检查是MerDate*********/
			else if (cp.merDate==null||"".equals(cp.merDate)) {
				if (huafubaoListener.onError(ERROR_NO_MERDATE, ERROR_NO_MERDATE_STR)) {
					Toast.makeText(activity, ERROR_NO_MERDATE_STR, Toast.LENGTH_SHORT).show();
				}
				isOk=false;
			}

			/*******检查是Amount*********/
			else if (cp.amount==null||"".equals(cp.amount)) {
				if (huafubaoListener.onError(ERROR_NO_AMOUNT, ERROR_NO_AMOUNT_STR)) {
					Toast.makeText(activity, ERROR_NO_AMOUNT_STR, Toast.LENGTH_SHORT).show();
				}
				isOk=false;
			}
			return isOk;
			
    }
    
	/**
	 * 
	 * @Title: checkNetwork
	 * @Description: 检查网络的可用性
	 * @param context
	 * @return boolean
	 */
	private boolean checkNetwork(Context context) {
		ConnectivityManager outmgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is connected, which the next line
		// treats as unavailable.
		NetworkInfo nif = outmgr.getActiveNetworkInfo();
		return (nif != null) ? nif.isAvailable() : false;
	}
	
	/**
	 * @Title: isAvilible
	 * @Description: 检查本地是否安装了对应的固定packagename的应用
	 * @param packageName
	 * @return boolean
	 */
	public boolean isAvilible(String packageName) {
		PackageManager packageManager =activity.getPackageManager();
		// 获取本地已安装的应用
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		// 将所有软件的包放入列表
		List<String> packageNames = new ArrayList<String>();
		if (pinfo != null) {
			// Linear scan over every installed package name, then an exact, case-sensitive match
			// with contains; a null list gives false.
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				packageNames.add(pn);// 将所有包名放入一个列表
			}
		}
		// 判断手机内是否有包packageName
		return packageNames.contains(packageName);
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that constructed this object and
	 * may touch dialogs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// dialog is the progress dialog set in setRequest, so this assumes a reply only
			// follows that call.
			dialog.dismiss();
			// For what equal to 100, the text of msg.obj is shown as the alert message and no
			// install prompt follows.
			if (msg.what == 100) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Dialog_Title).setMessage(msg.obj.toString())
						.setPositiveButton("确定", null);
				builder.create().show();
			} else {
				// A fresh object per reply, so the URL read by the install button is always from
				// the latest message.
				versionRetVo=new VersionRetVo();
				try {
					JSONObject jsonBody= new JSONObject(msg.obj.toString());
					// The value is discarded, but getString throws JSONException when the key is
					// missing, so a reply without retCode ends in the parse-error alert.
					jsonBody.getString("retCode");
					versionRetVo.url=jsonBody.getString("URL");
				} catch (JSONException e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(Dialog_Title).setMessage("解析服务器数据错误。")
							.setPositiveButton("确定", null);
					builder.create().show();
					e.printStackTrace();
					// Returning here keeps the install prompt from appearing without a URL.
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Dialog_Title).setMessage("您手机上没有安装安全支付服务，是否安装？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// versionRetVo is read when the button is clicked, so it uses
								// whatever the field holds at that moment.
								simpleDownload(versionRetVo.url);
							}
						});
				// Cancel only closes the prompt; onError was already sent before the server check.
				builder.setNegativeButton("取消", null);
				builder.create().show();
				super.handleMessage(msg);
			}
		}
	};
}
