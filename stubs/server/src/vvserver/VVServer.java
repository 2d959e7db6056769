// Back-end stand-in: the VV message, live, VoIP and web servers in one program, all state in memory.
package vvserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Run: java vvserver.VVServer [--host 127.0.0.1] [--msg 45678] [--live 45679] [--voip 45680] [--web 8080] [--min-version 1.0] [--latest-version 1.1].
 * In tests: new VVServer().start(0, 0, 0, 0) binds free ports and returns them; stop() ends it.
 * Every handler runs under the lock of this object.
 */
public class VVServer {
	static final long LIVE_MS = 15000, CODE_MS = 10 * 60000, HOUR_MS = 3600000, RESEND_MS = 3000;
	static final int START_BALANCE = 500, SMS_PER_HOUR = 5, FIXED_ADDR_TRIES = 10;
	/** The customer-service account: messages to it are kept like those to any user who is offline. */
	static final String CUSTOMER_SERVICE = "16600000000";
	static final List<String> SESSION_MSGS = Arrays.asList("Logout", "IsVVNumber", "QueryNumberStatus",
			"SendMessage", "UpdateLoginPasswd", "UploadShareInfo");

	static class Account {
		final String number;
		String pwd;
		int balance = START_BALANCE;
		final List<String> shares = new ArrayList<>();
		Account(String number, String pwd) { this.number = number; this.pwd = pwd; }
	}
	static class Session {
		String user, connectStr, mac;
		int serviceId;
		long live;
		InetSocketAddress addr;
	}
	static class Auth {
		final String number, code;
		final long time;
		Auth(String number, String code, long time) { this.number = number; this.code = code; this.time = time; }
	}
	/** A push resent until its "...Result" with the same Serial arrives: to a user's session, or to a fixed address. */
	static class Pending {
		int serial, tries;
		String name, user, text;
		InetSocketAddress to;
		long sent;
	}

	final String host;
	String minVersion = "1.0", latestVersion;
	int shareId = 1, addValueId = 1, commentId = 1;
	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<Integer, Auth> auths = new HashMap<>();
	final Map<String, List<Long>> smsTimes = new HashMap<>();
	final Map<String, String> lastSms = new HashMap<>();
	final List<Pending> pending = new ArrayList<>();
	final Map<String, Object[]> recent = new HashMap<>();
	final Random rnd = new SecureRandom();
	int seq = 100000;
	DatagramSocket msgSock, liveSock;
	ScheduledExecutorService timer;
	VoipServer voip;
	WebServer web;

	public VVServer() { this("127.0.0.1"); }
	public VVServer(String host) { this.host = host; }

	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i], args[i + 1]);
		VVServer s = new VVServer(o.getOrDefault("--host", "127.0.0.1"));
		s.setMinVersion(o.getOrDefault("--min-version", "1.0"));
		s.setLatestVersion(o.get("--latest-version"));
		int[] p = s.start(Integer.parseInt(o.getOrDefault("--msg", "45678")), Integer.parseInt(o.getOrDefault("--live", "45679")),
				Integer.parseInt(o.getOrDefault("--voip", "45680")), Integer.parseInt(o.getOrDefault("--web", "8080")));
		System.out.println("VV back end on " + s.host + ": message " + p[0] + ", live " + p[1] + ", VoIP " + p[2] + ", web " + p[3]
				+ ", minimum version " + s.minVersion);
	}

	/** Binds the four ports (0 = a free one) and returns the bound ones: message, live, VoIP, web. */
	public int[] start(int msgPort, int livePort, int voipPort, int webPort) throws IOException {
		InetAddress a = InetAddress.getByName(host);
		accounts.put(CUSTOMER_SERVICE, new Account(CUSTOMER_SERVICE, md5(digits(16))));
		msgSock = new DatagramSocket(msgPort, a);
		liveSock = new DatagramSocket(livePort, a);
		timer = Executors.newSingleThreadScheduledExecutor();
		voip = new VoipServer(this, new DatagramSocket(voipPort, a));
		web = new WebServer(this, new InetSocketAddress(a, webPort));
		receive(msgSock, "vv-msg");
		receive(liveSock, "vv-live");
		receive(voip.sock, "vv-voip");
		timer.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
		return ports();
	}

	public int[] ports() {
		return new int[] {msgSock.getLocalPort(), liveSock.getLocalPort(), voip.sock.getLocalPort(), web.port()};
	}

	public void stop() {
		timer.shutdownNow();
		msgSock.close();
		liveSock.close();
		voip.sock.close();
		web.stop();
	}

	public synchronized void setMinVersion(String v) { minVersion = v; }

	/** A client below this version (null: none) is told NeedUpdate 1 at login. */
	public synchronized void setLatestVersion(String v) { latestVersion = v; }

	/** Sets an account's balance in fen, as the operator's console would. */
	public synchronized void setBalance(String number, int fen) { accounts.get(norm(number)).balance = fen; }

	/** The code or new password of the last SMS sent to a number (as printed on the console), or null. */
	public synchronized String lastSms(String number) { return lastSms.get(norm(number)); }

	private void receive(DatagramSocket s, String name) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[65536];
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (IOException e) {
					break;
				}
				InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
				String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
				try {
					synchronized (this) {
						if (s == msgSock)
							onMessage(text, from);
						else if (s == liveSock)
							onLive(text, from);
						else
							voip.onPacket(new JSONObject(text), from);
					}
				} catch (Exception e) {
					System.out.println("bad packet from " + from + ": " + e);
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	static void send(DatagramSocket s, String text, InetSocketAddress to) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		try {
			s.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			System.out.println("send to " + to + " failed: " + e);
		}
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static String msg(String name, int serial, Integer result, JSONObject detail) {
		JSONObject common = obj("MsgName", name, "Serial", serial);
		if (result != null)
			put(common, "Result", result);
		return obj("Common", common, "Detail", detail).toString();
	}

	static void put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A number without the "+86" the client may put in front. */
	static String norm(String n) {
		return n != null && n.startsWith("+86") ? n.substring(3) : n;
	}

	static boolean validNumber(String n) {
		return n != null && n.matches("1\\d{10}");
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date(ms));
	}

	static int compareVersion(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p < q ? -1 : 1;
		}
		return 0;
	}

	String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(rnd.nextInt(10));
		return sb.toString();
	}

	boolean online(String user) {
		Session s = sessions.get(user);
		return s != null && System.currentTimeMillis() - s.live < LIVE_MS;
	}

	String webBase() {
		return host + ":" + web.port();
	}

	// ---- message port ----

	void onMessage(String text, InetSocketAddress from) throws JSONException {
		JSONObject req = new JSONObject(text), c = req.getJSONObject("Common");
		JSONObject d = req.optJSONObject("Detail") != null ? req.getJSONObject("Detail") : new JSONObject();
		String name = c.getString("MsgName");
		int serial = c.optInt("Serial");
		if (name.endsWith("Result")) {
			for (Iterator<Pending> it = pending.iterator(); it.hasNext();) {
				Pending p = it.next();
				if (p.serial == serial && name.equals(p.name + "Result"))
					it.remove();
			}
			return;
		}
		// A resend of a request already answered gets the same answer again and changes nothing.
		String key = from + "|" + text;
		Object[] seen = recent.get(key);
		if (seen != null) {
			send(msgSock, (String) seen[1], from);
			return;
		}
		JSONObject out = new JSONObject();
		int result = handle(name, d, out, from);
		String reply = msg(name + "Result", serial, result, out);
		recent.put(key, new Object[] {System.currentTimeMillis(), reply});
		send(msgSock, reply, from);
		System.out.println(name + " from " + from + " -> " + result);
		if ("Register".equals(name) && result > 0) {
			Pending p = push(null, "NotifRegisterRet", obj("RegResult", 1));
			p.to = from;
			flush(p);
		} else if ("Login".equals(name) && result > 0) {
			String user = norm(d.getString("MobileNumber"));
			// The share info follows once the client's main screen is up, whose badge it sets.
			String share = msg("DownloadShareInfo", ++seq, null, shareInfo(user));
			timer.schedule(() -> send(msgSock, share, from), 2, TimeUnit.SECONDS);
			for (Pending p : new ArrayList<>(pending))
				if (user.equals(p.user))
					flush(p);
		}
	}

	int handle(String name, JSONObject d, JSONObject out, InetSocketAddress from) throws JSONException {
		switch (name) {
		case "QueryServerInfo":
			return serverInfo(out);
		case "SendAuthCodeOrResetPasswd":
			return sendAuthCode(d, out);
		case "Register":
			return register(d);
		case "Login":
			return login(d, out, from);
		}
		if (!SESSION_MSGS.contains(name))
			return -1;
		Session s = session(d);
		if (s == null)
			return -2;
		s.addr = from;
		Account a = accounts.get(s.user);
		switch (name) {
		case "Logout":
			sessions.remove(s.user);
			voip.phones.remove(s.user);
			return 1;
		case "IsVVNumber":
			StringBuilder vv = new StringBuilder();
			for (String n : d.optString("Numbers").split("#"))
				if (!n.isEmpty() && accounts.containsKey(norm(n)))
					vv.append(vv.length() > 0 ? "#" : "").append(n);
			out.put("VVNumbers", vv.toString());
			return vv.length() > 0 ? 1 : 0;
		case "QueryNumberStatus":
			String n = d.optString("MobileNumber");
			out.put("MobileNumber", n);
			out.put("Status", online(norm(n)) ? 1 : 0);
			return accounts.containsKey(norm(n)) ? 1 : 0;
		case "SendMessage":
			String to = norm(d.optString("MTMobileNumber"));
			if (!accounts.containsKey(to))
				return -5;
			Pending p = push(to, "RecvMessage", obj("MOIsVVNumber", 1, "MOMobileNumber", s.user,
					"MTMobileNumber", d.optString("MTMobileNumber"), "MsgType", d.optString("MsgType"),
					"RecvFromType", d.optString("SMSType", "SMT_IP"),
					"SendTime", d.optString("SendTime", time(System.currentTimeMillis())),
					"Content", d.optString("Content")));
			flush(p);
			return 1;
		case "UpdateLoginPasswd":
			if (d.optString("NewPwd").isEmpty())
				return -1;
			a.pwd = d.getString("NewPwd");
			return 1;
		case "UploadShareInfo":
			a.shares.add(d.optString("ShareType") + " " + d.optString("ShareTime") + " " + d.optString("ShareUrl"));
			return 1;
		}
		return -1;
	}

	Session session(JSONObject d) {
		Session s = null;
		for (Session x : sessions.values())
			if (x.connectStr.equals(d.optString("ConnectStr")) && x.serviceId == d.optInt("ServiceId", -1))
				s = x;
		return s;
	}

	int serverInfo(JSONObject out) throws JSONException {
		int[] p = ports();
		out.put("ServerInfo", new org.json.JSONArray()
				.put(obj("type", "ITFE", "ip", host, "port1", p[0], "port2", p[1]))
				.put(obj("type", "VOIP", "ip", host, "port1", p[2]))
				.put(obj("type", "WEB", "ip", host, "port1", p[3])));
		return 1;
	}

	int sendAuthCode(JSONObject d, JSONObject out) throws JSONException {
		String num = norm(d.optString("Target")), type = d.optString("UseType");
		long now = System.currentTimeMillis();
		if (!"AUTH".equals(type) && !"PASSWD".equals(type))
			return -1;
		if (!validNumber(num))
			return -4;
		Account a = accounts.get(num);
		if ("AUTH".equals(type) && a != null)
			return -7;
		if ("PASSWD".equals(type) && a == null)
			return -8;
		List<Long> times = smsTimes.computeIfAbsent(num, k -> new ArrayList<>());
		times.removeIf(t -> now - t >= HOUR_MS);
		if (times.size() >= SMS_PER_HOUR)
			return -9;
		times.add(now);
		String code = digits(6);
		int id = ++seq;
		auths.put(id, new Auth(num, code, now));
		String secret = code, text = "VV verification code " + code + ", valid for 10 minutes";
		if ("PASSWD".equals(type)) {
			secret = digits(6);
			a.pwd = md5(secret);
			text = "your new VV password is " + secret;
		}
		lastSms.put(num, secret);
		System.out.println("SMS " + num + ": " + text + ("SOUND".equals(d.optString("SendType")) ? " (by voice call)" : ""));
		out.put("AuthId", id);
		if ("PASSWD".equals(type)) // a registration code proves the number: it goes by SMS alone
			out.put("AuthCode", code);
		return 1;
	}

	int register(JSONObject d) {
		String num = norm(d.optString("RegMobileNbr"));
		if (!validNumber(num))
			return -4;
		if (accounts.containsKey(num))
			return -8;
		Auth au = auths.get(d.optInt("AuthId"));
		if (au == null || !au.number.equals(num) || !au.code.equals(d.optString("AuthCode")))
			return -6;
		if (System.currentTimeMillis() - au.time > CODE_MS)
			return -7;
		if (d.optString("Password").isEmpty())
			return -1;
		auths.remove(d.optInt("AuthId"));
		accounts.put(num, new Account(num, d.optString("Password")));
		return 1;
	}

	int login(JSONObject d, JSONObject out, InetSocketAddress from) throws JSONException {
		String user = norm(d.optString("MobileNumber"));
		Account a = accounts.get(user);
		long now = System.currentTimeMillis();
		if (a == null)
			return -5;
		if (!a.pwd.equals(d.optString("LoginPwd")))
			return -4;
		Session old = sessions.get(user);
		if (old != null && !old.mac.equals(d.optString("MacAddr")) && now - old.live < LIVE_MS && d.optInt("ForceLogin") != 1)
			return -7;
		if (compareVersion(d.optString("Version"), minVersion) < 0)
			return -8;
		Session s = new Session();
		s.user = user;
		s.mac = d.optString("MacAddr");
		s.connectStr = md5(user + now + rnd.nextLong());
		s.serviceId = ++seq;
		s.live = now;
		s.addr = from;
		sessions.put(user, s);
		out.put("ConnectStr", s.connectStr);
		out.put("ServiceId", s.serviceId);
		boolean behind = latestVersion != null && compareVersion(d.optString("Version"), latestVersion) < 0;
		out.put("NeedUpdate", behind ? 1 : 0);
		out.put("Url", behind ? "http://app.example/" : "");
		out.put("Content", behind ? "VV " + latestVersion + " is out" : "");
		return 1;
	}

	JSONObject shareInfo(String user) {
		String base = "http://" + webBase();
		String invite = base + "/share.action?from=" + user;
		return obj("AddValueID", addValueId, "AddValueNewUrl", base + "/tariffDescription.action",
				"AddValueUrl", base + "/tariffDescription.action?type=[TYPE]&time=[TIME]",
				"CommentID", commentId, "CommentNewUrl", invite, "CommentUrl", invite + "&type=[TYPE]&time=[TIME]",
				"ShareID", shareId, "ShareNewUrl", invite, "ShareUrl", invite + "&type=[TYPE]&time=[TIME]",
				"ShareTitle", "VV", "ShareText", "Call and message me free on VV: my number is " + user);
	}

	// ---- pushes ----

	Pending push(String user, String name, JSONObject detail) {
		Pending p = new Pending();
		p.serial = ++seq;
		p.user = user;
		p.name = name;
		p.text = msg(name, p.serial, null, detail);
		pending.add(p);
		return p;
	}

	/** Sends a push now if its receiver can be reached: a fixed address, or a user's session address. */
	void flush(Pending p) {
		InetSocketAddress to = p.to;
		if (to == null) {
			Session s = sessions.get(p.user);
			if (s == null || s.addr == null)
				return;
			to = s.addr;
		}
		p.sent = System.currentTimeMillis();
		p.tries++;
		send(msgSock, p.text, to);
	}

	void onLive(String text, InetSocketAddress from) throws JSONException {
		Session s = session(new JSONObject(text).getJSONObject("Detail"));
		if (s == null)
			return;
		s.live = System.currentTimeMillis();
		s.addr = from;
		for (Pending p : new ArrayList<>(pending))
			if (s.user.equals(p.user) && s.live - p.sent >= RESEND_MS)
				flush(p);
	}

	synchronized void tick() {
		long now = System.currentTimeMillis();
		recent.values().removeIf(v -> now - (Long) v[0] > 30000);
		pending.removeIf(p -> p.to != null && p.tries >= FIXED_ADDR_TRIES);
		for (Pending p : new ArrayList<>(pending))
			if (now - p.sent >= RESEND_MS && (p.to != null || online(p.user)))
				flush(p);
	}
}
