/*
 * Requests a password-reset code for the phone number passed in as the "phoneNum" extra, sent
 * either by SMS or by voice call. Each button click shows a blocking progress dialog and starts a
 * worker thread. That thread sends a SendAuthCodeOrResetPasswd request and then waits 10 s.
 * Replies arrive through the inherited callbacks, which hide the dialog and clear isTimeOut. A
 * reply handled in dealWithSendAuthCodeOrPasswdResult updates the SMS button and stores the
 * returned AuthCode, and the stored code and Serial shape the next request.
 */
package com.velberen.vvipphone;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends MyActivity {
	private TextView tvw_phoneNum;
	private Button btn_sms, btn_voice;
	/**
	 * Request serial; -1 means no serial has been taken yet.
	 */
	private int Serial = -1;
	/**
	 * AuthCode from the last successful reply. It is null until one arrives, and after that it is
	 * sent back with every later request.
	 */
	private String checkCodeContent = null;
	private Boolean isSMSCode;
	/**
	 * The worker thread sets this before sending and dealWithHandler clears it; if it is still
	 * true after 10 s, no reply was handled.
	 */
	private boolean isTimeOut = true;
	public ProgressDialog myDialog = null;
	String phoneNum;

	@Override
	protected void dealWithHandler(Message msg) {
		// Any handled message ends the wait, so the dialog is hidden and the pending 10 s check no
		// longer reports a timeout.
		if (myDialog != null)
			myDialog.dismiss();
		isTimeOut = false;
		super.dealWithHandler(msg);
	}

	@Override
	protected void dealWithTimeOut(String msg) {
		super.dealWithTimeOut(msg);

		Toast.makeText(FindPasswordActivity.this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
		// Restores the SMS button label that onClick replaced with the sending text.
		btn_sms.setText(R.string.str_findpwd3);
	}

	@Override
	protected void dealWithSendAuthCodeOrPasswdResult(JSONObject jsonObj) throws JSONException {
		super.dealWithSendAuthCodeOrPasswdResult(jsonObj);
		int resultCode;
		JSONObject jsonResult = Common.AnalyseJson(jsonObj, 0);
		JSONObject jsondata = Common.AnalyseJson(jsonObj, 1);

		resultCode = jsonResult.getInt("Result");
		// A positive Result is success. The SMS button stays disabled and shows success so it
		// cannot be pressed again, and the AuthCode is kept for sendJsonToGetCheckCode.
		if (resultCode > 0) {
			if (isSMSCode) {
				btn_sms.setText(R.string.send_success);
				btn_sms.setEnabled(false);
				Toast.makeText(FindPasswordActivity.this, R.string.login_getpassword, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FindPasswordActivity.this, R.string.waiting_for_the_phone, Toast.LENGTH_SHORT).show();
			}
			checkCodeContent = jsondata.getString("AuthCode");
			return;
		}
		// Negative codes map to messages. Codes without a case, such as 0 or -7, show nothing but
		// still reach the button reset below.
		switch (resultCode) {
		case -10:
			Common.MessageBox(this, R.string.bad_number);
			break;
		case -9:
			Common.MessageBox(this, R.string.register_AuthCodeMax);
			break;
		case -8:
			Toast.makeText(this, R.string.bad_number, Toast.LENGTH_SHORT).show();
			break;
		case -6:
			Common.MessageBox(this, R.string.register_sendfailed);
			break;
		case -5:
			Common.MessageBox(this, R.string.register_sendfailed);
			break;
		case -4:
			Common.MessageBox(this, R.string.bad_number);
			break;
		case -1:
			Common.MessageBox(this, R.string.unknow_error);
			break;
		}

		if (isSMSCode) {
			btn_sms.setText(R.string.str_findpwd3);
		}
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		phoneNum = getIntent().getStringExtra("phoneNum");
		tvw_phoneNum = (TextView) findViewById(R.id.tvw_phoneNum);
		tvw_phoneNum.setText(phoneNum);
		btn_sms = (Button) findViewById(R.id.btn_sms);
		btn_voice = (Button) findViewById(R.id.btn_voice);
		btn_sms.setOnClickListener(new btnRegGetCodeOnClickListener());
		btn_voice.setOnClickListener(new btnRegGetCodeOnClickListener());
		myDialog = new ProgressDialog(FindPasswordActivity.this);
		myDialog.setMessage(getResources().getText(R.string.wait));
		myDialog.setCancelable(false);
	}

	public void sendJsonToGetCheckCode(String MobileNumber) {
		// Until a code is held, a retry reuses the first serial; once a code is held, each request
		// takes a new serial. For example, a timeout leaves checkCodeContent null, so the second
		// click resends with the same Serial, while a click after a success gets a fresh one.
		if (checkCodeContent == null) {
			if (Serial == -1) {
				Serial = Common.getSerial();
			}
		} else {
			Serial = Common.getSerial();
		}

		JSONObject sendCheckCodeJson = null;
		try {
			sendCheckCodeJson = new JSONObject();
			JSONObject Head = new JSONObject();
			JSONObject Body = new JSONObject();
			Head.put("MsgName", "SendAuthCodeOrResetPasswd");
			Head.put("Serial", Serial);
			Body.put("UseType", "PASSWD");
			if (isSMSCode) {
				Body.put("SendType", "SMS");
			} else {
				Body.put("SendType", "SOUND");
			}
			// The country code is always 86 here.
			Body.put("CountryCode", 86);
			Body.put("Target", MobileNumber);
			if (checkCodeContent != null) {
				Body.put("AuthCode", checkCodeContent);
			}
			sendCheckCodeJson = Common.AllJsonInterface(Head, Body);
			Constants.phoneService.itfSend(sendCheckCodeJson.toString(), Serial, null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public void goBack(View v) {
		FindPasswordActivity.this.finish();
	}

	class btnRegGetCodeOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			// Any view other than btn_sms takes the voice branch. The SMS button shows the sending
			// text until a reply or a timeout resets it.
			if (view.getId() == R.id.btn_sms) {
				isSMSCode = true;
				btn_sms.setText(R.string.register_sendchenckcoding);
			} else {
				isSMSCode = false;
			}
			myDialog.show();
			// The send and the 10 s sleep run off the UI thread, so the sleep does not block the
			// screen.
			new Thread(new Runnable() {
				@Override
				public void run() {
					isTimeOut = true;
					sendJsonToGetCheckCode(phoneNum);
					try {
						Thread.sleep(10000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// No reply within 10 s: report a timeout through the shared handler
					if (isTimeOut) {
						handler.obtainMessage(0, -1, 0).sendToTarget();
					}
				}
			}).start();
		}
	};

}
