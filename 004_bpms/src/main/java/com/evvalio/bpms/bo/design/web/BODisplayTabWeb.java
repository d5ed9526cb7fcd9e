/*
 * Builds the HTML and JSON for the business-object field display designer: an HTML page of basic
 * settings for one field, an HTML page of component-specific settings for it, a tree of the
 * available form UI components, and the previous or next field for stepping through the designer.
 * The two page builders read the business-object model and its fields from BOCache, fill a map of
 * named values and merge it into a platform HTML template. saveDisplay writes an edited field back
 * through the DAO. Every instance works for the UserContext it is given, whose session id is
 * embedded in the forms and links it builds.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BODisplayTabWeb {

	/**
	 * Session of the current user; supplies the session id placed in forms and URLs and the UID
	 * used for the app authority check.
	 */
	private UserContext _me;
	public BODisplayTabWeb(UserContext me) {
		_me = me;
	}

	/**
	 * Lists the files directly under the relative directory webService/unit/ as options of a
	 * select element whose onchange runs the WebService_XML_List command. Each option's value is
	 * the full file name and its label is the part before the first dot, so "Order.xml" becomes
	 * label "Order". If the directory does not exist, listFiles returns null, the exception is
	 * caught and an empty string is returned. Any other exception also returns only the markup
	 * appended before it.
	 */
	public static String getAllFileName() {
		StringBuilder xmlNameHtml = new StringBuilder();
		try{
			String directoryName = "webService/unit/";  //加载所有WebSercvice文件名
			new HashMap<String, String>();
			File file = new File(directoryName);
	        File[] files=file.listFiles();
			String[] st = new String[files.length];

			//将WebService文件名作为下拉选项
		    xmlNameHtml.append("<select name='selectService'  class ='awsui-select' onchange=\"execMyCommand2(frmMain,'WebService_XML_List');return false;\">");
		    xmlNameHtml.append("<option value=0>"+I18nRes.findValue("_bpm.platform", "请选择")+"WebService</option>");
			for (int i = 0; i < st.length; i++) {
				String currentName = files[i].getName();
				currentName = currentName.substring(0, currentName.indexOf("."));
			    xmlNameHtml.append("<option value="+files[i].getName()+">"+currentName+"</option>");
			}
		    xmlNameHtml.append("</select>");
		} catch (Exception e) {

		}
		return xmlNameHtml.toString();

	}

	/**
	 * 控件基础属性
	 * 
	 * @param boDefId
	 * @param mapId
	 * @param componentId
	 * @return
	 */
	public String getUIBasicPropertiesPage(String boDefId, String mapId, String componentId, String source ,String prefix, String suffix) {
		// Tries each field of the model and, when its id equals mapId, replaces the componentId
		// argument with that field's stored component. The page therefore reflects what is saved
		// rather than what the caller passed.
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		// 加载基本信息
		String sid = "<input type=hidden name=sid value=" + _me.getSessionId() + ">\n";
		String url = "";
		List<BOItemModel> list = BOCache.getInstance().getBOItemList(boModel);
		for (BOItemModel model : list) {
			if (model.getId().equals(mapId)) {
				componentId = model.getComponentId();
			}
		}
		// 加载组件配置属性文件
		url = "./w?sid=" + _me.getSessionId() + "&cmd=CONSOLE_M_BO_DESIGN_DISPLAY_VIEW&boDefId=" + encodeParam(boDefId) + "&mapId=" + encodeParam(mapId) + "&componentId="
				+ encodeParam(componentId);
		// Every query value goes through encodeParam, so a null becomes an empty parameter and
		// characters such as & or spaces cannot split the URL. The prefix and suffix are trimmed
		// before encoding, the same way they are trimmed for the template below.
		url += ("&source=" + encodeParam(source) + "&prefix=" + encodeParam(prefix.trim()) + "&suffix=" + encodeParam(suffix.trim()));
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("url", url);
		macroLibraries.put("sessionId", _me.getSessionId());
		macroLibraries.put("boDefId", boDefId);
		macroLibraries.put("mapId", mapId);
		macroLibraries.put("appId", boModel.getAppId());
		macroLibraries.put("metaDataTitle", I18nRes.findValue("_bpm.platform", "组件"));
		macroLibraries.put("componentId", componentId);
		macroLibraries.put("boCategoryName", boModel.getCategoryName());
		macroLibraries.put("source", source);
		macroLibraries.put("prefix", prefix.trim());
		macroLibraries.put("suffix", suffix.trim());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.display.htm", macroLibraries);
	}
	
	/**
	 * 控件扩展属性
	 * 
	 * @param boDefId
	 * @param mapId
	 * @param componentId
	 * @return
	 */
	public String getUIExtendPropertiesPage(String boDefId, String mapId, String componentId, String source ,String prefix, String suffix) {
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		// 加载字段实例
		BOItemModel boItemModel = boModel.getItemModel(mapId);

		// Looks up the component chosen in the designer, which may differ from the one stored on
		// the field. Without a registered model there is nothing to configure, so a not-found page
		// is returned before any field value is read.
		Map<String, UIComponentModel> componentList = FormUIManager.getUIList();
		UIComponentModel configComponentModel = componentList.get(componentId);
		if (configComponentModel == null) {
			return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "该组件尚未提供服务"), "[componentId=" + componentId + "]");
		}
		// 加载基本信息
		String sid = "<input type=hidden name=sid value=" + _me.getSessionId() + ">\n";
		// 加载宽度信息
		String columnWidth = "<input type='text'  class='txt' name='columnWidth'   " + displayWidthAttributes(configComponentModel) + " size='3' maxlength='3' value='"
				+ boItemModel.getColumnWidth() + "'>";
		// 加载自定义HTML
		String componentExtendCode = "<textarea class ='awsui-textarea' name='componentExtendCode' id='componentExtendCode' "
				+ htmlInnerAttributes(configComponentModel) + "  style='width:100%;overflow:auto;height:" + (configComponentModel.isSetAltText() ? "50" : "80")
				+ "px;' >" + boItemModel.getComponentExtendCode() + "</textarea>";

		// 配置属性框架
		StringBuilder displayIframe = new StringBuilder();
		String text_value = "";  // 保存提交的值
		try {
			text_value = URLEncoder.encode(boItemModel.getComponentSetting(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.err);
		}
		// At this point the component model cannot be null, so the flag is simply its getSetting
		// value. True means the component is configured through the embedded frame. False means it
		// is configured through the plain text input.
		boolean isNeedDisplay = configComponentModel != null ? configComponentModel
				.getSetting() : false;
		
		String componentSettingInput = "";
		String componentSetting = "";
		// Chooses the setting value to show. A WebService field with no saved setting is seeded
		// with the table name; for example, a model named ORDERS gives "TableName>ORDERS|". A
		// field whose stored component differs from the one requested starts empty, because the
		// old setting belongs to another component. Otherwise the saved setting is kept. The
		// chosen value is HTML-attribute encoded before it goes into the value attribute.
		if(boItemModel.getComponentId().equals("WebService") && (boItemModel.getComponentSetting().equals("")))
		{
			componentSetting = "TableName>" + boModel.getName()+"|";	//记录当前表name
		}
		else if(!componentId.equals(boItemModel.getComponentId()))
		{
			componentSetting = "";
		}
		else 
		{
			componentSetting = boItemModel.getComponentSetting();
		}
		componentSettingInput = "<input type='text' id='componentSetting' name='componentSetting' class ='txt' size='71' maxlength='2000' value=\""+ Html.encodeForHTMLAttribute(componentSetting) + "\">";
		displayIframe.append("<iframe name='DisplayFrame' id='DisplayFrame'  ");
		displayIframe.append("frameborder=0 width=100% height=220 marginwidth=0 ");
		displayIframe.append("></iframe>");

		String needDisplay = "<input type='hidden' name='needDisplay' value='" + isNeedDisplay + "'>";
		
		String frameZone = "";
		String inputZone = "";
		// frameZone and inputZone are display styles that are never both visible: exactly one of
		// the settings frame and the text input is shown.
		if(isNeedDisplay)
		{
			frameZone = "";
			inputZone = "none";
		}
		else
		{
			frameZone = "none";
			inputZone = "";
		}
		
		// 是否显示配置项
		boolean isDisplaySetting = isDisplaySetting(componentId);
		String isDisplay = "";
		if(isDisplaySetting)
		{
			isDisplay = "none";
		}
		else
		{
			isDisplay = "";
		}
		
		StringBuilder iframe = new StringBuilder();
		// The field's mapId is handed to the frame script only while the requested component
		// matches the stored one. Otherwise the script receives an empty id and starts without the
		// saved settings.
		String tmpMapId = (boItemModel != null && componentId.equals(boItemModel.getComponentId())) ? mapId : "";
		iframe.append("<script>");
		iframe.append("locationDisplayFrame({}, '"+boItemModel.getName()+"','").append(componentId).append("','"+tmpMapId+"','"+boDefId+"');");
		iframe.append("</script>");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", _me.getSessionId());
		macroLibraries.put("componentExtendCode", componentExtendCode);
		macroLibraries.put("columnWidthDisabled", displayWidthAttributes(configComponentModel));
		macroLibraries.put("columnWidthValue", boItemModel.getColumnWidth());
		macroLibraries.put("name", boItemModel.getName());  //字段名称
		macroLibraries.put("title", boItemModel.getTitle());  //字段标题
		macroLibraries.put("componentSetting", componentSettingInput);
		macroLibraries.put("needDisplay",needDisplay);
		macroLibraries.put("displayIframe", displayIframe.toString());
		macroLibraries.put("componentId", componentId.toString());
		macroLibraries.put("boDefId", boDefId);
		macroLibraries.put("isDisplaySetting", isDisplay);
		
		macroLibraries.put("mapId", mapId);
		macroLibraries.put("appId", boModel.getAppId());
		macroLibraries.put("FrameZone", frameZone);
		macroLibraries.put("InputZone", inputZone);
		macroLibraries.put("iframe", iframe.toString());
		// The WebService file list is chosen by the field's stored component, not the requested
		// one.
		if (boItemModel.getComponentId().equals("WebService")) 
		{
			macroLibraries.put("xmlName", getAllFileName());
		} 
		else 
		{
			macroLibraries.put("xmlName", "");
		}
		macroLibraries.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(boModel.getAppId(),_me.getUID()));
		StringBuilder alt = new StringBuilder();

		// The help-text row is always emitted so the template layout stays fixed; it is hidden
		// when the component does not support alt text.
		alt.append("<tr " + (configComponentModel.isSetAltText() ? "" : "style=\"display:none\"") + ">");
		alt.append("<td>").append(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "帮助说明"))).append("</td>");
		alt.append("<td colspan=\"3\" >").append("<textarea class='awsui-textarea' name='tooltip' style='width:100%;overflow:auto;' id='tooltip'>" + boItemModel.getTooltip() + "</textarea></td>");
		alt.append("</tr>");
		macroLibraries.put("tooltip", alt.toString());
		macroLibraries.put("ui_title", configComponentModel.getTitle());
		macroLibraries.put("isSetExtendCode", configComponentModel.isSetExtendCode() ? "" : "none");
		macroLibraries.put("isDisplayRule", configComponentModel.isSetDisplayRule() ? "" : "none");

		String displayRule = boItemModel.getDisplayRule();
		
		// displayRule is stored as JSON text. orgtype is filled only when its "type" is "org", so
		// an empty rule or any other type leaves it empty.
		if (!UtilString.isEmpty(displayRule)) {
			JSONObject rule = JSONObject.parseObject(displayRule);
			if (!UtilString.isEmpty(UtilJson.optString(rule, "type")) && UtilJson.optString(rule, "type").equals("org")) {

				macroLibraries.put("orgtype", UtilJson.optString(rule, "orgtype"));
			} else {
				macroLibraries.put("orgtype", "");
			}
		} else {
			macroLibraries.put("orgtype", "");
		}
		// Only the form designer shows the prefix/suffix row, and only there are the values
		// trimmed. Other sources hide the row and pass the values through unchanged.
		if(source.equals("formDesigner")) {
			macroLibraries.put("prefix_tr", "");
			macroLibraries.put("prefix", prefix.trim());
			macroLibraries.put("suffix", suffix.trim());
		}
		else {
			macroLibraries.put("prefix_tr", "none");
			macroLibraries.put("prefix", prefix);
			macroLibraries.put("suffix", suffix);
		}
		// 调用模板
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.display.form.htm", macroLibraries);
	}

	/**
	 * Returns the component tree as a JavaScript array literal. A "root" request yields the
	 * library node followed by one group node per group, with ids numbered in list order:
	 * AWS_UI_Map_Root0, AWS_UI_Map_Root1, and so on. Any other request type yields the components
	 * whose translated group name equals param1, each with pid as its parent.
	 */
	public String getBOUIComponentTree(UserContext user, String requestType, String param1, String pid) {
		StringBuilder jsonStr = new StringBuilder();
		List<String> componentGroupList = FormUIManager.getGroupList();
		Map<String, UIComponentModel> uiList = FormUIManager.getUIList();

		jsonStr.append('[');
		if (requestType.equals("root")) {
			jsonStr.append("{id:'root',name:'" + I18nRes.findValue("_bpm.platform", "表单组件库") + "',open:true,iconCls:'evvalioFormUIComponent_group'},");

			int i = 0;
			for (String rootName : componentGroupList) {
				String root_id = "AWS_UI_Map_Root" + i;
				jsonStr.append(getBOUIComponentTreeJson(user, "root", root_id, I18nRes.findValue("_bpm.platform", rootName), false, null, pid)).append(',');
				i++;
			}
		} else {
			for (UIComponentModel uiComponentModel : uiList.values()) {
				if ((uiComponentModel != null) && uiComponentModel.getGroupName().trim().length() > 0 && I18nRes.findValue("_bpm.platform", uiComponentModel.getGroupName()).equals(param1)) {

					String rootName = I18nRes.findValue("_bpm.platform", uiComponentModel.getTitle());
					// Dots in component ids become underscores for tree node ids; for example, a.b
					// becomes a_b.
					String root_id = uiComponentModel.getId().replace('.', '_');
					jsonStr.append(getBOUIComponentTreeJson(user, "node", root_id, rootName, true, uiComponentModel, pid)).append(',');
				}
			}
		}
		// Each node is followed by a comma. A string with no comma has no nodes, so only an actual
		// trailing separator gets removed before the array is closed.
		if (jsonStr.toString().lastIndexOf(",") > -1) {
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');
		return jsonStr.toString();
	}

	/**
	 * Writes one tree node as an object literal with unquoted keys. Group nodes, which have no
	 * component model, get the group icon class. Components get their own icon, or the default
	 * icon when it is null or empty. Group nodes are closed and hang under "root"; component nodes
	 * hang under the given pid.
	 */
	private String getBOUIComponentTreeJson(UserContext user, String type, String rootId, String rootName, boolean isLeaf, UIComponentModel configComponentModel,
			String pid) {
		StringBuilder jsonStr = new StringBuilder("{");
		jsonStr.append("id:'");
		jsonStr.append(rootId);
		jsonStr.append("',name:\"").append(rootName).append("\"");
		if (configComponentModel != null) {
			jsonStr.append(",qtip:\"").append(configComponentModel.getDesc()).append("\"");
		}
		jsonStr.append(",type:'").append(type).append("'");

		if (configComponentModel == null) {
			jsonStr.append(",iconCls:'");
			jsonStr.append("evvalioFormUIComponent_group");
		} else {
			jsonStr.append(",icon:'");
			jsonStr.append((configComponentModel.getIcon() == null || "".equals(configComponentModel.getIcon())) ? "evvalioFormUIComponent_default" : configComponentModel.getIcon());
		}
		jsonStr.append("'");
		jsonStr.append(",leaf:").append(String.valueOf(isLeaf));
		if ("root".equals(type)) {
			jsonStr.append(",open:").append(String.valueOf(false));
		}
		if ("node".equals(type)) {
			jsonStr.append(",pid:'").append(pid).append("'");
		} else if ("root".equals(type)) {
			jsonStr.append(",pid:'").append("root").append("'");
		}
		jsonStr.append('}');
		return jsonStr.toString();
	}

	/**
	 * Finds the position i of mapId's field in the entity field list and returns the neighbour
	 * above (flag 0) or below (any other flag) with its grid row. For example, with fields [A,B,C]
	 * and B selected, flag 0 returns A as "top" at row 0, and flag 1 returns C as "bottom" at row
	 * 2. A neighbour at the list edge is marked "top" or "bottom" so the client can disable
	 * further stepping. Stepping beyond the first or last field throws IndexOutOfBoundsException.
	 * That exception is caught, so the plain OK response without data is returned.
	 */
	public String getBOUIComponentTopDown(String boDefId, String mapId, int flag) {
		ResponseObject response = ResponseObject.newOkResponse();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		List<BOItemModel> mpHash = BOCache.getInstance().getAllEntityBOItemList(boModel);
		BOItemModel mpModel = BOCache.getInstance().getBOItemModel(boModel, mapId);
		if (mpModel != null) {
			int i = 0;
			BOItemModel bim = null;
			for (BOItemModel mp : mpHash) {
				if ((mp != null) && mp.getId().equals(mpModel.getId())) {
					if (flag == 0) {
						try {
							bim = mpHash.get(Integer.valueOf(i - 1));
							// A null entry in the list falls back to the current field, so the
							// JSON builder always gets a model.
							if (bim == null) {
								bim = mpModel;
							}
							if (i - 2 < 0) {
								response.put("data", getBOUIComponentTopDownJson("top", bim, 0));
								return response.toString();
							}
							response.put("data", getBOUIComponentTopDownJson("", bim, i - 1));
							return response.toString();
						} catch (IndexOutOfBoundsException e) {
						}
					} else {
						try {
							bim = mpHash.get(Integer.valueOf(i + 1));
							if (bim == null) {
								bim = mpModel;
							}
							if (i + 2 >= mpHash.size()) {
								response.put("data", getBOUIComponentTopDownJson("bottom", bim, mpHash.size() - 1));
								return response.toString();
							}
							response.put("data", getBOUIComponentTopDownJson("", bim, i + 1));
							return response.toString();
						} catch (IndexOutOfBoundsException e) {
						}
					}
				}
				i++;
			}
		}
		return response.toString();
	}

	/**
	 * Produces a JSON object holding the neighbour's id, component and a dialog title of the form
	 * name(title), for example AMOUNT(Amount), together with the position label and grid row. The
	 * map is serialized with fastjson and parsed back before being returned as a string.
	 */
	private String getBOUIComponentTopDownJson(String type, BOItemModel mp, int rowNumber) {
		StringBuilder jsonStr = new StringBuilder();
		String title = jsonStr.append(mp.getName()).append('(').append(mp.getTitle()).append(')').toString();

		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("type", type);
		msg.put("mapId", mp.getId());
		msg.put("displayType", mp.getComponentId());
		msg.put("dialogTitle", title);
		msg.put("selectGridRowNumber", rowNumber);

		JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(msg));
		return jsonObject.toString();
	}

	/**
	 * Adds the edited field to the model returned by BOUtil.cloneBOModel, not to the cached
	 * instance, then stores that model through the DAO the factory creates for it.
	 */
	public String saveDisplay(BOItemModel boItemModel) {
		BOModel orig = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		BOModel boModel = BOUtil.cloneBOModel(orig);
		boModel.addBOItem(boItemModel);
		BODaoFactory.createBO(boModel).store(boModel);
		ResponseObject object = ResponseObject.newOkResponse();
		return object.toString();
	}

	/**
	 * URL-encodes a query value as UTF-8 and maps null to an empty string; for example, "a b&c"
	 * becomes "a+b%26c".
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Returns the attributes for the width input: enabled when the component supports a column
	 * width, otherwise styled as disabled and given the disabled attribute.
	 */
	private String displayWidthAttributes(UIComponentModel cModel) {
		if (cModel.isSetColumnWidth()) {
			return "class='awsui-textbox-u'";
		}
		return "class='awsui-textbox-u disable' disabled";
	}

	/**
	 * The custom HTML textarea is disabled unless the component supports extend code.
	 */
	private String htmlInnerAttributes(UIComponentModel cModel) {
		if (cModel.isSetExtendCode()) {
			return "";
		}
		return "class='disable' disabled";
	}

	public boolean isDisplaySetting(String componentId) {
		List<String> unDispalySettingUI=new ArrayList<String>();
		if(unDispalySettingUI.contains(componentId))
		{
			return true;
		}
		return false;
	}

}
