/*
 * Renders a form field that shows its value as a QR code or barcode, drawn in the page by
 * renderXcodeUI from settings in the field's component JSON. getUI and getXCodeHtml both build the
 * picture through getImageUrl, which looks up the form's record and passes the markup work to the
 * static getImageUrlCommon. getEditGridXcodeJson reuses that static method for sub-table rows,
 * where no UIContext exists. getInitScript and getCustomUIJoinScript supply the page-level
 * scripts: the two code libraries, and one init call per field.
 */
package com.evvalio.bpms.ui.adv.xcode;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.List;

public class FormUIComponentXcodeImpl extends AbstractUIComponent {
	public FormUIComponentXcodeImpl(UIContext context) {
		super(context);
	}

	/**
	 * Emits the script tags that load the QR code and barcode libraries into the form page.
	 */
	@Override
	public String getCustomUIJoinScript(UIContext context) {
		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		super.getConfigJson(boItemModel, context);
		html.append(
				"<script type = 'text/javascript' src='../commons/js/jquery/scripts/ui/aws.qrcode.js'/></script>")
				.append("<script type = 'text/javascript' src='../commons/js/jquery/scripts/ui/awsui.barcode.js'/></script>");
		return html.toString();
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();

		StringBuilder initScript = new StringBuilder();

		String setting = boItemModel.getComponentSetting();
		// An empty setting becomes "{}", so the init call always receives a JSON object literal.
		if (UtilString.isEmpty(setting)) {
			setting = "{}";
		}

		initScript.append(
				"UIInit.initUIComponentXCode('" + boItemModel.getName() + "'," + Html.encodeForJSON(setting) + ");\n");

		return initScript.toString();
	}

	/**
	 * Appends the code picture first, then a hidden field holding the value. When the record
	 * exists and the field is empty, the hidden field carries the configured codeInfo, the same
	 * fallback getImageUrl uses for the picture.
	 */
	@Override
	public String getUI(UIContext context, boolean readonly) {

		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		getImageUrl(configJson, context, html, boItemModel);
		String value = UtilString.isEmpty(context.getValue()) ? "" : context.getValue();

		// 记录已存在时，字段无值则使用配置的编码信息
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		BO bo = SDK.getBOAPI().get(model.getName(), context.getId());
		if (!UtilString.isEmpty(bo)) {
			String codeInfo = configJson.getString("codeInfo");
			value = UtilString.isEmpty(context.getValue()) ? codeInfo : context.getValue();
		}

		html.append(this.getHiddenUI(context, value));

		return html.toString();
	}

	/**
	 * Returns only the picture markup, without the hidden field that getUI adds.
	 */
	public String getXCodeHtml(UIContext context) {
		StringBuilder html = new StringBuilder();

		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);// 控件配置JSON
		getImageUrl(configJson, context, html, boItemModel);

		return html.toString();
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String currentData = context.getValue();
		BOItemModel model = context.getBoItemModel();
		columnHtml.append(eventStart);
		JSONObject configJson = getConfigJson(model, context);
		// Unless gridShowType is exactly "value" (including when the key is absent), the cell
		// shows a 16px icon: the QR icon for codeType "qrCode", the barcode icon for any other
		// type. Otherwise the value is HTML-escaped.
		if (!"value".equals(configJson.getString("gridShowType"))) {
			if (configJson.getString("codeType").equals("qrCode")) {
				currentData = "<img src='../apps/_bpm.platform/img/ui/AWSUI.XCode.png' style='width:16px;'>";
			}else {
				currentData ="<img src='../apps/_bpm.platform/img/ui/AWSUI.BarXCode.png' style='width:16px;'>";
			}
		} else if (currentData != null) {
			currentData = Html.escape(currentData);
		}
		columnHtml.append(currentData);
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	// 二维码生成组件表单上图片的显示
	public String getImageUrl(JSONObject configJson, UIContext context, StringBuilder html, BOItemModel boItemModel) {

		String appId = context.getFormModel() != null ? context.getFormModel().getAppId() : "";
		if (appId.equals("")) {
			appId = DispatcherRequest.getContext().getAppContext().getId();
		}

		// The tooltip is run through executeAtScript and then HTML-escaped, because it lands in a
		// title attribute. Nothing is appended when configJson is null.
		String title = Html.escape(SDK.getRuleAPI().executeAtScript(context.getBoItemModel().getTooltip(), context));

		if (configJson != null) {
			String codeInfo = configJson.getString("codeInfo");

			String value = UtilString.isEmpty(context.getValue()) ? "" : context.getValue();

			// 根据id查询记录，记录存在且字段无值时使用配置的编码信息
			String boId = context.getId();
			BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
			// Reuses the connection stored as "$CONNECTION" in the process execution context, if
			// present, so the lookup by id runs on that connection rather than one chosen by the
			// query API.
			Object parameter = context.getFormEngineContext().getProcessExecutionContext().getParameter("$CONNECTION");
			Connection conn = null;
			if (parameter != null) {
				conn = (java.sql.Connection) parameter;
			}
			BOQueryAPI query = SDK.getBOAPI().query(model.getName());
			if (conn != null) {
				query.connection(conn);
			}
			BO bo = query.detailById(boId);

			if (!UtilString.isEmpty(bo)) {
				value = UtilString.isEmpty(context.getValue()) ? (codeInfo == null ? "" : codeInfo) : context.getValue();
			}
			getImageUrlCommon(configJson, context.getBoItemModel(), value, html, title, "");

		}
		return html.toString();
	}

	/**
	 * Static so the edit-grid path can use it without a component instance. It appends to html and
	 * returns the builder's whole contents. Element id: field "CODE" with boId "42" gives
	 * "XCode_CODE_42", and with an empty boId just "XCode_CODE", so each sub-table row gets its
	 * own element.
	 */
	public static String getImageUrlCommon(JSONObject configJson, BOItemModel boItemModel, String value,
			StringBuilder html, String title, String boId) {

		String id = "XCode_" + boItemModel.getName();
		if (!UtilString.isEmpty(boId)) {
			id += "_" + boId;
		}

		if ("".equals(value)) {// 如果编码值为空，则输出一个占位块
			// The placeholder is 100x100 for codeType "qrCode" and 100x50 for any other type.
			int divWidth = 100;
			int divHeight = configJson.getString("codeType").equals("qrCode") ? 100 : 50;
			
			html.append("<div id='" + id + "' style='width:" + divWidth + "px;height:" + divHeight
					+ "px;border:1px dashed #ccc;'></div>");

			return html.toString();
		} else {

			// When the config carries an "error" key, that text is returned as it is and html is
			// left unchanged.
			if (configJson.containsKey("error")) {
				return configJson.getString("error");
			}

			String codeType = configJson.getString("codeType");
			// Missing keys default to showType "0", positionType "1", copyType "1" and a 100 by
			// 100 size. A barcode ("bCode") with no width gets width "auto" instead.
			String showType = configJson.get("showType") == null ? "0" : configJson.getString("showType");
			String positionType = configJson.get("positionType") == null ? "1" : configJson.getString("positionType");
			String copyType = configJson.get("copyType") == null ? "1" : configJson.getString("copyType");
			String width = configJson.get("width") == null ? "100" : configJson.getString("width");
			String height = configJson.get("height") == null ? "100" : configJson.getString("height");

			if (codeType.equals("bCode") && configJson.get("width") == null) {
				width = "auto";
			}

			// 编码值写入脚本字符串前转义
			String jsValue = value == null ? null
					: value.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/");

			html.append("<div id='" + id + "' class='awsui-ui-xcode' title='" + title + "'>");
			html.append("<script>");
			// The value was escaped backslash first, so the added backslashes are not doubled
			// again. For example, a'b becomes a\'b and "</" becomes "<\/", which keeps the value
			// inside its quoted argument and inside the script element.
			html.append("renderXcodeUI('" + id + "','" + jsValue + "','" + codeType + "','" + showType + "','"
					+ positionType + "','" + copyType + "','" + width + "','" + height + "')");
			html.append("</script>");
			html.append("</div>");
		}
		return html.toString();
	}

	/**
	 * This component contributes no validation script.
	 */
	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		return null;
	}

	/**
	 * boDefName names the BO model and boId is the element id suffix. Returns a response holding
	 * xcodeHtml, or an error response when the model or the field is not found.
	 */
	public String getEditGridXcodeJson(UserContext me, String value, String boId, String boItemName, String boDefName) {
		BOModel boModel = BOCache.getInstance().getModelByEntityName(boDefName);
		ResponseObject result = ResponseObject.newOkResponse();
		BOItemModel model = null;
		if (boModel != null) {
			List<BOItemModel> boItemModels = boModel.getBoItems();
			// The first item whose name equals boItemName is used.
			for (BOItemModel boItemModel : boItemModels) {
				if (boItemModel.getName().equals(boItemName)) {
					model = boItemModel;
					break;
				}
			}
			if (model == null) {
				return ResponseObject.newErrResponse("未找到相关BO字段模型").toString();
			}
			// The setting is parsed fresh from the field model. The element id includes boId, so
			// each row renders its own code, with an empty title.
			JSONObject configJson = JSONObject.parseObject(model.getComponentSetting());
			String xcodeHtml = FormUIComponentXcodeImpl.getImageUrlCommon(configJson, model, value, new StringBuilder(),
					"", boId);
			result.put("xcodeHtml", xcodeHtml);
			return result.toString();
		}
		return ResponseObject.newErrResponse("未找到相关BO字段模型").toString();
	}

}
