// The stand-in for the bureau's sites, written for this project's tests and the start: one small
// HTTP server that the app reaches as its JVM HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort). It routes
// each request on its host (Host header, with port) and path to the site registered for that host.
package cn.net.welvatro.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class BureauServer {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** One site: answers the requests for the host(s) it is registered under; null means 404. */
	public interface Site {
		Response handle(Request req) throws Exception;
	}

	private final Map<String, Site> sites = new LinkedHashMap<String, Site>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	private HttpServer server;

	public BureauServer() {
		// 站点列表：新站点在这里登记（主机名含端口，80 端口不写）
		register("www.news-portal.example", new NewsPortalSite());
		register("203.0.113.10:8080", new LawSite());
		SchoolSite school = new SchoolSite(); // 纳税人学堂的两个地址是同一个站点
		register("203.0.113.10:8280", school);
		register("203.0.113.20:8280", school);
		register("203.0.113.10", new RuleSite());
		register("wssb.dlntax.gov.cn", new EtaxSite());
		register("wx.bureau.example", new InvoiceSite());
		register("app.welvatro.example", new UpdateSite());
	}

	public void register(String host, Site site) {
		sites.put(host.toLowerCase(), site);
	}

	/** The site registered for host, e.g. for a test to look at the state it keeps. */
	public Site site(String host) {
		return sites.get(host.toLowerCase());
	}

	/** Starts on a free loopback port. */
	public BureauServer start() throws IOException {
		return start(0);
	}

	public BureauServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes every HTTP request of this JVM go through this server. */
	public BureauServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		return this;
	}

	/** The code of the captcha last drawn for host under key, as a person reads the picture. */
	public String lastCaptcha(String host, String key) {
		return captchas.get(host.toLowerCase() + " " + key);
	}

	public static void main(String[] args) throws IOException {
		BureauServer s = new BureauServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		System.out.println("BureauServer listening on 127.0.0.1:" + s.getPort() + " (use it as HTTP proxy)");
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = ex.getRequestURI().getRawAuthority();
			}
			host = host == null ? "" : host.toLowerCase();
			if (host.endsWith(":80")) {
				host = host.substring(0, host.length() - 3);
			}
			Site site = sites.get(host);
			Response resp = null;
			if (site != null) {
				String name = cookieName(host);
				Session session = sessions.get(host + " " + readCookie(ex.getRequestHeaders(), name));
				if (session == null) {
					session = new Session(this, host, UUID.randomUUID().toString().replace("-", "").toUpperCase());
					sessions.put(host + " " + session.id, session);
					ex.getResponseHeaders().add("Set-Cookie", name + "=" + session.id + "; Path=/");
				}
				resp = site.handle(new Request(ex, host, session));
			}
			if (resp == null) {
				resp = Response.notFound();
			}
			ex.getResponseHeaders().set("Content-Type", resp.contentType);
			ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(resp.body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	// HttpUtils keeps one cookie store per host name without port, and cookies ignore ports, so
	// each port gets its own cookie name.
	private static String cookieName(String host) {
		int i = host.lastIndexOf(':');
		return i < 0 ? "JSESSIONID" : "JSESSIONID_" + host.substring(i + 1);
	}

	private static String readCookie(Headers headers, String name) {
		List<String> lines = headers.get("Cookie");
		if (lines != null) {
			for (String line : lines) {
				for (String part : line.split(";")) {
					String[] kv = part.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) {
						return kv[1];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Draws a captcha of 4 random digits (black seven-segment digits on white, 100x40 PNG) and
	 * remembers the digits in the session under key.
	 */
	public static byte[] drawCaptcha(Session session, String key) throws IOException {
		// 七段数码笔画：a 上 b 右上 c 右下 d 下 e 左下 f 左上 g 中
		String[] segs = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg" };
		SecureRandom random = new SecureRandom();
		StringBuilder code = new StringBuilder();
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 40);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int n = 0; n < 4; n++) {
			int d = random.nextInt(10);
			code.append(d);
			int l = 10 + n * 23, r = l + 12, t = 7, m = 20, b = 33;
			String s = segs[d];
			if (s.indexOf('a') >= 0) g.drawLine(l, t, r, t);
			if (s.indexOf('b') >= 0) g.drawLine(r, t, r, m);
			if (s.indexOf('c') >= 0) g.drawLine(r, m, r, b);
			if (s.indexOf('d') >= 0) g.drawLine(l, b, r, b);
			if (s.indexOf('e') >= 0) g.drawLine(l, m, l, b);
			if (s.indexOf('f') >= 0) g.drawLine(l, t, l, m);
			if (s.indexOf('g') >= 0) g.drawLine(l, m, r, m);
		}
		g.dispose();
		session.put(key, code.toString());
		session.server.captchas.put(session.host + " " + key, code.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Parses "a=1&b=2" into name -> values, decoding with charset. */
	public static Map<String, List<String>> parseParams(String raw, Charset charset) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			String name = URLDecoder.decode(kv[0], charset);
			List<String> values = map.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				map.put(name, values);
			}
			values.add(kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
		}
		return map;
	}

	/** One request. query and form are decoded as UTF-8, or the form with the charset its Content-Type names. */
	public static class Request {
		public final String method;
		/** Host with port, e.g. "203.0.113.10:8080"; no ":80". */
		public final String host;
		/** Decoded path, e.g. "/taxsch/image.jsp". */
		public final String path;
		public final String rawQuery;
		public final Session session;
		public final Map<String, List<String>> query;
		public final Map<String, List<String>> form;

		Request(HttpExchange ex, String host, Session session) throws IOException {
			this.method = ex.getRequestMethod();
			this.host = host;
			this.path = ex.getRequestURI().getPath();
			this.rawQuery = ex.getRequestURI().getRawQuery();
			this.session = session;
			byte[] body = ex.getRequestBody().readAllBytes();
			this.query = parseParams(rawQuery, StandardCharsets.UTF_8);
			Charset charset = StandardCharsets.UTF_8;
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
			}
			this.form = "POST".equals(method) ? parseParams(new String(body, StandardCharsets.ISO_8859_1), charset)
					: new LinkedHashMap<String, List<String>>();
		}

		/** First value of name in the form, else in the query; null when absent. */
		public String param(String name) {
			List<String> values = form.containsKey(name) ? form.get(name) : query.get(name);
			return values == null ? null : values.get(0);
		}
	}

	/** What a site answers: status, content type (with charset for text), body. */
	public static class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		/** A text body, e.g. text("text/html", "GBK", page): Content-Type "text/html; charset=GBK", bytes in GBK. */
		public static Response text(String type, String charset, String text) {
			try {
				return new Response(200, type + "; charset=" + charset, text.getBytes(charset));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}

		public static Response html(String charset, String html) {
			return text("text/html", charset, html);
		}

		public static Response png(byte[] png) {
			return new Response(200, "image/png", png);
		}

		public static Response notFound() {
			return new Response(404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
		}

		/** The start of a page up to <body>, its meta tag naming charset. */
		public static String head(String charset, String title) {
			return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\">"
					+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body>";
		}
	}

	/** The session of one client on one host, found by its JSESSIONID cookie. */
	public static class Session {
		final BureauServer server;
		public final String host;
		public final String id;
		public final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

		Session(BureauServer server, String host, String id) {
			this.server = server;
			this.host = host;
			this.id = id;
		}

		public Object get(String key) {
			return attributes.get(key);
		}

		public void put(String key, Object value) {
			attributes.put(key, value);
		}
	}
}
