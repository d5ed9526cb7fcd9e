/*
 * Persists teams in the team table and keeps TeamCache and the organization sync listeners in step
 * with each write. insert, update and delete first ask OrganizationSyncEvent for approval and
 * throw AWSException if it is refused; only then do they write the row, refresh the cache and fire
 * the matching post-event. Order within a parent is held in ORDERINDEX. insert appends after the
 * largest sibling index, and the up/down methods swap indices between two teams by calling update
 * on each, so every swap goes through the same approval, cache and event path. Rows are read back
 * through TeamModelMapper.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.event.OrganizationSyncEvent;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.impl.TeamModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Team extends OrgDaoObject<TeamModelImpl> {
  
  public int insert(TeamModelImpl obj) throws AWSException
  {
    StringBuffer sql = new StringBuffer();
    TeamModelImpl model = obj;
    // A name made only of whitespace is rejected before any id or index is assigned, so nothing is
    // written or cached.
    if (model.getName().trim().length() == 0) {
      throw new AWSDataAccessException("teamName(小组名称)不允许为空!");
    }
    // Id, order index and both dates are set on the caller's object, so the caller sees the
    // generated values after insert returns; the update date starts equal to the create date.
    model.setId(UUIDGener.getUUID());
    model.setOrderIndex(getMaxIndex(model.getParentId()));
    model.setCreateDate(new Timestamp(System.currentTimeMillis()));
    model.setUpdateDate(model.getCreateDate());
    Map<String,Object> paraMap = new HashMap<String, Object>();
    paraMap.put("ID", model.getId());
    paraMap.put("TEAMNAME", model.getName());
    paraMap.put("ORDERINDEX", model.getOrderIndex());
    paraMap.put("TEAMTYPE", model.getTeamType());
    // Booleans are stored as 1 or 0, and TeamModelMapper reads back only 1 as true.
    paraMap.put("CLOSED", model.isClosed() ? 1 : 0);
    paraMap.put("CREATEUSER", model.getCreateUser());
    paraMap.put("PARENTID", model.getParentId());
    paraMap.put("ISGROUP", model.isGroup() ? 1 : 0);
    paraMap.put("TEAMDESC", model.getDesc());
    paraMap.put("EXT1", model.getExt1());
    paraMap.put("EXT2", model.getExt2());
    paraMap.put("EXT3", model.getExt3());
    paraMap.put("EXT4", model.getExt4());
    paraMap.put("EXT5", model.getExt5());
    paraMap.put("CREATEDATE", model.getCreateDate());
    paraMap.put("UPDATEDATE", model.getUpdateDate());
    sql.append(DBSql.getInsertStatement(entityName(), paraMap));
    // Approval is asked with no old model and the fully populated new one, before the SQL runs, so
    // a refusal leaves the database and cache unchanged.
    boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(null, model, OrganizationSyncEvent.ADD);
    if(!approve)throw new AWSException("组织变化监听事件阻止了此次操作");
    
    int r = DBSql.update(sql.toString(), paraMap);
    TeamCache.putModel(model);
    TeamModelImpl newModel = new TeamModelImpl();
		newModel.setModel(model);
    // Post-event failures are printed and swallowed, so a listener error cannot hide a row that is
    // already written and cached; the listener receives a copy made with setModel.
    try
		{
			OrganizationSyncEvent.executeEvent(null, newModel, OrganizationSyncEvent.ADD);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
    return r;
  }

  public int update(TeamModelImpl obj) throws AWSException
  {
    TeamModelImpl model = obj;
    StringBuffer SQL = new StringBuffer();
    // Only name, order index, description, the five extension fields and update date are written;
    // parent, type, closed and group flags keep their stored values.
    SQL.append("UPDATE ").append(entityName()).append(" SET ")
    .append("TEAMNAME").append("=?,")
    .append("ORDERINDEX")
    .append(" = ?,TEAMDESC=?,EXT1=?,EXT2=?,EXT3=?,EXT4=?,EXT5=?,UPDATEDATE=? WHERE ").append("ID")
    .append("=?");
		//监听组织变化
		TeamModelImpl oldModel = new TeamModelImpl();
		// The old state is copied from the cache before the write so listeners can compare it with
		// the new one.
		oldModel.setModel(TeamCache.getModel(model.getId()));
    boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(oldModel, model, OrganizationSyncEvent.MODIFY);
    if(!approve)throw new AWSException("组织变化监听事件阻止了此次操作");
    
    int r;
    try{
      // The update date is stamped on the caller's object, so the caller sees it too.
      model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
      r = DBSql.update(SQL.toString(), new Object[]{
          model.getName(), 
          Integer.valueOf(model.getOrderIndex()), 
          model.getDesc(),
          model.getExt1(), 
          model.getExt2(), 
          model.getExt3(), 
          model.getExt4(), 
          model.getExt5(),
          model.getUpdateDate(),
          model.getId()
      });
    }finally{
      // This block runs even when the update throws. The row is reloaded from the database, so the
      // cache and the MODIFY event reflect what was actually stored rather than the object passed
      // in.
      TeamModel tModel = this.getModel(model.getId());
      TeamCache.updateModel(tModel);
      TeamModelImpl newModel = new TeamModelImpl();
  		newModel.setModel(tModel);
      OrganizationSyncEvent.executeEvent(oldModel, newModel, OrganizationSyncEvent.MODIFY);
    }
    return r;
  }

  public int delete(Object oid) throws AWSException
  {
    String id = (String)oid;
    // The cached model is taken before deletion so it can still be handed to the listeners
    // afterwards.
    TeamModel model = TeamCache.getModel(id);
    boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(model, null, OrganizationSyncEvent.REMOVE);
    if(!approve)throw new AWSException("组织变化监听事件阻止了此次操作");
    int r = super.delete(id);
    TeamCache.removeModel(id);
    // The team's membership rows are removed too, through TeamMember.removeByTeam, which also
    // clears them from the member cache.
    OrgDaoFactory.createTeamMember().removeByTeam(id);
    try
		{
			OrganizationSyncEvent.executeEvent(null, model, OrganizationSyncEvent.REMOVE);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
    return r;
  }

  public TeamModel getModel(String id)
  {
    return (TeamModel)queryById(id);
  }

  public List<TeamModel> getInstance()
  {
    return getInstance("ORDERINDEX");
  }

  public List<TeamModel> getInstance(String sortname)
  {
    return getInstance(sortname, null);
  }

  public List<TeamModel> getInstance(String sortname, String sorttype)
  {
    // Sorting is ascending on the given column, and the query result is copied into a new
    // ArrayList.
    return new ArrayList<TeamModel>(query().orderBy(sortname).asc().list());
    
  }

  /**
   * Swaps order index with the sibling team holding the nearest higher ORDERINDEX. Does nothing when this
   * team is already last. Each swap runs update twice, so listeners fire twice.
   */
  public void downIndex(String id)
  {
    TeamModelImpl model = (TeamModelImpl)TeamCache.getModel(id);
    int oldIndex = model.getOrderIndex();
    // ORDERINDEX is an int and is concatenated directly, while the parent id is bound. With
    // siblings at 1, 3 and 7 and this team at 3, the team at 7 is picked; afterwards this team
    // holds 7 and that one holds 3.
    String sql = "select * from " + entityName() + " where PARENTID=? and ORDERINDEX" + ">" + model.getOrderIndex() +
      " order by ORDERINDEX asc";
    TeamModelImpl targetModel = DBSql.getObject(sql, new TeamModelMapper(), new Object[]{model.getParentId()});
    if (targetModel != null) {
      model.setOrderIndex(targetModel.getOrderIndex());
      // Between these two update calls both teams briefly hold the same index.
      update(model);
      targetModel.setOrderIndex(oldIndex);
      update(targetModel);
    }
  }

  /**
   * Mirror of downIndex: it picks the sibling with the nearest lower ORDERINDEX and swaps with it,
   * and does nothing when this team is already first.
   */
  public void upIndex(String id) {
    TeamModelImpl model = (TeamModelImpl)TeamCache.getModel(id);
    int oldIndex = model.getOrderIndex();
    // With siblings at 1, 3 and 7 and this team at 7, descending order puts the team at 3 first;
    // afterwards this team holds 3 and that one holds 7.
    String sql = "select * from " + entityName() + " where PARENTID=? and ORDERINDEX" + "<" + model.getOrderIndex() +
      " order by ORDERINDEX desc";
    TeamModelImpl targetModel = DBSql.getObject(sql, new TeamModelMapper(), new Object[]{model.getParentId()});
    if (targetModel != null) {
      model.setOrderIndex(targetModel.getOrderIndex());
      update(model);
      targetModel.setOrderIndex(oldIndex);
      update(targetModel);
    }
  }
  
  /**
   * Swaps order indices with whatever team the cache returns for targetid, without comparing
   * parents; no swap happens when targetid is not in the cache.
   */
  public void teamUpDownIndex(String id,String pid,String targetid){
		TeamModelImpl model = (TeamModelImpl) TeamCache.getModel(id);
		TeamModelImpl targetmodel = (TeamModelImpl) TeamCache.getModel(targetid);
		int oldIndex = model.getOrderIndex();
		if (targetmodel != null) {
			int targetIndex = targetmodel.getOrderIndex();
			model.setOrderIndex(targetIndex);
			update(model);
			targetmodel.setOrderIndex(oldIndex);
			update(targetmodel);
		}	
  }

  // next free order index among the teams of the given parent
  private int getMaxIndex(String parentId) {
    String sql = "select max(ORDERINDEX) as m from ORGTEAM WHERE PARENTID=:PARENTID";
    Map<String,Object> param = new HashMap<String,Object>();
    param.put("PARENTID", parentId);
    // Example: sibling indices 1, 2 and 5 give 6.
    return DBSql.getInt(sql, "m", param) + 1;
  }

  /**
   * Maps one team row to a new model; rowMapper returns it for the base-class queries, and the
   * up/down lookups use it directly.
   */
  private class TeamModelMapper implements RowMapper<TeamModelImpl> {
    private TeamModelMapper() {
    }

    public TeamModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
      TeamModelImpl model = new TeamModelImpl();
      model.setId(rset.getString("ID"));
      model.setName(rset.getString("TEAMNAME"));
      model.setDesc(rset.getString("TEAMDESC"));
      model.setClosed(rset.getInt("CLOSED") == 1);
      model.setTeamType(rset.getInt("TEAMTYPE"));
      model.setOrderIndex(rset.getInt("ORDERINDEX"));
      model.setCreateUser(rset.getString("CREATEUSER"));
      model.setParentId(rset.getString("PARENTID"));
      model.setIsGroup(rset.getInt("ISGROUP") == 1);

      model.setExt1(rset.getString("EXT1"));
      model.setExt2(rset.getString("EXT2"));
      model.setExt3(rset.getString("EXT3"));
      model.setExt4(rset.getString("EXT4"));
      model.setExt5(rset.getString("EXT5"));
      model.setCreateDate(rset.getTimestamp("CREATEDATE"));
      model.setUpdateDate(rset.getTimestamp("UPDATEDATE"));
      return model;
    }
  }

@Override
public String entityName()
{
	// The table name is resolved from the base name through getEntityNameByVersion.
	return getEntityNameByVersion("ORGTEAM");
}

@Override
public RowMapper<TeamModelImpl> rowMapper()
{
	return new TeamModelMapper();
}
}
