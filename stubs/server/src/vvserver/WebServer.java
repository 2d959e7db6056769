// Back-end stand-in: the web server (balance, call records, picture upload, call rates, invitation, payment that answers unpaid).
package vvserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HttpServer routes by path, so absolute request URIs ("GET http://web.example/x", as sent through an
 * HTTP proxy) reach the same handlers. Handlers take the VVServer's lock.
 */
class WebServer {
	final VVServer vv;
	final HttpServer http;
	final Map<String, byte[]> files = new HashMap<>();

	WebServer(VVServer vv, InetSocketAddress addr) throws IOException {
		this.vv = vv;
		http = HttpServer.create(addr, 0);
		route("/uhuibao_intf/getBalanceByPhoneNo.action", this::balance);
		route("/toPhoneCallRecord.action", this::callRecords);
		route("/mywo/acceptFileAction.action", this::upload);
		route("/mywo/files/", this::file);
		route("/tariffDescription.action", this::tariff);
		route("/share.action", this::share);
		route("/recharge.action", q -> reply(q, 200, "application/json", "{\"result\":\"false\",\"resultMsg\":\"unpaid\"}"));
		http.start();
	}

	int port() {
		return http.getAddress().getPort();
	}

	void stop() {
		http.stop(0);
	}

	void route(String path, HttpHandler h) {
		http.createContext(path, q -> {
			try {
				synchronized (vv) {
					h.handle(q);
				}
			} catch (RuntimeException e) {
				reply(q, 500, "text/plain", e.toString());
			} finally {
				q.close();
			}
		});
	}

	static Map<String, String> query(HttpExchange q) {
		Map<String, String> m = new HashMap<>();
		String raw = q.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static void reply(HttpExchange q, int code, String type, byte[] body) throws IOException {
		q.getResponseHeaders().set("Content-Type", type);
		q.sendResponseHeaders(code, body.length);
		try (OutputStream o = q.getResponseBody()) {
			o.write(body);
		}
	}

	static void reply(HttpExchange q, int code, String type, String body) throws IOException {
		reply(q, code, type.startsWith("text/") ? type + "; charset=utf-8" : type, body.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
				+ "</h3>" + body + "</body></html>";
	}

	static String yuan(int fen) {
		return (fen < 0 ? "-" : "") + Math.abs(fen) / 100 + "." + String.format("%02d", Math.abs(fen) % 100);
	}

	void balance(HttpExchange q) throws IOException {
		VVServer.Account a = vv.accounts.get(VVServer.norm(query(q).get("p_phone")));
		String json = a == null ? "{\"result\":\"false\",\"resultMsg\":\"unknown number\"}"
				: "{\"result\":\"true\",\"resultMsg\":\"" + a.balance + "\"}";
		reply(q, 200, "application/json", json);
	}

	void callRecords(HttpExchange q) throws IOException {
		String num = VVServer.norm(query(q).get("srcNum"));
		StringBuilder rows = new StringBuilder();
		for (VoipServer.Record r : vv.voip.records) {
			boolean out = r.number.equals(num);
			if (!out && !r.other.equals(num))
				continue;
			rows.append("<tr><td>").append(out ? "to" : "from").append("</td><td>").append(esc(out ? r.other : r.number))
					.append("</td><td>").append(VVServer.time(r.start)).append("</td><td>").append(r.seconds / 60).append(":")
					.append(String.format("%02d", r.seconds % 60)).append("</td><td>").append(out ? yuan(r.cost) : "0.00")
					.append("</td></tr>");
		}
		String body = rows.length() == 0 ? "<p>No calls.</p>"
				: "<table border=\"1\"><tr><th></th><th>Number</th><th>Start</th><th>Duration</th><th>Cost (yuan)</th></tr>" + rows + "</table>";
		reply(q, 200, "text/html", page("Calls of " + (num == null ? "" : num), body));
	}

	void upload(HttpExchange q) throws IOException {
		if (!"POST".equals(q.getRequestMethod())) {
			reply(q, 405, "text/plain", "POST a file");
			return;
		}
		String name = q.getRequestHeaders().getFirst("FileName");
		name = (++vv.seq) + "_" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
		files.put(name, q.getRequestBody().readAllBytes());
		String host = q.getRequestHeaders().getFirst("Host");
		reply(q, 200, "text/plain", "http://" + (host != null ? host : vv.webBase()) + "/mywo/files/" + name);
	}

	void file(HttpExchange q) throws IOException {
		String name = q.getRequestURI().getPath().substring("/mywo/files/".length());
		byte[] b = files.get(name);
		if (b == null)
			reply(q, 404, "text/plain", "no such file");
		else
			reply(q, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", b);
	}

	void tariff(HttpExchange q) throws IOException {
		String[][] rates = {{"VV to VV (10001 + a VV number)", yuan(VoipServer.RATE_FREE)},
				{"Mainland China numbers", yuan(VoipServer.RATE_MAINLAND)},
				{"International numbers (00 or + and a country code)", yuan(VoipServer.RATE_INTERNATIONAL)}};
		StringBuilder t = new StringBuilder("<table border=\"1\"><tr><th>Call</th><th>Yuan a minute</th></tr>");
		for (String[] r : rates)
			t.append("<tr><td>").append(esc(r[0])).append("</td><td>").append(r[1]).append("</td></tr>");
		t.append("</table><p>Every started minute is charged. New accounts start with ").append(yuan(VVServer.START_BALANCE))
				.append(" yuan.</p>");
		reply(q, 200, "text/html", page("Call rates", t.toString()));
	}

	void share(HttpExchange q) throws IOException {
		String from = query(q).get("from");
		boolean vvUser = from != null && vv.accounts.containsKey(VVServer.norm(from));
		reply(q, vvUser ? 200 : 404, "text/html", page("VV", vvUser ? "<p>" + esc(from)
				+ " invites you to VV: free calls and messages between VV users.</p>" : "<p>No such VV user.</p>"));
	}
}
