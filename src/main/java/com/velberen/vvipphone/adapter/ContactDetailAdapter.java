/*
 * Shows one row per phone number of a contact, each with its online status and action buttons
 * chosen by whether the database knows the number as a VV number. Taps go through one listener
 * type that dispatches on the button's view id: a free or paid call through Common.makePhone, a
 * chat screen, or an SMS invitation. Recycled rows are cleared by releaseView before rebinding.
 */
package com.velberen.vvipphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.ChatActivity;
import com.velberen.vvipphone.R;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;

/**
 * 联系人信息适配器
 */
public class ContactDetailAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<String> numberList;
	private LayoutInflater inflater;
	/**
	 * Passed to Common.setVoiceServerInfo when a call cannot be placed because the phone service
	 * is not ready.
	 */
	private SharedPreferences sp;
	private String user;
	private String name;
	
	public ContactDetailAdapter(Context context, ArrayList<String> numberList, String name, String user, SharedPreferences sp) {
		super();
		this.context = context;
		this.numberList = numberList;
		inflater = LayoutInflater.from(context);
		this.name = name;
		this.user = user;
		this.sp = sp;
	}

	@Override
	public int getCount() {
		return numberList.size();
	}

	@Override
	public Object getItem(int position) {
		return numberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final String number = numberList.get(position);
		final ViewHolder view;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adapter_contactdetail, null);
			view = new ViewHolder();
			view.tvw_number = (TextView)convertView.findViewById(R.id.tvw_number);
			view.tvw_status = (TextView)convertView.findViewById(R.id.tvw_status);
			view.ivw_status = (ImageView)convertView.findViewById(R.id.ivw_status);
			view.btn_freephone = (LinearLayout)convertView.findViewById(R.id.btn_freephone);
			view.btn_message = (LinearLayout)convertView.findViewById(R.id.btn_message);
			view.btn_invite = (LinearLayout)convertView.findViewById(R.id.btn_invite);
			view.btn_payPhone = (LinearLayout)convertView.findViewById(R.id.btn_payPhone);
			convertView.setTag(view);
			
		}else{
			view = (ViewHolder)convertView.getTag();
			// Buttons and listeners from the previous number must be cleared, since this row may
			// now show a number of the other type.
			releaseView(view);
		}
		
		view.tvw_number.setText(number);
		
		int state = Common.getNumberStatus(number);
		String statusStr = "";
		if(state >= 1 ) {
			statusStr = context.getResources().getText(R.string.friend_online).toString();
			view.tvw_status.setTextColor(context.getResources().getColor(R.color.bg_blue));
			view.ivw_status.setImageResource(R.drawable.icon_online);
			view.ivw_status.setVisibility(View.VISIBLE);
			
		}else if(state == 0 ){
			
			statusStr = context.getResources().getText(R.string.friend_offline).toString();
			view.tvw_status.setTextColor(context.getResources().getColor(R.color.msg_gray));
			view.ivw_status.setImageResource(R.drawable.icon_offline);
			view.ivw_status.setVisibility(View.VISIBLE);
		}
				
		view.tvw_status.setText(statusStr);

		// Type 0 shows the invite button and hooks invite and paid call; type 1 shows free call
		// and message and hooks them plus paid call; any other value hooks no buttons.
		int numberType = DatabaseHelper.getInstance().isVVNumber(number);
		if(numberType == 0){
			view.btn_invite.setVisibility(View.VISIBLE);
			view.btn_invite.setOnClickListener(onBtnClick(number));
			view.btn_payPhone.setOnClickListener(onBtnClick(number));
		}else if(numberType == 1){
			view.btn_freephone.setVisibility(View.VISIBLE);
			view.btn_message.setVisibility(View.VISIBLE);
			view.btn_freephone.setOnClickListener(onBtnClick(number));
			view.btn_message.setOnClickListener(onBtnClick(number));
			view.btn_payPhone.setOnClickListener(onBtnClick(number));
		}
		
		return convertView;
	}
	
	
	class ViewHolder{
		TextView tvw_number;
		TextView tvw_status;
		ImageView ivw_status;
		LinearLayout btn_freephone;
		LinearLayout btn_message;
		LinearLayout btn_invite;
		LinearLayout btn_payPhone;
	}
	
	/**
	 * One listener per number is shared by all buttons in the row; the clicked view's id decides
	 * the action, so it only works on views with the four listed ids.
	 */
	private View.OnClickListener onBtnClick(final String number){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_freephone:
					makePhone(number, true);
					break;
				case R.id.btn_message:
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("number", number);
					context.startActivity(intent);
					break;
				case R.id.btn_invite:
					invaitFriendAddVV(number);
					break;
				case R.id.btn_payPhone:
					makePhone(number, false);
					break;
				}
			}
		};
	}
	
	/**
	 * Calls go through only when the phone service state is 3 or higher; otherwise a busy toast is
	 * shown and voice server info is set from the preferences.
	 */
	private void makePhone(String number, Boolean isFree){
		if(Constants.phoneService.getPhoneState() >= 3){
			String strNumber = number;
			// A "+86" prefix is removed, and free calls get "10001" prepended; e.g.
			// "+8613912345678" becomes "1000113912345678" for a free call and "13912345678" for a
			// paid one.
			if(strNumber.startsWith("+86")){
				strNumber = strNumber.substring(3);
			}
			if(isFree){
				strNumber = "10001" + strNumber;
			}
			 int state = Constants.phoneService.getPhoneState();
			   Common.makePhone(context, state, strNumber, name, user);
		}else {
			Toast.makeText(context, R.string.network_busy, Toast.LENGTH_SHORT).show();
			Common.setVoiceServerInfo(sp);
		}
	}
	
	/**
	 * inVaitFriendAddVV发送短信，邀请朋友
	 */
	private void invaitFriendAddVV(String number) {
	  // Opens the SMS composer for the number through an smsto: URI, with a prefilled invitation
	  // text that includes this user's account.
	  String strMessage = "我已安装VV，并享受着高质量的语音通话和聊天服务。我的VV帐号为:" + user + "。快来下载 http://download.example/，与我一起聊天吧";
	  Uri smsToUri = Uri.parse("smsto:" + number);
	  Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
	  intent.putExtra("sms_body", strMessage);
	  context.startActivity(intent);
	}
	
	 /**
     * 
     * 方法说明:释放VIEW
     *
     */
    private void releaseView(ViewHolder view)
    {
    	// btn_payPhone is only unhooked here, not hidden, so its visibility stays as the layout
    	// sets it.
    	view.tvw_status.setText("");
		view.ivw_status.setVisibility(View.GONE);
    	view.btn_freephone.setVisibility(View.GONE);
        view.btn_message.setVisibility(View.GONE);
        view.btn_invite.setVisibility(View.GONE);
        view.btn_freephone.setOnClickListener(null);
        view.btn_message.setOnClickListener(null);
        view.btn_invite.setOnClickListener(null);
        view.btn_payPhone.setOnClickListener(null);
    }

}
