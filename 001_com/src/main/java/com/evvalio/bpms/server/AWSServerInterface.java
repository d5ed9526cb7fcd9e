/*
 * Contract for a server instance: its version and name, startup and shutdown timestamps, state
 * queries, suspend and resume, and startup and shutdown.
 */
package com.evvalio.bpms.server;

public interface AWSServerInterface {

	/**
	 * Status codes for implementations. STATUS_IDLE is -1, outside the 0 to 3 range used by the
	 * other four.
	 */
	public static final int STATUS_READY = 0;
	public static final int STATUS_STOPPING = 1;
	public static final int STATUS_STARTING = 2;
	public static final int STATUS_PAUSING = 3;
	public static final int STATUS_IDLE = -1;

	/**
	 * AWS版本号
	 * 
	 * @return
	 */
	public String getAWSVersion();

	/**
	 * 实例名称
	 * 
	 * @return
	 */
	public String getInstanceName();

	/**
	 * 服务实例的启动开始时间
	 * 
	 * @return
	 */
	public long getStartBeginTime();

	/**
	 * 服务实例的启动结束时间
	 * 
	 * @return
	 */
	public long getStartEndTime();

	/**
	 * 服务关闭开始时间
	 * 
	 * @return
	 */
	public long getShutdownBeginTime();

	/**
	 * 服务准备状态
	 * 
	 * @return true 已完全启动并准备对外提供服务
	 */
	public boolean isServiceReady();

	/**
	 * 服务启动状态
	 * 
	 * @return
	 */
	public boolean isServiceStarting();

	/**
	 * 服务正在关闭状态
	 * 
	 * @return
	 */
	public boolean isServiceStopping();

	/**
	 * 服务暂停状态
	 * 
	 * @return
	 */
	public boolean isServicePausing();

	/**
	 * 暂停服务
	 */
	public void suspendService();

	/**
	 * 恢复服务
	 */
	public void resumeService();

	/**
	 * 启动
	 * 
	 * @param args
	 */
	public void startup(String args[]) throws Exception;

	/**
	 * 直接关闭
	 */
	public ShutdownAWSServer shutdown();

}
