/*
 * Static helpers for the phone client: they build and parse the two-part protocol JSON (a "Common"
 * header carrying MsgName and Serial, and a "Detail" body) and persist server lists into
 * SharedPreferences. They apply those servers to the shared Constants.phoneService, drive login
 * and re-login dialogs, and add utilities for contacts, dates, pinyin sort keys, network state and
 * images. State is shared through Constants fields (serial, MAC, ITFE and ports, connectStr,
 * serviceId, numberStatus) and through preference keys: saveServerInfo writes indexed keys, and
 * setServerInfo, setVoiceServerInfo and getWeb read them. A "LOGINSTATUS" value of 1 makes vvLogin
 * and badResult return without acting until something sets it back.
 */
package com.vv.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velberen.vvipphone.CallingActivity;
import com.velberen.vvipphone.LoginActivity;
import com.velberen.vvipphone.MainActivity;
import com.velberen.vvipphone.R;
import com.velberen.vvipphone.bean.MsgEntity;
import com.velberen.vvipphone.service.MsgStateService;
import com.velberen.vvipphone.service.PhoneStateService;
import com.vv.db.DatabaseHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {
	/**
	 * Index of the VOIP server that the background thread in setVoiceServerInfo is trying;
	 * volatile so the thread's writes are visible to other threads.
	 */
	private static volatile int setVoipFlag;
	/**
	 * True from the moment setVoiceServerInfo starts its thread until that thread finishes, so a
	 * second call in that window does nothing.
	 */
	private static volatile Boolean isSetVoiceServerInfo = false;
	public static int getSerial(){
		// Pre-increments the shared counter, so with Constants.serial at 0 the first call returns
		// 1; the value goes into each message's Serial field and into itfSend.
		return ++Constants.serial;
	}
	/**
	 * 
	 * @Title: getAppVersion
	 * @Description: 获取当前应用的版本名，在Manifest文件中定义
	 * @param
	 * @return String
	 * @throws
	 */
	public static String getAppVersion(Context context)
	{
	        PackageManager manager = context.getPackageManager();
	        String version = null;
	        try {
	                // Flags 0 request only the basic package info; versionName comes from the
	                // manifest.
	                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	                version = info.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace();
	        }
	        // Stays null when the package lookup throws, so callers such as vvLogin put a null
	        // Version.
	        return version;
	}
	/**
	 * 
	 * @Title: getAndroidOSVersion
	 * @Description: Android系统版本
	 * @param @return   
	 * @return int   
	 * @throws
	 */
	public static int getAndroidOSVersion() 
	{
        int osVersion = 0;
        try {
        	// VERSION.SDK is a string; if it does not parse, the method returns 0 rather than
        	// throwing.
        	osVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return osVersion;
    }
	public static String getLocaleLanguage(){
		Locale l = Locale.getDefault();
		String language = l.getLanguage();  
		String country = l.getCountry();
		// Only language "en" maps to "EN" whatever the country; otherwise country "TW" maps to
		// "CHT", and every other locale, even a non-Chinese one such as fr_FR, falls through to
		// "CHS".
		if ("en".equals(language)) {
			language = "EN";
		}else if ("TW".equals(country)) {
			language = "CHT";
		}else {
			language = "CHS";
		}
		return language;
	}
	public static void LanguageChange(Context context,String lan){
		// A null code leaves the configuration untouched; "en" gives US English, "zh-rTW"
		// traditional Chinese, and any other code simplified Chinese.
		if (lan != null) {
			Configuration config = context.getResources().getConfiguration();   
			DisplayMetrics dm = context.getResources().getDisplayMetrics();  
			if ("en".equals(lan)) {
				config.locale = Locale.US;
			}else if ("zh-rTW".equals(lan)) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}else {
				config.locale = Locale.SIMPLIFIED_CHINESE;
			}
			// Setting the JVM default as well means getLocaleLanguage, which reads
			// Locale.getDefault, reports the newly chosen language.
			Locale.setDefault(config.locale);
			context.getResources().updateConfiguration(config, dm);
		}
	}
	/**获取MAC
	 * 
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context){
		// The address is computed once and cached in Constants.MAC; later calls return the cached
		// value without touching WifiManager.
		if (Constants.MAC == null || "".equals(Constants.MAC)) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String mac = info.getMacAddress();
			if (mac == null) {
				// With no Wi-Fi MAC available a random UUID stands in, so the cached value is not
				// hardware-bound and changes if the cache is ever cleared.
				mac = UUID.randomUUID().toString();
			}
			// Colons are stripped, so "00:11:22:33:44:55" becomes "001122334455"; hyphens in a
			// UUID value are kept.
			Constants.MAC = mac.replaceAll(":", "");
		}
		return Constants.MAC;
	}
	/**SDK对接口需要的json的拼接
	 * 
	 * @param jsonCommon 协议中common的参数
	 * @param jsonDetail 协议中detail的参数
	 * @return json
	 */
	public static JSONObject AllJsonInterface(JSONObject jsonCommon,JSONObject jsonDetail){
		// The result always has the two keys, even when either argument is null or empty.
		JSONObject result = new JSONObject();
		try {
			result.put("Common", jsonCommon);
			result.put("Detail", jsonDetail);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	/**SDK对接口返回的json的解析
	 * 
	 * @param jsonObject
	 * @param part 0代表获取common的参数，其他值代表获得detail的参数
	 * @return json
	 */
	public static JSONObject AnalyseJson(JSONObject jsonObject,int part){
		// If the requested key is missing, the exception is caught before assignment, so callers
		// get an empty JSONObject rather than null.
		JSONObject result = new JSONObject();
		try {
			if (part == 0) {
				result = jsonObject.getJSONObject("Common");
			}else {
				result = jsonObject.getJSONObject("Detail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**保存ip及端口号
	 * 
	 * @param jsonObj
	 * @param editor
	 */
	public static void saveServerInfo(JSONObject jsonObj, SharedPreferences.Editor editor){
		try {
			// Server entries sit in the Detail part of the reply under "ServerInfo".
			JSONObject result = AnalyseJson(jsonObj, 1);
			JSONArray jArray = result.getJSONArray("ServerInfo");
			int	itfeFlag = 0;
			int vodpFlag = 0;
			// Each type gets its own running index, so [ITFE, VOIP, ITFE] stores ITFE0, VOIP0 and
			// ITFE1 with ITFE_SIZE 2 and VOIP_SIZE 1; a later WEB entry overwrites an earlier one.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject serverInfo = jArray.getJSONObject(i);
				String type = serverInfo.getString("type");
				if ("ITFE".equals(type)) {
					// For ITFE entries port1 is stored as the message port and port2 as the
					// heartbeat port, matching the keys setServerInfo reads.
					editor.putString("ITFE"+itfeFlag, serverInfo.getString("ip"));
					editor.putInt("SOCKET_MSG_PORT"+itfeFlag, serverInfo.getInt("port1"));
					editor.putInt("SOCKET_HEARTBEAT_PORT"+itfeFlag, serverInfo.getInt("port2"));
					editor.commit();
					itfeFlag++;
				}
				if ("VOIP".equals(type)) {
					editor.putString("VOIP"+vodpFlag, serverInfo.getString("ip"));
					editor.putInt("VOIP_PORT"+vodpFlag, serverInfo.getInt("port1"));
					editor.commit();
					vodpFlag++;
				}
				if ("WEB".equals(type)) {
					editor.putString("WEB", serverInfo.getString("ip"));
					editor.putInt("WEB_PORT", serverInfo.getInt("port1"));
					editor.commit();
				}
			}
			// Counts are written only after the loop; if an entry fails to parse, entries before
			// it are already committed but the SIZE keys keep their previous values.
			editor.putInt("ITFE_SIZE", itfeFlag);
			editor.putInt("VOIP_SIZE", vodpFlag);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**设置服务器端口
	 * @param sp 
	 * 
	 * 
	 * @return
	 */
	public static int setServerInfo( int i, SharedPreferences sp){
	
		// Reads the servers stored at index i by saveServerInfo; a missing index gives an empty
		// host and the default ports 45678 and 45679.
		Constants.ITFE = sp.getString("ITFE"+i, "");
		Constants.SOCKET_MSG_PORT = sp.getInt("SOCKET_MSG_PORT"+i, 45678);
		Constants.SOCKET_HEARTBEAT_PORT = sp.getInt("SOCKET_HEARTBEAT_PORT"+i, 45679);
		//设置接口地址与端口
		Constants.phoneService.stopItfThread();
		//释放Itf地址对象
		Constants.phoneService.destroyItfObject();
		// The running interface thread is stopped and its object destroyed before the new host and
		// ports are set, so the thread started next uses only the new address.
		Constants.phoneService.setItfServerIpPort(Constants.ITFE,
				Constants.SOCKET_MSG_PORT, Constants.SOCKET_HEARTBEAT_PORT);
		//启动接口线程
		return Constants.phoneService.startItfThread();
		
	}
	/**如果接口心跳线程未初始化，就设置接口心跳包
	 * 
	 */
	public static void setLiveMsg(){
		//设置接口心跳包信息
		if (!Constants.phoneService.isItfLiveThreadInitialized()) {
			// Heartbeat info is set only while the heartbeat thread is not initialized, so
			// repeated calls leave a running heartbeat unchanged.
			Constants.phoneService.setItfLiveInfo(Constants.serviceId, 
					Constants.connectStr, 5);
		}
	}
	/**设置通话状态相关的信息
	 * 
	 * @param sp
	 */
	public static void setVoiceServerInfo(final SharedPreferences sp){
		
		//不在打电话的状态下，设置通话模块的ip，端口和号码
		if((!Constants.phoneService.isPhoneObjectExists()|| 
				Constants.phoneService.getPhoneState() < 3) && !isSetVoiceServerInfo){
			// The guard flag is raised on the calling thread before the worker starts, so a call
			// made while the worker runs skips the whole block.
			isSetVoiceServerInfo = true;
			final String number = sp.getString("USER_USERNAME", null);
			final String pwd= sp.getString("USER_USERPASSWORD", null);
			String TEMPnumber;
			// Numbers without a leading "+" get the "+86" prefix, so "123" is registered as
			// "+86123", while "+44123" is used unchanged.
			if(number.startsWith("+")){
				TEMPnumber = number;
			}else {
				TEMPnumber = "+86"+number;
			}
			final String PhoneNumber = TEMPnumber;
			// VOIP_SIZE bounds the loop to the keys VOIP0 to VOIP(size-1) written by
			// saveServerInfo; with 0 the thread exits at once and only clears the flag.
			final int size = sp.getInt("VOIP_SIZE", 0);
			setVoipFlag = 0;
			// The worker walks the VOIP servers in stored order and moves to the next one only
			// while the phone state stays below 3.
			new Thread(){
					public void run() {
						//判断如果在连接状态就不重新连接，如果连接次数超过size也主动停止连接
						while (Constants.phoneService.getPhoneState() < 3 && 
								setVoipFlag < size) {
							// Each server attempt starts from a destroyed phone object, so a
							// failed registration on one server does not carry into the next.
							String voip = sp.getString("VOIP"+setVoipFlag, null);
							int voip_port = sp.getInt("VOIP_PORT"+setVoipFlag, 0);
							//释放电话对象
							Constants.phoneService.destroyPhoneObject();
							// The do-while runs with timeout 3, 2 and 1, so each server gets at
							// most three open attempts about 10 seconds apart; with two servers
							// that never register, the worker gives up after about 60 seconds.
							int timeout = 3;
							do {
								try {
									//不在连接状态就连接
									if (Constants.phoneService.getPhoneState() != 1) {
										//打开icall会话
										Constants.phoneService.open(PhoneNumber,
												PhoneNumber, pwd, voip, voip_port);

									}
									//每隔10秒判断一下电话处于非注册状态
									Thread.sleep(10*1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Log.d("VV", "phone state："+Constants.phoneService.getPhoneState());
								
							} while (--timeout >= 1 && Constants.phoneService.getPhoneState() < 3);
							setVoipFlag++;
							
						}
						// Cleared only when the worker ends, re-enabling the next
						// setVoiceServerInfo call.
						isSetVoiceServerInfo = false;
					};
			}.start();
			
		}
	}
	/**判断是否处于重新连接状态
	 * 
	 * @param sp
	 * @return
	 */
	public static int getLoginStatus(SharedPreferences sp){
		// Missing key reads as 0; 1 is the value vvLogin and badResult use to mark that a login or
		// re-login is already in progress.
		return sp.getInt("LOGINSTATUS", 0);
	}
	/**设置重新连接状态
	 * 	
	 * @param editor
	 * @param status
	 */
	public static void setLoginStatus(SharedPreferences.Editor editor,int status){
		// commit writes synchronously, so a following getLoginStatus on the same preferences sees
		// the new value.
		editor.putInt("LOGINSTATUS", status);
		editor.commit();
	}
	/**不通SDK定义的错误信息所做的统一的提示..重新登录
	 * 
	 * @param context
	 * @param sp
	 */
	public static final void reLogin(final Context context,SharedPreferences sp){
		String number = sp.getString("USER_USERNAME", null);
		String pwd = sp.getString("USER_USERPASSWORD", null);
		// Stored credentials are replayed without forcing login; if either is missing, the user is
		// sent back to the login screen through badResult.
		if (number != null && pwd != null) {
			vvLogin(context, number,pwd,false,sp);	
		}else {
			badResult(context,sp);
		}
	}
	/**消息框，点击后退到登陆页面
	 * 
	 * @param context
	 * @param sp
	 */
	public static void badResult(final Context context,SharedPreferences sp){
		//判断是否在重新登录,如果是就不再进行提示
		if (getLoginStatus(sp) != 1) {
			// Status is set to 1 before the dialog shows, so further calls skip the dialog and
			// vvLogin also does nothing until the status is changed again.
			setLoginStatus(sp.edit(), 1);			
			//退到登录选择界面
			new AlertDialog.Builder(context).setTitle(R.string.warning)
			.setMessage(R.string.restart).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				// The context must be an Activity, because the button handler casts it to finish
				// it after clearing the task back to LoginActivity.
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					// The interface and phone objects are destroyed before the login screen opens,
					// so the next login starts with no open connection.
					Constants.phoneService.destroyItfObject();
					Constants.phoneService.destroyPhoneObject();
					intent.setClass(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					((Activity)context).finish();
				}
			}).show();
		}
	}
	/**
	 * One shared dialog keeps numberReLogin from stacking several re-login prompts on top of each
	 * other.
	 */
	private static AlertDialog reLoginAlertDialog;
	
	/**
	 * Builds, without showing, a dialog whose button tears down both service objects and returns
	 * to LoginActivity; the context must be an Activity for the finish cast.
	 */
	private static AlertDialog creatReLoginAlertDialog(final Context context){
		return new AlertDialog.Builder(context).setTitle(R.string.warning)
		.setMessage(R.string.number_reLogin).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(context, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Constants.phoneService.destroyItfObject();
				Constants.phoneService.destroyPhoneObject();
				context.startActivity(intent);
				((Activity)context).finish();
			}
		}).create();
	}
	//提示重新登录
	public static void numberReLogin(final Context context,SharedPreferences.Editor editor){
		//停掉相关服务，将登陆状态转为未登录
		context.stopService(MsgStateService.getIntent());
		// Both background services are stopped and the status reset to 0 before the prompt, so
		// vvLogin is allowed to run again afterwards.
		context.stopService(PhoneStateService.getIntent());
		setLoginStatus(editor, 0);
		MainActivity.queueStateQueryFlag = false;
		// An existing dialog that is still showing is reused; one that was dismissed is rebuilt so
		// it is tied to the current context.
		if (reLoginAlertDialog == null) {
			reLoginAlertDialog = creatReLoginAlertDialog(context);			
		}else{
			if (!reLoginAlertDialog.isShowing()) {
				reLoginAlertDialog = creatReLoginAlertDialog(context);	
			}
		}
		reLoginAlertDialog.show();
	}
	/**在未登录状态下进行的登录操作
	 * 
	 * @param context
	 * @param sp
	 */
	public static int vvLogin(Context context,String number,String password,boolean forceLogin,SharedPreferences sp){
		// 判断是否在重新登录
		int serial = 0;
		// When status is already 1 nothing is sent and 0 is returned; otherwise the status is set
		// to 1 and the returned serial identifies this Login request.
		if (getLoginStatus(sp) != 1) {
			setLoginStatus(sp.edit(), 1);
			JSONObject loginJson = new JSONObject();
			JSONObject part1 = new JSONObject();
			JSONObject part2 = new JSONObject();
			serial = Common.getSerial();
			try {
				part1.put("Serial", serial);
				part1.put("MsgName", "Login");
				part2.put("ClientType", 1);
				if (forceLogin) {
					part2.put("ForceLogin", 1);
				}else {
					part2.put("ForceLogin", 0);
				}
				part2.put("Language", Common.getLocaleLanguage());
				part2.put("PushToken", "");
				part2.put("MacAddr", Common.getMacAddress(context));
				part2.put("MobileNumber", number);
				part2.put("LoginPwd", password);
				part2.put("Version", Common.getAppVersion(context));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The header carries MsgName and Serial, the body carries client type, force flag,
			// language, MAC, credentials and app version.
			loginJson = Common.AllJsonInterface(part1, part2);
			// 调用接口的SDK时只要判断接口对象是否为空就可以了
			if (Constants.phoneService.isItfObjectExists()) {
				// Sending depends only on the interface object existing; a negative send result
				// posts what 0 with arg1 -1 to Constants.msgHandler when a handler is registered.
				int resultCode = Constants.phoneService.itfSend(loginJson
						.toString(), serial, null);
				if (resultCode < 0) {
					if (Constants.msgHandler != null) {
						Constants.msgHandler.obtainMessage(0, -1, 0)
								.sendToTarget();
					}
				}
			}
		}
		return serial;
	}
	/**进行域名解析，得到域名的ip
	 * 
	 * @return
	 */
	public static String getIpFromDomainName(){
		String ip = null;
		InetAddress inetAddress;
		try {
			// The hostname lookup blocks until DNS answers, and the method returns null when the
			// name does not resolve.
			inetAddress = InetAddress.getByName("interface.example");
			ip=inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ip;
	}
	/**
	 * msgContent is a string resource id; the button has no action of its own and only closes the
	 * dialog.
	 */
	public static void MessageBox(final Context context,int msgContent) {
		new AlertDialog.Builder(context).setTitle(R.string.warning)
				.setMessage(msgContent)
				.setPositiveButton(R.string.modify_sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).show();
	}
	
	/**验证手机格式  
     * + 0-9    1-32 位  
     */  
    public static boolean isPhoneNumberValid(String phoneNumber)   
    {  
        boolean isValid = false;  
        // The class accepts '+', ',' and digits in any order, so "+86,123" passes, while an empty
        // string or anything over 32 characters fails.
        String expression = "^[+,0-9]{1,32}$";
        CharSequence inputStr = phoneNumber;  
        Pattern pattern = Pattern.compile(expression);  
        Matcher matcher = pattern.matcher(inputStr); 
   
        if(matcher.matches())   
        {  
            isValid = true;  
        }  
        return isValid;  
    }
    
    /**
     * 查询数据库中所有V号码的在线状态
     * @Title: checkStatus
     * @param 
     * @return void
     * @throws
     */
    public static void checkStatus(){
    	 // Sends one QueryNumberStatus request per stored number; an empty list sends nothing.
    	 ArrayList<String> vvNumbers = DatabaseHelper.getInstance().getAllVVNumber();
    	 if (vvNumbers.size() == 0) {
			return;
		}else {
			for (int i = 0; i < vvNumbers.size(); i++) {
				queryVVNumberStatus(vvNumbers.get(i));
			}
		}
    }
    
    /*
     * 查询V 号码是否在线（登录）       QueryNumberStatus  
     * 
     */
    public static void queryVVNumberStatus(String number){
    	JSONObject preSendJson = new JSONObject();
    	int serial = Common.getSerial();
    	String queryNumber = number;
    	// A leading "+86" is removed before querying, so "+86123" is sent as "123" while other
    	// prefixes are kept.
    	if (queryNumber.startsWith("+86")) {
			queryNumber = queryNumber.substring(3);
		}
    	try {
			JSONObject part1 = new JSONObject();
			JSONObject part2 = new JSONObject();
			part1.put("MsgName", "QueryNumberStatus");
			part1.put("Serial", serial);
			part2.put("ConnectStr", Constants.connectStr);
			part2.put("ServiceId", Constants.serviceId);
			part2.put("MobileNumber", queryNumber);
			preSendJson = Common.AllJsonInterface(part1, part2);
		} catch (Exception e) {			
			e.printStackTrace();
		}
    	// If building the JSON throws, preSendJson is still the empty object from its declaration.
    	SendTool.send(preSendJson.toString(), serial);
    }

    
    /**拨打电话判断
     * 
     * @param context
     */
		public static void makePhone(final Context context, int phoneState, 
				String phoneNb,String name, String user) {
			// 判断SDK的电话状态
					switch (phoneState) {
					// Values 2 and 3 are matched directly alongside the named PS_CALLING and
					// PS_IN_CALL; any other state falls through and does nothing.
					case 2: // 未登录
						// badResult here reads the login status from the "SETTING_PREFERENCE" file
						// and needs the context to be an Activity.
						SharedPreferences sp = context.getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE);
						//提示后退到登录页面
						badResult(context, sp);
						break;
					case 3: // 登录    DV_PHONE_STATE_IDLE:   
						Intent intent = new Intent();
						// type 0 together with the name and number extras is what CallingActivity
						// receives for a call started from this method.
						intent.putExtra("type", 0);
						intent .putExtra("name", name);
						intent.putExtra("phoneNumber", phoneNb);
						intent.setClass(context, CallingActivity.class);
						context.startActivity(intent);
						break;
					case Constants.PS_CALLING: // 主叫通话  DV_PHONE_STATE_CALL_OUT:  //正在拨打电话
						Toast.makeText(context, "请关掉当前通话", Toast.LENGTH_SHORT).show();
						break;
					case Constants.PS_IN_CALL: // 被叫通话  DV_PHONE_STATE_CALL_IN://正在接听电话
						Toast.makeText(context, "请关掉当前通话", Toast.LENGTH_SHORT).show();
						break;
					}
		}
    		
    		/**根据电话号码获取联系人头像
    	     * 根据电话号码获取头像
    	     * @param number
    	     * @return
    	     */
    		public static Bitmap getUserHead(Context context, String number){
    			String[] projection = {

    					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    					ContactsContract.CommonDataKinds.Phone.NUMBER,
    					ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
    			// The default avatar is decoded first, so it is returned when the cursor is null
    			// or no row matches.
    			Bitmap headBitmap = BitmapFactory.decodeResource(context.getResources(),  
    						R.drawable.icon_avatar);
    				//得到ContentResolver对象
    				ContentResolver cr = context.getContentResolver();
    				//按号码查询电话本的光标
    				Uri Onuri = Uri.parse("content://com.android.contacts/data/phones");
    				// The selection matches the NUMBER column exactly against the given string, so
    				// formatting differences such as spaces or a country prefix produce no match.
    				Cursor phoneCur = cr.query(Onuri, projection, ContactsContract.CommonDataKinds.Phone.NUMBER+"=?", 
    						new String[]{number}, null);
    				if (phoneCur != null) {
    				// Each usable row overwrites headBitmap, so with several matching rows the
    				// last one decides the result.
    				while (phoneCur.moveToNext()) {
    					String number1 =phoneCur.getString(2);
    					if(TextUtils.isEmpty(number1)){
    						continue;
    					}
    					
    					Long contactid = phoneCur.getLong(0);
    					Long photoid = phoneCur.getLong(3);
    					// A photo id of 0 or less means the contact has no photo, and the default
    					// avatar is restored for that row.
    					if (photoid >0) {
    						Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
    						InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
    						headBitmap = BitmapFactory.decodeStream(input);
    						if (input != null) {
    							try {
    								input.close();
    							} catch (IOException e) {
    							}
    						}
    					}else{
    						headBitmap = BitmapFactory.decodeResource(context.getResources(),  
    								R.drawable.icon_avatar);
    					}
    				}
    				phoneCur.close();
    				}
    				return headBitmap;
    		}
    		
    		//得到发送消息的JSON
    		public static String getSendMsgJson(String user, String number, String msg, String type, int serial){
    			JSONObject dataJson = new JSONObject();
    			JSONObject sendJson = new JSONObject();
    			try {
    				sendJson.put("MsgName", "SendMessage");
    				sendJson.put("Serial", serial);
    				//说明部分
    				dataJson.put("ConnectStr", Constants.connectStr);
    				dataJson.put("Content", msg);
    				dataJson.put("MTMobileNumber", number);
    				dataJson.put("MOMobileNumber", user);
    				dataJson.put("MsgType", type);
    				dataJson.put("SMSType", "SMT_IP");
    				// The timestamp uses the fixed "yyyyMMdd HH:mm:ss" pattern, the same one
    				// dealWithTimeStr expects when parsing.
    				String currentTime = Common.getSysDate("yyyyMMdd HH:mm:ss");
    				currentTime = currentTime.replace("-", "");
    				
    				dataJson.put("SendTime", currentTime);
    				dataJson.put("ServiceId", Constants.serviceId);

    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			// sendJson holds MsgName and Serial and becomes the Common header; dataJson
    			// becomes the Detail body.
    			sendJson = Common.AllJsonInterface(sendJson, dataJson);
    			String sendDataJSON = sendJson.toString();
    			return sendDataJSON;
    		}
    		 // 获取系统时间
    		public static String getSysDate(String format){
    			// The pattern is applied with the default locale, so month or day names in the
    			// pattern follow the current language.
    			SimpleDateFormat formatter = new SimpleDateFormat(format);    
    			Date curDate = new Date(System.currentTimeMillis());//获取当前时间
    			String curDateStr = formatter.format(curDate);
    			return curDateStr;
    		}
    		/*
    		 //消息返回接收
    		 */
    		public static void RecvBackMsg(int Serial) {
    			String recvBackMsg;
    			try {
    				// Acknowledges a received message by echoing its serial with Result 1 and an
    				// empty Detail part.
    				JSONObject data1 = new JSONObject();
    				data1.put("MsgName", "RecvMessageResult");
    				data1.put("Result", 1);
    				data1.put("Serial", Serial);
    				JSONObject data2 = new JSONObject();
    				recvBackMsg = Common.AllJsonInterface(data1, data2).toString();
    				Constants.phoneService.itfSend(recvBackMsg, Serial, null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		/*
    		 //未接电话返回接收
    		 */
    		public static void RecvBackCall(int Serial) {
    			String recvBackMsg;
    			try {
    				// Same acknowledgement shape as RecvBackMsg, but named for a missed-call
    				// notification.
    				JSONObject data1 = new JSONObject();
    				data1.put("MsgName", "NotifMissedCallResult");
    				data1.put("Result", 1);
    				data1.put("Serial", Serial);
    				JSONObject data2 = new JSONObject();
    				recvBackMsg = Common.AllJsonInterface(data1, data2).toString();
    				Constants.phoneService.itfSend(recvBackMsg, Serial, null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		/**
    		 *  创建文件目录
    		 * @param mPath
    		 * @return
    		 */
    		public static File getsdCardPath(String mPath) {
    			File file = null;
    			// Returns null when external storage is not mounted; the mounted check must come
    			// first because the storage directory is only read after it.
    			boolean sdCardExist = Environment.getExternalStorageState().equals(
    					android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
    			if (sdCardExist) {
    				String path = Environment.getExternalStorageDirectory().toString();// 获取跟目录
    				if (mPath != null) {
    					// mPath is appended directly to the root, so it needs a leading separator:
    					// "/vv" gives "<root>/vv", while "vv" would give "<root>vv".
    					path += mPath;
    				}
    				try {
    					file = new File(path);
    					if (!file.exists()) {
    						// The File is returned even when mkdirs fails, so callers should check
    						// exists() before writing.
    						file.mkdirs();
    					}
    				} catch (Exception e) {
    					file = null;
    				}
    			}
    			return file;
    		}
    		/**上传图片
    		 * 
    		 * @param bitmap
    		 * @return
    		 */
    		public static String uploadFile(Bitmap bitmap) {
    			String actionUrl = "http://web.example/mywo/acceptFileAction.action";
    			StringBuffer result = new StringBuffer();
    			// Removing '-', ':' and spaces from "yyyyMMdd HH:mm:ss" leaves 14 digits in the
    			// form yyyyMMddHHmmss, and ".png" is added to form the upload name.
    			String picname = getSysDate("yyyyMMdd HH:mm:ss");
    			picname = picname.replace("-", "");
    			picname = picname.replace(":", "");
    			picname = picname.replace(" ", "");
    			String filename = picname+".png"; // 上传的文件名

    			try {
    				URL url = new URL(actionUrl);
    				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    				/* 允许Output，不使用Cache */
    				conn.setRequestMethod("POST");
    				conn.setDoOutput(true);
    				conn.setUseCaches(false);
    				conn.setRequestProperty("Content-type", "textml");
    				conn.setConnectTimeout(20000);
    				conn.setReadTimeout(20000);
    				// The file name travels in a "FileName" request header, and the body is the
    				// raw PNG bytes with no multipart wrapping.
    				conn.addRequestProperty("FileName", filename);
    				conn.connect();
    				/* 设定BufferedOutputStream */
    				BufferedOutputStream writer = new BufferedOutputStream(
    						conn.getOutputStream());
    				// 将bitmap转化为InputStream
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
    				// PNG is lossless, so the quality argument 100 does not change the output.
    				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    				InputStream is = new ByteArrayInputStream(baos.toByteArray());
    				byte[] bytes = new byte[1024];
    				for (int iLen = is.read(bytes); iLen != -1; iLen = is.read(bytes)) {
    					writer.write(bytes, 0, iLen);
    				}
    				writer.flush();
    				writer.close();
    				// 读取返回数据
    				BufferedReader reader = new BufferedReader(new InputStreamReader(
    						conn.getInputStream(), "utf-8"));
    				String line = null;
    				// Response lines are joined without newlines; on any exception the method
    				// returns whatever was read so far, often "".
    				while ((line = reader.readLine()) != null) {
    					result.append(line);
    				}
    				reader.close();
    				String r = result.toString();
    				System.out.println("returnResult:" + r);
    				conn.disconnect();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			return result.toString();

    		}
    		
    		/**   获取返回的V号码码的在线状态，异常值为-1
    		 * @param number
    		 */
    		public static int getNumberStatus(String number) {
    			// -1 is returned both when no statuses are stored and when this number has none;
    			// the map is keyed by the number string exactly as given.
    			int state = -1;
    			if (Constants.numberStatus.size() == 0) {
    				return -1;
    			}else {
    				if (Constants.numberStatus.get(number) != null) {
    					state = Constants.numberStatus.get(number);
    				}
    				return state;
    			}
    		}
    		
    		/**
    		 * 消息入库，以及更新对应的消息数量表
    		 * @param msg
    		 */
    		public static void saveMsg(String userNumber, String phoneNumber, String phoneName,
    				MsgEntity msg){
    			// The message row is stored first, and then the per-contact count and latest time
    			// are updated from the message's date.
    			DatabaseHelper.getInstance().saveMsg(userNumber,phoneNumber,msg);
    			addMsgCount(userNumber, phoneNumber,phoneName, msg.getDate());			
    		}
    		/**
    		 * 更新消息条数，已有记录时更新，没有时新建
    		 * @param msgTime
    		 */
    		public static void addMsgCount(String userNumber, String number, String name, String msgTime){
    			//判断是增加还是新加
    			boolean hasOldMsg = DatabaseHelper.getInstance().hasMessage(userNumber,number);
    			// A contact with earlier messages has its count updated with the true flag; a
    			// first message creates the count record instead.
    			if (hasOldMsg) {
    				DatabaseHelper.getInstance().dealMessageCount(number, userNumber, msgTime, true);
    			}else {
    				//新建一个联系人的消息条数相关记录
    				DatabaseHelper.getInstance().insertMessageCount(number,userNumber,msgTime);  				
    			}
    		} 
    		/**
    		 * 根据时间的格式转化时间串
    		 * 
    		 */
    		public static String dealWithTimeStr(String time,String outFormat){
    			// Null or empty input returns "" without parsing.
    			if (time == null || "".equals(time)) {
    				return "";
    			}else {
    				//输入的时间的格式固定为"yyyyMMdd HH:mm:ss"
    				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    				Date date = null;
    				try {
    					date = format.parse(time);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				// For example, with outFormat "HH:mm", an input in the fixed "yyyyMMdd
    				// HH:mm:ss" pattern is reduced to its hour and minute.
    				SimpleDateFormat format1 = new SimpleDateFormat(outFormat);
    				return format1.format(date);
    			}
    		}
    		/**通过中文得到该中文的拼音，将得到的拼音转成大写，转换出错时返回已得到的部分
    		 * 
    		 * @return
    		 */
    		public static String toPinYin(String hanzhis) {
					// Copies the characters one by one, giving the same array as toCharArray.
					char[] hanzhi = new char[hanzhis.length()];
					
					for (int i = 0; i < hanzhis.length(); i++) {
						hanzhi[i] = hanzhis.charAt(i);
					}
					char[] chars = hanzhi;

					String[] pinyinStrings = new String[hanzhis.length()];
					HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
					// Output is uppercase, without tone marks, and writes ü as 'v', so pinyin keys
					// compare consistently when sorting.
					format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
					format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
					format.setVCharType(HanyuPinyinVCharType.WITH_V);
					String py = "";
					try {
						for (int i = 0, length = chars.length; i < length; i++) {
							String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
							// Characters with several readings take only the first; characters
							// with no pinyin, such as Latin letters or digits, are appended
							// unchanged, so "中1" becomes "ZHONG1".
							if (pinyinArray != null && pinyinArray.length > 0) {
								py += pinyinArray[0].toString();
							} else {
								py += chars[i];
							}
						}

					} catch (BadHanyuPinyinOutputFormatCombination e) {

						// If the format combination is rejected, the text converted so far is
						// returned, trimmed.
						e.printStackTrace();
					}
					return py.trim();
		}
    		
    		public static String getNetworkStatus(Context context) {
    			String netState = "";
    			ConnectivityManager connectivityManager = (ConnectivityManager) context
    					.getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo wifiNetWorkInfo = connectivityManager
    					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    			NetworkInfo mobileNetWorkInfo = connectivityManager
    					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    			// Wi-Fi wins when both are available; the label comes from string resources, and
    			// "" means neither network is available.
    			if (wifiNetWorkInfo != null && wifiNetWorkInfo.isAvailable()) {
    				netState = context.getResources().getString(R.string.str_wifi);
    			} else if (mobileNetWorkInfo != null
    					&& mobileNetWorkInfo.isAvailable()) {
    				netState = context.getResources().getString(R.string.str_mobile);
    			}
    			return netState;
    		}
    		// 网络状态判断
    		public static boolean checkNetworkState(Context context) {
    			// 得到网络连接信息
    			ConnectivityManager manager = (ConnectivityManager) context
    					.getSystemService(Context.CONNECTIVITY_SERVICE);
    			// Only the active network is checked, so a device with Wi-Fi turned on but not
    			// selected still reports by that active network.
    			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
    			// 去进行判断网络是否连接
    			if (networkinfo != null && networkinfo.isAvailable()) {
    				return true;
    			} else {
    				return false;
    			}
    		}
    		
    		/**
    		 * 判断如果转为拼音后的首字母是否为英文，如果不是统一为#
    		 * 
    		 * @param str
    		 * @return
    		 */
    		public static String getAlpha(String str) {
    			String sortKey;
    			// Null or blank input gives "#"; otherwise the first character of the trimmed text
    			// is tested, so " abc" gives "A" and "1x" gives "#".
    			if (str == null) {
    				sortKey = "#";
    			} else {
    				if (str.trim().length() == 0) {
    					sortKey = "#";
    				} else {
    					sortKey = str.trim().substring(0, 1);
    				}
    				// In the blank case sortKey is already "#", which fails the letter pattern and
    				// stays "#".
    				char sortKeys = sortKey.charAt(0);
    				Pattern pattern = Pattern.compile("^[A-Za-z]+$");
    				if (pattern.matcher(sortKeys + "").matches()) {
    					sortKey = (sortKeys + "").toUpperCase();
    				} else {
    					sortKey = "#";
    				}
    			}
    			return sortKey;
    		}
    		
    		
    		/**
    		 * 用于显示通知，并设置PendingIntent.
    		 * 
    		 * @param title 标题
    		 * @param text 内容
    		 * @param intent 面板内 点击后 的intent
    		 * @param id 用于区分多个
    		 */
    		public static void showNotification(String tickerText,String title,String text,Context context,Intent intent,int id) {
    			// 通知管理器
    			NotificationManager notificationManager = (NotificationManager) context
    					.getSystemService(Context.NOTIFICATION_SERVICE);
    			// 生成通知
    			Notification notification = new Notification();
    			// 单击后自动清除
    			notification.flags |= Notification.FLAG_AUTO_CANCEL;
    			// 使用默认设置
    			notification.defaults = Notification.DEFAULT_ALL;
    			// 上状态栏的文字
    			notification.tickerText = tickerText;
    			// 通知细节
    			CharSequence contentTitle = title; 
    			// Request code 0 with FLAG_UPDATE_CURRENT means that notifications whose Intents
    			// are equal apart from extras share one PendingIntent, and the latest extras
    			// replace earlier ones; id only keeps the notifications themselves apart.
    			CharSequence contentText = text; 
    			// 携带的数据跳转
    			PendingIntent contentItent = PendingIntent.getActivity(
    					context, 0, intent,
    					PendingIntent.FLAG_UPDATE_CURRENT);
    			// 通知栏图标
    			notification.icon = R.drawable.ic_launcher;
    			// 点击后 所操作的 目的
    			notification.contentIntent = contentItent;
    			notification.setLatestEventInfo(context, contentTitle,
    					contentText, contentItent);
    			// Posting again with the same id replaces that notification instead of adding a
    			// new one.
    			notificationManager.notify(id, notification);
    		}
    		
    		/**
    		 * 压缩图片
    		 */
    		public static Bitmap compressPictures(String  fileName) {
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			// The first decode only fills outWidth and outHeight without allocating pixels, so
    			// its returned bitmap is not used.
    			options.inJustDecodeBounds = true;
    			Bitmap bitmap = BitmapFactory.decodeFile(fileName,options);
    			float realWidth = options.outWidth;
    			float realHight = options.outHeight;
    			float realBig = (realHight>realWidth?realHight:realWidth);
    			// 按长边与512的比例取整作为缩放值
    			Float tempInSampleSize = realBig / 512;
    			
    			// The sample size is the longer side divided by 512, rounded down, with a minimum
    			// of 1: 3000x2000 gives 5, while an 800-pixel side gives 1 and loads at full size.
    			int inSampleSize = tempInSampleSize.intValue();
    			if(inSampleSize <= 0){
    				inSampleSize = 1;
    			}
    			// Bounds-only mode must be switched off, or the second decode would again return
    			// no pixels.
    			options.inJustDecodeBounds = false;
    			options.inSampleSize = inSampleSize;
    			
    			// 重新读入图片
    			bitmap = BitmapFactory.decodeFile(fileName,options);
    			float outWidth =options.outWidth;
    			float outHeight =options.outHeight;
    			return bitmap;
    		}
    		/**获取web服务器地址，设置了端口时附加端口
    		 * 
    		 * @param sp
    		 * @return
    		 */
    		public static String getWeb(SharedPreferences sp){
    			// Falls back to the built-in host when no WEB entry was saved; a nonzero WEB_PORT
    			// is appended, so port 8080 gives "host:8080".
    			String web = sp.getString("WEB", "web.example");
    			int port = sp.getInt("WEB_PORT", 0);
    			if (port != 0) {
    				web += ":" + port;
    			}
    			return web;
    		}
    		
    		/**得到查询是否为V号码的json
    		 * 
    		 * @param Numbers
    		 * @param times
    		 * @param serial
    		 * @return
    		 */
    		public static String getQueryVVNumberSendJson(String Numbers,int times,int serial){
    			// Numbers is passed through as a single string; times goes into SendSerial in the
    			// body, separate from the header Serial.
    			JSONObject sendData = new JSONObject();
    			try {
    				JSONObject part1 = new JSONObject();
    				JSONObject part2 = new JSONObject();
    				part1.put("MsgName", "IsVVNumber");
    				part1.put("Serial", serial);
    				part2.put("ConnectStr", Constants.connectStr);
    				part2.put("ServiceId", Constants.serviceId);
    				part2.put("Numbers", Numbers);
    				part2.put("SendSerial", times);
    				sendData = Common.AllJsonInterface(part1, part2);
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			// If building the JSON throws, the empty object is serialized and "{}" is
    			// returned.
    			String SendJson = sendData.toString();
    			return SendJson;
    		}
    		
    		/**拷贝assets中的文件到指定路径
    		 * @param assetsFileName
    		 * @param outFileName
    		 * @throws IOException
    		 */
    		public static void assetsDataToSD(String assetsFileName,String outFileName,Context context)
    				throws IOException {
    			// The output file is created or truncated before the asset is opened, so a missing
    			// asset still leaves an empty output file behind.
    			OutputStream myOutput = new FileOutputStream(outFileName);
    			InputStream myInput = context.getAssets().open(assetsFileName);
    			byte[] buffer = new byte[1024];
    			int length = myInput.read(buffer);
    			// Copies in 1 KB chunks until read returns -1 at end of stream; IOExceptions
    			// propagate to the caller.
    			while (length > 0) {
    				myOutput.write(buffer, 0, length);
    				length = myInput.read(buffer);
    			}

    			myOutput.flush();
    			myInput.close();
    			myOutput.close();
    		}
}
