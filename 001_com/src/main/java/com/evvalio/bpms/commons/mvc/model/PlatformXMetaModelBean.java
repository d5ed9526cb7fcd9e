/*
 * Holds the fields shared by every XML-stored metadata model and maps them for JAXB. The id is an
 * attribute of the root element, the audit fields and managed are child elements in the propOrder
 * sequence, and appId is left out. Subclasses add their own elements. The managed flag has a
 * guarded setter that asks ManagedControl about the appId the model holds at that moment; the
 * loaders set that appId after reading the file.
 */
package com.evvalio.bpms.commons.mvc.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.bpms.commons.xmetadata.XCacheModel;
import com.evvalio.exception.AWSForbiddenException;

/**
 * Base of the platform's metadata models that an app keeps as XML files in its repository
 * (business objects, forms, data windows, processes, connections, schedules). The id is the
 * name of the model's file; the app is the app whose repository holds the file, so it is not
 * written into the file.
 */
@XmlType(propOrder = { "createUser", "createTime", "updateUser", "updateTime", "managed" })
public abstract class PlatformXMetaModelBean implements XCacheModel, Serializable {

	private static final long serialVersionUID = 1L;

	// id and appId start as empty strings rather than null, and XDaoObject tests them with
	// UtilString.isEmpty.
	private String id = "";
	private String appId = "";
	private String createUser = "";
	private String createTime;
	private String updateUser = "";
	private String updateTime;
	private boolean managed = false;

	// Written as an attribute of the root element. When the attribute is missing, the loader fills
	// the id from the file name.
	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	// Not written to the XML; the loader sets it from the app whose folder holds the file.
	@XmlTransient
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", null before the model is first stored
	 */
	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", null before the model is first stored
	 */
	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * true if the model is managed by a deployment (changes to it are refused)
	 */
	public boolean isManaged() {
		return managed;
	}

	/**
	 * Sets the managed flag. Releasing a managed model is refused on a server that may not change
	 * the managed models of its app (see {@link ManagedControl#isManagedChange(String)})
	 *
	 * @throws AWSForbiddenException if the model is managed, managed is false and this server may
	 *             not change it
	 */
	public void setManaged(boolean managed) {
		// Only a change from true to false is checked; setting true, or setting false on an
		// unmanaged model, always succeeds.
		if (this.managed && !managed && !ManagedControl.getInstance().isManagedChange(appId)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		this.managed = managed;
	}

	/**
	 * Sets the managed flag without the check of {@link #setManaged(boolean)}, for a copy or an
	 * import that writes the flag of its source
	 */
	public void setManagedNoCheck(boolean managed) {
		this.managed = managed;
	}
}
