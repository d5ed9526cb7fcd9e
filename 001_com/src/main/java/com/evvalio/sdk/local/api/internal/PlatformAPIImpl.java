/*
 * Exposes the server singleton, the portal language settings and the cluster flag. It also offers
 * one engine object that prepares the working directory and database pool without the servers.
 * ENGINE is static, so every PlatformAPIImpl hands out the same LocalEngine and shares its start
 * state. isStart stays false and both times stay 0 until startup has succeeded once.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.List;

import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.database.DBPoolsManager;
import com.evvalio.bpms.server.AWSEngineInterface;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.IniSystem;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.api.PlatformAPI;

/**
 * The platform API on the server, its configuration and the cluster.
 */
public class PlatformAPIImpl implements PlatformAPI {
	private static final LocalEngine ENGINE = new LocalEngine();

	@Override
	public AWSEngineInterface getAWSEngine() {
		return ENGINE;
	}

	@Override
	public AWSServer getAWSServer() {
		return AWSServer.getInstance();
	}

	@Override
	public String getDefaultLanguage() {
		return AWSPortalConf.getDefaultLanguage();
	}

	@Override
	public List<LanguageModel> getlanguages() {
		return AWSPortalConf.getLanguages();
	}

	@Override
	public boolean isCluster() {
		return ClusterAPI.isCluster();
	}

	/**
	 * The engine without the servers: the configuration of the working directory and the database
	 * pool, for tools that run outside the server. It starts once.
	 */
	private static final class LocalEngine implements AWSEngineInterface {
		/**
		 * Both times are set around the init steps of the first successful startup, so their
		 * difference is how long that startup took.
		 */
		private long startBeginTime;
		private long startEndTime;
		/**
		 * Volatile because isStart is not synchronized and must see the flag that startup sets in
		 * another thread.
		 */
		private volatile boolean start;

		@Override
		public String getProcessEngineVersion() {
			return AWSServer.getInstance().getAWSVersion();
		}

		@Override
		public long getStartBeginTime() {
			return startBeginTime;
		}

		@Override
		public long getStartEndTime() {
			return startEndTime;
		}

		@Override
		public boolean isStart() {
			return start;
		}

		@Override
		public synchronized void startup(String[] args) throws AWSException {
			// Repeated calls return at once; synchronized makes a concurrent second caller wait
			// for the first instead of running init twice.
			if (start) {
				return;
			}
			startBeginTime = System.currentTimeMillis();
			try {
				IniSystem.initEngine();
				// The pool is only initialised when it is not yet set up, so startup also works
				// after something else has already created it.
				if (!DBPoolsManager.getInstance().isInit()) {
					DBPoolsManager.getInstance().init();
				}
			} catch (RuntimeException e) {
				// Only runtime exceptions are wrapped; start stays false, so a later call runs the
				// whole sequence again.
				throw new AWSException("引擎启动失败", e);
			}
			startEndTime = System.currentTimeMillis();
			start = true;
		}
	}
}
