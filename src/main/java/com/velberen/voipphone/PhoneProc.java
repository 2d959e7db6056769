/*
 * Java binding to the native "PhoneItf" library, which covers login, dialing, answering, hang-up,
 * call state, audio output, mute, DTMF and password encryption. Phone events come back through the
 * static jniMsgCallback, which forwards only an event type as the what code of a Message. That
 * Message goes to the shared msgHandler, and the receiver reads any details by calling the
 * getters, such as getPhoneState.
 */
package com.velberen.voipphone;

import android.os.Handler;
import android.os.Message;

public class PhoneProc
{
	static
	{
		System.loadLibrary("PhoneItf");
	}

	public PhoneProc()
	{
	}
	
	/**
	 * Static and shared by all instances; an event is dropped while no handler is set.
	 */
	public static Handler msgHandler = null;
	public static void jniMsgCallback(int iType)
	{
		Message msg = Message.obtain();
		// The event type itself becomes the what code, and obj and arg1 carry nothing, so the
		// handler must switch on what.
		msg.what = iType;
		msg.obj = null;
		msg.arg1 = 0;
		if (null != msgHandler)
			msgHandler.sendMessage(msg);
	}
	
	// 是否存在
	public native boolean isPhoneObjectExists();
	// 登录
	public native int open(String strUserName, String strAuthName, String strEncryptedPasswd, String strServerIp, int iServerPort);
	// 去电
	public native int dial(String strNum);	
	// 接听
	public native int answer();
	// 挂断
	public native void hangUp();
	// 获取呼叫状态
	public native int getPhoneState();
	// 获取远方用户姓名
	public native String getRemoteUserName();
	// 关闭电话
	public native void close(boolean bOnLine);
	// 销毁
	public native void destroyPhoneObject();
	
	//获取播放质量
	public native int getMediaPlayQuality();
	//设置扬声器单元类型
	public native void setPlaybackUnitType(int nUnitType);
	//取得扬声器单元类型
	public native int getPlaybackUnitType();

	//设置静音
	public native void setMute(boolean bMute);
	//获取静音
	public native boolean getMute();
	//获取通话ID
	public native int getCallId();
	//获取DID号
	public native int getDID();
	//加密字符串
	public native String encryptPasswd(String passwd);
	//发送DTMF信号
	public native int sendDTMF(char cKey);
	//自检
	public native int test();
}
