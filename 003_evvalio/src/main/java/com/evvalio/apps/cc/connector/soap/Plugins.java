package com.evvalio.apps.cc.connector.soap;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CCConnectorPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.server.fs.impl.CCKsProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares this app's plugins.
 */
public class Plugins implements PluginListener {
	/**
	 * Registers four plugins: the "ws" connector backed by WSConnector, the "wsprovider" type
	 * with no implementation class, a file processor for keystore attachments under "cc", and
	 * the ASLP service getAPI (a SOAPAPI of a connection, for signed-in callers over HTTP).
	 */
	public List<AWSPluginProfile> register(final AppContext context) {
		List<AWSPluginProfile> list = new ArrayList<>();
		list.add(new CCConnectorPluginProfile(WSConnector.class.getName(), "ws"));
		list.add(new CCConnectorPluginProfile(null, "wsprovider"));
		list.add(
				new DCPluginProfile("cc", CCKsProcessor.class.getName(), "CC密钥库附件", true, false));
		list.add(new ASLPPluginProfile("getAPI", AslpGetAPI.class.getName(), "获取SOAP连接的API", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));

		return list;
	}
}
