/*
 * Builds the HTML page for a child-table detail view. It returns checkInfo's message if there is
 * one; otherwise it reads optional navigation parameters from the context's extend params and
 * fills one macro map. The map is filled in a fixed order: before event, UI parameters, toolbar,
 * title and visibility flags, then after event. The after event therefore receives the filled map
 * before the "list" macro is re-expanded and the map is merged into the built-in child-table
 * template or a user-defined one.
 */
package com.evvalio.bpms.form.engine.buildform.pc.grid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.grid.AbstGridRender;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.util.HashMap;
import java.util.Map;

//渲染子表明细至单据引擎
public class CommonGridRender extends AbstGridRender {

	@Override
	public String getCommonGridRowDataPage(FormEngineContext context,
			FormItemModel formItemModel, String boId, String bindId) {

		// Both variables hold the same text and go into the macro map under two keys, "title" and
		// "TITLE".
		String title = "", TITLE = "";

		String toolbar = ""; // 工具按钮
		// 子表明细的主表表单项ID和主表boId
		String prevFormItemDefId = "";
		String prevBoId = "";

		boolean isDetail = false; // 是否为子表明细，决定子表明细返回按钮是否显示
		String fieldTableBoItemName = "";// 字段关联显示关联的BoItemName用于判断是否是字段关联显示。
		// A non-empty result from checkInfo is returned as the whole page, so the events and
		// rendering below are skipped.
		String check = checkInfo(context, formItemModel);
		if (!UtilString.isEmpty(check)) {
			return check;
		}
		if (context.getExtendParams().containsKey("prevFormItemDefId")) { // 获取参数prevFormItemDefId
			prevFormItemDefId = context.getExtendParams().get(
					"prevFormItemDefId").toString();
		}
		if (context.getExtendParams().containsKey("prevBoId")) { // 获取参数prevBoId
			prevBoId = context.getExtendParams().get("prevBoId").toString();
		}
		// Boolean.parseBoolean gives true only for "true" in any case, so any other value keeps
		// the back button hidden.
		if (context.getExtendParams().containsKey("isDetail")) { // 获取参数isDetail
			isDetail = Boolean.parseBoolean(context.getExtendParams()
					.get("isDetail").toString());
		}
		if (context.getExtendParams().containsKey("fieldTableBoItemName")) { // 获取参数fieldTableBoItemName
			fieldTableBoItemName = context.getExtendParams()
					.get("fieldTableBoItemName").toString();
		}
		// This one map is passed through every following step and ends up as the template's macro
		// source.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		this.executeBeforeEvent(context, formItemModel, boId, macroLibraries);	//执行before事件
		
		// 判断是否存在自定义模版
		boolean isUserDefineHtmlModel = FormDesignUtil.hasTemplateFile(formItemModel);
		// The built-in template name is used whenever the form item has no template file of its
		// own.
		String formModelName = isUserDefineHtmlModel ? FormDesignUtil.getTemplateFile(formItemModel, context.getUserContext()) : "client.bpm.form.childbindtable.htm";
		this.buildCommonGridFormUI(context, boId, formItemModel, macroLibraries, context.getCurrentPage()); //构造相关参数
		
		// 获得工具栏按钮
		toolbar = this.getToolbarButtons(context, formItemModel, boId, macroLibraries);

		// 子表明细标题
		BOModel bm = BOCache.getInstance().get(
				formItemModel.getBoModelId());
		// When the child table's BO model is not in the cache, the title falls back to the form
		// item's own stored title, resolved through I18nRes for the form's app.
		if (bm == null) {
			title = I18nRes.findValue(context.getFormModel().getAppId(),
					formItemModel.getTitle()); // 如果子表的业务对象已被删除,用原始保存的文本标题
		} else {
			title = bm.getTitleI18N();
		}
		TITLE = title;

		macroLibraries.put("title", title);
		macroLibraries.put("TITLE", TITLE);
		macroLibraries.put("ToolBar", toolbar);

		macroLibraries.put("prevFormItemDefId", prevFormItemDefId);
		macroLibraries.put("prevBoId", prevBoId);
		// Any field-association name hides the "isShow" area with "none"; an empty name leaves the
		// style value empty, so it shows.
		macroLibraries
				.put("isShow", UtilString.isEmpty(fieldTableBoItemName) ? ""
						: "none");
		macroLibraries.put("isBackShow", isDetail ? "" : "none");

		this.executeAfterEvent(context, macroLibraries); // 执行after事件
		// A custom template is resolved against the form's app; the built-in one is resolved
		// against "_bpm.portal".
		String appId = isUserDefineHtmlModel ? context.getFormModel().getAppId() : "_bpm.portal"; //取得当前的应用

		// 替换list值中可能存在的html、js、css
		String list = (String) macroLibraries.get("list");
		// The "list" macro can itself contain [#...] placeholders, so it is expanded again with
		// the filled map and stored back under the same key.
		if (!UtilString.isEmpty(list)) {
			list = ReplaceKey.replace(appId, list, macroLibraries, "[#", "]");
			macroLibraries.put("list", list);
		}

		// 将AWS的一些句柄放入到界面
		FormEngineHelper.getInstance().getAWSUIImportLibraries(
				context.getUserContext(), macroLibraries, context,
				formItemModel);

		// 缺省情况下继承单据在引擎中的AWSToolBar
		macroLibraries.put("AWSToolbar",
				"<style>#aws-form-titlebg{display:none;}</style>");

		// 字段关联显示处理
		if (!UtilString.isEmpty(fieldTableBoItemName)) {
			// Field-association display always uses the built-in template with "_bpm.portal", even
			// when a custom template exists.
			return HtmlPageTemplate.formStyleMerge("_bpm.portal",
					"client.bpm.form.childbindtable.htm", macroLibraries);
		} else {
			if (isUserDefineHtmlModel) {
				return HtmlFormTemplate.merge(appId, formModelName,
						macroLibraries, context);
			}
			return HtmlPageTemplate.formStyleMerge(appId, formModelName,
					macroLibraries);
		}
	}
}
