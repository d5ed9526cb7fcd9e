/*
 * Opens a favorited form page by decoding the favorite's JSON id into process, task, form
 * definition and language values, and answers cancel requests.
 */
package com.evvalio.bpms.form.engine.helper.favorite;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONObject;

public class FormFavoriteViewWeb extends ActionWeb {

	public FormFavoriteViewWeb() {
		super();
	}

	public FormFavoriteViewWeb(UserContext uc) {
		super(uc);
	}

	public String getHome(String title,String favoriteId) {
		// favoriteId must be a JSON object string; missing keys are read through
		// UtilJson.optString.
		JSONObject obj = JSONObject.parseObject(favoriteId);
		String processInstId = UtilJson.optString(obj,"processInstId");
		String taskInstId = UtilJson.optString(obj,"taskInstId");
		String formDefId = UtilJson.optString(obj,"formDefId");
		String lang = UtilJson.optString(obj,"lang");
		// The page is built from the decoded ids and the request context, with the integer
		// arguments fixed at 2 and 1.
		return FormAPIManager.getInstance().getFormPage(getContext(),processInstId,taskInstId,Integer.valueOf(2),Integer.valueOf(1),formDefId,"",lang,false);
	}
	
	/**
	 * Returns a plain OK response whatever the arguments are.
	 */
	public String cancel(String title,String favoriteId) {
		return ResponseObject.newOkResponse().toString();
	}
	
}
