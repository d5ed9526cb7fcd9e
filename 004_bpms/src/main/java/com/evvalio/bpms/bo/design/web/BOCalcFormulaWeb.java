/*
 * Backs the calculation-formula dialog for one item of a business object: getPage fills a template
 * with the item's current formula and a fixed list of selectable fields, and saveSetting stores a
 * new formula for that item, returning a JSON success or failure message.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BOCalcFormulaWeb extends ActionWeb {

	public BOCalcFormulaWeb(UserContext me) {
		super(me);
	}

	public String saveSetting(String boDefId, String mapId, String formula) {
		// The cached item is looked up by business-object id and item id; the new formula is set
		// on a new BOItemModel filled through setModel, and that object is what gets stored.
		BOItemModel raw = BOCache.getInstance().getBOItemModel(boDefId, mapId);
		BOItemModel map = new BOItemModel();
		map.setModel(raw);
		map.setCalcFormula(formula);
		// Any storage error is printed and turned into a failure response rather than being
		// rethrown.
		try {
			BODaoFactory.createBOItem().storeModel(map);
			return ResponseObject.newOkResponse().msg("保存成功").toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return ResponseObject.newErrResponse().msg("保存失败").toString();
		}
	}

	public String getPage(String boDefId, String mapId) {
		BOItemModel model = BOCache.getInstance().getBOItemModel(boDefId, mapId);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("mapId", "" + mapId);
		macroLibraries.put("boDefId", "" + boDefId);
		macroLibraries.put("formula", model.getCalcFormula());

		// A LinkedHashMap keeps the insertion order, so the 14 fields appear in the list exactly
		// as added.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("名字", "name");
		fields.put("性别", "sex");
		fields.put("年龄", "age");
		fields.put("班级", "class");
		fields.put("爱好", "fav");
		fields.put("血型", "blood");
		fields.put("专业", "job");
		fields.put("扩展1", "ext1");
		fields.put("扩展2", "ext2");
		fields.put("扩展3", "ext3");
		fields.put("扩展4", "ext4");
		fields.put("扩展5", "ext5");
		fields.put("扩展6", "ext6");
		fields.put("扩展7", "ext7");
		StringBuffer fieldHtml = new StringBuffer();
		fieldHtml.append("<ul>");
		for(String key:fields.keySet()){
			// Each item carries the field name as its value and shows the label, four spaces and
			// the name, e.g. <li value='name'>名字&nbsp;&nbsp;&nbsp;&nbsp;name</li>.
			fieldHtml.append("<li value='").append(fields.get(key)).append("'>").append(key).append("&nbsp;&nbsp;&nbsp;&nbsp;").append(fields.get(key)).append("</li>");
		}
		fieldHtml.append("</ul>");
		macroLibraries.put("fields", fieldHtml);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.calcformula.htm", macroLibraries);
	}
}
