/*
 * Stand-in for the HTML-to-PDF app com.evvalio.apps.htmltopdf (an app of its own, outside this
 * program): the plugin listener its manifest names (apps/install/com.evvalio.apps.htmltopdf), which
 * declares the ASLP service formURLToPdf.
 */
package com.evvalio.apps.htmltopdf;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the plugins of the HTML-to-PDF app: the ASLP service formURLToPdf.
 */
public class Plugins implements PluginListener {

	public List<AWSPluginProfile> register(AppContext context) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		list.add(new ASLPPluginProfile("formURLToPdf", FormURLToPdf.class.getName(), "表单页面转为PDF文件", null));
		return list;
	}
}
