/*
 * Runs the in-call screen: at creation it gives the phone service a Messenger, switches audio to
 * in-call mode, and then dials the number (type 0) or answers (type 1). A background thread polls
 * the service's phone state every 500 ms and posts it to mHandler on the main thread. On
 * PS_IN_CALL, mHandler starts the call timer; on any state other than PS_CALLING or PS_IN_CALL, it
 * writes one call record, hangs up and finishes. Buttons drive mute, speaker, the DTMF keypad and
 * hang-up, and a proximity-sensor wake lock blanks the screen when the phone is near the face.
 * onStop posts a notification while a call is active, onResume clears it, and onDestroy stops
 * polling and restores the saved audio mode.
 */
package com.velberen.vvipphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

public class CallingActivity extends MyActivity implements SensorEventListener {

	/**
	 * Set from the "phoneNumber" extra; initData strips a leading "10001" after dialing, so the
	 * display, the call record and the notification get the shortened form.
	 */
	private String PhoneNumber = "";
	private ImageButton btn_endcall;
	private ImageButton imgbtn_zero;
	private ImageButton imgbtn_one;
	private ImageButton imgbtn_two;
	private ImageButton imgbtn_three;
	private ImageButton imgbtn_four;
	private ImageButton imgbtn_five;
	private ImageButton imgbtn_six;
	private ImageButton imgbtn_seven;
	private ImageButton imgbtn_eight;
	private ImageButton imgbtn_nine;
	private ImageButton imgbtn_star;
	private ImageButton imgbtn_shape;
	private RadioButton imgbtn_updown;
	private RadioButton btnhandfree;
	private RadioButton btnsoundoff;
	private RadioButton imgbtn_contract;// 联系人
	private LinearLayout layout_keyboard;
	private LinearLayout llt_menu;
	private TextView contactNumber;// 拨号
	private Animation mShowAction = null;
	private boolean KeyboardShow;
	private boolean soundBool;
	/**
	 * Keypad presses in order; it is shown instead of PhoneNumber while the keypad is open and is
	 * never cleared, so digits accumulate across show and hide.
	 */
	private String strNumber = "";
	/**
	 * Speaker state toggled by the handfree button; the button's checked state is set from this
	 * value, not read back.
	 */
	Boolean handfreeBool = false;
	private Chronometer timer;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Read by the poll thread and by mHandler; once false, the thread exits and mHandler ignores
	 * further end-of-call messages.
	 */
	private boolean flag = true; // 检测通话中状态
	private TextView callState_Text, tvw_status;
	private boolean timerRuning = false;
	/**
	 * status is the record type written to the database: 3 for an outgoing call, 1 for an answered
	 * one, 4 when the number carried the "10001" prefix. currVolume holds the voice-call volume
	 * saved by OpenSpeaker for CloseSpeaker to restore.
	 */
	int status, currVolume;
	/**
	 * stratTime is taken at creation; talkTime is filled once from the chronometer text when the
	 * call ends, and its non-null value blocks a second record.
	 */
	private String stratTime, talkTime, user;
	private int type;
	private NotificationManager notificationManager;
	private AudioManager audioMng = null;
	/**
	 * -1 means "not yet set"; phoneModePrev is captured only on the first setPhoneModeInCall, so
	 * restorePhoneMode returns to the mode in force before the call.
	 */
	private int phoneModeInCall = -1;
	private int phoneModePrev = -1;
	private Button btn_keyboardhide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 拨打电话，接听电话
		setContentView(R.layout.activity_calling);
		// Registered before dial or answer, so service callbacks can reach callHandler from the
		// first state change.
		Constants.phoneService.setClientPhoneMessenger(msgerPhone);
		stratTime = Common.getSysDate("yyyy-MM-dd HH:mm:ss"); // 创建开始时间
		Intent intent = this.getIntent();
		PhoneNumber = intent.getStringExtra("phoneNumber");
		type = intent.getIntExtra("type", 0);
		user = sp.getString("USER_USERNAME", null);
		// 设置通话模式
		audioMng = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setPhoneModeInCall();
		initView();
		initData();
	}

	private void initView() {

		imgbtn_updown = (RadioButton) findViewById(R.id.btn_calling_updown);
		btn_endcall = (ImageButton) findViewById(R.id.btn_calling_endcall);
		imgbtn_contract = (RadioButton) findViewById(R.id.btn_calling_contract);
		imgbtn_zero = (ImageButton) findViewById(R.id.btn_calling_zero);
		imgbtn_one = (ImageButton) findViewById(R.id.btn_calling_one);
		imgbtn_two = (ImageButton) findViewById(R.id.btn_calling_two);
		imgbtn_three = (ImageButton) findViewById(R.id.btn_calling_three);
		imgbtn_four = (ImageButton) findViewById(R.id.btn_calling_four);
		imgbtn_five = (ImageButton) findViewById(R.id.btn_calling_five);
		imgbtn_six = (ImageButton) findViewById(R.id.btn_calling_six);
		imgbtn_seven = (ImageButton) findViewById(R.id.btn_calling_seven);
		imgbtn_eight = (ImageButton) findViewById(R.id.btn_calling_eight);
		imgbtn_nine = (ImageButton) findViewById(R.id.btn_calling_nine);
		imgbtn_star = (ImageButton) findViewById(R.id.btn_calling_star);
		imgbtn_shape = (ImageButton) findViewById(R.id.btn_calling_sharp);
		layout_keyboard = (LinearLayout) findViewById(R.id.layout_calling_keyboard);
		contactNumber = (TextView) findViewById(R.id.txt_calling_contactNumber);
		btnsoundoff = (RadioButton) findViewById(R.id.btn_calling_soundoff);
		btnhandfree = (RadioButton) findViewById(R.id.btn_calling_handfree);
		timer = (Chronometer) findViewById(R.id.chronometer);
		callState_Text = (TextView) findViewById(R.id.textview_top_title);
		tvw_status = (TextView) findViewById(R.id.tvw_status);
		tvw_status.setText(Common.getNetworkStatus(this));
		btn_keyboardhide = (Button) findViewById(R.id.btn_calling_keyboardhide);
		btn_keyboardhide.setOnClickListener(btnOnClick());
		llt_menu = (LinearLayout) findViewById(R.id.llt_menu);
	}

	private void initData() {
		KeyboardShow = false;
		soundBool = false;

		mManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// While this lock is held, the screen turns off when the proximity sensor reports near;
		// only onSensorChanged acquires it.
		wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
		mManager.registerListener(this, mManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
		// Any type other than 0 or 1 neither dials nor answers and leaves status at 0.
		if (type == 0) {
			status = 3;
			Constants.phoneService.dial(PhoneNumber);
			callState_Text.setText(R.string.calling_phone);
		} else if (type == 1) {
			status = 1;
			Constants.phoneService.answer();
			callState_Text.setText(R.string.calling);
		}
		// mHandler resets the base again on the first PS_IN_CALL, so the shown time counts from
		// connection rather than from dialing.
		timer.setBase(SystemClock.elapsedRealtime());// 通话时间从0开始计时

		Log.d("VV", "calling number :" + PhoneNumber + " calling type:" + type);
		if (PhoneNumber.startsWith("10001")) {
			PhoneNumber = PhoneNumber.substring(5);
			status = 4;
		}
		contactNumber.setText(PhoneNumber);

		imgbtn_updown.setOnClickListener(btnOnClick());
		btn_endcall.setOnClickListener(btnOnClick());
		imgbtn_contract.setOnClickListener(btnOnClick());
		imgbtn_zero.setOnClickListener(KeyboardOnClick());
		imgbtn_one.setOnClickListener(KeyboardOnClick());
		imgbtn_two.setOnClickListener(KeyboardOnClick());
		imgbtn_three.setOnClickListener(KeyboardOnClick());
		imgbtn_four.setOnClickListener(KeyboardOnClick());
		imgbtn_five.setOnClickListener(KeyboardOnClick());
		imgbtn_six.setOnClickListener(KeyboardOnClick());
		imgbtn_seven.setOnClickListener(KeyboardOnClick());
		imgbtn_eight.setOnClickListener(KeyboardOnClick());
		imgbtn_nine.setOnClickListener(KeyboardOnClick());
		imgbtn_star.setOnClickListener(KeyboardOnClick());
		imgbtn_shape.setOnClickListener(KeyboardOnClick());
		btnsoundoff.setOnClickListener(btnOnClick());
		btnhandfree.setOnClickListener(btnOnClick());
		// Slides the keypad up from one full height of itself below its place to its final
		// position.
		mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(300);
		Log.d("CallingActivity", "make phone success");
		// Started last because mHandler touches views and listeners set up above.
		thread.start();
	}

	private void showNotification() {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		CharSequence contentTitle = PhoneNumber;
		CharSequence contentText = "通话中..";
		// 点击Notification打开Activity
		Intent notificationIntent = new Intent(this, CallingActivity.class);

		notificationIntent.putExtra("phoneNumber", PhoneNumber);
		notificationIntent.putExtra("type", type);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 1, so the notification always carries the current number and type.
		PendingIntent contentItent = PendingIntent.getActivity(this, 1,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.icon = R.drawable.ic_launcher;// 通知图标
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentItent);
		// Id 1 is the same id that onResume, onDestroy and mHandler cancel.
		notificationManager.notify(1, notification);
	}

	@Override
	protected void onStop() {
		// Posts only while the service reports a call in progress, so leaving the screen after a
		// call ends adds no notification.
		int status = Constants.phoneService.getPhoneState();
		if (status == Constants.PS_CALLING || status == Constants.PS_IN_CALL) {
			showNotification();
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stays null until showNotification has run, so there is nothing to cancel before the
		// first stop.
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
	}

	@Override
	protected void onDestroy() {
		// The poll thread ends, so a screen rebuilt during the call is the only one to record it.
		flag = false;
		// Release on a reference-counted lock that is not held throws; the catch keeps
		// restorePhoneMode and super.onDestroy running in that case.
		try {
			NotificationManager notification = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification.cancel(1);
			if (mManager != null) {
				// 注销传感器监听
				mManager.unregisterListener(this);
			}
			if (wakeLock != null) {
				// 释放设备电源锁
				wakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		restorePhoneMode();
		super.onDestroy();
	}

	// 定义或者自定义的线程执行体方法
	Thread thread = new Thread() {

		public void run() {
			// Polls the service every 500 ms and hands the state to mHandler on the main thread.
			// The loop stops when mHandler clears flag, on the first state other than PS_CALLING
			// or PS_IN_CALL, or when onDestroy clears it.
			while (flag) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int status = Constants.phoneService.getPhoneState();
				mHandler.obtainMessage(status).sendToTarget();
			}
		}
	};
	// 定义Handler对象
	Handler mHandler = new Handler() {
		// 覆写这个方法，接收并处理消息
		@Override
		public void handleMessage(Message msg) {

			// The poll repeats PS_IN_CALL every 500 ms; timerRuning makes only the first one reset
			// and start the timer.
			if (msg.what == Constants.PS_IN_CALL) {
				if (!timerRuning) {
					callState_Text.setVisibility(View.GONE);
					timer.setVisibility(View.VISIBLE);
					timer.setBase(SystemClock.elapsedRealtime());// 通话时间清零
					timer.start();
					timerRuning = true;
				}
			} else {
				if (timerRuning) {
					timer.stop();
					timerRuning = false;
				}
			}
			// The flag check drops a state the poll thread posted just before flag was cleared, so
			// finish and hangUp run once.
			if (msg.what == Constants.PS_CALLING
					|| msg.what == Constants.PS_IN_CALL) {
				return;
			} else if (flag) {
				if (talkTime == null) {
					// Chronometer's default text is MM:SS, so 83 seconds of talk is stored as
					// "01:23".
					talkTime = timer.getText().toString();
					// 向数据库写入通话记录
					DatabaseHelper.getInstance().InsertRecords(PhoneNumber,
							status, stratTime, talkTime, user);
				}
				flag = false;
				timerRuning = false;
				// Called even when the remote side ended the call, so the service is told the call
				// is over in every case.
				Constants.phoneService.hangUp();
				CallingActivity.this.finish();
				if (notificationManager != null) {
					notificationManager.cancel(1);
				}
			}
		}
	};

	private View.OnClickListener btnOnClick() {
		return new View.OnClickListener() {

			public void onClick(View v) {

				switch (v.getId()) {

				// 显示dialerkeyboard
				case R.id.btn_calling_updown:
					// Opening the keypad swaps out the menu and shows the typed digits in place of
					// the number, but only when some have been typed.
					if (KeyboardShow == false) {
						KeyboardShow = true;
						imgbtn_updown.setChecked(true);
						layout_keyboard.startAnimation(mShowAction);
						layout_keyboard.setVisibility(View.VISIBLE);
						llt_menu.setVisibility(View.GONE);
						btn_keyboardhide.setVisibility(View.VISIBLE);

						if (!"".equals(strNumber)) {
							contactNumber.setText(strNumber);
						}
					}
					break;
				// 隐藏 dialerkeyboard
				case R.id.btn_calling_keyboardhide:
					if (KeyboardShow) {
						KeyboardShow = false;
						imgbtn_updown.setChecked(false);
						layout_keyboard.setVisibility(View.GONE);
						llt_menu.setVisibility(View.VISIBLE);
						btn_keyboardhide.setVisibility(View.GONE);
						// Hiding the keypad puts the called number back in the display.
						contactNumber.setText(PhoneNumber);
					}
					break;
				// 联系人
				case R.id.btn_calling_contract:
					imgbtn_contract.setChecked(false);
					break;
				// 结束通话
				case R.id.btn_calling_endcall:
					// Only asks the service to end the call; the screen closes later, when the
					// poll reports a non-active state and mHandler finishes.
					Constants.phoneService.hangUp();
					break;
				// 静音
				case R.id.btn_calling_soundoff:
					if (soundBool) {
						btnsoundoff.setChecked(false);
						soundBool = false;
						Constants.phoneService.setMute(false);
					} else {
						btnsoundoff.setChecked(true);
						soundBool = true;
						Constants.phoneService.setMute(true);
					}
					break;
				// 开启扬声器
				case R.id.btn_calling_handfree:
					btnhandfree.setChecked(false);
					if (handfreeBool) {
						btnhandfree.setChecked(false);
						handfreeBool = false;
						CloseSpeaker();
					} else {
						btnhandfree.setChecked(true);
						handfreeBool = true;
						OpenSpeaker();
					}
					break;
				}
			}
		};
	}

	private View.OnClickListener KeyboardOnClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each of the twelve keypad buttons this listener is set on maps to one case
				// below.
				char sendMSG = '\0';
				switch (v.getId()) {
				case R.id.btn_calling_zero:
					sendMSG = '0';
					strNumber = strNumber + "0";
					break;

				case R.id.btn_calling_one:
					sendMSG = '1';
					strNumber = strNumber + "1";
					break;
				case R.id.btn_calling_two:
					sendMSG = '2';
					strNumber = strNumber + "2";
					break;
				case R.id.btn_calling_three:
					sendMSG = '3';
					strNumber = strNumber + "3";
					break;
				case R.id.btn_calling_four:
					sendMSG = '4';
					strNumber = strNumber + "4";
					break;
				case R.id.btn_calling_five:
					sendMSG = '5';
					strNumber = strNumber + "5";
					break;
				case R.id.btn_calling_six:
					sendMSG = '6';
					strNumber = strNumber + "6";
					break;
				case R.id.btn_calling_seven:
					sendMSG = '7';
					strNumber = strNumber + "7";
					break;
				case R.id.btn_calling_eight:
					sendMSG = '8';
					strNumber = strNumber + "8";
					break;
				case R.id.btn_calling_nine:
					sendMSG = '9';
					strNumber = strNumber + "9";
					break;
				case R.id.btn_calling_star:
					sendMSG = '*';
					strNumber = strNumber + "*";
					break;
				case R.id.btn_calling_sharp:
					sendMSG = '#';
					strNumber = strNumber + "#";
					break;
				}
				// The tone is sent before the display is updated with the accumulated digits.
				Constants.phoneService.sendDTMF(sendMSG);
				contactNumber.setText(strNumber);
			}
		};
	}

	private SensorManager mManager;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		if ((null != values) && (event.sensor.getType() == Sensor.TYPE_PROXIMITY)) {
			float distance = values[0];
			// A distance of exactly 0 counts as near; any other reading counts as far and frees
			// the screen.
			if (distance == 0.0D) {
				System.out.println("hands up");
				// 检测是否已持有电源锁
				if (!wakeLock.isHeld()) {
					// 设置唤醒
					wakeLock.acquire();
				}
			} else {
				// 设置手机屏幕可点亮
				if (wakeLock.isHeld()) {
					// With counting off, one release drops the lock however many times it was
					// acquired.
					wakeLock.setReferenceCounted(false);
					wakeLock.release();
				}
			}
		}
	}

	/**
	 * Saves the pre-call mode once, switches to MODE_IN_CALL only if not already in it, and always
	 * routes audio to the earpiece.
	 */
	private void setPhoneModeInCall() {
		if (audioMng != null) {
			if (phoneModeInCall < 0) {
				phoneModeInCall = AudioManager.MODE_IN_CALL;
			}

			if (phoneModePrev < 0) {
				phoneModePrev = audioMng.getMode();
			}

			if (phoneModeInCall >= 0) {
				if (audioMng.getMode() != phoneModeInCall) {
					audioMng.setMode(phoneModeInCall);
				}
			}
			audioMng.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Restores only when a previous mode was saved, then turns the speakerphone on whether or not
	 * it was on before the call.
	 */
	private void restorePhoneMode() {
		if (audioMng != null) {
			if (phoneModePrev >= 0) {
				if (audioMng.getMode() != phoneModePrev) {
					audioMng.setMode(phoneModePrev);
				}
				audioMng.setSpeakerphoneOn(true);
			}
		}
	}

	/**
	 * The voice-call volume is saved on every call, but the speaker is switched on and the volume
	 * raised to maximum only if it was off; flag 0 shows no volume UI.
	 */
	public void OpenSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

			if (!audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(true);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						audioManager
								.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Undoes OpenSpeaker only while the speaker is on, putting back the volume saved in
	 * currVolume.
	 */
	public void CloseSpeaker() {

		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setStreamVolume(
							AudioManager.STREAM_VOICE_CALL, currVolume,
							0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getAndroidSDKVersion() {

		int version = 0;

		try {

			// Build.VERSION.SDK is a string; a non-numeric value leaves the result at 0.
			version = Integer.valueOf(Build.VERSION.SDK);

		} catch (NumberFormatException e) {

		}

		return version;

	}

	// 电话回调
	private Handler callHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Service callbacks carry the state in arg1, not in what; only PS_IN_CALL changes the
			// title, which mHandler hides once the timer starts.
			if (msg.arg1 == Constants.PS_IN_CALL) {
				if (callState_Text != null) {
					callState_Text.setText(R.string.calling);
				}
			}
		}
	};

	// 注册回调
	private final Messenger msgerPhone = new Messenger(callHandler);

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both press and release, so it never closes the screen during a call.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
