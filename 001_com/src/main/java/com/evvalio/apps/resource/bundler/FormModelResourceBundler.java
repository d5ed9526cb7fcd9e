/*
 * Appends "repository/form" to the app context's path without a separator, so that path must end
 * in "/"; the folder is not checked.
 */
package com.evvalio.apps.resource.bundler;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.ResourceBundler;

/**
 * The form models of an app: &lt;app&gt;/repository/form
 */
public class FormModelResourceBundler implements ResourceBundler {

	private final AppContext app;

	public FormModelResourceBundler(AppContext app) {
		this.app = app;
	}

	public String getRealpath() {
		return app.getPath() + "repository/form";
	}
}
