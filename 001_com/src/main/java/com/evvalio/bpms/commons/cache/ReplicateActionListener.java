package com.evvalio.bpms.commons.cache;

/**
 * 缓存复制动作的处理者。集群中某个节点修改缓存后，其它节点上同名动作的处理者收到修改内容并应用到本地缓存
 */
public interface ReplicateActionListener {

	/**
	 * 应用一次复制过来的修改
	 *
	 * @param param 修改内容，put动作为replicate.Element，remove动作为缓存的键
	 */
	void onReplicate(Object param);

	/**
	 * 动作名，例如put、remove。一个缓存中同名的处理者只有一个
	 */
	String getName();
}
