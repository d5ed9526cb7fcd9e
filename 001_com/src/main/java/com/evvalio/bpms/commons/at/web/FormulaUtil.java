/*
 * Builds editor data from two sources: the formula registry in ExpressionManager, each entry named
 * "@" plus its id, and the BO models BOCache returns for an app and a filter. getExpressionStr
 * returns two JSON texts, a keyword array and a hint object keyed by name. getFormulaBODataJSON
 * returns a two-element JSON array of a label object and a keyword array. Both read the registry
 * again on every call and keep no state.
 */
package com.evvalio.bpms.commons.at.web;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ConfigExpressionModel;
import com.evvalio.bpms.commons.at.ExpressionManager;

/**
 * The registered @formulas and the BO fields of an app, in the forms the script editors of the
 * CC pages take (keywords to highlight, parameter hints, labels).
 */
public class FormulaUtil {

	private FormulaUtil() {
	}

	/**
	 * [0] the formula names as a JSON array text ("@date", ...); [1] a JSON object text of each
	 * name's syntax, title and description
	 */
	public static List<String> getExpressionStr() {
		JSONArray keywords = new JSONArray();
		// JSONObject(true) keeps insertion order, so the hints follow the registry's iteration
		// order. A repeated name would overwrite its earlier hint while the keyword array keeps
		// both.
		JSONObject params = new JSONObject(true);
		for (ConfigExpressionModel model : ExpressionManager.getAtList().values()) {
			String name = "@" + model.getId();
			keywords.add(name);
			JSONObject p = new JSONObject(true);
			p.put("syntax", model.getSyntax());
			p.put("title", model.getTitle());
			p.put("desc", model.getDesc());
			p.put("group", model.getGroupName());
			params.put(name, p);
		}
		List<String> data = new ArrayList<String>(2);
		data.add(keywords.toJSONString());
		data.add(params.toJSONString());
		return data;
	}

	/**
	 * [0] a JSON object of labels: each formula name ("@date") to its title, and, when withFields
	 * is "true", each BO field ("BO_NAME.FIELD") to its title; [1] the BO keywords: the names of the
	 * app's BOs whose category, title or name contains boFilter (all for an empty filter), followed
	 * by their fields when withFields is "true"
	 */
	public static JSONArray getFormulaBODataJSON(String appId, String boFilter, String withFields) {
		// Any value other than "true", in any case and including null, leaves fields out.
		boolean fields = "true".equalsIgnoreCase(withFields);
		JSONObject labels = new JSONObject(true);
		for (ConfigExpressionModel model : ExpressionManager.getAtList().values()) {
			labels.put("@" + model.getId(), model.getTitle());
		}
		JSONArray keywords = new JSONArray();
		// A null filter is passed on as an empty string.
		for (BOModel bo : BOCache.getInstance().getListOfFilter(appId, boFilter == null ? "" : boFilter)) {
			keywords.add(bo.getName());
			// BO names get labels too. Field keys join the BO name and the field name with a dot,
			// so field AMOUNT of BO ORDER becomes ORDER.AMOUNT.
			labels.put(bo.getName(), bo.getTitle());
			if (fields) {
				for (BOItemModel item : bo.getBoItems()) {
					String key = bo.getName() + "." + item.getName();
					keywords.add(key);
					labels.put(key, item.getTitle());
				}
			}
		}
		JSONArray result = new JSONArray();
		// The label object comes first and the keyword array second; callers read them by
		// position.
		result.add(labels);
		result.add(keywords);
		return result;
	}
}
