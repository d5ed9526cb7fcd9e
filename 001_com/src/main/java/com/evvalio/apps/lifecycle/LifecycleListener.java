/*
 * Callback that receives the context of an app that has just started.
 */
package com.evvalio.apps.lifecycle;

import com.evvalio.apps.resource.AppContext;

/**
 * Registered through {@link AppServiceController#regist}: told whenever another app starts.
 */
public interface LifecycleListener {

	void start(AppContext app);
}
