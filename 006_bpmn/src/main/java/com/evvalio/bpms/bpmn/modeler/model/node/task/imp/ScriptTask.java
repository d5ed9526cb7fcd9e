/*
 * Holds a script task's script text and its format, which is stored as a
 * ScriptTaskModel.ScriptFormat value. The format can be set directly or from text through the
 * string overload.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.task.imp;

import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;

/**
* 脚本任务节点
*
*/
public class ScriptTask extends Task{
	//脚本格式
	private ScriptTaskModel.ScriptFormat scriptFormat;
	//脚本内容
	private String script="";
	
	public ScriptTaskModel.ScriptFormat getScriptFormat() {
		return scriptFormat;
	}
	public void setScriptFormat(ScriptTaskModel.ScriptFormat scriptFormat) {
		this.scriptFormat = scriptFormat;
	}
	/**
	 * Overload for raw property text: the string is turned into a ScriptFormat by
	 * ScriptFormat.fromValue before it is stored.
	 */
	public void setScriptFormat(String strScriptFormat){
		this.scriptFormat=ScriptTaskModel.ScriptFormat.fromValue(strScriptFormat);
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	
}
