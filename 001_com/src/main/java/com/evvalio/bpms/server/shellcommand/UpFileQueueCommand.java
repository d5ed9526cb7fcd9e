/*
 * On "upfile", lists each file DCFileQueue is watching while it is written to the file store. Each
 * line shows the entry's value and how long it has been running, and the count follows.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.server.fs.file.DCFileQueue;

import java.util.Map;

public class UpFileQueueCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("upfile")) {
			Map<String, String> watches = DCFileQueue.getWatches();
			// The current time is read once, so every elapsed time is measured against the same
			// moment; a start time of 0 prints 0ms.
			long now = System.currentTimeMillis();
			for (Map.Entry<String, String> e : watches.entrySet()) {
				long start = DCFileQueue.getStartTime(e.getKey());
				System.out.println("[" + e.getValue() + "][" + (start == 0 ? 0 : now - start) + "ms]" + e.getKey());
			}
			System.out.println("Uploading files:" + watches.size());
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[upfile]\n");
		sb.append("-----------------------------------\n");
		sb.append("列出正在写入文件仓库的文件\n");
		return sb.toString();
	}
}
