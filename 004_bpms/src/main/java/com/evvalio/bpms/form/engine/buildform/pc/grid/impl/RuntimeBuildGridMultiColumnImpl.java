/*
 * Renders a child table in which each record is one outer row holding a nested table that lays out
 * several fields per line. The width and header hooks return nothing, because field titles are
 * written inside each record's own cells. getTableRowHtml picks one of two paths. When a template
 * is configured, getRowHtmlByTpl merges per-field macros into it. Otherwise setRowSetting turns
 * the configured lines into field groups, and getRowHtmlByColConfig lays them out. Both paths open
 * one database connection for every getColumnHtml call and close it in finally.
 */
package com.evvalio.bpms.form.engine.buildform.pc.grid.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingMultiColumnModel;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuntimeBuildGridMultiColumnImpl extends
		RuntimeBuildGridCommonImpl {

	public RuntimeBuildGridMultiColumnImpl(
			FormEngineContext context) {
		super(context);
	}
	@Override
	public String getWidget(FormEngineContext context,FormItemModel formItemModel) {
		// The unescaped CSS from the item's settings is placed in a style block ahead of the
		// inherited widget HTML.
		FormItemSettingMultiColumnModel setting = (FormItemSettingMultiColumnModel)FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		StringBuilder html = new StringBuilder();
		html.append("\n<!--折列子表样式定义开始-->").append("\n");
		html.append("<style>").append("\n");
		html.append(JavascriptEscape.unescape(setting.getCss()));
		html.append("</style>").append("\n");
		html.append("<!--折列子表样式定义结束-->").append("\n\n");
		html.append(super.getWidgetHtml(context, formItemModel, "", "","")); 
		return html.toString(); //父定义
	}
	@Override
	public String getPageData(FormEngineContext context,FormItemModel formItemModel) {
		return super.getPageData(context, formItemModel);//父定义
	}
	
	/**
	 * 约定一些特殊参数
	 */
	@Override
	public String getGridId() {
		return "MultiColumnGrid";
	}
	@Override
	public String getToolbar(BOModel metaDataModel,FormItemModel formItemModel, String renderType) {
		FormItemSettingMultiColumnModel setting = (FormItemSettingMultiColumnModel)FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		//如果是模板类型，使用设置中的渲染类型
		if(!UtilString.isEmpty(setting.getTemplate())){
			// When a row template is set, the setting's render type replaces the one passed in
			// before the parent builds the toolbar.
			renderType = setting.getRenderType();
		}
		
		return super.getToolbar(metaDataModel, formItemModel, renderType);
	}
	
	@Override
    public int getTableWidth(List<BOItemModel> boItemList, List<String> displayPolicy) {
        // Returns 0, and the header below is empty, because each record carries its own titles
        // inside its nested table.
        return 0;
    }
	
	@Override
	public String getTableHeadHtml(FormEngineContext context,FormItemModel formItemModel, FormModel formModel, List<BOItemModel> boItemList,
                List<String> displayPolicy, String customHeaderHtml) {

		return "";
	}
	@Override
	public String getTableRowHtml(FormItemModel formItemModel,List<BOItemModel> boItemList,BO data, List<String> displayPolicy,
			AbstFormItemSettingModel abstSetting, String rowCss,String eventStart, String eventEnd, int rowIndex,FormGridRowLookAndFeel diyRowLookAndFeel) {
		
		FormItemSettingMultiColumnModel setting = (FormItemSettingMultiColumnModel)abstSetting;
		FormEngineContext context = this.getContext();
		FormModel formModel = FormCache.getInstance().getModel(
				formItemModel.getFormId());
		BOModel boModel = BOCache.getInstance().getModel(
				 formItemModel.getBoModelId());
        StringBuilder table = new StringBuilder();
		//######################获取行HTML字符串########################
		// 判断是否存在自定义模版, 获取行HTML信息.
		if (!UtilString.isEmpty(setting.getTemplate())) {
			// A non-empty template name selects template rendering; otherwise the layout comes
			// from setting.getRowSetting().
			String tplName = setting.getTemplate();
			getRowHtmlByTpl(formItemModel, boItemList, data, displayPolicy,
					eventStart, eventEnd, rowIndex, setting, context,
					formModel, boModel, table, tplName);
		} else {
			List<Map<String, String>> rowSetting = setting.getRowSetting();
			List<Map<Integer, String>> rows = new ArrayList<Map<Integer, String>>();
			// rowFieldCount gets one entry per configured line and is later sorted to find the
			// widest line.
			List<Integer> rowFieldCount = new ArrayList<Integer>();// 记录每行的字段数
			setRowSetting(rowSetting,displayPolicy, rows,rowFieldCount);//设置每行显示哪些字段
			getRowHtmlByColConfig(formItemModel, boItemList, data, displayPolicy,
					eventStart, eventEnd, rowIndex, diyRowLookAndFeel, setting, context,
					formModel, table, rows, rowFieldCount);
		}
		return table.toString();
	}

	protected void setRowSetting(List<Map<String, String>> rowSetting,
			List<String> displayPolicy, List<Map<Integer, String>> rows,
			List<Integer> rowFieldCount) {
		// Each entry's "row" value is a pipe-separated field list, and fields absent from
		// displayPolicy are dropped. For example, "A|B|C" with only A and C displayed becomes
		// "|A|C", then "A|C", and is stored as {2:"A|C"} with count 2.
		for(int i = 0; i < rowSetting.size();i ++){
			HashMap<Integer,String> rowField=new HashMap<Integer,String>();
			Map<String,String> row = rowSetting.get(i);
			String[] fields = row.get("row").toString().split("\\|");
			String finnallyField = "";
			for(int j = 0 ; j < fields.length ;j ++){
				if(displayPolicy.contains(fields[j])){
					finnallyField = finnallyField +"|"+fields[j];
				}
			}
			if(finnallyField.startsWith("|")){
				finnallyField = finnallyField.substring(1,finnallyField.length());
			}
			// Splitting an empty string yields one empty element, so a line with no visible fields
			// counts as 1 and is later skipped as empty.
			fields = finnallyField.split("\\|");
			rowFieldCount.add(fields.length);
			rowField.put(fields.length, finnallyField);
			// Index i always equals the current size here, so this appends and keeps rows in
			// configuration order.
			rows.add(i, rowField);
		}
	}

	protected void getRowHtmlByColConfig(FormItemModel formItemModel,
			List<BOItemModel> boItemList, BO data,
			List<String> displayPolicy, String eventStart, String eventEnd,
			int rowIndex, FormGridRowLookAndFeel diyRowLookAndFeel,
			FormItemSettingMultiColumnModel setting,
			FormEngineContext context, FormModel formModel,
			StringBuilder table, List<Map<Integer, String>> rows,
			List<Integer> rowFieldCount) {
		UserContext uc = context.getUserContext();
		BOItemModel model;
		String id = data.getId();
		
		//取得最大的列数
		Collections.sort(rowFieldCount);
		// After the ascending sort, the last count is the widest line; an empty row setting makes
		// this get(-1) throw.
		int maxCol = rowFieldCount.get(rowFieldCount.size()-1);
		
		//为true时，字段标题和字段内容分行显示
		boolean verticalLayout = formItemModel.getVerticalLayout();
		
		// 奇偶行色彩分化
		String oddRowClass = "aws-mc-row-odd";
		String oddTitleClass = "aws-mc-title-odd";
		String oddContentClass = "aws-mc-content-odd";
		
		String evenRowClass = "aws-mc-row-even";
		String evenTitleClass = "aws-mc-title-even";
		String evenContentClass = "aws-mc-content-even";
		
		String rowClass = oddRowClass;
		String titleClass = oddTitleClass;
		String contentClass = oddContentClass;
		
		// Odd rowIndex values get the odd classes; even values, including 0, get the even ones,
		// overwriting the defaults above.
		if( rowIndex % 2 == 1) {
			rowClass = oddRowClass;
			titleClass = oddTitleClass;
			contentClass = oddContentClass;
		} else {
			rowClass = evenRowClass;
			titleClass = evenTitleClass;
			contentClass = evenContentClass;
		}

		table.append("<tr").append(" rowId='").append(data.getId()).append("'>\n");
		
		// The leading checkbox cell is written only for non-mobile clients.
		if (!context.getUserContext().isMobileClient()) {

			// 拼接删除checkbox
			if (verticalLayout) {
				table.append("<td align='center' width='40'>\n");
			} else {
				table.append("<td align='center'>\n");
			}

			// A custom look-and-feel that disallows removal leaves a blank cell; otherwise the
			// checkbox appears only when isRemove grants it.
			if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isRemove()) {
				table.append("&nbsp;");
			} else {				
					// 判断当前权限
					if (isRemove(context, formModel, formItemModel)) {
						// 删除行checkbox
						table
								.append(
										"<input type='checkbox' class='awsui-checkbox' group='")
								.append(formItemModel.getId()).append("'");

						String checkFunction = getCallBackFn(formItemModel.getId()); // 获得子表事件
						table.append(" ").append(checkFunction);

						table.append(" id='").append(id).append("' value='")
								.append(id).append("'/>");
					}
			}
			table.append("</td>\n");
			
		}  

		table.append("<td>\n");
		table.append("<!--表格的一行开始-->\n");
		table
				.append("<table id='row"
						+ rowIndex
						+ "' class='"
						+ rowClass
						+ "' style='width:100%;'  cellpadding='0' cellspacing='0' border='0'>\n");
		// A single connection is shared by every cell of this record.
		Connection conn = null;
		try {
			conn = DBSql.open();
			String appId = context.getBoModel().getAppId();
			for (int i = 0; i < rows.size(); i++) {
				table.append("<tr>\n");
				Map<Integer, String> row = rows.get(i);
				// Each map from setRowSetting holds exactly one entry, count to field list, so
				// this loop runs once per line.
				Iterator iterator = row.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Integer key = (Integer) entry.getKey();
					String fields = (String) entry.getValue();
					if(UtilString.isEmpty(fields)){
						continue;
					}
					String[] field = fields.split("\\|");
					int fieldLength = field.length;
					for(int j= 0;j<fieldLength;j++){
						model = getModel(boItemList,field[j]);
						int colspan = 0;
						String htmlColspan = "";
						
						// 行末字段合并剩余的单元格
						if(((fieldLength % maxCol != 0) && (i == rows.size() - 1) && (j == fieldLength - 1)) || ((maxCol > fieldLength) && (j == fieldLength - 1))) {
							// Each field takes two cells, title and content, so the last field of
							// a short line spans the missing pairs plus its own content cell. With
							// maxCol 3 and 2 fields, colspan is (3-2)*2+1 = 3.
							colspan =  (maxCol - fieldLength)*2 + 1;
							htmlColspan = "colspan='" + colspan + "'";
						} 
						
						// 如果垂直布局, 那么换行
						if(verticalLayout && j > 0) {
							// In vertical layout every field after the first starts a new row, and
							// title and content sit on separate rows without colspan.
							table.append("<tr>");
						}
						
						table.append("<td class='" + titleClass + "'>").append("\n");
						// An unmatched field name gives a null model, so its title is empty and it
						// is never marked required.
						String title = model != null ? I18nRes.findValue(appId, model.getTitle()) : "";
						if (model != null && !model.isNullable()) {
							title = "&nbsp;&nbsp;<span class=\"table-header-required\">" + title + "</span>";
						}
						table.append(title).append("</td>").append("\n");
						
						if(verticalLayout) {
							table.append("</tr><tr>");
							htmlColspan = ""; // 垂直布局不用合并单元格
						}
						table.append("<td class='" + contentClass + "' "+ htmlColspan + ">");

						// 在移动客户端进行单击事件控制
						String cellEventStart = "";
						String cellEventEnd = "";
						String content;

						// 判断当前内容是否存在点击事件，若存在的话扩大该区域。
						if (uc.isMobileClient()) {
							if (UtilString.isNotEmpty(eventStart)) {
								// On mobile, the anchor prefix is removed from eventStart and its
								// last character is dropped, and the remaining attributes go on a
								// tappable span around the content.
								String onclick = eventStart.replace(
										"<a href='javascript:void(0)' ", "");
								onclick = onclick.substring(0, onclick.length() - 1);
								table.append(
										"<span class='form-grid-mobile-common-tap'")
										.append(" ").append(onclick).append(">");
							}
						} else {
							// On desktop, the click wrappers are passed into getColumnHtml so the
							// content itself is wrapped.
							cellEventStart = eventStart;
							cellEventEnd = eventEnd;
						}

						content = getColumnHtml(formItemModel, model,boItemList, data, cellEventStart, cellEventEnd, conn);
						table.append(content);

						if (uc.isMobileClient()) {
							table.append("</span>");
							if (UtilString.isNotEmpty(eventStart)) {
								table
										.append("<span class='form-mobile-right-arrow'></span>");
							}
						}

						table.append("</td>").append("\n");
						
						if(verticalLayout) {
							if (j < fieldLength - 1) {
								table.append("</tr>");
							}
						}
					}
				}
				table.append("</tr>\n");
			}
		} catch (Exception e1) {
			// Errors are only printed; the closing tags below are still appended, so a partial row
			// is returned.
			e1.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
		table.append("</table>\n");
		table.append("<!--表格的一行结束-->\n");
		table.append("</td>\n");
		table.append("</tr>\n");
	}

	protected void getRowHtmlByTpl(FormItemModel formItemModel,
			List<BOItemModel> boItemList, BO data,
			List<String> displayPolicy, String eventStart, String eventEnd,
			int rowIndex, FormItemSettingMultiColumnModel setting,
			FormEngineContext context, FormModel formModel, BOModel boModel,
			StringBuilder table, String tplName) {
		// In a read-only state both button macros stay empty strings, so templates render no edit
		// or delete button.
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context,
				context.getFormModel(), context.getBoModel().getName());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("BOID", data.getId());
		macroLibraries.put("FormItemId", formItemModel.getId());
		String editButton = "";
		String delButton = "";
		if(!readonly){
			FormToolbarButtonModel btn = null;
			// Button ids embed the form item id, so buttons from different child tables on one
			// form get different ids.
			String btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Remove";
			btn = new FormToolbarButtonModel(
					btnId,
					I18nRes.findValue("_bpm.portal","删除"), "red",
					this.getButtonFn(btnId, setting.getRenderType(),
							boModel, formItemModel));
			delButton = btn.toString();
			
			//编辑框
			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Edit";
			btn = new FormToolbarButtonModel(
					btnId,
					I18nRes.findValue("_bpm.portal","编辑"), "",
					this.getButtonFn(btnId, setting.getRenderType(),
							boModel, formItemModel, context, data.getId()));
			editButton = btn.toString();
		}
		macroLibraries.put("EDITBUTTON", editButton);
		macroLibraries.put("DELBUTTON", delButton);
		
		Connection conn = null;
		try {
			conn = DBSql.open();
			// 列表行数据填充 begin
			// 输出每个字段
			for (BOItemModel boItemModel : boItemList) {
				if(displayPolicy.contains(boItemModel.getName())){
					String content;
					content = getColumnHtml(formItemModel, boItemModel,
							boItemList, data, eventStart, eventEnd, conn);
					macroLibraries.put(boItemModel.getName(), content);
				}
				else{
					macroLibraries.put(boItemModel.getName(), "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
		String rowHtml = HtmlFormTemplate.merge(
				formModel.getAppId(), tplName, macroLibraries, context);
		// When the merged text contains "Not find this html file", it is kept only for rowIndex 0
		// and 1 and blanked for later rows.
		if(rowHtml.contains("Not find this html file")&& rowIndex > 1){
			rowHtml = "";
		}
		table.append(rowHtml);
	}
	/**
	 * The field name is upper-cased before matching BO item names; null is returned when nothing
	 * matches.
	 */
	private BOItemModel getModel(List<BOItemModel> boItemList, String field) {
		for(BOItemModel boItemModel :boItemList){
			if(boItemModel.getName().equals(field.toUpperCase())){
				return boItemModel;
			}
		}
		return null;
	}
	
}
