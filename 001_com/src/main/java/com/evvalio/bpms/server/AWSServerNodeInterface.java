/*
 * Serializable view of a server node, giving its instance name and its startup and shutdown
 * timestamps.
 */
package com.evvalio.bpms.server;

import java.io.Serializable;

public interface AWSServerNodeInterface extends Serializable {

	/**
	 * 返回实例的名称
	 * 
	 * @return
	 */
	public String getInstanceName();

	/**
	 * 返回实例的启动开始时间
	 * 
	 * @return
	 */
	public long getStartBeginTime();

	/**
	 * 返回实例的启动完成时间
	 * 
	 * @return
	 */
	public long getStartEndTime();

	/**
	 * 返回实例的关闭开始时间
	 * 
	 * @return
	 */
	public long getShutdownBeginTime();

}
