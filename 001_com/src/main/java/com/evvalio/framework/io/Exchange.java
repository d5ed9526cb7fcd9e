/*
 * Carries one kernel request: command, session id, response type, security key, parameters and
 * headers, plus a generated id. It is a plain serializable bean, so everything except the static
 * sequence travels with it.
 */
package com.evvalio.framework.io;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One request to the kernel: the command, the session and the named parameters. It travels as a
 * serialized object over the main server port, and the HTTP entries build one per request.
 */
public class Exchange implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids are the creation time in milliseconds written in base 36, a dash, and this counter: the
	 * first exchange made at millisecond 1000 gets "rs-1". The counter is shared by all instances
	 * in this JVM and keeps ids distinct within one millisecond.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	/**
	 * The id of the request (the WebID of the logs): unique in the process that made the exchange.
	 */
	private final String id = Long.toString(System.currentTimeMillis(), 36) + "-" + SEQUENCE.incrementAndGet();

	private String clientIp;

	private String cmd;

	private String sid;

	/**
	 * How the answer is written: "W" (HTML), "JD" (JSON), "UF" (upload), "DF" (download).
	 */
	private String responseType;

	private String securityKey;

	/**
	 * The map passed to setParameters is kept, not copied, so the caller's later changes show
	 * here.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Request headers of an HTTP call (User-Agent, Referer ...); empty for a message of the main port.
	 */
	private Map<String, String> header = new HashMap<String, String>();

	/**
	 * Field initialisers do not run on deserialization, so a received Exchange keeps the sender's
	 * id.
	 */
	public String getId() {
		return id;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public String getSecurityKey() {
		return securityKey;
	}

	public void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}

	/**
	 * Never null: a null map set here is kept as an empty one.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters == null ? new HashMap<String, String>() : parameters;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header == null ? new HashMap<String, String>() : header;
	}

	@Override
	public String toString() {
		// Leaves out the parameters, the headers and the security key.
		return "Exchange[id=" + id + ",cmd=" + cmd + ",sid=" + sid + ",responseType=" + responseType + ",clientIp=" + clientIp + "]";
	}
}
