package com.evvalio.bpms.commons.xmetadata;

/**
 * 可放入元数据缓存(XModelCache)的模型：以ID为键，并属于某个应用
 */
public interface XCacheModel {

	/**
	 * 模型ID，缓存的键
	 */
	String getId();

	/**
	 * 模型所属的应用ID
	 */
	String getAppId();
}
