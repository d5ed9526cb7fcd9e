/*
 * Keeps a static, in-memory registry of portal themes contributed by plugin apps. registerPlugin
 * resolves each theme's no-argument constructor and stores it in a PortalSkinsModel, getSkins
 * finds an entry by app id and builds a new instance on every call, and destoryPlugin drops the
 * entry. The list keeps registration order, so the first registered theme sits at index 0.
 * getLookAndFeel separately resolves a user's look-and-feel value.
 */
package com.evvalio.bpms.commons.portal.skins;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class PortalSkinsManager {
	
	/**
	 * Entries stay in registration order. getList hands out this same list object, so callers read
	 * and can change the live registry.
	 */
	private static List<PortalSkinsModel> _list=new ArrayList<PortalSkinsModel>();
	
	/**
	 * 获取样式风格（角色优先，其次公司，最后取默认配置）
	 */
	public static String getLookAndFeel(UserContext me){

		// A non-empty role value wins, then a non-empty company value, then the portal config key;
		// for example, an empty role value with a company value "blue" returns "blue".
		RoleModel roleModel = me.getRoleModel();
		if(roleModel!=null&&!UtilString.isEmpty(roleModel.getLookAndFeel())){
			return roleModel.getLookAndFeel();
		}

		CompanyModel companyModel = me.getCompanyModel();
		if(companyModel!=null&&!UtilString.isEmpty(companyModel.getLookAndFeel())){
			return companyModel.getLookAndFeel();
		}

		return AWSPortalConf.getProperty("client.default.lookandfeel");
	}
	
	public static List<PortalSkinsModel> getList(){
		return _list;
	}
	
	/**
	 * 根据一个Id查询出已注册的门户风格
	 * @param id 应用ID
	 * @return
	 */
	public static PortalSkinsModel getSkinsModel(String id){
		// Linear scan on the entry's app id; returns null when nothing matches.
		for(PortalSkinsModel skins:_list){
			if(skins.getId().equals(id)){
				return skins;
			}
		}
		return null;
	}
	
	public static PortalSkinsInterface getSkins(String id){
		PortalSkinsModel skinsModel = getSkinsModel(id);
		if(skinsModel!=null){
			try {
				// The empty argument array matches the zero-parameter constructor resolved at
				// registration. Any construction failure is printed and turned into null.
				Object[] params = new Object[]{};

				return skinsModel
						.getCons().newInstance(params);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * 注册插件中的门户风格
	 * @param appContext
	 * @param profile
	 * @return
	 */
	public static boolean registerPlugin(AppContext appContext,SkinsPluginProfile profile){
		//检查是否存在重复的门户风格ID，如果存在则出错
		for (PortalSkinsModel item : _list) {
			// Compares the new profile's id with each registered entry's id (its app context id);
			// on a match it logs the conflict and registers nothing.
			if(item.getId().equals(profile.getId())){
				AppsLogger.err(appContext, "注册门户风格["+profile.getName()+"]冲突，原因是该Id已与["+item.getAppContext().getName()+"]的appId冲突");
				return false;
			}
		}
		//加入列表
		PortalSkinsModel skins = new PortalSkinsModel(appContext, profile);
		// The empty parameter-type array requests the no-argument constructor of the profile's
		// class, looked up with the owning app's context.
		Class<?>[] classes = new Class<?>[] {};
		Constructor<PortalSkinsInterface> s_constructor = null;
		try {
			s_constructor = (Constructor<PortalSkinsInterface>) ClassReflect.getConstructor(
					profile.getClazzName(), classes, appContext);
			
		}catch(java.lang.ClassNotFoundException ce){
			AppsLogger.err(profile.getAppContext(), "实现类加载异常["+profile.getClazzName()+"]没有找到!");
			ce.printStackTrace(System.err);
			return false;
		} catch (NoSuchMethodException ne) {
			AppsLogger.err(profile.getAppContext(), "实现类加载异常["+profile.getClazzName()+"]构造方法不匹配!");
			ne.printStackTrace(System.err);
			return false;
		} catch (Exception e) {
			AppsLogger.err(profile.getAppContext(), "实现类加载异常["+profile.getClazzName()+"]");
			e.printStackTrace(System.err);
			return false;
		}
		// The model joins the list only after its constructor resolved, so a listed entry always
		// carries a constructor.
		skins.setCons(s_constructor);
		_list.add(skins);
		return true;
	}
	
	/**
	 * 销毁插件中的门户风格
	 * @param appContext
	 * @param profile
	 * @return
	 */
	public static boolean destoryPlugin(AppContext appContext,SkinsPluginProfile profile){
		// Removal matches on the app context's id, not on the profile. The method returns true
		// whether or not an entry was found.
		PortalSkinsModel skinsModel = getSkinsModel(appContext.getId());
		if(skinsModel!=null){
			//从列表中移除
			_list.remove(skinsModel);
			return true;
		}
		return true;
	}

}
