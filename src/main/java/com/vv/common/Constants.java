/*
 * Process-wide static state shared by the service, the link and the screens. It holds the server
 * address and ports, the session data from login, the handler of the screen in front, the queue of
 * pushed events and the online state of numbers.
 */
package com.vv.common;

import android.os.Handler;

import com.velberen.vvipphone.service.PhoneService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Constants {
	// 消息串号，Common.getSerial 每次加一
	public static int serial = 0;
	public static String MAC;
	// 接口服务器地址与端口
	public static String ITFE;
	public static int SOCKET_MSG_PORT = 45678;
	public static int SOCKET_HEARTBEAT_PORT = 45679;
	public static PhoneService phoneService;
	// 登录成功后服务器分配
	public static int serviceId;
	/**
	 * Set together with serviceId by MyActivity.dealWithLoginResult from the login reply's detail;
	 * each new login replaces it.
	 */
	public static String connectStr;
	// 前台 MyActivity 的 handler
	public static Handler msgHandler;
	// 收到的短消息和未接来电，MainActivity 的轮询线程取出
	public static ConcurrentLinkedQueue<String> JsonQueue = new ConcurrentLinkedQueue<String>();
	// 已处理过的消息串号
	public static ArrayList<Integer> serialList = new ArrayList<Integer>();
	// 号码(不带+86) -> 1 在线 / 0 离线
	public static HashMap<String, Integer> numberStatus = new HashMap<String, Integer>();

	// getPhoneState 的电话状态
	public static final int PS_CALLING = 4;	// 呼出，未接通
	public static final int PS_IN_CALL = 5;	// 通话中
	public static final int PS_INCOMING = 6;	// 来电振铃
}
