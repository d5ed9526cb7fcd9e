/*
 * Builds the configuration web page for a business-object item by looking up its component setting
 * in the cache and merging it, together with the session id, into an HTML template.
 */
package com.evvalio.bpms.ui.process.relatedprocesstask.design;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.BaseUIConfigWeb;

import java.util.HashMap;
import java.util.Map;

public class UIRelatedProcessTaskConfigWebImpl extends BaseUIConfigWeb {

	public UIRelatedProcessTaskConfigWebImpl(String id, String uiGroup, UserContext me) {
		super(id, uiGroup, me);
	}

	@Override
	public String getConfigWebPage(String boItemId) {
		BOItemModel m = BOCache.getInstance().getBOItemModel(boItemId);
		// Falls back to "0" when the item is not found in the cache or its stored setting is
		// empty, so the page always receives a value.
		String componentSetting = "0";
		if(m != null && !m.getComponentSetting().equals("")){
			componentSetting = m.getComponentSetting();
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", getContext().getSessionId());
		map.put("componentSetting", componentSetting);
		// The template name comes from the inherited getTemplateName, and the values are passed
		// under the keys sid and componentSetting.
		return HtmlPageTemplate.merge("_bpm.platform",getTemplateName() ,map);
		
	}

}
