/*
 * Keeps one transactional connection per thread in a ThreadLocal, with a depth counter for nested
 * begin calls. begin takes a pooled connection and turns auto-commit off. The outermost commit, or
 * any rollback, ends the transaction through end, which clears the thread's state, turns
 * auto-commit back on and returns the connection to the pool. Example: begin, begin, commit leaves
 * depth 1 and commits nothing, and a second commit then commits.
 */
package com.evvalio.bpms.commons.database;

import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 平台库的本地事务，与当前线程绑定。
 * <p>
 * begin之后，当前线程通过DBSql.open()取得的都是同一个非自动提交的连接，DBSql.close对它不起作用；
 * commit或rollback结束事务并把连接归还连接池。嵌套的begin只计数，由最外层的commit提交。
 * rollback立即回滚整个事务，其后的commit与rollback不再起作用
 */
public final class LocalTxManager {

	private static final LocalTxManager INSTANCE = new LocalTxManager();

	private static final class Tx {
		private final Connection conn;
		/**
		 * Counts begin calls not yet matched by commit; it starts at 1 for the call that opened
		 * the transaction.
		 */
		private int depth = 1;

		private Tx(Connection conn) {
			this.conn = conn;
		}
	}

	private final ThreadLocal<Tx> current = new ThreadLocal<Tx>();

	private LocalTxManager() {
	}

	public static LocalTxManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 开始(或加入)当前线程的事务
	 */
	public void begin() {
		Tx tx = this.current.get();
		if (tx != null) {
			tx.depth++;
			return;
		}
		Connection conn = DBPoolsManager.getInstance().getPooledConnection();
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			// The connection goes back to the pool, so a failed begin leaves nothing bound to the
			// thread.
			DBPoolsManager.getInstance().releasePooledConnection(conn);
			throw new AWSDataAccessException(e);
		}
		this.current.set(new Tx(conn));
	}

	/**
	 * 当前线程事务的连接，没有事务时返回null
	 */
	public Connection getConnection() {
		Tx tx = this.current.get();
		return tx == null ? null : tx.conn;
	}

	/**
	 * 提交事务。嵌套调用时只有最外层的commit真正提交；没有事务时不起作用
	 */
	public void commit() {
		Tx tx = this.current.get();
		if (tx == null) {
			return;
		}
		if (--tx.depth > 0) {
			return;
		}
		try {
			tx.conn.commit();
		} catch (SQLException e) {
			try {
				// Rolls back, so the connection is not returned to the pool with half-committed
				// work.
				tx.conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new AWSDataAccessException("提交事务失败：" + e.getMessage(), e);
		} finally {
			end(tx);
		}
	}

	/**
	 * 回滚整个事务并归还连接；没有事务时不起作用
	 */
	public void rollback() {
		Tx tx = this.current.get();
		if (tx == null) {
			return;
		}
		try {
			tx.conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			end(tx);
		}
	}

	private void end(Tx tx) {
		// Cleared first, so the thread has no transaction afterwards even if resetting auto-commit
		// fails.
		this.current.remove();
		try {
			// Auto-commit is restored before pooling, so the next user of the connection gets the
			// default mode.
			tx.conn.setAutoCommit(true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		DBPoolsManager.getInstance().releasePooledConnection(tx.conn);
	}
}
