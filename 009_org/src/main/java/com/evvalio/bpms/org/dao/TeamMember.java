/*
 * Persists team membership rows and mirrors each write into TeamMemberCache; unlike the team DAO,
 * it fires no organization sync events. insert gives each member the next ORDERINDEX within its
 * team. The up/down methods swap indices with the nearest neighbour by calling update twice, and
 * update reloads the stored row into the cache afterwards. removeByTeam and deleteByUid clear
 * members in bulk, the first by team and the second by user.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.impl.TeamMemberModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TeamMember extends OrgDaoObject<TeamMemberModelImpl> {
  public int insert(TeamMemberModelImpl obj) {
    StringBuffer SQL = new StringBuffer();
    TeamMemberModelImpl model = obj;
    String teamId = model.getTeamId();
    Map<String,Object> param = new HashMap<String,Object>();
		param.put("TEAMID", teamId);
    model.setId(UUIDGener.getUUID());
    // The next index is the team's current maximum plus one; for example, members at 1 and 4 give
    // the new member 5. The id and index are set on the caller's object.
    int orderIndex = DBSql.getInt("select max(ORDERINDEX) as indexNo from ORGTEAM_MEMBER where TEAMID=:TEAMID", "indexNo", param);
    model.setOrderIndex(orderIndex + 1);
    // MEMBERTYPE is written only here; update leaves it as stored.
    SQL.append("INSERT INTO ").append(entityName()).append("(")
    .append("ID").append(",")
    .append("TEAMID").append(",")
    .append("USERID").append(",")
    .append("MEMBERTYPE").append(",")
    .append("ORDERINDEX").append(")")
    .append("VALUES(?,?,?,?,?)");
    int r = DBSql.update(SQL.toString(), new Object[]{
        model.getId(), model.getTeamId(), 
        model.getUserId(), Integer.valueOf(model.getMemberType()), 
        Integer.valueOf(model.getOrderIndex())});
    // The cache receives the caller's object as given, with its new id and index.
    TeamMemberCache.putModel(model);
    return r;
  }

  public int update(TeamMemberModelImpl obj) {
    TeamMemberModelImpl model = obj;
    StringBuffer sql = new StringBuffer();
    sql.append("UPDATE ").append(entityName()).append(" SET ")
    .append("TEAMID").append("=?,")
    .append("USERID").append("=?,")
    .append("ORDERINDEX")
    .append(" = ? WHERE ")
    .append("ID").append("=?");
    int r;
    try{
      r = DBSql.update(sql.toString(), new Object[]{
          model.getTeamId(), 
          model.getUserId(), 
          Integer.valueOf(model.getOrderIndex()), 
          model.getId()
      });
    } finally {
      // This runs even when the update throws, and puts the row as reloaded from the database into
      // the cache.
      TeamMemberCache.putModel(getModel(model.getId()));
    }
    return r;
  }

  public int delete(Object oid) {
    String id = (String)oid;
    int r = super.delete(id);
    TeamMemberCache.removeModel(id);
    return r;
  }

  public void deleteByUid(String uid) {
    // Ids are collected first and deleted afterwards, so delete does not change the cache while
    // its iterator is still in use. Matching uses the cached members, not the table.
    Iterator<TeamMemberModel> it = TeamMemberCache.getCache().iterator();
    List<String> ids = new ArrayList<String>();
    while (it.hasNext()) {
      TeamMemberModel tm = it.next();
      if (tm.getUserId().equals(uid)) {
        ids.add(tm.getId());
      }
    }
    for (String id : ids)
      delete(id);
  }

  public TeamMemberModel getModel(String id)
  {
    return (TeamMemberModel)queryById(id);
  }

  public void downIndex(String id, String teamId) {
    TeamMemberModelImpl model = (TeamMemberModelImpl)TeamMemberCache.getModel(id);
    int oldIndex = model.getOrderIndex();
    String sql = "select * from " + entityName() + " where TEAMID=? AND  ORDERINDEX>?  order by ORDERINDEX asc";
    // Both the team id and the current index are bound as parameters, and the team id comes from
    // the caller rather than from the cached model.
    TeamMemberModelImpl targetModel = DBSql.getObject(sql, new TeamMemberModelMapper(), new Object[] { teamId, Integer.valueOf(model.getOrderIndex()) });
    if (targetModel != null) {
      model.setOrderIndex(targetModel.getOrderIndex());
      update(model);
      targetModel.setOrderIndex(oldIndex);
      update(targetModel);
    }
  }

  public void upIndex(String id, String teamId) {
    TeamMemberModelImpl model = (TeamMemberModelImpl)TeamMemberCache.getModel(id);
    int oldIndex = model.getOrderIndex();
    String sql = "select * from " + entityName() + " where TEAMID=? AND ORDERINDEX<?  order by ORDERINDEX desc";
    // With members at 2, 5 and 9 and this one at 5, the member at 2 comes first; afterwards this
    // member holds 2 and that one holds 5.
    TeamMemberModelImpl targetModel = DBSql.getObject(sql, new TeamMemberModelMapper(), new Object[] { teamId, Integer.valueOf(model.getOrderIndex()) });
    if (targetModel != null) {
      model.setOrderIndex(targetModel.getOrderIndex());
      update(model);
      targetModel.setOrderIndex(oldIndex);
      update(targetModel);
    }
  }

  public List<TeamMemberModelImpl> getList() {
    return query().list();
  }

  /**
   * Maps one membership row to a new model; the up/down lookups use it, and so do the base-class
   * queries through rowMapper.
   */
  private class TeamMemberModelMapper implements RowMapper<TeamMemberModelImpl>{
    private TeamMemberModelMapper() {
    }

    public TeamMemberModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
      TeamMemberModelImpl model = new TeamMemberModelImpl();
      model.setId(rset.getString("ID"));
      model.setTeamId(rset.getString("TEAMID"));
      model.setUserId(rset.getString("USERID"));
      model.setMemberType(rset.getInt("MEMBERTYPE"));
      model.setOrderIndex(rset.getInt("ORDERINDEX"));
      return model;
    }
  }

  public int removeByTeam(String teamId) {
    // One statement removes every member of the team, then the cache is cleared for the same team
    // id; Team.delete calls this after deleting the team.
    String SQL = "DELETE FROM " +entityName()+ " WHERE TEAMID=?";
    int r = DBSql.update(SQL, new Object[] { teamId });
    TeamMemberCache.removeModelByTeam(teamId);
    return r;
  }

@Override
public String entityName()
{
	// The table name is resolved from the base name through getEntityNameByVersion.
	return getEntityNameByVersion("ORGTEAM_MEMBER");
}

@Override
public RowMapper<TeamMemberModelImpl> rowMapper()
{
	return new TeamMemberModelMapper();
}
}
