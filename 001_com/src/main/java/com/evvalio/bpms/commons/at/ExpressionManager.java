/*
 * Keeps the registry of @formula implementations that evaluation looks up by name. registerPlugin
 * loads a formula class, checks that it has an (ExpressionContext, String) constructor and extends
 * AbstExpression, then stores a model in two maps under one class-wide lock: _atList keyed by the
 * id as given, and _index keyed by its lower-case form. getModel looks names up ignoring case and
 * a leading @, while the group queries walk _atList in registration order. destoryPlugin drops an
 * entry from both maps, so the two always hold the same models.
 */
package com.evvalio.bpms.commons.at;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.ConsolePrinter;

/**
 * The registry of @formulas. The platform registers the built-in formulas of AtPluginsInit and
 * each app may register its own (AtFormulaPluginProfile). Formulas are kept in the order they were
 * registered, keyed by their name without @.
 */
public class ExpressionManager {

	/**
	 * Keyed by the id as registered, without @. Its LinkedHashMap order is the registration order
	 * that getAtList and the group queries expose.
	 */
	private static final Map<String, ConfigExpressionModel> _atList = new LinkedHashMap<String, ConfigExpressionModel>();
	/**
	 * lower-case name to model, for the script engine (formula names are matched ignoring case)
	 */
	private static final Map<String, ConfigExpressionModel> _index = new LinkedHashMap<String, ConfigExpressionModel>();

	/**
	 * The parameter types every formula constructor must take, in this order.
	 */
	private static final Class<?>[] CONS_TYPES = { ExpressionContext.class, String.class };

	/**
	 * The live registry, name (without @) to model, in registration order
	 */
	public static Map<String, ConfigExpressionModel> getAtList() {
		// Returns the map itself, not a copy, so later registrations and removals show through it.
		return _atList;
	}

	/**
	 * The group names, each once, in the order of their first formula
	 */
	public static synchronized List<String> getGroupList() {
		List<String> groups = new ArrayList<String>();
		for (ConfigExpressionModel model : _atList.values()) {
			if (!groups.contains(model.getGroupName())) {
				groups.add(model.getGroupName());
			}
		}
		return groups;
	}

	/**
	 * The formulas of one group, in registration order
	 */
	public static synchronized List<ConfigExpressionModel> getListByGroup(String groupName) {
		List<ConfigExpressionModel> list = new ArrayList<ConfigExpressionModel>();
		for (ConfigExpressionModel model : _atList.values()) {
			if (model.getGroupName().equals(groupName)) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * The formula of a name (with or without @, any case), null if none is registered
	 */
	public static synchronized ConfigExpressionModel getModel(String name) {
		if (name == null) {
			return null;
		}
		// Strips one leading @ before lower-casing, so "@DateAdd", "dateadd" and "DATEADD" all
		// find the same model.
		String key = name.startsWith("@") ? name.substring(1) : name;
		return _index.get(key.toLowerCase());
	}

	/**
	 * Registers a formula; its class needs a public constructor (ExpressionContext, String). A
	 * formula of a name already registered replaces the earlier one. The classes of an app load
	 * through the app's class loader; a profile without an app loads through the platform's.
	 */
	public static boolean registerPlugin(AppContext app, AtFormulaPluginProfile plugin) {
		String className = plugin.getClazzName();
		Constructor<?> cons;
		try {
			if (app != null) {
				cons = ClassReflect.getConstructor(className, CONS_TYPES, app);
			} else {
				// Without an app, the class is loaded and initialized through the class loader
				// that loaded ExpressionManager.
				cons = Class.forName(className, true, ExpressionManager.class.getClassLoader()).getConstructor(CONS_TYPES);
			}
			// The constructor is found before this check, so a class with the right constructor
			// but the wrong parent is still rejected here and never stored.
			if (!AbstExpression.class.isAssignableFrom(cons.getDeclaringClass())) {
				error(app, "@公式[" + plugin.getSyntax() + "]的实现类[" + className + "]不是" + AbstExpression.class.getName() + "的子类", null);
				return false;
			}
		} catch (ClassNotFoundException e) {
			error(app, "@公式[" + plugin.getSyntax() + "]的实现类[" + className + "]没有找到", e);
			return false;
		} catch (NoSuchMethodException e) {
			error(app, "@公式[" + plugin.getSyntax() + "]的实现类[" + className + "]没有构造方法(ExpressionContext,String)", e);
			return false;
		} catch (RuntimeException | LinkageError e) {
			error(app, "@公式[" + plugin.getSyntax() + "]的实现类[" + className + "]加载出错", e);
			return false;
		}
		String id = plugin.getId();
		if (id.startsWith("@")) {
			id = id.substring(1);
		}
		ConfigExpressionModel model = new ConfigExpressionModel(id, plugin.getGroupName(), plugin.getSyntax(), plugin.getTitle(), plugin.getDesc(), className, app, cons);
		// Reflection runs outside the lock. Only the map updates hold the class monitor, which the
		// static synchronized readers share.
		synchronized (ExpressionManager.class) {
			// The old entry is found by its lower-case id and then removed from _atList by its own
			// id, since its case may differ. Registering "Date" after "date" leaves only "Date",
			// placed last in the order.
			ConfigExpressionModel old = _index.remove(id.toLowerCase());
			if (old != null) {
				_atList.remove(old.getId());
			}
			_atList.put(id, model);
			_index.put(id.toLowerCase(), model);
		}
		return true;
	}

	/**
	 * Removes a formula; a name that is not registered changes nothing
	 */
	public static boolean destoryPlugin(AppContext app, AtFormulaPluginProfile plugin) {
		// Only the id is used; the app argument and the formula class play no part in removal, and
		// the result is true whether or not anything was removed.
		String id = plugin.getId();
		if (id.startsWith("@")) {
			id = id.substring(1);
		}
		synchronized (ExpressionManager.class) {
			ConfigExpressionModel old = _index.remove(id.toLowerCase());
			if (old != null) {
				_atList.remove(old.getId());
			}
		}
		return true;
	}

	/**
	 * Errors of an app go to that app's log. Formulas without an app are printed to the console
	 * with the exception text appended.
	 */
	private static void error(AppContext app, String msg, Throwable e) {
		if (app != null) {
			AppsLogger.err(app, msg, "检查错误日志", e);
		} else {
			ConsolePrinter.err(msg + (e == null ? "" : " [" + e + "]"));
		}
	}
}
