/*
 * Answers questions about policy models and about the log, service-level and audit switches of a
 * connection type. The switch answers come from the Node that CCLoader gives for the type. A
 * switch exists when the node has a non-empty default for it, and that default reads as true or
 * false.
 */
package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.conf.Node;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;

/**
 * Settings of the policy models and of the switches that the setting pages of a connection type
 * show.
 */
public class PropertiesUtil {

	public static final int PROP_LOG = 1;
	public static final int PROP_SLA = 2;
	public static final int PROP_AUDIT = 3;

	private PropertiesUtil() {
	}

	/**
	 * An access-control policy for publishing services (serviceType "publish"), as opposed to one for
	 * calling services.
	 */
	public static boolean isPolicyPublish(CCModel cc) {
		// A model without serviceType is not a publish policy.
		return "publish".equals(cc.getString("serviceType"));
	}

	/**
	 * Whether a policy applies to web services (typeWebService; unset counts as yes).
	 */
	public static boolean isPolicySupportSOAP(CCModel cc) {
		String s = cc.getString("typeWebService");
		// Only a value that parses as true counts besides empty: "true" gives yes, while "false"
		// or "yes" gives no.
		return UtilString.isEmpty(s) || Boolean.parseBoolean(s);
	}

	/**
	 * An unknown type or an unknown prop number gives null, which both public methods below read
	 * as "no switch" and "off".
	 */
	private static String getDef(String type, int prop) {
		Node node = CCLoader.getNode(type);
		if (node == null) {
			return null;
		}
		switch (prop) {
		case PROP_LOG:
			return node.getLogDef();
		case PROP_SLA:
			return node.getSlaDef();
		case PROP_AUDIT:
			return node.getAuditDef();
		default:
			return null;
		}
	}

	/**
	 * Whether the models of a type have the switch (1 log, 2 service level, 3 audit).
	 */
	public static boolean isPropertySupport(String type, int prop) {
		// Example: a logDef of "false" still means the type has a log switch, only with the
		// default off.
		return !UtilString.isEmpty(getDef(type, prop));
	}

	/**
	 * The default of the switch for a new model of the type.
	 */
	public static boolean getPropertyDef(String type, int prop) {
		// Boolean.parseBoolean(null) is false, so an unsupported switch also defaults to off.
		return Boolean.parseBoolean(getDef(type, prop));
	}
}
