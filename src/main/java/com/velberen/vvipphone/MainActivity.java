/*
 * Runs the main screen: four tabs (address book, call records, messages, settings) are switched by
 * four radio buttons. A background thread reads JSON payloads from the shared queue, drops serials
 * it has already seen, and posts each payload to handler. On the UI thread, handler sends
 * "RecvMessage" payloads to dealRecvMsg and "NotifMissedCall" payloads to dealRecvCall, then
 * updates the unread badges, notifies and vibrates. The static handlers and the static badge views
 * let other screens refresh the badges. init must run before setupIntent and setNewMessageCount,
 * because both use the views it looks up.
 */
package com.velberen.vvipphone;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.velberen.vvipphone.bean.MsgEntity;
import com.velberen.vvipphone.service.MsgStateService;
import com.velberen.vvipphone.service.PhoneService;
import com.velberen.vvipphone.service.PhoneStateService;
import com.umeng.update.UmengUpdateAgent;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.db.DatabaseHelper;
import com.vv.util.DownloadShareInfoUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the four tabs and starts a thread that drains Constants.JsonQueue every 5 s until
 * onDestroy, handing each payload to handler on the UI thread.
 */
public class MainActivity extends TabActivity implements View.OnClickListener {
	/**
	 * Logged-in number read from "USER_USERNAME", or an empty string when none is stored;
	 * dealRecvMsg saves only messages whose recipient equals it.
	 */
	private String user = null;
	/** attribute **/
	private TabHost mTabHost;
	/**
	 * Content intents for the four tabs; prepareIntent creates them before setupIntent, which may
	 * add a "number" extra to the call-records one.
	 */
	private Intent mAddressBookIntent;
	private Intent mCallRecordsIntent;
	private Intent mMessageIntent;
	private Intent mSettingIntent;
	/** Tag **/
	private static final String TAB_TAG_CALLRECORDS = "tab_tag_callrecords";
	private static final String TAB_TAG_ADDRESS = "tab_tag_address";
	private static final String TAB_TAG_MESSAGE = "tab_tag_message";
	private static final String TAB_TAG_SETTING = "tab_tag_setting";
	/** others **/
	private RadioButton rb1, rb2, rb4, rb5;
	public ProgressDialog myDialog = null;
	/**
	 * Static so the static handlers and setNewMessageCount can reach them; they point at the views
	 * of the instance that ran init last.
	 */
	private static TextView message_tv;
	private static TextView setting_tv;
	private TextView record_tv;
	private Vibrator vibrator;
	/**
	 * Static so setNewEventsHandler can pass it to DownloadShareInfoUtil.isNew.
	 */
	private static SharedPreferences sp;
	/**
	 * arg1 value that makes handler refresh the message badge and vibrate once, rather than treat
	 * the message as a payload.
	 */
	private final static int SHOCK = 200;
	/**
	 * Vibration timing in ms: 0 delay, 500 on, 100 off, 500 on; a repeat index of -1 plays it
	 * once.
	 */
	private final static long[] pattern = { 0, 500, 100, 500 };
	/**
	 * Serials of missed-call notices this instance has handled, so a repeated notice is not
	 * counted twice; separate from Constants.serialList, which the polling thread checks.
	 */
	private ArrayList<Integer> serialList = new ArrayList<Integer>();
	/**
	 * Tab to open first, from the "checked" extra: 1 call records, 2 messages, 3 settings,
	 * anything else address book.
	 */
	private int checked = 0;
	/**
	 * Last tab the user picked (0 to 3); 1 means call records, so another tap on that tab asks it
	 * to show the keyboard.
	 */
	private int lastCheck;

	/**
	 * Loop condition of the polling thread; init sets it to true before starting the thread.
	 */
	public static boolean queueStateQueryFlag = false;
	/**
	 * When true, onDestroy leaves the three services running; onCreate resets it to false.
	 */
	public static Boolean settings_language = false;
	
	/**
	 * A message with what 1 refreshes the message badge; MessageActivity sends one after deleting
	 * all messages.
	 */
	public static Handler setNewMsgCountHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				setNewMessageCount();
			}
		}
	};
	
	/**
	 * A what 102 that arrives before init has set sp and setting_tv is dropped.
	 */
	public static Handler setNewEventsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 102 && setting_tv != null) {
				// The settings badge is shown only while isNew reports new share info.
				if (DownloadShareInfoUtil.isNew(sp)) {
					setting_tv.setVisibility(View.VISIBLE);
				} else {
					setting_tv.setVisibility(View.GONE);
				}
				
			}
		}
	};

	/**
	 * Payloads are forwarded by appending them to handler's queue, so they are parsed on the UI
	 * thread.
	 */
	private Thread MsgInterfaceQuery = new Thread() {
		public void run() {
			while (queueStateQueryFlag) {
				try {
					// Sleeps before draining, so the first pass runs 5 s after init starts the
					// thread.
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					return; // onDestroy ends this instance's thread
				}
				// Number of payloads forwarded in this pass; it decides whether the summary
				// messages below are sent.
				int msgSize = 0;
				while (!Constants.JsonQueue.isEmpty()) {
					String jsonMsg = Constants.JsonQueue.poll();
					try {
						JSONObject json = new JSONObject(jsonMsg);
						JSONObject part1 = Common.AnalyseJson(json, 0); // 分析解析后的结果主要分成两个部分
						int Serial = part1.getInt("Serial");
						// The serial is recorded before the payload is forwarded, so later copies
						// with the same serial are skipped and never reach handler.
						if (Constants.serialList.indexOf(Serial) != -1) {
							// 重复的消息直接跳过
							continue;
						} else {
							Constants.serialList.add(Serial);
						}
					} catch (JSONException e) {
						// A payload that fails to parse is still forwarded, because the send below
						// is outside the try.
						e.printStackTrace();
					}
					Message message = new Message();
					message.obj = jsonMsg;
					handler.sendMessage(message);
					// poll already took the head, so this removes one more queued copy of the same
					// string, if there is one.
					Constants.JsonQueue.remove(jsonMsg);
					msgSize++;
				}
				// Sent once per pass with at least one payload, so three messages arriving
				// together cause one vibration, not three.
				if (msgSize > 0) {
					Constants.msgHandler.obtainMessage(0, 100, 0).sendToTarget();
					handler.obtainMessage(0, SHOCK, 0).sendToTarget();
				}
			}
		}
	};

	/**
	 * Routes on arg1: 101 comes from toMakeACall when the call state is reached, SHOCK from the
	 * polling thread, and any other value (the thread's payload messages have arg1 0) means
	 * msg.obj holds a JSON string.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 101) {
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				// Reuses the launching intent, so its extras such as "phoneNumber" are passed on
				// to CallingActivity.
				Intent intent = getIntent();
				intent.setClass(MainActivity.this, CallingActivity.class);
				startActivity(intent);
			} else if (msg.arg1 == SHOCK) {
				setNewMessageCount();
				vibrator.vibrate(pattern, -1);
			} else {
				String result = (String) msg.obj;
				JSONObject resultJson = null;
				try {
					resultJson = new JSONObject(result);
					JSONObject part1 = Common.AnalyseJson(resultJson, 0);
					// Only "RecvMessage" and "NotifMissedCall" are acted on; other names are
					// ignored.
					String jsonType = part1.getString("MsgName");
					if ("RecvMessage".equals(jsonType)) {
						dealRecvMsg(resultJson);
						// The count is read after the save, so it includes this message; the
						// notification is posted only when unread messages remain.
						int count = setNewMessageCount();
						if (count > 0) {
							Intent notificationIntent = new Intent(
									MainActivity.this, MainActivity.class);
							// Tapping the notification reopens this activity on the messages tab
							// (checked 2).
							notificationIntent.putExtra("checked", 2);
							String textlong = getResources().getString(
									R.string.str_noti_newmsg_1)
									+ count
									+ getResources().getString(
											R.string.str_noti_newmsg_2);
							Common.showNotification(textlong, getResources()
									.getString(R.string.app_name), textlong,
									MainActivity.this, notificationIntent, 2);
						}
					} else if ("NotifMissedCall".equals(jsonType)) {
						dealRecvCall(resultJson);
					}
				} catch (Exception e) {
					// Any failure, including a payload that is not valid JSON, is only logged.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Order matters: init looks up the views that setupIntent and setNewMessageCount use, and
	 * toMakeACall runs last so that the tabs already exist under its dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		/** 手机应用更新 **/
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		init();
		prepareIntent();
		setupIntent();
		setNewMessageCount();
		settings_language = false;
		toMakeACall(); // 返回拨打电话页面并进行呼叫
	}

	/**
	 * 
	 * @Title: init
	 * @Description: TODO(初始化)
	 * @throws
	 */
	private void init() {
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		checked = getIntent().getIntExtra("checked", 0);
		// Must be set before the thread starts at the end of init, or its while loop would exit at
		// once.
		queueStateQueryFlag = true;
		sp = getSharedPreferences("SETTING_PREFERENCE",
				Context.MODE_PRIVATE);
		// Defaults to an empty string rather than null, so the equals call in dealRecvMsg cannot
		// throw.
		user = sp.getString("USER_USERNAME", "");
		record_tv = (TextView) findViewById(R.id.main_tab_unread_call);
		message_tv = (TextView) findViewById(R.id.main_tab_unread_message);
		// Both badges start hidden; setNewMessageCount and dealRecvCall show them when there is
		// something to count.
		record_tv.setVisibility(View.GONE);
		message_tv.setVisibility(View.GONE);
		setting_tv = (TextView) findViewById(R.id.main_tab_unread_setting);
		rb1 = (RadioButton) findViewById(R.id.radio_button0);
		rb2 = (RadioButton) findViewById(R.id.radio_button1);
		rb4 = (RadioButton) findViewById(R.id.radio_button3);
		rb5 = (RadioButton) findViewById(R.id.radio_button4);
		rb1.setOnClickListener(this);
		rb2.setOnClickListener(this);
		rb4.setOnClickListener(this);
		rb5.setOnClickListener(this);
		MsgInterfaceQuery.start();
	}

	/**
	 * 
	 * @Title: prepareIntent
	 * @Description: TODO(准备各个标签页的intent)
	 * @return void
	 * @throws
	 */
	private void prepareIntent() {
		mAddressBookIntent = new Intent(this, AllFriendsActivity.class);
		mCallRecordsIntent = new Intent(this, CallRecordsActivity.class);
		mMessageIntent = new Intent(this, MessageActivity.class);
		mSettingIntent = new Intent(this, SettingActivity.class);
	}

	/**
	 * 
	 * @Title: setupIntent
	 * @Description: TODO(初始化页面， 设置通信录页面为初始化页面)
	 * @throws
	 */
	private void setupIntent() {
		mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec(TAB_TAG_ADDRESS, R.string.address_book,
				R.drawable.tab_contact_selector, this.mAddressBookIntent));
		// A "number" extra is forwarded to the call-records tab and sets lastCheck to 1, as if
		// that tab had been chosen.
		String number = getIntent().getStringExtra("number");
		if (number != null) {
			mCallRecordsIntent.putExtra("number", number);
			lastCheck = 1;
		}
		mTabHost.addTab(buildTabSpec(TAB_TAG_CALLRECORDS, R.string.call,
				R.drawable.tab_call_selector, this.mCallRecordsIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_MESSAGE,
				R.string.radio_message, R.drawable.tab_message_selector,
				this.mMessageIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_SETTING, R.string.setting,
				R.drawable.tab_more_selector, this.mSettingIntent));
		// 判断启动那个页面
		if (checked == 1) {
			mTabHost.setCurrentTabByTag(TAB_TAG_CALLRECORDS);
			rb1.setChecked(false);
			rb2.setChecked(true);
			rb4.setChecked(false);
			rb5.setChecked(false);
		} else if (checked == 2) {
			mTabHost.setCurrentTabByTag(TAB_TAG_MESSAGE);
			rb1.setChecked(false);
			rb2.setChecked(false);
			rb4.setChecked(true);
			rb5.setChecked(false);
		} else if (checked == 3) {
			mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);
			rb1.setChecked(false);
			rb2.setChecked(false);
			rb4.setChecked(false);
			rb5.setChecked(true);
		} else {
			mTabHost.setCurrentTabByTag(TAB_TAG_ADDRESS);
			rb1.setChecked(true);
			rb2.setChecked(false);
			rb4.setChecked(false);
			rb5.setChecked(false);
		}
	}

	/**
	 * 
	 * @param tag
	 * @param resLabel
	 * @param resIcon
	 * @param content
	 * @return TabHost.TabSpec 返回类型
	 * @throws
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			Intent content) {
		// Builds a tab with a text label and an icon, whose content is the activity started by the
		// given intent.
		return this.mTabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon)).setContent(content);
	}

	/**
	 * 切换页面
	 */
	@Override
	public void onClick(View v) {
		// Each case switches the tab, checks only its own button and records the tab index in
		// lastCheck.
		switch (v.getId()) {
		case R.id.radio_button0:
			mTabHost.setCurrentTabByTag(TAB_TAG_ADDRESS);
			rb1.setChecked(true);
			rb2.setChecked(false);
			rb4.setChecked(false);
			rb5.setChecked(false);
			lastCheck = 0;
			break;

		case R.id.radio_button1:
			mTabHost.setCurrentTabByTag(TAB_TAG_CALLRECORDS);
			// Sends only when the tab was already the last one chosen, so a repeated tap brings up
			// the keyboard.
			if(lastCheck == 1){
				CallRecordsActivity.showKeyboardHandler.obtainMessage(1).sendToTarget();
			}
			record_tv.setText("");
			record_tv.setVisibility(View.GONE);
			// Clears the persisted missed-call count that dealRecvCall increments, so the badge
			// restarts from zero.
			sp.edit().putInt("MISSED_CALLS", 0).commit();
			rb1.setChecked(false);
			rb2.setChecked(true);
			rb4.setChecked(false);
			rb5.setChecked(false);
			lastCheck = 1;
			break;
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_MESSAGE);
			rb1.setChecked(false);
			rb2.setChecked(false);
			rb4.setChecked(true);
			rb5.setChecked(false);
			lastCheck = 2;
			break;
		case R.id.radio_button4:
			mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);
			rb1.setChecked(false);
			rb2.setChecked(false);
			rb4.setChecked(false);
			rb5.setChecked(true);
			lastCheck = 3;
			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * @param RecvMsg
	 * @return void 返回类型
	 * @throws
	 */
	private void dealRecvMsg(JSONObject RecvMsg) {
		// Part 0 carries the header (Serial) and part 1 the message fields; a missing field throws
		// JSONException and the message is dropped with a log.
		JSONObject part1 = Common.AnalyseJson(RecvMsg, 0); // 分析解析后的结果主要分成两个部分
		JSONObject part2 = Common.AnalyseJson(RecvMsg, 1);
		try {
			int Serial = part1.getInt("Serial");
			int MOIsVVNumber = part2.getInt("MOIsVVNumber");
			String MONumber = part2.getString("MOMobileNumber");
			String MTNumber = part2.getString("MTMobileNumber");
			String MsgType = part2.getString("MsgType");
			String RecvFromType = part2.getString("RecvFromType");
			String SendTime = part2.getString("SendTime");
			String Content = part2.getString("Content");
			if (Content != null) {
				MsgEntity entity = new MsgEntity();
				entity.setMessage(Content);
				entity.setDate(SendTime);
				entity.setLocation(0);
				entity.setMsgType(MsgType);
				// Removes the +86 country prefix so stored numbers match local entries, e.g.
				// "+86123" becomes "123".
				if (MONumber.startsWith("+86")) {
					MONumber = MONumber.substring(3);
				}
				if (MTNumber.startsWith("+86")) {
					MTNumber = MTNumber.substring(3);
				}
				String phoneName = DatabaseHelper.getInstance()
						.getNameByNumber(MONumber);
				// Falls back to the raw number when the contact database has no name for it.
				if (phoneName == null) {
					phoneName = MONumber;
				}
				// Only messages addressed to the logged-in user are saved and acknowledged with
				// their serial; all others are neither stored nor acknowledged.
				if (this.user.equals(MTNumber)) {
					Common.saveMsg(user, MONumber, phoneName, entity); 
					Common.RecvBackMsg(Serial);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 展示丢失的电话
	 * 
	 * @param callResult
	 * @return void 返回类型
	 * @throws
	 */
	private void dealRecvCall(JSONObject callResult) {
		// Duplicate serials return early, so a repeated notice is not counted, stored or
		// acknowledged again.
		JSONObject part1 = Common.AnalyseJson(callResult, 0);
		JSONObject part2 = Common.AnalyseJson(callResult, 1);
		try {
			int Serial = part1.getInt("Serial");
			if (serialList.indexOf(Serial) == -1) {
				serialList.add(Serial);
			} else {
				return;
			}
			String callTime = part2.getString("CallTime");
			String callNumber = part2.getString("MONbr");
			String MTNbr = part2.getString("MTNbr");
			if (callNumber.startsWith("+86")) {
				callNumber = callNumber.substring(3);
			}
			// 记录未接电话的数量
			int count = sp.getInt("MISSED_CALLS", 0);
			count += 1; // 自增
			sp.edit().putInt("MISSED_CALLS", count).commit();
			// 显示
			record_tv.setVisibility(View.VISIBLE);
			record_tv.setText("" + count);
			// 保存到本机
			DatabaseHelper.getInstance().InsertRecords(callNumber,
					2,
					Common.dealWithTimeStr(callTime, "yyyy-MM-dd HH:mm:ss"),
					"00:00", user);
			// 震动
			vibrator.vibrate(pattern, -1);
			// 服务器回应
			Common.RecvBackCall(Serial);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		// Refreshes the badge, since messages may have been read or deleted while this screen was
		// hidden.
		setNewMessageCount();
		super.onRestart();
	}
	
	/**
	 * 设置新信息数目
	 * @Title: setNewMessageCount 
	 * @Description: TODO(设置新信息数目)
	 * @throws
	 */
	private static int setNewMessageCount(){
		// Static so the static handler can call it; it needs message_tv from init. It returns the
		// total unread count, which handler uses to decide on a notification.
		int count = DatabaseHelper.getInstance().getAllNewMessageCount();
		if (count > 0){
			message_tv.setVisibility(View.VISIBLE);
			message_tv.setText(""+ count);
		}else{
			message_tv.setVisibility(View.GONE);
			message_tv.setText("");
		}
		return count;
	}

	/**
	 * 拨打电话
	 * @Title: toMakeACall 
	 * @Description: TODO(从上一个页面拨打电话)
	 * @return void
	 * @throws
	 */
	private void toMakeACall(){
		// Runs only when the launching intent carries "phoneNumber"; the non-cancelable dialog
		// stays up until handler receives arg1 101 and opens CallingActivity.
		String phoneNumber = getIntent().getStringExtra("phoneNumber");
		if(phoneNumber != null){
			myDialog = new ProgressDialog(MainActivity.this);
			myDialog.setMessage(getResources().getText(R.string.wait));
			myDialog.setCancelable(false);
			myDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// 启动电话线程，进入下一个页面
					while (true) {
						try {
							// Polls the phone state every 100 ms and stops after the first read of
							// 3.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (Constants.phoneService.getPhoneState() == 3) {
							handler.obtainMessage(0, 101, 0).sendToTarget();
							break;
						}
					}
				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		// Wakes the polling thread from its sleep, which makes it return.
		MsgInterfaceQuery.interrupt();
		// 关闭服务
		if (!settings_language) {
			Intent msgServiceIntent = MsgStateService.getIntent();
			stopService(msgServiceIntent);
			Intent phoneServiceIntent = PhoneStateService.getIntent();
			stopService(phoneServiceIntent);
			Intent intent = new Intent(MainActivity.this, PhoneService.class);
			stopService(intent);
		}
		super.onDestroy();
	}
}
