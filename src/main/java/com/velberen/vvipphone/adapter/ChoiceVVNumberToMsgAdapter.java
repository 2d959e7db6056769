/*
 * Lists contacts for choosing a number to message, grouping rows under a sort-key header and
 * showing each contact's first number with an online or offline status. Each row compares its sort
 * key with the previous row's and shows the header only when the key changes. Status comes from
 * Common.getNumberStatus for the first number.
 */
package com.velberen.vvipphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberen.vvipphone.R;
import com.velberen.vvipphone.bean.Contact;
import com.vv.common.Common;

import java.util.ArrayList;

public class ChoiceVVNumberToMsgAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<Contact> numberList;
	private LayoutInflater inflater;
	
	public ChoiceVVNumberToMsgAdapter(Context c, ArrayList<Contact> vvNumberList){
		context = c;
		numberList = vvNumberList;
		inflater = LayoutInflater.from(c);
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

	/**
	 * Each contact needs at least one entry in getNumbers(), since index 0 is used for both the
	 * number shown and the status lookup.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact friend = numberList.get(position);
		final ViewHolder view;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_newmsg, null);
			view = new ViewHolder();
			view.name = (TextView)convertView.findViewById(R.id.contact_name);
			view.status = (TextView)convertView.findViewById(R.id.list_item_tvw_status);
			view.alpha = (TextView)convertView.findViewById(R.id.alpha);
			view.layout_alpha = (RelativeLayout)convertView.findViewById(R.id.layout_alpha);
			view.ivw_status = (ImageView)convertView.findViewById(R.id.ivw_status);
			view.tvw_number = (TextView)convertView.findViewById(R.id.tvw_number);
			convertView.setTag(view);
		}else {
			// A recycled row clears its status text and icon so that a status of neither online
			// nor offline leaves them blank.
			view = (ViewHolder) convertView.getTag();
			view.status.setText("");
			view.ivw_status.setVisibility(View.GONE);
		}
		
		// 将出现的首字母相同的title隐藏起来，只显示第一个
		// 当者条记录的首字母和上一条记录首字母不同时，显示布局
		String currentStr = friend.getSortKey();
		// The first row is compared against " ", so it shows its header unless its own sort key is
		// " "; e.g. keys A, A, B show headers on rows 0 and 2.
		String previewStr = " ";
		if (position - 1 >= 0) {
			Contact previousFriend = numberList.get(position - 1);
			previewStr = previousFriend.getSortKey();
		}
		if (!previewStr.equals(currentStr)) {
			view.layout_alpha.setVisibility(View.VISIBLE); //设置存放首字母布局可见
			view.alpha.setText(currentStr); //显示首字母
		} else { // 相同就隐藏
			view.layout_alpha.setVisibility(View.GONE);
		}
		view.name.setText(friend.getName());
		view.tvw_number.setText(friend.getNumbers().get(0));
		
		/**
		 * 显示好友在线状态
		 */
		int state = Common.getNumberStatus(friend.getNumbers().get(0));
		String statusStr = "";
		// Any status of 1 or more counts as online, 0 as offline; negative values set neither the
		// label nor the icon.
		if(state >= 1 ) {
			statusStr = context.getResources().getText(R.string.friend_online).toString();
			view.status.setTextColor(context.getResources().getColor(R.color.bg_blue));
			view.ivw_status.setImageResource(R.drawable.icon_online);
			view.ivw_status.setVisibility(View.VISIBLE);
			
		}else if(state == 0 ){
			
			statusStr = context.getResources().getText(R.string.friend_offline).toString();
			view.status.setTextColor(context.getResources().getColor(R.color.msg_gray));
			view.ivw_status.setImageResource(R.drawable.icon_offline);
			view.ivw_status.setVisibility(View.VISIBLE);
		}
				
		view.status.setText(statusStr);
		return convertView;
	}
	
	class ViewHolder{
		TextView name;
		TextView status;
		TextView tvw_number;
		TextView alpha;
		ImageView ivw_status;
		RelativeLayout layout_alpha;
	}

}
