/*
 * Reads business-object models from BOCache on behalf of one user session: simple lookups return a
 * model's name or title, or an empty string when the id is unknown. getBOCombox builds a select
 * element of the models in an app, grouped by the app's categories. Alongside it, it writes a
 * script variable selectInfo that holds the same entries as a JSON array for client-side
 * filtering. The returned markup closes and opens table cells, so it is meant to be placed inside
 * an existing table row.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class BOFlowWeb {

	private UserContext _me;

	public BOFlowWeb(UserContext me) {
		_me = me;
	}

	public String getBOProperty(String boId) {
		BOModel bo = BOCache.getInstance().getModel(boId);
		if (bo == null)
			return "";
		return bo.getName();
	}

	public String getBOTitle(String boId) {
		BOModel bo = BOCache.getInstance().getModel(boId);
		if (bo == null)
			return "";
		return bo.getTitle();
	}

	public String getBOCombox(UserContext me, String appId, String tagName) {
		StringBuilder sb = new StringBuilder();
		sb.append("<select name='").append(tagName).append("' id='").append(tagName)
		.append("'  class='awsui-select'><option value=''>请选择...</option>");
		List<String> list = new java.util.ArrayList<String>();
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		for (String c : cs) {
			sb.append("<optgroup label=\"" + c + "\"/>");
			list.add("{label:'" + c + "'}");
			List<BOModel> boModels = BOCache.getInstance().getListByCategoryName(appId,
					c);
			if (boModels != null) {
				for (BOModel model : boModels) {
					// Super and system masters see every model; other users see only models they
					// administer. VIEW models with an empty SQL, or of view type COMMON, are
					// skipped for everyone.
					boolean isSuperMaster = (GradeSecurityUtil
							.isSuperMaster(me.getUID()) || GradeSecurityUtil
							.isSystemMaster(me.getUID()));
					if ((!isSuperMaster && model != null && !model
									.isAdministrator(me.getUID()))
							|| (model.getEntityType().equals("VIEW") && model.getViewSql()
								.equals("")) || (model.getEntityType().equals("VIEW") && model.getViewType().equals("COMMON"))) {
						continue;
					}
					sb.append("<option value='").append(model.getId())
					.append("'>").append(model.getName()).append("【")
					.append(model.getTitle()).append("】</option>");
					list.add("{value:'" + model.getId() + "',label:'"
							+ model.getName() + "【" + model.getTitle()
							+ "】'}");
				}
			}
		}
		sb
		.append("</select>&nbsp;</td><td><input type=button value='模糊查询' class ='button' onClick=\"showFilter();return false;\"  border='0'/></td><td>");
		sb.append("<script>");
		// The list mixes category entries, which have only a label, with model entries that have a
		// value and a "name【title】" label. It is written in the same order as the select markup.
		sb.append("var selectInfo = " + JSONArray.parseArray(JSON.toJSONString(list)) + ";\n");
		sb.append("</script></td>");
		return sb.toString();
	}

}
