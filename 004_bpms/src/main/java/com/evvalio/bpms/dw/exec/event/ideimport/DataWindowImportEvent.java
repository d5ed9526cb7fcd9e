/*
 * Loads an app-configured import hook class by name and calls it at one of three import stages:
 * before rows are imported, after each row has been turned into a BO, and after the import. Each
 * execute method resolves the app context from appId, gets the bean through getBeans on a
 * throwaway handler made by create, then checks it against an interface form and an abstract-class
 * form. The abstract form also receives the mapping type and null params. Each validate method
 * loads the named class the same way and returns HTML warning text, or an empty string when the
 * class is acceptable. getEventClassName picks one event's class name out of a
 * "type:class|type:class" list.
 */
package com.evvalio.bpms.dw.exec.event.ideimport;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.event.impl.AbstHandler;
import com.evvalio.bpms.dw.exec.imp.model.ImportModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.List;
import java.util.Map;

public class DataWindowImportEvent extends AbstHandler {

	/**
	 * Each static method builds a fresh handler here only to call getBeans. The event name is set
	 * to the class name it will load.
	 */
	public static DataWindowImportEvent create(String eventName) {
		DataWindowImportEvent valueHandler = new DataWindowImportEvent();
		valueHandler.setEventName(eventName);
		return valueHandler;
	}

	/**
	 * 执行插入数据后时间
	 * 
	 * @param me
	 * @param appId
	 *            -IDE应用ID
	 * @param eventType
	 * @param eventClassName
	 *            -类全名
	 * @param processDefId
	 *            -流程定义id
	 * @param formDefId
	 *            -表单id
	 * @param impModels
	 * @param type
	 *            -映射关系
	 */
	@SuppressWarnings("unchecked")
	public static void executeAfterImportEvent(UserContext me, String appId, String eventType, String eventClassName, String processDefId, String formDefId, List<ImportModel> impModels, String type) {
		// A null bean, or one of neither type, fails both instanceof tests, so nothing runs and
		// the call returns quietly.
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		Object o = create(eventClassName).getBeans(eventClassName, appContext);
		if (o instanceof DataWindowAfterImportInterface && o != null) {
			DataWindowAfterImportInterface dataWindowAfterImportInterface = (DataWindowAfterImportInterface) o;
			// The abstract-class check that follows is not an else branch. A bean that implements
			// the interface and also extends DataWindowAfterImport gets both callbacks, interface
			// first.
			dataWindowAfterImportInterface.excute(me, processDefId, formDefId, impModels);

		}
		// 兼容以前版本接口
		if (o instanceof DataWindowAfterImport && o != null) {
			DataWindowAfterImport dataWindowAfterImport = (DataWindowAfterImport) o;
			// The type argument fills the abstract form's mapping parameter, and params is always
			// null from this caller.
			dataWindowAfterImport.excute(me, processDefId, formDefId, impModels, type, null);
		}
	}

	/**
	 * 判断触发器类是否符合规范
	 * 
	 * @param me
	 * @param appId
	 * @param eventType
	 * @param eventClassName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String validateAfterImportEvent(UserContext me, String appId, String eventType, String eventClassName) {
		boolean error = false;
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		// An empty class name skips loading and returns "" at the end. A null name would throw
		// here.
		if (eventClassName.length() > 0) {
			try {
				AppContext appContext = SDK.getAppAPI().getAppContext(appId);
				Object o = create(eventClassName).getBeans(eventClassName, appContext);
				// The empty branch is the success path: an accepted type appends nothing, so the
				// method returns "".
				if (o instanceof DataWindowAfterImportInterface || o instanceof DataWindowAfterImport) {

				} else {
					// Anything else lands here, including a null bean. The alert image goes first,
					// then a localized message.
					classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "类构造器匹配错误必须实现接口"));
				}
			} catch (AWSClassLoaderException ie) {
				// Load failures are reported as text rather than thrown, with the stack trace sent
				// to stderr.
				classInfo.append(alertImage).append(ie.getMessage());
				ie.printStackTrace(System.err);
				error = true;
			} catch (ClassCastException cce) {
				classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "类构造器匹配错误可能使用了无效的父类或接口"));
				cce.printStackTrace(System.err);
				error = true;
			}
			// A non-empty result means at least one problem was found.
			return classInfo.toString();
		}
		return "";
	}

	/**
	 * 爬入前查询修改数据
	 * 
	 * @param me
	 * @param appId
	 *            -IDE应用ID
	 * @param eventType
	 * @param eventClassName
	 *            -类全名
	 * @param boData
	 *            爬入BO
	 * @param boDefName
	 *            -BO名
	 * @param errorMsg
	 *            -错误信息
	 * @param type
	 *            -映射关系
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static BO executeValidateImportEvent(UserContext me, String appId, String eventType, String eventClassName, BO boData, String boDefName, Map<String, String> errorMsg,
			String type) {
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		Object o = create(eventClassName).getBeans(eventClassName, appContext);
		// This returns straight away, so when a bean matches both forms only the interface form
		// runs. This differs from the after-import dispatch.
		if (o instanceof DataWindowValidateImportInterface && o != null) {
			DataWindowValidateImportInterface dataWindowAfterImportInterface = (DataWindowValidateImportInterface) o;
			return dataWindowAfterImportInterface.excute(me, boData, boDefName, errorMsg);

		}
		// 兼容以前版本接口
		if (o instanceof DataWindowValidateImport && o != null) {
			DataWindowValidateImport dataWindowAfterImport = (DataWindowValidateImport) o;
			// The hook may change or replace the row's BO. Whatever it returns is what the caller
			// continues with.
			return dataWindowAfterImport.excute(me, boData, boDefName, errorMsg, type, null);
		}
		// With no matching hook, the row's BO passes through unchanged.
		return boData;
	}

	/**
	 * 判断触发器类是否符合规范
	 * 
	 * @param me
	 * @param appId
	 * @param eventType
	 * @param eventClassName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String validateBeforeImportEvent(UserContext me, String appId, String eventType, String eventClassName) {
		// Same checks and result format as validateAfterImportEvent, but against the before-import
		// types.
		boolean error = false;
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		if (eventClassName.length() > 0) {
			try {
				AppContext appContext = SDK.getAppAPI().getAppContext(appId);
				Object o = create(eventClassName).getBeans(eventClassName, appContext);
				if (o instanceof DataWindowBeforeImportInterface || o instanceof DataWindowBeforeImport) {
				} else {
					classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "类构造器匹配错误必须实现接口"));
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(alertImage).append(ie.getMessage());
				ie.printStackTrace(System.err);
				error = true;
			} catch (ClassCastException cce) {
				classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "类构造器匹配错误可能使用了无效的父类或接口"));
				cce.printStackTrace(System.err);
				error = true;
			}
			return classInfo.toString();
		}
		return "";
	}

	/**
	 * 执行爬入前
	 * 
	 * @param me
	 * @param appId
	 *            -IDE应用ID
	 * @param eventType
	 * @param eventClassName
	 *            -类全名
	 * @param processDefId
	 *            -流程定义id
	 * @param formDefId
	 *            -表单id
	 * @param impModels
	 * @param type
	 *            -映射关系
	 * @return true：执行爬入，flase：不执行爬入
	 */
	@SuppressWarnings("unchecked")
	public static boolean executeBeforeImportEvent(UserContext me, String appId, String eventType, String eventClassName, String processDefId, String formDefId, List<ImportModel> impModels,
			String type) {
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		Object o = create(eventClassName).getBeans(eventClassName, appContext);
		if (o instanceof DataWindowBeforeImportInterface && o != null) {
			DataWindowBeforeImportInterface dataWindowAfterImportInterface = (DataWindowBeforeImportInterface) o;
			// The hook's boolean decides the import: true goes ahead and false stops it. The
			// interface form takes priority through the early return.
			return dataWindowAfterImportInterface.excute(me, processDefId, formDefId, impModels);
		}
		// 兼容以前版本接口
		if (o instanceof DataWindowBeforeImport && o != null) {
			DataWindowBeforeImport dataWindowAfterImport = (DataWindowBeforeImport) o;
			return dataWindowAfterImport.excute(me, processDefId, formDefId, impModels, type, null);
		}
		// A missing or unrecognized hook never blocks the import.
		return true;
	}

	/**
	 * 判断触发器类是否符合规范
	 * 
	 * @param me
	 * @param appId
	 * @param eventType
	 * @param eventClassName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String validateValidateImportEvent(UserContext me, String appId, String eventType, String eventClassName) {
		// Same checks as the other validate methods, but for the per-row BO hook types.
		boolean error = false;
		String alertImage = "<br><img src='../apps/_bpm.platform/img/model/nondynamic.gif' align='top' border=0>";
		StringBuffer classInfo = new StringBuffer();
		if (eventClassName.length() > 0) {
			try {
				AppContext appContext = SDK.getAppAPI().getAppContext(appId);
				Object o = create(eventClassName).getBeans(eventClassName, appContext);
				if (o instanceof DataWindowValidateImportInterface || o instanceof DataWindowValidateImport) {
				} else {
					classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "类构造器匹配错误必须实现接口"));
				}
			} catch (AWSClassLoaderException ie) {
				classInfo.append(alertImage).append(ie.getMessage());
				ie.printStackTrace(System.err);
				error = true;
			} catch (ClassCastException cce) {
				classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "类构造器匹配错误可能使用了无效的父类或接口"));
				cce.printStackTrace(System.err);
				error = true;
			}
			return classInfo.toString();
		}
		return "";
	}

	/**
	 * 以|分割字符串，每项以:分割2个值，:前为事件类型，后为类全名
	 * 
	 * @param eventType
	 * @param eventLsit
	 * @return
	 */
	public static String getEventClassName(String eventType, String eventLsit) {
		// Example: eventType "after" and list "before:a.B|after:c.D". The entries are "before:a.B"
		// and "after:c.D". The second starts with "after", and cutting off the length of "after:",
		// which is 6, gives "c.D".
		String event = "";
		UtilString us = new UtilString(eventLsit);
		List<String> vc = us.split("|");// 以|分隔所有事件，事件类型与类全名以:分隔
		for (int i = 0; i < vc.size(); i++) {
			String e = vc.get(i).toString();
			// Matching is by prefix and the loop never breaks, so the last matching entry wins. No
			// match leaves "".
			if (e.startsWith(eventType)) {
				event = e.substring((eventType + ":").length());
			}
		}
		return event;
	}
}
