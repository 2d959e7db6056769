/*
 * Runs phone-number registration in two network steps: requesting a verification code by SMS or
 * voice call, then submitting the number, encrypted password and code. Each click builds a JSON
 * header and body pair and shows a modal progress dialog. A background thread sends the request
 * through Constants.phoneService.itfSend and sleeps ten seconds; the dealWith* callbacks inherited
 * from MyActivity receive replies, dismiss the dialog and clear isTimeOut so the thread posts no
 * timeout message. The AuthId from the code reply is kept in checkCodeId and sent with Register,
 * and registration completes only when the server pushes a positive RegResult, which is
 * acknowledged, saved for auto-login and leads to RegisterSuccessActivity.
 */
package com.velberen.vvipphone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyActivity{
	private Button btnReturnButton;
	private EditText txtMobileNumber;
	private EditText txtCheckCode;
	private EditText txtPassWords;
	private Button btnRegGetCodeButton;
	private TextView btnRegListencode;
	private Button btnRegEnterButton;
	private CheckBox cbxDisplayPwd;
	/**
	 * Request serial for code requests; -1 means none has been assigned yet, and
	 * sendJsonToGetCheckCode decides when it is reused.
	 */
	private int Serial = -1;
	private String phoneNumber = null;
	private String password = null;
	private String mD5PWDString;
	/**
	 * True for the SMS code button and false for the voice-code text view; set on each click and
	 * read both when building the request and when handling its reply.
	 */
	private Boolean isSMSCode;
	public CountDownTimer cTimer = null;
	public ProgressDialog myDialog = null;
	/**
	 * AuthId from the last successful code reply; 0 until one arrives, and sent as AuthId in the
	 * Register body.
	 */
	private int checkCodeId = 0;
	/**
	 * Set true by each request thread before sending and cleared by dealWithHandler when any reply
	 * reaches the handler; the thread posts its timeout message only if it is still true after ten
	 * seconds.
	 */
	private boolean isTimeOut = true;
	
	
	@Override
	protected void dealWithHandler(Message msg) {
		String strCmd = (String)msg.obj;
		if(myDialog != null){
			myDialog.dismiss();
		}
		// Clearing the flag here is what stops the sleeping request thread from reporting a
		// timeout once a reply has arrived.
		isTimeOut = false;
		super.dealWithHandler(msg);
	}
	
	@Override
	protected void dealWithTimeOut(String strCmd) {
		super.dealWithTimeOut(strCmd);
		Toast.makeText(this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
		// Puts back the label that the SMS button's click replaced with the sending text.
		btnRegGetCodeButton.setText(R.string.register_getcode);
	}
	
	@Override
	protected void dealWithSendAuthCodeOrPasswdResult(JSONObject json) throws JSONException {
		super.dealWithSendAuthCodeOrPasswdResult(json);
		// Index 0 of the parsed reply is the header holding Result, index 1 the body holding
		// AuthId.
		JSONObject tmpPackMsgHeader = Common.AnalyseJson(json, 0);
		JSONObject tmpPackMsgBody = Common.AnalyseJson(json, 1);
		
		int resultInt = tmpPackMsgHeader.getInt("Result");
		// A positive Result means the code was sent: the SMS path locks the button and starts the
		// 60-second countdown, while the voice path only tells the user to wait for the call.
		if(resultInt > 0){
			if(isSMSCode){
				btnRegGetCodeButton.setText(R.string.send_success);
				btnRegGetCodeButton.setEnabled(false);
				cTimer.start();
			}else{
				Toast.makeText(this, R.string.waiting_for_the_phone, Toast.LENGTH_SHORT).show();
			}
			// Kept for the Register request; once it is non-zero, every later code request gets a
			// fresh serial.
			checkCodeId = tmpPackMsgBody.getInt("AuthId");
		}else{
			// Codes not listed fall through with no message, but the SMS button label is still
			// restored below.
			switch(resultInt){
			case -10:
				Common.MessageBox(this, R.string.bad_number);
				break;
			case -9:
				Common.MessageBox(this, R.string.register_AuthCodeMax);
				break;
			case -7:
				Common.MessageBox(this, R.string.register_MobileExist);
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
			if(isSMSCode){
				btnRegGetCodeButton.setText(R.string.register_getcode);
			}
		}
	}
	
	@Override
	protected void dealWithRegisterResult(JSONObject json) throws JSONException {
		super.dealWithRegisterResult(json);
		JSONObject tmpPackMsgHeader = Common.AnalyseJson(json, 0);
		Common.AnalyseJson(json, 1);
		
		int resultInt = tmpPackMsgHeader.getInt("Result");
		// A positive Result only confirms the submission and shows the success text in a dialog;
		// completion is driven by the pushed notification handled in dealWithNotifRegisterRet.
		if(resultInt > 0){
			if(myDialog == null){
				myDialog = new ProgressDialog(RegisterActivity.this);
			}
			myDialog.setMessage(getResources().getText(R.string.submit_success).toString());
			myDialog.show();
		}else{
			switch(resultInt){
			case -9:
				Common.MessageBox(this, R.string.unknow_error);
				break;
			case -8:
				Common.MessageBox(this, R.string.register_MobileExist);
				break;
			case -7:
				Common.MessageBox(this, R.string.register_CheckCodeFAIL);
				break;
			case -6:
				Common.MessageBox(this, R.string.register_CheckCodeERROR);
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
			// Restores the code button label after any failure code, listed or not.
			btnRegGetCodeButton.setText(R.string.register_getcode);
		}
	}
	
	@Override
	protected  void dealWithNotifRegisterRet(JSONObject json) throws JSONException{
		super.dealWithNotifRegisterRet(json);
		JSONObject tmpPackMsgHeader = Common.AnalyseJson(json, 0);
		JSONObject tmpPackMsgBody = Common.AnalyseJson(json, 1);
		// The Serial of the pushed message is echoed in the acknowledgement header below.
		int serial = tmpPackMsgHeader.getInt("Serial");
		int resultInt = tmpPackMsgBody.getInt("RegResult");
		// A non-positive RegResult is ignored: no message, no acknowledgement, and the user stays
		// on this screen.
		if(resultInt > 0){
			Toast.makeText(this, R.string.register_success, Toast.LENGTH_SHORT).show();
			//服务器回复
			JSONObject packMsgBody = new JSONObject();
			JSONObject packMsgHeader = new JSONObject();
			packMsgHeader.put("MsgName", "NotifRegisterRetResult");	
			packMsgHeader.put("Serial", serial);
			packMsgHeader.put("Result", resultInt);
			JSONObject sendData = Common.AllJsonInterface(packMsgHeader, packMsgBody);
			// The acknowledgement goes out with an empty body before registerSuccess finishes this
			// activity.
			Constants.phoneService.itfSend(sendData.toString(), serial, null);
			registerSuccess();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
		// The timer must exist before any code reply arrives, since a positive SMS reply calls
		// cTimer.start().
		initTimer();
	}

	private void initView(){
		btnReturnButton = (Button) findViewById(R.id.btnRegreturn);
		btnReturnButton.setOnClickListener(new btnReturnOnClickListener());
		txtMobileNumber =(EditText) findViewById(R.id.txtRegPhoneNbr);
		txtCheckCode =(EditText) findViewById(R.id.txtRegCode);
		txtPassWords =(EditText) findViewById(R.id.txtRegPasswd);
		btnRegGetCodeButton =(Button) findViewById(R.id.btnRegGetcode);
		btnRegGetCodeButton.setOnClickListener(new btnRegGetCodeOnClickListener());
		btnRegListencode =(TextView) findViewById(R.id.btnRegListencode);
		// Both views share one listener class; its onClick tells them apart by view id.
		btnRegListencode.setOnClickListener(new btnRegGetCodeOnClickListener());
		btnRegEnterButton = (Button) findViewById(R.id.btnRegCommit);
		btnRegEnterButton.setOnClickListener(new btnRegEnterOnClickListener());
		cbxDisplayPwd = (CheckBox) findViewById(R.id.activity_register_cbx_displaypwd);
		cbxDisplayPwd.setOnCheckedChangeListener(new OnCheckedChange());
	}
	
	//获取验证码按钮的倒计时定时器
	private void initTimer(){
		//构造CountDownTimer对象
		cTimer = new CountDownTimer(60*1000, 1000) {
		    // Counts down 60 seconds in one-second ticks; for example, 45300 ms left shows the
		    // waiting text, then 45, then the seconds text. Each tick keeps the button disabled
		    // and onFinish re-enables it.
		    public void onTick(long millisUntilFinished) {
		    	btnRegGetCodeButton.setEnabled(false);
		    	btnRegGetCodeButton.setText(getString(R.string.register_waiting) + millisUntilFinished / 1000 + getString(R.string.register_second));
		    }
		    public void onFinish() {
				btnRegGetCodeButton.setEnabled(true);
				btnRegGetCodeButton.setText(R.string.register_getcode);
		    }
		
		};
	}
	
	//显示密码框改变事件
	class OnCheckedChange implements CompoundButton.OnCheckedChangeListener{
		
		@Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        // Switching the input type toggles between plain and masked display of the same text;
	        // TYPE_CLASS_TEXT is combined with each variation.
	        if(isChecked){
	        	//如果选中，显示密码
	        	txtPassWords.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
	        }else{
	        	//否则隐藏密码
	        	txtPassWords.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	        }
	    }
	}

	class btnRegEnterOnClickListener implements
			android.view.View.OnClickListener {

		String strMobileNumber = "";
		String strCheckCode = "";
		String strPassWords = "";
		int regResult = 0;

		@Override
		public void onClick(View v) {
			// These fields are refilled on each click and read later by the request thread.
			strMobileNumber = txtMobileNumber.getText().toString().trim();
			strCheckCode = txtCheckCode.getText().toString().trim();
			strPassWords = txtPassWords.getText().toString().trim();
			if ("".equals(strMobileNumber) || strMobileNumber == null) {
				Common.MessageBox(RegisterActivity.this,
						R.string.register_MobilephoneNULL);
			} else {
				boolean mobileResult = Common.isPhoneNumberValid(strMobileNumber);
				if (!mobileResult) {
					Common.MessageBox(RegisterActivity.this,
							R.string.register_MobileValid);
				}else if ("".equals(strCheckCode) || strCheckCode == null) {
					Common.MessageBox(RegisterActivity.this, R.string.register_CheckCodeNULL);
				} else if ("".equals(strPassWords) || strPassWords == null) {
					Common.MessageBox(RegisterActivity.this,R.string.register_PassWordsNULL);
				} else {
					// Passwords shorter than four characters after trimming are rejected with a
					// toast before anything is sent.
					if (strPassWords.length() < 4) {
						Toast.makeText(RegisterActivity.this,R.string.password_error_warning, Toast.LENGTH_SHORT).show();
						return;
					}
					// The plain password and number are kept for saveUserInfoToXML and the success
					// screen; only the encrypted form is sent.
					password = strPassWords;
					phoneNumber = strMobileNumber;
					mD5PWDString = Constants.phoneService.encryptPasswd(strPassWords);
					// Non-cancelable, so it stays up until a reply reaches dealWithHandler.
					myDialog = new ProgressDialog(RegisterActivity.this);
					myDialog.setMessage(getResources().getText(R.string.wait));
					myDialog.setCancelable(false);
					myDialog.show();
					new Thread(){
						@Override
						public void run() {
							try {
								isTimeOut = true;
								getMobileUserRegister(strMobileNumber,
										mD5PWDString, strCheckCode);
								// The ten-second sleep is the reply deadline; afterwards a message
								// with what 0 and arg1 -1 is posted to the inherited handler
								// unless a reply cleared isTimeOut.
								Thread.sleep(10000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(isTimeOut){
								handler.obtainMessage(0, -1, 0).sendToTarget();
							}
						}
					}.start();
				}

			}

		}

	}

	class btnRegGetCodeOnClickListener implements
			android.view.View.OnClickListener {
		String strRegMobileNumber = "";

		@Override
		public void onClick(View v) {
			strRegMobileNumber = txtMobileNumber.getText().toString().trim();
			boolean mobileValid = Common.isPhoneNumberValid(strRegMobileNumber);
			if(!mobileValid){
				Common.MessageBox(RegisterActivity.this,
						R.string.register_MobileValid);
				return;
			}else{
				switch (v.getId()) {
				case R.id.btnRegGetcode:
					// Only the SMS button changes its label to the sending text; the voice view is
					// left as is.
					isSMSCode = true;
					btnRegGetCodeButton.setText(R.string.register_sendchenckcoding);
					break;
				default:
					isSMSCode = false;
					break;
				}
				myDialog = new ProgressDialog(RegisterActivity.this);
				myDialog.setMessage(getResources().getText(R.string.wait));
				myDialog.setCancelable(false);
				myDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						isTimeOut = true;
						// Sent on this worker thread, followed by the same ten-second wait as
						// registration.
						sendJsonToGetCheckCode(strRegMobileNumber);
						try {
							Thread.sleep(10000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(isTimeOut){
							handler.obtainMessage(0, -1, 0).sendToTarget();
						}
					}
				}).start();
			}
		}

	}

	class btnReturnOnClickListener implements
			android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			RegisterActivity.this.finish();
		}

	}
	
	private void registerSuccess(){
		// Credentials are written before this activity finishes and the success screen opens.
		saveUserInfoToXML();
		Intent intent = new Intent(RegisterActivity.this,RegisterSuccessActivity.class);
		intent.putExtra("phoneNum", phoneNumber);       
		RegisterActivity.this.startActivity(intent);
		RegisterActivity.this.finish();	
	}

	//注册成功后保存用户名和密码以便下次直接登陆
	private void saveUserInfoToXML(){
		String strPassword = password;
		// Stores the encrypted form of the saved plain password, not the plain text, with
		// auto-login turned on.
		strPassword = Constants.phoneService.encryptPasswd(strPassword);
		this.editor.putString("USER_USERNAME", phoneNumber);
		this.editor.putString("USER_USERPASSWORD", strPassword);
		this.editor.putBoolean("SETTING_AUTOLOGIN", true);
		this.editor.commit(); 
	}
	
	
	
	public void sendJsonToGetCheckCode(String MobileNumber) {
		// Before any AuthId has arrived (checkCodeId 0), the first serial is kept for every retry:
		// -1 is replaced once and then reused. After an AuthId arrives, every request takes a
		// fresh serial.
		if (checkCodeId == 0) {
			if (Serial == -1) {
				Serial = Common.getSerial();
			}
		}else{
			Serial = Common.getSerial();
		}
		try {
			JSONObject sendJson = new JSONObject();
			JSONObject packMsgBody = new JSONObject();
			JSONObject packMsgHeader = new JSONObject();
			packMsgHeader.put("MsgName",
					"SendAuthCodeOrResetPasswd");
			packMsgHeader.put("Serial", Serial);

			packMsgBody.put("UseType",
					"AUTH");
			if(isSMSCode){
				packMsgBody.put("SendType",
						"SMS");
			}else{
				packMsgBody.put("SendType",
						"SOUND");
			}
			// Code requests always send country code 86, while Register sends 0.
			packMsgBody.put("CountryCode", 86);
			packMsgBody.put("Target", MobileNumber);
			sendJson = Common.AllJsonInterface(packMsgHeader, packMsgBody);
			Constants.phoneService.itfSend(sendJson.toString(), Serial, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 手机号注册帐户
	 * @param MobileNumber：用户的手机号码
	 * @param PassWords：加密后的密码
	 * @param CheckCode：用户输入的验证码，由服务器核对
	 */
	private void getMobileUserRegister(String MobileNumber,String PassWords,String CheckCode){
		// Each registration attempt takes a new serial, unlike code requests made before an AuthId
		// exists.
		int serial = Common.getSerial();
		try {
			JSONObject sendJson = new JSONObject();
			JSONObject packMsgBody = new JSONObject();
			JSONObject packMsgHeader = new JSONObject();
			packMsgHeader.put("MsgName", "Register");
			packMsgHeader.put("Serial", serial);
			
			packMsgBody.put("CountryCode", 0);
			// AuthType is SMS even when the code was requested by voice call.
			packMsgBody.put("AuthType", "SMS");
			packMsgBody.put("AuthId", checkCodeId); 
			packMsgBody.put("AuthCode", CheckCode);     
			packMsgBody.put("Password", PassWords);
			packMsgBody.put("RegMobileNbr",MobileNumber);                    
			packMsgBody.put("RegSource", "SRC_ANDROID");
			
			sendJson = Common.AllJsonInterface(packMsgHeader, packMsgBody);
			Constants.phoneService.itfSend(sendJson.toString(), serial, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
