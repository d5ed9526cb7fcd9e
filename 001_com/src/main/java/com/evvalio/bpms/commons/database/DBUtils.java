/*
 * Static JDBC helpers shared by the data-access code. Parameter binding picks a setter from the
 * value's Java type, and createPreparedStatement and query use it to bind parameters and map rows.
 * The two getResultSetValue overloads turn driver objects into plain Java values, either as
 * returned or converted to a requested type. getSupply classifies the database product name. A
 * ThreadLocal holds the connection-center id that setContextOfCC sets and clearContext removes.
 */
package com.evvalio.bpms.commons.database;

import com.evvalio.bpms.bo.engine.SQLNullValue;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * JDBC辅助方法：语句创建与参数绑定、结果集取值、数据库类型识别，以及当前线程的SQL执行上下文
 */
public final class DBUtils {

	/**
	 * 数据库厂商
	 */
	public enum SUPPLY {
		MYSQL, ORACLE, SQLSERVER, DB2, SYBASE, DM, OSCAR, INFORMIX, POSTGRESQL
	}

	/**
	 * The connection center id of the datasource the current thread is working on; unset means the
	 * platform's own database.
	 */
	private static final ThreadLocal<String> CC_CONTEXT = new ThreadLocal<String>();

	private DBUtils() {
	}

	/**
	 * 标记当前线程后续的SQL在连接中心的某个数据源上执行，用clearContext清除
	 *
	 * @param ccId 连接中心数据源ID
	 */
	public static void setContextOfCC(String ccId) {
		// The id stays on this thread until clearContext. Pooled threads would carry it into later
		// tasks, so pair this call with clearContext in finally.
		CC_CONTEXT.set(ccId);
	}

	/**
	 * 当前线程后续的SQL出错时不记录SLA失败日志(例如用出错来探测表或字段是否存在)，用clearContext恢复
	 */
	public static void setContextOfCloseSLA() {
		DBSql.stopSLA();
	}

	/**
	 * 清除当前线程的SQL执行上下文，SLA日志重新开启
	 */
	public static void clearContext() {
		CC_CONTEXT.remove();
		DBSql.stopClear();
	}

	/**
	 * 识别连接所属的数据库厂商，无法识别时返回null
	 */
	public static SUPPLY getSupply(Connection conn) {
		try {
			DatabaseMetaData md = conn.getMetaData();
			String name = md.getDatabaseProductName();
			// A null product name becomes empty, matches no vendor and gives null.
			return getSupply(name == null ? "" : name);
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		}
	}

	private static SUPPLY getSupply(String productName) {
		// Locale.ENGLISH keeps lower-casing independent of the default locale. The tests run in
		// order and the first match wins. DB2 and DM must appear at the start of the name, so a
		// name merely containing dm elsewhere is not DM. A name matching nothing gives null.
		String name = productName.toLowerCase(Locale.ENGLISH);
		if (name.contains("mysql") || name.contains("mariadb")) {
			return SUPPLY.MYSQL;
		} else if (name.contains("oracle")) {
			return SUPPLY.ORACLE;
		} else if (name.contains("sql server")) {
			return SUPPLY.SQLSERVER;
		} else if (name.startsWith("db2")) {
			return SUPPLY.DB2;
		} else if (name.contains("sybase") || name.contains("adaptive server")) {
			return SUPPLY.SYBASE;
		} else if (name.startsWith("dm")) {
			return SUPPLY.DM;
		} else if (name.contains("oscar")) {
			return SUPPLY.OSCAR;
		} else if (name.contains("informix") || name.contains("gbase")) {
			return SUPPLY.INFORMIX;
		} else if (name.contains("postgresql")) {
			return SUPPLY.POSTGRESQL;
		}
		return null;
	}

	/**
	 * 连接的驱动是否支持批量更新
	 */
	public static boolean supportsBatchUpdates(Connection conn) {
		try {
			DatabaseMetaData md = conn.getMetaData();
			// Returns false whenever the driver cannot answer, whether by SQLException, null
			// metadata or a missing method.
			return md != null && md.supportsBatchUpdates();
		} catch (SQLException e) {
			return false;
		} catch (AbstractMethodError e) {
			// Old drivers lack the method.
			return false;
		}
	}

	/**
	 * 批量语句中出现了返回结果集的查询语句
	 */
	public static void throwInvalidBatchSQL(String sql) {
		String cc = CC_CONTEXT.get();
		// When a connection-center context is set, the message is prefixed with its id in
		// brackets.
		throw new AWSDataAccessException((cc == null ? "" : "[" + cc + "]") + "批量执行的SQL不能是查询语句：" + sql);
	}

	/**
	 * 创建无参数的预编译语句
	 */
	public static PreparedStatement createPreparedStatement(Connection conn, String sql) throws SQLException {
		return conn.prepareStatement(sql);
	}

	/**
	 * 创建预编译语句，并按顺序绑定sql中?对应的参数
	 *
	 * @param params 参数值，可以为null或空
	 */
	public static PreparedStatement createPreparedStatement(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					// JDBC parameter positions start at 1, hence i + 1.
					setParameterValue(ps, i + 1, params[i]);
				}
			}
		} catch (SQLException e) {
			// Closing before rethrowing keeps a half-bound statement from leaking, since the
			// caller never receives it.
			ps.close();
			throw e;
		}
		return ps;
	}

	/**
	 * 执行已绑定参数的查询语句，用RowMapper映射每一行。语句由调用方关闭
	 */
	public static <T> List<T> query(PreparedStatement ps, RowMapper<T> rowMapper) throws SQLException {
		ResultSet rs = ps.executeQuery();
		try {
			return new RowMapperResultSetExtractor<T>(rowMapper).extractData(rs);
		} finally {
			// The result set is closed even when the row mapper throws.
			rs.close();
		}
	}

	/**
	 * 按值的Java类型绑定一个参数。java.util.Date与Calendar按时间戳绑定，null按空的VARCHAR绑定，SQLNullValue按它的类型绑定
	 *
	 * @param index 参数位置，从1开始
	 */
	public static void setParameterValue(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value == null) {
			// A plain null carries no type, so VARCHAR is sent; SQLNullValue lets callers name the
			// SQL type.
			ps.setNull(index, Types.VARCHAR);
		} else if (value instanceof SQLNullValue) {
			ps.setNull(index, ((SQLNullValue) value).getType());
		} else if (value instanceof SqlLobValue) {
			((SqlLobValue) value).setValue(ps, index);
		} else if (value instanceof String) {
			ps.setString(index, (String) value);
		} else if (value instanceof Timestamp) {
			ps.setTimestamp(index, (Timestamp) value);
		} else if (value instanceof java.sql.Date) {
			ps.setDate(index, (java.sql.Date) value);
		} else if (value instanceof java.sql.Time) {
			ps.setTime(index, (java.sql.Time) value);
		} else if (value instanceof java.util.Date) {
			// Reached only by a plain java.util.Date or another subclass. Timestamp, java.sql.Date
			// and java.sql.Time also extend it, so they must be caught above, or all would be
			// bound as timestamps.
			ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof Calendar) {
			ps.setTimestamp(index, new Timestamp(((Calendar) value).getTimeInMillis()));
		} else if (value instanceof Character || value instanceof StringBuilder || value instanceof StringBuffer) {
			ps.setString(index, value.toString());
		} else if (value instanceof Enum) {
			// Enums bind by name(); e.g. SUPPLY.MYSQL is sent as the string MYSQL.
			ps.setString(index, ((Enum<?>) value).name());
		} else if (value instanceof BigInteger) {
			// new BigDecimal(BigInteger) is exact, so every digit is kept.
			ps.setBigDecimal(index, new BigDecimal((BigInteger) value));
		} else {
			// Anything else, such as Integer, Long, BigDecimal or byte[], is left to the driver's
			// setObject mapping.
			ps.setObject(index, value);
		}
	}

	/**
	 * 字段的标签名，没有别名时为字段名
	 */
	public static String lookupColumnName(ResultSetMetaData rsmd, int columnIndex) throws SQLException {
		String name = rsmd.getColumnLabel(columnIndex);
		// An empty label also counts as missing.
		if (name == null || name.length() < 1) {
			name = rsmd.getColumnName(columnIndex);
		}
		return name;
	}

	/**
	 * 按JDBC对象取字段值。CLOB读为字符串，BLOB读为字节数组，Oracle的时间类型转为Timestamp
	 *
	 * @param index 字段位置，从1开始
	 */
	public static Object getResultSetValue(ResultSet rs, int index) throws SQLException {
		Object obj = rs.getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj instanceof Clob) {
			// LOBs are read out at once, so the returned String or byte[] stays usable after the
			// result set moves on or closes.
			return readClob((Clob) obj);
		} else if (obj instanceof Blob) {
			Blob blob = (Blob) obj;
			// Blob positions are 1-based; the whole length is read as one array.
			return blob.getBytes(1, (int) blob.length());
		}
		String className = obj.getClass().getName();
		// Oracle types are matched by class name, so this code does not depend on Oracle driver
		// classes.
		if ("oracle.sql.TIMESTAMP".equals(className) || "oracle.sql.TIMESTAMPTZ".equals(className)) {
			return rs.getTimestamp(index);
		} else if (className.startsWith("oracle.sql.DATE")) {
			// oracle.sql.DATE can hold a time of day. The column's declared Java class decides
			// whether it comes back as a Timestamp or as a java.sql.Date.
			String metaDataClassName = rs.getMetaData().getColumnClassName(index);
			if ("java.sql.Timestamp".equals(metaDataClassName) || "oracle.sql.TIMESTAMP".equals(metaDataClassName)) {
				return rs.getTimestamp(index);
			}
			return rs.getDate(index);
		} else if (obj instanceof java.time.LocalDateTime) {
			// A LocalDateTime is converted to a Timestamp, matching the other date-time branches.
			return Timestamp.valueOf((java.time.LocalDateTime) obj);
		}
		return obj;
	}

	/**
	 * 按指定的Java类型取字段值，SQL NULL时基本类型的包装返回null
	 *
	 * @param index 字段位置，从1开始
	 * @param requiredType 期望的类型，为null时同getResultSetValue(rs, index)
	 */
	public static Object getResultSetValue(ResultSet rs, int index, Class<?> requiredType) throws SQLException {
		if (requiredType == null) {
			return getResultSetValue(rs, index);
		}
		Object value;
		if (String.class == requiredType) {
			// String goes through the generic read, so CLOBs arrive as text and BLOB bytes are
			// decoded as UTF-8; e.g. a BLOB holding the UTF-8 bytes of abc returns "abc".
			Object v = getResultSetValue(rs, index);
			if (v instanceof byte[]) {
				return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
			}
			return v == null ? null : v.toString();
		} else if (boolean.class == requiredType || Boolean.class == requiredType) {
			value = rs.getBoolean(index);
		} else if (byte.class == requiredType || Byte.class == requiredType) {
			value = rs.getByte(index);
		} else if (short.class == requiredType || Short.class == requiredType) {
			value = rs.getShort(index);
		} else if (int.class == requiredType || Integer.class == requiredType) {
			value = rs.getInt(index);
		} else if (long.class == requiredType || Long.class == requiredType) {
			value = rs.getLong(index);
		} else if (float.class == requiredType || Float.class == requiredType) {
			value = rs.getFloat(index);
		} else if (double.class == requiredType || Double.class == requiredType || Number.class == requiredType) {
			// Number.class is answered with a Double.
			value = rs.getDouble(index);
		} else if (BigDecimal.class == requiredType) {
			return rs.getBigDecimal(index);
		} else if (java.sql.Date.class == requiredType) {
			return rs.getDate(index);
		} else if (java.sql.Time.class == requiredType) {
			return rs.getTime(index);
		} else if (Timestamp.class == requiredType || java.util.Date.class == requiredType) {
			// A java.util.Date request gets a Timestamp, which is itself a java.util.Date.
			return rs.getTimestamp(index);
		} else if (byte[].class == requiredType) {
			return rs.getBytes(index);
		} else if (Blob.class == requiredType) {
			return rs.getBlob(index);
		} else if (Clob.class == requiredType) {
			return rs.getClob(index);
		} else {
			// Unlisted types get the unconverted value, so the result may not be an instance of
			// requiredType.
			return getResultSetValue(rs, index);
		}
		// Primitive getters return 0 or false for SQL NULL; wasNull tells the two apart.
		if (rs.wasNull()) {
			// Only the primitive branches reach this check; e.g. a NULL INTEGER column read as
			// Integer returns null rather than 0.
			return null;
		}
		return value;
	}

	private static String readClob(Clob clob) throws SQLException {
		Reader reader = clob.getCharacterStream();
		// A driver that returns no character stream yields null.
		if (reader == null) {
			return null;
		}
		StringWriter w = new StringWriter();
		char[] buf = new char[4096];
		try {
			int n;
			while ((n = reader.read(buf)) != -1) {
				w.write(buf, 0, n);
			}
			return w.toString();
		} catch (java.io.IOException e) {
			throw new SQLException("read clob error", e);
		} finally {
			try {
				reader.close();
			} catch (java.io.IOException e) {
				// the value is already read
			}
		}
	}

}
