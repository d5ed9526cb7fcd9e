/*
 * Binds a connection center model, by its id, to a typed client. Each nested class gets the model
 * through the Connector constructor, takes the underlying resource from the matching handler's
 * from(model), and exposes a small API over it. Instances come only from each class's static
 * binding(uuid), which builds a new object on every call. The outer abstract class is the SOAP
 * adapter contract that WS forwards to, and the private post helper carries the XML gateway calls
 * of SAP and JDE. Closing connections, streams and sessions handed out is left to the caller.
 */
package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.app.jde.JdeHandler;
import com.evvalio.bpms.cc.app.sap.SapHandler;
import com.evvalio.bpms.cc.connector.com.COMHandler;
import com.evvalio.bpms.cc.connector.db.DBHandler;
import com.evvalio.bpms.cc.connector.ftp.FTPHandler;
import com.evvalio.bpms.cc.connector.http.HTTPHandler;
import com.evvalio.bpms.cc.connector.http.HTTPProfile;
import com.evvalio.bpms.cc.connector.jms.JMSHandler;
import com.evvalio.bpms.cc.connector.jms.JMSProfile;
import com.evvalio.bpms.cc.connector.nativecall.NativeCallHandler;
import com.evvalio.bpms.cc.connector.nativecall.NativeCallProfile;
import com.evvalio.bpms.cc.design.jms.DestinationModel;
import com.evvalio.bpms.cc.design.jms.Domain;
import com.evvalio.bpms.cc.design.jms.PlugIn;
import com.evvalio.bpms.cc.design.jms.PlugInFactory;
import com.evvalio.bpms.cc.design.jms.PlugInModel;
import com.evvalio.bpms.cc.design.jms.ProviderFactory;
import com.evvalio.bpms.cc.design.jms.CCJmsException;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.plugin.AbstCCConnector;
import com.evvalio.bpms.commons.security.logging.IntegratedLogger;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Session;
import javax.sql.DataSource;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.net.ftp.FTPClient;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JISession;

/**
 * 连接中心适配器：按CC模型ID绑定一个连接（数据库、Web服务、HTTP、本地命令、FTP、JMS、COM、SAP、JDE）。
 * <p>
 * The adapter object itself is the face of a SOAP client: the SOAP connector app extends it and
 * hands its instance to {@link WS} through the "ws" connector (event "ws.adapter").
 */
public abstract class Adapter {

	/**
	 * Protected, so adapters exist only as subclasses.
	 */
	protected Adapter() {
	}

	/**
	 * Sends the configured SOAP input with its ${name} placeholders filled from dynamicValues.
	 */
	public abstract SOAPMessage invoke(Map<String, Object> dynamicValues) throws Exception;

	/**
	 * safeStr escapes the values as XML text before they are put into the message.
	 */
	public abstract SOAPMessage invoke(Map<String, Object> dynamicValues, boolean safeStr) throws Exception;

	/**
	 * The ${name} placeholder names of the configured SOAP input.
	 */
	public abstract Set getDynamicParameters();

	/**
	 * A sample request of the configured operation, built from the WSDL schema.
	 */
	public abstract String buildStringMessageFromInput(boolean buildOptional) throws Exception;

	/**
	 * 数据库连接：连接池由DBHandler按CC模型维护
	 */
	public static class DB extends Connector {
		/**
		 * Resolved once in the constructor; every open call draws from this same data source.
		 */
		private DataSource _ds;

		private DB(String uuid) throws CCException {
			super(uuid);
			// _model is not assigned in this class and is read only after super(uuid), so the
			// lookup must follow the super call.
			_ds = (DataSource) DBHandler.getInstance().from(_model);
		}

		public static Adapter.DB binding(String uuid) throws CCException {
			return new Adapter.DB(uuid);
		}

		/**
		 * A connection from the pool of this model; close it with {@link #close(Connection)}.
		 * A connection that cannot be had is a CCException.
		 */
		public Connection open() throws CCException {
			Connection conn;
			try {
				conn = _ds.getConnection();
			} catch (SQLException e) {
				throw new CCException(e);
			}
			// Logging is per model: the open is recorded, with the connection's text form, only
			// when the model's log flag is set.
			if (_model.isLog()) {
				IntegratedLogger.logCC(_model.getId(), "DB", "[操作=open][连接=" + conn + "]");
			}
			return conn;
		}

		/**
		 * The database kind of the model ("mysql", "oracle", "sqlserver", "db2", "postgresql" …).
		 */
		public String getSupply() {
			return DBHandler.getSupply(_model);
		}

		/**
		 * A date literal ("yyyy-MM-dd") as an SQL expression of this database.
		 */
		public String convertShortDate(String date) {
			// Null or blank input gives the SQL word null, unquoted, so it can be put straight
			// into an INSERT or UPDATE.
			if (date == null || date.trim().length() == 0) {
				return "null";
			}
			String supply = getSupply();
			String v = date.trim();
			// Everything from the first space on is dropped, so "yyyy-MM-dd HH:mm:ss" becomes
			// "yyyy-MM-dd".
			if (v.indexOf(" ") > 0) {
				v = v.substring(0, v.indexOf(" "));
			}
			// Single quotes are doubled so the value cannot end the SQL string early: "a'b"
			// becomes "a''b".
			v = v.replace("'", "''");
			// Each listed supply gets its own date form. Any other, such as "mysql" or
			// "sqlserver", gets the plain quoted string.
			if ("oracle".equals(supply) || "dm".equals(supply)) {
				return "to_date('" + v + "','YYYY-mm-dd')";
			} else if ("postgresql".equals(supply) || "oscar".equals(supply)) {
				return "to_date('" + v + "','YYYY-MM-DD')";
			} else if ("db2".equals(supply)) {
				return "date('" + v + "')";
			} else if ("access".equals(supply)) {
				return "#" + v + "#";
			}
			return "'" + v + "'";
		}

		/**
		 * Paging of the databases that SQLPagination does not build itself. start is the row offset.
		 */
		public static String buildPagingSQL(String supply, String sql, int start, int size) {
			// Supply is compared in lower case, so "Oracle" and "oracle" build the same SQL; null
			// falls through to the LIMIT/OFFSET form.
			String s = supply == null ? "" : supply.toLowerCase();
			// With start 20 and size 10, the innermost TOP keeps 30 rows, the middle TOP keeps the
			// last 10 of them by descending first column, and the outer query sorts those
			// ascending again.
			if ("access".equals(s)) {
				// Access knows only TOP: take the first start+size rows, keep the last size of them
				// in reverse order, then turn them back.
				return new StringBuilder().append("SELECT * FROM (SELECT TOP ").append(size).append(" * FROM (SELECT TOP ")
						.append(start + size).append(" * FROM (").append(sql).append(") T1 ORDER BY 1) T2 ORDER BY 1 DESC) T3 ORDER BY 1")
						.toString();
			} else if ("sqlserver".equals(s)) {
				// ORDER BY 1 is added because OFFSET ... FETCH needs an ORDER BY. With start 20
				// and size 10 this skips 20 rows and returns 10.
				return new StringBuilder().append("SELECT * FROM (").append(sql).append(") T ORDER BY 1 OFFSET ").append(start)
						.append(" ROWS FETCH NEXT ").append(size).append(" ROWS ONLY").toString();
			} else if ("oracle".equals(s)) {
				// With start 20 and size 10, the inner query keeps ROWNUM up to 30 and the outer
				// one keeps RN_ above 20, giving rows 21 to 30; RN_ stays among the result
				// columns.
				return new StringBuilder().append("SELECT * FROM (SELECT T.*, ROWNUM RN_ FROM (").append(sql).append(") T WHERE ROWNUM <= ")
						.append(start + size).append(") WHERE RN_ > ").append(start).toString();
			} else if ("db2".equals(s)) {
				// ROWNUMBER() OVER() numbers the rows in the order the inner query gives them. For
				// start 20 and size 10 the window is RN_ 21 to 30.
				return new StringBuilder().append("SELECT * FROM (SELECT T.*, ROWNUMBER() OVER() AS RN_ FROM (").append(sql)
						.append(") T) WHERE RN_ > ").append(start).append(" AND RN_ <= ").append(start + size).toString();
			}
			// Every other supply, for example "mysql" or "postgresql", gets "LIMIT 10 OFFSET 20"
			// for size 10 and start 20.
			return new StringBuilder().append(sql).append(" LIMIT ").append(size).append(" OFFSET ").append(start).toString();
		}

		public static void close(Connection conn) {
			// Closing only a connection goes through the full form with no statement or result
			// set.
			close(conn, null, null);
		}

		public static void close(Statement stmt, ResultSet rs) {
			// The result set is closed before the statement. Each close error is printed and
			// swallowed, so the next close still runs.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Closes in the order result set, statement, connection; each may be null. A pooled connection
		 * goes back to its pool.
		 */
		public static void close(Connection conn, Statement stmt, ResultSet rs) {
			close(stmt, rs);
			if (conn != null) {
				try {
					// A connection that is already closed is left alone, so closing twice does
					// nothing more.
					if (!conn.isClosed()) {
						// Auto-commit is turned back on before close, so a pooled connection does
						// not go to its next borrower in manual-commit mode.
						if (!conn.getAutoCommit()) {
							conn.setAutoCommit(true);
						}
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Web服务（SOAP）连接：调用由SOAP连接器应用提供的适配器完成
	 */
	public static class WS extends Connector {
		/**
		 * The adapter comes from the SOAP connector app, not from a handler. WS extends Connector
		 * rather than Adapter and forwards each call to the adapter unchanged.
		 */
		private Adapter _adaptor;

		private WS(String uuid) throws CCException {
			super(uuid);
			// fire returns whatever answers the "ws.adapter" event for this model id. Anything
			// that is not an Adapter, null included, is turned down below.
			Object o = AbstCCConnector.fire(CCConst.TYPE_WS, "ws.adapter", uuid);
			if (!(o instanceof Adapter)) {
				throw new CCException("SOAP连接器应用未安装或未启动，无法绑定Web服务[" + _model + "]");
			}
			_adaptor = (Adapter) o;
		}

		public static Adapter.WS binding(String uuid) throws CCException {
			return new Adapter.WS(uuid);
		}

		public SOAPMessage invoke(Map dynamicValues) throws Exception {
			return _adaptor.invoke(dynamicValues);
		}

		public SOAPMessage invoke(Map dynamicValues, boolean safeStr) throws Exception {
			return _adaptor.invoke(dynamicValues, safeStr);
		}

		public Set<String> getDynamicParameters() {
			// The adapter's raw Set is returned as Set<String> without checking its elements.
			return _adaptor.getDynamicParameters();
		}

		public String buildStringMessageFromInput(boolean buildOptional) throws Exception {
			return _adaptor.buildStringMessageFromInput(buildOptional);
		}
	}

	/**
	 * HTTP连接：按模型的地址、方法、参数、编码和认证生成请求
	 */
	public static class HTTP extends Connector {
		/**
		 * Taken from HTTPHandler for the model. getMethod may put credentials into this client's
		 * state, and they then apply to every later request through the same client.
		 */
		private HttpClient _client;
		/**
		 * Caller parameters stay set across getMethod calls until the next setParam replaces them
		 * all.
		 */
		private Map<String, Object> _params = new HashMap<String, Object>();

		private HTTP(String uuid) throws CCException {
			super(uuid);
			_client = (HttpClient) HTTPHandler.getInstance().from(_model);
		}

		public static Adapter.HTTP binding(String uuid) throws CCException {
			return new Adapter.HTTP(uuid);
		}

		/**
		 * Request parameters added to (and replacing) the model's parameters of the same name.
		 */
		public void setParam(Map params) {
			// Cleared first, so each call replaces the earlier set rather than adding to it, and
			// null leaves none. Keys are turned into strings.
			_params.clear();
			if (params != null) {
				for (Object k : params.keySet()) {
					_params.put(String.valueOf(k), params.get(k));
				}
			}
		}

		/**
		 * A new method of the model: GET and DELETE carry the parameters in the query string, POST
		 * and PUT in the body (form fields).
		 */
		public HttpMethod getMethod() {
			// The URL, parameter keys and values, user and password all pass through CCUtil.getAt
			// before use.
			String url = CCUtil.getAt(_model, _model.optString(HTTPProfile.PROFILE_HTTPURL));
			String m = _model.optString(HTTPProfile.PROFILE_METHOD);
			String encoding = _model.optString(HTTPProfile.PROFILE_ENCODING);
			if (UtilString.isEmpty(encoding)) {
				encoding = "UTF-8";
			}
			Map<String, String> params = new java.util.LinkedHashMap<String, String>();
			String ps = _model.optString(HTTPProfile.PROFILE_PARAMS);
			// Model parameters are read only when the profile value is a JSON array of {key,
			// value} objects; entries without a key are skipped.
			if (!UtilString.isEmpty(ps) && ps.trim().startsWith("[")) {
				JSONArray ja = JSONArray.parseArray(ps);
				for (int i = 0; i < ja.size(); i++) {
					JSONObject kv = ja.getJSONObject(i);
					if (kv == null || UtilString.isEmpty(kv.getString("key"))) {
						continue;
					}
					params.put(CCUtil.getAt(_model, kv.getString("key")), CCUtil.getAt(_model, kv.getString("value")));
				}
			}
			// Caller parameters are put after the model's, so on equal names the caller's value
			// wins while the first position is kept. Model a=1,b=2 with setParam {b:3,c:4} gives
			// a=1&b=3&c=4.
			for (Map.Entry<String, Object> e : _params.entrySet()) {
				params.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
			}
			NameValuePair[] pairs = new NameValuePair[params.size()];
			int i = 0;
			for (Map.Entry<String, String> e : params.entrySet()) {
				pairs[i++] = new NameValuePair(e.getKey(), e.getValue() == null ? "" : e.getValue());
			}
			HttpMethod method;
			// The method name is compared without regard to case. Anything other than POST, PUT or
			// DELETE, empty included, gives GET.
			if ("POST".equalsIgnoreCase(m) || "PUT".equalsIgnoreCase(m)) {
				EntityEnclosingMethod em = "PUT".equalsIgnoreCase(m) ? new PutMethod(url) : new PostMethod(url);
				// With no parameters the body stays unset.
				if (pairs.length > 0) {
					try {
						// The body is form-urlencoded in the model's encoding, or in "UTF-8" when
						// the model names none.
						String body = EncodingUtil.formUrlEncode(pairs, encoding);
						em.setRequestEntity(new StringRequestEntity(body, "application/x-www-form-urlencoded", encoding));
					} catch (IOException e) {
						throw new IllegalArgumentException(e);
					}
				}
				method = em;
			} else {
				method = "DELETE".equalsIgnoreCase(m) ? new DeleteMethod(url) : new GetMethod(url);
				if (pairs.length > 0) {
					String q = EncodingUtil.formUrlEncode(pairs, encoding);
					String old = method.getQueryString();
					// Parameters are joined with "&" to any query string the method already has.
					method.setQueryString(UtilString.isEmpty(old) ? q : old + "&" + q);
				}
			}
			// Callers append their own parameters to the query string, so it is never null.
			if (method.getQueryString() == null) {
				method.setQueryString("");
			}
			// The same encoding becomes the method's content charset.
			method.getParams().setContentCharset(encoding);
			// Each diyData entry is sent as a request header.
			Map<String, String> headers = CCUtil.getDiyData(_model);
			for (Map.Entry<String, String> e : headers.entrySet()) {
				method.setRequestHeader(e.getKey(), e.getValue());
			}
			// Credentials are sent only when idcheck is "1" or "true", the latter in any case.
			if ("1".equals(_model.optString("idcheck")) || "true".equalsIgnoreCase(_model.optString("idcheck"))) {
				method.setDoAuthentication(true);
				// Preemptive authentication sends the credentials with the first request instead
				// of waiting for a challenge.
				_client.getParams().setAuthenticationPreemptive(true);
				_client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
						CCUtil.getAt(_model, _model.optString("user")), CCUtil.getAt(_model, _model.optString("password"))));
			}
			return method;
		}

		public int executeMethod(HttpMethod method) throws IOException {
			if (_model.isLog()) {
				// The log line holds only the method name and URI, not the body.
				IntegratedLogger.logCC(_model.getId(), "HTTP", "[操作=" + method.getName() + "][URL=" + method.getURI() + "]");
			}
			return _client.executeMethod(method);
		}
	}

	/**
	 * 本地命令：模型中的命令、工作目录、参数和环境变量
	 */
	public static class NativeCall extends Connector {
		/**
		 * Built by NativeCallHandler from the model. execute sets its watchdog, stream handler and
		 * working directory on every run, and these stay on the executor afterwards.
		 */
		private Executor _exe;
		/**
		 * When no output stream is set, the process output goes into a new buffer that is not
		 * kept.
		 */
		private OutputStream _out;
		private OutputStream _err;
		/**
		 * Stays infinite unless setProcessTimeout is called before execute.
		 */
		private long _timeout = ExecuteWatchdog.INFINITE_TIMEOUT;

		private NativeCall(String uuid) throws CCException {
			super(uuid);
			_exe = (Executor) NativeCallHandler.getInstance().from(_model);
		}

		public static Adapter.NativeCall binding(String uuid) throws CCException {
			return new Adapter.NativeCall(uuid);
		}

		public Executor getExecutor() {
			return _exe;
		}

		public ExecuteWatchdog getWatchdog() {
			// Gives the watchdog of the last execute; before the first run it is whatever the
			// executor was built with.
			return _exe.getWatchdog();
		}

		public void setOutputStream(OutputStream out) {
			_out = out;
		}

		public void setErrorStream(OutputStream err) {
			_err = err;
		}

		public OutputStream getOutStream() {
			return _out;
		}

		public OutputStream getErrStream() {
			return _err;
		}

		public void setExitValue(int value) {
			// Passed on to the executor as the exit value it accepts as success.
			_exe.setExitValue(value);
		}

		/**
		 * Milliseconds after which the process is killed.
		 */
		public void setProcessTimeout(long timeout) {
			_timeout = timeout;
		}

		/**
		 * Runs the command and waits for it; returns its exit value.
		 */
		public int execute() throws IOException {
			String command = CCUtil.getAt(_model, _model.optString(NativeCallProfile.PROFILE_COMMAND));
			if (UtilString.isEmpty(command)) {
				throw new IOException("命令不能为空：" + _model);
			}
			CommandLine cl = CommandLine.parse(command);
			String args = CCUtil.getAt(_model, _model.optString(NativeCallProfile.PROFILE_ARGS));
			if (!UtilString.isEmpty(args)) {
				// Arguments are split on "," when the separator profile equals the comma constant,
				// otherwise on a single space. Each part is trimmed, and empty parts are dropped.
				String sep = NativeCallProfile.SEPARATOR_COMMA.equals(_model.optString(NativeCallProfile.PROFILE_SEPARATOR)) ? "," : " ";
				for (String a : args.split(sep)) {
					if (a.trim().length() > 0) {
						// false turns off quote handling, so each part is passed as one argument
						// exactly as trimmed.
						cl.addArgument(a.trim(), false);
					}
				}
			}
			String wd = CCUtil.getAt(_model, _model.optString(NativeCallProfile.PROFILE_WORKING_DIRECTORY));
			if (!UtilString.isEmpty(wd)) {
				// When the model names no working directory, the executor keeps the one it has.
				_exe.setWorkingDirectory(new File(wd));
			}
			// A new watchdog is made on every run and reads the timeout at this point, so
			// setProcessTimeout must come before execute.
			_exe.setWatchdog(new ExecuteWatchdog(_timeout));
			_exe.setStreamHandler(new PumpStreamHandler(_out == null ? new ByteArrayOutputStream() : _out,
					_err == null ? new ByteArrayOutputStream() : _err));
			Map<String, String> env = CCUtil.getDiyData(_model);
			// diyData entries are environment variables. With none, the process runs with the
			// current process environment.
			if (env.isEmpty()) {
				return _exe.execute(cl);
			}
			// This JVM's whole environment is copied and the model's entries override it, so
			// passing them does not drop the other variables.
			Map<String, String> all = new HashMap<String, String>(System.getenv());
			all.putAll(env);
			return _exe.execute(cl, all);
		}
	}

	/**
	 * FTP连接
	 */
	public static class FTP extends Connector.FTP {

		/**
		 * Connecting and logging in come from the inherited Connector.FTP.
		 */
		private FTP(String uuid) throws CCException {
			super(uuid);
		}

		public static Adapter.FTP binding(String uuid) throws CCException {
			return new Adapter.FTP(uuid);
		}

		private FTPClient client() throws IOException {
			FTPClient c = getFTPClient();
			// Logs in only when the client is not connected; a failed login becomes an IOException
			// naming the model.
			if (!c.isConnected() && !login()) {
				throw new IOException("FTP登录失败：" + _model);
			}
			return c;
		}

		public String printWorkingDirectory() throws IOException {
			return client().printWorkingDirectory();
		}

		public boolean changeDirectory(String dir) throws IOException {
			return client().changeWorkingDirectory(dir);
		}

		public Adapter.FTP.FTPFile[] listFiles() throws IOException {
			org.apache.commons.net.ftp.FTPFile[] fs = client().listFiles();
			// A null listing is returned as an empty array.
			if (fs == null) {
				return new Adapter.FTP.FTPFile[0];
			}
			Adapter.FTP.FTPFile[] r = new Adapter.FTP.FTPFile[fs.length];
			for (int i = 0; i < fs.length; i++) {
				// Each library file is wrapped, so callers see only the name, the file flag and
				// the raw listing.
				r[i] = new Adapter.FTP.FTPFile(fs[i]);
			}
			return r;
		}

		public boolean retrieveFile(String remote, OutputStream out) throws IOException {
			try {
				return client().retrieveFile(remote, out);
			} finally {
				// out is closed even when the transfer fails, so the caller must not use the
				// stream afterwards.
				out.close();
			}
		}

		/**
		 * 远程文件或目录
		 */
		public static class FTPFile {
			private org.apache.commons.net.ftp.FTPFile _file;

			FTPFile(org.apache.commons.net.ftp.FTPFile file) {
				_file = file;
			}

			public String getName() {
				return _file.getName();
			}

			public boolean isFile() {
				return _file.isFile();
			}

			public String getRawListing() {
				return _file.getRawListing();
			}
		}
	}

	/**
	 * JMS连接：连接工厂来自JMSHandler，目的地的发现和解析由厂商扩展（vendor）完成
	 */
	public static class JMS extends Connector {
		/**
		 * Resolved once from JMSHandler. open makes a new connection from it on every call, and
		 * the caller must close that connection.
		 */
		private ConnectionFactory _factory;

		private JMS(String uuid) throws CCException {
			super(uuid);
			_factory = (ConnectionFactory) JMSHandler.getInstance().from(_model);
		}

		public static Adapter.JMS binding(String uuid) throws CCException {
			return new Adapter.JMS(uuid);
		}

		/**
		 * A new connection of the factory (its credentials, if any, are bean properties of the factory
		 * set from diyData).
		 */
		public javax.jms.Connection open() throws javax.jms.JMSException {
			return _factory.createConnection();
		}

		private PlugIn getPlugIn() throws javax.jms.JMSException {
			String vendor = _model.optString(JMSProfile.VENDOR);
			// No vendor, an unknown vendor, or a vendor without a plug-in factory class all give
			// null, which means no extension is used.
			PlugInModel pm = UtilString.isEmpty(vendor) ? null : ProviderFactory.findPlugIn(vendor);
			if (pm == null || UtilString.isEmpty(pm.getPluginFactory())) {
				return null;
			}
			try {
				// The factory class is created by reflection through its no-argument constructor
				// on every call.
				PlugInFactory f = (PlugInFactory) ClassReflect.getInstance(pm.getPluginFactory(), new Class[] {}, new Object[] {});
				return f.createPlugIn(_model);
			} catch (javax.jms.JMSException e) {
				// A JMSException passes through unchanged; any other failure is wrapped in
				// CCJmsException.
				throw e;
			} catch (Exception e) {
				throw new CCJmsException(e);
			}
		}

		public Collection<DestinationModel> discoverDestination() throws javax.jms.JMSException {
			PlugIn p = getPlugIn();
			if (p == null) {
				throw new CCJmsException("JMS连接[" + _model + "]未指定支持发现目的地的厂商扩展");
			}
			// The plug-in's result is copied into a new list.
			return new ArrayList<DestinationModel>(p.discoverDestinations());
		}

		/**
		 * Through the vendor extension; without one (or when it gives nothing) the session makes the
		 * queue or topic of that name.
		 */
		public Destination resolveDestination(Session session, DestinationModel dm) throws Exception {
			PlugIn p = getPlugIn();
			Destination d = p == null ? null : p.resolveDestination(session, dm);
			if (d == null) {
				// When there is no plug-in result the domain decides: TOPIC gives a topic, and any
				// other domain gives a queue of the same name.
				d = Domain.TOPIC.equals(dm.getDomain()) ? session.createTopic(dm.getName()) : session.createQueue(dm.getName());
			}
			return d;
		}
	}

	/**
	 * COM/DCOM连接
	 */
	public static class COM extends Connector {
		private IJIComObject _comObj;

		private COM(String uuid) throws CCException {
			super(uuid);
			// COMHandler makes the COM object, and with it its session, from the model.
			_comObj = (IJIComObject) COMHandler.getInstance().from(_model);
		}

		public static Adapter.COM binding(String uuid) throws CCException {
			return new Adapter.COM(uuid);
		}

		public IJIComObject getComObject() {
			return _comObj;
		}

		public void close() {
			if (_comObj != null) {
				try {
					// Destroys the object's whole session and ignores a JIException. _comObj is
					// kept, so a second close tries again.
					JISession.destroySession(_comObj.getAssociatedSession());
				} catch (JIException e) {
				}
			}
		}
	}

	/**
	 * XML request over the HTTP gateway of an ERP system: the request goes to the gateway URL of the
	 * model and the reply is its body.
	 */
	private static String post(URLConnection conn, String xml, String charset) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), charset);
		writer.write(xml);
		writer.flush();
		// Flushing and closing the writer ends the request body before the response is read.
		writer.close();
		if (conn instanceof HttpURLConnection) {
			int rc = ((HttpURLConnection) conn).getResponseCode();
			// Any status other than 200 disconnects the connection and then throws an IOException
			// holding the code and the error body.
			if (rc != HttpURLConnection.HTTP_OK) {
				InputStream es = ((HttpURLConnection) conn).getErrorStream();
				// getErrorStream can be null, and the message is then empty.
				String msg = es == null ? "" : new String(es.readAllBytes(), charset);
				((HttpURLConnection) conn).disconnect();
				throw new IOException("HTTP " + rc + " " + msg);
			}
		}
		InputStream in = conn.getInputStream();
		try {
			// The reply is read whole and decoded in the given charset. The stream is closed, and
			// an HTTP connection disconnected, whether or not reading succeeds.
			return new String(in.readAllBytes(), charset);
		} finally {
			in.close();
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}
	}

	/**
	 * SAP连接：RFC调用经模型的HTTP网关地址
	 */
	public static class SAP extends Connector {
		private SAP(String uuid) throws CCException {
			super(uuid);
		}

		public static Adapter.SAP binding(String uuid) throws CCException {
			return new Adapter.SAP(uuid);
		}

		/**
		 * Sends the RFC request (XML named after the function) and returns the XML reply.
		 */
		public String execute(String xmlRequest) throws CCException {
			try {
				// SapHandler gives a URLConnection to the model's gateway. Request and reply use
				// SapHandler.CHARSET, and I/O failures become CCException.
				return post((URLConnection) SapHandler.getInstance().from(_model), xmlRequest, SapHandler.CHARSET);
			} catch (IOException e) {
				throw new CCException(e);
			}
		}
	}

	/**
	 * JDE连接：业务函数调用经模型的HTTP网关地址
	 */
	public static class JDE extends Connector {
		private JDE(String uuid) throws CCException {
			super(uuid);
		}

		public static Adapter.JDE binding(String uuid) throws CCException {
			return new Adapter.JDE(uuid);
		}

		/**
		 * Sends a jdeRequest XML and returns the XML reply.
		 */
		public String execute(String xmlRequest) throws CCException {
			try {
				// JdeHandler gives a URLConnection to the model's gateway. Request and reply use
				// JdeHandler.CHARSET, and I/O failures become CCException.
				return post((URLConnection) JdeHandler.getInstance().from(_model), xmlRequest, JdeHandler.CHARSET);
			} catch (IOException e) {
				throw new CCException(e);
			}
		}
	}
}
