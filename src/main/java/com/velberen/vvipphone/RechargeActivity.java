/*
 * Shows the logged-in number with its balance and lists fixed recharge amounts; tapping one sends
 * a recharge request to the payment server. Both requests are HTTP GETs built from
 * Common.getWeb(sp) and the number that onCreate reads from preferences, so onCreate must run
 * before either call. Each request shows the progress bar until its callback hides it. A
 * successful recharge shows the server's message and then asks for the balance again.
 */
package com.velberen.vvipphone;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vv.common.Common;
import com.vv.common.MyActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值: the user's number and balance, and the amounts to pay through the payment server.
 */
public class RechargeActivity extends MyActivity {
	/**
	 * Parallel to amounts: list row i shows amountNames[i] and recharges amounts[i], so the two
	 * arrays must keep the same length and order.
	 */
	private static final int[] amountNames = { R.string.recharge_ten, R.string.recharge_twenty,
			R.string.recharge_thirty, R.string.recharge_fifty, R.string.recharge_onehundred };
	private static final int[] amounts = { 10, 20, 30, 50, 100 }; // 元
	private TextView tvw_number, tvw_balance, tvw_status;
	private ProgressBar progress;
	private String number;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		tvw_number = (TextView) findViewById(R.id.user_phone_number);
		tvw_balance = (TextView) findViewById(R.id.tve_money);
		tvw_status = (TextView) findViewById(R.id.tvw_status);
		progress = (ProgressBar) findViewById(R.id.web_progress);
		ListView listView = (ListView) findViewById(R.id.listView);

		// Empty when no user name was saved; the requests then go out with an empty p_phone.
		number = sp.getString("USER_USERNAME", "");
		tvw_number.setText(number);
		String[] names = new String[amountNames.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = getString(amountNames[i]);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				recharge(amounts[position]);
			}
		});
		getBalance();
	}

	// 获取余额，单位为分
	private void getBalance() {
		progress.setVisibility(View.VISIBLE);
		String url = "http://" + Common.getWeb(sp)
				+ "/uhuibao_intf/getBalanceByPhoneNo.action?p_phone=" + number;
		new FinalHttp().get(url, new AjaxCallBack<String>() {
			public void onSuccess(String response) {
				progress.setVisibility(View.GONE);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Any other result leaves the previous balance text unchanged.
					if ("true".equals(jsonObject.getString("result"))) {
						// The balance arrives as text in fen. For example "1234" gives 1234 / 100
						// = 12 and 1234 % 100 = 34, shown as 12.34 followed by the yuan text; 5
						// shows as 0.05 because of %02d.
						int fen = Integer.parseInt(jsonObject.getString("resultMsg"));
						tvw_balance.setText(String.format("%d.%02d", fen / 100, fen % 100)
								+ getString(R.string.yuan));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				progress.setVisibility(View.GONE);
			}
		});
	}

	private void recharge(int money) {
		progress.setVisibility(View.VISIBLE);
		tvw_status.setText(R.string.recharge_loading);
		String url = "http://" + Common.getWeb(sp) + "/recharge.action?p_phone=" + number
				+ "&money=" + money;
		new FinalHttp().get(url, new AjaxCallBack<String>() {
			public void onSuccess(String response) {
				progress.setVisibility(View.GONE);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String resultMsg = jsonObject.getString("resultMsg");
					if ("true".equals(jsonObject.getString("result"))) {
						tvw_status.setText(resultMsg);
						// Reloads the balance so the new amount appears; this shows the progress
						// bar again until that reply comes.
						getBalance();
					} else {
						// 未支付
						tvw_status.setText(getString(R.string.recharge_exception) + ": " + resultMsg);
					}
				} catch (JSONException e) {
					// A reply that is not the expected JSON is reported as a failed recharge.
					tvw_status.setText(R.string.recharge_exception);
				}
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				progress.setVisibility(View.GONE);
				tvw_status.setText(R.string.recharge_exception);
			}
		});
	}

	public void goBack(View v) {
		finish();
	}
}
