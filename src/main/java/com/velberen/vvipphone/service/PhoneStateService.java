/*
 * Background service whose thread checks the phone state every second and, for each new incoming
 * call, broadcasts the show-called action that CalledReceiver turns into the incoming-call screen.
 * It registers a single CalledReceiver for that action on first start. Polling skips cycles while
 * offline or while the saved login status is not 2, and voice server info is refreshed on every
 * remaining cycle. The last announced call ID is kept in preferences, so each call is broadcast
 * once. Starting replaces the thread the same way as in MsgStateService.
 */
package com.velberen.vvipphone.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.velberen.vvipphone.receiver.CalledReceiver;
import com.vv.common.Common;
import com.vv.common.Constants;

public class PhoneStateService extends Service {
	public static final String TAG = "PhoneStateService";
	public static final String SERVICE_NAME = "com.velberen.vvipphone.service.PhoneStateService";
	private PhoneState thread;
	private SharedPreferences sharedPrefs;
	private CalledReceiver bReceiver;
	private int state  = 0;
	public static int PhoneState = 0;

	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// The receiver is registered before the thread starts, so the first broadcast already has
		// a listener.
		registerReceiver();
		sharedPrefs = this.getSharedPreferences("SETTING_PREFERENCE", MODE_PRIVATE);
		if (thread == null)
			thread = new PhoneState();
		start();
	}
	
	private void registerReceiver(){
		// One receiver serves every start and every call, until onDestroy unregisters it.
		if (bReceiver != null)
			return;
		IntentFilter bFilter = new IntentFilter();
		bFilter.addAction("com.uhuibao.vv.SHOW_CALLED");
		bReceiver = new CalledReceiver();
		this.registerReceiver(bReceiver, bFilter);
	}
	
	public static Intent getIntent() {
		return new Intent(SERVICE_NAME);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver(bReceiver);
		stop();
		super.onDestroy();
	}

	private void stop() {
		thread.setRunning(false);
	}

	private void start() {
		// As in MsgStateService, stop() clears the flag of the running thread (at the first start,
		// the unstarted one made in onStart), so a fresh one replaces it.
		stop();
		if (!thread.isRunning()) {
			thread = new PhoneState();
			thread.setRunning(true);
		}
		thread.start();
	}

	public class PhoneState extends Thread {

		private volatile boolean running = true;

		public void setRunning(boolean running) {
			this.running = running;
		}

		public boolean isRunning() {
			return this.running;
		}

		public void run() {
			while (running) {
				try {
					// Sleeping first delays the first check by one second. An interrupt is only
					// logged.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (!Common.checkNetworkState(PhoneStateService.this))
					continue;
				//未登录则不检测通话状态
				if (Common.getLoginStatus(sharedPrefs) != 2)
					continue;
				// Refreshed before the phone state is read, on every online, logged-in cycle.
				Common.setVoiceServerInfo(sharedPrefs);
				try {
					state = Constants.phoneService.getPhoneState();	//获取电话机状态
					int callid = Constants.phoneService.getCallId();
        			if (state == Constants.PS_INCOMING) {
    					// -2 is the default when no ID has been saved yet. The new ID is committed
    					// before the broadcast, so the next cycle, a second later, sees it and
    					// stays quiet for the same call.
    					int prviousID = sharedPrefs.getInt("CALL_ID", -2);
    					if (callid != prviousID) {
    						SharedPreferences.Editor editor = sharedPrefs.edit();
    						editor.putInt("CALL_ID", callid);
    						editor.commit();
    						registerReceiver();
    						Intent intent = new Intent("com.uhuibao.vv.SHOW_CALLED");
    						intent.putExtra("callid", callid);
    						// CalledReceiver checks the state again, and consults its own list of
    						// IDs, before opening the screen.
    						sendBroadcast(intent);
    					}
    				}
				} catch (Exception e) {
					// Any exception from the phone service is logged, and polling carries on in
					// the next cycle.
					e.printStackTrace();
				}
			}
		}
	}
}
