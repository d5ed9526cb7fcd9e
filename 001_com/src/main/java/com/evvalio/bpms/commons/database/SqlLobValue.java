/*
 * Wraps long text so that it binds as a character or binary stream instead of a plain string.
 * getInstance encodes the text to UTF-8 once, at creation. setValue picks the stream type from the
 * clob flag and binds an SQL NULL of the matching type when the text is null.
 */
package com.evvalio.bpms.commons.database;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 大字段参数值。作为SQL参数传入时按CLOB(字符流)或BLOB(字节流)绑定，避免长文本被当作普通字符串截断
 */
public final class SqlLobValue {

	private final String content;

	private final byte[] bytes;

	private final boolean clob;

	private SqlLobValue(String content, byte[] bytes, boolean clob) {
		this.content = content;
		this.bytes = bytes;
		this.clob = clob;
	}

	/**
	 * @param content 大字段内容
	 * @param clob true按CLOB字符流绑定，false按UTF-8字节以BLOB绑定
	 */
	public static SqlLobValue getInstance(String content, boolean clob) {
		return new SqlLobValue(content, content == null ? null : content.getBytes(StandardCharsets.UTF_8), clob);
	}

	/**
	 * 绑定到预编译语句的指定参数位置
	 *
	 * @param index 参数位置，从1开始
	 */
	public void setValue(PreparedStatement ps, int index) throws SQLException {
		if (this.clob) {
			if (this.content == null) {
				ps.setNull(index, Types.CLOB);
			} else {
				// The length given is the String length in UTF-16 units, while the binary branch
				// gives the byte count, so non-ASCII text has two different lengths.
				ps.setCharacterStream(index, new StringReader(this.content), this.content.length());
			}
		} else {
			if (this.bytes == null) {
				ps.setNull(index, Types.BLOB);
			} else {
				ps.setBinaryStream(index, new ByteArrayInputStream(this.bytes), this.bytes.length);
			}
		}
	}

	@Override
	public String toString() {
		// Returns null when the value was created with null content.
		return this.content;
	}
}
