/*
 * Routes organization changes (company, department, role, user, team) to extension code named in
 * portal configuration. Each public before-method first runs the hook from
 * org.before.operation.adapter. It then runs the before hooks of the org.sync.adapter listener and
 * returns OrgSyncManager's verdict. Each after-method notifies OrgSyncManager first and then the
 * sync adapter, which gets either the new model alone (OrganizationSynchronousInterface) or the
 * old and new models (OrganizationSyncListener). Adapters are resolved from "appId:className"
 * strings on every call, and nothing is cached here. All public methods do nothing while the
 * request context is the organization design version, and the before-methods then answer true.
 */
package com.evvalio.bpms.org.event;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.event.impl.AbstHandler;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;

/**
 * Extends AbstHandler to reach the inherited getBeans lookup through instances made by create.
 */
public class OrganizationSyncEvent extends AbstHandler {

	public static final String EVENT_PREVENT_MSG = "组织变化监听事件阻止了此次操作";

	// 操作类型
	public static final int ADD = 1;
	public static final int MODIFY = 2;
	public static final int REMOVE = 3;
	/**
	 * Codes 4 to 7 are the user-specific actions listed in the listener's user method docs, while
	 * 1 to 3 are shared by every model type.
	 */
	public static final int USER_DISABLE_ACCOUNT = 4;
	public static final int USER_UNDISABLE_ACCOUNT = 5;
	public static final int USER_SET_PASSWORD = 6;
	public static final int USER_INI_PASSWORD = 7;

	public static final int ORG_BEFORE_SYNC_ERROR = -7; //同步扩展执行前错误
	
	/**
	 * Builds a handler whose event name is the class name being loaded; callers use the instance
	 * just to call getBeans with that same name.
	 */
	public static OrganizationSyncEvent create(String eventName) {
		OrganizationSyncEvent valueHandler = new OrganizationSyncEvent();
		valueHandler.setEventName(eventName);
		return valueHandler;
	}

	/**
	 * Calls the synchronous method for each non-null model. Every caller here passes one model,
	 * the new one, in its own slot, so at most one method runs. An adapter that is not an
	 * OrganizationSynchronousInterface is ignored.
	 */
	private static void executeSyncEventEvent(Object adapter, CompanyModel cModel, DepartmentModel dModel,RoleModel rModel, UserModel uModel, TeamModel tModel, int action) throws AWSException {

		if (adapter instanceof OrganizationSynchronousInterface) {
			OrganizationSynchronousInterface eventObj = (OrganizationSynchronousInterface) adapter;
			if (cModel != null) {
				eventObj.synchronousCompany(cModel, action);
			}
			if (dModel != null) {
				eventObj.synchronousDepartment(dModel, action);
			}
			if (rModel != null) {
				eventObj.synchronousRole(rModel, action);
			}
			if (uModel != null) {
				eventObj.synchronousUser(uModel, action);
			}
			if (tModel != null) {
				eventObj.synchronousTeam(tModel, action);
			}
		}
	}
	
	/**
	 * Runs the before hooks in two stages: the optional org.before.operation.adapter bean, then
	 * the org.sync.adapter listener. Callers pass only the old model, in the slot of its type. The
	 * hooks return nothing, so a hook can stop the change only by throwing. An AWSException from
	 * either stage propagates to the caller before OrgSyncManager is consulted.
	 */
	private static void executeBeforeOperationEvent(CompanyModel cModel, DepartmentModel dModel,RoleModel rModel, UserModel uModel, TeamModel tModel, int action) throws AWSException {
		//执行组织同步接口实现类前置事件
		String adapter=AWSPortalConf.getProperty("org.before.operation.adapter");
		
		// An empty property skips only this first stage; the listener stage below still runs.
		if(!UtilString.isEmpty(adapter)) {
			// Splits at the first colon: "demo:com.demo.Hook" gives appId "demo" and class
			// "com.demo.Hook". A value with no colon only logs a format warning.
			if (adapter.indexOf(":") != -1) {
				String appId = adapter.substring(0, adapter.indexOf(":"));
				String className = adapter.substring(adapter.indexOf(":") + 1, adapter.length());

				OrganizationBeforeOperationInterface eventObj = null;
				// A blank class name after the colon, as in "demo:", skips this stage without any
				// log.
				if (className.trim().length() > 0) {
					AppContext appContext = null;
					try {
						appContext = SDK.getAppAPI().getAppContext(appId);
						Object bean = create(className).getBeans(className, appContext);
						
						// A bean of the wrong type logs a warning and leaves eventObj null. A null
						// bean is treated the same way, since instanceof is false for null.
						if(!(bean instanceof OrganizationBeforeOperationInterface)){
							AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"类构造器匹配错误，必须实现OrganizationBeforeOperationInterface接口");
						}else{
							if (bean != null) {
								eventObj = (OrganizationBeforeOperationInterface) bean;
							}
						}
					
					} catch (AWSClassLoaderException ie) {
						// Load failures are logged and swallowed, so a failed load does not block
						// the change, and the listener stage still runs.
						AppsLogger.err(appContext, "执行组织同步事件出错", "检查错误日志", ie);
					} catch (ClassCastException cce) {
						AppsLogger.err(appContext, "执行组织同步事件出错", "检查错误日志", cce);
					}
					
					// 执行接口
					if (eventObj != null) {
						if (cModel != null) {
							eventObj.beforeOperationCompany(cModel, action);
						}
						if (dModel != null) {
							eventObj.beforeOperationDepartment(dModel, action);
						}
						if (rModel != null) {
							eventObj.beforeOperationRole(rModel, action);
						}
						if (uModel != null) {
							eventObj.beforeOperationUser(uModel, action);
						}
						if (tModel != null) {
							eventObj.beforeOperationTeam(tModel, action);
						}
					}
				}
			} else {
				AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"bin\\conf\\aws-portal.xml属性org.before.operation.adapter格式错误");
			}
		}
		
		
		//执行监听接口实现类前置事件
		Object adapterObject = getSyncAdapter();
		// When no sync adapter is configured or it cannot be loaded, the method ends here without
		// a log.
		if (adapterObject == null) {
			return;
		}
		if (adapterObject instanceof OrganizationSyncListener) {
			OrganizationSyncListener eventListener = (OrganizationSyncListener) adapterObject;
			if (cModel != null) {
				eventListener.beforeOperationCompany(cModel, action);
			}
			
			if (dModel != null) {
				eventListener.beforeOperationDepartment(dModel, action);
			}
			if (rModel != null) {
				eventListener.beforeOperationRole(rModel, action);
			}
			if (uModel != null) {
				eventListener.beforeOperationUser(uModel, action);
			}
			if (tModel != null) {
				eventListener.beforeOperationTeam(tModel, action);
			}
		} else {
			// An adapter that implements only OrganizationSynchronousInterface has no before hooks
			// and lands here, logging this warning on every before-event.
			AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"类构造器匹配错误，必须实现OrganizationSyncListener接口");
		}
	}

	/**
	 * 获取系统配置的事件监听适配器
	 * 
	 * @return
	 */
	private static Object getSyncAdapter() {
		// Uses the same appId:className split as the before adapter. It returns null for a value
		// without a colon, a blank class name, or a failed load; load errors are logged, not
		// thrown.
		String adapter = AWSPortalConf.getProperty("org.sync.adapter");

		if (adapter.indexOf(":") == -1) {
			return null;
		}

		String appId = adapter.substring(0, adapter.indexOf(":"));
		String className = adapter.substring(adapter.indexOf(":") + 1, adapter.length());

		// 类名非空时才加载
		if (className.trim().length() > 0) {
			AppContext appContext = null;
			try {
				appContext = SDK.getAppAPI().getAppContext(appId);
				// Returns whatever getBeans yields, of any type; callers sort it with instanceof.
				return create(className).getBeans(className, appContext);
			} catch (AWSClassLoaderException ie) {
				AppsLogger.err(appContext, ExceptionUtil.getMessage(ie));
				return null;
			} catch (ClassCastException cce) {
				AppsLogger.err(appContext, ExceptionUtil.getMessage(cce));
				return null;
			}
		}
		return null;
	}

	/**
	 * 公司变化操作结束后执行事件
	 * 
	 * @param oldModel 变化前的公司模型数据
	 * @param newModel 变化后的公司模型数据
	 * @param action 触发的具体操作
	 * @throws AWSException 
	 */
	public static void executeEvent(CompanyModel oldModel, CompanyModel newModel, int action) throws AWSException {
		// In the organization design version context, neither OrgSyncManager nor the adapter is
		// notified.
		if (!isExecEvent()) {
			return;
		}
		// OrgSyncManager is notified before the adapter lookup, so its listeners still run when no
		// adapter is configured.
		OrgSyncManager.fireAfterCompanyChangedEvent(oldModel, newModel, action);

		// 执行同步接口实现类
		Object adapter = getSyncAdapter();
		if (adapter == null) {
			return;
		}

		// OrganizationSynchronousInterface is tested first. An adapter implementing both
		// interfaces therefore gets only synchronousCompany with the new model, never
		// afterOperationCompany.
		if (adapter instanceof OrganizationSynchronousInterface) {
			executeSyncEventEvent(adapter, newModel, null, null, null, null, action);
		} else if (adapter instanceof OrganizationSyncListener) {
			OrganizationSyncListener eventListener = (OrganizationSyncListener) adapter;
			eventListener.afterOperationCompany(oldModel, newModel, action);
		} else {
			// Any other bean type is reported and skipped; the change itself has already been
			// made.
			AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"类构造器匹配错误，必须实现OrganizationSyncListener接口");
		}
	}

	/**
	 * 部门（节点）变化操作结束后执行事件
	 * 
	 * @param oldModel 变化前的部门（节点）模型数据
	 * @param newModel 变化后的部门（节点）模型数据
	 * @param action 触发的具体操作
	 * @throws AWSException 
	 */
	public static void executeEvent(DepartmentModel oldModel, DepartmentModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return;
		}
		OrgSyncManager.fireAfterDepartmentChangedEvent(oldModel, newModel, action);

		// 执行同步接口实现类
		Object adapter = getSyncAdapter();
		if (adapter == null) {
			return;
		}

		// Same dispatch as the company case: the synchronous interface wins and receives only the
		// new department.
		if (adapter instanceof OrganizationSynchronousInterface) {
			executeSyncEventEvent(adapter, null, newModel, null, null, null, action);
		} else if (adapter instanceof OrganizationSyncListener) {
			OrganizationSyncListener eventListener = (OrganizationSyncListener) adapter;
			eventListener.afterOperationDepartment(oldModel, newModel, action);
		} else {
			AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"类构造器匹配错误，必须实现OrganizationSyncListener接口");
		}
	}

	/**
	 * 角色变化操作结束后执行事件
	 * 
	 * @param oldModel 变化前的角色模型数据
	 * @param newModel 变化后的角色模型数据
	 * @param action 触发的具体操作
	 * @throws AWSException 
	 */
	public static void executeEvent(RoleModel oldModel, RoleModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return;
		}
		OrgSyncManager.fireAfterRoleChangedEvent(oldModel, newModel, action);

		// 执行同步接口实现类
		Object adapter = getSyncAdapter();
		if (adapter == null) {
			return;
		}

		if (adapter instanceof OrganizationSynchronousInterface) {
			executeSyncEventEvent(adapter, null, null, newModel, null, null, action);
		} else if (adapter instanceof OrganizationSyncListener) {
			OrganizationSyncListener eventListener = (OrganizationSyncListener) adapter;
			eventListener.afterOperationRole(oldModel, newModel, action);
		} else {
			AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"类构造器匹配错误，必须实现OrganizationSyncListener接口");
		}
	}

	/**
	 * 用户变化操作结束后执行事件
	 * 
	 * @param oldModel 变化前的用户模型数据
	 * @param newModel 变化后的用户模型数据
	 * @param action 触发的具体操作
	 * @throws AWSException 
	 */
	public static void executeEvent(UserModel oldModel, UserModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return;
		}
		OrgSyncManager.fireAfterUserChangedEvent(oldModel, newModel, action);

		// 执行同步接口约定类
		Object adapter = getSyncAdapter();
		if (adapter == null) {
			return;
		}

		if (adapter instanceof OrganizationSynchronousInterface) {
			// Slots in executeSyncEventEvent run company, department, role, user, team, so the
			// user model goes fourth.
			executeSyncEventEvent(adapter, null, null, null, newModel, null, action);
		} else if (adapter instanceof OrganizationSyncListener) {
			OrganizationSyncListener eventListener = (OrganizationSyncListener) adapter;
			eventListener.afterOperationUser(oldModel, newModel, action);
		} else {
			AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"类构造器匹配错误，必须实现OrganizationSyncListener接口");
		}
	}

	/**
	 * 组变化操作结束后执行事件
	 * 
	 * @param oldModel 变化前的组模型数据
	 * @param newModel 变化后的组模型数据
	 * @param action 触发的具体操作
	 * @throws AWSException 
	 */
	public static void executeEvent(TeamModel oldModel, TeamModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return;
		}
		OrgSyncManager.fireAfterTeamChangedEvent(oldModel, newModel, action);

		// 执行同步接口约定类
		Object adapter = getSyncAdapter();
		if (adapter == null) {
			return;
		}

		if (adapter instanceof OrganizationSynchronousInterface) {
			// The team model takes the fifth and last slot.
			executeSyncEventEvent(adapter, null, null, null, null, newModel, action);
		} else if (adapter instanceof OrganizationSyncListener) {
			OrganizationSyncListener eventListener = (OrganizationSyncListener) adapter;
			eventListener.afterOperationTeam(oldModel, newModel, action);
		} else {
			AppsLogger.warn(SDK.getAppAPI().getAppContext("_bpm.platform"),"类构造器匹配错误，必须实现OrganizationSyncListener接口");
		}
	}

	/**
	 * 执行公司数据变动前置事件
	 * @param oldModel 旧数据
	 * @param newModel 新数据
	 * @param action 变动类型：新增、修改、删除
	 * @return true继续操作， false终止数据变动
	 * @throws AWSException
	 */
	public static boolean beforeOperationExecuteEvent(CompanyModel oldModel, CompanyModel newModel, int action) throws AWSException {
		// Outside the organization design version, true lets the change proceed without running
		// any hook.
		if (!isExecEvent()) {
			return true;
		}
		//执行接口实现类的事件
		executeBeforeOperationEvent(oldModel,null,null,null,null,action);
		// The adapter hooks above see only the old model and cannot veto by return value. The
		// decision returned here comes solely from OrgSyncManager, which sees both models.
		return OrgSyncManager.fireBeforeCompanyChangedEvent(oldModel, newModel, action);
	}

	/**
	 * 执行部门数据变动前置事件
	 * @param oldModel 旧数据
	 * @param newModel 新数据
	 * @param action 变动类型：新增、修改、删除
	 * @return true继续操作， false终止数据变动
	 * @throws AWSException
	 */
	public static boolean beforeOperationExecuteEvent(DepartmentModel oldModel, DepartmentModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return true;
		}
		//执行接口实现类的事件
		executeBeforeOperationEvent(null,oldModel,null,null,null,action);
		// As with companies, adapter hooks run first and only OrgSyncManager's answer decides.
		return OrgSyncManager.fireBeforeDepartmentChangedEvent(oldModel, newModel, action);
	}

	/**
	 * 执行角色数据变动前置事件
	 * @param oldModel 旧数据
	 * @param newModel 新数据
	 * @param action 变动类型：新增、修改、删除
	 * @return true继续操作， false终止数据变动
	 * @throws AWSException
	 */
	public static boolean beforeOperationExecuteEvent(RoleModel oldModel, RoleModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return true;
		}
		//执行接口实现类的事件
		executeBeforeOperationEvent(null,null,oldModel,null,null,action);
		return OrgSyncManager.fireBeforeRoleChangedEvent(oldModel, newModel, action);
	}

	/**
	 * 执行用户数据变动前置事件
	 * @param oldModel 旧数据
	 * @param newModel 新数据
	 * @param action 变动类型：新增、修改、删除、禁用等
	 * @return true继续操作， false终止数据变动
	 * @throws AWSException
	 */
	public static boolean beforeOperationExecuteEvent(UserModel oldModel, UserModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return true;
		}
		//执行接口实现类的事件
		executeBeforeOperationEvent(null,null,null,oldModel,null,action);
		// Example: disabling an account passes USER_DISABLE_ACCOUNT (4). The hooks see the old
		// user, and a false from OrgSyncManager tells the caller to stop the change.
		return OrgSyncManager.fireBeforeUserChangedEvent(oldModel, newModel, action);
	}

	/**
	 * 执行组数据变动前置事件
	 * @param oldModel 旧数据
	 * @param newModel 新数据
	 * @param action 变动类型：新增、修改、删除
	 * @return true继续操作， false终止数据变动
	 * @throws AWSException
	 */
	public static boolean beforeOperationExecuteEvent(TeamModel oldModel, TeamModel newModel, int action) throws AWSException {
		if (!isExecEvent()) {
			return true;
		}
		//执行接口实现类的事件
		executeBeforeOperationEvent(null,null,null,null,oldModel,action);
		// A team change is decided the same way, by OrgSyncManager after the adapter hooks.
		return OrgSyncManager.fireBeforeTeamChangedEvent(oldModel, newModel, action);
	}

	/**
	 * True unless OrgUtil reports the current DispatcherRequest context as the organization design
	 * version; every public entry point checks this first.
	 */
	private static boolean isExecEvent() {
		return !OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext());
	}
	
}
