/*
 * Serves the designer pages and save actions for a view's after-load JavaScript event and for its
 * user-extension script. Read pages resolve a view through the shared ConfigUtil and fill an HTML
 * template with the view's stored values, the session field and a button style that hides the
 * buttons for read-only app users. The save methods go through the managed-model check, change the
 * view model, stamp the updating user and persist the whole data-window model, and they answer
 * with a ResponseObject serialized to a string.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.i18n.I18nRes;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据窗js事件配置信息，设计器辅助对象
 */
public class DesignConfigJSEvent extends DesignConfig {

	/**
	 * A ready-made hidden HTML input that carries the session id, with the value quoted, so
	 * templates can embed it directly.
	 */
	private String _sid = ""; // 返回参数时，定义的session

	public DesignConfigJSEvent(UserContext user, String appId,
			String processGroupName, String processGroupId) {
		super(user, appId, processGroupName, processGroupId);
		_sid = "<input type=hidden name=sid id=sid value='"
				+ user.getSessionId() + "'/>\n";
	}

	/**
	 * 保存视图加载后的js事件配置
	 */
	public String saveSetting(String dwViewId, String call, String script) {
		// The response starts as OK and is switched to error on failure.
		ResponseObject ro = ResponseObject.newOkResponse();
		boolean isSave = false; // 保存成功标识
		// Throws AWSForbiddenException when the model is managed, so nothing is changed.
		ConfigUtil cu = getConfigUtil(true);

		DWModel awsdw = cu.getAwsDwModel();
		DataViewModel view = cu.getViewModelById(dwViewId);
		// An unknown view id gives an error response without saving anything.
		if(null == view){
			ro.err();
			return ro.toString();
		}
		view.setAfterLoadEventCall(call);
		// The script is stored escaped. Pages that show stored scripts have to unescape them.
		view.setAfterLoadEventScript(JavascriptEscape.escape(script));
		awsdw.setUpdateUser(getContext().getUID());
		// saveOrUpdateModel signals success by returning null. Any message, even an empty one,
		// counts as failure here.
		isSave = (null == cu.saveOrUpdateModel(awsdw));
		if (isSave) {
			ro.ok();
		} else {
			ro.err();
		}

		return ro.toString();
	}

	/**
	 * 获得js事件配置界面
	 */
	public String getSettingWeb(String ccId,String processGroupName,String processGroupId) {
		DataView view = getConfigUtil().getViewById(ccId);
		if (view == null) {
			HashMap views = getConfigUtil().getAllViews();
			if (views.size() > 0) {
				view = (DataView) views.get(0);
			} else {
				return AlertWindow
						.getNotFoundMessagePage(
								I18nRes.findValue("_bpm.platform",
										"暂无可用的模型配置"),
								I18nRes.findValue("_bpm.platform",
										"请点击左侧新建按钮进行操作"));
			}
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String viewAfterLoadEventCall = "";
		String viewAfterLoadEventScript = "";
		if (view != null) {
			viewAfterLoadEventCall = view.getAfterLoadEventCall();
			viewAfterLoadEventScript = view.getAfterLoadEventScript();
		}

		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId,
				getContext().getUID());
		String btnStyle = "";
		// Users who hold only read-only authority on the app still see the page, but the save
		// buttons are hidden through this inline style.
		if (isReadOnlyAppAuth) {
			btnStyle = "display:none;";
		}

		macroLibraries.put("sid", _sid);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("processGroupName", processGroupName);
		// Both ccId and dwViewId carry the id of the resolved view, which may be the fallback view
		// rather than the requested one.
		macroLibraries.put("ccId", view.getId());
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("appId", appId);
		macroLibraries.put("dwViewId", view.getId());
		macroLibraries.put("viewAfterLoadEventCall", viewAfterLoadEventCall);
		macroLibraries.put("viewAfterLoadEventScript", viewAfterLoadEventScript);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.jsevent.htm",
				macroLibraries);
	}

	/**
	 * Renders the extension-script editor. It uses the same view fallback and read-only handling
	 * as getSettingWeb, and also passes the read-only flag itself to the template.
	 */
	public String DWJSExtendShow(String dwViewId) {
		DataView view = getConfigUtil().getViewById(dwViewId);
		if (view == null) {
			HashMap views = getConfigUtil().getAllViews();
			if (views.size() > 0) {
				view = (DataView) views.get(0);
			} else {
				return AlertWindow
						.getNotFoundMessagePage(
								I18nRes.findValue("_bpm.platform",
										"暂无可用的模型配置"),
								I18nRes.findValue("_bpm.platform",
										"请点击左侧新建按钮进行操作"));
			}
		}

		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId,
				getContext().getUID());
		String btnStyle = "";
		if (isReadOnlyAppAuth) {
			btnStyle = "display:none;";
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		String jsExtend = view.getUserExtendJs();

		macroLibraries.put("sid", _sid);
		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("appId", appId);
		macroLibraries.put("dwViewId", view.getId());
		// The stored script is unescaped for display.
		macroLibraries.put("jsExtend", JavascriptEscape.unescape(jsExtend));

		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.importJSCSS.htm",
				macroLibraries);
	}

	/**
	 * Requires the view id to exist in the model. The script is stored exactly as received. A null
	 * or empty message from the save counts as success, and any other message is returned in the
	 * error response.
	 */
	public String DWJSExtendSave(String dwViewId, String jsExtend) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Refuses the save for a managed model before anything is changed.
		ConfigUtil cu = super.getConfigUtil(true);
		DWModel dwModel = cu.getAwsDwModel();
		DataViewModel viewModel = cu.getViewModelById(dwViewId);
		viewModel.setUserExtendJs(jsExtend);
		dwModel.setUpdateUser(getContext().getUID());
		String msg=cu.saveOrUpdateModel(dwModel);
		if(msg!=null&&!"".equals(msg))
			return ro.err(msg).toString();
		return ro.toString();
	}

}
