/*
 * Base activity that loads the shared preferences and the network state, and routes messages from
 * the background link to whichever screen is in front. onResume puts this screen's handler in
 * Constants and gives its Messenger to PhoneService, so replies go to the screen resumed last.
 * dealWithHandler turns each message into either a timeout call or a parsed JSON object, and
 * dealWithMsg picks a hook by MsgName. A few hooks change shared state themselves (server info,
 * login session, VV numbers, online states); the rest are empty so that subclasses can override
 * them.
 */
package com.vv.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.velberen.voipphone.MsgProc;
import com.velberen.vvipphone.MainActivity;
import com.velberen.vvipphone.SettingActivity;
import com.vv.db.DatabaseHelper;
import com.vv.util.DownloadShareInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screens. The screen in front receives the server's replies and pushes through
 * handler; dealWithHandler dispatches them on MsgName to the dealWith hooks below.
 */
public class MyActivity extends Activity {
	// Static: SettingActivity's static handler reads it.
	protected static SharedPreferences sp;
	/**
	 * Editor of sp, made in onCreate; the hooks that save server info and login status write
	 * through it.
	 */
	protected SharedPreferences.Editor editor;
	protected boolean networkState;
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dealWithHandler(msg);
		}
	};
	/**
	 * Wraps handler so PhoneService can post to this screen through a Messenger; handler is bound
	 * to the thread that built the activity, which for activities is the main thread.
	 */
	protected Messenger msgerItf = new Messenger(handler);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("SETTING_PREFERENCE", MODE_PRIVATE);
		editor = sp.edit();
		// Cached at creation; checkNetworkState refreshes it when a subclass asks.
		networkState = Common.checkNetworkState(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 前台界面接收接口的回复和推送
		Constants.msgHandler = handler;
		if (Constants.phoneService != null) {
			Constants.phoneService.setClientItfMessenger(msgerItf);
		}
	}

	protected boolean checkNetworkState() {
		networkState = Common.checkNetworkState(this);
		return networkState;
	}

	/**
	 * what 2: a message from the link; arg2 < 0 means the link gave up on the text it sent.
	 * what 0 with arg1 -1: a local timeout, obj the text or null.
	 */
	protected void dealWithHandler(Message msg) {
		try {
			// A link message with arg2 of zero or more and a null obj is dropped; a text that
			// fails to parse throws JSONException, which is printed, and that message is dropped
			// too.
			if (msg.what == MsgProc.MSG_WHAT_ITF) {
				String text = (String) msg.obj;
				if (msg.arg2 < 0) {
					dealWithTimeOut(text);
				} else if (text != null) {
					dealWithMsg(new JSONObject(text));
				}
			} else if (msg.what == 0 && msg.arg1 == -1) {
				dealWithTimeOut((String) msg.obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dealWithMsg(JSONObject jsonObj) throws JSONException {
		// MsgName is read from the object that AnalyseJson returns for index 0; a name that
		// matches no branch is ignored.
		String msgName = Common.AnalyseJson(jsonObj, 0).getString("MsgName");
		if ("QueryServerInfoResult".equals(msgName)) {
			dealWithQueryServerInfoResult(jsonObj);
		} else if ("LoginResult".equals(msgName)) {
			dealWithLoginResult(jsonObj);
		} else if ("RecvMessage".equals(msgName)) {
			dealWithRecvMessage(jsonObj);
		} else if ("NotifMissedCall".equals(msgName)) {
			// Missed-call notices are queued unchanged, just as received messages are, for the
			// polling thread.
			Constants.JsonQueue.offer(jsonObj.toString());
		} else if ("SendMessageResult".equals(msgName)) {
			dealWithSendMessageResult(jsonObj);
		} else if ("SendAuthCodeOrResetPasswdResult".equals(msgName)) {
			dealWithSendAuthCodeOrPasswdResult(jsonObj);
		} else if ("RegisterResult".equals(msgName)) {
			dealWithRegisterResult(jsonObj);
		} else if ("NotifRegisterRet".equals(msgName)) {
			dealWithNotifRegisterRet(jsonObj);
		} else if ("UpdateLoginPasswdResult".equals(msgName)) {
			dealWithUpdateLoginPasswdResult(jsonObj);
		} else if ("LogoutResult".equals(msgName)) {
			dealWithLogoutResult(jsonObj);
		} else if ("InviteRegisterResult".equals(msgName)) {
			dealWithInviteRegisterReuslt(jsonObj);
		} else if ("IsVVNumberResult".equals(msgName)) {
			dealWithIsVVNumberResult(jsonObj);
		} else if ("QueryNumberStatusResult".equals(msgName)) {
			dealWithQueryNumberStatusResult(jsonObj);
		} else if ("DownloadShareInfo".equals(msgName)) {
			DownloadShareInfoUtil.dealWithDownloadShareInfo(jsonObj);
			// Both screens' static handlers get message 102 only after the share info has been
			// stored.
			MainActivity.setNewEventsHandler.obtainMessage(102).sendToTarget();
			SettingActivity.setNewEventsHandler.obtainMessage(102).sendToTarget();
		}
	}

	protected void dealWithTimeOut(String result) {
	}

	/**
	 * Saves the server info before Result is read, so it is stored whatever the result is.
	 */
	protected int dealWithQueryServerInfoResult(JSONObject jsonObj) throws JSONException {
		Common.saveServerInfo(jsonObj, editor);
		return Common.AnalyseJson(jsonObj, 0).getInt("Result");
	}

	protected int dealWithLoginResult(JSONObject jsonObj) throws JSONException {
		int result = Common.AnalyseJson(jsonObj, 0).getInt("Result");
		// A positive Result keeps the session: ConnectStr and ServiceId go to Constants and to
		// PhoneService, and the login status becomes 2, while zero or less sets status 0.
		// Constants.phoneService is used here without a null check, so it must be bound before a
		// login reply arrives.
		if (result > 0) {
			JSONObject detail = Common.AnalyseJson(jsonObj, 1);
			Constants.connectStr = detail.getString("ConnectStr");
			Constants.serviceId = detail.getInt("ServiceId");
			Constants.phoneService.setItfLiveInfo(Constants.serviceId, Constants.connectStr, 5);
			Common.setLoginStatus(editor, 2);
		} else {
			Common.setLoginStatus(editor, 0);
		}
		return result;
	}

	// 短消息交给 MainActivity 的轮询线程
	protected void dealWithRecvMessage(JSONObject jsonObj) throws JSONException {
		Constants.JsonQueue.offer(jsonObj.toString());
	}

	protected void dealWithSendMessageResult(JSONObject jsonObj) throws JSONException {
	}

	protected void dealWithSendAuthCodeOrPasswdResult(JSONObject jsonObj) throws JSONException {
	}

	protected void dealWithRegisterResult(JSONObject jsonObj) throws JSONException {
	}

	protected void dealWithNotifRegisterRet(JSONObject jsonObj) throws JSONException {
	}

	protected void dealWithUpdateLoginPasswdResult(JSONObject jsonObj) throws JSONException {
	}

	protected void dealWithLogoutResult(JSONObject jsonObj) throws JSONException {
	}

	protected void dealWithInviteRegisterReuslt(JSONObject jsonObj) throws JSONException {
	}

	/**
	 * Stores each returned VV number, '+86' removed, under the contact that has it ("-1" when
	 * none has).
	 */
	protected void dealWithIsVVNumberResult(JSONObject jsonObj) throws JSONException {
		// For example "+8613812345678#13900000000" stores 13812345678 and 13900000000, while a
		// bare "+86", or the empty piece that "#" at the start leaves, is skipped.
		if (Common.AnalyseJson(jsonObj, 0).getInt("Result") > 0) {
			String[] numbers = Common.AnalyseJson(jsonObj, 1).getString("VVNumbers").split("#");
			for (String number : numbers) {
				if (number.startsWith("+86")) {
					number = number.substring(3);
				}
				if (number.length() == 0) {
					continue;
				}
				String id = DatabaseHelper.getInstance().getIdByNumber(number);
				DatabaseHelper.getInstance().insertVVNumber(id != null ? id : "-1", number);
			}
		}
	}

	protected int dealWithQueryNumberStatusResult(JSONObject jsonObj) throws JSONException {
		int result = Common.AnalyseJson(jsonObj, 0).getInt("Result");
		if (result > 0) {
			JSONObject detail = Common.AnalyseJson(jsonObj, 1);
			// Overwrites any earlier state for that number; the key is MobileNumber exactly as the
			// reply writes it.
			Constants.numberStatus.put(detail.getString("MobileNumber"), detail.getInt("Status"));
		}
		return result;
	}
}
