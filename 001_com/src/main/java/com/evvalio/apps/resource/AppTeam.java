/*
 * Bean for a development team. Setters turn a null description or null collections into empty
 * ones, so desc, members, roles and permissions never read as null.
 */
package com.evvalio.apps.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A development team: its members (user ids) and roles (role ids), and the permissions it has
 * on apps: app id to a string of letters, A = develop, B = manage, C = read only.
 */
public class AppTeam {

	private String id;
	private String name;
	private String desc = "";
	/**
	 * Starts as true, so a team built without setValid counts as valid.
	 */
	private boolean valid = true;
	private List<String> members = new ArrayList<String>();
	private List<String> roles = new ArrayList<String>();
	/**
	 * Keyed by app id, with a permission letter string as the value; ordered by insertion.
	 */
	private Map<String, String> appsPermissions = new LinkedHashMap<String, String>();

	public AppTeam() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc == null ? "" : desc;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public List<String> getMembers() {
		// A live list: callers can add or remove members through it.
		return members;
	}

	public void setMembers(List<String> members) {
		// Keeps the caller's list itself, not a copy, so later changes to it show through
		// getMembers.
		this.members = members == null ? new ArrayList<String>() : members;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles == null ? new ArrayList<String>() : roles;
	}

	public Map<String, String> getAppsPermissions() {
		return appsPermissions;
	}

	public void setAppsPermissions(Map<String, String> appsPermissions) {
		this.appsPermissions = appsPermissions == null ? new LinkedHashMap<String, String>() : appsPermissions;
	}
}
