/*
 * Splits the first LDAP URL of a string into scheme, host and port. It throws
 * IllegalArgumentException for empty text, unparsable text or a missing host.
 */
package com.evvalio.bpms.cc.connector.ldap;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The parts of an LDAP URL (ldap://host:port/…): scheme, host and port, with the default port of
 * the scheme (389 for ldap, 636 for ldaps) when none is given.
 */
public class LdapURL {
	private String scheme;
	private String host;
	private int port;

	public LdapURL(String url) {
		if (url == null || url.trim().length() == 0) {
			throw new IllegalArgumentException("LDAP URL为空");
		}
		// Several space-separated URLs may be given; the first one counts.
		String first = url.trim().split("\\s+")[0];
		try {
			URI u = new URI(first);
			// A URL without a scheme, such as "//dc1:3268", is taken as ldap.
			scheme = u.getScheme() == null ? "ldap" : u.getScheme().toLowerCase();
			host = u.getHost();
			port = u.getPort();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("LDAP URL不合法：" + url, e);
		}
		if (host == null) {
			throw new IllegalArgumentException("LDAP URL缺少主机：" + url);
		}
		if (port == -1) {
			port = "ldaps".equals(scheme) ? 636 : 389;
		}
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
