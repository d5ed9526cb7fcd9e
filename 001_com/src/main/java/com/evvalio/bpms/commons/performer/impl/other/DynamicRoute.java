/*
 * Resolves the performers of a user task by passing the call to a custom performer bean named in
 * the step's parameters. The bean is looked up through a ValueHandler within the app context of
 * the process's own definition. It receives the same user, instance, task, model and parameter
 * arguments. When no usable bean is found, the result is null.
 */
package com.evvalio.bpms.commons.performer.impl.other;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.util.Map;

public class DynamicRoute extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		// Params must contain this value: a null value fails at the length check, and an empty
		// name skips the lookup and yields null.
		String clazzName = (String) params.get("clazzName");
		StringBuffer classInfo = new StringBuffer();
		boolean error = false;
		Constructor<?> cons = null;
		Class<?>[] parameterTypes = {};
		// 加载动态路由的类构造器
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// The bean is resolved in the context of the app that owns the process definition, not the
		// caller's app.
		AppContext appContext = SDK.getAppAPI().getAppContext(pd.getAppId());
		HumanPerformerInterface hPFInterface = null;
		if (clazzName.length() > 0) {
			try {				
			    ValueHandler handler = ValueHandler.create("CUSTOM_HUMANPERFORMER");
			    Object o = handler.getBeans(clazzName,appContext);
			    // Only a bean implementing HumanPerformerInterface is used; any other object, or
			    // no bean at all, appends the constructor error text and ends in a null result.
			    if(o!=null && o instanceof HumanPerformerInterface){
			      hPFInterface = (HumanPerformerInterface)o;
				  return hPFInterface.getHumanPerformer(user, processInst, taskInst, userTaskDefModel, params);
			    }else{
			    	classInfo.append( I18nRes.findValue("_bpm.platform", "构造器错误"));
					error = true;
			    }	
			} catch (ClassCastException cce) {
				classInfo.append( I18nRes.findValue("_bpm.platform", "类构造器匹配错误可能使用了无效的父类或接口"));
				cce.printStackTrace(System.err);
				error = true;
			}

			if (error) {
				return null;
			}
		}
		
		return null;
	}

}
