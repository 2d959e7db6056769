// Stand-in for the native library libMsgItf (MsgProc's message link over UDP), as a Robolectric shadow.
package vvstubs;

import com.velberen.voipphone.MsgProc;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(value = MsgProc.class, isInAndroidSdk = false)
public class ShadowMsgProc {
	/** A message waiting for its reply: text, sends made, time of the next resend or give-up. */
	private static class Pending {
		String text; int sends; long due;
	}

	private boolean exists;
	private InetAddress server;
	private int msgPort, livePort;
	private int timeoutMs = 3000, resendCount = 2;
	private volatile DatagramSocket socket;
	private volatile Thread msgThread, liveThread;
	private final Map<Integer, Pending> pending = new LinkedHashMap<Integer, Pending>();
	private volatile String liveText;
	private volatile int liveIntervalMs;
	private volatile long liveDue;
	private volatile int liveState;

	@Implementation
	protected boolean isMsgObjectExists() {
		return exists;
	}

	@Implementation
	protected synchronized void setServerIpPort(String ip, int msgPort, int livePort) {
		exists = true;
		this.msgPort = msgPort;
		this.livePort = livePort;
		try {
			server = ip == null || ip.isEmpty() ? null : InetAddress.getByName(ip);
		} catch (Exception e) {
			server = null;
		}
	}

	@Implementation
	protected void setTimeoutPerSend(int seconds) {
		timeoutMs = seconds * 1000;
	}

	@Implementation
	protected void setResendCount(int count) {
		resendCount = count;
	}

	@Implementation
	protected synchronized int startMsgThread() {
		if (!exists || server == null)
			return -1;
		if (msgThread == null) {
			try {
				openSocket();
			} catch (Exception e) {
				return -2;
			}
			msgThread = daemon("MsgProc-msg", this::receiveLoop);
			msgThread.start();
		}
		return 1;
	}

	@Implementation
	protected synchronized int startLiveMsgThread() {
		if (!exists || server == null)
			return -1;
		if (liveThread == null) {
			try {
				openSocket();
			} catch (Exception e) {
				return -2;
			}
			liveThread = daemon("MsgProc-live", this::liveLoop);
			liveThread.start();
		}
		return 1;
	}

	@Implementation
	protected int getLiveState() {
		return liveThread != null ? liveState : 0;
	}

	@Implementation
	protected void setLiveInfo(int serviceId, String connectStr, int intervalSeconds) {
		try {
			JSONObject common = new JSONObject().put("MsgName", "Live").put("Serial", 0);
			JSONObject detail = new JSONObject().put("ServiceId", serviceId).put("ConnectStr", connectStr);
			liveIntervalMs = Math.max(1, intervalSeconds) * 1000;
			liveText = new JSONObject().put("Common", common).put("Detail", detail).toString();
			liveDue = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected boolean isLiveMsgThreadInitialized() {
		return liveThread != null;
	}

	@Implementation
	protected boolean isMsgThreadInitialized() {
		return msgThread != null;
	}

	@Implementation
	protected int send(String json, int serial) {
		DatagramSocket s = socket;
		if (s == null || msgThread == null)
			return -1;
		boolean ack = name(json).endsWith("Result");
		if (!ack) {
			Pending p = new Pending();
			p.text = json;
			p.sends = 1;
			p.due = System.currentTimeMillis() + timeoutMs;
			synchronized (pending) {
				pending.put(serial, p);
			}
		}
		return datagram(s, json, msgPort) ? serial : -1;
	}

	@Implementation
	protected int cancelSend(int serial) {
		synchronized (pending) {
			return pending.remove(serial) != null ? 0 : -1;
		}
	}

	@Implementation
	protected void destroyMsgObject() {
		stopThreads();
		synchronized (this) {
			exists = false;
			server = null;
			liveText = null;
			if (socket != null)
				socket.close();
			socket = null;
		}
		synchronized (pending) {
			pending.clear();
		}
	}

	@Implementation
	protected void stopThreads() {
		Thread m, l;
		synchronized (this) {
			m = msgThread;
			l = liveThread;
			msgThread = null;
			liveThread = null;
		}
		for (Thread t : new Thread[] { m, l }) {
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private void openSocket() throws Exception {
		if (socket == null) {
			socket = new DatagramSocket();
			socket.setSoTimeout(100);
		}
	}

	private static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private boolean datagram(DatagramSocket s, String text, int port) {
		try {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, server, port));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String name(String json) {
		return header(json).optString("MsgName", "");
	}

	private static JSONObject header(String json) {
		try {
			JSONObject h = new JSONObject(json).optJSONObject("Common");
			return h != null ? h : new JSONObject();
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** Receives replies and pushes, resends what is still awaited and gives up after the last resend. */
	private void receiveLoop() {
		Thread me = Thread.currentThread();
		byte[] buf = new byte[65536];
		while (msgThread == me) {
			DatagramSocket s = socket;
			if (s == null)
				break;
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				JSONObject h = header(text);
				if (h.optString("MsgName", "").endsWith("Result")) {
					int serial = h.optInt("Serial", 0);
					Pending awaited;
					synchronized (pending) {
						awaited = pending.remove(serial);
					}
					if (awaited != null)
						MsgProc.jniMsgCallback(text, 0, serial);
				} else if (h.has("MsgName"))
					MsgProc.jniMsgCallback(text, 0, 0);
			} catch (SocketTimeoutException e) {
				// time to look at the resends
			} catch (Exception e) {
				if (msgThread != me)
					break;
			}
			checkResends(s);
		}
	}

	private void checkResends(DatagramSocket s) {
		long now = System.currentTimeMillis();
		ArrayList<Object[]> given = new ArrayList<Object[]>();
		ArrayList<String> again = new ArrayList<String>();
		synchronized (pending) {
			for (Iterator<Map.Entry<Integer, Pending>> it = pending.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Integer, Pending> e = it.next();
				Pending p = e.getValue();
				if (p.due > now)
					continue;
				if (p.sends > resendCount) {
					it.remove();
					given.add(new Object[] { p.text, e.getKey() });
				} else {
					p.sends++;
					p.due = now + timeoutMs;
					again.add(p.text);
				}
			}
		}
		for (String text : again)
			datagram(s, text, msgPort);
		for (Object[] g : given)
			MsgProc.jniMsgCallback((String) g[0], (Integer) g[1], -1);
	}

	/** Sends the live packet every interval once setLiveInfo has given it. */
	private void liveLoop() {
		Thread me = Thread.currentThread();
		while (liveThread == me) {
			String text = liveText;
			DatagramSocket s = socket;
			if (text != null && s != null && System.currentTimeMillis() >= liveDue) {
				liveState = datagram(s, text, livePort) ? 1 : 0;
				liveDue = System.currentTimeMillis() + liveIntervalMs;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
