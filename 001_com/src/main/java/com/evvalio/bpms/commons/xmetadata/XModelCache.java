package com.evvalio.bpms.commons.xmetadata;

/**
 * 元数据模型缓存，以模型ID为键
 *
 * @param <V> 模型类型
 */
public interface XModelCache<V extends XCacheModel> {

	/**
	 * 按ID取模型，不存在时返回null
	 */
	V getModel(String id);

	/**
	 * 放入模型，同ID的旧模型被替换
	 */
	void putModel(V model);

	/**
	 * 更新模型
	 */
	void updateModel(V model);
}
