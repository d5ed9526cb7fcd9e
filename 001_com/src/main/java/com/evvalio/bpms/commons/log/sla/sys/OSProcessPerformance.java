/*
 * Mutable record for one process row, holding PID, command name, CPU and memory shares, and time
 * text. Rows are sorted by PerformanceSortUtil on their CPU or memory value.
 */
package com.evvalio.bpms.commons.log.sla.sys;

public class OSProcessPerformance {
	private int processId;
	private String processName;
	private double processCPUUsage;
	private double processMemoryUsage;
	/**
	 * The Linux reader stores top's TIME+ column text here, such as "0:01.23", not a percentage.
	 */
	private String percentProcessorTime;
	
	private String sys100NS;

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public double getProcessCPUUsage() {
		return processCPUUsage;
	}

	public void setProcessCPUUsage(double processCPUUsage) {
		this.processCPUUsage = processCPUUsage;
	}

	public double getProcessMemoryUsage() {
		return processMemoryUsage;
	}

	public void setProcessMemoryUsage(double processMemoryUsage) {
		this.processMemoryUsage = processMemoryUsage;
	}

	public String getPercentProcessorTime() {
		return percentProcessorTime;
	}

	public void setPercentProcessorTime(String percentProcessorTime) {
		this.percentProcessorTime = percentProcessorTime;
	}

	public String getSys100NS() {
		return sys100NS;
	}

	public void setSys100NS(String sys100ns) {
		sys100NS = sys100ns;
	}




}
