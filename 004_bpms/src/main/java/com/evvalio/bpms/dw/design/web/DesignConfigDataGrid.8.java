package com.evvalio.bpms.dw.design.web;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.UserextendbehaviorModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroup.OrderModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroupModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 数据窗口设计器，实现datagrid相关的设计配置操作
 */
public class DesignConfigDataGrid extends DesignConfig {
	
	String _sid;

	public String savemultHeader(String dwViewId,String multHeaderRule) {
		ResponseObject ro = ResponseObject.newOkResponse(); 
		/* 1.校验参数*/
		if (UtilString.isEmpty(dwViewId)) {
			throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform", "视图未传入"));
		}
		if("delete".equals(multHeaderRule)){
			return ro.toString();
		}
		/* 2.调用方法设置参数到ConfigUtil */
		configUtil = getConfigUtil(true);
		DWModel dw = configUtil.getAwsDwModel();
		DataViewModel dwView = dw.getViewById(dwViewId);
		dwView.getDatagrid().setMultiHeader(multHeaderRule);
		String msg = configUtil.saveOrUpdateModel(dw);
		if(!UtilString.isEmpty(msg)){
			return ro.err(msg).toString(); 
		} 
		return ro.toString();
	}
	
	public String saveDatagridOrder(String dwViewId,String orderJson) {
		ResponseObject ro = ResponseObject.newOkResponse(); 
		/* 1.校验参数*/
		if (UtilString.isEmpty(dwViewId)) {
			throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform", "视图未传入"));
		}
		if("delete".equals(orderJson)){
			return ro.toString();
		}
		/* 2.调用方法设置参数到ConfigUtil */
		configUtil = getConfigUtil(true);
		DWModel dw = configUtil.getAwsDwModel();
		DataViewModel dwView = dw.getViewById(dwViewId);
		JSONArray jaAll = JSONArray.parseArray(orderJson);
		List<OrderGroupModel> ogmList = new ArrayList<OrderGroupModel>();
		int jasize = jaAll.size();
		for (int i=0;i<jasize;i++) {
			JSONObject joAll = jaAll.getJSONObject(i);
			OrderGroupModel ogm = new OrderGroupModel(); 
			ogm.setName(joAll.getString("name"));
			if(!UtilString.isEmpty(DataWindowUtil.jsonNullDef(joAll, "id"))){
				ogm.setId(joAll.getString("id"));
			}
			ogm.setOrderIndex(i);
			String orderText = DataWindowUtil.jsonNullDef(joAll,"orderText");
			if(UtilString.isEmpty(orderText)){
				List<OrderModel> omList = new ArrayList<OrderModel>();
				JSONArray ja = joAll.getJSONArray("orderList");
				int jsize = ja.size();
				for (int j=0;j<jsize;j++){
					JSONObject jo = ja.getJSONObject(j);
					OrderModel o = new OrderModel();
					if(!UtilString.isEmpty(DataWindowUtil.jsonNullDef(jo, "id"))){
						o.setId(jo.getString("id"));
					}
					o.setBackHide(DataWindowUtil.jsonNullDef(jo,"backHide",false));
					o.setField(jo.getString("field"));
					o.setHandleType(jo.getInteger("handleType")!=null?jo.getInteger("handleType"):0);
					o.setOrderIndex(j);
					o.setSort(jo.getString("sort"));
					omList.add(o);
				}
				ogm.setOrderModelList(omList);
			}else{
				ogm.setOrderText(orderText);
			}
			ogmList.add(ogm);
		}
		dwView.getDatagrid().setOrderList(ogmList);
		String msg = configUtil.saveOrUpdateModel(dw);
		if(!UtilString.isEmpty(msg)){
			return ro.err(msg).toString(); 
		} 
		return ro.toString();
	}
	
	
	/**
	 * 获得页面
	 * @param fontStr
	 * @return
	 */
	public String getFontConfigWeb(String fontStr) {
		fontStr = JavascriptEscape.unescape(fontStr);
		StringBuffer unitsBuffer = new StringBuffer();// 存放下尺寸单位
		StringBuffer fontSizeBuffer = new StringBuffer();// 存放下字体的大小
		UtilString util = new UtilString(fontStr);
		String bgColor = util.matchValue("_backgroundColor{", "}backgroundColor_");
		String fontColor = util.matchValue("_fontColor{", "}fontColor_");
		String fontSize = util.matchValue("_fontSize{", "}fontSize_");
		String width = util.matchValue("_colWidth{", "}colWidth_");
		String units = util.matchValue("_colWidthUnits{", "}colWidthUnits_");
		
		unitsBuffer.append("<select style=\"width:65px;min-width:10px\" class=\"awsui-select\" style=\"width:30px;min-width: 40px;\" id=\"colWidthUnits\" name=\"colWidthUnits\"> \n");
		unitsBuffer.append("<option value=\"px\" ").append((units.equals("px") ? "selected" : "")).append(" >" + I18nRes.findValue("_bpm.platform", "像素") + "</option> \n");
		unitsBuffer.append("<option value=\"%\"  ").append((units.equals("%") ? "selected" : "")).append(" >" + I18nRes.findValue("_bpm.platform", "百分比") + "</option> \n");
		unitsBuffer.append("</select> \n");
		fontSizeBuffer.append("<select style=\"width:110px\" class=\"awsui-select\" style=\"width:100px;min-width: 100px;\" id=\"fontSize\" name=\"fontSize\"> \n");

		for (int i = 8; i < 24; i++) {
			String selected = "";
			if (fontSize.trim().length() != 0) {
				selected = fontSize.equals(i + "px") ? "selected" : "";
			} else {
				selected = "12px".equals(i + "px") ? "selected" : "";
			}
			fontSizeBuffer.append("<option ").append(selected).append(" value=\"").append(i).append("px\" >").append(i).append("px").append("</option>\n");
		}
		fontSizeBuffer.append("</select> \n");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("colWidth", width.trim().length() > 0 ? encodeHtml(width) : "120");
		macroLibraries.put("fontColor", fontColor.trim().length() > 0 ? encodeHtml(fontColor) : "");
		macroLibraries.put("backgroundColor", bgColor.trim().length() > 0 ? encodeHtml(bgColor) : "");
		macroLibraries.put("units", unitsBuffer.toString());
		macroLibraries.put("fontSize", fontSizeBuffer.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.griddata.fontconfig.htm", macroLibraries);
	}

	private static String encodeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 列表
	 * @param rawSql
	 * @param sqlDisplayNone
	 * @return
	 */
	private String getSelectList(String rawSql, String sqlDisplayNone) {
		StringBuffer sb = new StringBuffer();
		String uuid = "";
		if (DataWindowUtil.isCCDataSource(rawSql)) { // CC数据源
			uuid = DataWindowUtil.getCCUuid(rawSql);
			sb.append(getDBSourceSelect(uuid, ""));
			sb.append("<input type=hidden name=sqlDataSourceType id = 'sqlDataSourceType' value=\"awscc\">\n");
		} else {
			sb.append(getDBSourceSelect(uuid, "display:" + sqlDisplayNone));
			sb.append("<input type=hidden name=sqlDataSourceType id = 'sqlDataSourceType' value=\"awsdf\">\n");
		}
		return sb.toString();
	}
	public String getDBSourceSelect(String ccUuid,String hiddenStr){
		if(ccUuid==null||"".equals(ccUuid)){
			ccUuid="local";
		}
		StringBuilder sb=new StringBuilder();
		sb.append("<select class='awsui-select' name='ccUUID' style='width:120px;"+hiddenStr+"' id = 'ccUUID' value='"+(ccUuid==null?"":ccUuid)+"'  onchange='changeCC(this)'>");
		appendCCOption(sb,ccUuid,appId,super.getContext().getUID());
		sb.append("</select>");
		return sb.toString();
	}
	private void appendCCOption(StringBuilder sb, String ccUuid,String appId,String uid) {
	    sb.append("<option value='local'" + ("local".equals(ccUuid) ? " selected=true" : "") + ">" + I18nRes.findValue("_bpm.platform", "当前数据源") + "</option>");
		sb.append("<optgroup label='CC" + I18nRes.findValue("_bpm.platform", "数据源") + "'>");
		appendCC(sb,ccUuid,appId,uid);
	}
	
	private void appendCC(StringBuilder sb, String ccUuid,String appId,String uid) {
		if (Quota.isCCService()) {
			AppContext app = SDK.getAppAPI().getAppContext(appId);
			List<AppContext> apps = AppDependencyHelper.queryDependencies(app);
			apps.add(app);
			for (AppContext appContext : apps) {
				List<CCModel> ccModels = CCCache.getInstance().getList(appContext.getId(), "jdbc",uid);
				for (CCModel model : ccModels) {
					sb.append("<option value='" + model.getId() + "'" + (model.getId().equals(ccUuid) ? " selected=true" : "") + ">" + CCUtil.getName(model) + "</option>");
				}
			}

		}
	}
	
	/**
	 * 获取自定义行为页面
	 * @return
	 */
	public String getCustomBehaviourHtml(String btId,String rowindex,String dwViewId){
		String btname = "";
		String eventcall = "";
		String eventscript = "";
		String triggerType = "onclick";
		if(!btId.equals("")){
		    UserExtendBehavior extBehavior = DataWindowUtil.getUserExtendBehaviorById(getConfigUtil().getUserExtendBehaviors(), btId);
			btname = extBehavior.getName();
			eventcall = extBehavior.getTemplateCall();
			if(eventcall.contains("=")){
				if("ondblclick".equals(eventcall.substring(0,eventcall.indexOf("=")))) triggerType = "ondblclick";
				eventcall = eventcall.substring(eventcall.indexOf("=")+1,eventcall.length());
			}
			eventscript = extBehavior.getTemplateScript();
		}
		String selectcontent = "<option value=\"onclick\" "+ (triggerType.equals("onclick") ? "selected=\"selected\"" : "") + "  >onclick</option>";
		DataWindow dw = getConfigUtil().getDataWindow(dwViewId);
		if(dw.getDwType()!=2){
			selectcontent = selectcontent + "<option value=\"ondblclick\" "+ (triggerType.equals("ondblclick") ? "selected=\"selected\"" : "") + ">ondblclick</option>";
		}
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("btname", btname);
		macroLibraries.put("selectContent", selectcontent);
		macroLibraries.put("eventcall", eventcall);
		macroLibraries.put("eventscript", eventscript);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("btid", encodeHtml(btId));
		macroLibraries.put("appId", this.appId);
		macroLibraries.put("rowIndexs", encodeHtml(rowindex));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.custom.behaviour.htm", macroLibraries);
	}
	
	/**
	 * 保存自定义行为
	 * @return
	 */
	public String getCustomBehaviourSave(String btId,String btname,String eventcall,String eventscript){
		UserextendbehaviorModel uebe = new UserextendbehaviorModel();
		uebe.setName(btname);
		uebe.setTemplatecall(JavascriptEscape.escape(eventcall));
		uebe.setTemplatescript(JavascriptEscape.escape(eventscript));
		String msg  = getConfigUtil(true).createUserExtendBehavior(uebe);
		ResponseObject ro = ResponseObject.newOkResponse().msg("".equals(msg)?"error":"success");
		ro.put("behaviorJsonData", getBehaviorJsonData("",-1));
		ro.put("id", msg);
		return ro.toString();
	}
	
	/**
	 * 修改自定义行为
	 * @return
	 */
	public String getCustomBehaviourUpdate(String btId,String btname,String eventcall,String eventscript){
		String msg = getConfigUtil(true).updateUserExtendBehaviorById(btname, eventcall, eventscript, btId);
		ResponseObject ro = ResponseObject.newOkResponse().msg("".equals(msg)?"error":"success");
		ro.put("behaviorJsonData", getBehaviorJsonData("",-1));
		ro.put("id", msg);
		return ro.toString();
	}
	
	/**
	 * 删除自定义行为
	 * @return
	 */
	public String getCustomBehaviourDelete(String btId, String dwViewId){
		ConfigUtil config = getConfigUtil(true);
		DWModel awsdw = config.getAwsDwModel();
		DataViewModel view = getConfigUtil().getViewModelById(dwViewId);
		DataGridModel dg = view.getDatagrid();
		if(dg.getRefbehaviorid().equals(btId)){
			dg.setBehaviortarget("");
			dg.setRefbehaviorid("");
			dg.setBehaviorConfig("");
		}
		List<ColumnModel> columns = dg.getColumn();
		for(ColumnModel culumn : columns){
			if(btId.equals(culumn.getColrefbehaviorid())){
				culumn.setColrefbehaviorid("");
				culumn.setColumnAction("");
				culumn.setColbehaviortarget("");
			}
			if(culumn.getColumnAction().indexOf(btId)>0){
				culumn.setColumnAction("");
			}
		}
		if (view.getDwReportType() == 2) {
			try {
				JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
				JSONObject sourceConfig = set.getJSONObject("sourceConfig");
				JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
				for (int i = 0; i < groupColumn.size(); i++) {
					JSONObject column = groupColumn.getJSONObject(i);
					if(column.containsKey("COLUMN_ACTION")){
						JSONObject item = column.getJSONObject("COLUMN_ACTION");
						if (item != null && item.containsKey("eventValue")) {
							if (btId.equals(item.getString("eventValue"))) {
								column.put("COLUMN_ACTION", "");
							}
						}
					}
				}
				view.setReportSetting(JavascriptEscape.escape(set.toJSONString()));
			} catch (Exception e) {
			}
		}
		boolean back = getConfigUtil().deleteUserExtendBehaviorById(btId);
		if(back){
			back = getConfigUtil().saveOrUpdateModel(awsdw)==null;
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		if(back){
			ro.put("behaviorJsonData", getBehaviorJsonData("",-1));
			ro.ok();
		}else{
			ro.err();
		}
		return ro.toString();
	}
	
	/**
	 * 检验要删除的行为 在grid视图里的列中是否有存在
	 * @param btId
	 * @return
	 */
	public String getCustomBehaviourExist(String btId, final String dwViewId){
		Boolean existResult = false;
		String returnIsExist = "notExist";
		DataView view = getConfigUtil().getViewById(dwViewId);
        AbstractDataGrid dg =  view.getDatagrid();
        HashMap<String, Column>  columns = dg.getColumns();
        
        Iterator<String> it = columns.keySet().iterator();
        while (it.hasNext()) {
        	Column culumn = columns.get(it.next());
			if(btId.equals(culumn.getColRefBehaviorId())){
				returnIsExist = "isExist";
			}
		}
        ResponseObject ro = ResponseObject.newOkResponse().msg(returnIsExist);
        return ro.toString();
	}

	public String getColumnShowRulesPage(String rule,String rowIndx,String boName,String boItemName,String dataType,String length,String valueType) {
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		BOItemModel mm =BOCache.getInstance().getBOItemModelByBOName(boName,boItemName);
		macroLibraries.put("isShowKeyVal", true);
		if(mm!=null&&!"".equals(mm.getDisplayRule())){
			JSONObject jo = JSONObject.parseObject(mm.getDisplayRule());
			if("org".equals(DataWindowUtil.jsonNullDef(jo, "type"))){
				macroLibraries.put("isShowKeyVal", false);
			}
		}
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("rule", encodeHtml(rule));
		macroLibraries.put("appId", appId);
		macroLibraries.put("rowIndx", encodeHtml(rowIndx));
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(appId));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("isValue", "value".equals(valueType));
		macroLibraries.put("dataType", encodeHtml(dataType));
		macroLibraries.put("length", encodeHtml(length));
		macroLibraries.put("dataSource", DataWindowUtil.getComboxUISettingDBSource(null, "395px", appId, getContext().getUID()));
		macroLibraries.put("jsonDataSource", UIJsonDataSourceUtil.getDataSourceSelect("", appId, getContext().getUID()));
		macroLibraries.put("reportHide", "-1".equals(rowIndx)?"none;":"");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.showrules.htm", macroLibraries);
	}
	
	public String getColumnShowUpdateRulesPage(String rule,String javaeventinterface,String rowIndx) {
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		JSONObject jsono = null;
		if(UtilString.isNotEmpty(rule)){
			jsono= JSONObject.parseObject(JavascriptEscape.unescape(rule));
		}
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("javaEventInterface", encodeHtml(javaeventinterface));
		macroLibraries.put("rule", encodeHtml(rule)); 
		macroLibraries.put("rowIndx", encodeHtml(rowIndx));
		macroLibraries.put("dataSource", DataWindowUtil.getComboxUISettingDBSource(null, "290px", super.appId, getContext().getUID()));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(appId).replaceAll("83.2%","362px"));
		macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(getContext(), "", appId));
		String key="";
		if(jsono!=null){
			if("KEYDICT".equals(jsono.getString("selecttype"))){
				key= DataWindowUtil.jsonNullDef(jsono, "keydict");
			}
		}
		macroLibraries.put("key", key);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.showupdaterules.htm", macroLibraries);
	}
}
