/*
 * Reads the engine settings from the server properties. The BPMN support switch and the claim
 * types get a default when unset and are trimmed when set. The three level properties are returned
 * exactly as stored.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;

/**
 * Settings of the process engine, read from the properties of conf/server.xml:
 * <pre>
 * &lt;property name="engine.bpmn.support"&gt;true&lt;/property&gt;
 * &lt;property name="engine.bpmn.level0"&gt;..&lt;/property&gt; (level1, level2: the BPMN elements of each modeling level)
 * &lt;property name="engine.claim.support"&gt;team,role,department,personal&lt;/property&gt;
 * </pre>
 */
public final class AWSServerEngineConfiguration {

	public static final String ENGINE_BPMN_SUPPORT = "engine.bpmn.support";

	public static final String ENGINE_BPMN_LEVEL0 = "engine.bpmn.level0";

	public static final String ENGINE_BPMN_LEVEL1 = "engine.bpmn.level1";

	public static final String ENGINE_BPMN_LEVEL2 = "engine.bpmn.level2";

	public static final String ENGINE_CLAIM_SUPPORT = "engine.claim.support";

	private AWSServerEngineConfiguration() {
	}

	/**
	 * "true" unless the designer's full BPMN palette is switched off ("false").
	 */
	public static String getEngineBPMNSupport() {
		String v = AWSServerConf.getProperty(ENGINE_BPMN_SUPPORT);
		// Example: unset or empty gives "true", and " false " gives "false".
		return UtilString.isEmpty(v) ? "true" : v.trim();
	}

	/**
	 * The BPMN elements of modeling level 0, "" for no limit.
	 */
	public static String getEngineBPMNLevel0() {
		return AWSServerConf.getProperty(ENGINE_BPMN_LEVEL0);
	}

	/**
	 * Like level 0, this returns the raw property, neither trimmed nor defaulted.
	 */
	public static String getEngineBPMNLevel1() {
		return AWSServerConf.getProperty(ENGINE_BPMN_LEVEL1);
	}

	public static String getEngineBPMNLevel2() {
		return AWSServerConf.getProperty(ENGINE_BPMN_LEVEL2);
	}

	/**
	 * The ways a task may be claimed: team, role, department, personal (comma separated); all of
	 * them when the property is not set.
	 */
	public static String getEngineClaimSupport() {
		String v = AWSServerConf.getProperty(ENGINE_CLAIM_SUPPORT);
		// Example: " team,role " gives "team,role"; nothing checks that the names are among the
		// four.
		return UtilString.isEmpty(v) ? "team,role,department,personal" : v.trim();
	}
}
