/*
 * Shows a received location as text: the address, followed by the coordinates when the extra
 * carries all three fields.
 */
package com.velberen.vvipphone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vv.common.MyActivity;

/**
 * Shows a location sent in a chat: extra locationStr = "address*latitude*longitude".
 */
public class BaiduMapShowActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidumap_show);
		TextView tvw_location = (TextView) findViewById(R.id.bmapsView);
		// split takes a regex, so the star is escaped; text with no star yields a single part, and
		// only that part is shown.
		String[] parts = getIntent().getStringExtra("locationStr").split("\\*");
		String text = parts[0];
		if (parts.length >= 3) {
			text += "\n" + parts[1] + ", " + parts[2];
		}
		tvw_location.setText(text);
	}

	public void goBack(View v) {
		finish();
	}
}
