/*
 * Static factory handing out a new DAO on every call for permission groups, their assignments and
 * their listed resources.
 */
package com.evvalio.bpms.commons.security.basic.dao;

/**
 * The DAOs of the permission groups (SYS_PERMISSION), their assignments to users, departments and
 * roles (SYS_PERMISSIONASSN) and the resources they grant (SYS_PERMISSIONLIST)
 */
public final class PermissionDaoFactory {

	/**
	 * Private so the class is only used through its static methods.
	 */
	private PermissionDaoFactory() {
	}

	public static Permission createPermission() {
		return new Permission();
	}

	public static PermissionAssn createPermissionAssn() {
		return new PermissionAssn();
	}

	public static PermissionList createPermissionList() {
		return new PermissionList();
	}
}
