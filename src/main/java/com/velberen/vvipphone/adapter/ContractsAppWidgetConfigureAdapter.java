/*
 * Binds a list of Contact objects to rows of the adapter_allfriends layout for choosing a contact,
 * with a letter header above each group and an online or offline status per contact. getView
 * reuses rows through a ViewClass holder kept in the view tag. It compares each contact's sort key
 * with the one before it to decide on the header, and derives the status from every number the
 * contact has. The call button and divider line are hidden on every row.
 */
package com.velberen.vvipphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberen.vvipphone.R;
import com.velberen.vvipphone.bean.Contact;
import com.vv.common.Common;

import java.util.ArrayList;

/**
 * 快捷拨号widget配置时的选择联系人界面的adapter
 */

public class ContractsAppWidgetConfigureAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Backing list that getCount, getItem and getView index into directly, so it must not be null.
	 */
	private ArrayList<Contact> numberList;

	/**
	 * Only replaces the reference; nothing here refreshes the list view, so rows change the next
	 * time the view asks the adapter.
	 */
	public void setNumberList(ArrayList<Contact> numberList) {
		this.numberList = numberList;
	}

	public ContractsAppWidgetConfigureAdapter(Context context,
			ArrayList<Contact> numberList) {
		this.context = context;
		this.numberList = numberList;
		inflater = LayoutInflater.from(context);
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

		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewClass view;

		Contact contact = numberList.get(position);
		// A new row is inflated and its child views are looked up once; the holder stored as the
		// tag lets recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_allfriends, null);
			view = new ViewClass();
			view.name = (TextView) convertView.findViewById(R.id.contact_name);
			view.status = (TextView) convertView
					.findViewById(R.id.list_item_tvw_status);
			view.alpha = (TextView) convertView.findViewById(R.id.alpha);
			view.layout_alpha = (RelativeLayout) convertView
					.findViewById(R.id.layout_alpha);

			view.ivw_status = (ImageView) convertView
					.findViewById(R.id.ivw_status);

			view.btn_callphone = (ImageButton) convertView
					.findViewById(R.id.list_item_btn_callphone);

			view.view_line = convertView.findViewById(R.id.list_item_view_line);
			convertView.setTag(view);
		} else {
			// A recycled row may still show the previous contact's status, so its text and icon
			// are cleared before rebinding.
			view = (ViewClass) convertView.getTag();
			view.status.setText("");
			view.ivw_status.setVisibility(View.GONE);

		}

		String currentStr = contact.getSortKey();
		// A single space stands for the key before the first row, so position 0 gets a header
		// unless its own key is a space.
		String previewStr = " ";

		if ((position - 1) >= 0) {
			Contact previousFriend = numberList.get(position - 1);
			previewStr = previousFriend.getSortKey();
		}

		// The header shows only where the key differs from the previous row's, e.g. keys A, A, B
		// give headers at positions 0 and 2; groups form only when equal keys sit next to each
		// other.
		if (!previewStr.equals(currentStr)) {
			view.layout_alpha.setVisibility(View.VISIBLE);
			view.alpha.setText(currentStr);
		} else {
			view.layout_alpha.setVisibility(View.GONE);
		}

		view.name.setText(contact.getName());

		// -1 means no number gave a usable status. The loop stops at the first status of 1 or more
		// (online); a 0 marks offline unless a later number is online. For statuses [0, 2] the
		// state goes to 0 and then to 1 with a break; for [-1, -1] it stays -1.
		int state = -1;

		ArrayList<String> numbers = contact.getNumbers();
		int numberState;
		for (int i = 0; i < numbers.size(); i++) {

			numberState = Common.getNumberStatus(contact.getNumbers().get(i));
			if (numberState >= 1) {
				state = 1;
				break;
			} else if (numberState == 0) {
				state = 0;
			}
		}

		String statusStr = "";

		if (state == 1) {
			//在线:蓝
			statusStr = context.getResources().getText(R.string.friend_online)
					.toString();
			view.status.setTextColor(context.getResources().getColor(
					R.color.bg_blue));
			view.ivw_status.setImageResource(R.drawable.icon_online);
			view.ivw_status.setVisibility(View.VISIBLE);

		} else if (state == 0) {
			//离线：灰
			statusStr = context.getResources().getText(R.string.friend_offline)
					.toString();
			view.status.setTextColor(context.getResources().getColor(
					R.color.msg_gray));
			view.ivw_status.setImageResource(R.drawable.icon_offline);
			view.ivw_status.setVisibility(View.VISIBLE);

		}
		
		// With state -1 neither branch ran, so the text stays empty and the icon stays hidden.
		view.status.setText(statusStr);

		view.btn_callphone.setVisibility(View.GONE);
		view.view_line.setVisibility(View.GONE);
		return convertView;
	}

	class ViewClass {
		RelativeLayout layout_alpha;
		TextView alpha;
		TextView name;
		TextView status;
		ImageButton btn_callphone;
		View view_line;
		ImageView ivw_status;
	}
}
