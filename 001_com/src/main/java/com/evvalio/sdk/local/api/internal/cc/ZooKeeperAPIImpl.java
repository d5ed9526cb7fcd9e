/*
 * Opens a ZooKeeper session for a connection model, waits until it connects or five seconds pass,
 * then adds the model's credentials. isConnected reads the live session state, and close ends the
 * session.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.api.cc.ZooKeeperAPI;

/**
 * A ZooKeeper connection of the connection center: connectString, and authInfo
 * ("scheme:auth", e.g. digest:user:password). The constructor waits up to the session timeout for
 * the session to open.
 */
public class ZooKeeperAPIImpl implements ZooKeeperAPI {
	private static final int SESSION_TIMEOUT = 5000;

	private final ZooKeeper zk;

	public ZooKeeperAPIImpl(CCModel model) {
		CountDownLatch connected = new CountDownLatch(1);
		try {
			// The watcher counts the latch down only on SyncConnected, so the wait ends as soon as
			// the session is up.
			zk = new ZooKeeper(model.optString("connectString"), SESSION_TIMEOUT, event -> {
				if (event.getState() == KeeperState.SyncConnected) {
					connected.countDown();
				}
			});
			// The result of await is not checked. After the timeout the constructor returns with a
			// session that may still be connecting, and isConnected tells which.
			connected.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (IOException | InterruptedException e) {
			throw new CCException(e);
		}
		String auth = model.optString("authInfo");
		// The value is split at the first colon. "digest:user:password" gives scheme "digest" and
		// auth bytes "user:password". A value with no colon, or with a leading one, adds nothing.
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
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
	}
}
