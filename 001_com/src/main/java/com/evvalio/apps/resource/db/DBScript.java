/*
 * Splits an app's install or uninstall SQL file into statements and runs them one by one through
 * DBSql.update. getInstallStatement passes read errors to its caller. getUninstallStatement turns
 * a null app or a read error into an empty list, so uninstalling goes on without statements.
 */
package com.evvalio.apps.resource.db;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.DBSql;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The database scripts an app ships in its db folder: db/install.sql runs when the app is
 * installed, db/uninstall.sql when it is deleted for good. Statements end with ";" at the end of
 * a line; lines starting with "--" are comments.
 */
public final class DBScript {

	private static final DBScript INSTANCE = new DBScript();

	private DBScript() {
	}

	public static DBScript getInstance() {
		return INSTANCE;
	}

	List<String> read(File file) throws IOException {
		List<String> list = new ArrayList<String>();
		if (!file.exists()) {
			return list;
		}
		StringBuilder sb = new StringBuilder();
		// Lines are joined, newline-separated, until a trimmed line ends in ";": "CREATE TABLE t
		// (" and "a INT);" become one statement without the ";". "--" skips a line only when the
		// line starts with it. Text left without a final ";" still becomes the last statement, and
		// a missing file gives an empty list.
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String t = line.trim();
			if (t.length() == 0 || t.startsWith("--")) {
				continue;
			}
			sb.append(line).append('\n');
			if (t.endsWith(";")) {
				String s = sb.toString().trim();
				list.add(s.substring(0, s.length() - 1).trim());
				sb.setLength(0);
			}
		}
		if (sb.toString().trim().length() > 0) {
			list.add(sb.toString().trim());
		}
		return list;
	}

	/**
	 * The statements of the app's db/uninstall.sql; empty when it has none or it cannot be read.
	 */
	public List<String> getUninstallStatement(AppContext app) {
		if (app == null) {
			return new ArrayList<String>();
		}
		try {
			return read(new File(app.getPath(), "db/uninstall.sql"));
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	/**
	 * The statements of the app's db/install.sql.
	 */
	public List<String> getInstallStatement(AppContext app) throws IOException {
		return read(new File(app.getPath(), "db/install.sql"));
	}

	/**
	 * Runs statements one after the other.
	 */
	public void execute(List<String> statements) {
		for (String sql : statements) {
			DBSql.update(sql);
		}
	}
}
