/*
 * Keeps a process-wide registry of form UI components keyed by component id, and builds a
 * component instance for a field on request. registerPlugin resolves each plugin's implementation
 * class to a constructor taking a UIContext and stores it in a UIComponentModel. getInstance later
 * fills a context with the field model and value and invokes that constructor, and destoryPlugin
 * removes the entry. Every member is static and shares the one map.
 */
package com.evvalio.bpms.ui.base;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单组件管理器<br/>
 * 数据结构：<br/>
 * <ul>
 * <li>id：组件的标识
 * <li>title：组件的名称
 * <li>desc：组件的描述
 * <li>groupName：组件的分组
 * <li>implement：组件的实现类
 * </ul>
 * 
 */
public class FormUIManager {
	
	/**
	 * LinkedHashMap keeps registration order, which getGroupList and users of getUIList see.
	 * Re-registering an id replaces its model but keeps its original position.
	 */
	private static Map<String,UIComponentModel> _uiList = new LinkedHashMap<String,UIComponentModel>();
	
	/**
	 * 获取一个表单UI组件实现实例
	 * 
	 * @param boItemModel
	 * @param value
	 * @return
	 */
	public static UIComponent getInstance(BOItemModel boItemModel,String value){
		// Starts from a fresh context, so only the field model and value set by the overload below
		// are present.
		UIContextImpl uiContext = new UIContextImpl();
		return getInstance(boItemModel, value,uiContext);
	}
	
	/**
	 * 获取一个表单UI组件实现实例
	 * @param boItemModel
	 * @param value
	 * @param uiContext
	 * @return
	 */
	public static UIComponent getInstance(BOItemModel boItemModel,String value,UIContextImpl uiContext){
		uiContext.setBoItemModel(boItemModel);
		uiContext.setValue(value);

		// An unknown component id falls back to the "AWSUI.Text" model; if that is not registered
		// either, null is returned.
		UIComponentModel uiComponentModel = _uiList.get(boItemModel.getComponentId());
		if(uiComponentModel == null){
			uiComponentModel = _uiList.get("AWSUI.Text");
		}

		if(uiComponentModel != null){
			java.lang.reflect.Constructor cons = null;
			try {
				cons = uiComponentModel.getCons();
				// A model registered with an empty class name keeps a null constructor and yields
				// null here.
				if(cons == null){
					return null;
				}
				
				Object[] params = { uiContext };
				
				AbstractUIComponent ui = (AbstractUIComponent) cons.newInstance(params);

				ui.setContext(uiContext);
				
				return ui;
			}catch(InstantiationException ie){
				SDK.getAppAPI().err(uiComponentModel.getAppContext(),"组件类["+uiComponentModel.getImplementsClass()+"]构造实例时出错!");
			}catch(IllegalAccessException le){
				System.err.println("AWS ClassLoader>>在FormUIFactory中,定义的组件类["+uiComponentModel.getImplementsClass()+"]抛出IllegalAccessException!");
				le.printStackTrace(System.err);
			}catch(InvocationTargetException invoke){
				System.err.println("AWS ClassLoader>>在FormUIFactory中,定义的组件类[" +uiComponentModel.getImplementsClass() +"]抛出InvocationTargetException!");
				invoke.printStackTrace(System.err);
			}catch(Exception e){
				System.err.println("AWS ClassLoader>>在FormUIFactory中,定义的组件类[" +uiComponentModel.getImplementsClass() +"]抛出Exception!");
				e.printStackTrace(System.err);
			}
		}
		return null;
	}
	
	public static Map<String,UIComponentModel> getUIList(){
		// Returns the live map, not a copy, so changes made through it alter the registry.
		return _uiList;
	}
	
	/**
	 * 获取所有表单组件所在的组名称
	 * 
	 * @return 包含所有组件组名的列表
	 */
	public static List<String> getGroupList(){
		List<String> groups = new ArrayList<String>();
		// Each group comes back once, in the order its first component was registered.
		for(UIComponentModel uiComponentModel : _uiList.values()){
			if(groups.contains(uiComponentModel.getGroupName())) {
				continue;
			}
			groups.add(uiComponentModel.getGroupName());
		}
		return groups;
	}
	
	/**
	 * 根据组件唯一标识获取组件模型
	 * 
	 * @param componentId
	 * @return
	 */
	public static UIComponentModel getUIComponentModel(String componentId){
		return _uiList.get(componentId);
	}
	
	/**
	 * 注册组件
	 */
	public static boolean registerPlugin(AppContext app,FormUIPluginProfile plugin) {
		UIComponentModel uiComponentModel = new UIComponentModel();
		uiComponentModel.setAppContext(plugin.getAppContext());
		uiComponentModel.setId(plugin.getId());
		uiComponentModel.setTitle(plugin.getTitle());
		uiComponentModel.setDesc(plugin.getDesc());
		uiComponentModel.setGroupName(plugin.getGroupName());
		uiComponentModel.setImplementsClass(plugin.getClazzName());
		// The model copies the plugin profile's fields; the icon is looked up for the registering
		// app's id.
		uiComponentModel.setIcon(plugin.getIcon(app.getId()));
		uiComponentModel.setSetAltText(plugin.isSetAltText());
		uiComponentModel.setSetting(plugin.isSetting());
		uiComponentModel.setExtendCode(plugin.isSetExtendCode());
		uiComponentModel.setColumnWidth(plugin.isSetColumnWidth());
		uiComponentModel.setSupportGrid(plugin.isSupportGrid());
		uiComponentModel.setSupportMobile(plugin.isSupportMobile());
		uiComponentModel.setSetDisplayRule(plugin.isSetDisplayRule());
		uiComponentModel.setSupportRuleControl(plugin.getSupportRuleControl());
		Class[] parameterTypes = {UIContext.class};
		java.lang.reflect.Constructor cons = null;
		try {
			// The constructor is resolved through ClassReflect with the registering app. Any
			// failure logs the error and returns false without touching the registry.
			cons = ClassReflect.getConstructor(uiComponentModel.getImplementsClass(),parameterTypes, app);
		}catch(ClassNotFoundException ce){
			AppsLogger.err(plugin.getAppContext(),"UI组件加载出错["+uiComponentModel.getImplementsClass()+"]没有找到!","检查错误日志",ce);
			ce.printStackTrace(System.err);
			return false;
		}catch(NoSuchMethodException ne){
			AppsLogger.err(plugin.getAppContext(),"UI组件加载出错["+uiComponentModel.getImplementsClass()+"]构造方法不匹配!","检查错误日志",ne);
			ne.printStackTrace(System.err);
			return false;
		}catch(Exception e){
			AppsLogger.err(plugin.getAppContext(),"UI组件加载出错["+uiComponentModel.getImplementsClass()+"]","检查错误日志",e);
			e.printStackTrace(System.err);
			return false;
		}
		uiComponentModel.setCons(cons);
		// A null constructor is accepted only when no class is named, and such a model is still
		// registered.
		if(cons == null && !uiComponentModel.getImplementsClass().equals("")){
			AppsLogger.err(plugin.getAppContext(),"UI组件加载发生未知异常["+uiComponentModel.getImplementsClass()+"]");
			return false;
		}
		_uiList.put(uiComponentModel.getId(), uiComponentModel);
		return true;
	}
	/**
	 * 卸载组件
	 */
	public static boolean destoryPlugin(AppContext app,FormUIPluginProfile plugin){
		
		// Removing an id that is not present changes nothing and still returns true.
		_uiList.remove(plugin.getId());
		
		return true;
	}
}
