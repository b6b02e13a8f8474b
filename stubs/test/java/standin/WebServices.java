// Stands in for the provider's web services on http://127.0.0.1:8780: DSS settings, voxapi balance
// and call records, callback, call forwarding, nonces and auto sign-in, fund transfer, the billing
// (top-up) service, version check, the content app's package and the plain web pages.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dratevan.tools.MD5;

import standin.ProviderServer.Account;
import standin.ProviderServer.CallRecord;

class WebServices {
	/** Paid vouchers by code (ProviderServer.addVoucher). */
	static final Map<String, Double> vouchers = new ConcurrentHashMap<>();
	static final String SECRET = "YOUR_CALLFORWARD_SECRET";

	private final ProviderServer server;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> ProviderServer.daemon(r, false));
	/** The last nonce handed to each user by /random or /callforward/random. */
	private final Map<String, String> nonces = new ConcurrentHashMap<>();

	WebServices(ProviderServer server) throws IOException {
		this.server = server;
		http = HttpServer.create(new InetSocketAddress(ProviderServer.LOOPBACK, ProviderServer.HTTP_PORT), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	void close() {
		http.stop(0);
		pool.shutdownNow();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"")
					.append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return sb.append('}').toString();
	}

	private static double amount(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			if ("POST".equals(x.getRequestMethod()))
				q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = x.getRequestURI().getPath(), type = "text/plain", accept = x.getRequestHeaders().getFirst("Accept");
			byte[] body;
			switch (path) {
			case "/dss_enterprise/ver1.2/index.php":
				body = server.accounts.containsKey(q.get("acct"))
						? Files.readAllBytes(Path.of("src/main/assets/default-android.xml"))
						: "INVALID USER".getBytes(StandardCharsets.UTF_8);
				type = "text/xml";
				break;
			case "/yuuzoo/app.apk":
				// The package is a fixed eight-byte body rather than a complete archive, so a
				// download from here cannot be installed or unpacked the way the provider's real
				// package can.
				body = new byte[] { 'P', 'K', 3, 4, 0, 0, 0, 0 };
				type = "application/vnd.android.package-archive";
				break;
			default:
				if (accept != null && accept.contains("application/json"))
					type = "application/json";
				String text = answer(path, q, accept);
				if (text == null) {
					x.sendResponseHeaders(404, -1);
					return;
				}
				if (text.startsWith("<html>"))
					type = "text/html";
				body = text.getBytes(StandardCharsets.UTF_8);
			}
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(200, body.length);
			try (OutputStream os = x.getResponseBody()) {
				os.write(body);
			}
		} finally {
			x.close();
		}
	}

	private String answer(String path, Map<String, String> q, String accept) {
		String id = q.getOrDefault("id", "");
		Account a = server.accounts.get(id);
		switch (path) {
		case "/voxapi": {
			Account p = server.accounts.get(q.getOrDefault("pin", ""));
			if (p == null)
				return json("error", "unknown pin");
			if ("balance".equals(q.get("r")))
				return json("balance", ProviderServer.money(p.balance));
			if (accept != null && accept.contains("application/json")) synchronized (server) {
				StringBuilder sb = new StringBuilder("[");
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				for (CallRecord c : server.calls)
					if (c.caller.equals(p.name) && c.billsec >= 0)
						sb.append(sb.length() > 1 ? "," : "").append(json("dialnumber", c.callee, "billsec", "" + c.billsec,
								"stime", f.format(new Date(c.start)), "salecost", ProviderServer.money(c.salecost)));
				return sb.append(']').toString();
			}
			return p.history.isEmpty() ? "No transactions|-<br/>" : String.join("<br/>", p.history) + "<br/>";
		}
		case "/callback": {
			Account c = server.accounts.get(q.getOrDefault("username", ""));
			return c != null && c.password.equals(q.get("passwd")) ? "0" : "Invalid username or password";
		}
		case "/callforward/random":
		case "/random": {
			String nonce = ProviderServer.hex(8);
			nonces.put(id, nonce);
			return "result=ok|no=" + nonce;
		}
		case "/callforward/set": {
			String nonce = nonces.remove(id);
			if (a == null || nonce == null || !MD5.getMd5Hash(a.password + nonce + SECRET).equals(q.get("pw")))
				return "id=" + id + "|status=failed";
			boolean on = "1".equals(q.get("on"));
			a.forwardNo = on ? q.getOrDefault("number", "") : "";
			a.forwardTimeout = on ? (int) amount(q.get("to")) : 0;
			return "id=" + id + "|status=success";
		}
		case "/autosignin": {
			String nonce = nonces.remove(id);
			boolean ok = a != null && nonce != null && MD5.getMd5Hash(a.password + nonce).equals(q.get("pw"));
			return "<html><body>" + (ok ? "Signed in as " + id + " (" + q.get("type") + ")" : "Sign-in failed") + "</body></html>";
		}
		case "/fund/transfer": {
			Account from = server.accounts.get(q.getOrDefault("source_username", ""));
			Account to = server.accounts.get(q.getOrDefault("target_username", ""));
			double v = amount(q.get("amount"));
			String error = from == null || !from.password.equals(q.get("source_password")) ? "Invalid account or password"
					: to == null || to == from ? "Unknown target account"
					: v <= 0 || v > from.balance ? "Invalid amount" : null;
			if (error != null)
				return json("success", "", "error", error);
			synchronized (server) {
				from.balance -= v;
				to.balance += v;
			}
			from.history.add("Transfer to " + to.name + "|" + from.currency + " " + ProviderServer.money(v));
			to.history.add("Transfer from " + from.name + "|" + from.currency + " " + ProviderServer.money(v));
			return json("success", "Transferred " + from.currency + " " + ProviderServer.money(v) + " to " + to.name, "error", "");
		}
		case "/fund/topup": {
			Account to = server.accounts.get(q.getOrDefault("target_username", ""));
			Double v = to == null ? null : vouchers.remove(q.getOrDefault("source_account", ""));
			if (v == null)
				return json("success", "", "error", "Voucher not paid");
			synchronized (server) {
				to.balance += v;
			}
			to.history.add("Recharge|" + to.currency + " " + ProviderServer.money(v));
			return json("success", "Recharged " + to.currency + " " + ProviderServer.money(v), "error", "");
		}
		case "/upgrade":
			synchronized (server) {
				return ProviderServer.upgradeInfo;
			}
		case "/home": case "/signup": case "/help": case "/invite": case "/ads": case "/fund/airtime":
			return "<html><body>" + path.substring(1) + "</body></html>";
		default:
			return null;
		}
	}
}
