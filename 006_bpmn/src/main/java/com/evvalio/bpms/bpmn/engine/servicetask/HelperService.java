/*
 * Base class for the Java services that a service task runs. Subclasses declare their settings and
 * their input and output data. JavaService fills configValues and then calls execute, which comes
 * from ServiceDelegate and which subclasses supply.
 */
package com.evvalio.bpms.bpmn.engine.servicetask;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.servicetask.structure.FieldDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ServiceTaskPropertiesWeb;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 编排服务（Java服务连接）的实现基类
 *
 * A Java service published in the connection center: the settings it asks for in the designer
 * (fields like a form's), the data it takes and gives (for the mapping with the process), and
 * what it does when a service task runs it.
 */
public abstract class HelperService implements ServiceDelegate {

	/**
	 * Stays null until setConfigValues is called.
	 */
	private Map<String, String> configValues;

	/**
	 * The settings the service asks for, as business object fields (name, title, UI).
	 */
	public abstract List<BOItemModel> getConfig();

	/**
	 * The data the service takes, to be mapped from the process.
	 */
	public abstract List<FieldDefinition> getMappingIn();

	/**
	 * The data the service gives, to be mapped into the process.
	 */
	public abstract List<FieldDefinition> getMappingOut();

	/**
	 * The setting values of the service task, by field name.
	 */
	public Map<String, String> getConfigValues() {
		return configValues;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setConfigValues(Map configValues) {
		this.configValues = configValues;
	}

	/**
	 * The settings form of the service in the service task's properties.
	 */
	public String getUI(JSONObject serviceSetting) {
		// ServiceTaskPropertiesWeb builds the form from this service and the task's setting;
		// subclasses may override this method and getInitJs.
		return ServiceTaskPropertiesWeb.buildUI(this, serviceSetting);
	}

	/**
	 * Script run when the settings form is ready; the base adds none.
	 */
	public String getInitJs(JSONObject serviceSetting) {
		return "";
	}
}
