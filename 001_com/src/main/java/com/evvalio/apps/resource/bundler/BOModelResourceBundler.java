/*
 * Appends "repository/bo" to the app context's path without a separator, so that path must end in
 * "/"; the folder is not checked.
 */
package com.evvalio.apps.resource.bundler;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.ResourceBundler;

/**
 * The business object models of an app: &lt;app&gt;/repository/bo
 */
public class BOModelResourceBundler implements ResourceBundler {

	private final AppContext app;

	public BOModelResourceBundler(AppContext app) {
		this.app = app;
	}

	public String getRealpath() {
		return app.getPath() + "repository/bo";
	}
}
