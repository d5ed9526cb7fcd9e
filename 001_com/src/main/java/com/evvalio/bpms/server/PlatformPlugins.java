/*
 * Collects the platform app's plugin profiles by loading each class in PARTS and calling its
 * static init(List) on one shared list. Parts run in array order, so their profiles appear in that
 * order. A class that cannot be found or linked is skipped with a warning. A part whose init fails
 * has its own additions removed, so the list holds only whole registrations.
 */
package com.evvalio.bpms.server;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.util.ConsolePrinter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin listener of the platform app (_bpm.platform manifest, pluginListener): the plugins
 * the parts of the platform declare in their ...PluginsInit classes (file repositories, @formulas,
 * participant routes, form UI components and themes, common caches, process timers). A part
 * that is not in this server is left out.
 */
public class PlatformPlugins implements PluginListener {

	private static final String[] PARTS = { "com.evvalio.bpms.server.fs.DCPluginsInit", "com.evvalio.bpms.commons.app.CommonPluginsInit", "com.evvalio.bpms.commons.at.AtPluginsInit", "com.evvalio.bpms.commons.performer.HumanPerformerPluginsInit", "com.evvalio.bpms.ui.UIPluginsInit", "com.evvalio.bpms.form.design.theme.FormThemePluginsInit", "com.evvalio.bpms.cc.CCPluginsInit", "com.evvalio.bpms.schedule.SchedulePluginsInit", "com.evvalio.bpms.commons.security.SecurityPluginsInit", "com.evvalio.bpms.commons.log.sla.SLAPluginsInit", "com.evvalio.bpms.bpmn.BPMNPluginsInit" };

	@Override
	public List<AWSPluginProfile> register(AppContext context) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		for (String part : PARTS) {
			// The size before the call marks where this part's entries begin, so a failure undoes
			// exactly those.
			int before = list.size();
			try {
				Class<?> c = Class.forName(part, true, PlatformPlugins.class.getClassLoader());
				Method init = c.getMethod("init", List.class);
				// The null target requires init to be static; an instance method fails here and is
				// handled as a failed part.
				init.invoke(null, list);
			} catch (ClassNotFoundException | LinkageError e) {
				ConsolePrinter.warn("[" + context.getId() + "]插件[" + part + "]不在本服务中");
			} catch (ReflectiveOperationException | RuntimeException e) {
				// InvocationTargetException wraps what init itself threw, so that cause is logged
				// instead of the wrapper.
				Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
				ConsolePrinter.err("[" + context.getId() + "]插件[" + part + "]注册失败[" + cause + "]");
				while (list.size() > before) {
					list.remove(list.size() - 1);
				}
			}
		}
		return list;
	}
}
