/*
 * Shows the messages tab: a list with a fixed customer-service entry first, then one entry per
 * number stored in the message database, each with its last message and unread count. initListData
 * rebuilds the list in place on create, on restart, after a delete-all, and when a handler message
 * with arg1 100 arrives. The write and edit buttons swap with the complete and empty buttons,
 * which also switches the adapter between status 1 (editing) and status 0.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velberen.vvipphone.adapter.MessageAdapter;
import com.velberen.vvipphone.bean.InfoEntity;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sp and the handler dispatch come from the MyActivity base class.
 */
public class MessageActivity extends MyActivity implements View.OnClickListener {
	/** attribute **/
	private Button btn_wirte, btn_edit, btn_empty, btn_complete;
	private ListView listView;
	private MessageAdapter adapter;
	private List<InfoEntity> msgList = new ArrayList<InfoEntity>();
	private String userNumber = null;
	/**
	 * Unread count per number. The adapter holds this map and msgList by reference, so both are
	 * cleared and refilled in place and never reassigned.
	 */
	private HashMap<String, Integer> newMessageCount = new HashMap<String, Integer>();

	@Override
	protected void dealWithHandler(Message message) {
		// arg1 100 reloads the list; all other messages go to the base class.
		if (message.arg1 == 100) {
			initListData();
		} else {
			super.dealWithHandler(message);
		}
	}

	/**
	 * 重新刷新列表
	 */
	@Override
	protected int dealWithQueryNumberStatusResult(JSONObject jsonObj)
			throws JSONException {
		int result = super.dealWithQueryNumberStatusResult(jsonObj);
		// Redraws the rows after the base class has handled the status result.
		adapter.notifyDataSetChanged();
		return result;
	}

	/**
	 * 收到Message后的处理
	 */
	protected void dealWithRecvMessage(JSONObject jsonObj) throws JSONException {
		super.dealWithRecvMessage(jsonObj);
	}

	/**
	 * 回调函数，重载
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		init();
		initListData();
	}

	/**
	 * 
	 * @Title: init
	 * @Description: TODO(初始化资源)
	 * @throws
	 */
	private void init() {
		listView = (ListView) findViewById(R.id.message_friend_list);
		btn_wirte = (Button) findViewById(R.id.btn_message_write);
		btn_edit = (Button) findViewById(R.id.btn_message_edit);
		btn_empty = (Button) findViewById(R.id.btn_message_empty);
		btn_complete = (Button) findViewById(R.id.btn_message_complete);
		btn_wirte.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_empty.setOnClickListener(this);
		btn_complete.setOnClickListener(this);
		// Null when no user is stored; it is used as the owner filter in every database query
		// here.
		userNumber = sp.getString("USER_USERNAME", null);
		adapter = new MessageAdapter(this, msgList, newMessageCount);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(ListItemListener);
	}
	
	@Override
	public void onRestart(){
		initListData();
		super.onRestart();
	};

	/**
	 * 
	 * @Title: initListData
	 * @Description: TODO(初始化列表信息)
	 * @throws
	 */
	private void initListData() {
		// Clears the list, then refills it and refreshes the unread map before the rows are built,
		// so each rebuild starts from the current database state.
		msgList.clear();
		getNewMessageCount();
		Cursor cursor = DatabaseHelper.getInstance().getMessageCountFromUser(
				userNumber);
		// 存入客户服务信息
		InfoEntity csEntity = new InfoEntity();
		// The customer-service entry is added first whether or not the cursor returns rows; its
		// count is never set here.
		csEntity.setNumber("16600000000");
		csEntity.setName(getResources().getString(
				R.string.customer_service));
		getLastMessage(csEntity);
		msgList.add(csEntity);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Skips rows whose number is a suffix of the customer-service number (e.g.
				// "0000"), so that entry does not appear twice.
				if ("16600000000".endsWith(cursor.getString(0))){
					continue;
				}
				String number = cursor.getString(0);
				// Column 0 is the number and column 1 its message count.
				int count = cursor.getInt(1);
				String name = DatabaseHelper.getInstance().getNameByNumber(
						number);
				if (name == null) {
					name = number;
				}
				InfoEntity entity = new InfoEntity();
				entity.setNumber(number);
				entity.setCount(count);
				entity.setName(name);
				getLastMessage(entity);
				msgList.add(entity);
			}
		}
		// Closes the cursor once the rows are copied into entities.
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener ListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the row position, which matches the msgList index because the adapter is
			// backed by msgList.
			InfoEntity entity = msgList.get(arg2);
			Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
			intent.putExtra("number", entity.getNumber());
			startActivity(intent);
		}
	};

	/**
	 * 切换界面
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_message_write:
			Intent intent = new Intent();
			intent.setClass(this, ChoiceVVNumberToMsgActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_message_edit:
			// Edit mode sets adapter status 1; complete sets it back to 0. Both redraw the rows.
			btnDisplayMode(true);
			adapter.setStatus(1);
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_message_empty:
			deleteAllMsg();
			break;
		case R.id.btn_message_complete:
			btnDisplayMode(false);
			adapter.setStatus(0);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * 展示dialog，所有删除
	 * 
	 * @Title: deleteAllMsg
	 * @Description: TODO(删除所有的消息)
	 * @throws
	 */
	private void deleteAllMsg() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.delete_all_msg)
				.setPositiveButton(R.string.delete,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,int which) {
										// Deletes with the key "ALL", then reloads the list,
										// leaves edit mode and tells MainActivity to refresh its
										// message badge.
										DatabaseHelper.getInstance()
												.deleteMessageFromNumber("ALL");
										initListData();
										btnDisplayMode(false);
										MainActivity.setNewMsgCountHandler.obtainMessage(1).sendToTarget();
									}
								}).setNegativeButton(R.string.cancer, null)
				.show();
	}

	/**
	 * 获得每个number的信息数目
	 * 
	 * @Title: getNewMessageCount
	 * @Description: TODO(获得没有查看的新信息数目)
	 * @throws
	 */
	private void getNewMessageCount() {
		// Cleared first because the database call fills the map it is given.
		newMessageCount.clear();
		DatabaseHelper.getInstance().getNewMessageCount(newMessageCount, userNumber);
	}

	/**
	 * 获得以前最后一次信息
	 * 
	 * @Title: getLastMessage
	 * @Description: TODO(获得最后一条信息)
	 * @param entity
	 * @return InfoEntity 填入最后一条信息后的entity
	 * @throws
	 */
	private InfoEntity getLastMessage(InfoEntity entity) {
		// Columns are message text, time and type. The loop keeps the last row it reads, and the
		// entity is left unchanged when there are no rows.
		Cursor cursor = DatabaseHelper.getInstance().getLastMessage(
				entity.getNumber(), userNumber);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String message = cursor.getString(0);
				String time = cursor.getString(1);
				String type = cursor.getString(2);
				entity.setTime(time);
				entity.setType(type);
				entity.setLastMsg(message);
			}
			cursor.close();
		}
		return entity;
	}

	/**
	 * 判断显示模式
	 * 
	 * @param isEdit
	 * @return void 返回类型
	 * @throws
	 */
	private void btnDisplayMode(Boolean isEdit) {
		// Editing shows complete and empty and hides write and edit; otherwise the reverse.
		if (isEdit) {
			btn_wirte.setVisibility(View.GONE);
			btn_edit.setVisibility(View.GONE);
			btn_complete.setVisibility(View.VISIBLE);
			btn_empty.setVisibility(View.VISIBLE);
		} else {
			btn_wirte.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.VISIBLE);
			btn_complete.setVisibility(View.GONE);
			btn_empty.setVisibility(View.GONE);
		}
	}

}
