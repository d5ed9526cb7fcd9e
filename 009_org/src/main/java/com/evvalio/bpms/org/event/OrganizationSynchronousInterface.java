package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * 组织同步接口
 *
 */
public interface OrganizationSynchronousInterface {
	
	
	/**
	 * 在新增、修改、删除公司组织数据后执行该事件
	 * @param model 公司信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void synchronousCompany(CompanyModel model, int action);
	
	
	/**
	 * 在新增、修改、删除部门（节点）组织数据后执行该事件
	 * @param model 部门信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void synchronousDepartment(DepartmentModel model, int action);
	
	
	/**
	 * 在新增、修改、删除角色组织数据后执行该事件
	 * @param model 角色信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void synchronousRole(RoleModel model, int action);
	
	
	/**
	 * 在新增、修改、删除组组织数据后执行该事件
	 * @param model 组信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void synchronousTeam(TeamModel model, int action);
	
	
	/**
	 * 在新增、修改、删除用户组织数据后执行该事件
	 * @param model 用户信息
	 * @param action ，1、新增	2、修改	3、删除  4、禁用帐号  5、启用帐号  6、设置密码 7、初始化密码
	 */
	void synchronousUser(UserModel model, int action);

}
