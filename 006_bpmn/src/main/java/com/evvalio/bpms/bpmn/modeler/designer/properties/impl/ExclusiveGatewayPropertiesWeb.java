/*
 * Builds the designer's properties panel for an exclusive gateway, and the JSON tree that lists
 * its branch conditions. getPropertiesPage parses extendParamJson and obtains the gateway model
 * through ProcessDefPropertiesUtil.getModel, or creates a new model named after elementName if
 * none comes back. For each entry of the "array" element it emits a hidden input holding that
 * flow's properties and an option for the default-flow select, then merges both into an HTML
 * template. setSequenceFlowById adds the condition items of the matching outgoing flow to those
 * properties. getExclusiveGatewayJson walks the outgoing flows sorted by orderIndex, finds each
 * one's entry through getArrayBySeqId, and returns a list of tree nodes.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.AWSPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExclusiveGatewayPropertiesWeb extends BasePropertiesWeb {

	public ExclusiveGatewayPropertiesWeb(UserContext me) {
		super(me);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		
		// extendParamJson must hold an "array" element, because getJSONArray returns null when the
		// key is absent and the size check below would then fail.
		JSONObject json = JSONObject.parseObject(extendParamJson);
		
		ProcessDefinition pd = new ProcessDefinition(); 
		
		// getModel fills pd from the JSON and returns the model for elementId; a null result is
		// replaced by a new model carrying the element's name.
		ExclusiveGatewayModel gateModel = (ExclusiveGatewayModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());
		String name = json.getString("elementName");
		if(gateModel == null){
			gateModel = new ExclusiveGatewayModel(elementId, pd);
			gateModel.setName(name);
			
        }
		
		List<SequenceFlowModel> outgongings = gateModel.getOutgoing();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Sorts ascending by orderIndex, so flows with indexes 3, 1, 2 end up in the order 1, 2,
		// 3.
		Collections.sort(outgongings, new Comparator<SequenceFlowModel>() {
			public int compare(SequenceFlowModel o1, SequenceFlowModel o2) {
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		
		StringBuilder jsons = new StringBuilder();
		JSONArray array = json.getJSONArray("array");
		
		StringBuilder defaultSequenceFlow = new StringBuilder();
		
		if(array.size() > 0  ){   //默认配置
			// Options and hidden inputs follow the order of the entries in "array", not the sorted
			// outgoing list.
			for (int j = 0; j < array.size(); j++) {
				JSONObject obj = (JSONObject)array.get(j);
				String id = UtilJson.optString(obj, "uuid");
				int orderIndex = obj.getIntValue("orderIndex");
				String title = UtilJson.optString(obj, "title");
				String jsonStr = UtilJson.optString(obj, "AWSProperties");
				// The stored AWSProperties text is unescaped first, and an empty value becomes
				// "{}" so that parsing yields an empty object and compensateSQL reads as "".
				jsonStr = JavascriptEscape.unescape(jsonStr);
				if(jsonStr.equals("")) jsonStr = "{}";
				JSONObject aws = JSONObject.parseObject(jsonStr);
				String sql = UtilJson.optString(aws, "compensateSQL");
				
				SequenceFlowModel seq = new SequenceFlowModel(id, pd);
				seq.setOrderIndex(orderIndex);
				// An empty title falls back to the id, so an entry with title "" and uuid "obj_1"
				// is listed as "obj_1".
				if(title.equals("")) title = id;
				seq.setName(title); 
				
				// Linker properties come from a temporary flow built with the entry's id, order
				// and name. The real outgoing flow's conditionItem is then laid over them, and the
				// entry's compensateSQL is set last.
				JSONObject jso = AWSPropertiesUtil.getAWSProperties("linker", seq);
				jso = setSequenceFlowById(id,outgongings,jso);
				jso.put("compensateSQL", sql);
		 		// The id and JSON are escaped because they sit inside single-quoted attributes.
		 		// escapeHtml turns ' into &#39;.
		 		jsons.append("<input type='hidden'  id='sequenceflow"+escapeHtml(id)+"' value='"+escapeHtml(jso.toString())+"'>\n");
		 		//更新面板数据
		        if(!gateModel.getDefaultSequenceFlow().equals("")){
			        // Only the option whose id equals the gateway's default flow is marked
			        // selected; when no default is set, every option is left unselected.
			        if(gateModel.getDefaultSequenceFlow().equals(id)){
			        	defaultSequenceFlow.append("<option  value='"+escapeHtml(id)+"' selected>").append(escapeHtml(title)).append("</option>");
					}else{
						defaultSequenceFlow.append("<option value='"+escapeHtml(id)+"'>").append(escapeHtml(title)).append("</option>");
					}
		        }else{
		        	defaultSequenceFlow.append("<option value='"+escapeHtml(id)+"'>").append(escapeHtml(title)).append("</option>");
		        } 
			}
		}
		// extendParamJson reaches the template JavaScript-escaped, while jsons and option already
		// hold HTML-escaped markup.
		macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson)); 
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		// Passed as the StringBuilder itself rather than as a String.
		macroLibraries.put("jsons", jsons); 
		macroLibraries.put("root", true);
		macroLibraries.put("elementName", gateModel.getName());
		macroLibraries.put("option", defaultSequenceFlow.toString());
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		
		// The template for this panel is looked up under the "_bpm.platform" resource group.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.exclusivegateway.properties.htm", macroLibraries);
	}
	
	
	/**
	 * Escapes & < > " and ' for HTML text and attributes. A null input returns null. For example,
	 * a'<b becomes a&#39;&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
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
	
	//构造连接线
	private JSONObject setSequenceFlowById(String id,List<SequenceFlowModel> outgoings,JSONObject jso){ 
		//补偿sql 暂存
		List<ConditionItem> conditionItem=new ArrayList<ConditionItem>();
		String sql = "";
 		// The first outgoing flow whose id matches wins; if none matches, jso comes back
 		// unchanged, with no conditionItem key.
 		for(SequenceFlowModel sequenceFlowModel : outgoings){
			if(sequenceFlowModel.getId().equals(id)){
				conditionItem = sequenceFlowModel.getConditionItem();
				sql = sequenceFlowModel.getCompensateSQL();
				jso.put("conditionItem", conditionItem);
				break;
			}
		} 
		return jso;
	}
	
	/**
	 * A type of "root" puts a root node first; with any other type only the condition items are
	 * returned, still pointing at the same pid.
	 */
	public String getExclusiveGatewayJson(String processDefId, String elementId, String extendParamJson,String type) {
		JSONObject json = JSONObject.parseObject(extendParamJson);
		String conditionTitle = "";  //获取的json中name引用
		ProcessDefinition pd = new ProcessDefinition(); 
		
		// Looks the model up with the fixed type "exclusiveGateway" rather than getPropertyType().
		ExclusiveGatewayModel gateModel = (ExclusiveGatewayModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, "exclusiveGateway");
		List<SequenceFlowModel> outgongings = gateModel.getOutgoing();
		Collections.sort(outgongings, new Comparator<SequenceFlowModel>() {
			public int compare(SequenceFlowModel o1, SequenceFlowModel o2) {
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		JSONArray list = new JSONArray();
		JSONArray array = (JSONArray)json.get("array");//模型保存过的数组属性
		
 		JSONObject root = new JSONObject();
 		if(type.equals("root")){  //根节点
 			root.put("id", "AWS_ExclusiveGateway_Root");
 	 		
 	 		//内部参数描述配置
 	 		JSONObject jsonObject = new JSONObject();
 	 		jsonObject.put("code","&#58930;"); //内部描述
 	 		jsonObject.put("color","#F5A623"); 
 	 		root.put("iconFont",jsonObject);
 			root.put("name",I18nRes.findValue("_bpm.platform","分支条件"));
 			root.put("open", true);
 			list.add(root);
 		}
	    // The position i counts every sorted flow, including flows with no "array" entry, which
	    // are skipped. For flows A, B, C where B has no entry, the names start "1." and "3.".
	    for (int i = 0; i < outgongings.size(); i++) {
	        SequenceFlowModel seq = outgongings.get(i);
	        JSONObject obj = getArrayBySeqId(seq.getId(),array); //从描述中取，不能直接从连接线中去取
	        if(obj != null){
			   //获取属性
				String uuid = UtilJson.optString(obj, "uuid");
				int orderIndex = obj.getIntValue("orderIndex");
				String title = UtilJson.optString(obj, "title");
				String then = UtilJson.optString(obj, "toNodeModelTitle");
	 	 		JSONObject item = new JSONObject();
				if(title.equals("")) title = uuid;
				// With no target title, the target node's id from toNodeModelID is shown instead.
				if(then.equals("")) then = (String) obj.get("toNodeModelID");
				// Title and target are passed joined by "|" as the argument of the two-placeholder
				// message. For i=0, title "Approved" and target "Review", the name is "1."
				// followed by the localized message built from "Approved|Review".
				conditionTitle = (i+1)+"."+I18nRes.findValue("_bpm.platform", super.getContext().getLanguage(), "如果[{0}]成立，那么激活[{1}]",(title+"|"+then)); //描述
				// A stored orderIndex of 0 is replaced by the 1-based position, so the third flow
				// with no index gets 3.
				if(orderIndex == 0) orderIndex = i+1;
				item.put("id", uuid);
				item.put("pid", "AWS_ExclusiveGateway_Root");
				item.put("name", conditionTitle);
		 		//内部使用参数
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code","&#59183;"); //线图标
				jsonObject.put("color","#4A90E2"); //线颜色
		 		item.put("iconFont",jsonObject);
		 		item.put("conditionName", title);
		 		item.put("orderIndex", orderIndex);
		 		
		 		list.add(item);
	        }
		}
		
		return list.toString();
	}

	/**
	 * Linear search on uuid. It returns the first matching entry, or null when none matches.
	 */
	public JSONObject getArrayBySeqId(String uuid, JSONArray array) {
		JSONObject json = null;
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			String uid = UtilJson.optString(obj, "uuid");
			if(uid.equals(uuid)){
				json = obj ;
				break;
			}
		}
		return json;
	}
}
