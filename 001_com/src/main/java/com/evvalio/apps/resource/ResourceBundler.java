package com.evvalio.apps.resource;

/**
 * Where an app keeps the files of one kind of model.
 */
public interface ResourceBundler {

	/**
	 * The model folder of the app, without trailing "/".
	 */
	String getRealpath();
}
