package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * Listener that can veto a change. The manager calls these before-hooks, and a false return stops
 * the event at once, so later listeners are not asked. The after-hooks from OrgManagerListener
 * must still be implemented.
 */
public interface OrgListener extends OrgSyncManager.OrgManagerListener {
	 /**
	  * 用于判断是否允许新增、修改或者移除用户数据
	  * @param oldModel 旧数据
	  * @param newModel 新数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  * @return false 表示不允许，true表示允许
	  */
	 public boolean beforeUserChanged(UserModel oldModel,UserModel newModel, int eventCode);
	 
	 /**
	  * 用于判断是否允许新增、修改或者移除岗位数据
	  * @param oldModel 旧数据
	  * @param newModel 新数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  * @return false 表示不允许，true表示允许
	  */
	 public boolean beforeTeamChanged(TeamModel oldModel,TeamModel newModel, int eventCode);
	 
	 /**
	  * 用于判断是否允许新增、修改或者移除部门数据
	  * @param oldModel 旧数据
	  * @param newModel 新数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  * @return false 表示不允许，true表示允许
	  */
	 public boolean beforeDepartmentChanged(DepartmentModel oldModel,DepartmentModel newModel, int eventCode);
	 
	 /**
	  * 用于判断是否允许新增、修改或者移除公司数据
	  * @param oldModel 旧数据
	  * @param newModel 新数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  * @return false 表示不允许，true表示允许
	  */
	 public boolean beforeCompanyChanged(CompanyModel oldModel,CompanyModel newModel, int eventCode);
	 
	 /**
	  * 用于判断是否允许新增、修改或者移除角色数据
	  * @param oldModel 旧数据
	  * @param newModel 新数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  * @return false 表示不允许，true表示允许
	  */
	 public boolean beforeRoleChanged(RoleModel oldModel,RoleModel newModel, int eventCode);
}
