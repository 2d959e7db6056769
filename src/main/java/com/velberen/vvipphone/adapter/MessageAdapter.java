/*
 * Lists message conversations, one InfoEntity per row, with name, date and a preview of the last
 * message. The status field picks the mode. At 0, a new-message mark appears for numbers whose
 * count in newMessageCount is above zero; any other value shows a delete button on every row but
 * the first. Deleting asks for confirmation, removes the number's messages through DatabaseHelper,
 * drops the entry from msgList, redraws the list and sends a message to MainActivity's handler.
 */
package com.velberen.vvipphone.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberen.vvipphone.MainActivity;
import com.velberen.vvipphone.R;
import com.velberen.vvipphone.bean.InfoEntity;
import com.vv.common.Common;
import com.vv.db.DatabaseHelper;

import java.util.HashMap;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
	Context context;
	LayoutInflater mInflater;
	List<InfoEntity> msgList;
	/**
	 * Unread counts keyed by phone number; a number with no entry shows no mark.
	 */
	HashMap<String, Integer> newMessageCount;
	/**
	 * 0 (the field default) is the normal mode; any other value is the delete mode.
	 */
	private int status;

	/**
	 * Only stores the mode; rows pick it up the next time they are bound.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public MessageAdapter(Context context, List<InfoEntity> msgList,
			HashMap<String, Integer> newMessageCount) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.msgList = msgList;
		this.newMessageCount = newMessageCount;
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final InfoEntity entity = msgList.get(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_message, null);
			viewHolder = new ViewHolder();
			viewHolder.msgNew = (ImageView) convertView
					.findViewById(R.id.msgNew);
			viewHolder.msgDate = (TextView) convertView
					.findViewById(R.id.msgDate);
			viewHolder.friendName = (TextView) convertView
					.findViewById(R.id.friendName);
			viewHolder.lastMsg = (TextView) convertView
					.findViewById(R.id.lastMsg);
			viewHolder.ibn_delete = (ImageButton) convertView
					.findViewById(R.id.ibn_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Clears the recycled row so a mark or delete button left from its last position does
			// not carry over.
			resetViewHolder(viewHolder);
		}

		// Spaces are stripped before the empty check, so a name of only spaces falls back to the
		// number; replace runs first, so getName must not return null.
		String name = entity.getName().replace(" ", "");
		if (name == null || name.isEmpty()) {
			name = entity.getNumber();
		}

		viewHolder.friendName.setText(name);
		if(position == 0){
			//客服
			viewHolder.friendName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_vvcs, 0, 0, 0);
			viewHolder.friendName.setCompoundDrawablePadding(7);
			viewHolder.friendName.setTextColor(context.getResources().getColor(R.color.bg_blue));
		}else{
			// Other rows reset the icon, padding and color, since a recycled row may last have
			// been row 0.
			viewHolder.friendName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			viewHolder.friendName.setCompoundDrawablePadding(0);
			viewHolder.friendName.setTextColor(context.getResources().getColor(R.color.black));
		}

		viewHolder.msgDate.setText(Common.dealWithTimeStr(entity.getTime(),
				"yyyy-MM-dd"));

		// A null type clears the preview. SMT_NORMAL and SMT_CS show the text, SMT_PIC and SMT_GEO
		// show fixed labels, and any other type leaves the text as it is.
		String type = entity.getType();
		// msg
		if (type == null) {
			viewHolder.lastMsg.setText("");
		} else if (type.equals("SMT_NORMAL") || type.equals("SMT_CS")) {
			viewHolder.lastMsg.setText(entity.getLastMsg());
		} else if (type.equals("SMT_PIC")) {
			viewHolder.lastMsg.setText(context.getResources()
					.getText(R.string.msg_pic).toString());
		} else if (type.equals("SMT_GEO")) {
			viewHolder.lastMsg.setText(context.getResources()
					.getText(R.string.msg_geo).toString());
		}

		if (status == 0) {
			// The null check comes before unboxing, so a missing key cannot throw; a count of 0
			// leaves the mark hidden.
			if (newMessageCount.get(entity.getNumber()) != null) {
				int count = newMessageCount.get(entity.getNumber());
				if (count > 0) {
					viewHolder.msgNew.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Row 0 never gets a delete button.
			if(position != 0){
				viewHolder.ibn_delete.setVisibility(View.VISIBLE);
				viewHolder.ibn_delete.setOnClickListener(delete(position));
			}
			
		}

		
		return convertView;
	}

	/**
	 * Builds the handler for the row at index i. The number is read at click time, and the same
	 * captured index is used for the removal. notifyDataSetChanged then rebinds every row, so each
	 * button gets its new index.
	 */
	private View.OnClickListener delete(final int i) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoEntity entity = msgList.get(i);
				final String number = entity.getNumber();
				new AlertDialog.Builder(context)
						.setTitle(R.string.warning)
						.setMessage(R.string.records_delete_msg)
						.setPositiveButton(R.string.records_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The database delete runs before the in-memory removal;
										// code 1 is then posted to the static
										// setNewMsgCountHandler on MainActivity.
										DatabaseHelper.getInstance().deleteMessageFromNumber(
												number);
										msgList.remove(i);
										notifyDataSetChanged();
										MainActivity.setNewMsgCountHandler
												.obtainMessage(1).sendToTarget();
									}
								}).setNegativeButton(R.string.records_no, null)
						.show();
			}
		};
	}

	/**
	 * The mark is made INVISIBLE, so it keeps its space, while the delete button is GONE.
	 */
	private void resetViewHolder(ViewHolder viewHolder) {
		viewHolder.msgNew.setVisibility(View.INVISIBLE);
		viewHolder.msgDate.setText("");
		viewHolder.friendName.setText("");
		viewHolder.lastMsg.setText("");
		viewHolder.ibn_delete.setVisibility(View.GONE);
	}

	class ViewHolder {
		public ImageView msgNew;
		public TextView msgDate;
		public TextView friendName;
		public TextView lastMsg;
		public ImageButton ibn_delete;
	}
}
