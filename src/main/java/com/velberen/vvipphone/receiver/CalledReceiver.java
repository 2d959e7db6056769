/*
 * Turns the show-called broadcast into the incoming-call screen, at most once per call ID. A
 * broadcast counts only while the shared phone service still reports an incoming call with that
 * same ID, so broadcasts for calls that have already changed state are dropped.
 */
package com.velberen.vvipphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velberen.vvipphone.CalledActivity;
import com.vv.common.Constants;

import java.util.ArrayList;

public class CalledReceiver extends BroadcastReceiver {
	public static final String TAG = "CalledReceiver";
	// 已显示过来电页面的呼叫ID，避免同一呼叫重复弹出
	private static ArrayList<Integer> CallID = new ArrayList<Integer>();

	public void onReceive(Context context, Intent intent) {
		if ("com.uhuibao.vv.SHOW_CALLED".equals(intent.getAction()) ) {
			// Reads -1 when the extra is missing, and that value then has to match the service's
			// call ID to go any further.
			int callid = intent.getIntExtra("callid", -1);
			if (!isCurrentIncomingCall(callid)) {
				return;
			}
        	Intent calledIntent;
			// CallID is static, so the once-per-ID record is shared by every receiver instance and
			// lasts as long as the process. This class only adds to it.
			if( CallID.indexOf(callid) == -1 ){
				calledIntent = new Intent(intent.getAction());
				calledIntent.putExtra("callid", callid);
				calledIntent.setClass(context, CalledActivity.class);
				// NEW_TASK is needed because the context given to a receiver is not an activity.
				calledIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(calledIntent);
				CallID.add(callid);
			}
        }
	}

	private static boolean isCurrentIncomingCall(int callid) {
		try {
			return Constants.phoneService != null
					&& Constants.phoneService.getPhoneState() == Constants.PS_INCOMING
					&& Constants.phoneService.getCallId() == callid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
