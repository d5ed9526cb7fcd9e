/*
 * Describes a business extension class by its description, provider and version.
 */
package com.evvalio.bpms.bpmn.engine.listener;

/**
 * 业务扩展类的说明：设计器中显示的描述、提供者与版本
 */
public interface BizBeanInterface {

	public String getDescription();

	public String getProvider();

	public String getVersion();
}
