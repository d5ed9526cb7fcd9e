/*
 * Hands out numbers from named counters that are backed by PostgreSQL sequences. Each counter name
 * is mapped in table sys_seq_info to a small id drawn from sequence aws_user_seq_map, and the real
 * counter is sequence user_seq_<id>. A static map caches the name-to-id pairs and is loaded from
 * the table when the class initialises. getSEQ, cur and reset all resolve the name through
 * getSEQName, which creates the mapping row and the sequence on first use.
 */
package com.evvalio.bpms.commons.seq.impl;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.seq.ClusterSEQ;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PostgreSEQ序列化标识符
 */
public class PostgreSEQ implements ClusterSEQ {
	/**
	 * Maps a counter name to its sys_seq_info id; once a name is here, getSN no longer touches the
	 * database.
	 */
	private static Map<String, Integer> SEQ_INFO_CACHE = new ConcurrentHashMap<String, Integer>();
	
	private static final String MAP_TABLE = "sys_seq_info";
	private static final String ID_SEQ = "aws_user_seq_map";
	private static final String SEQ_PREFIX = "user_seq_";
	
	static {
		initOracleSeqInfo();
	}
	
	private static void initOracleSeqInfo() {
		try {
			List<RowMap> list = DBSql.getMaps("select * from "+MAP_TABLE);
			if(list != null) {
				for(RowMap rp : list) {
					SEQ_INFO_CACHE.put(rp.getString("SEQUENCENAME"), rp.getInt("id"));
				}
			}
		}catch(Exception e) {
			// A failing select is taken to mean the table is missing, so the id sequence and the
			// table are created, and the cache stays empty.
			createSeqInfo();
		}
	}
	
	private static void createSeqInfo() {
		String sql = "CREATE SEQUENCE "+ID_SEQ+" START WITH 1 INCREMENT BY 1 CACHE 1";
		try {
			DBSql.update(sql);
		} catch (AWSDataAccessException e) {

		}
		try {
			sql = "create table "+MAP_TABLE+"(id smallint not null, SEQUENCENAME varchar(320) not null primary key)";
			DBSql.update(sql);
		} catch (AWSDataAccessException e) {

		}
	}

	@Override
	public long getSEQ(String seq) {
		return getNextVal(seq);
	}
	
	private static String getSN(String seq) {
		Integer no = SEQ_INFO_CACHE.get(seq);
		if(no == null)
			return null;
		
		return SEQ_PREFIX+no;
	}
	
	private static String getSEQName(String seq) {
		String sn = getSN(seq);
		if(sn != null)
			return sn;
		
		// The cache is checked a second time inside the block, so only a thread that still finds
		// no entry goes on to the database.
		synchronized(seq) {
			sn = getSN(seq);
			if(sn != null)
				return sn;
			
			String sql = "select id from "+MAP_TABLE+" where SEQUENCENAME=?";
			int id = -1;
			try {
				id = DBSql.getInt(sql, new Object[] {seq});
			}catch(Exception e) {
				initOracleSeqInfo();
				id = 0;
			}
			// An id of 0 is taken as no mapping row yet: a row is inserted with the next id, that
			// id is read back, and user_seq_<id> is created.
			if(id == 0) {
				try {
					DBSql.update("insert into "+MAP_TABLE+"(id,SEQUENCENAME)values(nextval('"+ID_SEQ+"'),?)", new Object[] {seq});
				} catch (AWSDataAccessException e) {
				}
				id = DBSql.getInt(sql, new Object[] {seq});
				
				createSeq(seq, id);
				
			}
			SEQ_INFO_CACHE.put(seq, id);
			
			return getSN(seq);
		}
	}
	
	/**
	 * 新建序列
	 * @param seq
	 * @param id
	 */
	private static void createSeq(String seq,int id) {
		int start = 0;
		
		try {
			start = DBSql.getInt("select SEQUENCEVALUE from SYS_SEQUENCE where SEQUENCENAME=?", new Object[] {seq});
		}catch(Exception e) {}
		
		// The sequence starts at the value found in SYS_SEQUENCE, otherwise at 1; a stored 500
		// gives START WITH 500, and a missing row or a failed read gives 1.
		String sql = "CREATE SEQUENCE "+SEQ_PREFIX+id+" START WITH "+Math.max(start, 1)+" INCREMENT BY 1 CACHE 1";
		try {
			DBSql.update(sql);
		} catch (AWSDataAccessException e) {
		}
	}
	
	/**
	 * 获取下一个序列
	 * @param seq
	 * @return
	 */
	private static int getNextVal(String seq) {
		String seqName = getSEQName(seq);
		
		String sql = "select nextval('" + seqName + "')";
		return DBSql.getInt(sql, new Object[]{});
	}

	/**
	 * 获取当前值
	 *
	 * @param seq
	 * @return
	 */
	public static int cur(String seq) {
		String seqName = getSEQName(seq);
		// When is_called is true, last_value has already been handed out; before the first nextval
		// it is only the start value, so one less is reported.
		String sql = "select case when is_called then last_value else last_value - 1 end from " + seqName;
		return DBSql.getInt(sql, new Object[]{});
	}

	/**
	 * 重置序列
	 *
	 */
	public static synchronized void reset(String seq, long v) {
		String seqName = getSEQName(seq);
		String sql = "DROP SEQUENCE " + seqName;
		DBSql.update(sql);
		sql = "CREATE SEQUENCE " + seqName + " START WITH " + (v + 1) + " INCREMENT BY 1 CACHE 1";
		DBSql.update(sql);
	}
}
