/*
 * Reports whether the CoE first-run initialisation has finished, by reading one setting.
 */
package com.evvalio.coe.util;

import com.evvalio.coe.system.property.CoePropertyUtil;

/**
 * The first-run initialisation of the CoE app, which ends by setting its property "initEnd".
 */
public final class CoEInitUtil {

	private CoEInitUtil() {
	}

	public static boolean isCoeInitEnd() {
		// Exact, case-sensitive match: a missing key, NULL or "TRUE" all give false.
		return "true".equals(CoePropertyUtil.getPropertyValue("initEnd"));
	}
}
