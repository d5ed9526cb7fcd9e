/*
 * Stand-in for the app store server (outside this program), for the app store screens of the
 * application management console and their tests. It serves the store API that
 * com.evvalio.bpms.commons.appstore.util.AppStoreURLCreateUtil addresses, below
 * http://127.0.0.1:<port>/appstore (conf/apps-platform.xml, appStore url).
 *
 * It holds a small catalog of demo apps whose packages it builds itself. Every product is
 * UNPAID: the check before download and the paid query refuse it. Only a test's own call of
 * setPaid(productId, true) changes that.
 *
 * pack(Product) builds the package of a product, for tests that install from a file.
 *
 * Run: java stubs.appstore.AppStoreStub [port]   (default 18089)
 */
package stubs.appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppStoreStub {

	/** One product of the catalog. */
	public static final class Product {
		final String productId;
		final String appId;
		final String name;
		final String version;
		final String buildNo;
		final String category;
		final String overView;

		public Product(String productId, String appId, String name, String version, String buildNo, String category, String overView) {
			this.productId = productId;
			this.appId = appId;
			this.name = name;
			this.version = version;
			this.buildNo = buildNo;
			this.category = category;
			this.overView = overView;
		}
	}

	private static final Map<String, Product> CATALOG = new LinkedHashMap<String, Product>();
	private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
	private static HttpServer server;

	static {
		add(new Product("p-demo-hello", "com.evvalio.apps.demo.hello", "Hello", "1.0", "1", "tools", "<p>A demo app with one parameter.</p>"));
		add(new Product("p-demo-notes", "com.evvalio.apps.demo.notes", "Notes", "1.0", "2", "office", "<p>A demo app for notes.</p>"));
	}

	private AppStoreStub() {
	}

	private static void add(Product p) {
		CATALOG.put(p.productId, p);
	}

	/** Marks a product paid or unpaid; only tests call this. */
	public static void setPaid(String productId, boolean paid) {
		if (paid) {
			PAID.add(productId);
		} else {
			PAID.remove(productId);
		}
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/appstore", AppStoreStub::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
		System.out.println("app store stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/appstore");
	}

	public static byte[] pack(Product p) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// a fixed time, so that a product packs to the same bytes for the check (size, MD5) and the download
			ZipEntry entry = new ZipEntry("manifest.xml");
			entry.setTime(946684800000L);
			zip.putNextEntry(entry);
			String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app>\n\t<name>" + p.name + "</name>\n\t<version>" + p.version + "</version>\n\t<buildNo>" + p.buildNo
					+ "</buildNo>\n\t<developer id=\"store\" url=\"\" tablePrefix=\"\">Store</developer>\n\t<productId>" + p.productId
					+ "</productId>\n\t<depend versions=\"6.0\">_bpm.platform</depend>\n\t<properties><property group=\"basic\" name=\"greeting\" title=\"Greeting\" type=\"input\" isSystem=\"false\">hello</property></properties>\n</app>\n";
			zip.write(manifest.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		parse(q, map);
		if ("POST".equals(ex.getRequestMethod())) {
			try (InputStream in = ex.getRequestBody()) {
				parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), map);
			}
		}
		return map;
	}

	private static void parse(String q, Map<String, String> map) {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			map.put(k, v);
		}
	}

	private static String q(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	private static String app(Product p) {
		return "{\"productId\":" + q(p.productId) + ",\"appId\":" + q(p.appId) + ",\"appName\":" + q(p.name) + ",\"version\":" + q(p.version) + ",\"buildNo\":" + q(p.buildNo) + ",\"categoryNo\":"
				+ q(p.category) + ",\"overView\":" + q(p.overView) + ",\"pdPricing\":\"10.00\",\"licenseType\":\"收费\",\"platformEnv\":\"6.0\",\"paid\":" + PAID.contains(p.productId) + "}";
	}

	private static String ok(String data) {
		return "{\"result\":\"ok\",\"msg\":\"\",\"data\":" + data + "}";
	}

	private static String err(String msg) {
		return "{\"result\":\"error\",\"msg\":" + q(msg) + ",\"data\":{}}";
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/appstore".length());
			Map<String, String> p = params(ex);
			if (path.startsWith("/api/download")) {
				Product prod = CATALOG.get(p.get("productId"));
				if (prod == null || !PAID.contains(prod.productId)) {
					send(ex, 403, err("unpaid").getBytes(StandardCharsets.UTF_8), "application/json");
					return;
				}
				send(ex, 200, pack(prod), "application/octet-stream");
				return;
			}
			send(ex, 200, answer(path, p).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
		} catch (RuntimeException e) {
			send(ex, 500, err(e.toString()).getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	static String answer(String path, Map<String, String> p) throws IOException {
		switch (path) {
		case "/api/login":
			return ok("{\"sid\":" + q("store-" + (p.containsKey("uid") ? p.get("uid") : p.get("guest"))) + "}");
		case "/api/categorys": {
			StringBuilder sb = new StringBuilder();
			for (Product x : CATALOG.values()) {
				if (sb.indexOf(q(x.category)) < 0) {
					sb.append(sb.length() > 0 ? "," : "").append("{\"id\":").append(q(x.category)).append(",\"name\":").append(q(x.category)).append("}");
				}
			}
			return ok("{\"categoryList\":[" + sb + "]}");
		}
		case "/api/apps":
		case "/api/apps/upgradable": {
			List<String> list = new ArrayList<String>();
			String keyword = p.get("keyword");
			String category = p.get("categoryId");
			for (Product x : CATALOG.values()) {
				if (keyword != null && !keyword.isEmpty() && !x.name.toLowerCase().contains(keyword.toLowerCase()) && !x.appId.contains(keyword)) {
					continue;
				}
				if (category != null && !category.isEmpty() && !category.equals(x.category)) {
					continue;
				}
				list.add(app(x));
			}
			return ok("{\"appList\":[" + String.join(",", list) + "],\"total\":" + list.size() + "}");
		}
		case "/api/app": {
			for (Product x : CATALOG.values()) {
				if (x.appId.equals(p.get("appId"))) {
					return ok("{\"app\":" + app(x) + "}");
				}
			}
			return err("应用不存在");
		}
		case "/api/check": {
			Product x = CATALOG.get(p.get("productId"));
			if (x == null) {
				return err("应用不存在");
			}
			if (!PAID.contains(x.productId)) {
				return err("应用未购买");
			}
			byte[] b = pack(x);
			return ok("{\"filename\":" + q(x.appId + ".app") + ",\"applength\":" + b.length + ",\"appMd5\":" + q(md5(b)) + ",\"version\":" + q(x.version) + ",\"appId\":" + q(x.appId) + ",\"buildNo\":" + q(x.buildNo) + "}");
		}
		case "/api/paid":
			return ok("{\"paid\":" + PAID.contains(p.get("productId")) + "}");
		case "/api/solutions": {
			List<String> items = new ArrayList<String>();
			for (Product x : CATALOG.values()) {
				items.add(app(x));
			}
			return ok("{\"spList\":[{\"spId\":\"sp-demo\",\"name\":\"Demo\",\"items\":[" + String.join(",", items) + "]}]}");
		}
		case "/api/solution/install":
			return "sp-demo".equals(p.get("spId")) ? ok("{}") : err("解决方案包不存在");
		default:
			return err("unknown " + path);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
