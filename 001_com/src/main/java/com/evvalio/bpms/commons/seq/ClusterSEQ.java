package com.evvalio.bpms.commons.seq;

/**
 * 集群环境下由数据库保证唯一的序列号
 */
public interface ClusterSEQ {

	/**
	 * 取序列的下一个值
	 *
	 * @param seq 序列名称
	 */
	long getSEQ(String seq);
}
