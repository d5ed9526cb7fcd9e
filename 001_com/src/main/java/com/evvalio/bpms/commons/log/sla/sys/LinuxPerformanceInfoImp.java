/*
 * Takes one snapshot of Linux performance when constructed. The constructor runs top once in batch
 * mode and, if the output is long enough, creates an OSPerformance. It then fills that object with
 * overall CPU use, physical memory from a separate free call, and per-process rows sorted two
 * ways. Nothing is refreshed afterwards, so a new instance is needed for new figures.
 */
package com.evvalio.bpms.commons.log.sla.sys;

import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.ExecResult;

import java.util.ArrayList;
import java.util.List;

public class LinuxPerformanceInfoImp implements OSPerformanceinfoInterface {
	/**
	 * Stays null when top returned too few lines; getOSPerformance then returns null.
	 */
	OSPerformance osPerformance = null;
	String[] processValues;
	public LinuxPerformanceInfoImp()
	{
		this.excute();
		if (processValues!=null&&processValues.length>8)
		{
			osPerformance=new OSPerformance();
			parseCPUUsage(processValues);
			parsePhysicalMemory(processValues);
			parsePerProcessUsage(processValues);
		}

	}

	@Override
	public OSPerformance getOSPerformance() {
		return osPerformance;
	}

	private void excute()
	{

		// Batch mode with a single iteration yields one plain-text snapshot that can be split into
		// lines.
		String[] commands = {"top -b -n 1"};


		processValues=new PerformanceShellUtil().excuteLinuxShell(commands, "LinuxMonitor");

	}
	private void parseCPUUsage(String[] values){
		String value=values[2];
		value=value.substring(value.indexOf(":")+1, value.length());
		String[] valueArray = value.split(",");
		value=valueArray[3];
		String cpuStr= value.trim().split("\\s+")[0];
		// Handles layouts where the percent sign is attached to the number, as in "98.5%id".
		if(cpuStr.indexOf('%')!=-1)
		{
			cpuStr = cpuStr.substring(0, cpuStr.indexOf('%'));
		}
		cpuStr=cpuStr.trim();
		osPerformance.setOSCPUUsage(UtilNumber.fixPoint(100 - Double.parseDouble(cpuStr),2));
	}

	/**
	 * Takes the total from the second line of free and the used figure from the "-/+ buffers/cache"
	 * line, or from the Mem line when that line is absent, divided by 1024. So 16384 becomes 16.
	 */
	private void parsePhysicalMemory(String[] values) {
		// Memory figures come from a separate run of free through the SDK's native call API, not
		// from the top output.
		ExecResult r = SDK.getCCAPI().getNativeCallAPI().exec("free");
		List<String> list = new ArrayList<>(r.getOutput());

		String totalPhysicalMemory=  list.get(1).substring(list.get(1).indexOf(':')+1).trim().split("\\s+")[0].trim();

		// Older free output has a "-/+ buffers/cache" line whose first number is the used figure.
		// Without that line, the used figure is the second number on the Mem line. For "Mem: 16384
		// 8192 ...", the used figure is 8192.
		boolean buffersLine = list.get(2).trim().startsWith("-/+");
		String usageLine = buffersLine ? list.get(2) : list.get(1);
		String usagePhysicalMemory=  usageLine.substring(usageLine.indexOf(':')+1).trim().split("\\s+")[buffersLine ? 0 : 1].trim();
		osPerformance.setOSTotalPhysicalMemory(UtilNumber.fixPoint(Double.parseDouble(totalPhysicalMemory) / 1024, 0));
		osPerformance.setOSPhysicalMemoryUsage(UtilNumber.fixPoint(Double.parseDouble(usagePhysicalMemory) / 1024 , 0));
	}
	/**
	 * Locates columns by name in the header line, so the column order may vary. A column that is
	 * not found keeps its cursor at -1, and that field stays at its default on every row.
	 */
	private void parsePerProcessUsage(String[] values)
	{
		ArrayList<OSProcessPerformance> processList=new ArrayList<OSProcessPerformance>();
		int pidCursor=-1;
		int memCursor=-1;
		int cmdCursor=-1;
		int cpuCursor=-1;
		int timeCursor=-1;
		if (values.length>6)
		{
			String _index=values[6];
			_index=_index.trim();
			String[] _indexArray = _index.split("\\s+");
			for(int i=0;i<_indexArray.length;i++)
			{
				if(_indexArray[i].equals("PID"))
				{
					pidCursor=i;
				}else if (_indexArray[i].equals("%CPU"))
				{
					cpuCursor=i;
				}else if (_indexArray[i].equals("%MEM"))
				{
					memCursor=i;
				}else if (_indexArray[i].equals("TIME+"))
				{
					timeCursor=i;
				}else if (_indexArray[i].equals("COMMAND"))
				{
					cmdCursor=i;
				}
			}
		}
		// Process rows start right after the header line at index 6, and blank lines are skipped.
		for (int j=7;j<values.length;j++)
		{
			OSProcessPerformance processPerformance = new OSProcessPerformance();
			String _insexProcess = values[j];
			_insexProcess = _insexProcess.trim();
			if (_insexProcess.length() > 0) {
				String[] _indexProcessArray = _insexProcess.split("\\s+");
				if (pidCursor != -1) {
					String pidStr = _indexProcessArray[pidCursor];
					pidStr = pidStr.trim();
					processPerformance.setProcessId(Integer.parseInt(pidStr));

				}
				if (memCursor != -1) {
					String memStr = _indexProcessArray[memCursor];
					memStr = memStr.trim();
					processPerformance.setProcessMemoryUsage(Double.parseDouble(memStr));
				}

				// Rows are split on whitespace, so a command containing spaces keeps only the
				// token at the COMMAND position.
				if (cmdCursor != -1) {
					String cmdStr = _indexProcessArray[cmdCursor];
					cmdStr = cmdStr.trim();
					processPerformance.setProcessName(cmdStr);
				}
				if (cpuCursor != -1) {
					String cpuStr = _indexProcessArray[cpuCursor];
					cpuStr = cpuStr.trim();
					processPerformance.setProcessCPUUsage(Double.parseDouble(cpuStr));
				}
				if (timeCursor != -1) {
					String timeStr = _indexProcessArray[timeCursor];
					timeStr = timeStr.trim();
					processPerformance.setPercentProcessorTime(timeStr);
				}
				processList.add(processPerformance);
			}

		}
		// Both arrays hold the same OSProcessPerformance objects in a different order. Each array
		// is sorted in place, descending by its own key.
		OSProcessPerformance[] processPerSortCPU = processList.toArray(new OSProcessPerformance[processList.size()]);
		PerformanceSortUtil.sortProcessPerByCPU(processPerSortCPU);
		osPerformance.setOSProcessUseageSortCPU(processPerSortCPU);
		OSProcessPerformance[] processPerSortMemory = processList.toArray(new OSProcessPerformance[processList.size()]);
		PerformanceSortUtil.sortProcessPerByMemory(processPerSortMemory);
		osPerformance.setOSProcessUseageSortMemory(processPerSortMemory);
	}

	/**
	 * Manual check that builds one snapshot and prints time, CPU, PID, memory and name for each
	 * process in CPU order.
	 */
	public static void main(String[] args) {
		LinuxPerformanceInfoImp imp = new LinuxPerformanceInfoImp();
		OSPerformance osPerformance = imp.getOSPerformance();
		OSProcessPerformance[] processPerSortCPU = osPerformance.getOSProcessUseageSortCPU();
		for (int i = 0;i <processPerSortCPU.length;i++){
			OSProcessPerformance processPerformance = processPerSortCPU[i];
			System.out.print(" ");
			System.out.print(processPerformance.getPercentProcessorTime());
			System.out.print(" ");
			System.out.print(processPerformance.getProcessCPUUsage());
			System.out.print(" ");
			System.out.print(processPerformance.getProcessId());
			System.out.print(" ");
			System.out.print(processPerformance.getProcessMemoryUsage());
			System.out.print(" ");
			System.out.print(processPerformance.getProcessName());
			System.out.println();
		}

	}

}
