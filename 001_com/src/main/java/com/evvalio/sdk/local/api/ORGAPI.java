/*
 * Reads and changes the organisation tree. Companies hold departments, departments hold
 * sub-departments and users, and user maps give a user extra posts with their own role in other
 * departments. Reads go by id or by user account (uid). Several methods take or return many
 * accounts as one string, separated by a space or comma, with a name written as "account<name>".
 * The changes create, move, merge, close and remove departments and users.
 */
package com.evvalio.sdk.local.api;

import java.util.Iterator;
import java.util.List;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * The organisation: companies, departments, users, roles, user maps (part-time posts) and teams.
 */
public interface ORGAPI {

	/**
	 * Closes (disables) a company.
	 */
	public void closeCompany(String companyId);

	/**
	 * Closes (disables) a department.
	 */
	public void closeDepartment(String departmentId);

	/**
	 * Creates a department and returns its id.
	 *
	 * @param parentDepartmentId the parent department, empty or "0" for a first-level department
	 * @param departmentType the type of the department
	 * @param outerId the id of the department in an outside system, null for none
	 * @param workCalendar the work calendar, null for the default one
	 * @param administrators the accounts of the administrators of the department, null for none
	 */
	public String createDepartment(String companyId, String name, String no, String zone, String parentDepartmentId, String ext1, String ext2, String ext3, String ext4, String ext5, String departmentType, String outerId, String workCalendar, String administrators);

	/**
	 * Creates a user account in a department and returns its unique id.
	 */
	public String createUser(String departmentId, String uid, String userName, String roleId, String password, boolean isManager);

	/**
	 * Gives a user a part-time post in another department and returns the id of the map.
	 *
	 * @param reportTo the account the user reports to in that post, null for none
	 * @param operationType the kind of the post
	 */
	public String createUserMap(String uid, String departmentId, String roleId, String reportTo, boolean isManager, boolean isShow, int operationType);

	/**
	 * The users of a department and of all its sub-departments.
	 */
	public List<UserModel> getAllUsersByDepartment(String departmentId);

	/**
	 * The company of an id; the read methods below each take the id of what they return.
	 */
	public CompanyModel getCompanyById(String companyId);

	/**
	 * The company and the department of a user are found from the user's account, not from a
	 * department id.
	 */
	public CompanyModel getCompanyByUser(String uid);

	public DepartmentModel getDepartmentById(String departmentId);

	public DepartmentModel getDepartmentByUser(String uid);

	public RoleModel getRoleById(String roleId);

	/**
	 * All roles, with no filter.
	 */
	public List<RoleModel> getRoles();

	/**
	 * Returns an Iterator rather than a List, so callers walk the members once in order.
	 */
	public Iterator<TeamMemberModel> getTeamMembers(String teamId);

	/**
	 * The user of an account.
	 */
	public UserModel getUser(String uid);

	/**
	 * The alias names of users, for a list of accounts separated by space or comma.
	 */
	public String getUserAliasNames(String uids);

	/**
	 * The account of a user written as "account&lt;name&gt;" or as account alone.
	 */
	public String getUserId(String aliasName);

	/**
	 * The accounts of users written as a list of "account&lt;name&gt;" (or accounts), separated by a space.
	 */
	public String getUserIds(String aliasNames);

	/**
	 * The names of users, for a list of accounts.
	 */
	public String getUserNames(String uids);

	/**
	 * The part-time posts of a user as UserMapModel entries. createUserMap adds one, and
	 * removeUserMap takes one away by the map id it returned.
	 */
	public List<UserMapModel> getUserMaps(String uid);

	/**
	 * The users of a role, those with a part-time post in the role included.
	 */
	public List<UserModel> getUsersByRoleWithMap(String roleId);

	/**
	 * The users of a list of accounts separated by a space.
	 */
	public List<UserModel> getUsersByUIDs(String uids);

	/**
	 * Whether a user has the security (management) role over a company.
	 */
	public boolean hasCompanySec(String companyId, String uid);

	/**
	 * Sets the password of a user back to the default password.
	 */
	public void initUserPWD(String uid);

	/**
	 * Searches users for keyWord and returns at most limit of them. The four-argument form also
	 * chooses whether closed users are included.
	 */
	public List<UserModel> liveSearchUser(String uid, String keyWord, int limit);

	/**
	 * @param includeClosed whether closed users are found too
	 */
	public List<UserModel> liveSearchUser(boolean includeClosed, String uid, String keyWord, int limit);

	/**
	 * Moves the users and sub-departments of the departments of a list (ids separated by a space or comma)
	 * into a department, and removes the merged departments.
	 */
	public void mergeDepartments(String targetDepartmentId, String departmentIds);

	/**
	 * moveDepartmentToCompany and moveDepartmentToDepartment change where a department sits in the
	 * tree.
	 */
	public void moveDepartmentToCompany(String departmentId, String companyId);

	public void moveDepartmentToDepartment(String departmentId, String targetDepartmentId);

	/**
	 * Changes the department of a user named by account.
	 */
	public void moveUser(String uid, String departmentId);

	/**
	 * removeDepartment takes a department id, while removeUserByUniqueId takes the unique id that
	 * createUser returns, not the account.
	 */
	public void removeDepartment(String departmentId);

	public void removeUserByUniqueId(String uniqueId);

	public void removeUserMap(String userMapId);

	/**
	 * Takes the account, like the other user methods except removeUserByUniqueId.
	 */
	public void unfreezeUser(String uid);

	/**
	 * Checks a list of users (accounts, unique ids or "account&lt;name&gt;", separated by a space or
	 * comma): returns the entries that name no user, separated by a space, empty if all are valid.
	 */
	public String validateUsers(String users);
}
