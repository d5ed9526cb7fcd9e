/*
 * Makes a subclass usable as a JDBC ResultSet that is read only forward and only by column label.
 * getBigDecimal by label is built on the subclass's getString, so a numeric column needs nothing
 * more than its text form. Every call that needs a column index, metadata, a cursor move other
 * than forward, a LOB or stream, or a change to the rows throws the
 * SQLFeatureNotSupportedException made by unsupported. The fixed answers for type, concurrency,
 * holdability and fetch direction tell generic JDBC code what it can expect.
 */
package com.evvalio.bpms.dw.exec.exportdata.datas;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only, forward-only ResultSet over rows that are already in memory, so that the export
 * code can read query results and prepared data the same way. Subclasses supply the cursor
 * (next, first, last, getRow) and the by-label getters; columns have no index or metadata here,
 * and updates, positioning and streams are not supported.
 */
public abstract class AbstractResultSetDatas implements ResultSet {

	/**
	 * Set by close and read by isClosed. No getter in this class checks it before reading.
	 */
	private boolean closed = false;
	/**
	 * Private and only ever assigned null, so getWarnings always returns null.
	 */
	private SQLWarning warnings = null;

	/**
	 * Returns the exception instead of throwing it, so each caller writes throw unsupported(...).
	 * The compiler then accepts non-void methods with no return. The message names the operation,
	 * e.g. "getBlob is not supported by an in-memory export result".
	 */
	protected SQLFeatureNotSupportedException unsupported(String operation) {
		return new SQLFeatureNotSupportedException(operation + " is not supported by an in-memory export result");
	}

	@Override
	public void close() throws SQLException {
		// Only marks the result closed; nothing else is released here, and a second call changes
		// nothing.
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * The rows were not produced by a statement.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		return null;
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		// Reads the label through the subclass's getString, so any column whose text is a number
		// can be read as a BigDecimal.
		String v = getString(columnLabel);
		// Null, empty and all-blank text count as no value and give null, not an error; only
		// non-blank text that is not a number fails.
		if (v == null || v.trim().length() == 0) {
			return null;
		}
		try {
			// Trimmed before parsing: " 12.50 " becomes 12.50 with scale 2, and forms such as
			// "1E3" are accepted too.
			return new BigDecimal(v.trim());
		} catch (NumberFormatException e) {
			// The NumberFormatException is not attached as the cause. The message holds the label
			// and the untrimmed text, e.g. "[amount] is not a number: abc".
			throw new SQLException("[" + columnLabel + "] is not a number: " + v);
		}
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		BigDecimal v = getBigDecimal(columnLabel);
		// Rounds half up to the scale asked for: 2.345 with scale 2 gives 2.35, and 2.344 gives
		// 2.34. A negative scale rounds to tens, hundreds and so on, and null stays null.
		return v == null ? null : v.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public int getType() throws SQLException {
		// Fixed to match a cursor that only moves forward; scrolling calls such as absolute and
		// previous throw.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() throws SQLException {
		// Matches the update methods below, every one of which throws.
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException {
		// A constant answer only; nothing in this class acts on commits.
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// Only FETCH_FORWARD is accepted, and it changes nothing because getFetchDirection always
		// answers FETCH_FORWARD; any other value throws.
		if (direction != ResultSet.FETCH_FORWARD) {
			throw unsupported("setFetchDirection(" + direction + ")");
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return warnings;
	}

	@Override
	public void clearWarnings() throws SQLException {
		warnings = null;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to a type this object already is, such as ResultSet or the subclass itself;
		// there is no inner object to hand out.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Agrees with unwrap: true exactly when unwrap would succeed for the same interface.
		return iface.isInstance(this);
	}

	@Override
	public boolean absolute(int p0) throws SQLException {
		// absolute, relative, beforeFirst, afterLast and previous all throw, because the cursor
		// only moves forward.
		throw unsupported("absolute");
	}

	@Override
	public void afterLast() throws SQLException {
		throw unsupported("afterLast");
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw unsupported("beforeFirst");
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw unsupported("cancelRowUpdates");
	}

	@Override
	public void deleteRow() throws SQLException {
		throw unsupported("deleteRow");
	}

	@Override
	public int findColumn(String p0) throws SQLException {
		// There is no mapping from label to index, so code that calls findColumn and then reads by
		// index cannot work here.
		throw unsupported("findColumn");
	}

	@Override
	public Array getArray(String p0) throws SQLException {
		throw unsupported("getArray");
	}

	@Override
	public Array getArray(int p0) throws SQLException {
		// Index getters throw without exception; columns are reached only through their labels.
		throw unsupported("getArray");
	}

	@Override
	public InputStream getAsciiStream(String p0) throws SQLException {
		// Stream getters throw for labels and indexes alike.
		throw unsupported("getAsciiStream");
	}

	@Override
	public InputStream getAsciiStream(int p0) throws SQLException {
		throw unsupported("getAsciiStream");
	}

	@Override
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		// The label form of this scaled getter rounds a value taken from getString, but the index
		// form throws.
		throw unsupported("getBigDecimal");
	}

	@Override
	public BigDecimal getBigDecimal(int p0) throws SQLException {
		// Throws even though getBigDecimal by label works.
		throw unsupported("getBigDecimal");
	}

	@Override
	public InputStream getBinaryStream(String p0) throws SQLException {
		throw unsupported("getBinaryStream");
	}

	@Override
	public InputStream getBinaryStream(int p0) throws SQLException {
		throw unsupported("getBinaryStream");
	}

	@Override
	public Blob getBlob(String p0) throws SQLException {
		// LOB and binary getters throw; cells are never given out as Blob, Clob or byte arrays.
		throw unsupported("getBlob");
	}

	@Override
	public Blob getBlob(int p0) throws SQLException {
		throw unsupported("getBlob");
	}

	@Override
	public boolean getBoolean(int p0) throws SQLException {
		throw unsupported("getBoolean");
	}

	@Override
	public byte getByte(int p0) throws SQLException {
		throw unsupported("getByte");
	}

	@Override
	public byte[] getBytes(String p0) throws SQLException {
		throw unsupported("getBytes");
	}

	@Override
	public byte[] getBytes(int p0) throws SQLException {
		throw unsupported("getBytes");
	}

	@Override
	public Reader getCharacterStream(String p0) throws SQLException {
		throw unsupported("getCharacterStream");
	}

	@Override
	public Reader getCharacterStream(int p0) throws SQLException {
		throw unsupported("getCharacterStream");
	}

	@Override
	public Clob getClob(String p0) throws SQLException {
		throw unsupported("getClob");
	}

	@Override
	public Clob getClob(int p0) throws SQLException {
		throw unsupported("getClob");
	}

	@Override
	public String getCursorName() throws SQLException {
		// Throws; getStatement returns null, so there is no statement cursor to name.
		throw unsupported("getCursorName");
	}

	@Override
	public Date getDate(String p0, Calendar p1) throws SQLException {
		// Only the Calendar forms of getDate, getTime and getTimestamp are refused by label. The
		// plain label forms are left to the subclass, so no time zone adjustment through a
		// Calendar is offered.
		throw unsupported("getDate");
	}

	@Override
	public Date getDate(int p0, Calendar p1) throws SQLException {
		throw unsupported("getDate");
	}

	@Override
	public Date getDate(int p0) throws SQLException {
		throw unsupported("getDate");
	}

	@Override
	public double getDouble(int p0) throws SQLException {
		throw unsupported("getDouble");
	}

	@Override
	public int getFetchSize() throws SQLException {
		// Throws, while getFetchDirection answers; JDBC code that asks for the fetch size fails
		// here.
		throw unsupported("getFetchSize");
	}

	@Override
	public float getFloat(int p0) throws SQLException {
		throw unsupported("getFloat");
	}

	@Override
	public int getInt(int p0) throws SQLException {
		throw unsupported("getInt");
	}

	@Override
	public long getLong(int p0) throws SQLException {
		throw unsupported("getLong");
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// There is no metadata, so the caller has to know the column labels in advance. Code that
		// discovers columns through getMetaData cannot use this result.
		throw unsupported("getMetaData");
	}

	@Override
	public Reader getNCharacterStream(String p0) throws SQLException {
		throw unsupported("getNCharacterStream");
	}

	@Override
	public Reader getNCharacterStream(int p0) throws SQLException {
		throw unsupported("getNCharacterStream");
	}

	@Override
	public NClob getNClob(String p0) throws SQLException {
		throw unsupported("getNClob");
	}

	@Override
	public NClob getNClob(int p0) throws SQLException {
		throw unsupported("getNClob");
	}

	@Override
	public String getNString(String p0) throws SQLException {
		// Throws even for a label, so national-character columns have to be read through the label
		// form of getString.
		throw unsupported("getNString");
	}

	@Override
	public String getNString(int p0) throws SQLException {
		throw unsupported("getNString");
	}

	@Override
	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		// The typed and type-mapped forms of getObject throw. The plain label form is left to the
		// subclass.
		throw unsupported("getObject");
	}

	@Override
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
		throw unsupported("getObject");
	}

	@Override
	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		throw unsupported("getObject");
	}

	@Override
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
		throw unsupported("getObject");
	}

	@Override
	public Object getObject(int p0) throws SQLException {
		throw unsupported("getObject");
	}

	@Override
	public Ref getRef(String p0) throws SQLException {
		throw unsupported("getRef");
	}

	@Override
	public Ref getRef(int p0) throws SQLException {
		throw unsupported("getRef");
	}

	@Override
	public RowId getRowId(String p0) throws SQLException {
		throw unsupported("getRowId");
	}

	@Override
	public RowId getRowId(int p0) throws SQLException {
		throw unsupported("getRowId");
	}

	@Override
	public SQLXML getSQLXML(String p0) throws SQLException {
		throw unsupported("getSQLXML");
	}

	@Override
	public SQLXML getSQLXML(int p0) throws SQLException {
		throw unsupported("getSQLXML");
	}

	@Override
	public short getShort(int p0) throws SQLException {
		throw unsupported("getShort");
	}

	@Override
	public String getString(int p0) throws SQLException {
		// Throws as well; getBigDecimal reads only through the label form of getString.
		throw unsupported("getString");
	}

	@Override
	public Time getTime(String p0, Calendar p1) throws SQLException {
		throw unsupported("getTime");
	}

	@Override
	public Time getTime(int p0, Calendar p1) throws SQLException {
		throw unsupported("getTime");
	}

	@Override
	public Time getTime(int p0) throws SQLException {
		throw unsupported("getTime");
	}

	@Override
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
		throw unsupported("getTimestamp");
	}

	@Override
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
		throw unsupported("getTimestamp");
	}

	@Override
	public Timestamp getTimestamp(int p0) throws SQLException {
		throw unsupported("getTimestamp");
	}

	@Override
	public URL getURL(String p0) throws SQLException {
		// URL values are not built from text; both forms throw.
		throw unsupported("getURL");
	}

	@Override
	public URL getURL(int p0) throws SQLException {
		throw unsupported("getURL");
	}

	@Override
	public InputStream getUnicodeStream(String p0) throws SQLException {
		// Deprecated in JDBC, and refused here in both forms.
		throw unsupported("getUnicodeStream");
	}

	@Override
	public InputStream getUnicodeStream(int p0) throws SQLException {
		throw unsupported("getUnicodeStream");
	}

	@Override
	public void insertRow() throws SQLException {
		// Inserts, deletes, refreshes and the insert-row moves all throw, because the rows can
		// only be read.
		throw unsupported("insertRow");
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		// isBeforeFirst and isAfterLast throw, so the end of the rows has to be found through the
		// cursor methods the subclass supplies.
		throw unsupported("isAfterLast");
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		throw unsupported("isBeforeFirst");
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw unsupported("moveToCurrentRow");
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw unsupported("moveToInsertRow");
	}

	@Override
	public boolean previous() throws SQLException {
		// Throws, so there is no stepping back to an earlier row.
		throw unsupported("previous");
	}

	@Override
	public void refreshRow() throws SQLException {
		throw unsupported("refreshRow");
	}

	@Override
	public boolean relative(int p0) throws SQLException {
		throw unsupported("relative");
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw unsupported("rowDeleted");
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw unsupported("rowInserted");
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw unsupported("rowUpdated");
	}

	@Override
	public void setFetchSize(int p0) throws SQLException {
		// Throws, so a caller that sets a fetch size before reading cannot use this result.
		throw unsupported("setFetchSize");
	}

	@Override
	public void updateArray(String p0, Array p1) throws SQLException {
		// Every update method throws, by label or by index and for every type, which matches the
		// CONCUR_READ_ONLY answer.
		throw unsupported("updateArray");
	}

	@Override
	public void updateArray(int p0, Array p1) throws SQLException {
		throw unsupported("updateArray");
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	@Override
	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException {
		throw unsupported("updateBigDecimal");
	}

	@Override
	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException {
		throw unsupported("updateBigDecimal");
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	@Override
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBlob");
	}

	@Override
	public void updateBlob(String p0, InputStream p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	@Override
	public void updateBlob(String p0, Blob p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	@Override
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBlob");
	}

	@Override
	public void updateBlob(int p0, InputStream p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	@Override
	public void updateBlob(int p0, Blob p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	@Override
	public void updateBoolean(String p0, boolean p1) throws SQLException {
		throw unsupported("updateBoolean");
	}

	@Override
	public void updateBoolean(int p0, boolean p1) throws SQLException {
		throw unsupported("updateBoolean");
	}

	@Override
	public void updateByte(String p0, byte p1) throws SQLException {
		throw unsupported("updateByte");
	}

	@Override
	public void updateByte(int p0, byte p1) throws SQLException {
		throw unsupported("updateByte");
	}

	@Override
	public void updateBytes(String p0, byte[] p1) throws SQLException {
		throw unsupported("updateBytes");
	}

	@Override
	public void updateBytes(int p0, byte[] p1) throws SQLException {
		throw unsupported("updateBytes");
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	@Override
	public void updateClob(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateClob");
	}

	@Override
	public void updateClob(String p0, Reader p1) throws SQLException {
		throw unsupported("updateClob");
	}

	@Override
	public void updateClob(String p0, Clob p1) throws SQLException {
		throw unsupported("updateClob");
	}

	@Override
	public void updateClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateClob");
	}

	@Override
	public void updateClob(int p0, Reader p1) throws SQLException {
		throw unsupported("updateClob");
	}

	@Override
	public void updateClob(int p0, Clob p1) throws SQLException {
		throw unsupported("updateClob");
	}

	@Override
	public void updateDate(String p0, Date p1) throws SQLException {
		throw unsupported("updateDate");
	}

	@Override
	public void updateDate(int p0, Date p1) throws SQLException {
		throw unsupported("updateDate");
	}

	@Override
	public void updateDouble(String p0, double p1) throws SQLException {
		throw unsupported("updateDouble");
	}

	@Override
	public void updateDouble(int p0, double p1) throws SQLException {
		throw unsupported("updateDouble");
	}

	@Override
	public void updateFloat(String p0, float p1) throws SQLException {
		throw unsupported("updateFloat");
	}

	@Override
	public void updateFloat(int p0, float p1) throws SQLException {
		throw unsupported("updateFloat");
	}

	@Override
	public void updateInt(String p0, int p1) throws SQLException {
		throw unsupported("updateInt");
	}

	@Override
	public void updateInt(int p0, int p1) throws SQLException {
		throw unsupported("updateInt");
	}

	@Override
	public void updateLong(String p0, long p1) throws SQLException {
		throw unsupported("updateLong");
	}

	@Override
	public void updateLong(int p0, long p1) throws SQLException {
		throw unsupported("updateLong");
	}

	@Override
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	@Override
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateNClob");
	}

	@Override
	public void updateNClob(String p0, Reader p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	@Override
	public void updateNClob(String p0, NClob p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	@Override
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("updateNClob");
	}

	@Override
	public void updateNClob(int p0, Reader p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	@Override
	public void updateNClob(int p0, NClob p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	@Override
	public void updateNString(String p0, String p1) throws SQLException {
		throw unsupported("updateNString");
	}

	@Override
	public void updateNString(int p0, String p1) throws SQLException {
		throw unsupported("updateNString");
	}

	@Override
	public void updateNull(String p0) throws SQLException {
		// Even updateNull throws, so no cell can be cleared.
		throw unsupported("updateNull");
	}

	@Override
	public void updateNull(int p0) throws SQLException {
		throw unsupported("updateNull");
	}

	@Override
	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		throw unsupported("updateObject");
	}

	@Override
	public void updateObject(String p0, Object p1) throws SQLException {
		throw unsupported("updateObject");
	}

	@Override
	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		throw unsupported("updateObject");
	}

	@Override
	public void updateObject(int p0, Object p1) throws SQLException {
		throw unsupported("updateObject");
	}

	@Override
	public void updateRef(String p0, Ref p1) throws SQLException {
		throw unsupported("updateRef");
	}

	@Override
	public void updateRef(int p0, Ref p1) throws SQLException {
		throw unsupported("updateRef");
	}

	@Override
	public void updateRow() throws SQLException {
		// updateRow and cancelRowUpdates both throw, so there is never a pending change to save or
		// drop.
		throw unsupported("updateRow");
	}

	@Override
	public void updateRowId(String p0, RowId p1) throws SQLException {
		throw unsupported("updateRowId");
	}

	@Override
	public void updateRowId(int p0, RowId p1) throws SQLException {
		throw unsupported("updateRowId");
	}

	@Override
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
		throw unsupported("updateSQLXML");
	}

	@Override
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
		throw unsupported("updateSQLXML");
	}

	@Override
	public void updateShort(String p0, short p1) throws SQLException {
		throw unsupported("updateShort");
	}

	@Override
	public void updateShort(int p0, short p1) throws SQLException {
		throw unsupported("updateShort");
	}

	@Override
	public void updateString(String p0, String p1) throws SQLException {
		throw unsupported("updateString");
	}

	@Override
	public void updateString(int p0, String p1) throws SQLException {
		throw unsupported("updateString");
	}

	@Override
	public void updateTime(String p0, Time p1) throws SQLException {
		throw unsupported("updateTime");
	}

	@Override
	public void updateTime(int p0, Time p1) throws SQLException {
		throw unsupported("updateTime");
	}

	@Override
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
		throw unsupported("updateTimestamp");
	}

	@Override
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
		throw unsupported("updateTimestamp");
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Throws, so a caller cannot ask whether the last value read was null. An empty cell shows
		// instead as a null return from an object getter, such as getBigDecimal, which gives null
		// for blank text.
		throw unsupported("wasNull");
	}
}
