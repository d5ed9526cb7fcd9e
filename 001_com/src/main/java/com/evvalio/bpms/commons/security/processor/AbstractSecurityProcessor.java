/*
 * Adds two operations to the encryption contract of SecurityProcessorInterface. Every subclass
 * must supply a content hash, while the password lookup by default returns the password passed in
 * unchanged. A subclass overrides getPassword only when the password to check comes from another
 * store.
 */
package com.evvalio.bpms.commons.security.processor;

import java.util.Map;

/**
 * Base of the security processors: encryption of streams, texts and files (SecurityProcessorInterface),
 * the hash code of a content, and the password a user signs in with.
 */
public abstract class AbstractSecurityProcessor implements SecurityProcessorInterface {

	/**
	 * The hash code of the content of the parameters, null if the processor computes none
	 */
	public abstract String calculateHashcode(Map<String, Object> param);

	/**
	 * The password to check for the user. The platform keeps the password it was given; a
	 * processor that keeps passwords elsewhere (a key store, a directory) returns its own.
	 */
	public String getPassword(String uid, String oldPassword) {
		return oldPassword;
	}
}
