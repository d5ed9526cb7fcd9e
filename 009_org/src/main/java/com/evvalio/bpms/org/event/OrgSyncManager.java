/*
 * Holds one organization-sync listener per application and sends organization change events to
 * them. registerPlugin builds a listener from a plugin profile's class name through getObj and
 * stores it under the application's id, and destoryPlugin drops it. Each fireBefore method asks
 * listeners whether a company, department, role, team, user or user-map change may go ahead, and
 * stops at the first refusal. Each fireAfter method notifies every listener and carries on past
 * failures. The state is static, so every caller shares it, and every dispatch works on a snapshot
 * of the listener map.
 */
package com.evvalio.bpms.org.event;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.OrgSyncPluginProfile;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.ClassReflect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrgSyncManager {
	
	/**
	 * Profiles passed to registerPlugin. Only registerPlugin and destoryPlugin touch this list;
	 * the dispatch methods read listeners instead.
	 */
	private static List<OrgSyncPluginProfile> _list = new ArrayList<OrgSyncPluginProfile>();
	
	/**
	 * Listeners keyed by application id, so an application holds at most one listener: registering
	 * a second profile for the same app replaces the first. The concurrent map lets dispatch read
	 * it while plugins are added or removed.
	 */
	private static Map<String,OrgManagerListener> listeners = new ConcurrentHashMap<String,OrgManagerListener>();

	/**
	 * Returns false when building the listener throws. The exception is printed and nothing is put
	 * in listeners, although the profile has already been added to _list by then.
	 */
	public static boolean registerPlugin(AppContext app, OrgSyncPluginProfile plugin){
		// The app context must be set first, because getObj reads it back from the profile.
		plugin.setAppContext(app);
		_list.add(plugin);
		try {
			listeners.put(app.getId(), getObj(plugin));
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}
		return true;
	}
	
	/**
	 * Removal is by application id, so it drops whatever listener that app registered, even one
	 * built from a different profile. It always returns true.
	 */
	public static boolean destoryPlugin(AppContext app, OrgSyncPluginProfile plugin){
		plugin.setAppContext(app);
		_list.remove(plugin);
		listeners.remove(app.getId());
		return true;
	}
	
	/**
	 * 组织同步数据前的监听，返回true表示继续操作，false表示停止操作
	 * @param oldModel
	 * @param newModel
	 * @param action
	 * @return
	 */
	public static boolean fireBeforeCompanyChangedEvent(CompanyModel oldModel, CompanyModel newModel , int action){
		// Copies the current listeners so that map changes during dispatch do not affect this
		// pass. The map gives no fixed order, so which listener refuses first is not tied to
		// registration order.
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			// Only an OrgListener can refuse. An OrgSyncListener is told of the change with the
			// old model alone, and its call cannot stop the operation. A listener of neither kind
			// is skipped. Exceptions from a listener are not caught here and leave this method.
			if (listener instanceof OrgListener) {
				boolean continueFire = ((OrgListener) listener).beforeCompanyChanged(oldModel, newModel, action);
				// The first false ends dispatch at once, so listeners later in the snapshot are
				// not asked. With no listeners the method returns true.
				if(continueFire == false){
					return false;
				}
			} else if (listener instanceof OrgSyncListener) {
				((OrgSyncListener) listener).beforeCompanyChanged(oldModel, action);
			}
		}
		return true;
	}
	
	/**
	 * 组织同步数据前的监听，返回true表示继续操作，false表示停止操作
	 * @param oldModel
	 * @param newModel
	 * @param action
	 * @return
	 */
	public static boolean fireBeforeDepartmentChangedEvent(DepartmentModel oldModel, DepartmentModel newModel, int action){
		// Same snapshot-and-refuse flow as the company event, applied to department changes.
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			if (listener instanceof OrgListener) {
				boolean continueFire = ((OrgListener) listener).beforeDepartmentChanged(oldModel, newModel, action);
				if(continueFire == false){
					return false;
				}
			} else if (listener instanceof OrgSyncListener) {
				((OrgSyncListener) listener).beforeDepartmentChanged(oldModel, action);
			}
		}
		return true;
	}
	
	/**
	 * 组织同步数据前的监听，返回true表示继续操作，false表示停止操作
	 * @param oldModel
	 * @param newModel
	 * @param action
	 * @return
	 */
	public static boolean fireBeforeRoleChangedEvent(RoleModel oldModel, RoleModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			if (listener instanceof OrgListener) {
				boolean continueFire = ((OrgListener) listener).beforeRoleChanged(oldModel, newModel, action);
				if(continueFire == false){
					return false;
				}
			} else if (listener instanceof OrgSyncListener) {
				((OrgSyncListener) listener).beforeRoleChanged(oldModel, action);
			}
		}
		return true;
	}
	
	/**
	 * 组织同步数据前的监听，返回true表示继续操作，false表示停止操作
	 * @param oldModel
	 * @param newModel
	 * @param action
	 * @return
	 */
	public static boolean fireBeforeTeamChangedEvent(TeamModel oldModel, TeamModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			if (listener instanceof OrgListener) {
				boolean continueFire = ((OrgListener) listener).beforeTeamChanged(oldModel, newModel, action);
				if(continueFire == false){
					return false;
				}
			} else if (listener instanceof OrgSyncListener) {
				((OrgSyncListener) listener).beforeTeamChanged(oldModel, action);
			}
		}
		return true;
	}
	
	/**
	 * 组织同步数据前的监听，返回true表示继续操作，false表示停止操作
	 * @param oldModel
	 * @param newModel
	 * @param action
	 * @return
	 */
	public static boolean fireBeforeUserChangedEvent(UserModel oldModel, UserModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			if (listener instanceof OrgListener) {
				boolean continueFire = ((OrgListener) listener).beforeUserChanged(oldModel, newModel, action);
				if(continueFire == false){
					return false;
				}
			} else if (listener instanceof OrgSyncListener) {
				((OrgSyncListener) listener).beforeUserChanged(oldModel, action);
			}
		}
		return true;
	}
	
	/**
	 * 组织同步数据前的监听，返回true表示继续操作，false表示停止操作
	 * @param oldModel
	 * @param newModel
	 * @param action
	 * @return
	 */
	public static boolean fireBeforeUserMapChangedEvent(UserMapModel oldModel, UserMapModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			// Every listener takes part here, because beforeUserMapChanged is declared on
			// OrgManagerListener with a default of true. A listener that does not override it
			// never blocks.
			boolean continueFire = listener.beforeUserMapChanged(oldModel, newModel, action);
			if(continueFire == false){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 组织同步数据后置通知
	 * @param oldModel
	 * @param newModel
	 * @param action
	 */
	public static void fireAfterUserMapChangedEvent(UserMapModel oldModel, UserMapModel newModel, int action) {
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			// Each call is wrapped, so a failing listener only prints its stack trace and the rest
			// are still notified. After events cannot cancel anything.
			try {
				listener.afterUserMapChanged(oldModel, newModel, action);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	/**
	 * 组织同步数据之后的通知
	 * @param oldModel
	 * @param newModel
	 * @param action
	 */
	public static void fireAfterCompanyChangedEvent(CompanyModel oldModel, CompanyModel newModel , int action){
		// The company, department, role, team and user after events all use this same
		// catch-and-continue loop.
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			try {
				listener.afterCompanyChanged(oldModel, newModel, action);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * 组织同步数据之后的通知
	 * @param oldModel
	 * @param newModel
	 * @param action
	 */
	public static void fireAfterDepartmentChangedEvent(DepartmentModel oldModel, DepartmentModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			try {
				listener.afterDepartmentChanged(oldModel, newModel, action);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * 组织同步数据之后的通知
	 * @param oldModel
	 * @param newModel
	 * @param action
	 */
	public static void fireAfterRoleChangedEvent(RoleModel oldModel, RoleModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			try {
				listener.afterRoleChanged(oldModel, newModel, action);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * 组织同步数据之后的通知
	 * @param oldModel
	 * @param newModel
	 * @param action
	 */
	public static void fireAfterTeamChangedEvent(TeamModel oldModel, TeamModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			try {
				listener.afterTeamChanged(oldModel, newModel, action);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * 组织同步数据之后的通知
	 * @param oldModel
	 * @param newModel
	 * @param action
	 */
	public static void fireAfterUserChangedEvent(UserModel oldModel, UserModel newModel, int action){
		List<OrgManagerListener> listenersCopy = new ArrayList<OrgManagerListener>();
		listenersCopy.addAll(listeners.values());
		for (OrgManagerListener listener : listenersCopy) {
			try {
				listener.afterUserChanged(oldModel, newModel, action);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * Passes the profile's class name, trimmed, together with null and the profile's app context
	 * to ClassReflect.getConstructor, then calls the constructor with no arguments. A null class
	 * name or any failure in lookup or construction ends in an exception, which is rethrown to
	 * registerPlugin.
	 */
	private static OrgManagerListener getObj(OrgSyncPluginProfile profile) throws Exception{
		AppContext targetApp  = profile.getAppContext();

		String serviceClassName = profile.getClazzName();

		Constructor<?> cons = null;
		try {
			cons = ClassReflect.getConstructor(serviceClassName.trim(), null, targetApp);
		} catch (Exception e) {
			throw e;
		}

		try {
			// The cast throws ClassCastException when the built object does not implement
			// OrgManagerListener.
			return (OrgManagerListener) cons.newInstance();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Base contract of OrgListener and OrgSyncListener. The five after hooks must be implemented;
	 * the two user-map hooks have defaults.
	 */
	static interface OrgManagerListener {
		
		/**
		 * Action codes passed as the action or eventCode argument: 1 add, 2 modify, 3 remove, and
		 * 4 to 7 for user account and password operations.
		 */
		public static final int ACTION_ADD = 1;
		
		public static final int ACTION_MODIFY = 2;
		
		public static final int ACTION_REMOVE = 3;
		
		public static final int ACTION_DISABLE_USER_ACCOUNT = 4;
		
		public static final int ACTION_ENABLE_USER_ACCOUNT = 5;
		
		public static final int ACTION_USER_SET_PASSWORD = 6;
		
		public static final int ACTION_USER_INIT_PASSWORD = 7;
		
		/**
		 * 组织同步之前的操作，默认返回true
		 * @param oldModel
		 * @param newModel
		 * @param action
		 * @return
		 */
		default boolean beforeUserMapChanged(UserMapModel oldModel,UserMapModel newModel, int action){
			// By default the change is allowed, so user-map refusals come only from listeners that
			// override this.
			return true;
		}
		
		/**
		 * 组织同步之后的通知操作
		 * @param oldModel
		 * @param newModel
		 * @param action
		 */
		default void afterUserMapChanged(UserMapModel oldModel,UserMapModel newModel, int action){
			
		}
		
		/**
		 * 组织同步之后的通知操作
		 * @param oldModel
		 * @param action
		 */
		public void afterCompanyChanged(CompanyModel oldModel, CompanyModel newModel, int action);
		
		/**
		 * 组织同步之后的通知操作
		 * @param oldModel
		 * @param action
		 */
		public void afterDepartmentChanged(DepartmentModel oldModel, DepartmentModel newModel, int action);
		
		/**
		 * 组织同步之后的通知操作
		 * @param oldModel
		 * @param action
		 */
		public void afterRoleChanged(RoleModel oldModel, RoleModel newModel, int action);
		
		/**
		 * 组织同步之后的通知操作
		 * @param oldModel
		 * @param action
		 */
		public void afterTeamChanged(TeamModel oldModel, TeamModel newModel, int action);
		
		/**
		 * 组织同步之后的通知操作
		 * @param oldModel
		 * @param action
		 */
		public void afterUserChanged(UserModel oldModel, UserModel newModel, int action);
	}

}
