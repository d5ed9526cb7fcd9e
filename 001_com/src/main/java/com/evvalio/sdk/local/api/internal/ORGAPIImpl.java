/*
 * Reads and changes the organisation: companies, departments, users, roles, teams and extra
 * user-department maps. Reads go to the in-memory caches and writes to DAOs from OrgDaoFactory;
 * the private department and user helpers throw AWSObjectNotFindException for unknown ids before
 * any write. Several methods take user entries as one string, which split breaks up and findUser
 * resolves by account, "account<name>" form or unique id. Department moves rewrite company and
 * layer down the whole sub-tree through moveSubDepartments.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.User;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.org.model.impl.UserMapModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.sdk.local.api.ORGAPI;

/**
 * The organisation API on the org caches and DAOs.
 */
public class ORGAPIImpl implements ORGAPI {

	/**
	 * The entries of a list separated by spaces or commas.
	 */
	private static List<String> split(String list) {
		List<String> r = new ArrayList<String>();
		if (UtilString.isEmpty(list)) {
			return r;
		}
		// The trimmed text is split on runs of whitespace and commas and empty pieces are dropped.
		// Example: " u1, u2  u3," gives [u1, u2, u3]; null or empty text gives an empty list.
		for (String s : list.trim().split("[\\s,]+")) {
			if (!UtilString.isEmpty(s)) {
				r.add(s.trim());
			}
		}
		return r;
	}

	/**
	 * The user of an entry: an account, "account&lt;name&gt;" or a unique id.
	 */
	private static UserModel findUser(String entry) {
		// The account lookup comes first; only when it finds nothing is the same text tried as a
		// unique id.
		String uid = toUID(entry);
		UserModel user = UserCache.getModel(uid);
		if (user == null) {
			user = UserCache.getModelOfUniqueId(uid);
		}
		return user;
	}

	private static String toUID(String entry) {
		String s = entry.trim();
		// Only text that ends in '>' and holds a '<' is cut: "u1<Name>" gives "u1", while
		// "u1<Name" and "u1" stay as they are.
		int i = s.indexOf('<');
		if (i > -1 && s.endsWith(">")) {
			s = s.substring(0, i).trim();
		}
		return s;
	}

	private static DepartmentModel department(String departmentId) {
		DepartmentModel model = DepartmentCache.getModel(departmentId);
		if (model == null) {
			throw new AWSObjectNotFindException("部门不存在,id:" + departmentId);
		}
		return model;
	}

	private static UserModel user(String uid) {
		UserModel model = UserCache.getModel(uid);
		if (model == null) {
			throw new AWSObjectNotFindException("账户不存在,uid:" + uid);
		}
		return model;
	}

	@Override
	public void closeCompany(String companyId) {
		OrgDaoFactory.createCompany().closeCompany(companyId);
	}

	@Override
	public void closeDepartment(String departmentId) {
		OrgDaoFactory.createDepartment().closeDepartment(departmentId);
	}

	@Override
	public String createDepartment(String companyId, String name, String no, String zone, String parentDepartmentId, String ext1, String ext2, String ext3, String ext4, String ext5, String departmentType, String outerId, String workCalendar, String administrators) {
		DepartmentModelImpl model = new DepartmentModelImpl();
		model.setCompanyId(companyId);
		model.setName(name);
		// Optional text fields are stored as empty strings instead of null; an empty parent id
		// means top level, stored as "0".
		model.setNo(no == null ? "" : no);
		model.setZone(zone == null ? "" : zone);
		model.setParentDepartmentId(UtilString.isEmpty(parentDepartmentId) ? "0" : parentDepartmentId);
		model.setExt1(ext1 == null ? "" : ext1);
		model.setExt2(ext2 == null ? "" : ext2);
		model.setExt3(ext3 == null ? "" : ext3);
		model.setExt4(ext4 == null ? "" : ext4);
		model.setExt5(ext5 == null ? "" : ext5);
		model.setType(departmentType == null ? "" : departmentType);
		model.setOuterId(outerId == null ? "" : outerId);
		model.setWorkCalendar(workCalendar == null ? "" : workCalendar);
		model.setAdministrators(administrators == null ? "" : administrators);
		// Under a parent, the parent must exist and its company replaces the companyId argument;
		// the layer is one below the parent's. Example: a parent on layer 2 gives layer 3, while a
		// top-level department gets layer 1.
		if (!"0".equals(model.getParentDepartmentId())) {
			DepartmentModel parent = department(model.getParentDepartmentId());
			model.setCompanyId(parent.getCompanyId());
			model.setLayer(parent.getLayer() + 1);
		} else {
			model.setLayer(1);
		}
		OrgDaoFactory.createDepartment().insert(model);
		return model.getId();
	}

	@Override
	public String createUser(String departmentId, String uid, String userName, String roleId, String password, boolean isManager) {
		// Called only for its exception: an unknown department stops the call before any insert.
		department(departmentId);
		UserModelImpl model = new UserModelImpl();
		model.setUID(uid);
		model.setUserName(userName);
		model.setDepartmentId(departmentId);
		model.setRoleId(roleId);
		model.setPassword(password);
		model.setEntrypt(false);
		model.setManager(isManager);
		int r = OrgDaoFactory.createUser().insert(model);
		// An OVER_QUOTA insert result becomes an AWSQuotaException. The value returned is the
		// unique id, not the account.
		if (r == User.OVER_QUOTA) {
			throw new AWSQuotaException("超出许可请与软件供应商联系");
		}
		return model.getUniqueId();
	}

	@Override
	public String createUserMap(String uid, String departmentId, String roleId, String reportTo, boolean isManager, boolean isShow, int operationType) {
		// Both the account and the department must exist; the role and reportTo are not looked up.
		user(uid);
		department(departmentId);
		UserMapModelImpl model = new UserMapModelImpl();
		model.setUID(uid);
		model.setDepartmentId(departmentId);
		model.setRoleId(roleId);
		model.setReportTo(reportTo == null ? "" : reportTo);
		model.setManager(isManager);
		model.setShow(isShow);
		model.setOperationType(operationType);
		OrgDaoFactory.createUserMap().insert(model);
		return model.getId();
	}

	@Override
	public List<UserModel> getAllUsersByDepartment(String departmentId) {
		List<UserModel> users = new ArrayList<UserModel>();
		List<DepartmentModel> departments = new ArrayList<DepartmentModel>();
		DepartmentModel self = DepartmentCache.getModel(departmentId);
		// An unknown department gives an empty list instead of an exception.
		if (self == null) {
			return users;
		}
		departments.add(self);
		// The department itself comes first, then the departments getAllDepartmentList adds; users
		// are gathered department by department in that order.
		DepartmentCache.getAllDepartmentList(departmentId, departments);
		for (DepartmentModel d : departments) {
			Iterator<UserModel> it = UserCache.getUserListOfDepartment(d.getId());
			while (it.hasNext()) {
				users.add(it.next());
			}
		}
		return users;
	}

	@Override
	public CompanyModel getCompanyById(String companyId) {
		return CompanyCache.getModel(companyId);
	}

	@Override
	public CompanyModel getCompanyByUser(String uid) {
		DepartmentModel department = getDepartmentByUser(uid);
		return department == null ? null : CompanyCache.getModel(department.getCompanyId());
	}

	@Override
	public DepartmentModel getDepartmentById(String departmentId) {
		return DepartmentCache.getModel(departmentId);
	}

	@Override
	public DepartmentModel getDepartmentByUser(String uid) {
		UserModel user = UserCache.getModel(uid);
		return user == null ? null : DepartmentCache.getModel(user.getDepartmentId());
	}

	@Override
	public RoleModel getRoleById(String roleId) {
		return RoleCache.getModel(roleId);
	}

	@Override
	public List<RoleModel> getRoles() {
		List<RoleModel> list = new ArrayList<RoleModel>();
		Iterator<RoleModel> it = RoleCache.getCache().iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}
		// The cache is copied and sorted by order index, so the result does not depend on the
		// cache's iteration order.
		list.sort(RoleCache.SORT_ORDERINDEX);
		return list;
	}

	@Override
	public Iterator<TeamMemberModel> getTeamMembers(String teamId) {
		return TeamMemberCache.getListOfMember(teamId);
	}

	@Override
	public UserModel getUser(String uid) {
		return UserCache.getModel(uid);
	}

	@Override
	public String getUserAliasNames(String uids) {
		StringBuilder sb = new StringBuilder();
		for (String entry : split(uids)) {
			UserModel user = findUser(entry);
			// Entries are joined by single spaces; an entry matching no user is kept as written,
			// including any <name> part.
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(user == null ? entry : user.getUserNameAlias());
		}
		return sb.toString();
	}

	@Override
	public String getUserId(String aliasName) {
		if (UtilString.isEmpty(aliasName)) {
			return "";
		}
		UserModel user = findUser(aliasName);
		// An unknown entry still yields an account: its text with a trailing <name> removed.
		// Example: "u9<Name>" with no such user gives "u9".
		return user == null ? toUID(aliasName) : user.getUID();
	}

	@Override
	public String getUserIds(String aliasNames) {
		StringBuilder sb = new StringBuilder();
		for (String entry : split(aliasNames)) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(getUserId(entry));
		}
		return sb.toString();
	}

	@Override
	public String getUserNames(String uids) {
		StringBuilder sb = new StringBuilder();
		for (String entry : split(uids)) {
			UserModel user = findUser(entry);
			if (sb.length() > 0) {
				// Names are joined by commas here, while the alias and id methods join with
				// spaces.
				sb.append(",");
			}
			sb.append(user == null ? entry : user.getUserName());
		}
		return sb.toString();
	}

	@Override
	public List<UserMapModel> getUserMaps(String uid) {
		return UserMapCache.getMapListOfUser(uid);
	}

	@Override
	public List<UserModel> getUsersByRoleWithMap(String roleId) {
		// Keyed by account in insertion order, so a user found both by role and by map appears
		// once, where first found. Users whose own role matches come first and are not filtered
		// for closed accounts; map entries add only users that exist and are not closed.
		Map<String, UserModel> users = new LinkedHashMap<String, UserModel>();
		for (UserModel user : UserCache.getUserListOfRole(roleId)) {
			users.put(user.getUID(), user);
		}
		for (UserMapModel map : UserMapCache.getMapListOfRole(roleId)) {
			UserModel user = UserCache.getModel(map.getUID());
			if (user != null && !user.isClosed()) {
				users.put(user.getUID(), user);
			}
		}
		return new ArrayList<UserModel>(users.values());
	}

	@Override
	public List<UserModel> getUsersByUIDs(String uids) {
		List<UserModel> list = new ArrayList<UserModel>();
		for (String entry : split(uids)) {
			UserModel user = findUser(entry);
			if (user != null) {
				list.add(user);
			}
		}
		return list;
	}

	@Override
	public boolean hasCompanySec(String companyId, String uid) {
		// An unknown account gives false before any user context is built from it.
		if (UserCache.getModel(uid) == null) {
			return false;
		}
		return SecurityUtil.hasCompanySec(UserContext.fromUID(uid), companyId);
	}

	@Override
	public void initUserPWD(String uid) {
		user(uid);
		OrgDaoFactory.createUser().updatePassword(uid, AWSPortalConf.getSecurityPwdDefault(), true);
	}

	@Override
	public List<UserModel> liveSearchUser(String uid, String keyWord, int limit) {
		return liveSearchUser(false, uid, keyWord, limit);
	}

	/**
	 * Users whose account, name, alias or name spelling holds the key word (case ignored), in the
	 * order of the user list; uid is the user who searches.
	 */
	@Override
	public List<UserModel> liveSearchUser(boolean includeClosed, String uid, String keyWord, int limit) {
		List<UserModel> list = new ArrayList<UserModel>();
		// An empty key word or a limit of zero or less gives an empty list without reading the
		// cache.
		if (UtilString.isEmpty(keyWord) || limit <= 0) {
			return list;
		}
		String k = keyWord.trim().toLowerCase();
		Iterator<UserModel> it = UserCache.getCache().iterator();
		List<UserModel> all = new ArrayList<UserModel>();
		while (it.hasNext()) {
			all.add(it.next());
		}
		// All users are copied and sorted with the cache comparator, so matches come back in that
		// order and the search stops once limit matches are found. Example: limit 2 with key " Li"
		// (trimmed and lowered to "li") returns the first two users in that order whose account,
		// name, alias or spelling holds li.
		all.sort(UserCache.getComparator());
		for (UserModel user : all) {
			if (!includeClosed && user.isClosed()) {
				continue;
			}
			if (contains(user.getUID(), k) || contains(user.getUserName(), k) || contains(user.getUserNameAlias(), k) || contains(user.getSpell(), k) || contains(user.getPreSpell(), k)) {
				list.add(user);
				if (list.size() >= limit) {
					break;
				}
			}
		}
		return list;
	}

	private static boolean contains(String value, String key) {
		// A null field never matches; the field is lowered here, while the key was lowered once by
		// the caller.
		return value != null && value.toLowerCase().contains(key);
	}

	/**
	 * The target must exist, and a source equal to the target is skipped so it is not merged into
	 * itself. Each source first loses its direct sub-departments and users to the target and is
	 * only then removed.
	 */
	@Override
	public void mergeDepartments(String targetDepartmentId, String departmentIds) {
		DepartmentModel target = department(targetDepartmentId);
		for (String id : split(departmentIds)) {
			if (id.equals(targetDepartmentId)) {
				continue;
			}
			department(id);
			// Sub-departments and users are copied into lists first, so the loops work on a fixed
			// snapshot while moves run.
			for (DepartmentModel sub : new ArrayList<DepartmentModel>(DepartmentCache.getSubDepartments(id))) {
				moveDepartmentToDepartment(sub.getId(), target.getId());
			}
			List<UserModel> users = new ArrayList<UserModel>();
			Iterator<UserModel> it = UserCache.getUserListOfDepartment(id);
			while (it.hasNext()) {
				users.add(it.next());
			}
			for (UserModel user : users) {
				moveUser(user.getUID(), target.getId());
			}
			removeDepartment(id);
		}
	}

	@Override
	public void moveDepartmentToCompany(String departmentId, String companyId) {
		DepartmentModel old = department(departmentId);
		// The company must be in the cache; the department becomes top level there (parent "0",
		// layer 1) before its sub-tree is updated.
		if (CompanyCache.getModel(companyId) == null) {
			throw new AWSObjectNotFindException("单位不存在,id:" + companyId);
		}
		DepartmentModelImpl model = new DepartmentModelImpl();
		model.setModel(old);
		model.setCompanyId(companyId);
		model.setParentDepartmentId("0");
		model.setLayer(1);
		model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		OrgDaoFactory.createDepartment().update(model);
		moveSubDepartments(model);
	}

	@Override
	public void moveDepartmentToDepartment(String departmentId, String targetDepartmentId) {
		DepartmentModel old = department(departmentId);
		DepartmentModel target = department(targetDepartmentId);
		// A department cannot go under itself or under one of its own descendants, which would
		// make a cycle in the tree.
		if (departmentId.equals(targetDepartmentId) || target.isAncestor(departmentId)) {
			throw new AWSIllegalArgumentException("部门不能移动到自身或其下级部门");
		}
		DepartmentModelImpl model = new DepartmentModelImpl();
		model.setModel(old);
		model.setCompanyId(target.getCompanyId());
		model.setParentDepartmentId(target.getId());
		// Example: a target on layer 2 puts the department on layer 3 and its children, through
		// moveSubDepartments, on layer 4.
		model.setLayer(target.getLayer() + 1);
		model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		OrgDaoFactory.createDepartment().update(model);
		moveSubDepartments(model);
	}

	/**
	 * Carries the company and layer of a moved department down to its sub-departments.
	 */
	private void moveSubDepartments(DepartmentModel parent) {
		// The moved parent's path is recalculated before its children are updated; each child
		// takes the parent's company and the next layer, and the call recurses so every level
		// below is rewritten depth first.
		DepartmentCache.reCalPath(parent);
		for (DepartmentModel sub : new ArrayList<DepartmentModel>(DepartmentCache.getSubDepartments(parent.getId()))) {
			DepartmentModelImpl model = new DepartmentModelImpl();
			model.setModel(sub);
			model.setCompanyId(parent.getCompanyId());
			model.setLayer(parent.getLayer() + 1);
			OrgDaoFactory.createDepartment().update(model);
			moveSubDepartments(model);
		}
	}

	@Override
	public void moveUser(String uid, String departmentId) {
		UserModel old = user(uid);
		department(departmentId);
		UserModelImpl model = new UserModelImpl();
		model.setModel(old);
		model.setDepartmentId(departmentId);
		// All other fields are copied from the cached user; only the department and update time
		// change.
		model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		OrgDaoFactory.createUser().update(model);
	}

	@Override
	public void removeDepartment(String departmentId) {
		department(departmentId);
		OrgDaoFactory.createDepartment().delete(departmentId);
	}

	@Override
	public void removeUserByUniqueId(String uniqueId) {
		if (UserCache.getModelOfUniqueId(uniqueId) == null) {
			throw new AWSObjectNotFindException("账户不存在,uniqueId:" + uniqueId);
		}
		OrgDaoFactory.createUser().delete(uniqueId);
	}

	@Override
	public void removeUserMap(String userMapId) {
		OrgDaoFactory.createUserMap().delete(userMapId);
	}

	/**
	 * Unlocks an account that was locked after failed sign-ins.
	 */
	@Override
	public void unfreezeUser(String uid) {
		// Only the cached failure count and pause time are reset and the cache updated; no DAO is
		// called.
		UserModel model = user(uid);
		((UserModelImpl) model).setCacheLoginFailTimes(0);
		((UserModelImpl) model).setCachePauseTime(0);
		UserCache.updateModel(model);
	}

	@Override
	public String validateUsers(String users) {
		StringBuilder invalid = new StringBuilder();
		// Returns the entries that match no user, joined by spaces; an empty string means every
		// entry was found.
		for (String entry : split(users)) {
			if (findUser(entry) == null) {
				if (invalid.length() > 0) {
					invalid.append(" ");
				}
				invalid.append(entry);
			}
		}
		return invalid.toString();
	}
}
