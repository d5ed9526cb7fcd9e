package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * 提供给企业的二次开发接口<br>
 * 
 * 当平台组织数据发生变化时，回调此接口的实现类进行变化数据的外部同步操作包括：<br>
 * 1）组织数据变动前事件<br>
 * 2）新增、修改、删除等操作完成后事件
 * <p>
 * 接口的实现类在 aws-portal.xml 属性org.sync.adapter中以 {appId}:{className} 形式声明<p>
 * 
 * 几种操作约定的action值如下：<br>
 * 1)新增：OrganizationSyncEvent.ADD<br>
 * 2)修改：OrganizationSyncEvent.MODIFY<br>
 * 3)删除：OrganizationSyncEvent.REMOVE<br>
 *
 */
public interface OrganizationSyncListener {
	
	
	/**
	 * 在新增、修改、删除公司组织数据前执行该事件
	 * @param model 公司信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void beforeOperationCompany(CompanyModel model, int action);
	
	
	/**
	 * 在新增、修改、删除部门（节点）组织数据前执行该事件
	 * @param model 部门信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void beforeOperationDepartment(DepartmentModel model, int action);
	
	
	/**
	 * 在新增、修改、删除角色组织数据前执行该事件
	 * @param model 角色信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void beforeOperationRole(RoleModel model, int action);
	
	/**
	 * 在新增、修改、删除组组织数据前执行该事件
	 * @param model 组信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void beforeOperationTeam(TeamModel model, int action);
	
	/**
	 * 在新增、修改、删除用户组织数据前执行该事件
	 * @param model 用户信息
	 * @param action ，1、新增	2、修改	3、删除  4、禁用帐号  5、启用帐号  6、设置密码 7、初始化密码
	 */
	void beforeOperationUser(UserModel model, int action);
	
	
	/**
	 * 在新增、修改、删除公司组织数据后执行该事件
	 * @param oldModel 公司信息
	 * @param newModel 公司信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void afterOperationCompany(CompanyModel oldModel, CompanyModel newModel, int action);
	
	
	/**
	 * 在新增、修改、删除部门（节点）组织数据后执行该事件
	 * @param oldModel 部门信息
	 * @param newModel 部门信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void afterOperationDepartment(DepartmentModel oldModel,DepartmentModel newModel, int action);
	
	
	/**
	 * 在新增、修改、删除角色组织数据后执行该事件
	 * @param oldModel 角色信息
	 * @param newModel 角色信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void afterOperationRole(RoleModel oldModel,RoleModel newModel, int action);
	
	
	/**
	 * 在新增、修改、删除组组织数据后执行该事件
	 * @param oldModel 组信息
	 * @param newModel 组信息
	 * @param action ，1、新增	2、修改	3、删除
	 */
	void afterOperationTeam(TeamModel oldModel,TeamModel newModel, int action);
	
	
	/**
	 * 在新增、修改、删除用户组织数据后执行该事件
	 * @param oldModel 用户信息
	 * @param newModel 用户信息
	 * @param action ，1、新增	2、修改	3、删除  4、禁用帐号  5、启用帐号  6、设置密码 7、初始化密码
	 */
	void afterOperationUser(UserModel oldModel,UserModel newModel, int action);
}
