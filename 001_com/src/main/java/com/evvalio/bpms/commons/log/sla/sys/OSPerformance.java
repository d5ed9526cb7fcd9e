/*
 * Holds one OS snapshot: CPU usage, used and total physical memory, and two arrays of process
 * rows. The setters store the given values and arrays by reference with no checks. The Linux
 * reader fills the arrays with the same process objects, sorted once by CPU and once by memory.
 */
package com.evvalio.bpms.commons.log.sla.sys;

public class OSPerformance {
	/**
	 * On Linux this is 100 minus top's idle figure, as a percentage.
	 */
	private double OSCPUUsage ;
	private double OSPhysicalMemoryUsage;
	private double OSTotalPhysicalMemory;
	/**
	 * Process rows ordered by descending CPU usage when filled by the Linux reader.
	 */
	private OSProcessPerformance[] OSProcessUseageSortCPU;

	public double getOSCPUUsage() {
		return OSCPUUsage;
	}

	public void setOSCPUUsage(double OSCPUUsage) {
		this.OSCPUUsage = OSCPUUsage;
	}

	public double getOSPhysicalMemoryUsage() {
		return OSPhysicalMemoryUsage;
	}

	public void setOSPhysicalMemoryUsage(double OSPhysicalMemoryUsage) {
		this.OSPhysicalMemoryUsage = OSPhysicalMemoryUsage;
	}

	public double getOSTotalPhysicalMemory() {
		return OSTotalPhysicalMemory;
	}

	public void setOSTotalPhysicalMemory(double OSTotalPhysicalMemory) {
		this.OSTotalPhysicalMemory = OSTotalPhysicalMemory;
	}

	public OSProcessPerformance[] getOSProcessUseageSortCPU() {
		return OSProcessUseageSortCPU;
	}

	public void setOSProcessUseageSortCPU(
			OSProcessPerformance[] OSProcessUseageSortCPU) {
		this.OSProcessUseageSortCPU = OSProcessUseageSortCPU;
	}

	public OSProcessPerformance[] getOSProcessUseageSortMemory() {
		return OSProcessUseageSortMemory;
	}

	public void setOSProcessUseageSortMemory(
			OSProcessPerformance[] OSProcessUseageSortMemory) {
		this.OSProcessUseageSortMemory = OSProcessUseageSortMemory;
	}

	/**
	 * Process rows ordered by descending memory share when filled by the Linux reader; they are
	 * the same objects as in the CPU-sorted array.
	 */
	private OSProcessPerformance[] OSProcessUseageSortMemory;
}
