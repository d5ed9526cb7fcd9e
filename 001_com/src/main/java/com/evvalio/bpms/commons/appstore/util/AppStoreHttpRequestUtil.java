package com.evvalio.bpms.commons.appstore.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.exception.AppStoreException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * HTTP calls to the app store.
 */
public final class AppStoreHttpRequestUtil {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;

	private AppStoreHttpRequestUtil() {
	}

	private static String query(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(sb.length() > 0 ? "&" : "").append(AppStoreURLCreateUtil.enc(e.getKey())).append("=").append(AppStoreURLCreateUtil.enc(e.getValue()));
			}
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(CONNECT_TIMEOUT);
		c.setReadTimeout(READ_TIMEOUT);
		return c;
	}

	private static String read(HttpURLConnection c) throws IOException {
		int code = c.getResponseCode();
		if (code != 200) {
			throw new AppStoreException("应用商店返回错误[" + code + "]");
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * GET, with the parameters (may be null) added to the address.
	 *
	 * @throws AppStoreException if the store cannot be reached or answers with an error status
	 */
	public static String doGet(String url, Map<String, String> params) {
		String q = query(params);
		String full = q.length() == 0 ? url : url + (url.indexOf('?') > -1 ? "&" : "?") + q;
		try {
			HttpURLConnection c = open(full);
			c.setRequestMethod("GET");
			return read(c);
		} catch (IOException e) {
			throw new AppStoreException("无法连接应用商店", e);
		}
	}

	/**
	 * POST of the parameters as a form.
	 *
	 * @throws AppStoreException if the store cannot be reached or answers with an error status
	 */
	public static String doPost(String url, Map<String, String> params) {
		try {
			HttpURLConnection c = open(url);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(query(params).getBytes(StandardCharsets.UTF_8));
			}
			return read(c);
		} catch (IOException e) {
			throw new AppStoreException("无法连接应用商店", e);
		}
	}

	/**
	 * Downloads to a file, telling the progress (0-100) when the length is known; cancel is asked
	 * between the blocks and stops the download with false.
	 */
	public static boolean download(String url, File target, IntConsumer progress, java.util.function.BooleanSupplier cancel) throws IOException {
		HttpURLConnection c = open(url);
		if (c.getResponseCode() != 200) {
			throw new AppStoreException("应用商店返回错误[" + c.getResponseCode() + "]");
		}
		long length = c.getContentLengthLong();
		target.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			long done = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				if (cancel.getAsBoolean()) {
					return false;
				}
				out.write(buf, 0, n);
				done += n;
				if (length > 0) {
					progress.accept((int) (done * 100 / length));
				}
			}
		}
		progress.accept(100);
		return true;
	}

	/**
	 * Whether the store reports the product paid for by this installation. Any failure to get a
	 * clear answer counts as unpaid.
	 */
	public static boolean isPaid(String productId) {
		try {
			JSONObject o = JSON.parseObject(doGet(AppStoreURLCreateUtil.getPaidUrl(productId), null));
			JSONObject data = o == null ? null : o.getJSONObject("data");
			return o != null && "ok".equals(o.getString("result")) && data != null && Boolean.TRUE.equals(data.getBoolean("paid"));
		} catch (RuntimeException e) {
			return false;
		}
	}
}
