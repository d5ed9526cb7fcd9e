/*
 * Holds a static registry from service type id to ServiceTypeModel. The static block registers the
 * SOAP and Java types when the class loads. regist stores each model under its id, so a later
 * model with the same id replaces the earlier one. getList returns the live map, so changes made
 * by callers affect later lookups.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.service;

import com.evvalio.bpms.bpmn.engine.servicetask.JavaService;
import com.evvalio.bpms.bpmn.engine.servicetask.soap.SoapService;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegister {
	public final static String ID_DEFAULT = "delegateService";
	public final static String ID_SOAP = "soapService";
	public final static String ID_JAVA = "javaService";

	/**
	 * Shared by all callers; it is filled by the static initializer and by any later regist calls.
	 */
	private static Map<String, ServiceTypeModel> list = new HashMap<String, ServiceTypeModel>();
	static {
		regist(getSoapService());
		regist(getJavaService());
	}

	private static ServiceTypeModel getSoapService() {
		ServiceTypeModel sm = new SoapTypeModel();
		sm.setId(ID_SOAP);
		sm.setDiscription("WEB服务");
		sm.setExecClass(SoapService.class);
		return sm;
	}

	private static ServiceTypeModel getJavaService() {
		ServiceTypeModel sm = new JavaTypeModel();
		sm.setId(ID_JAVA);
		sm.setDiscription("编排服务");
		sm.setExecClass(JavaService.class);
		// Among the two types registered here, only the Java type sets the regist flag.
		sm.setRegist(true);
		return sm;
	}

	public static void regist(ServiceTypeModel serviceModel) {
		getList().put(serviceModel.getId(), serviceModel);
	}

	public static Map<String, ServiceTypeModel> getList() {
		return list;
	}

	public static ServiceTypeModel getTypeMode(String id) {
		return list.get(id);
	}

	/**
	 * An unknown or unregistered id returns null rather than throwing.
	 */
	public static Class getExecClassById(String id) {
		ServiceTypeModel sm = getTypeMode(id);
		if (sm == null) {
			return null;
		}
		return sm.getExecClass();
	}
}
