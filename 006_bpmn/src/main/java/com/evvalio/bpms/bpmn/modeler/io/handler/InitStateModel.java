package com.evvalio.bpms.bpmn.modeler.io.handler;

/**
 * Holds a properties string and an init flag.
 */
class InitStateModel {
	
	/**
	 * Both fields stay at these defaults, an empty string and false, until set.
	 */
	private String properties="";
	private boolean isInit=false;
	
	/**
	 * @return the properties
	 */
	public String getProperties() {
		return properties;
	}
	/**
	 * @param properties the properties to set
	 */
	public void setProperties(String properties) {
		this.properties = properties;
	}
	/**
	 * @return the isInit
	 */
	public boolean isInit() {
		return isInit;
	}
	/**
	 * @param isInit the isInit to set
	 */
	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}
	
}
