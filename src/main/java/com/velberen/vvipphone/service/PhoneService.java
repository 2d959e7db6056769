/*
 * Bound service that owns two process-wide native wrappers, PhoneProc for calls and MsgProc for
 * the message channel, and exposes them to clients through thin methods reached via MyBinder. Call
 * events from PhoneProc land on phoneHandler and are forwarded to a client messenger.
 * Message-channel replies land on itfHandler and go either to a reply messenger registered per
 * serial by itfSend or to the default client messenger, which starts as the service's own
 * msgHandler. msgHandler parses pushed JSON: new messages and missed calls are queued and vibrate
 * the phone, login results update the saved status and connection info, and share-info downloads
 * are handed to DownloadShareInfoUtil.
 */
package com.velberen.vvipphone.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;

import com.velberen.voipphone.MsgProc;
import com.velberen.voipphone.PhoneProc;
import com.velberen.vvipphone.LogActivity;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.util.DownloadShareInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneService extends Service {
	private static final String TAG = "phoneService";
	/**
	 * Assigned in onCreate; the static msgHandler reads and writes login status through it.
	 */
	private static SharedPreferences sharedPrefs;
	/**
	 * Assigned in onCreate and used by shock() for each incoming message or missed call.
	 */
	private static Vibrator vibrator;
	/**
	 * Both wrappers are static and final, so every service instance shares the same two objects
	 * for the life of the process.
	 */
	private final static PhoneProc phoneProc = new PhoneProc();
    private final static MsgProc itfProc = new MsgProc();	
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     */
    private static Handler msgHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		String result = (String)msg.obj;
    		if (result != null) {
    			try {
    				JSONObject ret = new JSONObject(result);
    				// Part 0 of the JSON is the header, and its MsgName picks the branch. Any
    				// other name is ignored.
    				JSONObject header = Common.AnalyseJson(ret, 0);
    				String msgName = header.getString("MsgName");
    				if ("RecvMessage".equals(msgName)) {
    					// The whole message is queued as text, so whoever reads
    					// Constants.JsonQueue gets the full JSON.
    					Constants.JsonQueue.offer(ret.toString());
    					//收到短消息抖动手机
    					shock();
    				}
    				else if ("NotifMissedCall".equals(msgName)) {
    					Constants.JsonQueue.offer(ret.toString());
    					//收到未接来电抖动手机
    					shock();
    				} else if ("LoginResult".equals(msgName)) {
    					JSONObject loginResult = Common.AnalyseJson(ret, 0);
    					JSONObject body = Common.AnalyseJson(ret, 1);
    					// A Result above zero means success: status 2 is saved, the connect string
    					// and service ID go into Constants, and the keep-alive is set with an
    					// interval of 5 before the call object is destroyed. Zero or less saves
    					// status 0.
    					int result_ = loginResult.getInt("Result");
    					if (result_ > 0) {
    						Common.setLoginStatus(sharedPrefs.edit(), 2);
    						Constants.connectStr = body.getString("ConnectStr");
    						Constants.serviceId = body.getInt("ServiceId");
    						Constants.phoneService.setItfLiveInfo(Constants.serviceId, Constants.connectStr, 5);
    						Constants.phoneService.destroyPhoneObject();
    					} else {
    						Common.setLoginStatus(sharedPrefs.edit(), 0);
    					}    				
    				} else if ("DownloadShareInfo".equals(msgName)) {
    					DownloadShareInfoUtil.dealWithDownloadShareInfo(ret);
    				}
    			}
    			catch (JSONException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
	};
	
	private static void shock()
	{
		//手机震动提醒
		vibrator.vibrate(new long[]{0, 500, 100, 500}, -1);
	}
	
	/**
	 * Default target for message-channel traffic that has no registered reply messenger;
	 * setClientItfMessenger replaces it.
	 */
	Messenger clientItfMsger = new Messenger(msgHandler);
	Messenger clientPhoneMsger = null;
	/**
	 * Reply messengers keyed by message serial. An entry is removed when its reply arrives or its
	 * send is cancelled.
	 */
	SparseArray<Messenger> itfMsgReplys = new SparseArray<Messenger>();

	@Override
	public IBinder onBind(Intent arg0) {
		return this.binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
    	Log.d(TAG, "service onCreate");
    	sharedPrefs = this.getSharedPreferences("SETTING_PREFERENCE", MODE_PRIVATE);
    	vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
        super.onCreate();
    }	
	
	@Override
	public void onDestroy() {
		if (PhoneService.phoneProc != null)
			phoneProc.destroyPhoneObject();
		if (itfProc != null)
			itfProc.destroyMsgObject();
		itfMsgReplys.clear();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public class MyBinder extends Binder
    {
		public PhoneService getService(){
            return PhoneService.this;
        }
    }

	private final IBinder binder = new MyBinder();
	
	private final Handler phoneHandler = new Handler()
    {
		public void handleMessage(Message msg)
        {
			// Only the phone event code (msg.what) is passed on, as arg1 of a MSG_WHAT_PHONE
			// message. Events are dropped while no client messenger is set.
			Message msgNew = Message.obtain(null, MsgProc.MSG_WHAT_PHONE, msg.what, 0);
            if (clientPhoneMsger != null)
				try
				{
					clientPhoneMsger.send(msgNew);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
        }
    };
	
	private final Handler itfHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			if (msg.what == MsgProc.MSG_WHAT_ITF)
			{
				Messenger rtn = null;
				// arg1 of zero with a positive serial in arg2 marks a reply. The registered
				// messenger receives it once and is then forgotten. Example: itfSend with serial 7
				// stores a messenger, a reply with arg1 0 and arg2 7 goes to it and removes key 7,
				// and a second reply for 7 goes to the default messenger.
				if (msg.arg1 == 0 && msg.arg2 > 0)
				{
					rtn = itfMsgReplys.get(msg.arg2);
					if (rtn != null)
						itfMsgReplys.delete(msg.arg2);
				}
				if (rtn == null)
					rtn = clientItfMsger;
				if (rtn != null)
				{
					Message msgNew = Message.obtain(null, msg.what, msg.arg1, msg.arg2);
					// A new Message is built because the looper recycles the incoming one once
					// handleMessage returns; obj is expected to be a String.
					msgNew.obj = new String((String)msg.obj);
					// Each routed message is also appended, with a timestamp, to
					// LogActivity.logList.
					LogActivity.logList.add("接收消息："+Common.getSysDate("yyyy-MM-dd HH:mm:ss") + msg.obj);
					try
					{
						rtn.send(msgNew);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	public void setClientPhoneMessenger(Messenger msger)
	{
		this.clientPhoneMsger = msger;
	}
	
	public boolean isPhoneObjectExists()
	{
		return (phoneProc != null ? phoneProc.isPhoneObjectExists() : false);
	}
	
	public String encryptPasswd(String passwd)
	{
		return (phoneProc != null ? phoneProc.encryptPasswd(passwd) : null);
	}
	
	public int open(String userName, String authName, String encryptedPasswd, String serverIp, int serverPort)
	{
		// -1000 comes back only when phoneProc is missing. Otherwise phoneHandler is installed as
		// PhoneProc's static handler before open runs.
		int ret = -1000;
		if (phoneProc != null)
		{
			PhoneProc.msgHandler = this.phoneHandler;
			ret = phoneProc.open(userName, authName, encryptedPasswd, serverIp, serverPort);
		}
		return ret;
	}
	
	public void close(boolean sendClose)
	{
		phoneProc.close(sendClose);
	}
	
	public int dial(String callNo)
	{
		return phoneProc.dial(callNo);
	}
	
	public int answer()
	{
		return phoneProc.answer();
	}
	
	public int sendDTMF(char ch)
	{
		return phoneProc.sendDTMF(ch);
	}
	
	public void hangUp()
	{
		phoneProc.hangUp();
	}
	
	public int getPhoneState()
	{
		return phoneProc.getPhoneState();
	}
	
	public int getCallId()
	{
		return phoneProc.getCallId();
	}
	
	public String getRemoteUserName()
	{
		return phoneProc.getRemoteUserName();
	}
	
	public boolean getMute()
	{
		return phoneProc.getMute();
	}
	
	public void setMute(boolean mute)
	{
		phoneProc.setMute(mute);
	}
	
	public int getMediaPlayQuality()
	{
		return phoneProc.getMediaPlayQuality();
	}
	
	public void destroyPhoneObject()
	{
		if (phoneProc != null)
			phoneProc.destroyPhoneObject();
	}
	
	public void setClientItfMessenger(Messenger msger)
	{
		this.clientItfMsger = msger;
	}
	
	public void setItfServerIpPort(String serverIp, int servicePort, int livePort)
	{
		itfProc.setServerIpPort(serverIp, servicePort, livePort);
	}
	
	public void setItfLiveInfo(int serviceId, String connectStr, int intervalSeconds)
	{
		itfProc.setLiveInfo(serviceId, connectStr, intervalSeconds);
	}
	
	/**
	 * Error codes are offset by the stage that failed. A failing message thread returns its code
	 * minus 1000. A failing keep-alive thread returns its code minus 2000, after both threads are
	 * stopped; for example, a live-thread result of 0 gives -2000. Only on full success does
	 * itfHandler become MsgProc's handler.
	 */
	public int startItfThread()
	{
		int ret = itfProc.startMsgThread();
		if (ret > 0)
		{
			ret = itfProc.startLiveMsgThread();
			if (ret > 0)
				MsgProc.msgHandler = this.itfHandler;
			else
			{
				ret -= 2000;
				itfProc.stopThreads();
			}
		}
		else
			ret -= 1000;
		return ret;
	}
	
	public void stopItfThread()
	{
		itfProc.stopThreads();
	}
	
	public boolean isItfThreadInitialized()
	{
		return (itfProc != null ? itfProc.isMsgThreadInitialized() : false);
	}
	
	public boolean isItfLiveThreadInitialized()
	{
		return (itfProc != null ? itfProc.isLiveMsgThreadInitialized() : false);
	}
	
	public int getItfLiveState()
	{
		return itfProc.getLiveState();
	}
	
	public int itfSend(String msg, int msgSerial, Messenger replyMessenger)
	{
		// The messenger is stored before the send so the reply can be routed to it. Reusing a
		// serial overwrites the earlier messenger, and a null messenger leaves replies going to
		// the default.
		if (replyMessenger != null)
			itfMsgReplys.put(msgSerial, replyMessenger);
		LogActivity.logList.add("发送消息："+Common.getSysDate("yyyy-MM-dd HH:mm:ss") + msg);
		return itfProc.send(msg, msgSerial);
	}
	
	public int itfCancelSend(int msgSerial)
	{
		// The reply entry is dropped first, so even a reply that still arrives goes to the default
		// messenger.
		itfMsgReplys.delete(msgSerial);
		return itfProc.cancelSend(msgSerial);
	}
	
	public void setResendCount(int count)
	{
		itfProc.setResendCount(count);
	}
	
	public void setTimeoutPerSend(int seconds)
	{
		itfProc.setTimeoutPerSend(seconds);
	}
	
	public boolean isItfObjectExists()
	{
		return (itfProc != null ? itfProc.isMsgObjectExists() : false);
	}
	
	public void destroyItfObject()
	{
		if (itfProc != null)
			itfProc.destroyMsgObject();
	}
}
