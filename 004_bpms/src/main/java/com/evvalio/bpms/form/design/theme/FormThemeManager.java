/*
 * Keeps a static registry of theme plugins and creates theme instances from it. registerPlugin
 * builds a model for a plugin, resolves a no-argument constructor for its implementation class
 * through the app, and appends the model. getFormThemeModel and getInstance look models up by app
 * id, getList keeps only those whose app is ACTIVE, and destoryPlugin removes the entry for an
 * app.
 */
package com.evvalio.bpms.form.design.theme;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.FormThemePluginProfile;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.i18n.I18nRes;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class FormThemeManager {
	/**
	 * Registration order is kept, and lookups return the first model whose id matches.
	 */
	private static List<FormThemeModel> _list = new ArrayList<FormThemeModel>();

	public static List<FormThemeModel> getList() {
		// Builds a fresh list on each call, so callers that change it leave the registry
		// untouched. The runtime state is read at call time, so an app that stops being ACTIVE
		// drops out without being unregistered.
		List<FormThemeModel> activeList = new ArrayList<FormThemeModel>();
		for (FormThemeModel formThemeModel : _list) {
			AppContext app = formThemeModel.getAppContext();
			if (app.getRuntimeState().equals("ACTIVE")) {
				activeList.add(formThemeModel);
			}
		}
		return activeList;
	}

	public static FormThemeModel getFormThemeModel(String id) {
		for (FormThemeModel formThemeModel : _list) {
			if (formThemeModel.getId().equals(id)) {
				return formThemeModel;
			}
		}
		return null;
	}

	/**
	 * Creates the theme registered under id with its stored no-argument constructor. Returns null
	 * when the id is unknown, no constructor is stored, or construction throws; in that last case
	 * the message goes to standard error.
	 */
	public static FormTheme getInstance(String id, String formType, String formTheme) {
		FormThemeModel formThemeModel = getFormThemeModel(id);
		if (formThemeModel != null) {
			if (formThemeModel.getCons() != null) {
				try {
					Object[] params = new Object[] {};

					return formThemeModel.getCons().newInstance(params);
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
			}
		}
		return null;
	}

	public static boolean registerPlugin(AppContext app,
			FormThemePluginProfile plugin) {

		// Themes from other apps use a preview image under their own app folder; app id crm gives
		// ../apps/crm/img/theme/preview.png.
		String previewImg = "../apps/" + app.getId() + "/img/theme/" + "preview.png";
		for (FormThemeModel obj : _list) {
			if (obj.getId().equals(plugin.getId())) {
				AppsLogger.err(app, I18nRes.findValue("_bpm.platform", "注册表单风格") + "[" + plugin.getName() + "]"
						+ I18nRes.findValue("_bpm.platform", "冲突") + "，"
						+ I18nRes.findValue("_bpm.platform", "原因是该Id已与") + "[" + obj.getAppContext().getName()
						+ "]" + I18nRes.findValue("_bpm.platform", "的冲突"));
				return false;
			}
		}
		FormThemeModel formThemeModel = new FormThemeModel(app, plugin);
		if (app.getId().equals("_bpm.platform")) {// 如果是平台默认的风格 则需要定义编辑器中的预览图

			previewImg = "../apps/_bpm.platform/img/model/form_designer/theme/preview.png";
			formThemeModel.setPreviewImg(previewImg);
			formThemeModel.setDesc(I18nRes.findValue("_bpm.platform", "斑马条风格"));
			formThemeModel.setName(plugin.getName());
		} else {
			formThemeModel.setDesc(app.getDescription());
			formThemeModel.setPreviewImg(previewImg);
			formThemeModel.setName(app.getName());
		}
		formThemeModel.setLayoutMap(plugin.getColumnMap());
		Class[] parameterTypes = new Class[] {};
		Constructor<FormTheme> cons = null;
		// Any failure to resolve the constructor is logged against the plugin's app and ends
		// registration with false, leaving the list unchanged.
		try {
			cons = ClassReflect.getConstructor(formThemeModel.getImpClass(),
					parameterTypes, app);
		} catch (ClassNotFoundException ce) {
			AppsLogger.err(plugin.getAppContext(), I18nRes.findValue("_bpm.platform", "实现类加载异常") + "["
					+ plugin.getClazzName() + "]" + I18nRes.findValue("_bpm.platform", "没有找到") + "!");
			ce.printStackTrace(System.err);
			return false;
		} catch (NoSuchMethodException ne) {
			AppsLogger.err(plugin.getAppContext(), I18nRes.findValue("_bpm.platform", "实现类加载异常") + "["
					+ plugin.getClazzName() + "]"
					+ I18nRes.findValue("_bpm.platform", "构造方法不匹配") + "!");
			ne.printStackTrace(System.err);
			return false;
		} catch (Exception e) {
			AppsLogger.err(plugin.getAppContext(), I18nRes.findValue("_bpm.platform", "实现类加载异常") + "["
					+ plugin.getClazzName() + "]");
			e.printStackTrace(System.err);
			return false;
		}
		formThemeModel.setCons(cons);
		_list.add(formThemeModel);
		return true;
	}

	public static boolean destoryPlugin(AppContext app,
			FormThemePluginProfile plugin) {
		FormThemeModel formthemeModle = getFormThemeModel(app.getId());
		if (formthemeModle != null) {
			_list.remove(formthemeModle);
		}
		return true;
	}
}
