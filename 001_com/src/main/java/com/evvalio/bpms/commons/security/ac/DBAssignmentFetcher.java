/*
 * Answers assignment checks against database tables named sys_ac_userbatch_ plus a suffix, and
 * writes and clears their rows. insert stores one row per assignment ID under a resource, in looks
 * for a row matching resource and user, and delete drops a resource's rows. The suffix can come
 * from getTableSuffix, and every method reaches its table through gettable.
 */
package com.evvalio.bpms.commons.security.ac;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 基于数据库的权限获取器
*/
public class DBAssignmentFetcher implements AssignmentFetcher
{

	private static AssignmentFetcher inst = new DBAssignmentFetcher();

	private DBAssignmentFetcher()
	{
	}

	public static AssignmentFetcher getInstance()
	{
		return inst;
	}

	@Override
	public boolean in(String assignmentId, String userid)
	{
		// assignmentId 格式: 前缀|表后缀|资源ID
		String[] t1 = assignmentId.split("\\|");
		// For an ID such as "x|2403|R1", this queries sys_ac_userbatch_2403 for resource R1 and
		// the user, reading at most one row; fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String id = DBSql.getString("SELECT ID FROM "+gettable(t1[1])+" where "+"RESOURCEID"+"=? AND "+"ASSIGNMENTID"+"=? AND rownum<=1", new Object[]{t1[2],userid});
		return !UtilString.isEmpty(id);
	}
	
	/**
	 * Gives four characters: a two-digit year, then a two-digit month.
	 */
	public static String getTableSuffix(Date date)
	{
		SimpleDateFormat sf = new SimpleDateFormat("yyMM");
		return sf.format(date);
	}
	
	private static String gettable(String suffix)
	{
		return "sys_ac_userbatch_"+suffix;
	}
	
	/**
	 * Runs one insert per ID, each with a fresh UUID key; an empty list writes nothing.
	 */
	public static void insert(String tableSuffix,String resourceId,List<String> ids)
	{
		for (String id : ids)
		{
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("ID", UUIDGener.getUUID());
			row.put("RESOURCEID", resourceId);
			row.put("ASSIGNMENTID", id);
			String sql = DBSql.getInsertStatement(gettable(tableSuffix), row);
			DBSql.update(sql, row);
		}
		
	}
	
	/**
	 * The first argument is used as the table suffix, and every row of that resource is removed.
	 */
	public static void delete(String userbatchTagId,String processInstId)
	{
		DBSql.update("DELETE FROM "+gettable(userbatchTagId)+" where "+"RESOURCEID"+"=?", new Object[]{processInstId});
	}
}
