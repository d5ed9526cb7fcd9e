/*
 * Value listener that reads sql, ccId, formData and conditionStr from the execution context. It
 * returns the sql parameter as given, whether or not ccId is empty. getVersion, getDescription and
 * getProvider each return null.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.util.UtilString;

public class SQLTestEvent implements ValueListenerInterface {

	public String execute(ProcessExecutionContext ctx) throws Exception {
		String sql = (String)ctx.getParameter("sql");
		//ccId：抄送表的ID  formData：业务表单数据   conditionStr：查询视图传入的值
		String ccId = (String)ctx.getParameter("ccId");
		String formData = (String)ctx.getParameter("formData");
		String conditionStr = (String)ctx.getParameter("conditionStr");
		//该方法返回转换后的SQL语句，可在此方法中添加更多条件到sql语句中，然后返回
		if(UtilString.isEmpty(ccId)){
			return sql;
		}
		return sql;
	}


	public String getVersion() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public String getProvider() {
		return null;
	}

}
