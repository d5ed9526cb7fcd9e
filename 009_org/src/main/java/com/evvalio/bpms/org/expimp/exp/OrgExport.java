/*
 * Base for exports that do their work in a subclass's executeExport and report through state they
 * share with whoever polls them. While running, the subclass calls appendLog to add lines and
 * setExportProgress to set a percentage. getExportResult packs the log, the progress and
 * exportPath into JSON.
 */
package com.evvalio.bpms.org.expimp.exp;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * One organisation export (departments, users, roles or permission groups) writing an Excel file
 * to exportPath. ExportManager holds it by id while it runs; its log and progress are read back
 * through getExportResult.
 */
public abstract class OrgExport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	protected String exportPath;

	/**
	 * StringBuffer appends are synchronized, so a line added by the running export and a read by
	 * getExportResult never interleave within one call.
	 */
	private final StringBuffer log = new StringBuffer();

	/**
	 * volatile, so a reader on another thread sees the latest value without locking.
	 */
	private volatile int exportProgress;

	public OrgExport(String id, String exportPath) {
		this.id = id;
		this.exportPath = exportPath;
	}

	public abstract void executeExport();

	public String getId() {
		return id;
	}

	protected void appendLog(String content) {
		log.append(content).append("\n");
	}

	protected void setExportProgress(int progress) {
		this.exportProgress = progress;
	}

	/**
	 * The progress (0 to 100, 100 also after a failure), the log so far and the path of the file
	 * written, as JSON.
	 */
	public String getExportResult() {
		JSONObject result = new JSONObject();
		result.put("progress", exportProgress);
		result.put("log", log.toString());
		result.put("exportPath", exportPath);
		return result.toJSONString();
	}

	/**
	 * Returns the full stack trace of t as text, for writing into the export log.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
			return sw.toString();
		} finally {
			pw.close();
		}
	}
}
