/*
 * Plays a second client over two loopback UDP sockets. Requests go to the message port, and each
 * reply is matched back to its request by serial. Pushes from the server are acknowledged at once
 * and queued. One daemon thread per socket files incoming datagrams into three lists. Callers
 * block in take on this Peer's monitor until add notifies them. The message thread also sends the
 * live packet whenever one is due. Call login before relying on the session fields; close logs out
 * and closes both sockets, which ends both threads.
 */
package com.velberen.vvipphone;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A second user playing the protocol over UDP against the back end: one socket for the message and live ports
 * (pushes are queued and acknowledged, a live packet every 5 s once logged in), one for the VoIP port.
 */
public class Peer implements Closeable {
	public final String number, password;
	/** Session fields once logged in; the VoIP call id of the last RINGING or INCOMING. */
	public volatile String connectStr;
	public volatile int serviceId, callId;
	/**
	 * Indexed as 0 message, 1 live, 2 VoIP; this class reads no other entry.
	 */
	private final int[] ports;
	private final InetAddress host = InetAddress.getLoopbackAddress();
	/**
	 * Separate sockets give VoIP and message traffic their own receive threads, so their datagrams
	 * never mix in one queue.
	 */
	private final DatagramSocket sock = new DatagramSocket(), voip = new DatagramSocket();
	/**
	 * Only add and take touch these lists, and both are synchronized on this Peer.
	 */
	private final List<JSONObject> replies = new ArrayList<>(), pushes = new ArrayList<>(), voipIn = new ArrayList<>();
	/**
	 * Pre-incremented, so the first request carries Serial 1001; acknowledgements reuse the push's
	 * serial and live packets use 0.
	 */
	private int serial = 1000;
	/**
	 * Starts at zero, so the first live packet goes out as soon as a session exists; only the
	 * message thread reads or writes it.
	 */
	private long liveDue;

	/** ports: message, live, VoIP (as VVServer.ports() gives them). */
	public Peer(String number, String password, int[] ports) throws Exception {
		this.number = number;
		this.password = password;
		this.ports = ports;
		// The 200 ms timeout wakes the receive loop regularly, so it can send due live packets and
		// notice a closed socket.
		sock.setSoTimeout(200);
		voip.setSoTimeout(200);
		// The threads start here and use number for their names, which is why the fields are
		// assigned above.
		daemon(sock, false);
		daemon(voip, true);
	}

	/** Sends msgName with detail (plus ConnectStr/ServiceId when logged in) and returns the reply, within 10 s. */
	public JSONObject request(String msgName, JSONObject detail) throws Exception {
		int s;
		synchronized (this) {
			// Several threads may call request at once, so the counter is bumped under the lock
			// and every reply finds its own serial.
			s = ++serial;
		}
		// Re-parsing the text copies detail, so adding the session fields never changes the
		// caller's object.
		JSONObject d = new JSONObject(detail.toString());
		if (connectStr != null) {
			d.put("ConnectStr", connectStr).put("ServiceId", serviceId);
		}
		send(sock, obj("Common", obj("MsgName", msgName, "Serial", s), "Detail", d), ports[0]);
		// Replies carrying other serials stay queued for their own callers; only this serial is
		// removed.
		JSONObject r = take(replies, m -> m.optJSONObject("Common").optInt("Serial") == s, 10000);
		if (r == null) {
			throw new AssertionError("no reply to " + msgName + " for " + number);
		}
		return r;
	}

	/** Logs in with this peer's own MacAddr; returns the Result and keeps the session on success. */
	public int login(boolean force) throws Exception {
		// The MacAddr "peer" + number gives each peer its own device identity; the password
		// travels as its MD5 hex.
		JSONObject r = request("Login", obj("ClientType", 1, "ForceLogin", force ? 1 : 0, "MacAddr", "peer" + number,
				"MobileNumber", number, "LoginPwd", md5(password), "Version", "9.9"));
		// Any Result above 0 counts as success; storing the session makes later requests carry it
		// and starts the live packets.
		if (result(r) > 0) {
			JSONObject d = r.getJSONObject("Detail");
			serviceId = d.getInt("ServiceId");
			connectStr = d.getString("ConnectStr");
		}
		return result(r);
	}

	/** Sends a text message to a number; returns the server's Result. */
	public int sendMessage(String to, String text) throws Exception {
		// SendTime is the local time in the pattern yyyyMMdd HH:mm:ss.
		return result(request("SendMessage", obj("MTMobileNumber", to, "MOMobileNumber", number, "Content", text,
				"MsgType", "SMT_NORMAL", "SMSType", "SMT_IP", "SendTime", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()))));
	}

	/** The next push named msgName (already acknowledged), or null after ms. */
	public JSONObject awaitPush(String msgName, long ms) throws InterruptedException {
		// The daemon acknowledged the push when it arrived, so a push nobody awaits still leaves
		// the server answered.
		return take(pushes, m -> msgName.equals(m.optJSONObject("Common").optString("MsgName")), ms);
	}

	/** Registers with the VoIP port as the app's phone does; true when REGISTERED. */
	public boolean voipRegister() throws Exception {
		// User and Auth are both "+86" + number, so 13800000001 becomes "+8613800000001". The wait
		// also ends on REJECTED, so a refusal returns false at once instead of after 10 s.
		send(voip, obj("Op", "REGISTER", "User", "+86" + number, "Auth", "+86" + number, "Pwd", md5(password)), ports[2]);
		JSONObject r = take(voipIn, m -> m.optString("Op").equals("REGISTERED") || m.optString("Op").equals("REJECTED"), 10000);
		return r != null && r.optString("Op").equals("REGISTERED");
	}

	/** Dials as given: "10001" + a VV number is a free call, anything else goes to the telephone network's stand-in. */
	public void dial(String to) throws Exception {
		// Sends only; RINGING, CONNECTED and the rest arrive on the VoIP queue for awaitVoip.
		send(voip, obj("Op", "DIAL", "To", to), ports[2]);
	}

	public void answer() throws Exception {
		// Uses the last callId the VoIP thread stored, which is 0 if no call has been seen.
		send(voip, obj("Op", "ANSWER", "CallId", callId), ports[2]);
	}

	public void hangup() throws Exception {
		send(voip, obj("Op", "HANGUP", "CallId", callId), ports[2]);
	}

	/** The next VoIP message with this Op (RINGING, INCOMING, CONNECTED, ENDED ...), or null after ms. */
	public JSONObject awaitVoip(String op, long ms) throws InterruptedException {
		return take(voipIn, m -> op.equals(m.optString("Op")), ms);
	}

	/** Logs out when logged in and closes both sockets. */
	@Override
	public void close() {
		try {
			// Logout runs before the sockets close, because its reply must arrive on the message
			// socket.
			if (connectStr != null) {
				request("Logout", new JSONObject());
			}
		} catch (Exception e) {
			// the back end is gone: nothing to log out of
		}
		// Clearing the session stops live packets; closing the sockets makes both receive loops
		// end.
		connectStr = null;
		sock.close();
		voip.close();
	}

	public static int result(JSONObject reply) {
		// A reply without Result gives 0, which login treats as failure.
		return reply.optJSONObject("Common").optInt("Result");
	}

	/**
	 * Takes alternating String keys and values, so obj("Op", "DIAL", "To", "x") gives
	 * {"Op":"DIAL","To":"x"}. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	public static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/**
	 * Gives 32 lowercase hex digits; %02x prints a negative byte as two digits, so -1 becomes
	 * "ff".
	 */
	public static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private void send(DatagramSocket s, JSONObject o, int port) throws Exception {
		// Each JSON message travels whole in a single UTF-8 datagram.
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		s.send(new DatagramPacket(b, b.length, host, port));
	}

	/**
	 * Scans oldest first and removes the first match. wait releases the monitor so add can
	 * deliver, and left is recomputed from the deadline after each wake-up. With ms at 0 or below,
	 * the loop never runs and null comes back even if a match is queued.
	 */
	private synchronized JSONObject take(List<JSONObject> list, Predicate<JSONObject> p, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			for (Iterator<JSONObject> it = list.iterator(); it.hasNext();) {
				JSONObject m = it.next();
				if (p.test(m)) {
					it.remove();
					return m;
				}
			}
			wait(left);
		}
		return null;
	}

	private void daemon(DatagramSocket s, boolean isVoip) {
		Thread t = new Thread(() -> {
			// 65536 bytes covers any UDP payload; the buffer is reused because each packet becomes
			// a String before the next receive.
			byte[] buf = new byte[65536];
			while (!s.isClosed()) {
				try {
					if (!isVoip) {
						// Runs before every receive, so with the 200 ms timeout the due time is
						// checked at least that often.
						live();
					}
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					JSONObject m = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
					if (isVoip) {
						// INCOMING carries From. callId is stored before the message is queued, so
						// a caller awaiting it can answer or hang up at once.
						if (m.has("From") || "RINGING".equals(m.optString("Op"))) {
							callId = m.optInt("CallId");
						}
						add(voipIn, m);
						continue;
					}
					JSONObject c = m.getJSONObject("Common");
					// A name ending in Result is a reply; anything else is a push, which is
					// acknowledged with its own serial and Result 1 before it is queued.
					if (c.getString("MsgName").endsWith("Result")) {
						add(replies, m);
					} else {
						send(sock, obj("Common", obj("MsgName", c.getString("MsgName") + "Result", "Serial", c.getInt("Serial"), "Result", 1),
								"Detail", new JSONObject()), ports[0]);
						add(pushes, m);
					}
				} catch (SocketTimeoutException e) {
					// time for the live packet
				} catch (Exception e) {
					// Errors after close are expected and stay quiet; others, such as text that is
					// not JSON, are printed and the loop goes on.
					if (!s.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		}, "Peer " + number);
		// A daemon thread, so a Peer left open never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private synchronized void add(List<JSONObject> list, JSONObject m) {
		list.add(m);
		// notifyAll wakes every waiting take, and each one checks its own predicate again.
		notifyAll();
	}

	private void live() throws Exception {
		// The first packet goes out once connectStr is set, then one every 5 s, to the live port
		// with Serial 0.
		if (connectStr != null && System.currentTimeMillis() >= liveDue) {
			liveDue = System.currentTimeMillis() + 5000;
			send(sock, obj("Common", obj("MsgName", "Live", "Serial", 0), "Detail", obj("ServiceId", serviceId, "ConnectStr", connectStr)), ports[1]);
		}
	}
}
