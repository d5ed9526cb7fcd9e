/*
 * Hands out increasing long numbers per name, stored in SYS_SEQUENCE rows. In a cluster each call
 * goes to the ClusterFactory implementation. Otherwise numbers come from an in-memory counter per
 * name, while the stored value is raised one block of step size at a time, so the database is
 * written once per block rather than once per number. _STEP holds the last number issued and
 * _STEP_POINTER how many numbers remain in the current block. The shown code touches both maps
 * only under the lock on Sequence.class.
 */
package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.seq.ClusterFactory;
import com.evvalio.exception.AWSDataAccessException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 以增量计数的单调增长的不重复的long型数字
 */
public class Sequence {

	/**
	 * Block size used when STEP_V has no entry for a name.
	 */
	private static final int STEP_DEF = 20;
	/**
	 * Per-name block sizes; getStep reads this map and falls back to STEP_DEF.
	 */
	private static final Map<String,Integer> STEP_V = new HashMap<String,Integer>();
	private static Map<String, AtomicLong> _STEP = new HashMap<String, AtomicLong>();
	private static Map<String, AtomicInteger> _STEP_POINTER = new HashMap<String, AtomicInteger>();
    /**
     * 产生单调增长的不重复的long型的数字
     * @param sequenceName 自定义的标识符名称,建议定义成表名称
     * @return
     * @throws AWSDataAccessException
     */
	public static long nextValue(String sequenceName) throws AWSDataAccessException {
		
		if(ClusterAPI.isCluster()){
			return ClusterFactory.getSEQImpl().getSEQ(sequenceName);
		}
		// The lock makes the read, decrement and block reservation one step, so two threads cannot
		// both see the pointer reach zero or take the same number.
		synchronized(Sequence.class){
			AtomicLong now = _STEP.get(sequenceName);
			// On first use the stored value is read and a block is reserved at once. For example,
			// with a stored 0 and step 20, the call returns 1, the row becomes 20 and the pointer
			// becomes 20.
			if (now == null) {
				long seq = getSeq(sequenceName) + 1;
				updateSeq(sequenceName);
				_STEP.put(sequenceName, new AtomicLong(seq));
				return seq;
			}
			// Continuing from the first call, calls 2 to 20 count the pointer down from 19 to 1.
			// On call 21 the pointer hits 0, so the row is raised to 40 and the pointer is reset
			// to 20 before the call returns 21.
			int pointer = _STEP_POINTER.get(sequenceName).decrementAndGet();
			if (pointer == 0)
				updateSeq(sequenceName);
			return now.incrementAndGet();
			}
	}

	private static long getSeq(String sequenceName) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SEQUENCENAME", sequenceName);
		long seq = DBSql.getLong(
				"SELECT SEQUENCEVALUE FROM SYS_SEQUENCE WHERE SEQUENCENAME=:SEQUENCENAME",
				"SEQUENCEVALUE", params);
		// A stored value below 1 makes counting start at 1; a row is inserted only when the name
		// has none.
		if (seq < 1) {
			// A value below 1 may come from an existing row set to 0 (as rest does), so a row is
			// inserted only when none exists for the name.
			if (DBSql.getLong("SELECT COUNT(*) AS CNT FROM SYS_SEQUENCE WHERE SEQUENCENAME=:SEQUENCENAME",
					"CNT", params) < 1) {
				Sequence.createSequenceKey(sequenceName);
			}
			seq = 0;
		}
		return seq;
	}

	/**
	 * Adds one block to the stored value and starts a new countdown of the same size. This is what
	 * lets a restarted process begin after every number the previous run could have issued.
	 */
	private static int updateSeq(String sequenceName) {
		int step = getStep(sequenceName);
		int t = DBSql.update(
						"UPDATE SYS_SEQUENCE SET SEQUENCEVALUE= SEQUENCEVALUE+? WHERE SEQUENCENAME=?",
						new Object[] { step, sequenceName });
		_STEP_POINTER.put(sequenceName, new AtomicInteger(step));
		return t;
	}

	/**
	 * Sets the stored value to 0; the next getSeq that reads it then starts counting again at 1.
	 */
	public static void rest(String sequenceName) throws AWSDataAccessException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SEQUENCENAME", sequenceName);
		DBSql.update(
						"UPDATE SYS_SEQUENCE SET SEQUENCEVALUE=0 WHERE SEQUENCENAME=:SEQUENCENAME",
						map);

	}

	public static void remove(String sequenceName)
			throws AWSDataAccessException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SEQUENCENAME", sequenceName);
		DBSql.update(
						"DELETE FROM SYS_SEQUENCE WHERE SEQUENCENAME=:SEQUENCENAME",
						map);
	}

	/**
	 * Names longer than 100 characters are rejected before any insert is tried.
	 */
	private static int createSequenceKey(String sequenceName) throws AWSDataAccessException {
		if (sequenceName.length() > 100) {
				throw new AWSDataAccessException("超出SequenceName命名的最大长度");
			}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SEQUENCENAME", sequenceName);
		map.put("SEQUENCEVALUE", 1);
		map.put("CACHESTEP", 0);
		String sql = DBSql.getInsertStatement("SYS_SEQUENCE", map);
		return DBSql.update(sql, map);
	}

	private static int getStep(String sequenceName) {
		Integer step = STEP_V.get(sequenceName);
		return step == null ? STEP_DEF : step;
	}
	
   
}
