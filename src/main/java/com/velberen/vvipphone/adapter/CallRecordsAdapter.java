/*
 * Displays call-record maps in one of three modes chosen with setStatus. Mode 0 shows the name, a
 * short date and a details button, with red text or a call icon by call status. Mode 1 shows the
 * number with an online or offline icon, and mode 2 shows the number with a delete button.
 * Recycled rows are blanked by releaseView before the mode branch turns its own views back on. The
 * details button opens CallDetailsActivity with the name and number; delete asks for confirmation,
 * removes the number's records through DatabaseHelper, drops the row and refreshes the list.
 */
package com.velberen.vvipphone.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberen.vvipphone.CallDetailsActivity;
import com.velberen.vvipphone.R;
import com.vv.common.Common;
import com.vv.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallRecordsAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> contactList;
	private LayoutInflater mInflater;

	/**
	 * Display mode, 0 until setStatus is called; setStatus does not refresh the list, so rows
	 * redraw in the new mode only after notifyDataSetChanged.
	 */
	private int status;
	private Context context;

	public void setStatus(int status) {
		this.status = status;
	}

	public CallRecordsAdapter(Context context, ArrayList<HashMap<String, Object>> contactList) {
		this.context = context;
		this.contactList = contactList;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return contactList.size();

	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = contactList.get(position);
		ViewClass view = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_callrecords_list, null);
			view = new ViewClass();

			view.name = (TextView) convertView.findViewById(R.id.tv_recordlist_name);
			view.time = (TextView) convertView.findViewById(R.id.txt_recordlist_time);
			view.tvw_number = (TextView) convertView.findViewById(R.id.tvw_number);
			view.ivw_icon = (ImageView) convertView.findViewById(R.id.ivw_icon);
			view.btn_info = (ImageButton) convertView.findViewById(R.id.btn_info);
			view.ibn_delete = (ImageButton) convertView.findViewById(R.id.ibn_delete);

			convertView.setTag(view);
		} else {
			view = (ViewClass) convertView.getTag();
			// Each mode branch sets only some views, so a recycled row is first reset to blank
			// text, black name and hidden extras.
			releaseView(view);
		}

		String sName = (String) map.get("name");
		final String sNumber = (String) map.get("number");
		String sCallTime = (String) map.get("calltime");
		// An entry with a null or empty name shows its number in the name field instead.
		sName = (sName == null || "".equals(sName)) ? sNumber : sName;
		view.name.setText(sName);

		if (status == 0) {// 通话记录点击查看通话详情
			view.btn_info.setOnClickListener(onClick(sName, sNumber));
			view.btn_info.setVisibility(View.VISIBLE);
			view.time.setText(dealWithTimeStr(sCallTime));
			view.time.setVisibility(View.VISIBLE);
			view.name.setVisibility(View.VISIBLE);
			// The status key may be absent, in which case no colour or icon is applied. Code 2
			// turns the name red, 3 and 4 show the call icon, and 1 keeps the default look.
			if(contactList.get(position).get("status") !=null){
				int state = (Integer) contactList.get(position).get("status");
				switch (state) {
				case 1:// 接听
					break;
				case 2:// 未接
					view.name.setTextColor(context.getResources().getColor(R.color.red));
					break;
				case 3:
				case 4:
					view.ivw_icon.setVisibility(View.VISIBLE);
					view.ivw_icon.setImageResource(R.drawable.icon_call);// 拨打
					break;
				default:
					break;
				}
			}
			
		} else if (status == 1) {// 电话记录号码显示的list
			view.tvw_number.setText(sNumber);
			view.tvw_number.setVisibility(View.VISIBLE);
			view.name.setVisibility(View.VISIBLE);
			// Same threshold as the contacts list: 1 or more shows the online icon, 0 shows
			// offline, and a negative value shows no icon.
			int state = Common.getNumberStatus(sNumber);
			if (state >= 1) {
				view.ivw_icon.setImageResource(R.drawable.icon_online);
				view.ivw_icon.setVisibility(View.VISIBLE);
			} else if (state == 0) {
				view.ivw_icon.setImageResource(R.drawable.icon_offline);
				view.ivw_icon.setVisibility(View.VISIBLE);
			}
		} else if (status == 2) {// 电话记录  删除电话记录  未接来电 显示未接来电号码list
			view.ibn_delete.setVisibility(View.VISIBLE);
			view.ibn_delete.setOnClickListener(delete(position));
			view.tvw_number.setText(sNumber);
			view.tvw_number.setVisibility(View.VISIBLE);
			// When the name is null, sName already holds the number, so the name view is hidden to
			// keep the number from appearing twice.
			if (map.get("name") == null) {
				view.name.setVisibility(View.GONE);
			} else {
				view.name.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	private View.OnClickListener onClick(final String name, final String number) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CallDetailsActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("number", number);
				context.startActivity(intent);
			}
		};
	}

	private View.OnClickListener delete(final int i) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The number is read from the list at click time using the position captured at
				// bind time. After the database delete and the list removal, notifyDataSetChanged
				// rebinds every row so that later listeners capture the shifted positions.
				final String number = contactList.get(i).get("number").toString();
				new AlertDialog.Builder(context).setTitle(R.string.warning).setMessage(R.string.records_delete_msg)
						.setPositiveButton(R.string.records_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DatabaseHelper.getInstance().deleteRecords(number);
								contactList.remove(i);
								notifyDataSetChanged();
							}
						}).setNegativeButton(R.string.records_no, null).show();
			}

		};
	}

	/**
	 * Resets every view that any mode branch may change, including restoring the name colour that
	 * mode 0 can turn red.
	 */
	private void releaseView(ViewClass vc) {
		vc.name.setText("");
		vc.time.setText("");
		vc.name.setTextColor(context.getResources().getColor(R.color.black));
		vc.ivw_icon.setVisibility(View.GONE);
		vc.tvw_number.setVisibility(View.GONE);
		vc.time.setVisibility(View.GONE);
		vc.btn_info.setVisibility(View.GONE);
		vc.ibn_delete.setVisibility(View.GONE);
	}

	/**
	 * Reformats a "yyyy-MM-dd HH:mm:ss" timestamp into the short "yy-MM-dd" form. A null or empty
	 * input returns an empty string.
	 */
	private String dealWithTimeStr(String time) {
		String s = "";
		if (null != time && !"".equals(time)) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null;
			try {
				date = simpleDateFormat.parse(time);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yy-MM-dd");
			s = simpleDateFormat2.format(date);
		}
		return s;
	}

	class ViewClass {
		TextView name;
		TextView time;
		TextView tvw_number;
		ImageView ivw_icon;
		ImageButton btn_info;
		ImageButton ibn_delete;

	}
}
