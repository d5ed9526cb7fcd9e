package com.evvalio.sdk.local.api.internal.cc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.ZooKeeper;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.api.cc.ZooKeeperAPI;

/**
 * A ZooKeeper connection of the connection center: connectString, and authInfo
 * ("scheme:auth", e.g. digest:user:password).
 */
public class ZooKeeperAPIImpl implements ZooKeeperAPI {
	private static final int SESSION_TIMEOUT = 5000;

	private final ZooKeeper zk;

	public ZooKeeperAPIImpl(CCModel model) {
		try {
			zk = new ZooKeeper(model.optString("connectString"), SESSION_TIMEOUT, event -> {
			});
		} catch (IOException e) {
			throw new CCException(e);
		}
		String auth = model.optString("authInfo");
		if (!UtilString.isEmpty(auth) && auth.indexOf(':') > 0) {
			int i = auth.indexOf(':');
			zk.addAuthInfo(auth.substring(0, i), auth.substring(i + 1).getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public boolean isConnected() {
		return zk.getState().isConnected();
	}

	@Override
	public void close() {
		try {
			zk.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
