/*
 * Owns the platform's single tomcat-jdbc pool behind a volatile reference. init merges pool
 * properties from the extend file with the database settings, tests the new pool with one
 * connection and only then swaps it in. getConnection prefers the thread's local-transaction
 * connection and otherwise borrows from the pool, creating the pool on first use. freeConnection
 * resets borrowed connections and returns them. close drops the pool, so the next borrow rebuilds
 * it.
 */
package com.evvalio.bpms.commons.database;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;

/**
 * 平台数据库连接池。
 * <p>
 * 连接参数来自server.xml的database节点(AWSServerConf)，其余连接池参数可写在extendConfig指向的属性文件中
 * (默认conf/db_pool.properties，属性名同tomcat-jdbc连接池)
 */
public final class DBPoolsManager {

	private static final DBPoolsManager INSTANCE = new DBPoolsManager();

	private static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";

	/**
	 * Volatile, so the unlocked read in getPooledConnection sees a pool published by init or
	 * cleared by close.
	 */
	private volatile DataSource dataSource;

	private DBPoolsManager() {
	}

	public static DBPoolsManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 连接池是否已经建立
	 */
	public boolean isInit() {
		return this.dataSource != null;
	}

	/**
	 * 按当前的数据库配置建立连接池，已建立的连接池先关闭。建立后取一个连接验证数据库可以连接
	 */
	public synchronized void init() {
		// Properties from the extend file come first; the server.xml values set below override
		// url, driver, user, password and a positive maxActive.
		PoolConfiguration p = loadExtendConfig();
		String url = AWSServerConf.getDatabaseUrl();
		if (UtilString.isEmpty(url)) {
			throw new AWSDataAccessException("server.xml中没有配置数据库连接(database url)");
		}
		String driver = AWSServerConf.getDatabaseDriver();
		// With no driver configured, either MySQL driver class counts as present; otherwise only
		// the configured class is checked.
		boolean driverMissing = UtilString.isEmpty(driver) ? !isLoadable("com.mysql.cj.jdbc.Driver") && !isLoadable("com.mysql.jdbc.Driver") : !isLoadable(driver);
		if (driverMissing && url.startsWith("jdbc:mysql:") && isLoadable(MARIADB_DRIVER)) {
			// A MySQL setting served by the MariaDB driver, which takes its own URL scheme.
			ConsolePrinter.warn("数据库驱动[" + driver + "]不存在，使用" + MARIADB_DRIVER);
			driver = MARIADB_DRIVER;
			url = "jdbc:mariadb:" + url.substring("jdbc:mysql:".length());
		}
		p.setUrl(url);
		if (!UtilString.isEmpty(driver)) {
			p.setDriverClassName(driver);
		}
		p.setUsername(AWSServerConf.getDatabaseUsername());
		p.setPassword(AWSServerConf.getDatabasePassword());
		int maxActive = AWSServerConf.getDatabaseMaxActive();
		// A non-positive configured maxActive keeps the pool's own value.
		if (maxActive <= 0) {
			maxActive = p.getMaxActive();
		}
		p.setMaxActive(maxActive);
		// initialSize never exceeds maxActive; e.g. an initialSize of 20 with a maxActive of 10
		// starts 10 connections.
		int initialSize = Math.min(AWSServerConf.getDatabaseInitialSize(), maxActive);
		p.setInitialSize(initialSize);
		// maxIdle must lie between initialSize and maxActive; outside that range it is reset to
		// maxActive. minIdle is then capped at initialSize.
		if (p.getMaxIdle() > maxActive || p.getMaxIdle() < initialSize) {
			p.setMaxIdle(maxActive);
		}
		if (p.getMinIdle() > initialSize) {
			p.setMinIdle(initialSize);
		}
		// A validation query from the extend file wins. Otherwise a vendor-specific query is
		// tested on borrow, at most once per 30 seconds per connection.
		if (p.getValidationQuery() == null) {
			p.setValidationQuery(getValidationQuery());
			p.setTestOnBorrow(true);
			p.setValidationInterval(30000);
		}
		DataSource ds = new DataSource(p);
		Connection conn = null;
		try {
			// The test connection proves the new pool works before it replaces the old one. On
			// failure the new pool is closed and the old pool keeps serving.
			conn = ds.getConnection();
		} catch (SQLException e) {
			ds.close(true);
			throw new AWSDataAccessException("数据库连接失败[" + url + "]：" + e.getMessage(), e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		DataSource old = this.dataSource;
		// Publishes the new pool first, then closes the old pool without forcing in-use
		// connections closed, so borrowers already holding one can finish.
		this.dataSource = ds;
		if (old != null) {
			old.close(false);
		}
		ConsolePrinter.info("数据库连接池[" + AWSServerConf.getDatabaseProvider() + "][initialSize=" + initialSize + ",maxActive=" + maxActive + "][成功]");
	}

	/**
	 * Pool settings from the extend config file, or the pool's defaults when the file is absent.
	 */
	private PoolConfiguration loadExtendConfig() {
		Properties props = new Properties();
		File f = new File(AWSServerConf.getDatabaseExtendConfig());
		if (f.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				props.load(in);
			} catch (IOException e) {
				ConsolePrinter.warn("读取连接池配置文件失败[" + f.getPath() + "]" + e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// A missing file leaves props empty, which gives the pool's default configuration.
		return DataSourceFactory.parsePoolProperties(props);
	}

	private static boolean isLoadable(String className) {
		try {
			// initialize=false checks that the class is present without running the driver's
			// static initializer.
			Class.forName(className, false, DBPoolsManager.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	private static String getValidationQuery() {
		if (AWSServerConf.isOracle()) {
			return "select 1 from dual";
		} else if (AWSServerConf.isDB2()) {
			return "select 1 from sysibm.sysdummy1";
		} else if (AWSServerConf.isInformix()) {
			return "select 1 from systables where tabid=1";
		}
		return "select 1";
	}

	/**
	 * 取一个连接，连接池未建立时先建立。当前线程有本地事务(LocalTxManager)时返回事务的连接。
	 * 用完后必须调用freeConnection归还
	 */
	public Connection getConnection() {
		Connection txConn = LocalTxManager.getInstance().getConnection();
		if (txConn != null) {
			return txConn;
		}
		return getPooledConnection();
	}

	/**
	 * A connection straight from the pool, whatever transaction the thread holds.
	 */
	Connection getPooledConnection() {
		DataSource ds = this.dataSource;
		if (ds == null) {
			// Double-checked: the lock is taken only when no pool exists, and init runs once even
			// under concurrent first use. An exception from init reaches the caller.
			synchronized (this) {
				if (this.dataSource == null) {
					init();
				}
				ds = this.dataSource;
			}
		}
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			throw new AWSDataAccessException("从连接池获取数据库连接失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 归还连接。本地事务的连接在事务结束时才归还，这里不起作用；其它连接上未提交的修改被回滚，自动提交恢复为开启
	 */
	public void freeConnection(Connection conn) {
		if (conn == null || conn == LocalTxManager.getInstance().getConnection()) {
			return;
		}
		try {
			// Rolls back work left uncommitted and restores auto-commit, so the next borrower
			// starts in auto-commit mode with nothing pending.
			if (!conn.isClosed() && !conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		releasePooledConnection(conn);
	}

	/**
	 * Hands a connection back to the pool.
	 */
	void releasePooledConnection(Connection conn) {
		try {
			// On a pooled connection, close hands it back to the pool rather than ending the
			// physical connection.
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 正在使用的连接数
	 */
	public int getActiveSize() {
		DataSource ds = this.dataSource;
		return ds == null ? 0 : ds.getActive();
	}

	/**
	 * 空闲的连接数
	 */
	public int getIdleSize() {
		DataSource ds = this.dataSource;
		return ds == null ? 0 : ds.getIdle();
	}

	/**
	 * 关闭连接池（服务停止时），之后可以重新init
	 */
	public synchronized void close() {
		DataSource ds = this.dataSource;
		// Cleared before closing, so a later getConnection builds a fresh pool through init.
		this.dataSource = null;
		if (ds != null) {
			ds.close(true);
		}
	}
}
