package com.velberen.vvipphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.vv.common.MyActivity;

public class AboutActivity extends MyActivity{
	TextView tvw_update;
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_about);
		// Auto popup is off, so the listener below decides what the user sees for each result.
		UmengUpdateAgent.setUpdateAutoPopup(false);       
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
										 UpdateResponse updateInfo) {
				// Only status values 0 to 3 are handled. Any other value is ignored without a
				// message.
				switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(AboutActivity.this, updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(AboutActivity.this, "没有更新", Toast.LENGTH_SHORT)
								.show();
						break;
					case 2: // none wifi
						Toast.makeText(AboutActivity.this,
										"没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT)
								.show();
						break;
					case 3: // time out
						Toast.makeText(AboutActivity.this, "超时", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		
		
		tvw_update = (TextView) findViewById(R.id.tvw_update);
		tvw_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts a check by hand. The result arrives in the listener set above.
				UmengUpdateAgent.forceUpdate(AboutActivity.this);				 
			}
		});
		// A long press on the version line opens the log of the messages sent and received.
		findViewById(R.id.tvw_version).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startActivity(new Intent(AboutActivity.this, LogActivity.class));
				return true;
			}
		});
	} 
	public void goBack(View v) {
		finish();
	}
	@Override
	public void finish() {
		// The listener and the auto popup are settings of the whole update agent. Clearing the
		// listener stops later results from reaching a finished screen; the popup goes back on for
		// the other screens' checks.
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		super.finish();
	}
}
