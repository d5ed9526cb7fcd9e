/*
 * Holds the access-control settings for viewing and downloading form attachments. The base ACCM
 * reads the resource type, display name, access modes and flags through the overridden getters.
 * DOWNLOAD, with value 0, is the only access mode.
 */
package com.evvalio.bpms.ui.common.file.ext;

import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;

public class FormUIComponentFileACCM extends ACCM {
	public static ACAccessMode DOWNLOAD = new ACAccessMode("查看下载附件", 0);

	public static String resourceType = "portal.uifile";

	public String resourceName = "附件查看和下载";

	private String[] assignmentTypes;

	/*
	 * 是否需要过滤资源所属的公司  true 启用，false 禁用
	 */
	private boolean isolationCompany;

	private boolean orgAdminSecurity = true;

	/**
	 * Every caller and every instance gets this same static array from getAccessModes.
	 */
	private static ACAccessMode[] accessModes = new ACAccessMode[] {DOWNLOAD};

	@Override
	public String getResourceType() {
		return resourceType;
	}

	@Override
	public String getResourceName() {
		return resourceName;
	}

	@Override
	public ACAccessMode[] getAccessModes() {
		return accessModes;
	}

	@Override
	public String[] getAssignmentTypes() {
		return assignmentTypes;
	}

	@Override
	public boolean isIsolationCompany() {
		return isolationCompany;
	}

	public boolean isOrgAdminSecurity() {
		return orgAdminSecurity;
	}

}
