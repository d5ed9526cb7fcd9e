/*
 * Builds the organisation DAOs in release, design and history flavours. A design or history DAO
 * differs from its release counterpart only by the versionState entry put into its params map.
 * OrgDaoObject.getEntityNameByVersion reads that entry to pick the table. Some DAOs come from the
 * inherited create(Class) and others are built directly with new. Release DAOs leave versionState
 * unset, so their table choice falls back to isDesignVersion and the request context.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class OrgDaoFactory extends DaoFactory {

	////////////////////////////////////////////////////////
	//
	//
	//                   RELEASE VERSION 
	//
	//                User,Role,Department,Team,Company
	//
	////////////////////////////////////////////////////////
	public static UserMap createUserMap() {
		return new UserMap();
	}

	public static Company createCompany(){
		return (Company) create(Company.class);
	}

	public static Department createDepartment() {
		return (Department) create(Department.class);
	}

	public static User createUser() {
		return (User) create(User.class);
	}

	public static Role createRole() {
		return (Role) create(Role.class);
	}

	public static Team createTeam() {
		return (Team) create(Team.class);
	}

	public static TeamMember createTeamMember() {
		return new TeamMember();
	}

	public static UserPwdCycle createUserPwdCycle() {
		return new UserPwdCycle();
	}

	public static DepartmentRole createDepartmentRole() {
		return new DepartmentRole();
	}

	public static DepartmentRole createDesignDepartmentRole() {
		// Although it sits among the release factories, this returns a DAO flagged as design, so
		// its table is ORGDESIGNDEPARTMENTROLE.
		return (DepartmentRole) setDesignFlag(new DepartmentRole());
	}

	public static Version createVersion() {
		return (Version) create(Version.class);
	}

	////////////////////////////////////////////////////////
	//
	//
	//                   DESIGN VERSION 
	//
	//                User,Role,Department,Team,Company
	//
	////////////////////////////////////////////////////////
	public static UserMap createDesignUserMap() {
		// The flag is written into the DAO's own params map, so each call yields an independently
		// flagged instance.
		return (UserMap) setDesignFlag(new UserMap());
	}

	public static Company createDesignCompany(){
		return (Company) setDesignFlag((OrgDaoObject) create(Company.class));
	}

	public static Department createDesignDepartment() {
		return (Department) setDesignFlag((OrgDaoObject) create(Department.class));
	}

	public static User createDesignUser() {
		return (User) (Object) setDesignFlag((OrgDaoObject) create(User.class));
	}

	public static Role createDesignRole() {
		return (Role) setDesignFlag((OrgDaoObject) create(Role.class));
	}

	public static Team createDesignTeam() {
		return (Team) setDesignFlag((OrgDaoObject) create(Team.class));
	}

	public static TeamMember createDesignTeamMember() {
		return (TeamMember) setDesignFlag(new TeamMember());
	}


	////////////////////////////////////////////////////////
	//
	//
	//                   HISTORY VERSION 
	//
	//                User,Role,Department,Team,Company
	//
	////////////////////////////////////////////////////////

	public static UserMap createHistoryUserMap(String versionNo) {
		// The version number is stored verbatim as versionState and later spliced into the table
		// name after the ORG prefix.
		return (UserMap) setHistoryFlag(new UserMap(),versionNo);
	}

	public static Company createHistoryCompany(String versionNo){
		return (Company) setHistoryFlag((OrgDaoObject) create(Company.class),versionNo);
	}

	public static Department createHistoryDepartment(String versionNo) {
		return (Department) setHistoryFlag((OrgDaoObject) create(Department.class),versionNo);
	}

	public static User createHistoryUser(String versionNo) {
		return (User) (Object) setHistoryFlag((OrgDaoObject) create(User.class),versionNo);
	}

	public static Role createHistoryRole(String versionNo) {
		return (Role) setHistoryFlag((OrgDaoObject) create(Role.class),versionNo);
	}

	public static Team createHistoryTeam(String versionNo) {
		return (Team) setHistoryFlag((OrgDaoObject) create(Team.class),versionNo);
	}

	public static TeamMember createHistoryTeamMember(String versionNo) {
		return (TeamMember) setHistoryFlag(new TeamMember(),versionNo);
	}

	/**
	 * Mutates and returns the same instance; the value "design" is the one getEntityNameByVersion
	 * and isDesignVersion test for.
	 */
	private static OrgDaoObject setDesignFlag(OrgDaoObject odo) {
		odo.getParams().put("versionState", "design");
		return odo;
	}

	/**
	 * Any string other than "design" or "release" is treated as a history version, e.g. "3" turns
	 * ORGUSER into ORG_3_USER, while a null or empty value falls back to the design check.
	 */
	private static OrgDaoObject setHistoryFlag(OrgDaoObject odo,String history) {
		odo.getParams().put("versionState", history);
		return odo;
	}


}
