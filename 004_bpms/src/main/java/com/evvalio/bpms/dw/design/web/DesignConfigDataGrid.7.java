package com.evvalio.bpms.dw.design.web;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroup.OrderModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroupModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesignConfigDataGrid extends DesignConfig {
    String processGroupId;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getBOJson(BOModel metaDataModel, boolean isTemplateNode,String templateType) {
		StringBuffer json = new StringBuffer();
	    json.append("{");
		json.append("id:'AWS_NODE_BO_ID_").append(metaDataModel.getId()).append("',");
		json.append("text:'").append(metaDataModel.getTitle()).append("',");
		if(metaDataModel.getEntityType()==null){
		    return "";
		}else if(metaDataModel.getEntityType().equals("VIEW")&&metaDataModel.getViewType().equals("BOVIEW")){
			//业务视图数据对象
			json.append("cls:'treeBMBOVBOView',");
		}else if(metaDataModel.getEntityType().equals("VIEW")&&metaDataModel.getViewType().equals("COMMON")){
            json.append("cls:'treeBMBOVCommon',");
        }else{
			//核心数据对象
			json.append("cls:'treeBMBO',");
		}
		json.append("qtip:'").append(metaDataModel.getName()).append("',");
		json.append("leaf:true,");
		json.append("templateNode:true,");
		json.append("category:'").append(metaDataModel.getCategoryName()).append("',");
		json.append("type:'BMBO',");
		json.append("draggable:false");
	    json.append("}");
	    return json.toString();
	}

	/**
	 * 获取行为下拉
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getBehaviorJsonData(String viewClassName,int engineType){
		ConfigUtil cu = getConfigUtil();
		boolean isReport = cu.getAwsDwModel().getDwType() == 2;
		if(engineType == -1){
			engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		}
		HashMap befaviors    = DWGlobalConfigCache.getModel().getBehaviors();
		HashMap extBefaviors    = getConfigUtil().getUserExtendBehaviors();

		if(befaviors == null || extBefaviors == null){
			return "[[]]";
		}else{
			Object[] keys = befaviors.keySet().toArray();
			Arrays.sort(keys);


			StringBuffer json = new StringBuffer();
			json.append("[");
			json.append("['','"+I18nRes.findValue("_bpm.platform", "请选择")+"']").append(",");
			if(!isReport){
				for(int i=0;i<keys.length;i++){
					String key = keys[i].toString();
					GlobalBehavior tmpBehavior = (GlobalBehavior)befaviors.get(key);
					if(tmpBehavior != null){

						if(engineType == 0 && tmpBehavior.getId().equals("openmodifyform"))
						{
							continue;
						}
						json.append("[");
						json.append("'").append(tmpBehavior.getId()).append("'");
						json.append(",");
						json.append("'").append(I18nRes.findValue("_bpm.platform", tmpBehavior.getName())).append("'");
						json.append("]").append(",");
					}
				}
			}

			/**加入扩展行为*/
			for (int i = 0; i < extBefaviors.size(); i++) {
				UserExtendBehavior tmpBehavior = (UserExtendBehavior) extBefaviors.get(i);
				if (tmpBehavior != null) {
					json.append("[");
					json.append("'").append(tmpBehavior.getId()).append("'");
					json.append(",");
					json.append("'").append(tmpBehavior.getName()).append("'");
					json.append("]").append(",");
				}
			}
			if(json.length()>1){
				json.setLength(json.length()-1);
			}

			json.append("]");

			return json.toString();
		}
	}

	/**
	 * 获取行为目标下拉项
	 */
	private String getBehaviorTargetJsonData(){
		String[][] behaviorTargetValues = DWConfigConst.OPEN_TARGET;
		if(behaviorTargetValues == null){
			return "[[]]";
		}else{
			StringBuffer json = new StringBuffer();
			json.append("[");
			json.append("['','"+I18nRes.findValue("_bpm.platform", "请选择")+"']").append(",");
			for(int i=0;i<behaviorTargetValues.length;i++){
				json.append("[");
				json.append("'").append(behaviorTargetValues[i][0]).append("'");
				json.append(",");
				json.append("'").append(I18nRes.findValue("_bpm.platform", behaviorTargetValues[i][1])).append("'");
				json.append("]").append(",");
			}
			if(json.length()>1){
				json.setLength(json.length()-1);
			}
			json.append("]");
			return json.toString();
		}

	}

	@SuppressWarnings("unused")
	public static List<ColumnModel> getColumnJsonArrayToHash(String columns) {
		List<ColumnModel> columnList = new ArrayList<ColumnModel>();
		JSONObject json;
		JSONArray array = JSONArray.parseArray(columns);
		int j = 0;
		for (int i = 0; i < array.size(); i++) {
			json = (JSONObject) array.getJSONObject(i);
			if (json != null) {
				ColumnModel column = new ColumnModel();
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_FIELD") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_FIELD").trim().length() > 0) {
					column.setField(DataWindowUtil.jsonNullDef(json, "COLUMN_FIELD"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_LABEL") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_LABEL").trim().length() > 0) {
					column.setLabel(DataWindowUtil.jsonNullDef(json, "COLUMN_LABEL"));
				}

				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ISFILTER") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ISFILTER").trim().length() > 0) {
					column.setIsfilter(json.getBoolean("COLUMN_ISFILTER"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SORT") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SORT").trim().length() > 0) {
					column.setSort(DataWindowUtil.jsonNullDef(json, "COLUMN_SORT"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_LENGTH") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_LENGTH").trim().length() > 0) {
					column.setLength(DataWindowUtil.jsonNullDef(json, "COLUMN_LENGTH"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_TABLE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_TABLE").trim().length() > 0) {
					column.setColTable(DataWindowUtil.jsonNullDef(json, "COLUMN_TABLE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ALIAS") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ALIAS").trim().length() > 0) {
					column.setColALias(DataWindowUtil.jsonNullDef(json, "COLUMN_ALIAS"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_TABLEALIAS") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_TABLEALIAS").trim().length() > 0) {
					column.setColTableAlias(DataWindowUtil.jsonNullDef(json, "COLUMN_TABLEALIAS"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ISREQUIRED") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ISREQUIRED").trim().length() > 0) {
					column.setRequired(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "COLUMN_ISREQUIRED")));
				}
				column.setTableheadsort(json.getBoolean("COLUMN_TABLEHEADSORT") == null ? false : json.getBoolean("COLUMN_TABLEHEADSORT"));

				//解析字段对应的css值
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_FONTCOLOR") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_FONTCOLOR").trim().length() > 0) {
					String fontStr = DataWindowUtil.jsonNullDef(json, "COLUMN_FONTCOLOR");
					UtilString util = new UtilString(fontStr);
					String bgColor = util.matchValue("_backgroundColor{", "}backgroundColor_");
					String fontColor = util.matchValue("_fontColor{", "}fontColor_");
					String fontSize = util.matchValue("_fontSize{", "}fontSize_");
					String width = util.matchValue("_colWidth{", "}colWidth_");
					String units = util.matchValue("_colWidthUnits{", "}colWidthUnits_");
					if (bgColor.trim().length() > 0) {
						column.setBgcolor(bgColor);
					}
					if (fontColor.trim().length() > 0) {
						column.setFontcolor(fontColor);
					}
					if (fontSize.trim().length() > 0) {
						column.setFontsize(fontSize);
					} else {
						column.setFontsize("12px");
					}
					if (width.trim().length() > 0 && units.trim().length() > 0) {
						column.setWidth(width + units);
					} else {
						column.setWidth("120px");
					}
				} else {
					column.setFontsize("12px");
					column.setWidth("120px");
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ALIGN") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ALIGN").trim().length() > 0) {
					column.setAlign(DataWindowUtil.jsonNullDef(json, "COLUMN_ALIGN"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIOR") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIOR").trim().length() > 0) {
					column.setColrefbehaviorid(DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIOR"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ACTION") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ACTION").trim().length() > 0) {
					column.setColumnAction(DataWindowUtil.jsonNullDef(json, "COLUMN_ACTION"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIORTARGET") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIORTARGET").trim().length() > 0) {
					column.setColbehaviortarget(DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIORTARGET"));
				}
				column.setIshidden(json.getBoolean("COLUMN_ISHIDDEN") == null ? false : json.getBoolean("COLUMN_ISHIDDEN"));
				column.setExport(DataWindowUtil.jsonNullDef(json, "COLUMN_EXPORT", false));
				column.setCount(DataWindowUtil.jsonNullDef(json, "COLUMN_ISCOUNT", false));
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SHOWRULE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SHOWRULE").trim().length() > 0) {
					column.setShowrule(DataWindowUtil.jsonNullDef(json, "COLUMN_SHOWRULE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULE").trim().length() > 0) {
					column.setUpshowrule(DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULECLASSNAME") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULECLASSNAME").trim().length() > 0) {
					column.setUpDataClassName(DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULECLASSNAME"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITY") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITY").trim().length() > 0) {
					column.setSecurity(DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITY"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITYLEVEL") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITYLEVEL").trim().length() > 0) {
					column.setSecurityLevel(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITYLEVEL")));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_EVENT") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_EVENT").trim().length() > 0) {
					column.setEvent(DataWindowUtil.jsonNullDef(json, "COLUMN_EVENT"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ID") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ID").trim().length() > 0) {
					column.setId(DataWindowUtil.jsonNullDef(json, "COLUMN_ID"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_DATATYPE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_DATATYPE").trim().length() > 0) {
					column.setDatatype(DataWindowUtil.jsonNullDef(json, "COLUMN_DATATYPE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "ORDERINDEX") != null && DataWindowUtil.jsonNullDef(json, "ORDERINDEX").trim().length() > 0) {
					column.setOrderindex(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "ORDERINDEX")));
				}
				if (DataWindowUtil.jsonNullDef(json, "HANDLETYPE") != null && DataWindowUtil.jsonNullDef(json, "HANDLETYPE").trim().length() > 0) {
					column.setHandleType(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "HANDLETYPE")));
				}
				if (DataWindowUtil.jsonNullDef(json, "BACKHIDE") != null && DataWindowUtil.jsonNullDef(json, "BACKHIDE").trim().length() > 0) {
					column.setBackHide("1".equals(DataWindowUtil.jsonNullDef(json, "BACKHIDE")));
				}
				column.setIsusedvalue(DataWindowUtil.jsonNullDef(json, "COLUMN_ISUSEDVALUE", false));
				columnList.add(column);
				j++;
			}
		}
		return columnList;
	}

	public String openDatagridMultiheader(String dwViewId){
		if (UtilString.isEmpty(dwViewId))throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform",  "视图未传入"));
		configUtil = this.getConfigUtil();
		DWModel dw = configUtil.getAwsDwModel();
		DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("MRule", UtilString.isEmpty(dg.getMultiHeader())?"[]":JavascriptEscape.unescape(dg.getMultiHeader()));
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.multiHeader.htm",
				macroLibraries);
	}
	public String openDatagridOrder(String dwViewId){
		if (UtilString.isEmpty(dwViewId))throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform",  "视图未传入"));
		configUtil = this.getConfigUtil();
		DWModel dw = configUtil.getAwsDwModel();
		DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
		JSONArray jaAll = new JSONArray();
		for(OrderGroupModel ogm:dg.getOrderList()){
			JSONObject jo = new JSONObject();
			jo.put("id", ogm.getId());
			jo.put("name", ogm.getName());
			jo.put("orderIndex", ogm.getOrderIndex());

			JSONArray ja = new JSONArray();
			for(OrderModel o3:ogm.getOrderModelList()){
				JSONObject j = new JSONObject();
				j.put("id", o3.getId());
				j.put("field", o3.getField());
				j.put("sort", o3.getSort());
				j.put("handleType", o3.getHandleType());
				j.put("orderIndex", o3.getOrderIndex());
				ja.add(j);
			}
			jo.put("orderText", ogm.getOrderText());
			jo.put("orderList", ja);
			jaAll.add(jo);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("orderRule", jaAll.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.order.htm",
				macroLibraries);
	}
	public String openDatagridBatchsetting(String dwViewId,String gridData){
		int col = 4;
		JSONArray ja = JSONArray.parseArray(gridData);
		StringBuffer fieldHtmls = new StringBuffer();
		int j = ja.size();
		for(int i=0;i<j;i++){
			JSONObject jo = ja.getJSONObject(i);
			String field = DataWindowUtil.jsonNullDef(jo, "COLUMN_FIELD");
			String name = DataWindowUtil.jsonNullDef(jo, "COLUMN_LABEL");
			if(i%col == 0){
				fieldHtmls.append("<tr>");
			}
			fieldHtmls.append("<td");
			// the last cell of an incomplete row spans the remaining columns
			if((i+1) == j && (i+1)%col != 0){

				fieldHtmls.append(" colspan='").append(col-i%col).append("' ");
			}
			fieldHtmls.append("><input id=\"").append(escapeHtml(field)).append("\" type=\"checkbox\" name=\"fields\" class=\"awsui-checkbox\" /><label for=\"").append(escapeHtml(field)).append("\">").append(escapeHtml(name)).append("</label></td>");
			if((i+1)%col == 0){
				fieldHtmls.append("</tr>");
			}
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("gridData", gridData);
		macroLibraries.put("fieldHtmls", fieldHtmls);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.batchSetting.htm",
				macroLibraries);
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
}
