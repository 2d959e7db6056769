/*
 * Java binding to the native "MsgItf" library, loaded once when the class is first used. Its
 * native methods set the server address, send parameters and heartbeat data, start or stop the
 * message and heartbeat threads, and send or cancel messages by send id. jniMsgCallback packs a
 * string, a send id and an extra value into an Android Message, which it posts to the shared
 * static msgHandler.
 */
package com.velberen.voipphone;

import android.os.Handler;
import android.os.Message;

public class MsgProc
{
	public static final int MSG_WHAT_PHONE = 1;
	public static final int MSG_WHAT_ITF = 2;
	/**
	 * Shared by every instance and by jniMsgCallback; while it is null, callback results are built
	 * but not delivered.
	 */
	public static Handler msgHandler = null;

	static
	{
		// Runs at class initialization, so the library is bound before any native method here can
		// be called; a missing library fails with UnsatisfiedLinkError.
		System.loadLibrary("MsgItf");
	}

	public MsgProc()
	{
	}
	public static void jniMsgCallback(String strMsg, int iSendId, int iExMsg)
	{
		Message msg = Message.obtain();
		// The fixed what value of 2 lets the receiving handler tell these results apart; arg1
		// carries the send id given to send, so a reply can be matched to its request.
		msg.what = MSG_WHAT_ITF;
		msg.obj = strMsg;
		msg.arg1 = iSendId;
		msg.arg2 = iExMsg;
		if (null != msgHandler)
			msgHandler.sendMessage(msg);
	}

	// 消息对象是否存在
	public native boolean isMsgObjectExists();
	// 设置服务器IP端口消息对象
	public native void setServerIpPort(String strIP, int iPort, int iLivePort);
	// 设置发送参数
	public native void setTimeoutPerSend(int iTimeoutMS);
	// 设置发送参数
	public native void setResendCount(int iCount);
	// 启动消息线程
	public native int startMsgThread();
	// 启动心跳线程
	public native int startLiveMsgThread();
	// 获取心跳线程状态
	public native int getLiveState();
	// 设置心跳信息
	public native void setLiveInfo(int iServiceId, String strConnectStr, int iIntervalSeconds);
	// 状态
	public native boolean isLiveMsgThreadInitialized();
	// 状态
	public native boolean isMsgThreadInitialized();
	// 发送消息
	public native int send(String strMsg, int iSendId);
	// 取消发送
	public native int cancelSend(int iSendId);
	// 销毁消息对象
	public native void destroyMsgObject();
	// 停止线程
	public native void stopThreads();
}
