/*
 * Switches the SLA monitoring service with "sla on" or "sla off", and reports its state and pull
 * interval with a bare "sla". Lines must match exactly, and any other line returns false.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.commons.log.sla.AWSSLAService;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;

public class SLACommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("sla on") || cmd.equals("sla off")) {
			boolean on = cmd.equals("sla on");
			try {
				// The switch is kept in conf/aws-sla.xml, so it holds after a restart.
				AWSSLAConf.setSLAService(on);
				// The service is started or stopped only when its running state differs from the
				// request, so a repeated "sla on" does not start it a second time.
				if (on && !AWSSLAService.isStart()) {
					AWSSLAService.start();
				} else if (!on && AWSSLAService.isStart()) {
					AWSSLAService.stop();
				}
				System.out.println("SLA Service " + (on ? "On" : "Off") + "!");
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			return true;
		} else if (cmd.equals("sla")) {
			System.out.println("SLA Service=" + (AWSSLAService.isStart() ? "On" : "Off") + ",Interval=" + AWSSLAConf.getPullCollectionInterval() + "s");
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[sla] [sla on] [sla off]\n");
		sb.append("-----------------------------------\n");
		sb.append("启动或停止SLA监控服务\n");
		return sb.toString();
	}
}
