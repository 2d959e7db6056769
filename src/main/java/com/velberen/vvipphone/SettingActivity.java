/*
 * Implements the settings screen: it shows the logged-in user name and balance, sends each row tap
 * to another screen or action, and performs logout. The balance is fetched by an HTTP GET on
 * create and on every restart, then formatted from a string of fen. Logout runs on a worker thread
 * that stops the state services, closes the phone service, sends a Logout message and then waits
 * five seconds. A handler message clears isTimeOut through dealWithHandler; otherwise the thread
 * posts arg1 -2, which turns off auto-login and returns to LoginActivity. The static handler and
 * the static badge view let other screens refresh the "new share" badge.
 */
package com.velberen.vvipphone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.service.MsgStateService;
import com.velberen.vvipphone.service.PhoneStateService;
import com.umeng.update.UmengUpdateAgent;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.util.DownloadShareInfoUtil;
import com.vv.util.ShareSDKUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends MyActivity implements View.OnClickListener {
	private RelativeLayout  relativeLayout_Changepwd, relativeLayout_queryCDR,
			relativeLayout_Language, relativeLayout_ToFriend,
			relativeLayout_About, relativeLayout_ScoreVV,relativeLayout_tariffDescription,relativeLayout_update,
			relativeLayout_share,relativeLayout_exit;
	private TextView tv_number, tvw_balance;
	private Button btnExitLogin; //退出登陆按钮
	private String number; //用户名
	/**
	 * Static so the static setNewEventsHandler can reach it; it holds the badge of the most
	 * recently created instance and stays null until initView runs.
	 */
	private static TextView tvw_shareNew;
	/**
	 * Reads sp from a static context, so sp is a static field of MyActivity. A message with what
	 * 102 re-reads the share state and shows or hides the badge; it is ignored while the view is
	 * still null.
	 */
	public static Handler setNewEventsHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 102 && tvw_shareNew != null) {
				if (DownloadShareInfoUtil.isNew(sp) ) {
					tvw_shareNew.setVisibility(View.VISIBLE);
				} else {
					tvw_shareNew.setVisibility(View.GONE);
				}

			}
		};
	};
	private Button btn_recharge; // 充值
	private ProgressBar pbr_balance; // 显示充值之后余额
	// 超时提示框dialog
	private ProgressDialog myDialog = null;
	// 是否超时
	private boolean isTimeOut = true;

	/**
	 * Any message dismisses the logout dialog and cancels the timeout path. arg1 -2 is posted only
	 * by dealExit's thread when no message came in time: auto-login is disabled, the stack is
	 * cleared to LoginActivity, and this screen closes.
	 */
	@Override
	protected void dealWithHandler(Message msg) {
		if (null != myDialog) {
			myDialog.dismiss();
		}
		isTimeOut = false;
		if (msg.arg1 == -2) {
			editor.putBoolean("SETTING_AUTOLOGIN", false);
			editor.commit();
			Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			super.dealWithHandler(msg);
		}

	}
	/**
	 * Login status is reset to 0 before parsing, so it is reset even if parsing throws. A positive
	 * Result tears everything down, including the close, the queue-state polling flag and
	 * auto-login, then opens LoginActivity. Otherwise it only destroys the interface and phone
	 * objects and finishes without opening the login screen.
	 */
	protected void dealWithLogoutResult(JSONObject jsonObj)
			throws JSONException {
		Common.setLoginStatus(editor,0);
		JSONObject jsonObject = Common.AnalyseJson(jsonObj, 0);
		int resultCode = jsonObject.getInt("Result");
		if (resultCode > 0) {
			Constants.phoneService.close(true);
			Constants.phoneService.destroyPhoneObject();
			Constants.phoneService.destroyItfObject();
			editor.putBoolean("SETTING_AUTOLOGIN", false);
			editor.commit();
			MainActivity.queueStateQueryFlag = false;

			Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			Constants.phoneService.destroyItfObject();
			Constants.phoneService.destroyPhoneObject();
			finish();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView(); // 初始化控件
		// Must follow initView, because it reads tvw_balance, pbr_balance and number.
		getBalance(); // 获取充值之后余额

	}

	private void initView() {
		tv_number = (TextView) findViewById(R.id.user_phone_number);
		// Empty when nothing is stored; this value goes into the balance URL, the call-record URL
		// and the SMS text.
		number = sp.getString("USER_USERNAME", "");
		tv_number.setText(number);

		relativeLayout_Changepwd = (RelativeLayout) findViewById(R.id.layout_settings_changepwd);
		relativeLayout_queryCDR = (RelativeLayout) findViewById(R.id.layout_settings_queryCDR);
		relativeLayout_Language = (RelativeLayout) findViewById(R.id.layout_settings_language);
		relativeLayout_ToFriend = (RelativeLayout) findViewById(R.id.layout_settings_tofriend);
		relativeLayout_About = (RelativeLayout) findViewById(R.id.layout_settings_about);
		relativeLayout_ScoreVV = (RelativeLayout) findViewById(R.id.layout_settings_scorevv);
		relativeLayout_tariffDescription = (RelativeLayout) findViewById(R.id.layout_settings_tariffDescription);
		relativeLayout_update = (RelativeLayout) findViewById(R.id.layout_settings_update);
		relativeLayout_share = (RelativeLayout) findViewById(R.id.layout_settings_share);
		relativeLayout_exit = (RelativeLayout) findViewById(R.id.layout_settings_exit);
		btnExitLogin = (Button) findViewById(R.id.btn_settings_exit);
		btn_recharge = (Button) findViewById(R.id.btn_setting_recharge);
		tvw_balance = (TextView) findViewById(R.id.tvw_setting_balance);
		pbr_balance = (ProgressBar) findViewById(R.id.pbr_setting_balance);
		tvw_shareNew = (TextView)findViewById(R.id.tvw_setting_shareNew);

		// The badge is only ever shown here; otherwise it keeps the visibility set in the layout.
		if (DownloadShareInfoUtil.isNew(sp)) {
			tvw_shareNew.setVisibility(View.VISIBLE);
		}
		relativeLayout_Changepwd.setOnClickListener(this);
		relativeLayout_queryCDR.setOnClickListener(this);
		relativeLayout_Language.setOnClickListener(this);
		relativeLayout_ToFriend.setOnClickListener(this);
		relativeLayout_About.setOnClickListener(this);
		relativeLayout_ScoreVV.setOnClickListener(this);
		relativeLayout_tariffDescription.setOnClickListener(this);
		relativeLayout_update.setOnClickListener(this);
		relativeLayout_share.setOnClickListener(this);
		relativeLayout_exit.setOnClickListener(this);
		btnExitLogin.setOnClickListener(this);
		btn_recharge.setOnClickListener(this);
	}

	// 获取充值之后余额信息
	private void getBalance() {
		// The spinner appears only while no balance is shown yet, so a refresh on restart keeps
		// the old value visible without it.
		if (tvw_balance.getText().toString().isEmpty()) {
			pbr_balance.setVisibility(View.VISIBLE);
		}
		String web = Common.getWeb(sp);
		String url = "http://" + web
				+ "/uhuibao_intf/getBalanceByPhoneNo.action?p_phone=" + number;
		FinalHttp fh = new FinalHttp();
		// Only onSuccess is handled, so on a failed request the spinner stays visible and the old
		// text is kept.
		fh.get(url, new AjaxCallBack<String>() {

			public void onSuccess(String response) {
				if (response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						String result = (String) jsonObject.get("result");
						// The balance is applied only when result equals "true" and resultMsg is
						// present; a JSONException is printed and the display is left unchanged.
						if (result != null && "true".equals(result)) {
							String resultMsg = (String) jsonObject
									.get("resultMsg");
							if (resultMsg != null) {
								setBalance(resultMsg);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});

	}

	// 设置余额显示金额的格式
	private void setBalance(String balance) {
		// The input is an integer amount in fen, padded to at least two digits. Example: "5"
		// becomes "05", giving yuan "0", fen "05" and "0.05"; "1234" gives "12.34"; "12" gives
		// "0.12".
		if (balance.length() < 2) balance = "0" + balance;
		int length = balance.length();
		String fen = balance.substring(length - 2);
		String yuan = "0";
		if (balance.length() > 2) {
			yuan = balance.substring(0, length - 2);
		}
		balance = yuan + "." + fen + getResources().getString(R.string.yuan);
		tvw_balance.setText(balance);
		// Hides the spinner only once a value has actually been formatted and shown.
		pbr_balance.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	// 退出登录
	private void dealExit() {
		// Not cancelable, so the user waits until the server replies or the timeout fires;
		// dealWithHandler dismisses it.
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(getResources().getText(R.string.wait));
		myDialog.setCancelable(false);
		myDialog.show();
		new Thread() {
			public void run() {
				// Reset at the start of each attempt, so only a message that arrives after this
				// point cancels the forced logout.
				isTimeOut = true;

				Intent msgServiceIntent = MsgStateService.getIntent();
				stopService(msgServiceIntent);
				Intent phoneServiceIntent = PhoneStateService.getIntent();
				stopService(phoneServiceIntent);
				try {
					// Gives the stopped services one second before the phone object is closed and
					// destroyed.
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Constants.phoneService.close(true);
				Constants.phoneService.destroyPhoneObject();
				int serial = Common.getSerial();
				// Type 1 goes into part2; serial is used both in the message and as the itfSend
				// tracking argument.
				String sendJson = getExitJson(1, serial);
				Constants.phoneService.itfSend(sendJson, serial, null);
				try {
					// Five-second window for a reply; if dealWithHandler runs during it, isTimeOut
					// becomes false and nothing more is posted.
					Thread.sleep(5000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (isTimeOut) {
					// arg1 -2 selects the forced-logout branch of dealWithHandler.
					handler.obtainMessage(0, -2, 0).sendToTarget();
				}

			}
		}.start();
	}


	/**
	 * part1 carries MsgName Logout and the serial, and part2 carries the connection fields and
	 * type; both are merged by Common.AllJsonInterface. Returns null if building fails.
	 */
	private String getExitJson(int type, int serial) {
		String sendJson = null;
		try {
			JSONObject part1 = new JSONObject();
			JSONObject part2 = new JSONObject();
			part1.put("MsgName", "Logout");
			part1.put("Serial", serial);
			part2.put("ConnectStr", Constants.connectStr);
			part2.put("ServiceId", Constants.serviceId);
			part2.put("Type", type);
			sendJson = Common.AllJsonInterface(part1, part2).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sendJson;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setting_recharge: // 充值按钮
			Intent rechargeIntent = new Intent(SettingActivity.this,
					RechargeActivity.class);
			startActivity(rechargeIntent);
			break;
		case R.id.layout_settings_changepwd: // 修改密码
			Intent changepwdintent = new Intent(SettingActivity.this,
					ModifyPWActivity.class);
			startActivity(changepwdintent);
			break;
		case R.id.layout_settings_queryCDR: // 通话记录查询
			Intent cdrIntent = new Intent(SettingActivity.this,
					BaseWebActivity.class);
			String title = getResources().getText(R.string.query_cdr)
					.toString();
			String web = Common.getWeb(sp);
			String url = "http://" + web
					+ "/toPhoneCallRecord.action?srcNum=" + number;
			cdrIntent.putExtra("title", title);
			cdrIntent.putExtra("url", url);
			startActivity(cdrIntent);
			break;
		case R.id.layout_settings_tofriend: // 推荐给好友
			String strMessage = "我已安装VV，并享受着高质量的语音通话和聊天服务。我的VV帐号为:" + number
			+ "。快来下载 http://app.example/，与我一起聊天吧"; 
			Uri smsToUri = Uri.parse("smsto:");
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			smsIntent.putExtra("sms_body", strMessage);
			startActivity(smsIntent);
			break;
		case R.id.layout_settings_share: //分享
			DownloadShareInfoUtil.setUserShareID(this);
			// After setUserShareID, both MainActivity's handler and this screen's handler get what
			// 102 and re-check isNew, so both badges update before the share sheet opens.
			MainActivity.setNewEventsHandler.sendEmptyMessage(102);
			setNewEventsHandler.sendEmptyMessage(102);
			ShareSDKUtil.showShare(this);
			break;
		case R.id.layout_settings_scorevv: // 给VV打分
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);

			intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentMarket);
			break;
		case R.id.layout_settings_language: // 语言选择
			// Below Ice Cream Sandwich, a warning is shown and the method returns without changing
			// the language.
			int version = Common.getAndroidOSVersion();
			if (version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Toast.makeText(SettingActivity.this, R.string.version_warning, Toast.LENGTH_SHORT).show();
				return;
			}
			// Sets the MainActivity flag, clears the stack to LanguageSelectActivity and closes
			// this screen.
			MainActivity.settings_language = true;
			Intent changelanguageIntent = new Intent(SettingActivity.this,
					LanguageSelectActivity.class);
			changelanguageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(changelanguageIntent);
			finish();
			break;
		case R.id.layout_settings_tariffDescription: // 资费说明
			Intent tariffIntent = new Intent(SettingActivity.this,
					TariffDescriptionActivity.class);
			startActivity(tariffIntent);
			break;
		case R.id.layout_settings_update: // 更新
			UmengUpdateAgent.forceUpdate(getParent());
			break;
		case R.id.layout_settings_about: // 关于
			Intent aboutIntent = new Intent(SettingActivity.this,
					AboutActivity.class);
			startActivity(aboutIntent);
			break;
		// Both the exit button and the exit row run the same dealExit flow.
		case R.id.btn_settings_exit: // 退出登录
			dealExit();
			break;
		case R.id.layout_settings_exit: // 退出登录
			dealExit();
			break;
		default:
			break;
		}

	}

	@Override
	public void onRestart() {
		// Refreshes the balance when the screen comes back, for example after RechargeActivity.
		getBalance();
		super.onRestart();
	}

}
