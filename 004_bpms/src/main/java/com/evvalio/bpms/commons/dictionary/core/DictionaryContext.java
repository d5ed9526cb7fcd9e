/*
 * Read-only view of the state a dictionary lookup runs in: the caller's user context and app, the
 * process and task instances, the bound form item, BO and container, and paging values with a
 * query condition.
 */
package com.evvalio.bpms.commons.dictionary.core;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

public interface DictionaryContext {

	public int getTotalRecord();

	public JSONObject getBoItemSetting();

	public UserContext getUserContext();

	public String getAppId();

	public String getXmlFile();

	public String getCondition();

	public int getPageIndex();

	public ProcessInstance getProcessInstance();

	public TaskInstance getTaskInstance();

	public String getFormItemDefId();

	public String getBoId();

	public String getBindValue();

	public String getContainerId();

	public String getContainerType();

	/**
	 * Grid flag is a String rather than a boolean.
	 */
	public String getIsGrid();
}
