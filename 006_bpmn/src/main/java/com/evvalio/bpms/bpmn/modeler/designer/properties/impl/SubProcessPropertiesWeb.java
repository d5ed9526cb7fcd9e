/*
 * Sub-process nodes get no template-rendered property page: getPropertiesPage returns a fixed
 * label string and ignores all three of its arguments.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.server.UserContext;

/**
 * 子流程节点的属性获取类
 *
 */
public class SubProcessPropertiesWeb extends BasePropertiesWeb {



	public SubProcessPropertiesWeb(UserContext me) {
		super(me);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {		
		return "子流程";
	}

}
