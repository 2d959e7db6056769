/*
 * Renders one contact's call history, with each entry a map holding date, time, talktime and
 * status, into rows showing date, time, status label, fee label and duration. talktime is split on
 * colons and turned into a rounded minute or second string. The status code picks the received,
 * missed, outgoing or failed label, plus a paid or free fee label for codes 3 and 4. The date
 * header appears on the first row and wherever the date changes from the row above.
 */
package com.velberen.vvipphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velberen.vvipphone.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CallDetailsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, Object>> callDetails;
	private LayoutInflater inflater;

	public CallDetailsAdapter(Context context, ArrayList<HashMap<String, Object>> callDetails) {
		this.context = context;
		this.callDetails = callDetails;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return callDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return this.callDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> callDetail = callDetails.get(position);
		ViewClass view = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_calldetails, null);
			view = new ViewClass();
			view.tvw_date = (TextView) convertView.findViewById(R.id.tvw_date);
			view.tvw_time = (TextView) convertView.findViewById(R.id.tvw_time);
			view.tvw_status = (TextView) convertView.findViewById(R.id.tvw_status);
			view.tvw_fee = (TextView) convertView.findViewById(R.id.tvw_fee);
			view.tvw_length = (TextView) convertView.findViewById(R.id.tvw_length);

			convertView.setTag(view);
		} else {
			view = (ViewClass) convertView.getTag();
			// The header is hidden on a recycled row and turned back on below only when this row
			// starts a new date.
			view.tvw_date.setVisibility(View.GONE);
		}

		String date = (String) callDetail.get("date");
		String time = (String) callDetail.get("time");
		String length = "";
		// In "h:m:s" form the duration is h*60+m minutes and seconds are dropped, so "1:05:30"
		// gives 65 minutes. In "m:s" form, "0:00" gives an empty string, "0:s" gives seconds, and
		// any leftover seconds round up a whole minute, so "2:10" gives 3 minutes and "2:00" gives
		// 2. Any other number of parts leaves the duration empty.
		String[] talktimeTemp = ((String) callDetail.get("talktime")).split("\\:");
		if (talktimeTemp.length == 3) {
			int h = Integer.parseInt(talktimeTemp[0]);
			int m = Integer.parseInt(talktimeTemp[1]);
			length = (h * 60 + m) + context.getResources().getString(R.string.minutes);
		} else if (talktimeTemp.length == 2) {
			int m = Integer.parseInt(talktimeTemp[0]);
			int s = Integer.parseInt(talktimeTemp[1]);
			if (m == 0 && s == 0) {
				length = "";
			} else if (m == 0) {
				length = s + context.getResources().getString(R.string.seconds);
			} else {
				if (s > 0) {
					length = (m + 1) + context.getResources().getString(R.string.minutes);
				} else if (s == 0) {
					length = m + context.getResources().getString(R.string.minutes);
				}
			}
		}

		// Codes 1 and 2 are received and missed calls; 3 and 4 are outgoing calls marked paid or
		// free. For 3 and 4 an empty duration relabels the call as failed, so a "0:00" talktime
		// reads as a failed call. Any other code leaves both the label and the fee blank.
		String statusStr = "";
		String fee = "";
		int status = (Integer) callDetail.get("status");
		switch (status) {
		case 1:
			statusStr = context.getResources().getString(R.string.str_receivedcall);
			break;
		case 2:
			statusStr = context.getResources().getString(R.string.str_missedcall);
			break;
		case 3:
			fee = context.getResources().getString(R.string.payphone);
			if ("".equals(length)) {
				statusStr = context.getResources().getString(R.string.str_failcall);
			} else {
				statusStr = context.getResources().getString(R.string.str_outgoingcall);
			}
			break;
		case 4:
			fee = context.getResources().getString(R.string.freephone);
			if ("".equals(length)) {
				statusStr = context.getResources().getString(R.string.str_failcall);
			} else {
				statusStr = context.getResources().getString(R.string.str_outgoingcall);
			}
			break;
		default:
			break;
		}

		// Consecutive entries with the same date share a single header; only a change from the
		// previous entry's date shows it again.
		if (position != 0) {
			String lastDate = (String) callDetails.get(position - 1).get("date");
			if (!date.equals(lastDate)) {
				view.tvw_date.setVisibility(View.VISIBLE);
				view.tvw_date.setText(date);
			}
		} else {
			view.tvw_date.setVisibility(View.VISIBLE);
			view.tvw_date.setText(date);
		}

		view.tvw_time.setText(time);
		view.tvw_status.setText(statusStr);
		view.tvw_fee.setText(fee);
		view.tvw_length.setText(length);

		return convertView;
	}

	class ViewClass {
		TextView tvw_date;
		TextView tvw_time;
		TextView tvw_status;
		TextView tvw_fee;
		TextView tvw_length;
	}

}
