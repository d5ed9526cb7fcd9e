/*
 * Makes random UUID strings and "obj_"-prefixed ids built from them, and reads the high 64 bits of
 * a UUID string.
 */
package com.evvalio.bpms.util;

import java.util.UUID;

public final class UUIDGener {
	public final static String ZERO_UUID = "00000000-0000-0000-0000-000000000000";
	public final static String getUUID() {
		return java.util.UUID.randomUUID().toString();
	}

	public final static String getObjectId() {
		// The hyphens are removed from the UUID by UtilString.replace before "obj_" is put in
		// front.
		return "obj_" + new UtilString(getUUID()).replace("-", "");
	}

	public final static Long getMostSignificantBits(String uuid) {
		// UUID.fromString throws IllegalArgumentException for text that is not in UUID form.
		return UUID.fromString(uuid).getMostSignificantBits();
	}

}
