/*
 * Maps each profile class to a display name and a registry class name, and routes register and
 * destroy requests to that registry by reflection. The table is filled once when the class loads.
 * Profile classes that may be absent are added by name and left out if they cannot be loaded.
 * dispatch picks the most specific meta for a profile, loads its registry, and calls either an
 * AWSPlugin instance or a static method found by name and parameter types. Failures are logged
 * against the app and reported as false instead of being thrown. A missing registry class is
 * logged as a warning and counts as success.
 */
package com.evvalio.apps.resource.plugin.meta;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.AWSPlugin;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppCustomActionPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.BPMNImpPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CCConnectorPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCStorePluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormThemePluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FullSearchPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerPluginProfile;
import com.evvalio.apps.resource.plugin.profile.OrgSyncPluginProfile;
import com.evvalio.apps.resource.plugin.profile.PALExtendsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.PALMethodPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessTrackPluginProfile;
import com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.WechatPluginProfile;
import com.evvalio.exception.ExceptionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kinds of plugins and the registries that take them. Registries are looked up by class name
 * when a profile is registered, so a part of the platform that is not present only leaves its
 * kind of plugin without a registry.
 */
public final class PluginMetas {

	/**
	 * Copy-on-write, so getList and getMeta can iterate without locking; every entry is added in
	 * the static block below.
	 */
	private static final List<PluginMeta> METAS = new CopyOnWriteArrayList<PluginMeta>();

	static {
		// Order rarely matters, because getMeta prefers the most specific class. If one profile
		// class were listed twice, the later entry would win.
		add(AtFormulaPluginProfile.class, "@公式", "com.evvalio.bpms.commons.at.ExpressionManager");
		// Caches register through initCache and have no destroy method, so destroying a cache
		// profile calls nothing and reports success.
		add(CachePluginProfile.class, "缓存", "com.evvalio.bpms.commons.cache.CacheManager", "initCache", null);
		add(DCPluginProfile.class, "DC文件处理器", "com.evvalio.bpms.server.fs.dc.DCProfileManager");
		add(CloudDCPluginProfile.class, "CloudDC文件处理器", "com.evvalio.bpms.server.fs.dc.cloud.CloudDCProfileManager");
		add(DCStorePluginProfile.class, "DC存储", "com.evvalio.bpms.server.fs.dc.cloud.DCStoreProfileManager");
		// Added by name because this profile class may not be on the classpath; when it is
		// missing, this kind is left out of the table entirely.
		addByName("com.evvalio.apps.resource.plugin.profile.ACPluginProfile", "访问控制", "com.evvalio.bpms.commons.security.ac.ACProfileManager");
		add(ASLPPluginProfile.class, "ASLP服务", "com.evvalio.apps.resource.interop.aslp.ASLPExecuter");
		add(AppExtensionProfile.class, "AppExtension", "com.evvalio.bpms.commons.appextension.AppExtensionManager");
		add(AddOnsPluginProfile.class, "AddOns", "com.evvalio.bpms.commons.addons.AddOnsManager");
		add(HumanPerformerPluginProfile.class, "参与者路由", "com.evvalio.bpms.commons.performer.HumanPerformerManager");
		add(SkinsPluginProfile.class, "门户风格", "com.evvalio.bpms.commons.portal.skins.PortalSkinsManager");
		add(FormUIPluginProfile.class, "表单UI组件", "com.evvalio.bpms.ui.base.FormUIManager");
		add(FormThemePluginProfile.class, "表单风格", "com.evvalio.bpms.form.design.theme.FormThemeManager");
		add(BPMNImpPluginProfile.class, "BPMN导入", "com.evvalio.bpms.bpmn.modeler.imp.BPMNImpProfileManager");
		add(ProcessTrackPluginProfile.class, "流程跟踪图", "com.evvalio.bpms.commons.track.ProcessTrackProfileManager");
		add(OrgSyncPluginProfile.class, "组织同步", "com.evvalio.bpms.org.event.OrgSyncManager");
		// Custom method names, used only if this class does not implement AWSPlugin.
		add(CCConnectorPluginProfile.class, "CC连接器", "com.evvalio.bpms.cc.plugin.AbstCCConnector", "regist", "unregist");
		// A null registry means profiles of this kind are only recorded: dispatch returns true
		// without calling anything.
		add(WechatPluginProfile.class, "即时消息", null);
		add(FullSearchPluginProfile.class, "全文检索", null);
		add(PALMethodPluginProfile.class, "PAL建模方法", null);
		add(PALExtendsPluginProfile.class, "PAL扩展", null);
		add(ProcessPublicEventPluginProfile.class, "流程公共事件", null);
		add(AppCustomActionPluginProfile.class, "应用自定义动作", null);
		addByName("com.evvalio.bpms.commons.security.processor.SecurityProcessorProfile", "安全处理器", "com.evvalio.bpms.commons.security.processor.SecurityProcessorPlugin");
		addByName("com.evvalio.bpms.form.engine.plugin.FormCommentExtendsPluginProfile", "审核意见扩展", "com.evvalio.bpms.form.engine.plugin.FormCommentExtendsPlugin");
		addByName("com.evvalio.bpms.form.engine.plugin.FormToolbarActionExtendsPluginProfile", "表单工具栏扩展", "com.evvalio.bpms.form.engine.plugin.FormToolbarActionExtendsPlugin");
		addByName("com.evvalio.bpms.maintain.plugin.PRMActionExtendsPluginProfile", "流程维护扩展", "com.evvalio.bpms.maintain.plugin.PRMActionExtendsPlugin");
	}

	private PluginMetas() {
	}

	/**
	 * Default method names for registries that are called through static methods.
	 */
	private static void add(Class<? extends AWSPluginProfile> profile, String name, String registry) {
		add(profile, name, registry, "registerPlugin", "destoryPlugin");
	}

	private static void add(Class<? extends AWSPluginProfile> profile, String name, String registry, String registerMethod, String destroyMethod) {
		METAS.add(new PluginMeta(profile, name, registry, registerMethod, destroyMethod));
	}

	@SuppressWarnings("unchecked")
	private static void addByName(String profileClass, String name, String registry) {
		try {
			// initialize is false, so probing for the class does not run its static initializers.
			// LinkageError also covers a class that is present but whose dependencies are missing.
			Class<?> c = Class.forName(profileClass, false, PluginMetas.class.getClassLoader());
			// A class that exists but is not a profile is skipped without a log entry.
			if (AWSPluginProfile.class.isAssignableFrom(c)) {
				add((Class<? extends AWSPluginProfile>) c, name, registry);
			}
		} catch (ClassNotFoundException | LinkageError e) {
			// that part of the platform is not present: no plugins of this kind
		}
	}

	/**
	 * Returns a snapshot, so callers may change the list without touching the table.
	 */
	public static List<PluginMeta> getList() {
		return new ArrayList<PluginMeta>(METAS);
	}

	/**
	 * The meta of a profile: the one of its class, else the one of its nearest known superclass.
	 */
	public static PluginMeta getMeta(AWSPluginProfile profile) {
		PluginMeta found = null;
		for (PluginMeta m : METAS) {
			// A meta replaces the current pick when its class is the same as the pick's class or a
			// subclass of it. For example, a subclass of CachePluginProfile with no entry of its
			// own matches only the cache entry and gets it.
			if (m.getProfile().isInstance(profile) && (found == null || found.getProfile().isAssignableFrom(m.getProfile()))) {
				found = m;
			}
		}
		// Null when no listed class is the profile's class or one of its superclasses.
		return found;
	}

	/**
	 * The name of the kind of plugin a profile declares, e.g. "缓存".
	 */
	public static String getName(AWSPluginProfile profile) {
		// Falls back to the simple class name for an unknown kind, and to an empty string for a
		// null profile.
		PluginMeta m = profile == null ? null : getMeta(profile);
		return m == null ? (profile == null ? "" : profile.getClass().getSimpleName()) : m.getName();
	}

	/**
	 * Hands a profile to the registry of its kind.
	 *
	 * @return false when the registry refused it or failed; true when it took it, or when its
	 *         kind has no registry in this server (the profile then only stands in the app's list)
	 */
	public static boolean registerPlugin(AppContext app, AWSPluginProfile profile) {
		return dispatch(app, profile, true);
	}

	/**
	 * Same routing as registerPlugin, using the destroy method name.
	 */
	public static boolean destoryPlugin(AppContext app, AWSPluginProfile profile) {
		return dispatch(app, profile, false);
	}

	private static boolean dispatch(AppContext app, AWSPluginProfile profile, boolean register) {
		// profile must not be null, because the unknown-kind warning below reads its class.
		PluginMeta meta = getMeta(profile);
		if (meta == null) {
			AppsLogger.warn(app, (register ? "注册" : "销毁") + "插件[" + profile.getClass().getName() + "]被忽略，原因是未知的插件类型");
			// An unknown kind is refused, unlike a kind with no registry, which is accepted.
			return false;
		}
		String methodName = register ? meta.getRegisterMethod() : meta.getDestroyMethod();
		// There is no registry, or no method for this direction, so nothing is called and the
		// profile counts as handled.
		if (meta.getRegistry() == null || methodName == null) {
			return true;
		}
		Class<?> registry;
		try {
			// Loaded with initialization here, unlike in addByName, because its methods are about
			// to be invoked.
			registry = Class.forName(meta.getRegistry(), true, PluginMetas.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			AppsLogger.warn(app, meta.getName() + "[" + profile.getClazzName() + "]未注册，原因是服务器未提供" + meta.getName() + "的注册表");
			// An absent registry is only a warning, so the result is still success.
			return true;
		}
		try {
			// An AWSPlugin registry takes precedence, and the configured method names are then
			// ignored.
			if (AWSPlugin.class.isAssignableFrom(registry)) {
				AWSPlugin plugin = pluginInstance(registry);
				return register ? plugin.registerPlugin(app, profile) : plugin.destoryPlugin(app, profile);
			}
			// Looks for a static method by name taking either (AppContext, profile) or (profile),
			// matched against the profile's runtime class.
			Method m = findMethod(registry, methodName, profile.getClass());
			// For destroy only, a method named destroyPlugin is tried as a second choice.
			if (m == null && !register) {
				m = findMethod(registry, "destroyPlugin", profile.getClass());
			}
			if (m == null) {
				AppsLogger.err(app, meta.getName() + "注册表[" + meta.getRegistry() + "]没有方法" + methodName);
				return false;
			}
			// The app is passed only to two-parameter methods, matching the two shapes findMethod
			// accepts.
			Object r = m.getParameterCount() == 2 ? m.invoke(null, app, profile) : m.invoke(null, profile);
			// Void or non-Boolean results count as success, and only a Boolean false refuses. For
			// example, a void initCache returns null, which gives true.
			return !(r instanceof Boolean) || ((Boolean) r).booleanValue();
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the registry are unwrapped, so the log shows their real
			// cause.
			AppsLogger.err(app, (register ? "注册" : "销毁") + meta.getName() + "[" + profile.getClazzName() + "]失败", "检查错误日志", e.getTargetException());
			return false;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Reflection failures and runtime errors, such as a registry instance that is not an
			// AWSPlugin, are logged with their message and reported as false.
			AppsLogger.err(app, (register ? "注册" : "销毁") + meta.getName() + "[" + profile.getClazzName() + "]失败，" + ExceptionUtil.getMessage(e));
			return false;
		}
	}

	/**
	 * Prefers a public static getInstance. Otherwise, or when getInstance is not static, it falls
	 * through to the no-argument constructor, which may be private.
	 */
	private static AWSPlugin pluginInstance(Class<?> registry) throws ReflectiveOperationException {
		try {
			Method getInstance = registry.getMethod("getInstance");
			if (Modifier.isStatic(getInstance.getModifiers())) {
				return (AWSPlugin) getInstance.invoke(null);
			}
		} catch (NoSuchMethodException e) {
			// created below
		}
		// Throws NoSuchMethodException when there is no no-argument constructor; dispatch logs
		// this and returns false.
		java.lang.reflect.Constructor<?> c = registry.getDeclaredConstructor();
		c.setAccessible(true);
		return (AWSPlugin) c.newInstance();
	}

	/**
	 * Returns the first public static method, inherited ones included, whose name matches and
	 * whose parameters are (AppContext, a supertype of the profile class) or (a supertype of the
	 * profile class). Returns null if there is none. getMethods has no fixed order, so when two
	 * overloads both fit, either may be picked.
	 */
	private static Method findMethod(Class<?> registry, String name, Class<?> profileClass) {
		for (Method m : registry.getMethods()) {
			if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			Class<?>[] p = m.getParameterTypes();
			// The first parameter must be exactly AppContext, not a supertype of it.
			if (p.length == 2 && p[0] == AppContext.class && p[1].isAssignableFrom(profileClass)) {
				return m;
			}
			if (p.length == 1 && p[0].isAssignableFrom(profileClass)) {
				return m;
			}
		}
		return null;
	}
}
