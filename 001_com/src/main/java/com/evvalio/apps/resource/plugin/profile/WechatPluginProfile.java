/*
 * Profile of a message handler, identified only by its class name.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A handler of messages from an instant-messaging channel.
 */
public class WechatPluginProfile extends AWSPluginProfile {

	public WechatPluginProfile(String clazzName) {
		super(clazzName);
	}
}
