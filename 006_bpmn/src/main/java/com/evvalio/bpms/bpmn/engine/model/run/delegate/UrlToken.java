/*
 * Serializable record that ties a token id to one task instance and one user id, with the times
 * the token was created and last used.
 */
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import java.sql.Timestamp;

/**
 * A token that opens one task without a session, and when it was last used.
 */
public class UrlToken implements java.io.Serializable {
	private String id = "";
	private String taskInstId = "";
	private String uid = "";
	/**
	 * The ids start empty, but both timestamps stay null until they are set.
	 */
	private Timestamp createTime;
	private Timestamp accessTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTaskInstId() {
		return taskInstId;
	}

	public void setTaskInstId(String taskInstId) {
		this.taskInstId = taskInstId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getAccessTime() {
		return accessTime;
	}

	/**
	 * The last-use time changes only through setAccessTime; nothing in the class updates it by
	 * itself.
	 */
	public void setAccessTime(Timestamp accessTime) {
		this.accessTime = accessTime;
	}

}
