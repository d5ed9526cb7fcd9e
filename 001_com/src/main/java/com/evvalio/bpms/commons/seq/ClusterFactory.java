/*
 * Hands out one cluster-wide sequence generator, chosen once from the database type and cached for
 * every later caller. The table-based generator increments a SYS_SEQUENCE row, inserts the row on
 * first use, and reads the new value back on the same connection. It commits and restores
 * auto-commit itself unless the connection belongs to the caller's local transaction.
 */
package com.evvalio.bpms.commons.seq;

import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.seq.impl.PostgreSEQ;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 按数据库类型选择集群序列号的实现：PostgreSQL使用数据库序列，其它数据库在SYS_SEQUENCE表中加锁递增
 */
public final class ClusterFactory {

	/**
	 * Volatile, so a thread that sees it non-null also sees the fully built object.
	 */
	private static volatile ClusterSEQ seqImpl;

	private ClusterFactory() {
	}

	public static ClusterSEQ getSEQImpl() {
		// One volatile read on the fast path; the second check inside the lock stops two threads
		// from both creating an instance.
		ClusterSEQ impl = seqImpl;
		if (impl == null) {
			synchronized (ClusterFactory.class) {
				if (seqImpl == null) {
					seqImpl = AWSServerConf.isPostgreSQL() ? new PostgreSEQ() : new TableSEQ();
				}
				impl = seqImpl;
			}
		}
		return impl;
	}

	/**
	 * Each value is one row update of SYS_SEQUENCE in its own transaction; the row lock taken by
	 * the update keeps two nodes from reading the same value.
	 */
	private static final class TableSEQ implements ClusterSEQ {

		@Override
		public long getSEQ(String seq) {
			if (seq.length() > 100) {
				throw new AWSDataAccessException("超出SequenceName命名的最大长度");
			}
			Connection conn = DBSql.open();
			// Inside the caller's local transaction the row stays locked until that transaction
			// ends; otherwise the increment commits at once.
			boolean ownTx = conn != LocalTxManager.getInstance().getConnection();
			try {
				if (ownTx) {
					conn.setAutoCommit(false);
				}
				long v = next(conn, seq);
				if (ownTx) {
					conn.commit();
				}
				return v;
			} catch (SQLException | RuntimeException e) {
				if (ownTx) {
					try {
						conn.rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
				// Data-access exceptions pass through unchanged, while SQL and other runtime
				// errors are wrapped.
				throw e instanceof AWSDataAccessException ? (AWSDataAccessException) e : new AWSDataAccessException(e);
			} finally {
				// Auto-commit is turned back on before closing; a failure here is only printed, so
				// the result or the pending exception still wins.
				if (ownTx) {
					try {
						conn.setAutoCommit(true);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				DBSql.close(conn);
			}
		}

		private long next(Connection conn, String seq) {
			int r = DBSql.update(conn, "UPDATE SYS_SEQUENCE SET SEQUENCEVALUE=SEQUENCEVALUE+1 WHERE SEQUENCENAME=?", new Object[] { seq });
			if (r == 0) {
				// On first use the row starts at 1, which is also the value returned.
				DBSql.update(conn, "INSERT INTO SYS_SEQUENCE(SEQUENCENAME,SEQUENCEVALUE,CACHESTEP) VALUES(?,?,?)", new Object[] { seq, 1, 0 });
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("SEQUENCENAME", seq);
			return DBSql.getLong(conn, "SELECT SEQUENCEVALUE FROM SYS_SEQUENCE WHERE SEQUENCENAME=:SEQUENCENAME", "SEQUENCEVALUE", params);
		}
	}
}
