/*
 * Holds the authentication type an HTTP caller of an ASLP service must use and the parameter that
 * type needs, both fixed at construction. The constants name the types; the constructor does not
 * check its argument against them.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * Opens an ASLP service to HTTP callers and names how they authenticate.
 */
public class HttpASLP {

	/**
	 * by the signed-in session id (sid)
	 */
	public static final String AUTH_AWS_SID = "sid";
	/**
	 * by an access key given in the parameter
	 */
	public static final String AUTH_KEY = "key";
	/**
	 * by an RSA signature
	 */
	public static final String AUTH_RSA = "rsa";

	private String authenticationType;
	private String authenticationParam;

	public HttpASLP(String authenticationType, String authenticationParam) {
		this.authenticationType = authenticationType;
		this.authenticationParam = authenticationParam;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	/**
	 * For AUTH_KEY the access key, for AUTH_RSA the public key.
	 */
	public String getAuthenticationParam() {
		return authenticationParam;
	}
}
