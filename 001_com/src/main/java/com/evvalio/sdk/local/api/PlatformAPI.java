/*
 * Exposes the running server, its engine, the portal languages and whether the server runs in a
 * cluster.
 */
package com.evvalio.sdk.local.api;

import java.util.List;

import com.evvalio.bpms.server.AWSEngineInterface;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.conf.portal.LanguageModel;

/**
 * The platform: the server and its engine, languages, cluster.
 */
public interface PlatformAPI {

	/**
	 * The engine of the platform, to be started by tools that run outside the server.
	 */
	public AWSEngineInterface getAWSEngine();

	/**
	 * The server object of this platform.
	 */
	public AWSServer getAWSServer();

	/**
	 * The name of the default language of the portal.
	 */
	public String getDefaultLanguage();

	/**
	 * The languages of the portal; getDefaultLanguage names the default among them.
	 */
	public List<LanguageModel> getlanguages();

	/**
	 * Whether the server runs as a node of a cluster.
	 */
	public boolean isCluster();
}
