/*
 * Shows the incoming-call screen. On creation it registers a Messenger with the shared phone
 * service, wakes and unlocks the device, looks up the caller's name in the local database and
 * starts a ringtone. Answering hands off to CallingActivity with the caller's details. Declining
 * hangs up, stores a record and returns to MainActivity. A service status other than calling or
 * in-call is handled the same way as a decline. The keyguard lock and wake lock taken in onCreate
 * are given back in onDestroy.
 */
package com.velberen.vvipphone;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

/**
 * @categroy 来电界面
 * 
 */

public class CalledActivity extends MyActivity {
	private Button btnturndown;
	private Button btnturnon;
	private String PhoneNumber;
	private TextView contactName;
	private TextView contactNumber;
	private String Name = null;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private KeyguardManager km;
	private KeyguardManager.KeyguardLock kl;
	private MediaPlayer mplayer;
	private String user;
	private TextView tvw_status;

	/**
	 * Receives status updates from the phone service through msgerPhone, with the status in arg1.
	 * Any status other than PS_CALLING or PS_IN_CALL stores a type 2 record with duration "00:00",
	 * stops the ringtone and leaves for MainActivity.
	 */
	private Handler callHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int status = msg.arg1;
			if (status == Constants.PS_CALLING
					|| status == Constants.PS_IN_CALL) {
			} else {
				DatabaseHelper.getInstance().InsertRecords(PhoneNumber,
						2,
						Common.getSysDate("yyyy-MM-dd HH:mm:ss"), "00:00",
						user);
				stopMusic();
				startToCallRecordsActivity();
			}
		}
	};
	private final Messenger msgerPhone = new Messenger(callHandler);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_called);
		// Registering the messenger first lets callHandler receive status changes while the screen
		// is up; startToCallRecordsActivity unregisters it again.
		Constants.phoneService.setClientPhoneMessenger(msgerPhone);
		wakeAndUnlock(this);
		init();
	}

	private void init() {
		contactName = (TextView) this.findViewById(R.id.txt_called_contactName);
		contactNumber = (TextView) this
				.findViewById(R.id.txt_called_contactNumber);
		btnturndown = (Button) this.findViewById(R.id.btn_called_turnoff);
		btnturnon = (Button) this.findViewById(R.id.btn_called_turnon);
		btnturndown.setOnClickListener(new turndownOnClickListener());
		btnturnon.setOnClickListener(new turnonOnClickListener());
		tvw_status = (TextView) this.findViewById(R.id.tvw_status);
		tvw_status.setText(Common.getNetworkStatus(this));
		user = sp.getString("USER_USERNAME", null);
		PhoneNumber = Constants.phoneService.getRemoteUserName();
		// Strips the "+86" prefix, so "+8613800000000" is shown, searched and stored as
		// "13800000000".
		if (PhoneNumber.startsWith("+86")) {
			PhoneNumber = PhoneNumber.substring(3);
		}
		contactNumber.setText(PhoneNumber);
		getContacts(PhoneNumber);
		palyMusic();
		DatabaseHelper.getInstance().insertVVNumber(
				"-1", PhoneNumber);
	}

	/**
	 * Any earlier player is released first so that a second call does not leave two players
	 * holding the audio resource.
	 */
	private void palyMusic() {
		if (mplayer != null) {
			mplayer.release();
			mplayer = null;
		}

		mplayer = MediaPlayer.create(CalledActivity.this, R.raw.vv_push1);
		mplayer.start();
	}

	/**
	 * Exceptions from stop or release are only printed, so teardown continues on both exit paths.
	 */
	private void stopMusic() {
		try {
			if (mplayer != null) {
				if (mplayer.isPlaying()) {
					mplayer.stop();
				}
				mplayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Column 0 holds the number and column 1 the name, and rows with an empty number are skipped.
	 * If several rows match, the last one sets the name. If none match, Name stays null and is
	 * passed to CallingActivity as null.
	 */
	private void getContacts(String txtSearch) {
		Cursor phoneCursor = DatabaseHelper.getInstance().getContactByNumber(
				txtSearch);

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				String phoneNumber = phoneCursor.getString(0);
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				Name = phoneCursor.getString(1);
				contactName.setText(Name);
			}

			phoneCursor.close();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is swallowed, so the user must answer or decline to leave this screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Lifts the keyguard and turns the screen on, so the incoming call shows over a locked, dark
	 * device. onDestroy puts the keyguard back and lets the screen go.
	 */
	private void wakeAndUnlock(Context cxt) {
		// 解锁
		km = (KeyguardManager) cxt
				.getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("CalledActivity");
		kl.disableKeyguard();

		// 点亮屏
		pm = (PowerManager) cxt.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
		wl.acquire();
	}

	@Override
	protected void onDestroy() {
		// This relies on wakeAndUnlock having run in onCreate, since kl and wl are set only there.
		kl.reenableKeyguard();
		wl.release();
		super.onDestroy();
	}

	class turndownOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Constants.phoneService.hangUp();
			DatabaseHelper.getInstance().InsertRecords(PhoneNumber,
					2,
					Common.getSysDate("yyyy-MM-dd HH:mm:ss"), "00:00", user);
			stopMusic();
			startToCallRecordsActivity();
		}
	}

	class turnonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// This reads the raw remote name again rather than PhoneNumber, so any "+86" prefix is
			// kept in the extras sent to CallingActivity.
			String phonenumberString = Constants.phoneService
					.getRemoteUserName();
			stopMusic();
			Intent intent = new Intent();
			intent.putExtra("type", 1);
			intent.putExtra("name", Name);
			intent.putExtra("phoneNumber", phonenumberString);
			intent.putExtra("cc", "");
			intent.setClass(CalledActivity.this, CallingActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void startToCallRecordsActivity() {
		// Clearing the messenger stops further status messages from reaching this finishing
		// activity and its handler.
		Constants.phoneService.setClientPhoneMessenger(null);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("checked", 1);
		startActivity(intent);
		CalledActivity.this.finish();
	}
}
