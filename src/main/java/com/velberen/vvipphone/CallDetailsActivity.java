/*
 * Shows one number's call history and online status, and offers call, message or invite actions
 * depending on whether the number is a VV number. initData reads the name and number from the
 * launching intent and the account name from sp. It then loads the history rows from the database
 * into maps for CallDetailsAdapter and picks which buttons to show and wire. The buttons lead to
 * makePhone, the chat screen or an SMS invite.
 */
package com.velberen.vvipphone;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.adapter.CallDetailsAdapter;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CallDetailsActivity extends MyActivity{
	
	String name;
	String number;
	String user;
	CallDetailsAdapter adapter;
	private ArrayList<HashMap<String, Object>> callDetails;
	
	ImageView ivw_photo,ivw_status;
	LinearLayout btn_freephone,btn_invite,btn_message,btn_payPhone;
	TextView tvw_name,tvw_number,tvw_status;
	ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_calldetails);
		initView();
		initData();
	
	}
	
	private void initView(){

		ivw_photo  = (ImageView)findViewById(R.id.ivw_photo);
		tvw_name = (TextView)findViewById(R.id.tvw_name);
		tvw_number = (TextView)findViewById(R.id.tvw_number);
		ivw_status  = (ImageView)findViewById(R.id.ivw_status);
		tvw_status = (TextView)findViewById(R.id.tvw_status);
		btn_freephone = (LinearLayout)findViewById(R.id.btn_freephone);
		btn_message = (LinearLayout)findViewById(R.id.btn_message);
		btn_invite = (LinearLayout)findViewById(R.id.btn_invite);
		btn_payPhone = (LinearLayout)findViewById(R.id.btn_payPhone);
		listView = (ListView)findViewById(R.id.listView);
	}
	
	private void initData(){
		name = getIntent().getStringExtra("name");
		number = getIntent().getStringExtra("number");
		// Selects whose call records getCallDetails reads, and is passed on to makePhone.
		user = sp.getString("USER_USERNAME", "");
		
		tvw_name.setText(name);
		tvw_number.setText(number);
				
		callDetails = new ArrayList<HashMap<String, Object>>();
		getCallDetails();
		
		int state = Common.getNumberStatus(number);
		String statusStr="";
		// A status of 1 or above counts as online and 0 as offline; any other value leaves the
		// text empty and the icon as the layout set it.
		if(state>= 1){
			statusStr = getResources().getText(R.string.friend_online).toString();
			tvw_status.setTextColor(getResources().getColor(R.color.bg_blue));
			ivw_status.setImageResource(R.drawable.icon_online);
			ivw_status.setVisibility(ImageView.VISIBLE);
		}
		else if(state == 0){
			statusStr = getResources().getText(R.string.friend_offline).toString();
			tvw_status.setTextColor(getResources().getColor(R.color.msg_gray));
			ivw_status.setImageResource(R.drawable.icon_offline);
			ivw_status.setVisibility(ImageView.VISIBLE);
		}
		tvw_status.setText(statusStr);
		
		int numberType = DatabaseHelper.getInstance().isVVNumber(number);
		// 0 and -1 get invite and paid call; 1 gets free call, message and paid call. Any other
		// value wires no buttons. btn_payPhone's visibility is not changed here.
		if(numberType == 0 || numberType == -1){
			btn_invite.setVisibility(LinearLayout.VISIBLE);
			btn_invite.setOnClickListener(onBtnClick());
			btn_payPhone.setOnClickListener(onBtnClick());
		}
		else if(numberType == 1){
			btn_freephone.setVisibility(LinearLayout.VISIBLE);
			btn_message.setVisibility(LinearLayout.VISIBLE);
			
			btn_freephone.setOnClickListener(onBtnClick());
			btn_message.setOnClickListener(onBtnClick());
			btn_payPhone.setOnClickListener(onBtnClick());
		}
		
		adapter = new CallDetailsAdapter(this,callDetails);
		listView.setAdapter(adapter);
	}
	
	private void getCallDetails(){	
		Cursor cursor = DatabaseHelper.getInstance().getCallDetails(number,user);
		
		while(cursor.moveToNext()){
			
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String number = cursor.getString(cursor.getColumnIndex("phonenumber"));
			// Each row's name is looked up from the database by its number, not taken from the
			// intent.
			String name = DatabaseHelper.getInstance().getNameByNumber(number);   
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			String calltime = cursor.getString(cursor.getColumnIndex("calltime"));
			String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
			String talktime = cursor.getString(cursor.getColumnIndex("talktime"));
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			map.put("name", name);
			map.put("number", number);
			map.put("status", status);
			map.put("calltime", calltime);
			map.put("endtime", endtime);
			map.put("talktime", talktime);
			
			// calltime must hold a date and a time separated by a space, or temp[1] throws. The
			// last three characters of the time (the seconds) are dropped, so "12:34:56" becomes
			// "12:34".
			String []temp = calltime.split(" ");
			String date = temp[0];
			String time = temp[1];
			time = time.substring(0, time.length()-3);
			map.put("date", date);
			map.put("time", time);
			
			callDetails.add(map);
		}
		cursor.close();
	}
	
	private View.OnClickListener onBtnClick(){
		return new View.OnClickListener() {
			public void onClick(View v) {		
				switch (v.getId()) {
				
				case R.id.btn_freephone:  //免费通话
					makePhone(number,true);
					break;
				case R.id.btn_message:  //发送消息
					Intent intent = new Intent(CallDetailsActivity.this,ChatActivity.class);
					intent.putExtra("number", number);
					startActivity(intent);
					break;
				case R.id.btn_invite:	//邀请好友使用VV
					invaitFriendAddVV(number);
					break;
				case R.id.btn_payPhone: 	//付费通话
					makePhone(number,false);
					break;
				}
			}
		};
	}
	
	private void makePhone(String number,Boolean isFree){
		// Below state 3 no call is made; the user sees the busy toast and the voice server info is
		// reset from sp instead.
		if(Constants.phoneService.getPhoneState() >= 3){
			String strNumber = number;
			
			if(strNumber.startsWith("+86"))
			{
				// A leading +86 is removed before any prefix is added: +86123 becomes 123, then
				// 10001123 for a free call.
				strNumber = strNumber.substring(3);
			}
			
			if(isFree){
				strNumber = "10001" + strNumber;
			}
			
			int state = Constants.phoneService.getPhoneState();
			Common.makePhone(this, state, strNumber, name, user);
		}
		else {
			Toast.makeText(CallDetailsActivity.this, R.string.network_busy, Toast.LENGTH_SHORT).show();
	
			Common.setVoiceServerInfo(sp);
		}
	}
	
	private void invaitFriendAddVV(String number){
		String strMessage = "我已安装VV，并享受着高质量的语音通话和聊天服务。我的VV帐号为:"+user+"。快来下载 http://download.example/，与我一起聊天吧";
		// Opens the SMS composer addressed to the number with the invitation, including the user's
		// account name, filled in; the user still sends it.
		Uri smsToUri = Uri.parse("smsto:"+number);
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri); 
		intent.putExtra("sms_body", strMessage);
		startActivity(intent);
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it only closes the screen.
	 */
	public void goBack(View v) {		
		finish();
	}
}
