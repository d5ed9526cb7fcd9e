/*
 * Builds the properties panel for an end event's notification settings. It resolves the end-event
 * model from the request JSON and reads the notify users, range and the two notify flags. It turns
 * notifyRange into a comma-separated list of display names by looking each entry up in
 * DepartmentCache or UserCache. The raw values, the display list and the session identifiers are
 * then merged into the end-event template.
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

public class EndEventPropertiesWeb extends BasePropertiesWeb {
	public EndEventPropertiesWeb(UserContext me) {
		super(me);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		ProcessDefinition pd = new ProcessDefinition();
		JSONObject json = JSONObject.parseObject(extendParamJson);
		EndEventModel endEventModel = (EndEventModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId,
				this.getPropertyType());
		String notifyUsers = endEventModel.getNotifyUsers();
		String notifyRange = endEventModel.getNotifyRange();
		boolean isNotifyAll = endEventModel.isNotifyAll();
		boolean isNotifyInstanceOwner = endEventModel.isNotifyInstanceOwner();

		String notifyShow = "";
		// notifyRange holds space-separated "id|type" entries, where type D is a department and U
		// is a user. For example, "d1|D u7|U" yields "<department name>,<user name>". Entries with
		// another type, an empty id or no cache match are skipped. Each entry needs a "|", because
		// vals[1] is read.
		if (!UtilString.isEmpty(notifyRange)) {
			String[] notifyList = notifyRange.split(" ");
			for (int i = 0; i < notifyList.length; i++) {
				String item = notifyList[i];
				String[] vals = item.split("\\|");
				if ("D".equals(vals[1].trim()) && (!UtilString.isEmpty(vals[0]))) {
					DepartmentModel model = DepartmentCache.getModel(vals[0]);
					if (model != null) {
						notifyShow = notifyShow + model.getName() + ",";
					}
				} else if ("U".equals(vals[1].trim()) && (!UtilString.isEmpty(vals[0]))) {
					UserModel model = UserCache.getModel(vals[0]);
					if (model != null) {
						notifyShow = notifyShow + model.getUserName() + ",";
					}
				}
			}
			// Drops the trailing comma left by the loop; when nothing matched, notifyShow stays
			// empty.
			if (notifyShow.length() > 0) {
				notifyShow = notifyShow.substring(0, notifyShow.length() - 1);
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		// Both the SID flag and the raw session id are passed to the template.
		macroLibraries.put("sessionId", this.getContext().getSessionId());
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", this.getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", this.getOperateType());
		macroLibraries.put("notifyUsers", notifyUsers);
		macroLibraries.put("notifyRange", notifyRange);
		macroLibraries.put("notifyShow", notifyShow);
		macroLibraries.put("isNotifyAll", isNotifyAll);
		macroLibraries.put("isNotifyInstanceOwner", isNotifyInstanceOwner);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.endevent.properties.htm",
				macroLibraries);

	}
}
