/*
 * Registers one action-extension profile in the static PRMActionExtendsManager registry, checks
 * that the lookup by class name and the lookup by id both return that same instance, then destroys
 * it and checks that neither lookup finds it any more.
 */
package com.evvalio.bpms.maintain;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvalio.bpms.maintain.plugin.PRMActionExtendsManager;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsPluginProfile;

import org.junit.Test;

/**
 * The registry of the maintenance console's action extensions: a profile is found by its class
 * name or its id, and removed by its class name.
 */
public class PRMActionExtendsManagerTest {

	@Test
	public void registersFindsAndRemovesAProfile() {
		PRMActionExtendsPluginProfile p = new PRMActionExtendsPluginProfile("test.prm.action", "Test action", "test.prm.TestAction", "task", false);
		assertTrue(PRMActionExtendsManager.registerPlugin(null, p));
		try {
			assertSame(p, PRMActionExtendsManager.getProfile("test.prm.TestAction"));
			assertSame(p, PRMActionExtendsManager.getFormCommentProfile("test.prm.action"));
		} finally {
			// Destroying in finally keeps the static registry clear of the test profile even when
			// a lookup assertion fails, so no later test sees a leftover entry.
			assertTrue(PRMActionExtendsManager.destroyPlugin(null, p));
		}
		assertNull(PRMActionExtendsManager.getProfile("test.prm.TestAction"));
		assertNull(PRMActionExtendsManager.getFormCommentProfile("test.prm.action"));
	}
}
