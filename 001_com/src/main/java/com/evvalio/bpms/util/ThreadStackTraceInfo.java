/*
 * Formats a thread's call stack as readable text lines. Each frame becomes "class.method()" with a
 * "第N行" suffix when the line number is known, and a final line records the time of capture.
 * Callers either get the list or a single string joined with the platform line separator. The
 * snapshot comes from Thread.getAllStackTraces. Callers who already hold that map can pass it in
 * to reuse it across many threads.
 */
package com.evvalio.bpms.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ThreadStackTraceInfo {
	public static String lineSeparator="\n";
	static{
		lineSeparator=System.getProperty("line.separator","/n");
	}
	/**
	 * 返回当前线程的调用栈的信息
	 * 
	 * @return
	 */
	public static String getCurrentThreadStackTraces() {
		return getThreadStackTraces(Thread.currentThread());
	}

	/**
	 * 返回指定层数的当前线程的调用栈信息
	 * 
	 * @param firstLevel
	 * @return
	 */
	public static String getCurrentThreadStackTraces(int firstLevel) {
		return getThreadStackTraces(Thread.currentThread(), firstLevel);
	}

	/**
	 * 返回指定线程对象的完整调用栈信息
	 * 
	 * @param t
	 * @return
	 */
	public static String getThreadStackTraces(Thread t) {
		return getThreadStackTraces(t, 0);
	}
	
	public static List<String> getStackArray(Thread t) {
		return getThreadStackTracesArray(t, 0);
	}
	/**
	 * Lets callers take one getAllStackTraces snapshot and reuse it for many threads instead of
	 * capturing all stacks once per thread.
	 */
	public static List<String> getStackArray(	Map<Thread, StackTraceElement[]> activeThreads,
			Thread t) {
		return getThreadStackTracesArray(activeThreads, t, 0);
	}

	/**
	 * 返回指定线程对象的指定层数的调用栈信息
	 * 
	 * @param t
	 * @param firstLevel
	 *            第一层的坐标，基数0
	 * @return
	 */
	public static List<String> getThreadStackTracesArray(Thread t, int firstLevel) {
		Map<Thread, StackTraceElement[]> activeThreads = Thread
		.getAllStackTraces();
		List<String> list = getThreadStackTracesArray(activeThreads, t, firstLevel);
		activeThreads=null;
		return list;
	}
	
	public static List<String> getThreadStackTracesArray(
			Map<Thread, StackTraceElement[]> activeThreads, Thread t,
			int firstLevel) {
		List<String> value = new ArrayList<String>();
		// A thread missing from the snapshot, such as one that has already ended, gives an empty
		// list with no time line.
		StackTraceElement[] stacks = activeThreads.get(t);
		if (stacks != null) {
			// firstLevel skips the top frames. For the current thread those include this class's
			// own calls. A firstLevel at or past the stack depth leaves only the time line.
			for (int ii = firstLevel; ii < stacks.length; ii++) {
				// A line number of 0 or below means it is unknown or the method is native, so no
				// line suffix is added.
				if(stacks[ii].getLineNumber()<=0){
					value.add(stacks[ii].getClassName() + "."
							+ stacks[ii].getMethodName() + "()");
				}
				else
					value.add(stacks[ii].getClassName() + "."
							+ stacks[ii].getMethodName() + "()" + "第"
							+ stacks[ii].getLineNumber() + "行");
			}
			value.add("记录时间：" + UtilDate.datetimeFormat(new Date()));
			return value;
		}
		return value;
	}

	
	/**
	 * 返回指定线程对象的指定层数的调用栈信息
	 * 
	 * @param t
	 * @param firstLevel
	 *            第一层的坐标，基数0
	 * @return
	 */
	public static String getThreadStackTraces(Thread t, int firstLevel) {
		return UtilString.join(getThreadStackTracesArray(t, firstLevel),lineSeparator);
	}
	
}
