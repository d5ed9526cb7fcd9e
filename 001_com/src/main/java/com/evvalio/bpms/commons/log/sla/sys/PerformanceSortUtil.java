/*
 * Sorts process rows in place in descending order, using insertion sort on either CPU or memory
 * share.
 */
package com.evvalio.bpms.commons.log.sla.sys;

public class PerformanceSortUtil {

	public static void sortProcessPerByCPU(OSProcessPerformance[] process) {
		// Each element moves left while it is strictly larger than its neighbour, so equal values
		// keep their input order. For example, 1.0, 5.0, 3.0 becomes 5.0, 3.0, 1.0.
		for (int i = 1; i < process.length; i++) {
			for (int j = i; (j > 0) && process[j].getProcessCPUUsage() > process[j - 1].getProcessCPUUsage(); j--) {
				OSProcessPerformance temp = process[j];
				process[j] = process[j - 1];
				process[j - 1] = temp;
			}
		}
	}

	/**
	 * Same descending insertion sort as above, keyed on memory share instead of CPU.
	 */
	public static void sortProcessPerByMemory(OSProcessPerformance[] process) {
		for (int i = 1; i < process.length; i++) {
			for (int j = i; (j > 0) && process[j].getProcessMemoryUsage() > process[j - 1].getProcessMemoryUsage(); j--) {
				OSProcessPerformance temp = process[j];
				process[j] = process[j - 1];
				process[j - 1] = temp;
			}
		}
	}
}
