/*
 * Caches a Druid pool per model id in the HandlerAbst registry. fromInner looks a pool up and
 * builds one only when it is missing or closed. Settings come from the model's profile values and
 * diyData. onModelChange removes and closes the pool when the DAO reports a change or delete, so
 * the next fromInner builds a new one. test() checks settings with a single DriverManager
 * connection that uses no pool.
 */
package com.evvalio.bpms.cc.connector.db;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.dao.CC;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.util.BeanUtil;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps one connection pool per jdbc model (CC id). A pool is made on the first binding and closed
 * when its model changes or is deleted, so the next binding reads the new settings.
 */
public class DBHandler extends HandlerAbst {

	private static DBHandler handler = new DBHandler();

	private DBHandler() {
	}

	public static DBHandler getInstance() {
		return handler;
	}

	@Override
	protected Object fromInner(CCModel model) throws Exception {
		// The first lookup runs without a lock so bindings of an existing pool do not contend;
		// only a miss takes the lock.
		DruidDataSource ds = (DruidDataSource) lookup(model.getId());
		if (ds == null || ds.isClosed()) {
			synchronized (this) {
				// Looked up again under the lock, so two threads that both missed build only one
				// pool.
				ds = (DruidDataSource) lookup(model.getId());
				if (ds == null || ds.isClosed()) {
					ds = newDataSource(model);
					// Registered under the model id, the same key onModelChange removes.
					regist(model.getId(), ds);
				}
			}
		}
		return ds;
	}

	private DruidDataSource newDataSource(CCModel model) throws Exception {
		DruidDataSource ds = new DruidDataSource();
		ds.setName("cc-" + model.getName());
		String driver = getString(model, DBProfile.PROFILE_DRIVER);
		if (!UtilString.isEmpty(driver)) {
			ds.setDriverClassName(driver);
		}
		ds.setUrl(getString(model, DBProfile.PROFILE_URL));
		ds.setUsername(getString(model, "user"));
		ds.setPassword(getString(model, "password"));
		// Missing or non-numeric values fall back: no poolinit gives 0 initial connections, and no
		// poolmax gives 100.
		int init = toInt(model.optString(DBProfile.PROFILE_POOLINIT), 0);
		int max = toInt(model.optString(DBProfile.PROFILE_POOLMAX), 100);
		// Example: poolmax "0" with poolinit "5" becomes max 1 and initial size min(5, 1) = 1,
		// because Druid requires the initial size not to exceed maxActive.
		if (max < 1) {
			max = 1;
		}
		ds.setInitialSize(Math.min(init, max));
		ds.setMaxActive(max);
		// A caller waits at most 30 seconds for a free connection.
		ds.setMaxWait(30000);
		ds.setTestWhileIdle(false);
		// A server that cannot be reached fails the waiting callers at once instead of after maxWait.
		ds.setFailFast(true);
		// Each diyData entry sets a pool property of the same name (e.g. validationQuery).
		Map<String, String> props = CCUtil.getDiyData(model);
		if (!props.isEmpty()) {
			// Applied last, so a diyData entry overrides any setting made above, including
			// maxWait.
			BeanUtil.populateBean(ds, props);
		}
		return ds;
	}

	private static int toInt(String s, int def) {
		try {
			// Surrounding spaces are trimmed, so " 20 " reads as 20.
			return UtilString.isEmpty(s) ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Called by the CC DAO after a model was stored or removed (CC.DAO_ADD, DAO_CHANGER,
	 * DAO_DELETE): the pool of a changed or deleted model is closed.
	 */
	public void onModelChange(String id, int type) {
		// DAO_ADD is ignored: a new model has no pool yet.
		if (type == CC.DAO_CHANGER || type == CC.DAO_DELETE) {
			Object ds = unRegist(id);
			if (ds instanceof DruidDataSource) {
				((DruidDataSource) ds).close();
			}
		}
	}

	/**
	 * The database kind of a model, read from its JDBC URL (jdbc:&lt;kind&gt;:…).
	 */
	public static String getSupply(CCModel model) {
		String url = model.optString(DBProfile.PROFILE_URL).toLowerCase();
		String driver = model.optString(DBProfile.PROFILE_DRIVER).toLowerCase();
		// Oracle is the only kind also recognised by the driver class name; the others are
		// recognised by URL prefix only.
		if (url.startsWith("jdbc:oracle") || driver.contains("oracle")) {
			return "oracle";
		} else if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:microsoft") || url.startsWith("jdbc:jtds")) {
			return "sqlserver";
		} else if (url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb")) {
			return "mysql";
		} else if (url.startsWith("jdbc:db2")) {
			return "db2";
		} else if (url.startsWith("jdbc:postgresql")) {
			return "postgresql";
		} else if (url.startsWith("jdbc:dm")) {
			return "dm";
		} else if (url.startsWith("jdbc:oscar")) {
			return "oscar";
		} else if (url.startsWith("jdbc:odbc") || url.startsWith("jdbc:ucanaccess")) {
			return "access";
		}
		// Fallback: the text between "jdbc:" and the next colon, e.g. "jdbc:h2:mem:x" gives "h2".
		// A URL without a second colon is returned whole.
		int i = url.indexOf(':', 5);
		return i > 5 ? url.substring(5, i) : url;
	}

	/**
	 * Opens one connection with the given settings (not through a pool) and closes it again.
	 */
	@Override
	public boolean test(String id, String properties) throws Exception {
		CCModel model = new CCModel();
		model.setProperties(properties);
		String driver = getString(model, DBProfile.PROFILE_DRIVER);
		if (!UtilString.isEmpty(driver)) {
			// Loads the driver class so DriverManager can find it for the URL.
			Class.forName(driver);
		}
		Properties p = new Properties();
		String user = getString(model, "user");
		if (user != null) {
			p.setProperty("user", user);
		}
		String password = getString(model, "password");
		if (password != null) {
			p.setProperty("password", password);
		}
		// Sets the login timeout of DriverManager to 10 seconds for this connect.
		DriverManager.setLoginTimeout(10);
		Connection conn = DriverManager.getConnection(getString(model, DBProfile.PROFILE_URL), p);
		try {
			// Settings that connect but give a connection the driver reports invalid within 10
			// seconds return false; a failed connect throws instead.
			return conn.isValid(10);
		} finally {
			conn.close();
		}
	}
}
