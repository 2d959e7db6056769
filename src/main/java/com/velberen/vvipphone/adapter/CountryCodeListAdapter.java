/*
 * Shows CountryCode entries in rows of the adapter_cclist layout, with index letters and country
 * names taken in the language given to the constructor. getView reuses rows through a ViewClass
 * holder kept in the view tag. It puts an index header above a row only when that row's index
 * differs from the one before it.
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
import com.velberen.vvipphone.bean.CountryCode;

import java.util.ArrayList;

public class CountryCodeListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<CountryCode> list;
	/**
	 * Language key passed to getIndex and getCountryName; no setter changes it after construction.
	 */
	private String language;

	public CountryCodeListAdapter(Context context,
			ArrayList<CountryCode> list, String language) {
		super();
		this.context = context;
		this.list = list;
		this.language = language;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewClass view;
		CountryCode cc = list.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_cclist, null);
			view = new ViewClass();
			view.layout_index = (RelativeLayout) convertView
					.findViewById(R.id.layout_index);
			view.tvw_index = (TextView) convertView.findViewById(R.id.tvw_index);
			view.tvw_name = (TextView) convertView.findViewById(R.id.tvw_name);
			view.tvw_cc = (TextView) convertView.findViewById(R.id.tvw_cc);
			view.img_select = (ImageView) convertView.findViewById(R.id.img_select);

			convertView.setTag(view);
		} else {
			view = (ViewClass) convertView.getTag();
			
			// The selection mark is hidden on recycled rows, and nothing in this method shows it
			// again.
			view.img_select.setVisibility(View.GONE);
		}
		String index = cc.getIndex(language);
		// A space before the first row forces a header at position 0 unless that row's index is
		// itself a space.
		String lastIndex = " ";
		if ((position - 1) >= 0) {
			CountryCode lastCC = list.get(position - 1);
			lastIndex = lastCC.getIndex(language);
		}

		if (!lastIndex.equals(index)) {
			view.layout_index.setVisibility(View.VISIBLE);
			// A "#" index is shown as the common_cc string, but the swap comes after the
			// comparison, so grouping still works on "#".
			if("#".equals(index)){
				index = context.getResources().getString(R.string.common_cc);
			}
			view.tvw_index.setText(index);
		} else {
			view.layout_index.setVisibility(View.GONE);
		}

		view.tvw_name.setText(cc.getCountryName(language));
		view.tvw_cc.setText(cc.getCc());
		return convertView;
	}

	class ViewClass {
		RelativeLayout layout_index;
		TextView tvw_index;
		ImageView img_select;
		TextView tvw_name;
		TextView tvw_cc;
	}

}
