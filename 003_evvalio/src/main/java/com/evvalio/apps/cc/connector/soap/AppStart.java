/*
 * Registers the RESTful and web service connections that each loaded app owns with WsServer.
 * loadServices groups the cached "httpApi" and "wsprovider" connection models by app id and
 * registers those whose policy is in effect, logging a per-app count. It runs at once from after()
 * when the server status is 0. Otherwise, before() runs once per JVM when the status is 2 and adds
 * a listener. When a "status" property changes, the listener removes itself and runs loadServices.
 * start() registers the services of a single app that starts later, unless that app is this
 * connector itself.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.apps.cc.connector.constant.SoapConstant;
import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.LifecycleListener;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import org.apache.cxf.jaxws.spi.ProviderImpl;

public class AppStart implements AppListener, LifecycleListener {

	/**
	 * A non-null listener is removed first, so it fires only once, and it forces loading whatever
	 * the status is. HashMultimap.get returns an empty collection for an app with no models, never
	 * null. Failures are caught per model, so one bad model does not stop the others.
	 */
	private void loadServices(final AppContext context, final PropertyChangeListener listener) {
		if (listener != null) {
			AWSServer.getInstance().removeListener(listener);
		}
		if (AWSServer.getInstance().getStatus() == 0 || listener != null) {
			final Multimap<String, CCModel> https = HashMultimap.create();
			CCCache.getInstance().getListByType2("httpApi").forEachRemaining(model -> {
				https.put(model.getAppId(), model);
			});
			final Multimap<String, CCModel> soaps = HashMultimap.create();
			CCCache.getInstance().getListByType2("wsprovider").forEachRemaining(model -> {
				soaps.put(model.getAppId(), model);
			});
			int success = 0;
			for (AppLoader loader : AppsLoader.getInstance().getAppLoaders().values()) {
				/*
				 * 注册RESTful
				 */
				success = 0;
				Collection<CCModel> rests = https.get(loader.getAppContext().getId());
				if (!UtilString.isEmpty(rests)) {
					for (CCModel cc : rests) {
						if (!CCUtil.isPolicyEffect(cc)) {
							continue;
						}
						try {
							if (WsServer.getInstance().regiestRS_(cc)) {
								ConsolePrinter.info("[" + loader.getAppContext().getName() + "]注册RESTful[" + cc.getName()
										+ "][成功]");
								// A RESTful model counts only when regiestRS_ returns true. A web
								// service model counts whenever regiestWS_ does not throw.
								success++;
							}
						} catch (Exception e) {
							ConsolePrinter.err("[" + loader.getAppContext().getName() + "]注册RESTful[" + cc.getName() + " -> "
									+ cc.getString("serviceImpl") + "][" + ExceptionUtil.getMessage(e) + "]");
							e.printStackTrace();
						}
					}
				}
				if (success > 0) {
					ConsolePrinter.info("[" + loader.getAppContext().getName() + "]注册RESTful[" + success + "个]");
				}
				/*
				 * 注册Web Service
				 */
				success = 0;
				Collection<CCModel> wses = soaps.get(loader.getAppContext().getId());
				if (!UtilString.isEmpty(wses)) {
					for (CCModel cc : wses) {
						if (!CCUtil.isPolicyEffect(cc)) {
							continue;
						}
						try {
							WsServer.getInstance().regiestWS_(cc);
							ConsolePrinter.info("[" + loader.getAppContext().getName() + "]注册Web Service[" + cc.getName()
									+ "][成功]");
							success++;
						} catch (Exception e) {
							ConsolePrinter.err("[" + loader.getAppContext().getName() + "]注册Web Service[" + cc.getName()
									+ " -> " + cc.getString("serviceImpl") + "][" + ExceptionUtil.getMessage(e) + "]");
							e.printStackTrace();
						}
					}
				}
				if (success > 0) {
					ConsolePrinter.info("[" + loader.getAppContext().getName() + "]注册Web Service[" + success + "个]");
				}
			}
		}
	}

	public void after(AppContext context) {
		// Makes JAX-WS resolve to CXF, which MyAdaptor's cast to DispatchImpl relies on.
		System.setProperty("javax.xml.ws.spi.Provider", ProviderImpl.class.getName());
		AppServiceController.regist(context, "regist", this);
		if (AWSServer.getInstance().getStatus() == 0) {
			try {
				loadServices(context, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static, so the status listener is added at most once even if before() runs again.
	 */
	private static boolean loaded = false;

	public boolean before(final AppContext context) {
		// 启用连接器
		if (AWSServer.getInstance().getStatus() == 2 && loaded == false) {
			loaded = true;
			final PropertyChangeListener listener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("status")) {
						try {
							loadServices(context, this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			AWSServer.getInstance().addPropertyChangeListener(listener);
		}
		return true;
	}

	public void start(AppContext app) {
		// This connector's own app is excluded, because loadServices already covers all apps.
		if (AWSServer.getInstance().isServiceReady() && !SoapConstant.APP_SOAP.equals(app.getId())) {
			WsServer.getInstance().regiestByAppId(app.getId());
		}
	}
}
