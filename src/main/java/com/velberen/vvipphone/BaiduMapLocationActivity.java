/*
 * Finds the phone's newest last-known position without asking for a fresh fix, names it off the
 * main thread, and returns it to the caller as an activity result. onCreate picks the newest fix
 * among the enabled providers and, if there is one, starts findAddress. The worker thread works
 * out a name, then on the main thread stores it in address, shows it and enables Send. send reads
 * both location and address, so it relies on Send staying disabled until that last step has run.
 */
package com.velberen.vvipphone;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vv.common.MyActivity;

import java.io.IOException;
import java.util.List;

/**
 * Picks the phone's position to send in a chat: the last known fix, named by the Geocoder when
 * it knows the place. Send returns locationStr = "address*latitude*longitude".
 */
public class BaiduMapLocationActivity extends MyActivity {
	private TextView tvw_location;
	private Button btn_send;
	private Location location;
	private String address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidumap_location);
		tvw_location = (TextView) findViewById(R.id.bmapView);
		btn_send = (Button) findViewById(R.id.btn_baidumap_send);
		// Stays disabled until findAddress has set address; when no provider has any fix, it stays
		// disabled and the positioning text remains.
		btn_send.setEnabled(false);
		tvw_location.setText(R.string.positioning);

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 取各定位方式中最新的位置
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			// Keeps the fix with the greatest time, e.g. a network fix at t=5000 beats a GPS fix
			// at t=3000; providers that never located return null and are skipped.
			if (l != null && (location == null || l.getTime() > location.getTime())) {
				location = l;
			}
		}
		if (location != null) {
			findAddress();
		}
	}

	// 地址解析可能访问网络，在线程中进行
	private void findAddress() {
		new Thread() {
			public void run() {
				// Fallback name when no Geocoder exists, when it finds nothing or when it throws
				// IOException: the raw coordinates, e.g. "31.2,121.5".
				String name = location.getLatitude() + "," + location.getLongitude();
				if (Geocoder.isPresent()) {
					try {
						List<Address> list = new Geocoder(BaiduMapLocationActivity.this)
								.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (list != null && list.size() > 0 && list.get(0).getMaxAddressLineIndex() >= 0) {
							name = list.get(0).getAddressLine(0);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				final String found = name;
				runOnUiThread(new Runnable() {
					public void run() {
						address = found;
						tvw_location.setText(address + "\n" + location.getLatitude() + ", "
								+ location.getLongitude());
						btn_send.setEnabled(true);
					}
				});
			}
		}.start();
	}

	/**
	 * 发送位置
	 */
	public void send(View v) {
		Intent data = new Intent();
		data.putExtra("locationStr", address + "*" + location.getLatitude() + "*"
				+ location.getLongitude());
		setResult(RESULT_OK, data);
		finish();
	}

	public void goBack(View v) {
		finish();
	}
}
