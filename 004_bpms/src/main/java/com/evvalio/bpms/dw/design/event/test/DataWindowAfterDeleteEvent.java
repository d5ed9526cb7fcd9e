/*
 * Removes each deleted business object's USERID value from the member collection of the team with
 * id DEVTeam. The team is looked up again on each pass of the loop.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.dw.design.event.DataWindowAfterDeleteInterface;
import com.evvalio.bpms.server.UserContext;

import java.util.List;

public class DataWindowAfterDeleteEvent  implements DataWindowAfterDeleteInterface  {

	@Override
	public void excute(UserContext me, List<BO> boDatas, String boName) {
		for (BO formData : boDatas) {
			String userid = formData.getString("USERID");
			AppTeam team = AppPlatformConfig.getAppTeamById("DEVTeam");
			team.getMembers().remove(userid);
		}

	}

}
