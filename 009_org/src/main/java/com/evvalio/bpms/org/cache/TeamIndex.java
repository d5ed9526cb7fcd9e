/*
 * Index that groups team member records by the team id each one returns, for lookups by team.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.org.model.TeamMemberModel;

public class TeamIndex extends ListValueIndex<String, TeamMemberModel> {

  public String key(TeamMemberModel t) {
    return t.getTeamId();
  }
}
