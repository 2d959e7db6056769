// Stand-in for the native library libPhoneItf (PhoneProc's phone on the VoIP UDP port), as a Robolectric shadow.
package vvstubs;

import com.velberen.voipphone.PhoneProc;
import com.vv.common.Constants;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@Implements(value = PhoneProc.class, isInAndroidSdk = false)
public class ShadowPhoneProc {
	private static final int REGISTER_TIMEOUT_MS = 5000;

	private volatile boolean exists;
	private volatile DatagramSocket socket;
	private volatile Thread thread;
	private InetAddress server;
	private int port;
	private volatile int state;
	private volatile int callId;
	private volatile String remote;
	private volatile boolean mute;
	private volatile long registerDeadline;

	@Implementation
	protected boolean isPhoneObjectExists() {
		return exists;
	}

	@Implementation
	protected String encryptPasswd(String passwd) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(passwd.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected synchronized int open(String userName, String authName, String encryptedPasswd, String serverIp, int serverPort) {
		try {
			server = InetAddress.getByName(serverIp);
			port = serverPort;
			exists = true;
			if (socket == null) {
				socket = new DatagramSocket();
				socket.setSoTimeout(200);
				thread = new Thread(this::receiveLoop, "PhoneProc");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (Exception e) {
			return -1;
		}
		registerDeadline = System.currentTimeMillis() + REGISTER_TIMEOUT_MS;
		setState(1);
		return send("REGISTER", "User", userName, "Auth", authName, "Pwd", encryptedPasswd) ? 0 : -1;
	}

	@Implementation
	protected int dial(String number) {
		if (state != 3)
			return -1;
		remote = number;
		callId = 0;
		setState(Constants.PS_CALLING);
		return send("DIAL", "To", number) ? 0 : -1;
	}

	@Implementation
	protected int answer() {
		if (state != Constants.PS_INCOMING)
			return -1;
		setState(Constants.PS_IN_CALL);
		return send("ANSWER", "CallId", callId) ? 0 : -1;
	}

	@Implementation
	protected void hangUp() {
		if (state >= Constants.PS_CALLING) {
			send("HANGUP", "CallId", callId);
			setState(3);
		}
	}

	@Implementation
	protected int getPhoneState() {
		return state;
	}

	@Implementation
	protected String getRemoteUserName() {
		return remote;
	}

	@Implementation
	protected void close(boolean sendClose) {
		if (sendClose && state >= Constants.PS_CALLING)
			send("HANGUP", "CallId", callId);
		stop();
		if (state != 0)
			setState(2);
	}

	@Implementation
	protected void destroyPhoneObject() {
		stop();
		exists = false;
		if (state != 0)
			setState(0);
	}

	@Implementation
	protected int getMediaPlayQuality() {
		return 100;
	}

	@Implementation
	protected void setMute(boolean bMute) {
		mute = bMute;
	}

	@Implementation
	protected boolean getMute() {
		return mute;
	}

	@Implementation
	protected int getCallId() {
		return callId;
	}

	@Implementation
	protected int sendDTMF(char key) {
		return state == Constants.PS_IN_CALL && send("DTMF", "CallId", callId, "Key", String.valueOf(key)) ? 0 : -1;
	}

	private void setState(int s) {
		if (state != s) {
			state = s;
			PhoneProc.jniMsgCallback(s);
		}
	}

	private synchronized void stop() {
		Thread t = thread;
		thread = null;
		if (socket != null)
			socket.close();
		socket = null;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** One JSON object a datagram: {"Op":op} plus the given name, value pairs. */
	private boolean send(String op, Object... fields) {
		DatagramSocket s = socket;
		if (s == null)
			return false;
		try {
			JSONObject o = new JSONObject().put("Op", op);
			for (int i = 0; i < fields.length; i += 2)
				o.put((String) fields[i], fields[i + 1]);
			byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, server, port));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void receiveLoop() {
		Thread me = Thread.currentThread();
		byte[] buf = new byte[8192];
		while (thread == me) {
			DatagramSocket s = socket;
			if (s == null)
				break;
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				handle(new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)));
			} catch (SocketTimeoutException e) {
				if (state == 1 && System.currentTimeMillis() > registerDeadline)
					setState(2);
			} catch (Exception e) {
				if (thread != me)
					break;
			}
		}
	}

	private void handle(JSONObject o) {
		String op = o.optString("Op");
		int id = o.optInt("CallId", callId);
		if ("REGISTERED".equals(op)) {
			if (state <= 2)
				setState(3);
		} else if ("REJECTED".equals(op)) {
			setState(2);
		} else if ("RINGING".equals(op)) {
			if (state == Constants.PS_CALLING)
				callId = id;
		} else if ("INCOMING".equals(op)) {
			if (state == 3) {
				callId = id;
				remote = o.optString("From");
				setState(Constants.PS_INCOMING);
			} else
				send("HANGUP", "CallId", id);
		} else if ("CONNECTED".equals(op)) {
			if (state == Constants.PS_CALLING && (callId == 0 || callId == id)) {
				callId = id;
				setState(Constants.PS_IN_CALL);
			}
		} else if ("ENDED".equals(op)) {
			if (state >= Constants.PS_CALLING && (callId == 0 || callId == id))
				setState(3);
		}
	}
}
