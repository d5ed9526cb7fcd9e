/*
 * Decides from the comma-separated long-polling command list in server configuration whether a
 * command, or a worker thread running one, counts as a long connection.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;

import java.util.List;

public final class LongPollingCmdFilter {

	private LongPollingCmdFilter() {

	}

	/**
	 * 是否为长连接指令
	 * 
	 * @param cmd
	 * @return
	 */
	public static boolean isLongConnectionCmd(String cmd) {
		List<String> list = getLongPollingCmd();
		if (list == null) {
			return false;
		}
		for (String str : list) {
			if (str.equals(cmd)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否为长连接业务线程
	 * 
	 * @param threadName
	 * @return
	 */
	public static boolean isLongConnectionThread(String threadName) {
		List<String> list = getLongPollingCmd();
		if (list == null) {
			return false;
		}
		for (String cmd : list) {
			// Matches by substring, so a thread named "w-cmd[X]" matches the command X.
			if (threadName.indexOf("-cmd[" + cmd + "]") > -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取长连接指令清单
	 * 
	 * @return
	 */
	public static List<String> getLongPollingCmd() {
		String cmds = AWSServerConf.getLongPollingCmd();
		// An unset list gives null, which both checks treat as "not long polling".
		if (UtilString.isEmpty(cmds)) {
			return null;
		}
		UtilString us = new UtilString(cmds);
		return us.split(",");
	}
}
