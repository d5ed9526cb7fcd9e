/*
 * Callback pair the container invokes around one lifecycle step with the app's context, where
 * before() can veto the step and after() follows it.
 */
package com.evvalio.apps.listener;

import com.evvalio.apps.resource.AppContext;

/**
 * A listener an app names in its manifest for a lifecycle step (install, start, stop, upgrade,
 * uninstall). before() may refuse the step by returning false; after() runs once it is done.
 */
public interface AppListener {

	boolean before(AppContext context);

	void after(AppContext context);
}
