/*
 * Base for grid filter listeners. The description is the class name, provider and version come
 * from ValueListener's app lookup, and every hook answers null by default. A subclass overrides
 * only the hooks it needs, and each hook receives the process context together with the grid data
 * it concerns.
 */
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.form.design.model.FormItemModel;

import java.util.List;

/**
 * 子表数据过滤监听（FORM_GRID_FILTER、PROCESS_FORM_GRID_FILTER）：子表的排序、每行的显示方式及自定义表头
 *
 * A subclass overrides what it changes; the base keeps the grid as it is.
 */
public abstract class FormGridFilterListener implements BizBeanInterface {

	public String getDescription() {
		return getClass().getName();
	}

	public String getProvider() {
		return ValueListener.providerOf(getClass());
	}

	public String getVersion() {
		return ValueListener.versionOf(getClass());
	}


	/**
	 * The ORDER BY clause of the grid's rows, null for the grid's own order.
	 */
	public String orderByStatement(ProcessExecutionContext ctx) {
		return null;
	}

	/**
	 * How a row is shown; null shows it the usual way.
	 */
	public FormGridRowLookAndFeel acceptRowData(ProcessExecutionContext ctx, List<BOItemModel> boItems, BO boData) {
		// Returning null leaves the row shown the usual way; a row object built with the
		// no-argument constructor looks the same.
		return null;
	}

	/**
	 * HTML of a header that replaces the grid's header, "" or null for the usual header.
	 */
	public String getCustomeTableHeaderHtml(ProcessExecutionContext ctx, FormItemModel formItemModel, List<String> displayPolicy) {
		// null is the default, and it is one of the two answers that keep the usual header.
		return null;
	}

	/**
	 * JSON of the header of an editable grid that replaces the usual one, null for the usual
	 * header.
	 */
	public String getEditGridHeaderJSON(ProcessExecutionContext ctx, FormItemModel formItemModel, List<String> displayPolicy) {
		return null;
	}
}
