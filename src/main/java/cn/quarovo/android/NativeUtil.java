/*
 * Static bridge that native code calls to reach platform services. SysFun maps an integer message
 * code to an action or a query and returns the result boxed as an Object, or null. The file
 * helpers all go to FileUtils through the synchronized loadAppFile and saveAppFile. Most methods
 * reach the app through the shared KooUiActivity.sAppContext, which must already be set.
 * getFilePath caches its answer in iFilepath.
 */
package cn.quarovo.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import cn.quarovo.ui.KooUiActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeUtil {

	public static final String TAG = "zyp";
	
	/**
	 * Message codes for SysFun; only the codes named in its switch do anything, and every other
	 * code returns null.
	 */
	static final int ESendToBackground = 0;
	static final int EGetScreenSize    = 1;
	static final int ESetZoom          = 2;
	static final int EForceExit        = 3;
	static final int EGetModel         = 4;
	static final int EGetIMEI          = 5;
	static final int EGetMachineUid    = 6;
	static final int EResetOffscreen   = 7;
	static final int EScreenDeviceChanged = 8;
	static final int ESetWideScreen    = 9;
	static final int ESetScreenLight   = 10;
	static final int EOfflineMode      = 11;
	static final int EGetMobileLocal   = 12;
	static final int ESwitchInput      = 13;
	static final int EOpenSendUi       = 14;
	static final int EGetFreeRAM       = 15;
	static final int ESmsEngStarted    = 16;
	static final int ESmsReceived      = 17;
	static final int EDeleteFile	   = 18;
	static final int ESetExtCanvasData = 19;
	static final int EOpenURL          = 20;
	static final int EGetMobileNo      = 21;
	static final int EAutoUpgradeChange= 22;
	static final int EMkDir            = 23;
	static final int ESilentMode       = 24;
	static final int EGetOS            = 25;
	static final int EGetOSVersion     = 26;
	static final int EReserved_1       = 27;
	static final int EReserved_2       = 28;
	static final int EMsgGetResourceData = 29;//文件操作
	static final int EGetChannel       = 30;
	static final int EGetGameVersion   = 31;
	static final int EGetIMSI          = 32;
	
	/**
	 * Cache for getFilePath: null until the first call, then reused for the rest of the process
	 * even if the storage state changes.
	 */
	static String iFilepath = null;
	
	
	/**
	 * C发送各种消息标识调用Android提供的底层方法
	 * @param code 消息标识
	 * @param obj 消息附带的参数
	 * @return 返回处理后的数据
	 */
	public static Object SysFun(int code, Object obj) {
		// Stays null for codes that only perform an action, such as ESetWideScreen or EOpenURL,
		// and for unhandled codes.
		Object ret = null;
		XLOG("SysFun " + code);
		switch (code) {
		case ESetWideScreen:
			XLOG("ESetWideScreen = ");
			setWideScreen(obj);
			break;
		case EGetOS:
			ret = "android";
			break;
		case EGetOSVersion:
			ret = Build.VERSION.RELEASE;
			break;
		case EResetOffscreen:
			XLOG("EResetOffscreen");
			break;
		case EMsgGetResourceData:
			// obj must be non-null here and for EOpenURL, since toString() is called on it.
			ret = GetResourceData(obj.toString());
			break;
		case EOpenURL:
			browserInterface(obj.toString());
			break;
		case EGetModel:
			// Spaces are stripped, so a model of "AB 12 X" is returned as "AB12X".
			ret = Build.MODEL.replace(" ", "");
			break;
		case EGetIMEI:
			ret = KooUiActivity.mIMEI;
			break;
		case EGetIMSI:
			ret = KooUiActivity.mIMSI;
			break;
		case EGetChannel:
			ret = "0";
			break;
		case EGetFreeRAM:
			// freeMemory is the free Java heap in bytes, not device RAM; integer division gives
			// kilobytes, e.g. 2500000 bytes gives 2441, returned as a Long.
			ret = Runtime.getRuntime().freeMemory() / 1024;
			break;
		case EGetGameVersion:
			ret = getVersionName(KooUiActivity.sAppContext);
			break;
		default:
			break;
		}

		return ret;
	}
	
	
	/**
	 * 获取游戏版本号
	 * @param context 游戏上下文环境
	 * @return 游戏当前版本号
	 */
	public static String getVersionName(Context context) {
		// Returned unchanged when the package lookup throws.
		String verName = "quarovo";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				// Concatenation turns a null versionName into the text "null" rather than keeping
				// the default.
				verName = "" + info.versionName;
				System.out.println(verName);
			}
		} catch (Exception e) {
		}
		return verName;
	}
	/**
	 * 返回应用程序的版本号 
	 * @param context 上下文环境
	 * @return 返回应用程序版本号
	 */
    public static int getVersionCode(Context context) { 
        // Stays 0 when the package name cannot be found.
        int versionCode = 0;
        try
        { 
            // ---get the package info---   
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;               
        }
        catch (PackageManager.NameNotFoundException e)
        { 
            e.printStackTrace();
        } 
        return versionCode;
    }

	/**
	 * 设置横屏
	 * @param obj 参数
	 */
	private static void setWideScreen(Object obj) {
		// Only the exact string "landscape" selects landscape; null or any other value falls back
		// to portrait.
		if(obj != null && obj.toString().equals("landscape")){
			KooUiActivity.sAppContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横向模式
		}else{
			KooUiActivity.sAppContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//纵向模式
		}
	}
	
	/**
	 * 返回文件路径
	 * @return 文件路径
	 */
	final static String getFilePath() {
		if (iFilepath == null) {
			XLOG("EGetFilePath");

			// With mounted external storage the path is <external root>/koogames/<package>/files/,
			// created if absent; otherwise it is the app's internal files directory. Both forms
			// end in a slash so callers can append a file name.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				XLOG("SDCard is exist");
				File sdDir = Environment.getExternalStorageDirectory();
				iFilepath = sdDir.toString() + "/koogames/"
						+ KooUiActivity.sAppContext.getPackageName() + "/files/";
				File filedir = new File(iFilepath);
				if (!filedir.exists()) filedir.mkdirs();
				
			} else {
				iFilepath = KooUiActivity.sAppContext.getFilesDir().getPath()
						+ "/";
			}
			XLOG("Filepath " + iFilepath);
		}
		return iFilepath;
	}
	
	public static void XLOG(String msg) {
		Loger.i(TAG, msg);
	}
	
	public static void XLOG(String tag,String msg) {
		Loger.i(tag, msg);
	}

	public static void msgBox(String tt) {
		Loger.i(TAG, tt);
	}
	
	/**
	 * 更新成就
	 * @param AchievementId 成就ID
	 */
	public static void UpdateAchievement(int AchievementId) {
		// Only logs the id, under the literal tag "TAG" rather than the TAG field.
		Log.d("TAG", "UpdateAchievement" + AchievementId);
	}
	
	/**
	 * 更新成绩
	 * @param ScoreId 成绩ID
	 * @param score   成绩
	 */
	public static void UpdateScore(int ScoreId,int score) {
		Log.d("TAG", "UpdateScore:"+ScoreId+":"+score);
	}
	
	public static void saveConfig(String filename, byte[] data, String md) {
		// The md argument is not used; an empty mode string is always passed on.
		saveAppFile(filename, data, "");
	}

	public static byte[] loadConfig(String filename) {
		return loadAppFile(filename);
	}

	public static byte[] GetResourceData(String filename) {
		return loadAppFile(filename);
	}

	public static byte[] GetFileData(String filename) {
		return loadAppFile(filename);
	}

	public static void WriteData2File(String fileName, byte[] data, String md) throws IOException{
		saveAppFile(fileName, data, md);
	}
	
	//Loading file content and return a byte array
	public synchronized static byte[] loadAppFile(String fileName) {
		// Synchronized on the NativeUtil class, like saveAppFile, so loads and saves made through
		// these two methods never overlap.
		return FileUtils.read(fileName);
	}
	
	//Wriing file by modes
	public void WriteData2File(String fileName, String data, String md) {
		// Instance method, unlike the static overload above; the string is encoded with the
		// platform default charset before saving.
		saveAppFile(fileName, data.getBytes(), md);
	}
	
	
	public synchronized static void saveAppFile(String fileName, byte[] data, String mode) {
		FileUtils.write(fileName,data,mode);
	}
	
	public static boolean fileExists(String file) {
		return FileUtils.fileExists(file);
	}
	
	// 浏览器
	public  static  void  browserInterface(String url){
		// If no app can handle the URL, startActivity throws ActivityNotFoundException to the
		// caller.
		Intent it = new Intent(Intent.ACTION_VIEW,
		Uri.parse(url));
		KooUiActivity.sAppContext.startActivity(it);
	}

	public static void VideoPlay(String videopath) {
		Log.e("Nick", "play video On android!");
	}
	
	/**
	 * 调用时,打开TTF文件
	 * @return true 成功, false 失败
	 */
	public static boolean TTFExists(Context context){
		try {
			// Rebuilds the font by joining asset parts into one file under the app's TTF
			// directory, overwriting any earlier copy, and returns true once every part is copied.
			String saveFile = "data/data/"+ context.getPackageName()+ "/TTF/";
		    File destDir = new File(saveFile);     
		    if (!destDir.exists()) {  
		        destDir.mkdirs(); 
		    }  
		    
	        String ttfFile = "data/data/" + context.getPackageName()+ "/TTF/hkwwt.ttf";
			FileOutputStream fos = new FileOutputStream(ttfFile);
			
			AssetManager am = context.getAssets();
			// Parts are appended in numeric order from pat1 to pat6. A missing part raises
			// IOException, which leaves the parts already written in the file and returns false.
			for(int i = 1;i<=6;i++)
			{
				String partFile = "hkwwt.ttf.pat"+i;
				InputStream fis = am.open(partFile);
				byte[] buf = new byte[4096];
				// Copies in 4096-byte chunks until read reports end of stream with -1.
				int readLen = fis.read(buf, 0, buf.length);
				while(readLen>0)   
		        {   
					fos.write(buf,0,readLen);
															
					readLen = fis.read(buf, 0, buf.length);
			    }    
			  fis.close();   
			}		
			
		    fos.close();
	        return true;
			} catch (IOException e) {
				e.printStackTrace();
		}
		return false;	
	}
	

	/**
	 * 打开文件
	 * @param FilePath 需要打开文件的路径
	 */
	public static void SysOpen(String FilePath)
	{
		// Sets mode 644 (owner read/write, everyone read) on the file, then launches a view of it
		// with the APK MIME type in a new task.
		chmod("644",FilePath );
		XLOG("LauchInstall", "LauchInstall ="+FilePath);		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(FilePath)),"application/vnd.android.package-archive");
		KooUiActivity.sAppContext.startActivity(intent);
		
	}
	
	/**
	 * 为给定的文件/目录更改Linux权限
	 * @param permission 权限等级
	 * @param path 需要更改文件的路径
	 */
    public static void chmod(String permission, String path) { 
		// Arguments are passed as an array, so a path with spaces stays one argument and no shell
		// is involved; the process is started without waiting for it to finish.
		try
		{ String[] command = { "chmod", permission, path };
		Runtime runtime = Runtime.getRuntime(); 
		runtime.exec(command); }
		catch (IOException e)
		{ e.printStackTrace(); }
	}
    
    /**
     * 获取SD卡的完整路径
     * @return 返回sd卡的路径
     */
	public static byte[] GetExteralPath() {
		// Returns null when external storage is not mounted; otherwise the root path encoded in
		// the platform default charset.
		byte[] ret = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
            String SdCardPath = Environment.getExternalStorageDirectory().toString();    
            ret = SdCardPath.getBytes();
		}
        return ret;
	}
	
    /**
     * 判断当前网络状态是否可用
     * @return 返回当前网络状态
     */
	public static boolean isNetworkAvailable() {
		// False unless a connectivity service exists and reports an active network that is
		// available.
		boolean available = false;
	    ConnectivityManager connMgr = (ConnectivityManager) KooUiActivity.sAppContext
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connMgr != null) {
	            NetworkInfo info = connMgr.getActiveNetworkInfo();
	    	if (info != null && info.isAvailable()) {
	    		 available = true;
	    	} 
	    }
	    return available;
	}
}
