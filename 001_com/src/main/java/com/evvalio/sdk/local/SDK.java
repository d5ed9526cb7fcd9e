/*
 * Finds each API implementation by reflection, from the simple name of the API interface. Service
 * APIs go through service, which creates the implementation on first use and caches it for all
 * later callers. Query APIs go through query, which builds a fresh instance on every call. Both
 * rely on newImpl, which needs a no-argument constructor it can call and reports failures as
 * AWSAPIException.
 */
package com.evvalio.sdk.local;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.evvalio.exception.AWSAPIException;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOAPI;
import com.evvalio.sdk.local.api.CCAPI;
import com.evvalio.sdk.local.api.ConfAPI;
import com.evvalio.sdk.local.api.DCAPI;
import com.evvalio.sdk.local.api.DelegationAPI;
import com.evvalio.sdk.local.api.DictAPI;
import com.evvalio.sdk.local.api.FormAPI;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.I18NAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.ManagementAPI;
import com.evvalio.sdk.local.api.NotificationAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PermAPI;
import com.evvalio.sdk.local.api.PlatformAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.ProcessAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.RepositoryAPI;
import com.evvalio.sdk.local.api.RuleAPI;
import com.evvalio.sdk.local.api.SADAPI;
import com.evvalio.sdk.local.api.SLAAPI;
import com.evvalio.sdk.local.api.TaskAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;

/**
 * The entry to the local API of the platform. Each API is served by the class of the same name
 * with the suffix Impl in the package com.evvalio.sdk.local.api.internal; the services are made
 * once and shared, the queries are made new on each call (they hold their conditions).
 */
public final class SDK {
	private static final String IMPL_PACKAGE = "com.evvalio.sdk.local.api.internal.";

	/**
	 * Keyed by the API interface; each value is the one shared implementation of that interface.
	 */
	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

	private SDK() {
	}

	/**
	 * The shared implementation of an API.
	 */
	private static <T> T service(Class<T> api) {
		Object impl = SERVICES.get(api);
		// A plain read comes first, so a cached service is returned without going through
		// computeIfAbsent.
		if (impl == null) {
			// computeIfAbsent runs newImpl at most once per key, even when threads race; if
			// newImpl throws, nothing is stored and the next call tries again.
			impl = SERVICES.computeIfAbsent(api, SDK::newImpl);
		}
		// cast throws ClassCastException if the Impl class does not implement the interface.
		return api.cast(impl);
	}

	/**
	 * A new instance of the implementation of an API.
	 */
	private static <T> T query(Class<T> api) {
		// Not cached: each call builds a new instance, so conditions set on one query never reach
		// another.
		return api.cast(newImpl(api));
	}

	private static Object newImpl(Class<?> api) {
		// For TaskAPI this is IMPL_PACKAGE followed by TaskAPIImpl.
		String className = IMPL_PACKAGE + api.getSimpleName() + "Impl";
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			// A missing class gets a message that names the API and the class looked for.
			throw new AWSAPIException("API不可用：" + api.getSimpleName() + "（缺少实现类" + className + "）");
		} catch (ReflectiveOperationException e) {
			// The cause is unwrapped first: for an InvocationTargetException it is the exception
			// the constructor threw.
			throw new AWSAPIException(e.getCause() != null ? e.getCause() : e);
		}
	}

	public static AppAPI getAppAPI() {
		return service(AppAPI.class);
	}

	public static RuleAPI getRuleAPI() {
		return service(RuleAPI.class);
	}

	public static ORGAPI getORGAPI() {
		return service(ORGAPI.class);
	}

	public static BOAPI getBOAPI() {
		return service(BOAPI.class);
	}

	public static LogAPI getLogAPI() {
		return service(LogAPI.class);
	}

	public static TaskAPI getTaskAPI() {
		return service(TaskAPI.class);
	}

	public static ProcessAPI getProcessAPI() {
		return service(ProcessAPI.class);
	}

	public static PortalAPI getPortalAPI() {
		return service(PortalAPI.class);
	}

	public static FormAPI getFormAPI() {
		return service(FormAPI.class);
	}

	public static PermAPI getPermAPI() {
		return service(PermAPI.class);
	}

	public static SLAAPI getSLAAPI() {
		return service(SLAAPI.class);
	}

	public static DCAPI getDCAPI() {
		return service(DCAPI.class);
	}

	public static ConfAPI getConfAPI() {
		return service(ConfAPI.class);
	}

	public static RepositoryAPI getRepositoryAPI() {
		return service(RepositoryAPI.class);
	}

	public static PlatformAPI getPlatformAPI() {
		return service(PlatformAPI.class);
	}

	public static CCAPI getCCAPI() {
		return service(CCAPI.class);
	}

	public static NotificationAPI getNotificationAPI() {
		return service(NotificationAPI.class);
	}

	public static SADAPI getSADAPI() {
		return service(SADAPI.class);
	}

	public static DictAPI getDictAPI() {
		return service(DictAPI.class);
	}

	public static DelegationAPI getDelegationAPI() {
		return service(DelegationAPI.class);
	}

	public static ManagementAPI getManagementAPI() {
		return service(ManagementAPI.class);
	}

	public static I18NAPI getI18NAPI() {
		return service(I18NAPI.class);
	}

	/**
	 * A new query on the working task instances.
	 */
	public static TaskQueryAPI getTaskQueryAPI() {
		// Calling this again gives a fresh query without conditions, so keep the returned instance
		// while adding conditions.
		return query(TaskQueryAPI.class);
	}

	/**
	 * A new query on the history task instances.
	 */
	public static HistoryTaskQueryAPI getHistoryTaskQueryAPI() {
		return query(HistoryTaskQueryAPI.class);
	}

	/**
	 * A new query on the process instances.
	 */
	public static ProcessQueryAPI getProcessQueryAPI() {
		return query(ProcessQueryAPI.class);
	}
}
