package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * Function: com.evvalio.bpms.org.event <br>
 * Description: 组织同步插件监听 <br>
 */
@Deprecated
public interface OrgSyncListener extends OrgSyncManager.OrgManagerListener{
	 /**
	  * @param oldModel 旧数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  */
	 public void beforeUserChanged(UserModel oldModel, int eventCode);
	 
	 /**
	  * @param oldModel 旧数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  */
	 public void beforeTeamChanged(TeamModel oldModel, int eventCode);
	 
	 /**
	  * @param oldModel 旧数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  */
	 public void beforeDepartmentChanged(DepartmentModel oldModel, int eventCode);
	 
	 /**
	  * @param oldModel 旧数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  */
	 public void beforeCompanyChanged(CompanyModel oldModel, int eventCode);
	 
	 /**
	  * @param oldModel 旧数据
	  * @param eventCode 事件代码值，包括新增、修改、移除
	  */
	 public void beforeRoleChanged(RoleModel oldModel, int eventCode);
	 

}
