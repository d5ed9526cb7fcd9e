/*
 * Renders the property page for a signal event in the process designer. getPropertiesPage parses
 * the element source JSON and hands it, with a fresh ProcessDefinition, to
 * ProcessDefPropertiesUtil.getModel. It makes sure the event carries a signal definition, then
 * fills a map of template variables that HtmlPageTemplate merges into the page. The range helpers
 * getRange, getRangeArray and getSelectRangeName build the same option list in three forms (select
 * HTML, JSON entries, selected label) and must stay in step. The type field, TYPE_START unless the
 * two-argument constructor sets it, decides which range options appear, whether the event throws,
 * and whether cancelActivity is emitted.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.SignalEventUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignalEventPropertiesWeb extends BasePropertiesWeb {
	/**
	 * Event kinds this page can render; the caller picks one through the two-argument constructor,
	 * and the code below only tests them for equality.
	 */
	public final static int TYPE_BOUNDARY = 1;
	public final static int TYPE_END = 2;
	public final static int TYPE_CATCH = 3;
	public final static int TYPE_THROW = 4;
	public final static int TYPE_START = 5;
	/**
	 * Defaults to TYPE_START, so the one-argument constructor gives the start-event option set,
	 * which has no instance-level choices in the main range list.
	 */
	private int type = TYPE_START;

	public SignalEventPropertiesWeb(UserContext me) {
		super(me);
	}

	public SignalEventPropertiesWeb(UserContext me, int type) {
		super(me);
		this.setType(type);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		// pd is given to getModel below and is afterwards read for its id, history version,
		// signals, BOs and process variables, so all of those reads depend on what getModel puts
		// into it.
		ProcessDefinition pd = new ProcessDefinition();
		// 当前图形的源码
		JSONObject json = JSONObject.parseObject(extendParamJson);
	
		// The model is cast to EventModel, and for TYPE_BOUNDARY it is later cast to
		// BoundaryEventModel, so the type set on this object has to match the element being
		// edited.
		EventModel boundaryEventModel = (EventModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId,
				this.getPropertyType());
		// An event with no definitions gets a signal definition with an empty extension object, so
		// the get(0) below finds an element and the extension lookups have an object to read.
		if(boundaryEventModel.getEventDefinitions().size()<=0) {
			SignalEventDefModel signalEventDefModel=new SignalEventDefModel();
			JSONObject jsonObject=new JSONObject();
			signalEventDefModel.setExtension(jsonObject);
			boundaryEventModel.getEventDefinitions().add(signalEventDefModel);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Only the first event definition is used, and it is cast to SignalEventDefModel.
		SignalEventUtil signalEventUtil=new SignalEventUtil((SignalEventDefModel) boundaryEventModel.getEventDefinitions().get(0));
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", this.getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", this.getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("extend", signalEventUtil.defExtend());//扩展属性
		macroLibraries.put("BOField", getBOField(pd));
		// 操作范围
		macroLibraries.put("signalRange",getRange(pd,"range",UtilJson.optString(signalEventUtil.defExtend(), "range")));
		//信号相关属性
		macroLibraries.put("signalsource",getRange(pd,"fromCorelation",UtilJson.optString(signalEventUtil.defExtend(), "range")));
		// signalRange, signalRangeArray and signalRangeSelectName all derive from the stored
		// range, so they agree on the chosen entry. The signalsource select built just above also
		// preselects from range, but it follows the fromCorelation rules.
		macroLibraries.put("signalRangeArray",getRangeArray(pd,"range",UtilJson.optString(signalEventUtil.defExtend(), "range")));
		// The stored range value as read, untrimmed, unlike the trimmed comparisons inside the
		// helpers.
		macroLibraries.put("signalRangeSelectVal",UtilJson.optString(signalEventUtil.defExtend(), "range"));
		macroLibraries.put("signalRangeSelectName",getSelectRangeName(pd,"range",UtilJson.optString(signalEventUtil.defExtend(), "range")));
		// Serializing to a string and parsing it back gives the template plain JSON maps and lists
		// instead of model objects.
		macroLibraries.put("eventDefinitions", JSONArray.parseArray(JSON.toJSONString(boundaryEventModel.getEventDefinitions())));
		//多分支
		macroLibraries.put("branchGatewayType",boundaryEventModel.getBranchGatewayType());
		//汇聚
		macroLibraries.put("incomingGatewayType",boundaryEventModel.getIncomingGatewayType());
		
		// The element source goes through JavascriptEscape, not the HTML escaping used for option
		// text.
		macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson));
		macroLibraries.put("throwEvt", isThrowEvt());
		// Only boundary events get a hidden cancelActivity input carrying the model's flag; other
		// types get an empty string so the template variable is still defined.
		if (this.getType() == TYPE_BOUNDARY) {
			macroLibraries.put("cancelActivity",
					"<input id=\"cancelActivity\" name=\"cancelActivity\" type=\"hidden\" value=\""
							+ ((BoundaryEventModel) boundaryEventModel).getCancelActivity() + "\"/>");
		} else {
			macroLibraries.put("cancelActivity", "");
		}
		//信号名称
		macroLibraries.put("signal", getSignal(pd,signalEventUtil.getName()));

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.signal.properties.htm",
				macroLibraries);
	}

	/**
	 * True only for TYPE_THROW and TYPE_END; start, catch and boundary types give false.
	 */
	private boolean isThrowEvt() {
		return this.getType() == TYPE_THROW || this.getType() == TYPE_END;
	}
	
	/**
	 * Builds the select named name with an empty-valued prompt first, then one option per declared
	 * signal in the map's iteration order. The trimmed signalName is compared with the raw signal
	 * name, so " order " selects a signal named order, while values and labels are HTML-escaped.
	 */
	private String getSignal(ProcessDefinition pd, String signalName) {
		StringBuilder sb = new StringBuilder();
		sb.append("<select name='name' id='name' >");
		sb.append("<option value='' selected='selcted'>"+I18nRes.findValue("_bpm.platform", "请选择")+"</option>");
		Map<String, SignalModel> signals = pd.getSignals();
		for (SignalModel signalModel : signals.values()) {
			sb.append("<option value='"+escapeHtml(signalModel.getName())+"' "+(signalName.trim().equals(signalModel.getName())?"selected":"")+">"+escapeHtml(signalModel.getName())+"</option>");
		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Escapes the five HTML-significant characters so values can sit in quoted attributes or text.
	 * For example, a'b becomes a&#39;b. null comes back as null, which concatenation prints as
	 * "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// The capacity starts at the input length, and entity replacements grow the buffer past
		// it; for example, & turns into five characters.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 业务数据和流程变量
	 */
	private String getBOField(ProcessDefinition pd) {
		// Lists every item of every master BO as boId:itemName, labelled boName.itemName, then
		// every process variable by name. For a BO with id b1 and name Order holding item amount,
		// the option has value b1:amount and label Order.amount. Both group labels are written
		// even when their maps are empty, and no option is preselected.
		StringBuilder sb = new StringBuilder();
		sb.append("<select  id='boFields' style=\"width:150px;\">");
		sb.append("<option value=\"\">"+I18nRes.findValue("_bpm.platform","请选择")+"</option>");
		Map<String,BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);
		Map<String,ProcessVarModel> processVars = pd.getProcessVars();
		sb.append("<optgroup label=\"BO\">");
		if (masterBOs.size() > 0) {
			for (BOModel boModel : masterBOs.values()) {
				List<BOItemModel> items=boModel.getBoItems();
				for (BOItemModel boItemModel : items) {
					sb.append("<option value='" + escapeHtml(boModel.getId())
							+ ":" + escapeHtml(boItemModel.getName()) + "'>"
							+ escapeHtml(boModel.getName()) + "." + escapeHtml(boItemModel.getName())
							+ "</option>");
				}
			}
		}
		sb.append("<optgroup label=\""+I18nRes.findValue("_bpm.platform","流程变量")+"\">");
		if (processVars.size() > 0) {
			for (ProcessVarModel processVarModel : processVars.values()) {
				sb.append("<option value='" + escapeHtml(processVarModel.getVariableName()) + "'>"
						+ escapeHtml(processVarModel.getVariableName()) + "</option>");
			}
		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Builds a select whose id is the given id and whose onchange calls sel followed by that id,
	 * so id range calls selrange(this.value). Each option compares its value with range.trim(), so
	 * range must not be null.
	 */
	private String getRange(ProcessDefinition pd,String id,String range) {
		StringBuilder sb = new StringBuilder();
		sb.append("<select   id=\""+id+"\" onchange=\"sel"+id+"(this.value)\">");
		sb.append("<option value=\"\" selected='selected'>"+I18nRes.findValue("_bpm.platform", "请选择")+"</option>");
		sb.append("<option value=\"processDefId\" "+(range.trim().equals("processDefId")?"selected":"")+">"+I18nRes.findValue("_bpm.platform", "流程定义")+"</option>");
		// This parses as (TYPE_START and fromCorelation) or not TYPE_START, so instance-level
		// options are hidden only in a start event's main range select. For a start event with id
		// range, the list is prompt, processDefId, activityDefId, :at.
		if(this.getType()==TYPE_START&&id.equals("fromCorelation")||this.getType()!=TYPE_START) {
			sb.append("<option value=\"processInstId\" "+(range.trim().equals("processInstId")?"selected":"")+">"+I18nRes.findValue("_bpm.platform", "流程实例")+"</option>");
		}
		sb.append("<option value=\"activityDefId\" "+(range.trim().equals("activityDefId")?"selected":"")+">"+I18nRes.findValue("_bpm.platform", "任务定义")+"</option>");
		if(this.getType()==TYPE_START&&id.equals("fromCorelation")||this.getType()!=TYPE_START) {
			sb.append("<option value=\"taskInstId\" "+(range.trim().equals("taskInstId")?"selected":"")+">"+I18nRes.findValue("_bpm.platform", "任务实例")+"</option>");
		}
		// BO items and process variables are offered only for non-start events in the main range
		// select. Each BO with at least one item opens its own BO group, because addGroup is set
		// only inside the item loop.
		if(this.getType()!=TYPE_START&&!id.equals("fromCorelation")) {
			Map<String,BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);
			if (masterBOs.size() > 0) {
				for (BOModel boModel : masterBOs.values()) {
					boolean addGroup = false;
					List<BOItemModel> items=boModel.getBoItems();
					for (BOItemModel boItemModel : items) {
						if(!addGroup) {
							sb.append("<optgroup label=\"BO\">");
							addGroup = true;
						}
						sb.append("<option value='" + escapeHtml(boModel.getId())
								+ ":" + escapeHtml(boItemModel.getName()) + "' "+(range.trim().equals(boModel.getId()	+ ":" + boItemModel.getName())?"selected":"")+">"
								+ escapeHtml(boModel.getName()) + "." + escapeHtml(boItemModel.getName())
								+ "</option>");
					}
				}
			}
			Map<String,ProcessVarModel> processVars = pd.getProcessVars();
			// Unlike getBOField, the variable group here is written only when at least one
			// variable exists.
			if (processVars.size() > 0) {
				sb.append("<optgroup label=\""+I18nRes.findValue("_bpm.platform","流程变量")+"\">");
				for (ProcessVarModel processVarModel : processVars.values()) {
					sb.append("<option value='" + escapeHtml(processVarModel.getVariableName()) + "' "+(range.trim().equals(processVarModel.getVariableName())?"selected":"")+">"
							+ escapeHtml(processVarModel.getVariableName()) + "</option>");
				}
			}
			sb.append("</optgroup>");
		}
		
		// The formula entry with value :at ends every variant of the list.
		sb.append("<option value=\":at\" "+(range.trim().equals(":at")?"selected":"")+">@"+I18nRes.findValue("_bpm.platform", "公式")+"</option>");
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Mirrors getRange as JSON: each entry has an id and a name, and the entry equal to
	 * range.trim() gets active true. Group headers are entries with disabled true and id BO or
	 * processVar. The prompt entry never gets active, even when range is empty.
	 */
	private JSONArray getRangeArray(ProcessDefinition pd,String id,String range) {
		JSONArray array=new JSONArray();
		JSONObject emptyJson=new JSONObject();
		emptyJson.put("id", "");
		emptyJson.put("name", I18nRes.findValue("_bpm.platform", "请选择"));
		array.add(emptyJson);
		JSONObject Json1=new JSONObject();
		Json1.put("id", "processDefId");
		Json1.put("name", I18nRes.findValue("_bpm.platform", "流程定义"));
		if(range.trim().equals("processDefId")) {
			Json1.put("active", true);
		}
		array.add(Json1);
		if(this.getType()==TYPE_START&&id.equals("fromCorelation")||this.getType()!=TYPE_START) {
			JSONObject Json2=new JSONObject();
			Json2.put("id", "processInstId");
			Json2.put("name", I18nRes.findValue("_bpm.platform", "流程实例"));
			if(range.trim().equals("processInstId")) {
				Json2.put("active", true);
			}
			array.add(Json2);
		}
		JSONObject Json3=new JSONObject();
		Json3.put("id", "activityDefId");
		Json3.put("name", I18nRes.findValue("_bpm.platform", "任务定义"));
		if(range.trim().equals("activityDefId")) {
			Json3.put("active", true);
		}
		array.add(Json3);
		if(this.getType()==TYPE_START&&id.equals("fromCorelation")||this.getType()!=TYPE_START) {
			JSONObject Json4=new JSONObject();
			Json4.put("id", "taskInstId");
			Json4.put("name", I18nRes.findValue("_bpm.platform", "任务实例"));
			if(range.trim().equals("taskInstId")) {
				Json4.put("active", true);
			}
			array.add(Json4);
		}
		if(this.getType()!=TYPE_START&&!id.equals("fromCorelation")) {
			Map<String,BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);
			if (masterBOs.size() > 0) {
				for (BOModel boModel : masterBOs.values()) {
					boolean addGroup = false;
					List<BOItemModel> items=boModel.getBoItems();
					for (BOItemModel boItemModel : items) {
						if(!addGroup) {
							JSONObject boJson=new JSONObject();
							boJson.put("id", "BO");
							boJson.put("name", I18nRes.findValue("_bpm.platform","BO"));
							boJson.put("disabled", true);
							array.add(boJson);
							addGroup = true;
						}
						JSONObject eachBoJson=new JSONObject();
						// Uses the same boId:itemName form as the HTML option values, so a saved
						// range matches in both builders.
						eachBoJson.put("id", boModel.getId()	+ ":" + boItemModel.getName());
						eachBoJson.put("name", boModel.getName() + "." + boItemModel.getName());
						if(range.trim().equals(boModel.getId()	+ ":" + boItemModel.getName())) {
							eachBoJson.put("active", true);
						}
						array.add(eachBoJson);
					}
				}
			}
			Map<String,ProcessVarModel> processVars = pd.getProcessVars();
			if (processVars.size() > 0) {
				JSONObject boJson=new JSONObject();
				boJson.put("id", "processVar");
				boJson.put("name", I18nRes.findValue("_bpm.platform","流程变量"));
				boJson.put("disabled", true);
				array.add(boJson);
				for (ProcessVarModel processVarModel : processVars.values()) {
					JSONObject eachVarJson=new JSONObject();
					eachVarJson.put("id", processVarModel.getVariableName());
					eachVarJson.put("name", processVarModel.getVariableName());
					if(range.trim().equals(processVarModel.getVariableName())) {
						eachVarJson.put("active", true);
					}
					array.add(eachVarJson);
				}
			}
		}
		JSONObject atJson=new JSONObject();
		atJson.put("id", ":at");
		atJson.put("name", "@"+I18nRes.findValue("_bpm.platform", "公式"));
		if(range.trim().equals(":at")) {
			atJson.put("active", true);
		}
		array.add(atJson);
		return array;
	}
	
	/**
	 * Returns the label shown for the stored range, following the same visibility rules and order
	 * as getRange and returning at the first match. An empty or blank range gives the prompt text.
	 */
	private String getSelectRangeName(ProcessDefinition pd,String id,String range) {
		String rangeName = "";
		if(range.trim().isEmpty()) {
			rangeName = I18nRes.findValue("_bpm.platform", "请选择");
			return rangeName;
		}
		if(range.trim().equals("processDefId")) {
			rangeName = I18nRes.findValue("_bpm.platform", "流程定义");
			return rangeName;
		}
		if(this.getType()==TYPE_START&&id.equals("fromCorelation")||this.getType()!=TYPE_START) {
			if(range.trim().equals("processInstId")) {
				rangeName = I18nRes.findValue("_bpm.platform", "流程实例");
				return rangeName;
			}
		}
		if(range.trim().equals("activityDefId")) {
			rangeName = I18nRes.findValue("_bpm.platform", "任务定义");
			return rangeName;
		}
		if(this.getType()==TYPE_START&&id.equals("fromCorelation")||this.getType()!=TYPE_START) {
			if(range.trim().equals("taskInstId")) {
				rangeName = I18nRes.findValue("_bpm.platform", "任务实例");
				return rangeName;
			}
		}
		// When nothing matches, rangeName keeps the last group label assigned here. So a non-start
		// event with process variables and an unknown range such as foo returns the
		// process-variable group label. With no groups and no match, the result is the empty
		// string.
		if(this.getType()!=TYPE_START&&!id.equals("fromCorelation")) {
			Map<String,BOModel> masterBOs = ProcessDefUtil.getListOfMasterMetaData(pd);
			if (masterBOs.size() > 0) {
				for (BOModel boModel : masterBOs.values()) {
					boolean addGroup = false;
					List<BOItemModel> items=boModel.getBoItems();
					for (BOItemModel boItemModel : items) {
						if(!addGroup) {
							rangeName = I18nRes.findValue("_bpm.platform","BO");
							addGroup = true;
						}
						if(range.trim().equals(boModel.getId()	+ ":" + boItemModel.getName())) {
							rangeName = boModel.getName() + "." + boItemModel.getName();
							return rangeName;
						}
					}
				}
			}
			Map<String,ProcessVarModel> processVars = pd.getProcessVars();
			if (processVars.size() > 0) {
				rangeName =I18nRes.findValue("_bpm.platform","流程变量") ;
				for (ProcessVarModel processVarModel : processVars.values()) {
					if(range.trim().equals(processVarModel.getVariableName())) {
						rangeName = processVarModel.getVariableName();
						return rangeName;
					}
				}
			}
		}
		if(range.trim().equals(":at")) {
			rangeName = "@"+I18nRes.findValue("_bpm.platform", "公式");
		}
		return rangeName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
