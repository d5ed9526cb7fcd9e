/*
 * On "online", prints one line for each session the session service reports, with user id, device
 * type, IP, start time and session id, and then their count. Other lines return false.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.commons.session.model.OnlineUserModel;
import com.evvalio.bpms.util.UtilDate;

import java.sql.Timestamp;
import java.util.List;

public class OnLineCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("online")) {
			List<OnlineUserModel> list = new SessionImpl().getOnlineUserList();
			for (OnlineUserModel model : list) {
				// Timestamp reads the start time as epoch milliseconds, and UtilDate formats the
				// result.
				System.out.println("[" + model.getUid() + "][" + model.getDeviceType() + "][" + model.getIp() + "][" + UtilDate.datetimeFormat(new Timestamp(model.getStartTime())) + "]" + model.getSessionId());
			}
			// An empty list prints only "Online:0".
			System.out.println("Online:" + list.size());
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[online]\n");
		sb.append("-----------------------------------\n");
		sb.append("列出在线用户会话\n");
		return sb.toString();
	}
}
