/*
 * Starts the engine through the SDK before each JUnit 3 test and writes START and END marker lines
 * around the test in the engine debug log. If startup throws, the stack trace is printed and the
 * test body still runs.
 */
package com.evvalio.bpms.test;

import com.evvalio.bpms.bpmn.engine.core.EngineDebug;
import com.evvalio.sdk.local.SDK;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

public class EngineTestCase extends TestCase {

	public EngineTestCase() {
	}

	public EngineTestCase(String name) {
		super(name);
	}

	@Override
	protected void setUp() {
		try {
			SDK.getPlatformAPI().getAWSEngine().startup(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void runTest() throws Throwable {
		EngineDebug.info("####### (START) " + getName() + "################################");
		try {
			super.runTest();
		} catch (AssertionFailedError e) {
			throw e;
		} catch (Throwable e) {
			throw e;
		} finally {
			// Because this is in a finally block, the END line is logged when the test passes and
			// also when it throws, and both catch blocks rethrow the error unchanged.
			EngineDebug.info("####### ( END ) " + getName() + "################################");
		}
	}

}
