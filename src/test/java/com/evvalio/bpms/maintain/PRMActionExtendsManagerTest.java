package com.evvalio.bpms.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvalio.bpms.maintain.plugin.PRMActionExtendsManager;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsPluginProfile;

import org.junit.Test;

/**
 * The registry of the maintenance console's action extensions: a profile is found by its class
 * name or its id, and removed by its class name. Its scope says on which list its actions show.
 */
public class PRMActionExtendsManagerTest {

	@Test
	public void registersFindsAndRemovesAProfile() {
		PRMActionExtendsPluginProfile p = new PRMActionExtendsPluginProfile("test.prm.action", "Test action", "test.prm.TestAction", "task", false);
		assertTrue(PRMActionExtendsManager.registerPlugin(null, p));
		try {
			assertSame(p, PRMActionExtendsManager.getProfile("test.prm.TestAction"));
			assertSame(p, PRMActionExtendsManager.getFormCommentProfile("test.prm.action"));
			assertEquals("task", p.getScope());
			assertEquals("Test action", p.getName());
			assertFalse(p.isCommon());
		} finally {
			assertTrue(PRMActionExtendsManager.destroyPlugin(null, p));
		}
		assertNull(PRMActionExtendsManager.getProfile("test.prm.TestAction"));
		assertNull(PRMActionExtendsManager.getFormCommentProfile("test.prm.action"));
	}

	@Test
	public void aProfileWithoutScopeServesBothLists() {
		PRMActionExtendsPluginProfile p = new PRMActionExtendsPluginProfile("test.prm.all", "All", "test.prm.AllAction", "", true);
		assertEquals("all", p.getScope());
		assertTrue(p.isCommon());
		assertEquals("test.prm.AllAction", p.getClazzName());
	}
}
