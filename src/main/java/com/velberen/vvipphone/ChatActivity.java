/*
 * Shows the message conversation with one number, given by the intent extra "number", and sends
 * text, location and picture messages to it. initData loads stored rows from DatabaseHelper into
 * msgList, which ChatAdapter renders. Sent and received messages are added to the same list and
 * saved through Common.saveMsg. Each outgoing message carries a serial, and serialMap maps that
 * serial to its row index so that send results and timeouts from the base class can update both
 * the row and the stored record. Pictures are compressed and uploaded on a background thread, and
 * are sent as a message only after uploadImgResultHandler gets the uploaded path on the main
 * thread.
 */
package com.velberen.vvipphone;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.adapter.ChatAdapter;
import com.velberen.vvipphone.bean.MsgEntity;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends MyActivity implements View.OnClickListener {

	private ListView list;
	private ChatAdapter adapter;
	private EditText msg_text;
	/**
	 * Holds the rows the adapter shows. The same list instance is handed to ChatAdapter, so
	 * changes here appear after notifyDataSetChanged.
	 */
	private List<MsgEntity> msgList = new ArrayList<MsgEntity>();
	private TextView tv_title;
	private Button back_btn, send_btn;
	/**
	 * Number of the conversation partner. It stays null until the first onResume, and onResume
	 * reloads the page when the intent carries a different number.
	 */
	private String number = null;
	private String name = null;
	private String userNumber = null;
	private static final int TAKE_PHOTO_ID = 1;
	private static final int RESULT_LOAD_IMAGE = 2;
	private static final int LOCATION = 3;
	/**
	 * Static, so the camera's target path outlives this instance; onActivityResult rebuilds file
	 * from it when file is null.
	 */
	private static String uploadFilePath;
	private Bitmap photo = null;
	private File file = null;
	private Boolean isCS = false;
	private LinearLayout rl_change_photo_choice;
	/**
	 * Maps the serial of a sent message to its position in msgList, so result and timeout
	 * callbacks can find the row.
	 */
	private HashMap<Integer, Integer> serialMap = new HashMap<Integer, Integer>();

	/**
	 * Set in onResume and cleared in onPause. For a message to the open conversation, it decides
	 * between vibrating and posting a notification.
	 */
	private Boolean isShow = false;// 当前 聊天页面是否显示

	// 震动
	private static long[] pattern = { 0, 500, 100, 500 };
	private Vibrator vibrator;

	@Override
	protected void dealWithHandler(Message msg) {
		// When arg1 is 100, the conversation is reloaded from the database before the base class
		// handles the message.
		if (msg.arg1 == 100) {
			initData();
		}
		super.dealWithHandler(msg);
	}

	//处理超时
	@Override
	protected void dealWithTimeOut(String result) {
		// A timed-out request whose MsgName is SendMessage marks that message with status 3, in
		// the database and also on screen if its row is known.
		if (result != null) {
			try {
				JSONObject jsonObj = Common.AnalyseJson(new JSONObject(result),0);
				int serial = jsonObj.getInt("Serial");
				String MsgType = jsonObj.getString("MsgName");
				if("SendMessage".equals(MsgType))
				{
					//修改保存短信的记录
					DatabaseHelper.getInstance().updateSendMsgStatus(serial, 3);

					if (serialMap.get(serial) != null) {
						msgList.get(serialMap.get(serial)).setSend_status(3);
						adapter.notifyDataSetChanged();
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void dealWithRecvMessage(JSONObject jsonObj) throws JSONException {
		dealRecvMsg(jsonObj);
	}

	@Override
	protected void dealWithSendMessageResult(JSONObject jsonObj) throws JSONException {
		JSONObject json = Common.AnalyseJson(jsonObj,0);
		int resultCode = json.getInt("Result");
		int serial = json.getInt("Serial");
		// Result 1 sets status 2, and -2 sets status 3 and then logs in again through
		// Common.reLogin. Any other code leaves the status unchanged.
		if (resultCode == 1) {
			DatabaseHelper.getInstance().updateSendMsgStatus(serial, 2);
			if (serialMap.get(serial) != null) {
				msgList.get(serialMap.get(serial)).setSend_status(2);
				adapter.notifyDataSetChanged();
			}
		} else if (resultCode == -2) {
			DatabaseHelper.getInstance().updateSendMsgStatus(serial, 3);

			if (serialMap.get(serial) != null) {
				msgList.get(serialMap.get(serial)).setSend_status(3);
				adapter.notifyDataSetChanged();
			}

			Common.reLogin(this, sp);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		initView();
	}

	@Override
	protected void onResume() {
		isShow = true;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification with id 2, the id that showNotification posts new messages
		// under.
		mNotificationManager.cancel(2);
		String newNum = getIntent().getStringExtra("number");
		// 是同一个号码的信息， 就不用重新初始化页面
		if (!newNum.equals(number)) {
			number = newNum;
			initData();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		isShow = false;
		super.onPause();
	}

	private void initView() {

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); // 获得震动
		rl_change_photo_choice = (LinearLayout) findViewById(R.id.ai_rl_choicephoto);
		tv_title = (TextView) findViewById(R.id.chat_friend_name);

		msg_text = (EditText) findViewById(R.id.chat_edit_msg);

		msg_text.setOnClickListener(this);

		back_btn = (Button) findViewById(R.id.btn_chat_back);
		back_btn.setOnClickListener(this);

		send_btn = (Button) findViewById(R.id.chat_send_msg_btn);
		send_btn.setOnClickListener(this);

		list = (ListView) findViewById(R.id.chat_list);
		findViewById(R.id.ai_btn_choice_camera).setOnClickListener(this);
		findViewById(R.id.ai_btn_choice_local).setOnClickListener(this);
		findViewById(R.id.ai_btn_choice_cancel).setOnClickListener(this);
		findViewById(R.id.chat_send_pic_btn).setOnClickListener(this);
		findViewById(R.id.ai_btn_choice_location).setOnClickListener(this);
		
		list.setOnItemClickListener(null);
	
		list.setOnTouchListener(new ItemTouchEvent());//设置如果触及时候，关闭选择发送图片的布局

		msg_text.setText("");
	}

	private void initData() {

		// Only the fixed number 16600000000 gets the customer_service title and no picture button.
		// Other numbers take their name from the database, falling back to the number itself.
		isCS = "16600000000".equals(number);

		userNumber = sp.getString("USER_USERNAME", null);
		if (isCS) {
			name = getResources().getString(R.string.customer_service);
		} else {
			name = DatabaseHelper.getInstance().getNameByNumber(number);
			findViewById(R.id.chat_send_pic_btn).setVisibility(View.VISIBLE);
		}
		if (name == null)
			name = number;

		tv_title.setText(name);//设置标题

		clearNewMessageCount(number);

		// 初始化 ListView
		adapter = new ChatAdapter(this, msgList,
				userNumber, number);
		// A new adapter is built on each reload, bound to the current userNumber and number.
		list.setAdapter(adapter);

		// 获取 旧消息， 放入 ListView
		getOldMessage();
		adapter.notifyDataSetChanged();
	}

	private void getOldMessage() {
		// The list is cleared before refilling, so a reload replaces the rows instead of adding to
		// them. Columns are read by position 0 to 5 as message, location, time, type, send status
		// and serial, so the query must return them in that order.
		msgList.clear();
		Cursor cursor = DatabaseHelper.getInstance().getOldMessage(number,
				userNumber);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				MsgEntity msgEntity = new MsgEntity();
				String message = cursor.getString(0);
				int location = cursor.getInt(1);
				String time = cursor.getString(2);
				String type = cursor.getString(3);
				int send_status = cursor.getInt(4);
				int serial = cursor.getInt(5);

				msgEntity.setLocation(location);
				msgEntity.setMessage(message);
				msgEntity.setDate(time);
				msgEntity.setMsgType(type);
				msgEntity.setSend_status(send_status);
				msgEntity.setSerial(serial);
				msgList.add(msgEntity);
			}
			cursor.close();
		}
	}

	private void dealRecvMsg(JSONObject jsonObj) {

		JSONObject json = Common.AnalyseJson(jsonObj,0);
		JSONObject content = Common.AnalyseJson(jsonObj,1);
		
		try {
			int serial = json.getInt("Serial");

			// Serials already in the shared Constants.serialList are dropped, so a message
			// delivered twice is saved and shown only once.
			if (Constants.serialList.indexOf(serial) == -1) {
				Constants.serialList.add(serial);
			} else {
				return;
			}

			String MONumber = content.getString("MOMobileNumber");
			String MsgType = content.getString("MsgType");
			String SendTime = content.getString("SendTime");
			String Content = content.getString("Content");

			if(null == Content)
			{
				return;
			}
			// 构造一个 短信entity 对象
			MsgEntity msgEntity = new MsgEntity();

			msgEntity.setMessage(Content);
			msgEntity.setDate(SendTime);
			msgEntity.setLocation(0);// 收到的短信居左显示
			msgEntity.setMsgType(MsgType);
			msgEntity.setSend_status(2);
			msgEntity.setSerial(serial);
			// 去掉网络号码前面的 +86
			if (MONumber.startsWith("+86"))
				MONumber = MONumber.substring(3);
			// 通过 数据库保存短信
			String phoneName = DatabaseHelper.getInstance().getNameByNumber(
					MONumber);
			if (phoneName == null)
				phoneName = MONumber;
			// Every received message is saved and acknowledged, whichever conversation is open.
			Common.saveMsg(userNumber, MONumber, phoneName, msgEntity);
			Common.RecvBackMsg(serial);// 向短信中心发送 RecvBackMsg
			// 如果当前页面显示的是此号码的短信
			if (number.equals(MONumber)) {
				// 显示到界面上
				msgList.add(msgEntity);
				adapter.notifyDataSetChanged();

				// The open conversation's unread count is reset because the message is already on
				// screen.
				clearNewMessageCount(number);

				// A hidden page posts a notification. A visible one vibrates once with pattern: 0
				// ms delay, 500 on, 100 off, 500 on; repeat index -1 stops it repeating.
				if (!isShow) {
					// 页面不可见时发出通知
					showNotification(phoneName, MONumber, MsgType, Content);
				} else {
					// 震动
					vibrator.vibrate(pattern, -1);
				}
			} else {
				// 否则在通知栏显示
				showNotification(phoneName, MONumber, MsgType, Content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showNotification(String phoneName, String phonenum,
			String type, String content) {
		// phoneName equals the number when no contact name exists, so the fixed number is shown as
		// the customer_service string.
		if (phoneName.equals("16600000000")) {
			phoneName = getResources().getString(R.string.customer_service);
		}

		String title = phoneName
				+ getResources().getString(R.string.str_noti_newmsg_3);
		String text = "";
		// SMT_NORMAL and SMT_CS show the message text, and SMT_PIC and SMT_GEO show a fixed
		// string. Any other type leaves the text empty.
		if (type.equals("SMT_NORMAL")
				|| type.equals("SMT_CS")) {
			text = content;
		} else if (type.equals("SMT_PIC")) {
			text = getResources().getText(R.string.msg_pic).toString();
		} else if (type.equals("SMT_GEO")) {
			text = getResources().getText(R.string.msg_geo).toString();
		}

		// Tapping the notification reopens this activity with the sender's number, which onResume
		// compares with the shown number to decide whether to reload.
		Intent notificationIntent = new Intent(this, ChatActivity.class);
		notificationIntent.putExtra("number", phonenum);		
		Common.showNotification(title, title, text, this, notificationIntent,
				2);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_chat_back:
			finish();
			break;
		case R.id.chat_send_msg_btn:
			// 新发短信
			String msg = msg_text.getText().toString();
			// Checks run in order: empty text, more than 250 characters, then no network. The
			// first one that fails shows a toast and nothing is sent.
			if (TextUtils.isEmpty(msg)) {
				Toast.makeText(this, R.string.empty_message,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (msg.length() > 250) {
				Toast.makeText(this, R.string.msg_too_long, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			if (!checkNetworkState()) {
				Toast.makeText(this, R.string.NET_warning, Toast.LENGTH_SHORT)
						.show();
				break;
			}

			sendMsg(msg, "SMT_NORMAL");
			break;

		case R.id.chat_edit_msg:
			if (rl_change_photo_choice.getVisibility() == View.VISIBLE) {
				rl_change_photo_choice.setVisibility(View.GONE);
			}
			break;
		case R.id.chat_send_pic_btn: {
			// 1.手机键盘隐藏 2.显示选择图片
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(msg_text.getWindowToken(), 0);

			rl_change_photo_choice.setVisibility(View.VISIBLE);
			break;
		}
		case R.id.ai_btn_choice_camera: {
			startCamera();
			break;
		}
		case R.id.ai_btn_choice_local: {
			// Picks an image from the media store; the result comes back to onActivityResult under
			// RESULT_LOAD_IMAGE.
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			try {
				startActivityForResult(intent, RESULT_LOAD_IMAGE);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "相册不可用!!", Toast.LENGTH_LONG)
						.show();
			}
			break;
		}
		case R.id.ai_btn_choice_cancel:
			rl_change_photo_choice.setVisibility(View.GONE);
			break;
		case R.id.ai_btn_choice_location: {
			startActivityForResult(
					new Intent(this, BaiduMapLocationActivity.class), LOCATION);
			break;
		}

		}
	}

	void startCamera() {
		// The photo is written to external storage, so the camera is started only when that
		// storage is mounted.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 以当前时间为文件名生成文件
			String dateSfx = Common.getSysDate("yyMMddHHmmss");
			// The file goes into the VV/pic folder, named by the current time in yyMMddHHmmss form
			// plus .jpg; EXTRA_OUTPUT tells the camera to write there.
			uploadFilePath = Common.getsdCardPath("/VV/pic/").toString()
					+ File.separator + dateSfx + ".jpg";
			file = new File(uploadFilePath);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(file));
			startActivityForResult(takePictureIntent, TAKE_PHOTO_ID);

		} else
			Toast.makeText(ChatActivity.this, "请插入SD卡", Toast.LENGTH_LONG).show();
	}

	// 发送短信
	private void sendMsg(String msg, String type) {
		// A fresh serial ties this message to later result or timeout callbacks.
		int serial = Common.getSerial();

		String json = Common.getSendMsgJson(userNumber, number, msg, type,
				serial);
		int result = Constants.phoneService.itfSend(json, serial, null);

		// update listview
		int location = 1;// 自己发的短信居右显示
		String time = Common.getSysDate("yyyyMMdd HH:mm:ss");
		MsgEntity msgEntity = new MsgEntity();
		msgEntity.setDate(time);
		msgEntity.setLocation(location);
		msgEntity.setMessage(msg);
		msgEntity.setMsgType(type);
		// A negative return from itfSend marks the message with status 3 at once; otherwise it
		// stays at status 1 until a send result arrives.
		if (result >= 0) {
			msgEntity.setSend_status(1);
		} else {
			msgEntity.setSend_status(3);
		}
		msgEntity.setSerial(serial);

		msgList.add(msgEntity);
		// Recorded after the add, so the index is the row's position, which the result callbacks
		// use.
		serialMap.put(serial, msgList.indexOf(msgEntity));
		adapter.notifyDataSetChanged();

		// Saved together with its send status, so a reload shows the same state.
		Common.saveMsg(userNumber, number, name, msgEntity);

		msg_text.setText("");
	}

	// 发送图片
	private void sendPic(MsgEntity msgEntity) {
		// Registered only after the upload succeeds, so result callbacks for this picture find its
		// row. A reload during the upload has dropped the row; then the results reach only the
		// database, whose row the next reload shows.
		if (msgList.contains(msgEntity))
			serialMap.put(msgEntity.getSerial(), msgList.indexOf(msgEntity));
		// The message body is the uploaded path set by the upload thread, and the serial is the
		// one chosen when the row was created.
		String json = Common.getSendMsgJson(userNumber, number,
				msgEntity.getMessage(), msgEntity.getMsgType(),
				msgEntity.getSerial());
		Constants.phoneService.itfSend(json, msgEntity.getSerial(), null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; cancelled picks, captures and location requests do nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == LOCATION) {
				String addStr = data.getStringExtra("locationStr");
				sendMsg(addStr, "SMT_GEO");
			} else {
				String picturePath = null;

				if (requestCode == TAKE_PHOTO_ID) {
					// file is null in a new instance or after an earlier capture was handled, and
					// the static path restores it.
					if (file == null && uploadFilePath != null)
						file = new File(uploadFilePath);// 接受拍照返回
					if (file == null) {
						Toast.makeText(this, "请重试", Toast.LENGTH_LONG).show();
						return;
					}

					try {
						photo = Common.compressPictures(file.getPath());
					} catch (OutOfMemoryError e) {
						// No picture is sent, rather than the last one sent.
						photo = null;
						Toast.makeText(this, "内存不足，请释放后再重试!!",
								Toast.LENGTH_LONG).show();
					}
					picturePath = file.getPath();
					// Cleared so that a later result without a new capture does not reuse this
					// file.
					file = null;
				} else if (requestCode == RESULT_LOAD_IMAGE) {

					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// 获取 结果cursor
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					if (cursor != null) {
						// The DATA column gives the file path; a null or empty path ends the flow
						// with a toast, after the cursor is closed.
						cursor.moveToFirst();

						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);

						if (picturePath == null || picturePath.equals("")) {
							cursor.close();
							Toast.makeText(this,
									"您选择的图片不存在，请换个相册试试!!",
									Toast.LENGTH_LONG).show();
							return;
						}
						cursor.close();
					} else {
						Toast.makeText(this, "选择图片文件出错",
								Toast.LENGTH_LONG).show();
						return;
					}

					photo = Common.compressPictures(picturePath);// 图片路径
				}
				// Nothing is shown or uploaded when no bitmap was produced.
				if (photo != null) {
					// 生成 msgEntity 并加入到 ListView
					final int location = 1;// 自己发的短信居右显示
					String time = Common.getSysDate("yyyyMMdd HH:mm:ss");
					final MsgEntity msgEntity = new MsgEntity();
					msgEntity.setSerial(Common.getSerial());
					msgEntity.setDate(time);
					msgEntity.setLocation(location);
					// Until the upload finishes, the row holds the local path; a successful upload
					// replaces it with the returned path.
					msgEntity.setMessage(picturePath);
					msgEntity.setMsgType("SMT_PIC");
					msgEntity.setSend_status(1);

					msgList.add(msgEntity);
					adapter.notifyDataSetChanged();

					// The upload runs off the main thread. The result goes back through
					// uploadImgResultHandler with what -1 when uploadFile returns an empty string
					// or "failure", and 1 otherwise.
					new Thread() {

						@Override
						public void run() {
							String path = Common.uploadFile(photo);
							if ("".equals(path) || "failure".equals(path)) {
								uploadImgResultHandler.obtainMessage(-1,
										msgEntity).sendToTarget();
							} else {
								msgEntity.setMessage(path);
								uploadImgResultHandler.obtainMessage(
										1,
										msgEntity).sendToTarget();
							}
						}

					}.start();

				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Created as a field of the activity, so its messages are handled on the thread that built the
	 * activity, where the list and adapter can be changed.
	 */
	private Handler uploadImgResultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			MsgEntity msgEntity = (MsgEntity) msg.obj;
			if (msg.what == 1) {
				// On success the message is sent and then saved while still at status 1. On
				// failure it is saved and shown with status 3.
				sendPic(msgEntity);

				Common.saveMsg(userNumber, number, name, msgEntity);
			} else if (msg.what == -1) {

				msgEntity.setSend_status(3);
				Common.saveMsg(userNumber, number, name, msgEntity);
				adapter.notifyDataSetChanged();
			}
		}

	};

	private void clearNewMessageCount(String number) {
		DatabaseHelper.getInstance().clearNewMessageCount(number);
	}
	
	//按返回关闭选择发送图片的布局
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press while the picture panel is open closes the panel. That event
		// is not passed to super, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& rl_change_photo_choice.getVisibility() == View.VISIBLE) {
			rl_change_photo_choice.setVisibility(View.GONE);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	//监听onTouch时候关闭选择发送图片的布局
	class ItemTouchEvent implements View.OnTouchListener
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Reacts only to ACTION_MOVE, so scrolling the list hides the picture panel and the
			// keyboard.
			if(event.getAction()==MotionEvent.ACTION_MOVE)//手指移动是则：
			{
				if (rl_change_photo_choice.getVisibility() == View.VISIBLE) {//选择发送图片的布局如果可见则隐藏
					rl_change_photo_choice.setVisibility(View.GONE);
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);//取出键盘管理器
				boolean isOpen = imm.isActive();//取出键盘管理器是否处于活动状态
				if (isOpen) {//是则：
					imm.hideSoftInputFromWindow(msg_text.getWindowToken(), 0);//隐藏软键盘
				}
			}
			
			// Returns false so the list still gets the touch and can scroll.
			return false;
		}
		
	}

}
