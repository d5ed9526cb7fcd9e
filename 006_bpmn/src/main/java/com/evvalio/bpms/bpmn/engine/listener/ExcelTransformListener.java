/*
 * Base for Excel transform listeners. The description is the class name, provider and version come
 * from ValueListener's app lookup, and fixExcel changes nothing by default.
 */
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 子表Excel转换监听（FORM_GRID_EXCEL_TRANSFORM）：导入前或导出后改写Excel
 */
public abstract class ExcelTransformListener implements BizBeanInterface {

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
	 * The workbook to import or to send, changed as needed; null rejects it.
	 */
	public Workbook fixExcel(TaskBehaviorContext ctx, Workbook workbook) {
		// The default hands back the same workbook object it was given.
		return workbook;
	}
}
