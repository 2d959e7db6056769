/*
 * Implements a splash screen that brings up the interface connection before login. A thread polls
 * until Constants.phoneService exists, then posts arg1 101: the language is applied and the
 * interface thread is started with the stored query IP. That step posts 102, which sends
 * QueryServerInfo after one second. A positive result opens LoginActivity with the launch intent
 * forwarded, and a timeout stops PhoneService and finishes.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.velberen.vvipphone.service.PhoneService;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends MyActivity {

	private String queryIp = null;
	private ProgressDialog pDialog = null;

	/**
	 * Each of arg1 101 and 102 advances one bootstrap step, and every message is still passed on
	 * to super.
	 */
	protected void dealWithHandler(Message msg) {
		if (msg.arg1 == 101) {
			init();
		}
		if (msg.arg1 == 102) {
			queryServerInfo();
		}
		super.dealWithHandler(msg);
	}

	protected void dealWithTimeOut(String result) {
		if (pDialog != null) {
			pDialog.dismiss();
		}
		Intent stateIntent = new Intent(this, PhoneService.class);
		stopService(stateIntent);
		Toast.makeText(this,
				getResources().getString(R.string.connect_timeout),
				Toast.LENGTH_SHORT).show();
		finish();
	}

	protected int dealWithQueryServerInfoResult(JSONObject jsonObj)
			throws JSONException {
		if (pDialog != null) {
			pDialog.dismiss();
		}
		int resultCode = super.dealWithQueryServerInfoResult(jsonObj);
		if (resultCode > 0) {
			start();
		}
		return resultCode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		iv.setBackgroundResource(R.drawable.bg_start);
		setContentView(iv);
		noNetwork();
		startInit();
	}

	private void startInit() {
		new Thread(new Runnable() {
			public void run() {
				// Polls every 100 ms with no upper limit until the service object has been set.
				while (null == Constants.phoneService) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handler.obtainMessage(0, 101, 0).sendToTarget();
			}
		}).start();
	}

	/**
	 * 初始化
	 */
	private void init() {
		setLanguage();
		initData();
	}

	/**
	 * 设置app的语言
	 */
	private void setLanguage() {
		// Falls back to "zh-rCN" when no language has been stored.
		String language = sp.getString("language", "zh-rCN");
		Common.LanguageChange(this, language);
	}

	private void noNetwork() {
		// Only shows a dialog whose button finishes the screen; startInit still runs after it.
		if (!networkState) {
			new AlertDialog.Builder(this).setTitle(R.string.warning)
					.setMessage(R.string.NET_NOT)
					.setPositiveButton(R.string.modify_sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
	}

	/**
	 * 开启初始数据数据
	 */
	private void initData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				queryIp = sp.getString("QUERY_IP", "203.0.113.10");
				if (queryIp == null) {
					// arg1 -1 reports the failure to the handler chain in MyActivity.
					handler.obtainMessage(0, -1, 0).sendToTarget();

				} else {
					// The messenger and handler are registered before the thread starts, so
					// replies from the interface thread reach this activity.
					Constants.phoneService.setClientItfMessenger(msgerItf);
					Constants.msgHandler = handler;
					Constants.phoneService.setItfServerIpPort(queryIp,
							Constants.SOCKET_MSG_PORT,
							Constants.SOCKET_HEARTBEAT_PORT);
					Constants.phoneService.startItfThread();
					handler.obtainMessage(0, 102, 0).sendToTarget();
				}

			}
		}).start();
	}

	/**
	 * 请求
	 */
	private void queryServerInfo() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
					// Gives the interface thread one second to initialize; if it has not, -1 is
					// posted instead of sending.
					if (!Constants.phoneService.isItfThreadInitialized()) {
						handler.obtainMessage(0, -1, 0).sendToTarget();
					} else {
						int serial = Common.getSerial();
						JSONObject sendJson = getSendJSON(serial);
						Constants.phoneService.itfSend(sendJson.toString(), serial,
								null);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 拼接json
	 */
	private JSONObject getSendJSON(int serial) {
		JSONObject sendJson = new JSONObject();
		try {
			JSONObject part1 = new JSONObject();
			part1.put("MsgName", "QueryServerInfo");
			part1.put("Serial", serial);
			JSONObject part2 = new JSONObject();
			// part2 stays empty; if building fails, the empty sendJson is returned.
			sendJson = Common.AllJsonInterface(part1, part2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sendJson;
	}

	private void start() {
		Intent intent = getIntent();
		String phoneNumber = intent.getStringExtra("phoneNumber");
		// The original intent is forwarded when it has a phoneNumber extra or a data URI, so that
		// information reaches LoginActivity; otherwise a fresh intent is used.
		if (phoneNumber == null) {
			Uri uri = intent.getData();
			if (uri == null) {
				intent = new Intent();
			}
		}
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

}
