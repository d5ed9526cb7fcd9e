/*
 * Posts a JSON request to the cloud URL set in the server properties and turns the outcome into a
 * JSON answer. That answer is either the cloud's own object or an error response built by
 * ResponseObject. Inside the request, HTTP error codes, non-JSON bodies and exceptions all come
 * back as error answers instead of being thrown.
 */
package com.evvalio.bpms.server;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Requests of a server run as a node of a PaaS cloud (server.xml paasCloud="true") to the cloud's
 * API: {"action":..,"data":{..}} posted as JSON to the URL of the property paas.cloud.url, with
 * the node's paasCloudAPIId. A server that is no cloud node, or has no cloud URL, gets an error
 * answer and nothing is sent.
 */
public final class CloudNodeInterface {

	public static final String PROPERTY_CLOUD_URL = "paas.cloud.url";

	private CloudNodeInterface() {
	}

	/**
	 * @param data the request as JSON text
	 * @return the cloud's answer (result "ok" or "error" and its data)
	 */
	public static JSONObject requestPaaS(String data) {
		if (!AWSServerConf.isPaaSCloud()) {
			return ResponseObject.newErrResponse("本服务不是PaaS云节点").toJSONObject();
		}
		String url = AWSServerConf.getProperty(PROPERTY_CLOUD_URL);
		if (UtilString.isEmpty(url)) {
			return ResponseObject.newErrResponse("server.xml中没有配置PaaS云地址(" + PROPERTY_CLOUD_URL + ")").toJSONObject();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds to connect and a minute to read, so a stalled cloud does not hold the
			// caller without end.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// The id header is left out when the node has none.
			if (AWSServerConf.getPaaSCloudAPIId() != null) {
				conn.setRequestProperty("X-PaaS-API-Id", AWSServerConf.getPaaSCloudAPIId());
			}
			OutputStream out = conn.getOutputStream();
			out.write(data.getBytes(StandardCharsets.UTF_8));
			out.close();
			// Codes of 400 and up are read from the error stream, which may be null, hence the
			// check below.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
			// Example: a 200 answer holding an HTML page fails the "{" test and returns an error
			// with code 200.
			if (conn.getResponseCode() >= 400 || !text.trim().startsWith("{")) {
				return ResponseObject.newErrResponse("PaaS云请求失败[" + conn.getResponseCode() + "]").toJSONObject();
			}
			return JSONObject.parseObject(text);
		} catch (Exception e) {
			return ResponseObject.newErrResponse("PaaS云请求失败[" + e.getMessage() + "]").toJSONObject();
		}
	}
}
