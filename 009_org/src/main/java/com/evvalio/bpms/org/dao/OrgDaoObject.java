/*
 * Base class for organisation DAOs, holding a per-instance params map whose versionState entry
 * decides which table version a DAO uses. isDesignVersion and getEntityNameByVersion turn that
 * entry into a release, design or history table name. When the entry is unset, they fall back to
 * OrgUtil's reading of the current request context. getVersionEntryName maps a model class to its
 * release or design table name.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.org.model.impl.RoleModelImpl;
import com.evvalio.bpms.org.model.impl.TeamMemberModelImpl;
import com.evvalio.bpms.org.model.impl.TeamModelImpl;
import com.evvalio.bpms.org.model.impl.UserMapModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有组织模块的Dao 存库统一抽象父类
 */
public abstract class OrgDaoObject<M> extends DaoObject<M> {

	/**
	 * Returned directly by getParams, so the factory and callers write versionState and
	 * refreshCache straight into it.
	 */
	Map<String, Object> params;

	public OrgDaoObject() {
		super();
		this.params = new HashMap<String, Object>();
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public boolean isDesignVersion() {
		boolean isDesign = false;
		// An explicit "design" flag wins; otherwise the request context decides, so a DAO flagged
		// with a history version can still report design.
		if ("design".equals(this.getParams().get("versionState"))) {
			isDesign = true;
		}
		return isDesign ? isDesign : OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext());
	}

	public String getEntityNameByVersion(String tableName) {
		String versionFlag = (String) getParams().get("versionState");
		// An unset flag becomes "design" or stays empty depending on isDesignVersion.
		if (UtilString.isEmpty(versionFlag)) {
			versionFlag = isDesignVersion() ? "design" : null;
		}

		if (UtilString.isEmpty(versionFlag) || "release".equals(versionFlag)) {
			// do nothing;
		} else if ("design".equals(versionFlag)) {
			// The regex is anchored, so only a leading ORG is replaced and a name not starting
			// with ORG passes through unchanged.
			tableName = tableName.replaceAll("^ORG", "ORGDESIGN");
		} else {
			// others version is history
			tableName = tableName.replaceAll("^ORG", "ORG_" + getParams().get("versionState") + "_");
		}
		return tableName;
	}

	public String getVersionEntryName(Class clazz) {
		// Classes are matched by name. An unlisted class yields null, and history versions are not
		// considered here, only release or design.
		String entryName = null;
		boolean isDesign = isDesignVersion();
		if (clazz.getName().equals(UserModelImpl.class.getName())) {
			entryName = isDesignVersion() ? "ORGDESIGNUSER" : "ORGUSER";
		}

		if (clazz.getName().equals(UserMapModelImpl.class.getName())) {
			entryName = isDesign ? "ORGDESIGNUSERMAP" : "ORGUSERMAP";
		}

		if (clazz.getName().equals(DepartmentModelImpl.class.getName())) {
			entryName = isDesign ? "ORGDESIGNDEPARTMENT" : "ORGDEPARTMENT";
		}

		if (clazz.getName().equals(RoleModelImpl.class.getName())) {
			entryName = isDesign ? "ORGDESIGNROLE" : "ORGROLE";
		}

		if (clazz.getName().equals(CompanyModelImpl.class.getName())) {
			entryName = isDesign ? "ORGDESIGNCOMPANY" : "ORGCOMPANY";
		}
		
		if (clazz.getName().equals(TeamModelImpl.class.getName())) {
			entryName = isDesign ? "ORGDESIGNTEAM" : "ORGTEAM";
		}

		if (clazz.getName().equals(TeamMemberModelImpl.class.getName())) {
			entryName = isDesign ? "ORGDESIGNTEAM_MEMBER" : "ORGTEAM_MEMBER";
		}

		return entryName;
	}

}
