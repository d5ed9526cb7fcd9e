/*
 * Answers configuration calls by reading server settings from AWSServerConf and the desktop and
 * mobile portal addresses from AWSPortalConf, with no caching or checks of its own.
 */
package com.evvalio.sdk.local.api.internal;

import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.sdk.local.api.ConfAPI;

/**
 * The configuration API on conf/server.xml (AWSServerConf) and conf/aws-portal.xml (AWSPortalConf).
 */
public class ConfAPIImpl implements ConfAPI {

	@Override
	public String getInstanceName() {
		return AWSServerConf.getInstanceName();
	}

	@Override
	public String getPortalUrl() {
		return AWSPortalConf.getUrl();
	}

	@Override
	public String getMobileUrl() {
		return AWSPortalConf.getMobileUrl();
	}

	@Override
	public String getServerProperty(String name) {
		return AWSServerConf.getProperty(name);
	}
}
