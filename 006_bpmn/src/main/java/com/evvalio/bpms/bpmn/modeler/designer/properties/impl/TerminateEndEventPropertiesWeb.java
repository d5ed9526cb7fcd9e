/*
 * Renders the terminate end event property page. getPropertiesPage parses the element source and
 * gets the EndEventModel through ProcessDefPropertiesUtil.getModel. It turns the model's notify
 * range into a readable list of department and user names through DepartmentCache and UserCache,
 * then passes the raw notify settings and that list to the template.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 终止节点 的属性获取类
 */
public class TerminateEndEventPropertiesWeb extends BasePropertiesWeb {

	public TerminateEndEventPropertiesWeb(UserContext me) {
		super(me);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId,
			String extendParamJson) {
		// pd is given to getModel, and its id and history version are read afterwards for the
		// template.
		ProcessDefinition pd = new ProcessDefinition();
		// 当前图形的源码
		JSONObject json = JSONObject.parseObject(extendParamJson);
		EndEventModel endEventModel = (EndEventModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());
		String notifyUsers = endEventModel.getNotifyUsers();
		String notifyRange = endEventModel.getNotifyRange();
		boolean  isNotifyAll =endEventModel.isNotifyAll();
		boolean isNotifyInstanceOwner = endEventModel.isNotifyInstanceOwner();
		String notifyShow = "";
		// notifyRange holds space-separated id|kind entries: kind D looks up a department name,
		// kind U looks up a user name, and any other kind or an empty id is skipped. For example,
		// d1|D u7|U yields the department name, a comma, then the user name.
		if(!UtilString.isEmpty(notifyRange)){
			String[] notifyList =notifyRange.split(" ");
			for (int i = 0; i < notifyList.length; i++) {
				String item = notifyList[i];
				String[] vals = item.split("\\|");
				if ("D".equals(vals[1].trim()))
				{
					if(!UtilString.isEmpty(vals[0])){
						DepartmentModel model = DepartmentCache.getModel(vals[0]);
						notifyShow += model.getName()+",";
					}
				}
				else if ("U".equals(vals[1].trim()))
				{
					if(!UtilString.isEmpty(vals[0])){
						UserModel model = UserCache.getModel(vals[0]);
						notifyShow += model.getUserName()+",";
					}
				}
			}
			// Drops the trailing comma left by the loop; when nothing matched, notifyShow stays
			// empty.
			if(notifyShow.length()>0){
				notifyShow = notifyShow.substring(0,notifyShow.length()-1);
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());		
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", this.getContext().getSessionId());
		// The stored notifyUsers and notifyRange are passed unchanged, next to the derived
		// notifyShow.
		macroLibraries.put("notifyUsers", notifyUsers);
		macroLibraries.put("notifyRange", notifyRange);
		macroLibraries.put("notifyShow", notifyShow);
		
		macroLibraries.put("isNotifyAll", isNotifyAll);
		macroLibraries.put("isNotifyInstanceOwner", isNotifyInstanceOwner);	

		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.process.design.terminate.endevent.properties.htm", macroLibraries);
	}
}
