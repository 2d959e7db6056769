/*
 * Background service whose thread wakes every ten seconds to keep the message channel online.
 * While the network is down it only counts cycles. When online it calls Common.checkStatus on
 * every 60th cycle, and if the message object or either of its two threads is not ready, it
 * retries setServerInfo until that succeeds, then logs in again with the stored credentials when
 * the saved login status is 2. Each onStart replaces the polling thread, and onDestroy stops it.
 */
package com.velberen.vvipphone.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.vv.common.Common;
import com.vv.common.Constants;

public class MsgStateService extends Service {
	public static final String SERVICE_NAME = "com.velberen.vvipphone.service.MsgStateService";
	private MsgState thread;
	/**
	 * Shared with the polling thread. onStart resets it to zero, so the first online cycle runs
	 * checkStatus. After that it runs every 60 online cycles (about 600 s): 0 runs the check and
	 * resets, then it counts up 1, 2 … 60, and the check runs again.
	 */
	private int counter;
	private static SharedPreferences sharedPrefs;

	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		counter = 0;
		// Static and assigned before the thread starts; the thread reads login state and
		// credentials from it.
		sharedPrefs = this.getSharedPreferences("SETTING_PREFERENCE", MODE_PRIVATE);
		if (thread == null)
			thread = new MsgState();
		start();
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
		stop();
		super.onDestroy();
	}

	private void stop() {
		thread.setRunning(false);
	}

	private void start() {
		// This clears the flag of the running thread (at the first start, the unstarted one made in
		// onStart), so it ends and a fresh one runs instead.
		stop();
		if (!thread.isRunning()) {
			thread = new MsgState();
			thread.setRunning(true);
		}
		thread.start();
	}

	public class MsgState extends Thread {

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
					// Sleeping first means the first check comes ten seconds after start. An
					// interrupt is only logged, and the loop goes on.
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (!Common.checkNetworkState(MsgStateService.this)) {// 断网了
					// Offline cycles also advance the counter, which shifts when the next
					// checkStatus falls.
					counter++;
					continue;
				} else {
					// 每循环60次检查一次状态
					if (counter % 60 == 0) {
						Common.checkStatus();
						counter = 0;
					}
					counter++;
				}
				// 保证itfProc实始化好了,和心跳协程是正常运行着，才算上线了
				if (!Constants.phoneService.isItfObjectExists()
						|| !Constants.phoneService.isItfThreadInitialized()
						|| !Constants.phoneService.isItfLiveThreadInitialized()	) 
				{
					int loginStatus = 0;
					int code = 0;
					// Retries every 3 seconds until setServerInfo returns zero or more, or the service stops.
					do {
						code = Common.setServerInfo(0, sharedPrefs);
						try {
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (code < 0 && running);
					loginStatus = Common.getLoginStatus(sharedPrefs);
					// A code of exactly zero ends the retry loop but skips this branch, and the
					// outer loop carries on.
					if (code > 0) {
						// Status 2 is the value that PhoneService saves after a successful
						// LoginResult; the login below runs only when both stored strings exist.
						if (loginStatus == 2) {
							String tmpNumber = sharedPrefs.getString(
									"USER_USERNAME", null);
							String tmpPasswd = sharedPrefs.getString(
									"USER_USERPASSWORD", null);
							if (tmpNumber != null && tmpPasswd != null) {
								Common.vvLogin(MsgStateService.this, tmpNumber,
										tmpPasswd, true, sharedPrefs);
							}
						} else {
							// 未登录时结束轮询
							break;
						}
					}
				}
			}
		}
	}
}
