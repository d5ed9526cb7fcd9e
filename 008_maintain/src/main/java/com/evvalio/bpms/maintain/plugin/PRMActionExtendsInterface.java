/*
 * Contract for plugins that supply page JavaScript and a JSON array of actions for a given process
 * instance and task.
 */
package com.evvalio.bpms.maintain.plugin;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.alibaba.fastjson.JSONArray;

public interface PRMActionExtendsInterface {
    public String initHtmlJavaScript();

    public JSONArray getActions(ProcessInstance process, TaskInstance task);
}
