/*
 * Collects a Windows performance snapshot by running an inline VBScript that queries WMI and then
 * parsing the lines it echoes. The constructor runs the script once and fills a fresh
 * OSPerformance with CPU usage, used and total physical memory, and per-process usage. The parsers
 * rely on the fixed order in which the script echoes its values. Per-process CPU usage comes from
 * two samples of the raw counters taken 500 ms apart, matched by process id.
 */
package com.evvalio.bpms.commons.log.sla.sys;

import com.evvalio.bpms.util.UtilNumber;

import java.util.ArrayList;
import java.util.Iterator;

public class WindowsPerformanceInfoImp implements OSPerformanceinfoInterface {
	/**
	 * Stays null when the script returns null or 7 or fewer lines, so getOSPerformance then
	 * returns null.
	 */
	OSPerformance osPerformance = null;
	/**
	 * Raw script output, one element per echoed line, in echo order; set only by execute().
	 */
	String[] processValues;

	public WindowsPerformanceInfoImp() {
		execute();
		// The memory parsers read values[0] and values[1] directly, and the other parsers need the
		// marker lines, so too short an output skips all parsing.
		if (processValues != null && processValues.length > 7) {
			osPerformance = new OSPerformance();
			this.parseCPUUsage(processValues);
			this.parsePhysicalMemoryUsage(processValues);
			this.parseTotalPhysicalMemory(processValues);
			this.parsePerProcessUsage(processValues);	
		}	
	}	
	@Override
	public OSPerformance getOSPerformance() {
		return osPerformance;
	}
	private void execute() {
		String[] commands = {
				"strComputer = \".\"",
				"Set objWMIService = GetObject(\"winmgmts:\" _",
				"& \"{impersonationLevel=impersonate}!\\\\\" _",
				"& strComputer & \"\\root\\cimv2\")",
				"Set OperatingSystemSettings = objWMIService.ExecQuery _",
				"(\"Select * from Win32_OperatingSystem\")",
				"For Each objOperatingSystem in OperatingSystemSettings",
				"Set ComputerSystemSettings = objWMIService.ExecQuery _",
				"(\"Select * from Win32_ComputerSystem\")",
				"For Each objComputer in ComputerSystemSettings",
				"Wscript.Echo Round(objComputer.TotalPhysicalMemory/(1024*1024))",
				"Wscript.Echo Round((objComputer.TotalPhysicalMemory/(1024*1024)-objOperatingSystem.FreePhysicalMemory/1024))",
				"Next",
				"Next",
				"Set cpuTotalUsageSet1 = objWMIService.Get( _",
				"\"Win32_PerfRawData_PerfOS_Processor.Name='_Total'\")",			
				"Wscript.Echo \"First Per Process Useage Start\"",
				"For Each perf_instance1 in objWMIService.ExecQuery(\"Select * from Win32_PerfRawData_PerfProc_Process where IDProcess != 0\")",
				"Wscript.Echo (perf_instance1.IDProcess&\"   \"&perf_instance1.Name&\"   \"&perf_instance1.WorkingSet/1024&\"   \"&perf_instance1.PercentProcessorTime&\"   \"&perf_instance1.TimeStamp_Sys100NS)", 
				"Next",
				"Wscript.Echo \"First Per Process Useage End\"", 
				"Wscript.Sleep(500)",
				"Set cpuTotalUsageSet2 = objWMIService.Get( _",
				"\"Win32_PerfRawData_PerfOS_Processor.Name='_Total'\")",	
				"PercentProcessorTime = Round((1 - ((cpuTotalUsageSet2.PercentProcessorTime - cpuTotalUsageSet1.PercentProcessorTime)/(cpuTotalUsageSet2.TimeStamp_Sys100NS-cpuTotalUsageSet1.TimeStamp_Sys100NS)))*100,2)",
				"Wscript.Echo \"Total Percent CPU Useage=\" , PercentProcessorTime",
				"Wscript.Echo \"Second Per Process Useage Start\"",
				"For Each perf_instance2 in objWMIService.ExecQuery(\"Select * from Win32_PerfRawData_PerfProc_Process where IDProcess != 0\")",
				"Wscript.Echo (perf_instance2.IDProcess&\"   \"&perf_instance2.Name&\"   \"&Round(perf_instance2.WorkingSet/1024)&\"   \"&perf_instance2.PercentProcessorTime&\"   \"&perf_instance2.TimeStamp_Sys100NS&perf_instance2.Caption)",
				"Next",
				"Wscript.Echo \"Second Per Process Useage End\""				
		};
		// The output lines are taken as the result of PerformanceShellUtil.excuteVBShell, called
		// with the script lines and a name; the value may be null, which the constructor checks.
		processValues =new PerformanceShellUtil().excuteVBShell(commands,"WindowsNTMonitor");			
	}
	/**
	 * Finds the first line whose trimmed text starts with the CPU prefix. Wscript.Echo puts a
	 * space between its comma-separated arguments, so "Total Percent CPU Useage= 12.5" yields "
	 * 12.5", and Double.parseDouble trims that to 12.5.
	 */
	private void parseCPUUsage(String[] values) {
		String indexStr = "Total Percent CPU Useage=";
		for (int i = 0; values !=null && i < values.length; i++) {
			String line = values[i];
			if (line.trim().indexOf(indexStr) == 0) {
				String cpuStr = line.substring(indexStr.length(), line.length());
				osPerformance.setOSCPUUsage(Double.parseDouble(cpuStr));
				break;
			}
		}
	}
	/**
	 * The script divides bytes by 1024*1024, so 8589934592 bytes is echoed as 8192 (MB).
	 */
	private void parseTotalPhysicalMemory(String[] values) {
		String totalStr = values[0];
		double totalPhysicalMemory = 0.0;
		if (totalStr != null && values !=null) {
			  totalPhysicalMemory = Double.parseDouble(totalStr);		
			  osPerformance.setOSTotalPhysicalMemory(totalPhysicalMemory);
		 }
	}
	
	private void parsePhysicalMemoryUsage(String[] values) {
		String usageStr = values[1];
		double totalPhysicalMemoryUsage = 0.0;
		if (usageStr != null && values !=null) {
			totalPhysicalMemoryUsage = Double.parseDouble(usageStr);
			osPerformance.setOSPhysicalMemoryUsage(totalPhysicalMemoryUsage);
		}
	}
	
	/**
	 * Parses both process blocks into lists, then matches entries by process id and stores each
	 * matched second-snapshot entry's CPU share of the elapsed time.
	 */
	private void parsePerProcessUsage(String[] values){
		ArrayList<OSProcessPerformance>  processListFirst = new ArrayList<OSProcessPerformance> ();
		ArrayList<OSProcessPerformance>  processListSecond = new ArrayList<OSProcessPerformance> ();
		ArrayList<OSProcessPerformance>  processListUseage = new ArrayList<OSProcessPerformance> ();	
		boolean firstListFlag = false;
		boolean secondListFlag = false;
		// The flags track which marker block the current line is in; a Start line sets its flag
		// and an End line clears it.
		for(int i = 0; values !=null && i < values.length; i++){
			String line = values[i];
			if (line.trim().equals("First Per Process Useage Start")){
				firstListFlag = true;
			}else if(line.trim().equals("First Per Process Useage End")){
				firstListFlag = false;
				}else if(line.trim().equals("Second Per Process Useage Start")){
					secondListFlag = true;
					}else if(line.trim().equals("Second Per Process Useage End")){
						secondListFlag = false;
						}
			// The Start line itself is skipped here. The End line cleared its flag just above, so
			// it is never parsed as data.
			if(firstListFlag && !line.trim().equals("First Per Process Useage Start")){
				OSProcessPerformance processPer = new OSProcessPerformance();
				// The script joins fields with three spaces, giving id, name, working set in KB,
				// raw processor time and timestamp at indexes 0 to 4.
				String[] value = line.split("   ");			
				processPer.setProcessId(Integer.parseInt(value[0]));
				processPer.setProcessName(value[1]);   
				processPer.setProcessMemoryUsage( Double.parseDouble(value[2]));				
				processPer.setPercentProcessorTime(value[3]);			
				processPer.setSys100NS(value[4]);	
				processListFirst.add(processPer);			 		
			}else if(secondListFlag && !line.trim().equals("Second Per Process Useage Start")){
				OSProcessPerformance processPer = new OSProcessPerformance();
				String[] value = line.split("   ");			
				processPer.setProcessId(Integer.parseInt(value[0]));
				processPer.setProcessName(value[1]);   	
				processPer.setProcessMemoryUsage( Double.parseDouble(value[2]));
				processPer.setPercentProcessorTime(value[3]);			
				processPer.setSys100NS(value[4]);	
				processListSecond.add(processPer);	
			}		
		}
		// Each first-snapshot entry is paired with the first second-snapshot entry that has the
		// same process id.
		Iterator<OSProcessPerformance> iteratorFirst = processListFirst.iterator();
		while(iteratorFirst.hasNext()){
			OSProcessPerformance processPerFirst = iteratorFirst.next(); 
			Iterator<OSProcessPerformance> iteratorSecond = processListSecond.iterator();
			while(iteratorSecond.hasNext()){
				OSProcessPerformance processPerSecond = iteratorSecond.next();
				if(processPerFirst.getProcessId()==processPerSecond.getProcessId()){
					// Example: a processor-time difference of 2000000 over a timestamp difference
					// of 5000000 gives 0.4, which is stored as 40.0 after scaling by 100 and
					// fixing to 2 places.
					String Nd = UtilNumber.sub(processPerSecond.getPercentProcessorTime(), processPerFirst.getPercentProcessorTime());
					String Dd = UtilNumber.sub(processPerSecond.getSys100NS(), processPerFirst.getSys100NS());
					double cpuUsage = Double.parseDouble(UtilNumber.div(Nd, Dd, 4));
					cpuUsage = UtilNumber.fixPoint(cpuUsage * 100, 2);
					processPerSecond.setProcessCPUUsage(cpuUsage);
					processListUseage.add(processPerSecond);
					break;
				}
			}
		}
		// Both arrays are built from the full second list, so they also hold processes that had no
		// match, with no CPU usage set. Separate arrays let each sort keep its own order.
		OSProcessPerformance[] processPerSortCPU = processListSecond.toArray(new OSProcessPerformance[processListSecond.size()]);
		PerformanceSortUtil.sortProcessPerByCPU(processPerSortCPU);
		osPerformance.setOSProcessUseageSortCPU(processPerSortCPU);
		OSProcessPerformance[] processPerSortMemory = processListSecond.toArray(new OSProcessPerformance[processListSecond.size()]);
		PerformanceSortUtil.sortProcessPerByMemory(processPerSortMemory);
		osPerformance.setOSProcessUseageSortMemory(processPerSortMemory);
		
	}	
}
