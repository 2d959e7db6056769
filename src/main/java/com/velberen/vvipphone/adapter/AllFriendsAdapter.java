/*
 * Binds a list of Contact objects to rows that show a section letter, the contact's name, an
 * online or offline status, and a call button. getView reuses recycled rows through a ViewClass
 * holder kept in the row's tag. It shows the section header only when a row's sort key differs
 * from the row above. Tapping the call button dials the contact's only number, or opens a chooser
 * listing all of its numbers, and both paths end in makePhone.
 */
package com.velberen.vvipphone.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.R;
import com.velberen.vvipphone.bean.Contact;
import com.vv.common.Common;
import com.vv.common.Constants;

import java.util.ArrayList;

public class AllFriendsAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Backing list for the rows; setNumberList swaps it without calling notifyDataSetChanged, so
	 * the caller has to do that for the list view to redraw.
	 */
	private ArrayList<Contact> numberList;
	private LayoutInflater inflater;
	/**
	 * Preferences handed to Common.setVoiceServerInfo when a call cannot be placed because the
	 * phone service is not ready.
	 */
	private SharedPreferences sp;

	public void setNumberList(ArrayList<Contact> numberList) {
		this.numberList = numberList;
	}

	public AllFriendsAdapter(Context context, ArrayList<Contact> numberList, SharedPreferences sp) {
		this.context = context;
		this.numberList = numberList;
		this.inflater = LayoutInflater.from(context);
		this.sp = sp;
	}

	@Override
	public int getCount() {
		return this.numberList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.numberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Contact contact = numberList.get(position);
		ViewClass view;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_allfriends, null);
			view = new ViewClass();

			view.name = (TextView) convertView.findViewById(R.id.contact_name);
			view.status = (TextView) convertView.findViewById(R.id.list_item_tvw_status);
			view.alpha = (TextView) convertView.findViewById(R.id.alpha);
			view.layout_alpha = (RelativeLayout) convertView.findViewById(R.id.layout_alpha);
			view.ivw_status = (ImageView) convertView.findViewById(R.id.ivw_status);
			view.btn_callphone = (ImageButton) convertView.findViewById(R.id.list_item_btn_callphone);

			convertView.setTag(view);
		} else {
			view = (ViewClass) convertView.getTag();
			view.status.setText("");
			view.ivw_status.setVisibility(View.GONE);
		}

		String currentStr = contact.getSortKey();
		// Row 0 has no previous row, so it compares against a single space and therefore gets a
		// header unless its own sort key is exactly that space.
		String previewStr = " ";
		if ((position - 1) >= 0) {
			Contact previousFriend = numberList.get(position - 1);
			previewStr = previousFriend.getSortKey();
		}
		if (!previewStr.equals(currentStr)) {
			view.layout_alpha.setVisibility(View.VISIBLE);
			view.alpha.setText(currentStr);
		} else {
			view.layout_alpha.setVisibility(View.GONE);
		}
		view.name.setText(contact.getName());

		// State -1 means no status is shown, 0 means offline and 1 means online. Any number
		// reporting 1 or more wins at once and stops the scan; otherwise a 0 marks the contact
		// offline. For example, statuses [-1, 0, 2] go -1 → 0 → 1 and then break. All-negative
		// statuses leave -1, so no text or icon is shown.
		int state = -1;
		ArrayList<String> numbers = contact.getNumbers();
		for (int i = 0; i < numbers.size(); i++) {
			int numberState = Common.getNumberStatus(contact.getNumbers().get(i));
			if (numberState >= 1) {
				state = 1;
				break;
			} else if (numberState == 0) {
				state = 0;
			}
		}
		String statusStr = "";
		if (state == 1) {
			statusStr = context.getResources().getText(R.string.friend_online).toString();
			view.status.setTextColor(context.getResources().getColor(R.color.bg_blue));
			view.ivw_status.setImageResource(R.drawable.icon_online);
			view.ivw_status.setVisibility(View.VISIBLE);
		} else if (state == 0) {
			statusStr = context.getResources().getText(R.string.friend_offline).toString();
			view.status.setTextColor(context.getResources().getColor(R.color.msg_gray));
			view.ivw_status.setImageResource(R.drawable.icon_offline);
			view.ivw_status.setVisibility(View.VISIBLE);
		}
		view.status.setText(statusStr);
		// The listener is rebuilt on every bind so that a recycled button calls the contact now in
		// this row, not the one it was first created for.
		view.btn_callphone.setOnClickListener(onClick(contact));
		return convertView;

	}

	/**
	 * 点击对应联系人拨打电话
	 * 
	 * */
	private View.OnClickListener onClick(final Contact contact) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// More than one number opens the chooser; otherwise the first number, index 0, is
				// dialled directly.
				if (contact.getNumbers().size() > 1) {
					showListDialog(contact);
				} else {
					makePhone(contact, 0);
				}
			}

		};
	}

	/**
	 * 显示联系人号码去拨打电话
	 * 
	 * */
	private void showListDialog(final Contact contact) {
		// The numbers are copied into an array for setItems, keeping the same order, so the
		// dialog's `which` index maps straight back to getNumbers().
		final String[] numbers = new String[contact.getNumbers().size()];
		for (int i = 0; i < contact.getNumbers().size(); i++) {
			numbers[i] = contact.getNumbers().get(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(numbers, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				makePhone(contact, which);
			}
		});
		builder.create().show();
	}

	private void makePhone(Contact contact, int i) {
		// A phone service state of 3 or above is treated as ready to dial; the state is read again
		// and passed on with the number, the name and the username stored in SETTING_PREFERENCE. A
		// lower state shows a busy toast and refreshes the voice server info from sp instead.
		if (Constants.phoneService.getPhoneState() >= 3) {
			String name = contact.getName();
			String number = contact.getNumbers().get(i);
			String user = context.getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE).getString("USER_USERNAME", null);
			int state = Constants.phoneService.getPhoneState();
			Common.makePhone(context, state, number, name, user);
		} else {
			Toast.makeText(context, R.string.network_busy, Toast.LENGTH_SHORT).show();
			Common.setVoiceServerInfo(sp);
		}
	}

	/**
	 * Row holder cached in the view's tag so that recycled rows skip the findViewById lookups.
	 */
	class ViewClass {
		TextView name;
		TextView status;
		TextView alpha;
		RelativeLayout layout_alpha;
		ImageView ivw_status;
		ImageButton btn_callphone;
	}

}
