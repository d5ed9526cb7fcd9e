/*
 * Maps four console commands for user mappings to a new UserMapBatchWeb created per request with
 * the caller's context, and returns the page or result string it builds. One command opens the
 * batch registration page, one saves a batch, and the other two open the mapping views for a
 * department or for a role.
 */
package com.evvalio.bpms.org;

import com.evvalio.bpms.org.web.UserMapBatchWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class OrgUserMapController {
	@Mapping("CONSOLE_M_ORG_USER_MAP_BATCH")
	public String getUserMapBatchRegPage(UserContext me,String batchType,String userId,String roleId,String departmentId){
		UserMapBatchWeb web = new UserMapBatchWeb(me);
		return web.getUserMapBatchRegPage(batchType, userId, roleId, departmentId);
	}
	
	/**
	 * recordDatas is handed over as one raw string, and parsing and saving happen inside
	 * UserMapBatchWeb.
	 */
	@Mapping("CONSOLE_M_ORG_USER_MAP_BATCH_CREATE")
	public String batchSaveUserMap(UserContext me,String recordDatas){
		UserMapBatchWeb web = new UserMapBatchWeb(me);
		return web.batchSaveUserMap(recordDatas);
	}
	
	@Mapping("CONSOLE_M_ORG_DEPT_OPENUSERMAP")
	public String openDeptUserMap(UserContext me,String departmentId){
		UserMapBatchWeb web = new UserMapBatchWeb(me);
		return web.openDeptUserMap(departmentId);
	}
	
	@Mapping("CONSOLE_M_ORG_ROLE_OPENUSERMAP")
	public String openRoleUserMap(UserContext me,String roleId){
		UserMapBatchWeb web = new UserMapBatchWeb(me);
		return web.openRoleUserMap(roleId);
	}
	
}
