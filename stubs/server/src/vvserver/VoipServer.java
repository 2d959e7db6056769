// Back-end stand-in: the VoIP server (registration, free calls between VV users, the telephone network's stand-in).
package vvserver;

import org.json.JSONObject;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** One JSON object a datagram, {"Op":..}; runs under the VVServer's lock. */
class VoipServer {
	/** Call rates in fen a started minute: VV to VV, mainland numbers, international numbers. */
	static final int RATE_FREE = 0, RATE_MAINLAND = 10, RATE_INTERNATIONAL = 30;

	static class Call {
		int id, rate;
		String caller, callee, other;
		InetSocketAddress a, b;
		long start;
		final StringBuilder keys = new StringBuilder();
	}
	static class Record {
		String number, other, keys;
		long start;
		int seconds, cost;
	}

	final VVServer vv;
	final DatagramSocket sock;
	final Map<String, InetSocketAddress> phones = new HashMap<>();
	final Map<Integer, Call> calls = new HashMap<>();
	final List<Record> records = new ArrayList<>();

	VoipServer(VVServer vv, DatagramSocket sock) {
		this.vv = vv;
		this.sock = sock;
	}

	static int rate(String dialed) {
		if (dialed.startsWith("00") || dialed.startsWith("+") && !dialed.startsWith("+86"))
			return RATE_INTERNATIONAL;
		return RATE_MAINLAND;
	}

	void send(InetSocketAddress to, String op, Object... kv) {
		JSONObject o = VVServer.obj(kv);
		VVServer.put(o, "Op", op);
		VVServer.send(sock, o.toString(), to);
	}

	String userAt(InetSocketAddress from) {
		for (Map.Entry<String, InetSocketAddress> e : phones.entrySet())
			if (e.getValue().equals(from))
				return e.getKey();
		return null;
	}

	boolean busy(String user, Call except) {
		for (Call c : calls.values())
			if (c != except && (user.equals(c.caller) || user.equals(c.callee)))
				return true;
		return false;
	}

	void onPacket(JSONObject p, InetSocketAddress from) {
		String op = p.optString("Op");
		if ("REGISTER".equals(op)) {
			String user = VVServer.norm(p.optString("User"));
			VVServer.Account a = vv.accounts.get(user);
			boolean ok = a != null && a.pwd.equals(p.optString("Pwd"));
			if (ok)
				phones.put(user, from);
			send(from, ok ? "REGISTERED" : "REJECTED");
			System.out.println("VoIP REGISTER " + user + " from " + from + " -> " + (ok ? "REGISTERED" : "REJECTED"));
			return;
		}
		String me = userAt(from);
		if (me == null) {
			send(from, "REJECTED");
			return;
		}
		if ("DIAL".equals(op)) {
			dial(me, from, p.optString("To"));
			return;
		}
		Call c = calls.get(p.optInt("CallId"));
		// A phone that hangs up before RINGING told it the call id sends an id the server doesn't know: its own call ends.
		if (c == null && "HANGUP".equals(op))
			for (Call x : calls.values())
				if (from.equals(x.a) || from.equals(x.b))
					c = x;
		if (c == null || !from.equals(c.a) && !from.equals(c.b))
			return;
		if ("ANSWER".equals(op) && from.equals(c.b) && c.start == 0) {
			c.start = System.currentTimeMillis();
			send(c.a, "CONNECTED", "CallId", c.id);
			send(c.b, "CONNECTED", "CallId", c.id);
		} else if ("HANGUP".equals(op)) {
			end(c, from);
		} else if ("DTMF".equals(op) && c.start > 0) {
			c.keys.append(p.optString("Key"));
			// the far end of a call between two phones hears the key
			if (c.b != null)
				send(from.equals(c.a) ? c.b : c.a, "DTMF", "CallId", c.id, "Key", p.optString("Key"));
		}
	}

	void dial(String me, InetSocketAddress from, String to) {
		Call c = new Call();
		c.id = ++vv.seq;
		c.caller = me;
		c.a = from;
		c.other = to;
		calls.put(c.id, c);
		send(from, "RINGING", "CallId", c.id);
		String callee = to.startsWith("10001") ? VVServer.norm(to.substring(5)) : null;
		if (callee != null && vv.accounts.containsKey(callee)) {
			c.callee = c.other = callee;
			c.rate = RATE_FREE;
			InetSocketAddress b = phones.get(callee);
			if (b == null || callee.equals(me) || busy(callee, c)) {
				end(c, null);
				long now = System.currentTimeMillis();
				vv.flush(vv.push(callee, "NotifMissedCall", VVServer.obj("CallTime", VVServer.time(now),
						"MONbr", "+86" + me, "MTNbr", "+86" + callee)));
			} else {
				c.b = b;
				send(b, "INCOMING", "CallId", c.id, "From", "+86" + me);
			}
			return;
		}
		c.rate = rate(to);
		if (vv.accounts.get(me).balance < c.rate) {
			end(c, null);
			return;
		}
		vv.timer.schedule(() -> {
			synchronized (vv) {
				if (calls.get(c.id) == c && c.start == 0) {
					c.start = System.currentTimeMillis();
					send(c.a, "CONNECTED", "CallId", c.id);
				}
			}
		}, 1, TimeUnit.SECONDS);
	}

	/** Ends a call, telling every party but the one that hung up; a connected call becomes a record and is charged. */
	void end(Call c, InetSocketAddress by) {
		calls.remove(c.id);
		for (InetSocketAddress x : new InetSocketAddress[] {c.a, c.b})
			if (x != null && !x.equals(by))
				send(x, "ENDED", "CallId", c.id);
		if (c.start == 0)
			return;
		Record r = new Record();
		r.number = c.caller;
		r.other = c.other;
		r.start = c.start;
		r.seconds = (int) ((System.currentTimeMillis() - c.start + 500) / 1000);
		r.cost = (r.seconds + 59) / 60 * c.rate;
		r.keys = c.keys.toString();
		records.add(r);
		vv.accounts.get(c.caller).balance -= r.cost;
		System.out.println("call " + c.id + " " + r.number + " -> " + r.other + ": " + r.seconds + " s, " + r.cost + " fen");
	}
}
