/*
 * Static helpers that the data-window (DW) design and runtime code calls for several jobs:
 * resolving model files under an app's repository/dw folder, turning data-source strings into SQL,
 * connections and column lookups, and choosing which task instance a user sees for a process
 * instance. It also builds HTML data-source pickers, JSON navigation trees of apps, categories and
 * views, and audit-log text for searches. The class keeps no mutable state; everything comes from
 * caches (ProcessDefCache, DWCache, BOCache, FormCache, CCCache) and SDK APIs. One string
 * convention ties several methods together: SQL bound to a CC connection is wrapped as
 * awscc{uuid,rawSQL}, and the connection, close and supply helpers all route by that wrapper.
 */
package com.evvalio.bpms.dw.design.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCException;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.ProcessACCM;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.xmetadata.XFileVersionUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.TitleModel;
import com.evvalio.bpms.dw.design.model.awsdw.UserextendbehaviorModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendButton;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.dw.exec.data.DataSourceFactory;
import com.evvalio.bpms.dw.exec.imp.cache.ImportTaskCache;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataWindowUtil {

  /**
   * Together with CC_SUFFIX this marks SQL bound to a CC connection. assemble writes the wrapper,
   * and isCCDataSource, getRawSQL and getCCUuid read it back. CC_NAME is the data-source type
   * value that asks for the wrapper.
   */
  private static final String CC_PREFIX = "awscc" + "{";
  private static final String CC_SUFFIX = "}";
  private static final String CC_NAME = "awscc";

  private static String getResourceRealPath(String appId) {
    // The folder path comes from XDaoObject for the app's repository/dw area, and every model file
    // and folder path in this class starts from it.
    return XDaoObject.getResourceRealPath(appId, "repository/dw");
  }

  /**
   * 变更修改组名
   * 
   * @param appId
   * @param oldName
   * @param newName
   */
  public static void changeGroupName(String appId, String oldName, String newName) {
    // A rename happens only when the old model file exists and no file with the target name
    // datawindow_<newName>.xml is already in the same folder, so an existing model is never
    // overwritten.
    File oldFile = getModelFile(appId, oldName);
    if (oldFile != null && oldFile.exists()) {
      File newFile = new File(oldFile.getParent(), getXMLFileName(newName) + ".xml");
      if (!newFile.exists()) {
        oldFile.renameTo(newFile);
        try {
          System.out.println("需测试：流程视图，流程组名称更新时调用！！！！！");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
  }

  /**
   * 根据文件名取得组 ID
   * 
   * @param fileName
   * @return
   */
  public static String convertProcessGroupId(String fileName) {
    // Extracts the text between the datawindow_ prefix and the .xml suffix, matched
    // case-insensitively. Example: "DataWindow_obj_abc.xml" gives index1 = 0 + 11 = 11 and index2
    // = 18, so the result is "obj_abc". When ".xml" is absent, index2 is -1 and the result is "".
    String xml = "datawindow_";
    int index1 = fileName.toLowerCase().indexOf(xml) + xml.length();
    int index2 = fileName.toLowerCase().indexOf(".xml");
    String processGroupId = "";
    if (index1 < index2) {
      processGroupId = fileName.substring(index1, index2);
    }
    return processGroupId;
  }

  public static Map<String, DataWindow> loadAllByApp(String appId) {
	    // The map is concurrent so callers may share it across threads. The loop below visits each
	    // entry of the dw folder. For names starting with obj_, it looks up the first process
	    // definition of that group in ProcessDefCache and remembers the group name.
	    Map<String, DataWindow> map = new ConcurrentHashMap<String, DataWindow>();
	    String path = getResourceRealPath(appId);
	    File[] fs = new File(path).listFiles();

	    String processGroup = "";
	    ProcessDefinition pdf = null;

	    if (fs != null && fs.length > 0) {
	      try {
	        AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
	        int success = 0;
	        int fail = 0;
	        for (File file : fs) {
	          String processGroupId = file.getName();
	          if (processGroupId.indexOf("obj_") == 0) {
	            pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(processGroupId);
	            if (pdf != null) {
	              processGroup = pdf.getProcessGroupName();
	            }
	          }
	        }
	        // The success and fail counters decide whether the success and failure lines are
	        // written to the app log and console. A zero count writes nothing.
	        if (success > 0) {
	          AppsLogger.info(app, "加载DW模型[" + success + "个]" + "[成功]");
	          ConsolePrinter.info("[" + app.getName() + "]加载DW模型[" + success + "个][成功]");
	        }
	        if (fail > 0) {
	          AppsLogger.err(app, "加载DW模型[" + fail + "个]" + "[失败]", "检查错误日志");
	        }
	      } catch (Exception e) {
	        e.printStackTrace();
	        throw new AWSDataAccessException(e);
	      }
	    }
	    return map;
	  }

  private static File getModelFile(String appId, String fileName) {
    System.out.println("此处如用到则重做，否则删除！！！！！");
    return new File("");
  }

  public static File getModelFolder(String appId, String processGroup) {
    // The folder for a process group is a direct child of the app's dw repository folder and is
    // named after the group.
    return new File(getResourceRealPath(appId), processGroup);
  }

  private static String getXMLFileName(String processGroupId) {
    return "datawindow" + "_" + processGroupId;
  }

  public static String getXMLFilePathName2(String appId, String processGroup) {
    // Example: for group obj_g the path is <dw folder>/obj_g/datawindow_obj_g.xml. getXMLFileName
    // supplies the datawindow_ prefix.
    return getModelFolder(appId, processGroup) + "/" + getXMLFileName(processGroup) + ".xml";
  }

  public static final void cloneFile(File _file) {
    // Backs up a model file next to itself with the next version number. If XFileVersionUtil
    // reports version 2 for the folder, datawindow_g.xml is copied to datawindow_g_3.xml. Any
    // failure is rethrown as AWSDataAccessException.
    try {
      File folder = _file.getParentFile();
      int version = XFileVersionUtil.getNowVesion(folder);
      File file = new File(folder, _file.getName().replace(".xml", "") + "_" + (version + 1) + ".xml");
      UtilFile.copyFile(_file, file);
    } catch (Exception e) {
      e.printStackTrace();
      throw new AWSDataAccessException(e);
    }
  }

  public static String getDataSourceType(String datasource) {
    // Classification is by case-insensitive prefix, tested in the order bo, cc, sql. For example
    // "BO:X" gives "bo", and an unrecognised prefix gives "".
    if (datasource.toLowerCase().startsWith("bo")) {
      return "bo";
    }
    if (datasource.toLowerCase().startsWith("cc")) {
      return "cc";
    }
    if (datasource.toLowerCase().startsWith("sql")) {
      return "sql";
    }
    return "";
  }

  public static String getDataSourceValue(UserContext me, String datasource) {
    String dsType = DataWindowUtil.getDataSourceType(datasource);
    String value = "";
    // When the type prefix followed by a colon is present, the prefix and colon are dropped, so
    // "bo:BO_EU_A" becomes "BO_EU_A". The remaining value is then run through the rule API's
    // @-script expansion for the user, so the returned name can depend on the session.
    if (datasource.indexOf(dsType + ":") > -1) {
      value = datasource.substring((dsType + ":").length());
    } else {
      value = datasource;
    }
    value = SDK.getRuleAPI().executeAtScript(value, me);
    return value;
  }

  /**
   * 取得DW设计窗口中的SQL
   * 
   * @param view
   * @return
   */
  public static String getDataWindowSql(UserContext me, String appId, DataView view) {
    AbstractDataGrid dg = view.getDatagrid();
    String sql = "";
    try {
      // An empty data source gives "" without calling the factory. Otherwise the factory's engine
      // builds the SQL for page 1 with no extra condition. Any exception is printed and also
      // yields "", so callers cannot tell a failure from an empty source.
      if (!"".equals(dg.getDataSource())) {
        sql = DataSourceFactory.creator(appId, dg.getDataSource()).getDataWindowSql(me, view, 1, null,
            new DataSourceEngine());
      } else {
        sql = "";
      }
    } catch (Exception e) {
      e.printStackTrace();
      sql = "";
    }
    return sql;
  }

  public static List getDataWindowColumn(UserContext me, String appId, DataView view) {
    AbstractDataGrid dg = view.getDatagrid();
    List list = null;
    try {
      // Returns null when the data-source engine cannot be created or throws, so callers must
      // check for null before iterating the list.
      list = DataSourceFactory.creator(appId, dg.getDataSource()).getColumn(me, view);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  public static IDataViewCategory getViewCategoryInstance(String implClassName) {
    IDataViewCategory vc = null;
    try {
      Constructor cons = null;
      Class[] parameterTypes = new Class[0];
      // Instantiates the view category reflectively through its public no-argument constructor.
      // Every failure, from a missing class to a throwing constructor, is printed and ends in a
      // null return.
      cons = ClassReflect.getConstructor(implClassName, parameterTypes);
      Object[] params = new Object[0];
      vc = (IDataViewCategory) cons.newInstance(params);
    } catch (SecurityException e1) {
      e1.printStackTrace();
    } catch (IllegalArgumentException e1) {
      e1.printStackTrace();
    } catch (ClassNotFoundException e1) {
      e1.printStackTrace();
    } catch (NoSuchMethodException e1) {
      e1.printStackTrace();
    } catch (InstantiationException e1) {
      e1.printStackTrace();
    } catch (IllegalAccessException e1) {
      e1.printStackTrace();
    } catch (InvocationTargetException e1) {
      e1.printStackTrace();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    return vc;
  }

  /**
   * 动态获取HashMap模型
   * 
   * @param rset
   * @return
   */
  public static HashMap getHashMapBySQL(ResultSet rset) {

    try {
      // A null result set gives an empty map rather than an exception.
      if (rset == null) {
        return new HashMap();
      }
      HashMap hp = new HashMap();
      ResultSetMetaData rsData = rset.getMetaData();
      int number = rsData.getColumnCount();
      // The array is sized number + 1 so that it can be indexed from 1, matching JDBC's 1-based
      // column numbering. Labels are upper-cased so that keys do not depend on how the database
      // reports case.
      String[] type = new String[number + 1];
      for (int i = 1; i <= number; i++) {
        type[i] = rsData.getColumnLabel(i).toUpperCase();
      }
      // Only the first row is read, and SQL NULL values are stored as "" instead of null. With
      // columns id and name and a first row (7, NULL), the map is {ID=7, NAME=""}.
      if (rset.next()) {
        hp = new HashMap();
        for (int i = 1; i <= number; i++) {
          hp.put(type[i], rset.getObject(i) != null ? rset.getObject(i) : "");
        }
      }
      return hp;
    } catch (Exception e) {
      e.printStackTrace();
      return new HashMap();
    }
  }

  public static ColumnModel getColumnObjectByColumnName(List<ColumnModel> columnList, String columnName) {
    // Two passes give an exact field match priority over a match on "_" + columnName. A list
    // holding both "_AMT" and "AMT" therefore returns "AMT" when looking up "AMT". The method
    // returns null when neither pass matches.
    for (int i = 0; i < columnList.size(); i++) {
      ColumnModel c = columnList.get(i);
      if (c.getField().equals(columnName)) {
        return c;
      }
    }
    for (int i = 0; i < columnList.size(); i++) {
      ColumnModel c = columnList.get(i);
      if (c.getField().equals("_" + columnName)) {
        return c;
      }
    }
    return null;
  }
  
  public static Column getColumnObjectByColumnName(HashMap columns, String columnName, UserContext me) {
	Column preparationc = null;
    // The map is read by Integer keys 0..size-1, so it must be filled with consecutive index keys.
    // Columns that fail SecurityAcUtil.checkAC are never returned.
    for (int i = 0; i < columns.size(); i++) {
      Column c = (Column) columns.get(i);
      if(SecurityAcUtil.checkAC(me, c)) {
    	    // Match rules are tried in this order: exact field; upper-cased alias; field with
    	    // <_x_> rewritten as (x), so "SUM<_AMT_>" matches "SUM(AMT)"; and field equal once all
    	    // spaces are removed. An underscore-prefixed field is only remembered, and is returned
    	    // only when no later column matches by a stronger rule.
    	    if (c.getField().equals(columnName) ) {
    	        return c;
    	    }else if(columnName.equals(c.getColALias().toUpperCase())) {
    	    	return c;
    	    }else if (c.getField().replaceAll("<_(.*?)_>", "($1)").equals(columnName)) {
    	    	return c;
    	    }else if (c.getField().replaceAll(" ", "").equals(columnName.replaceAll(" ", ""))) {
    	    	return c;
    	    }else if(preparationc == null && c.getField().equals("_" + columnName)) {
    	    	preparationc = c;
    	    }
      }
    }
    if(preparationc!=null) {
    	return preparationc;
    }else {
    	return null;
    }
  }

  /**
   * 指定流程实例
   * 
   * @param processInst
   * @param userContext
   * @return
   */
  public static UserTaskModel getDefaultUserTask(ProcessInstance processInst, UserContext userContext) {
    UserTaskModel defaultModel = null;
    if (processInst != null) {
      // Picks the first user task, in definition order, whose DW schema policy is empty or whose
      // @-script evaluates to "true" in any case. The script is evaluated with the process
      // instance as context. The result is null when the instance is null or no task qualifies.
      List<UserTaskModel> stepList = ProcessDefUtil.getUserTasks(processInst.getProcessDefId());
      for (int i = 0; i < stepList.size(); i++) {
        UserTaskModel model = stepList.get(i);
        if (model != null) {
          if ("".equals(model.getDwAppSchemaPolicy())) {
            defaultModel = model;
            break;
          }
          String ext = SDK.getRuleAPI().executeAtScript(model.getDwAppSchemaPolicy(), userContext,processInst, null, null);
          if (ext.toLowerCase().equals("true")) {
            defaultModel = model;
            break;
          }
        }
      }
    }

    return defaultModel;
  }

  /**
   * 指定流程定义ID
   * 
   * @param processDefId
   * @param userContext
   * @return
   */
  public static UserTaskModel getDefaultUserTask(String processDefId, UserContext userContext) {
    UserTaskModel defaultModel = null;
    // Same selection as the instance-based overload, but the policy script only gets the user
    // context, with no process instance. An empty definition id returns null.
    if (!UtilString.isEmpty(processDefId)) {
      List<UserTaskModel> stepList = ProcessDefUtil.getUserTasks(processDefId);
      for (int i = 0; i < stepList.size(); i++) {
        UserTaskModel model = stepList.get(i);
        if (model != null) {
          if ("".equals(model.getDwAppSchemaPolicy())) {
            defaultModel = model;
            break;
          }
          String ext = SDK.getRuleAPI().executeAtScript(model.getDwAppSchemaPolicy(), userContext);
          if (ext.toLowerCase().equals("true")) {
            defaultModel = model;
            break;
          }
        }
      }
    }

    return defaultModel;
  }

  /**
   * 根据实体名返回该实体对应的分类
   * 
   * @param entityName
   * @return
   */
  public static String getGroupNameByEntityName(String entityName) {
    // Searches outward from the BO entity. It takes each form bound to that BO, then every process
    // of the form's app, then each user task whose default form is that form. It returns the group
    // id of the first such task's process, re-read from ProcessDefCache. When nothing links up,
    // the result is "".
    BOModel mdm = BOCache.getInstance().getModelByEntityName(entityName);
    if (mdm != null) {
      Map<String, FormModel> formList = FormCache.getInstance().getListByBoModelId(mdm.getId());

      for (FormModel fm : formList.values()) {
        Map<String, ProcessDefinition> processList = ProcessDefCache.getInstance().getListByApp(fm.getAppId());
        Collection<ProcessDefinition> list = processList.values();
        for (ProcessDefinition processDefinition : list) {
          List<UserTaskModel> wfsList = ProcessDefUtil.getUserTasks(processDefinition.getId());
          for (int j = 0; j < wfsList.size(); j++) {
            UserTaskModel wfsm = wfsList.get(j);
            if (fm.getId().equals(ProcessDefUtil.getUserTaskDefaultFormId(wfsm.getFormSets()))) {
              if (wfsm.getProcessDefinition() != null) {
                ProcessDefinition wfm = ProcessDefCache.getInstance().getModel(wfsm.getProcessDefinition().getId());
                return wfm.getProcessGroupId();
              }
            }
          }
        }
      }
    }

    return "";
  }

  public static FormModel getDefaultFormModel(String processGroupId) {
    ProcessDefinition pdFirst = ProcessDefCache.getInstance().getFirstProcessByGroupId(processGroupId);
    // The released definition for the group's first process version is preferred, and the working
    // definition is the fallback. If neither resolves in the cache, the first process definition
    // itself is used.
    String runId = SDK.getRepositoryAPI().getProcessDefIdOfRelease(pdFirst.getVersionId());
    if (UtilString.isEmpty(runId)) {
      runId = SDK.getRepositoryAPI().getProcessDefIdOfWork(pdFirst.getVersionId());
    }
    ProcessDefinition pdRun = ProcessDefCache.getInstance().getModel(runId);
    if (pdRun != null) {
      pdFirst = pdRun;
    }
    List<UserTaskModel> utmList = pdFirst.getUserTaskList();
    FormModel fromModel = null;
    // Returns the default form of the first user task that has one, or null when no task has a
    // default form.
    for (UserTaskModel utm : utmList) {
      fromModel = ProcessDefUtil.getUserTaskDefaultFormModel(pdFirst.getId(), utm.getId());
      if (fromModel != null) {
        break;
      }
    }
    return fromModel;
  }
  
	public static List<ProcessDefinition> getProcessDefList(String appId, String processGroupId) {
		// When the app has no process definitions for the group, the app's dependencies are
		// searched in the order queryDependencies returns them. The first non-empty list wins. The
		// result can still be null or empty when no app has the group.
		List<ProcessDefinition> processDefList = ProcessDefCache.getInstance().getListOfGroupId(appId, processGroupId);
		if (processDefList == null || processDefList.size() == 0) {
			List<AppContext> appContexts = AppsAPIManager.getInstance()
					.queryDependencies(AppsAPIManager.getInstance().getAppContext(appId));
			for (AppContext app : appContexts) {
				processDefList = ProcessDefCache.getInstance().getListOfGroupId(app.getId(), processGroupId);
				if (processDefList != null && processDefList.size() > 0) {
					break;
				}
			}
		}
		return processDefList;
	}
	
	public static List<ProcessDefinition> getVersionProcessDefList(String appId, String processGroupId){
	    // Same dependency fallback as getProcessDefList, but over the version lists of the group.
	    List<ProcessDefinition> processDefList = ProcessDefCache.getInstance().getVersionListOfGroupId(appId, processGroupId);
		if (processDefList == null || processDefList.size() == 0) {
			List<AppContext> appContexts = AppsAPIManager.getInstance()
					.queryDependencies(AppsAPIManager.getInstance().getAppContext(appId));
			for (AppContext app : appContexts) {
				processDefList = ProcessDefCache.getInstance().getVersionListOfGroupId(app.getId(), processGroupId);
				if (processDefList != null && processDefList.size() > 0) {
					break;
				}
			}
		}
		return processDefList;
	}
  
   public static List<FormModel> getFormModels(String appId,String processGroupId){
	    List<FormModel> listFormModel = new ArrayList<FormModel>();
	    Map<String,Boolean> repeatMap = new HashMap<String,Boolean>();
        List<ProcessDefinition> pdList = ProcessDefCache.getInstance().getListOfGroupId(appId,processGroupId);
        
        // For each process only the first user task's forms are collected, because of the break at
        // the end of the inner loop. repeatMap drops forms already seen by id, so a form shared by
        // two processes appears once.
        for(ProcessDefinition pd : pdList) {
        	List<UserTaskModel> utmList = pd.getUserTaskList();
        	
        	// 只取第一个环节的表单
        	for(UserTaskModel utm : utmList) {
        		List<FormModel> fromModel = ProcessDefUtil.getUserTaskFormModels(pd.getId(), utm.getId());
        		for(FormModel f:fromModel) {
        			if(repeatMap.get(f.getId()) == null) {
        				repeatMap.put(f.getId(), true);
        				listFormModel.add(f);
        			}
        		}
        	    break;
        	}
        }
		// Dependencies are consulted only when the app itself gave no forms. repeatMap carries
		// over, so the same dedup-by-id rule applies across all dependency apps.
		if (listFormModel == null || listFormModel.size() == 0) {
			List<AppContext> appContexts = AppsAPIManager.getInstance()
					.queryDependencies(AppsAPIManager.getInstance().getAppContext(appId));
			for (AppContext app : appContexts) {
	            pdList = ProcessDefCache.getInstance().getListOfGroupId(app.getId(),processGroupId);
	            
	            for(ProcessDefinition pd : pdList) {
	            	List<UserTaskModel> utmList = pd.getUserTaskList();
	            	
	            	for(UserTaskModel utm : utmList) {
	            		List<FormModel> fromModel = ProcessDefUtil.getUserTaskFormModels(pd.getId(), utm.getId());
	            		for(FormModel f:fromModel) {
	            			if(repeatMap.get(f.getId()) == null) {
	            				repeatMap.put(f.getId(), true);
	            				listFormModel.add(f);
	            			}
	            		}
	            	    break;
	            	}
	            }
			}
		}
        return listFormModel;
  }

  /**
   * 获取工单默认任务实例
   * 
   * @return
   */
  public static TaskInstance getDefaultTaskInstance(String bindid, UserContext me) {

    TaskInstance taskInstance = null;
    ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(bindid);
    ProcessDefinition processDef = ProcessDefCache.getInstance().get(processInst.getProcessDefId());
    // A user may see every task when the process has access security type 0 or when the user holds
    // the VISIT permission on the definition. Otherwise only tasks targeted at the user count, and
    // history is filtered to that user below.
    boolean isVisitorNormal = processDef.getAccessSecurityType() == 0;
    if (!isVisitorNormal) {
      isVisitorNormal = AccessControlAPI.getInstance().havingPermission(me, ProcessACCM.resourceType,
          String.valueOf(processInst.getProcessDefId()), ProcessACCM.VISIT.getType());
    }
    String[] pts = null;
    // When sharding (SAD) is supported, history queries are limited to the instance's partition.
    // If no partition is found, pts stays null and no partition is given.
    if (SDK.getSADAPI().isSupportSAD()) {
      String t = SDK.getSADAPI().queryPartitionIdByProcessInstId(bindid);
      if (t != null) {
        pts = new String[] { t };
      }
    }

    List<TaskInstance> lti = new ArrayList<TaskInstance>();
    // Active tasks are loaded only for running instances, newest first. An ended instance goes
    // straight to the history branch.
    if (!processInst.isEnd()) {
      lti = SDK.getTaskAPI().query().processInstId(bindid).userTask().orderByBeginTime().desc().list();
    }

    HistoryTaskQueryAPI historyTaskQueryAPI = SDK.getHistoryTaskQueryAPI().partition(pts).processInstId(bindid).userTask();
    boolean isParallelReceiveTask = false;
    List<TaskInstance> targetT = new ArrayList<TaskInstance>();
    if (lti.size() > 0) {
      for (TaskInstance ti : lti) {
        // A task whose activity type is not userTask ends the search immediately, handing over to
        // the user task reached by its preceding path.
        if (!ti.getActivityType().equals("userTask")) {
          return SDK.getTaskAPI().findUserTaskByPrePath(ti.getId());
        }
        if (!isParallelReceiveTask) {
          UserTaskModel userTaskModel = ProcessDefUtil.getUserTaskModel(processInst.getProcessDefId(), ti.getActivityDefId());
          // For a sequential user task with more than one open task (TASKSTATE=1) on the same
          // activity, the flag is set. It is checked only until it becomes true. Once set, the
          // loop stops at the user's own task and the fallbacks after the loop are skipped.
          if (userTaskModel != null && userTaskModel.getSequential() == 1) {// 串行
            String sql = "SELECT COUNT(*) AS C FROM WFC_TASK WHERE PROCESSINSTID=:PROCESSINSTID AND TASKSTATE=1 AND ACTIVITYDEFID=:ACTIVITYDEFID";
            int taskCount = DBSql.getInt(sql, new Object[] { processInst.getId(), userTaskModel.getId() });
            if (taskCount > 1) {// 存在串行的任务，且有多个处于未结束状态
              isParallelReceiveTask = true;
            }
          }
        }
        // taskInstance is overwritten on every pass, so without an early break it ends as the
        // oldest active task. targetT keeps tasks for the user, or all tasks for a normal visitor,
        // in newest-first order.
        taskInstance = ti;
        if (ti.getTarget().equals(me.getUID()) || isVisitorNormal) {
          targetT.add(ti);
        }
        if (isParallelReceiveTask && ti.getTarget().equals(me.getUID())) {
          break;
        }
      }
      if (!isParallelReceiveTask) {
        // Fallback order when no sequential case applies: the newest task in targetT; otherwise
        // the newest history task (only the user's unless a normal visitor); otherwise the newest
        // active task.
        if (targetT.size() > 0) {
          taskInstance = targetT.get(0);
        } else {
          List<HistoryTaskInstance> ltih = null;
          if (!isVisitorNormal)
            historyTaskQueryAPI = historyTaskQueryAPI.target(me.getUID());
          ltih = historyTaskQueryAPI.orderByBeginTime().desc().list();
          if (ltih.size() > 0) {
            taskInstance = ltih.get(0);
          } else if (lti.size() > 0) {
            taskInstance = lti.get(0);
          }
        }
      }
    } else {
      // With no active tasks, the newest history task is used. Having none is a forbidden error
      // only for users who are not normal visitors.
      List<HistoryTaskInstance> ltih = null;
      if (!isVisitorNormal)
        historyTaskQueryAPI = historyTaskQueryAPI.target(me.getUID());
      ltih = historyTaskQueryAPI.orderByBeginTime().desc().list();
      if (ltih.size() > 0) {
        taskInstance = ltih.get(0);
      } else if (!isVisitorNormal) {

        throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform", "对不起您无权访问此信息"));
      }
    }

    // A running instance with no task found for the user is reported as forbidden. An ended
    // instance may still return null here when a normal visitor has no history.
    if (taskInstance == null && !processInst.isEnd()) {
      throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform", "对不起无法找到流程实例") + "[" + bindid + "]" + I18nRes.findValue("_bpm.platform", "对应的任务数据"));
    }
    return taskInstance;

  }

  /**
   * 判断当前用户是否可以访问该流程实例，无权访问时抛出异常
   * 
   * @param me
   * @param boName
   * @param bindid
   */
  public static void isDWvisitor(UserContext me, String boName, String bindid) {
    ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(bindid);
    boolean isVisitor = true;
    ProcessDefinition processDef = ProcessDefCache.getInstance().get(processInst.getProcessDefId());
    // Only processes with access security type 1 are checked. Any other type returns without a
    // check, so access is allowed.
    isVisitor = (processDef.getAccessSecurityType() == 1);
    if (isVisitor) {
      if (AccessControlAPI.getInstance().havingPermission(me, ProcessACCM.resourceType, String.valueOf(processInst.getProcessDefId()), ProcessACCM.VISIT.getType())) {
        return;
      } else { // 非发起人不允许访问
        // Without VISIT permission, only the user recorded in the BO row's CREATEUSER column may
        // view the instance. A missing row gives "", which never equals a user id, so access is
        // refused.
        String createruser = queryCreateUser(boName, bindid);
        if (!createruser.equals(me.getUID())) {
          throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform", "对不起您无权访问此信息"));
        }
      }
    }
  }

  private static String queryCreateUser(String boName, String bindid) {
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = DBSql.open();
      // The table name comes from boName and is joined into the SQL text, while bindid is a bound
      // parameter. A missing row or a NULL value gives "". The connection, statement and result
      // set are closed in finally on every path.
      ps = conn.prepareStatement("SELECT CREATEUSER FROM " + boName + " WHERE BINDID = ?");
      ps.setString(1, bindid);
      rs = ps.executeQuery();
      if (rs.next()) {
        String value = rs.getString(1);
        return value == null ? "" : value;
      }
      return "";
    } catch (SQLException e) {
      throw new AWSDataAccessException(e);
    } finally {
      DBSql.close(conn, ps, rs);
    }
  }

  public static boolean isXMLFileExist(String fileName) {
    boolean f = true;
    File file = new File(fileName);
    if (!file.exists()) {
      f = false;
    }
    return f;
  }

  public static UserExtendBehavior getUserExtendBehaviorById(HashMap uebs, String id) {
    // The map is read with Integer keys 0..size-1 and the first behavior with a matching id is
    // returned, or null when none matches.
    for (int i = 0; i < uebs.size(); i++) {
      UserExtendBehavior b = (UserExtendBehavior) uebs.get(i);
      if (b.getId().equals(id)) {
        return b;
      }
    }
    return null;
  }

  public static UserExtendButton getUserExtendButtonById(HashMap uebs, String id) {
    // Same index-key lookup as getUserExtendBehaviorById, but for extension buttons.
    for (int i = 0; i < uebs.size(); i++) {
      UserExtendButton b = (UserExtendButton) uebs.get(i);
      if (b.getId().equals(id)) {
        return b;
      }
    }
    return null;
  }

  public static String getComboxUISettingDBSource(String datasourceid, String width, String appId, String uid) {
    // A null or empty id is treated as "local", so the current data source option is the one
    // preselected.
    if (datasourceid == null || "".equals(datasourceid)) {
      datasourceid = "local";
    }
    StringBuilder sb = new StringBuilder();
    sb.append("<select  name='DBSOURCE' style='width:" + width + ";' id = 'DBSOURCE' value='" + (datasourceid == null ? "" : datasourceid) + "'>");
    sb.append("<option value='local'" + ("local".equals(datasourceid) ? " selected=true" : "") + ">" + I18nRes.findValue("_bpm.platform", "当前数据源") + "</option>");
    sb.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "CC数据源") + "'>");
    appendCC(sb, datasourceid, appId, uid);
    sb.append("</select>");
    return sb.toString();
  }

  private static void appendCC(StringBuilder sb, String datasourceid, String appId, String uid) {
    // CC options are added only when the CC service quota is on. The app and its dependencies are
    // listed, and only jdbc-type CC models visible to uid are shown. The option whose id equals
    // datasourceid is marked selected.
    if (Quota.isCCService()) {
      AppContext app = SDK.getAppAPI().getAppContext(appId);
      List<AppContext> apps = AppDependencyHelper.queryDependencies(app);
      apps.add(app);

      for (AppContext appContext : apps) {
        List<CCModel> ccModels = CCCache.getInstance().getList(appContext.getId(), "jdbc", uid);
        for (CCModel model : ccModels) {
          sb.append("<option value='" + model.getId() + "'" + (model.getId().equals(datasourceid) ? " selected=true" : "") + ">"
              + CCUtil.getName(model) + "</option>");
        }
      }

    }
  }

  public static String getTableNameBySql(String sql) {
    // Upper-cases the SQL and takes the first word after the first occurrence of the text FROM.
    // Example: "select a from t_x where b=1" gives "T_X". When nothing follows the name, the rest
    // of the string is returned.
    sql = sql.toUpperCase();

    sql = sql.substring(sql.indexOf("FROM") + 4, sql.length()).replaceAll("^ +", "");
    if (sql.indexOf(" ") > -1) {
      return sql.substring(0, sql.indexOf(" "));
    } else {
      return sql;
    }
  }

  /**
   * 获取字符串字数
   * 
   * @param s
   * @return
   */
  public static int getWordCount(String s) {
    int length = 0;
    for (int i = 0; i < s.length(); i++) {
      // Code points 0..255 count as 1 and all others as 2, so "a汉" counts 3. The loop runs per
      // char, so each half of a surrogate pair adds 2.
      int ascii = Character.codePointAt(s, i);
      if (ascii >= 0 && ascii <= 255)
        length++;
      else
        length += 2;
    }
    return length;
  }

  public static boolean hasDBImp(UserContext me, String dataSource) {
    // Checks whether the BO table has rows that are not bound to a process, that is BINDID null or
    // empty. A BO that is missing or has view type COMMON gives false, as does a data source
    // without "bo:". Any SQL failure also gives false.
    String boName = getDataSourceValue(me, dataSource);
    BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
    if (boModel == null || boModel.getViewType().equals("COMMON")) {
      return false;
    } else {
      if (dataSource.indexOf("bo:") == -1)
        return false;
      try {
        int count = DBSql.getInt("SELECT COUNT(ID) FROM " + dataSource.replace("bo:", "") + " WHERE (BINDID IS NULL OR BINDID='')", new Object[] {});
        return count > 0;
      } catch (Exception e) {
        return false;
      }
    }
  }

  public static String getTypeByDBDate(int fieldType) {
    String dataType = "TEXT";
    // Maps JDBC type codes to the three DW data types. Integer and decimal kinds become NUMBER,
    // and date, time and timestamp become DATE. Every other code, including character and binary
    // types, stays TEXT.
    switch (fieldType) {
    case Types.BIGINT:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.INTEGER:
    case Types.SMALLINT:
    case Types.FLOAT:
    case Types.DOUBLE:
      dataType = "NUMBER";
      break;
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      dataType = "DATE";
      break;
    default:
    }
    return dataType;
  }

  /**
   * 根据字节大小拆分数组
   * 
   * @param str
   * @param byteSize
   * @param strs
   * @return
   */
  public static List<String> splitByBytes(String str, int byteSize, List<String> strs) {
    if (strs == null) {
      strs = new ArrayList<String>();
    }

    // Each chunk is cut by subStringByBytes and the rest of the string is split by recursion. With
    // UTF-8, "ab汉cd" and byteSize 4 gives "ab", then "汉c", then "d". Passing null for strs starts
    // a new list, and the same list is filled by every call.
    String substr = subStringByBytes(str, byteSize);
    strs.add(substr);
    if (substr.length() < str.length()) {
      splitByBytes(str.substring(substr.length(), str.length()), byteSize, strs);
    }
    return strs;
  }

  /**
   * 定长拆分数组
   * 
   * @param str
   * @param length
   * @param strs
   * @return
   */
  public static List<String> splitByLength(String str, int length, List<String> strs) {
    if (strs == null) {
      strs = new ArrayList<String>();
    }

    // A remainder shorter than length ends the recursion and is kept only if non-empty. "abcdefg"
    // with length 3 gives abc, def, g, and "abcdef" gives abc, def with no empty tail.
    if (str.length() < length) {
      if (!"".equals(str))
        strs.add(str);
      return strs;
    }

    String substr = str.substring(0, length);
    strs.add(substr);

    splitByLength(str.substring(substr.length(), str.length()), length, strs);
    return strs;
  }

  /**
   * 根据字节大小返回字符串
   * 
   * @param str
   * @param byteSize
   * @return
   */
  public static String subStringByBytes(String str, int byteSize) {
    int s = 0;
    try {
      // s is the UTF-8 byte length of one CJK character, which is 3. Every char above 0xFF is
      // costed at that size and every other char at 1 byte.
      s = "汉".getBytes("utf-8").length;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Fast path: when even an all-wide string would stay under the budget, the whole string is
    // returned without scanning.
    if (str.length() * Math.max(s, 1) < byteSize) {
      return str;
    }
    char[] chArr = str.toCharArray();
    int lenByte = 0;
    for (int i = 0; i < chArr.length; i++) {
      if (chArr[i] > 0xFF)
        lenByte += s;
      else
        lenByte++;
      // Stops at the first char that reaches the budget. An exact hit keeps that char, and an
      // overshoot drops it. Example: "ab汉c" with byteSize 4 gives 1, 2, then 5 at 汉, so only "ab"
      // is returned.
      if (lenByte >= byteSize) {
        if (lenByte == byteSize) {
          return str.substring(0, i + 1);
        } else {
          return str.substring(0, i);
        }
      }
    }
    return str;
  }

  public static void sysoDWlink(String appId, String category, String label) {
    String str = appId + " - " + category + " - " + label + I18nRes.findValue("_bpm.platform", "出现错误") + "：";
    System.out.println(str);
  }

  public static String jsonNullDef(JSONObject jo, String key, String defValue) {
    // The fastjson getters return null for a missing key, and these overloads turn that null into
    // the caller's default, or "" in the two-argument form.
    String val = jo.getString(key);
    return val != null ? val : defValue;
  }

  public static boolean jsonNullDef(JSONObject jo, String key, boolean defValue) {
    Boolean val = jo.getBoolean(key);
    return val != null ? val : defValue;
  }

  public static String jsonNullDef(JSONObject jo, String key) {
    String val = jo.getString(key);
    return val != null ? val : "";
  }

  public static void jsonElement(JSONObject jo, String key, Object value) {
    // A non-null key stores the value. A null key removes the null key from the object instead.
    if (key != null) {
      jo.put(key, value);
    } else {
      jo.remove(key);
    }
  }

  public static Connection getConnectionByBoModel(BOModel boModel) {
    // Local BO targets use the platform pool from DBSql. Other targets open a connection through
    // the CC adapter bound to the target id.
    if (BOUtil.isLocal(boModel.getTarget())) {
      return DBSql.open();
    }
    return Adapter.DB.binding(boModel.getTarget()).open();
  }

  public static Connection getConnectionByBoName(String boName) {
    return getConnectionByBoModel(BOCache.getInstance().getModelByEntityName(boName));
  }

  public static Connection getConnectionByDWDataSource(AbstractDataGrid adg) {
    // An explicit connection id other than "local" goes to the CC adapter. Otherwise the
    // connection follows the BO named by the data source, with its "bo:" prefix removed.
    if (UtilString.isNotEmpty(adg.getDataBaseConn()) && !"local".equals(adg.getDataBaseConn())) {
      return Adapter.DB.binding(adg.getDataBaseConn()).open();
    }
    return getConnectionByBoName(adg.getDataSource().replace("bo:", ""));
  }

  public static void dbClose(Connection conn, String sql, Statement stmt, ResultSet rs) {
    // Closing must use the same side that opened the connection, so SQL wrapped for CC closes
    // through the adapter and all other SQL closes through DBSql.
    if (!isCCDataSource(sql)) {
      DBSql.close(conn, stmt, rs);
    } else {
      Adapter.DB.close(conn, stmt, rs);
    }
  }

  public static void dbClose(Connection conn, String sql) {
    dbClose(conn, sql, null, null);
  }

  public static String getSupply(String sql) {
    // Reports the database vendor of the connection the SQL will run on. The CC adapter's supply
    // is used for wrapped SQL and the server's configured provider otherwise. Binding failures are
    // rethrown unchecked.
    if (isCCDataSource(sql)) {
      String uuid = getCCUuid(sql);
      Adapter.DB db;
      try {
        db = Adapter.DB.binding(uuid);
        return db.getSupply();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    return AWSServerConf.getDatabaseProvider();
  }

  public static Connection getConnection(String sql) throws CCException {
    // Wrapped SQL opens a connection on its CC source, with any failure rethrown as CCException.
    // Plain SQL opens a DBSql connection.
    if (isCCDataSource(sql)) {
      Adapter.DB dbc = Adapter.DB.binding(getCCUuid(sql));
      Connection conn;
      try {
        conn = dbc.open();
      } catch (Exception e) {
        throw new CCException(e);
      }
      return conn;
    }

    return DBSql.open();
  }

  /**
   * 组装SQL.
   * 
   * @param dataSourceType
   * @param rawSQL
   * @param ccUUID
   */
  public static String assemble(String dataSourceType, String rawSQL, String ccUUID) {
    // Only the awscc type is wrapped. Example: assemble("awscc", "SELECT 1", "u1") gives
    // "awscc{u1,SELECT 1}", and any other type returns rawSQL unchanged.
    if (CC_NAME.equals(dataSourceType)) {
      rawSQL = CC_PREFIX + ccUUID + "," + rawSQL + CC_SUFFIX;
    }
    return rawSQL;
  }

  public static boolean isCCDataSource(String sql) {
    // Both the prefix and the closing brace must be present. Text that only starts with "awscc{"
    // counts as plain SQL.
    return sql.startsWith(CC_PREFIX) && sql.endsWith(CC_SUFFIX);
  }

  public static String getRawSQL(String assembledSQL) {
    if (isCCDataSource(assembledSQL)) {
      // The part inside the braces is split at its first comma, so the raw SQL may contain commas
      // but the uuid cannot. "awscc{u1,SELECT a,b}" gives "SELECT a,b". Unwrapped SQL is returned
      // unchanged.
      String ccSource = assembledSQL.substring(CC_PREFIX.length(), assembledSQL.length() - CC_SUFFIX.length());
      return ccSource.substring(ccSource.indexOf(",") + 1);
    } else {
      return assembledSQL;
    }
  }

  public static String getCCUuid(String assembledSQL) {
    if (isCCDataSource(assembledSQL)) {
      // Returns the text before the first comma inside the braces, "u1" for "awscc{u1,SELECT 1}".
      // SQL that is not wrapped throws a RuntimeException.
      String ccSource = assembledSQL.substring(CC_PREFIX.length(), assembledSQL.length() - CC_SUFFIX.length());
      return ccSource.substring(0, ccSource.indexOf(","));
    } else {
      throw new RuntimeException(I18nRes.findValue("_bpm.platform", "不是 数据源") + "！");
    }
  }

  private static String getSelectList(String rawSql) {
    StringBuilder sb = new StringBuilder();
    String uuid = "";
    // The hidden dataSourceType input carries awscc for wrapped SQL and awsdf otherwise. The
    // select's onchange script keeps it in step, setting awsdf when the empty option is picked.
    if (rawSql.startsWith(CC_PREFIX) && rawSql.endsWith(CC_SUFFIX)) {
      uuid = getCCUuid(rawSql);
      sb.append("<input type=hidden name=dataSourceType id = 'dataSourceType' value=\"" + CC_NAME + "\">\n");
    } else {
      sb.append("<input type=hidden name=dataSourceType id = 'dataSourceType' value=\"awsdf\">\n");
    }
    CCModel m = null;
    sb.append("<select class='awsui-select' style = 'width:240px' id = \"\" name = \"" + "ccUUID\" value = '" + uuid + "' onchange ='" + "dataSourceType.value=\"\"==this.value?\"awsdf\":\"" + CC_NAME + "\";'>");
    // A stored uuid comes first as the selected option, shown by its CC name or as unknown when
    // the cache lacks it. The empty-value current-data-source option follows.
    if (uuid != null && !"".equals(uuid)) {
      if ((m = CCCache.getInstance().getModel(uuid)) == null) {
        sb.append("<option value='" + uuid + "'>" + I18nRes.findValue("_bpm.platform", "CCDB数据源") + "[" + I18nRes.findValue("_bpm.platform", "未知") + "]</option>");
      } else {
        sb.append("<option value='" + m.getId() + "'>" + CCUtil.getName(m) + "</option>");
      }
      sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", " 当前数据源") + "</option>");
    } else {
      sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", " 当前数据源") + "</option>");
    }
    sb.append("<optgroup label=\"CC DB" + I18nRes.findValue("_bpm.platform", "数据源") + "\">");
    Map<Integer,CCModel> h = CCCache.getInstance().getListByType("jdbc");
    // The jdbc CC map is read by Integer keys 0..size-1. The already listed model is skipped so
    // that it does not appear twice.
    for (int i = 0; i < h.size(); i++) {
      CCModel cp = h.get(i);
      if ((uuid == null) || "".equals(uuid) || !cp.getId().equals(m.getId())) {
        sb.append("<option value='" + cp.getId() + "'>" + CCUtil.getName(cp) + "</option>");
      }
    }
    sb.append("</select>");

    return sb.toString();
  }

  /**
   * 复制模型对象
   * 
   * @param me
   * @param awsdw
   * @return
   */
  public static DWModel copyDWModel(UserContext me, DWModel awsdw) {
    // A null model raises AWSObjectNotFindException. If ConfigUtil cannot be built for the user
    // and model, the method returns null instead of throwing.
    if (awsdw == null) {
      throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", "未找到视图对象"));
    }

    ConfigUtil cu = null;
    try {
      cu = new ConfigUtil(me, awsdw);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    DWModel newDw = new DWModel();
    newDw.setProcessAdministrator(awsdw.getProcessAdministrator());
    newDw.setProcessGroupName(awsdw.getProcessGroupName());
    newDw.setCategoryName(awsdw.getCategoryName());

    // The title is rebuilt as a new TitleModel with label, event and extend code copied, so the
    // copy does not share a TitleModel instance with the source model.
    TitleModel titleModel = new TitleModel();
    titleModel.setLabel(awsdw.getTitle().getLabel());
    titleModel.setEvent(awsdw.getTitle().getEvent());
    titleModel.setExtendcode(awsdw.getTitle().getExtendcode());
    newDw.setTitle(titleModel);

    newDw.setDwType(awsdw.getDwType());
    newDw.setManaged(awsdw.isManaged());

    for (DataViewModel dataViewModel : awsdw.getDataView()) {
      DataViewModel dvm = new DataViewModel();
      // Each data view is copied by ConfigUtil into a fresh model. The implementation class name
      // is set afterwards, so it always matches the source view.
      cu.copyByDwViewId(dvm, dataViewModel, newDw, awsdw);
      dvm.setImplClassName(dataViewModel.getImplClassName());

      newDw.getDataView().add(dvm);
    }
    for (UserextendbehaviorModel ubm : awsdw.getUserextendbehavior()) {
      UserextendbehaviorModel newubm = new UserextendbehaviorModel();
      cu.copyUserextendbehavior(newubm, ubm);
      newDw.getUserextendbehavior().add(newubm);
    }

    return newDw;
  }

  /**
   * 根据模型ID复制一个新的模型对象
   * 
   * @param me
   * @param dwId
   * @return
   */
  public static DWModel copyDWModel(UserContext me, String dwId) {
    // A missing id leaves oldDW null, so the other overload throws AWSObjectNotFindException.
    DWModel oldDW = DWCache.getInstance().getModel(dwId);
    return copyDWModel(me, oldDW);
  }

  /**
   * 是否新版表格
   * 
   * @return
   */
  @Deprecated
  public static boolean isNewGridForDW() {
    // Returns true unless the _bpm.portal property isOldGridForDW is set to true. The default is
    // false, which means the new grid.
    return !SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isOldGridForDW", false);
  }

  public static void setSearchDataLog(UserContext me, int objType, String id, String condition, String dwTitle) {
    // Auditing happens only when high security is on and a condition was given. The condition is
    // parsed as a JSON object first and, when that fails, as a JSON array.
    if (HighSecurity.isON() && !UtilString.isEmpty(condition)) {
      JSONObject conditionObj = null;
      JSONArray conditionArray = null;
      try {
        conditionObj = JSONObject.parseObject(condition);
      } catch (Exception e) {
        conditionArray = JSONArray.parseArray(condition);
      }
      String conditionValue;
      String logInfo = "";
      if (conditionObj != null) {
        String[] searchType = new String[] { "tcond", "cond" };
        String[] typeArr = new String[] { "likeC", "xCond", "qk" };
        // Object form: under tcond and cond, the method reads the likeC, xCond and qk entries.
        // xCond is logged as a single fuzzy-search string. The others are arrays of Field,
        // FieldName, Compare and ConditionValue.
        for (String serType : searchType) {
          if (conditionObj.containsKey(serType)) {
            JSONObject condObj = conditionObj.getJSONObject(serType);
            for (String type : typeArr) {
              if (condObj.containsKey(type)) {
                if ("xCond".equals(type)) {
                  String xC = condObj.getString(type);
                  logInfo += I18nRes.findValue("_bpm.platform", "模糊查询条件") + "：" + xC + ",";
                } else {
                  JSONArray item = condObj.getJSONArray(type);
                  if (item != null) {
                    for (int m = 0; m < item.size(); m++) {
                      JSONObject thirdObj = item.getJSONObject(m);
                      String field = thirdObj.getString("Field");
                      // A field that contains OBJ_ after position 0 is cut before it, and
                      // FieldName replaces the field in the log when present. Entries with an
                      // empty condition value are not logged.
                      if (field.indexOf("OBJ_") > 0) {
                        field = field.substring(0, field.indexOf("OBJ_"));
                      }
                      String fieldName = field;
                      if (thirdObj.containsKey("FieldName")) {
                        fieldName = thirdObj.getString("FieldName");
                      }
                      conditionValue = thirdObj.getString("ConditionValue");
                      String compare = thirdObj.getString("Compare");
                      if (!UtilString.isEmpty(conditionValue)) {
                        logInfo += fieldName + " " + compare + " " + conditionValue + ",";
                      }
                    }
                  }
                }
              }
            }
          }
        }
      } else if (conditionArray != null) {
        int size = conditionArray.size();
        // Array form: each entry's fd and cv are logged with "=" as the operator.
        // [{"fd":"A","cv":"1"}] becomes "A = 1,".
        for (int i = 0; i < size; i++) {
          JSONObject jo = conditionArray.getJSONObject(i);
          String field = jo.getString("fd");
          conditionValue = jo.getString("cv");
          String compare = "=";
          logInfo += field + " " + compare + " " + conditionValue + ",";
        }
      }

      // Drops the trailing comma and puts the filter-condition label in front of the list.
      if (logInfo.length() > 0) {
        logInfo = I18nRes.findValue("_bpm.platform", "过滤条件") + "：" + logInfo.substring(0, logInfo.length() - 1);
      }
      String auditObject = I18nRes.findValue("_bpm.platform", "报表模型");
      // objType 1 audits a DW window, and any other value a report model. The model title always
      // leads the log text.
      if (objType == 1) {
        auditObject = "DW" + I18nRes.findValue("_bpm.platform", "窗口");
        logInfo = I18nRes.findValue("_bpm.platform", "DW模型名称") + "：" + dwTitle + (logInfo.length() > 0 ? "，" : "") + logInfo;
      } else {
        logInfo = I18nRes.findValue("_bpm.platform", "报表模型名称") + "：" + dwTitle + (logInfo.length() > 0 ? "，" : "") + logInfo;
      }
      SDK.getLogAPI().auditClient("client", me.getUID(), "access", auditObject, logInfo, me.getClientIP(), Level.INFO);
    }

  }

  public static JSONObject getDataParams(String dataParams) {
    JSONObject conf = null;
    if (UtilString.isNotEmpty(dataParams)) {
      // The parameters are unescaped as JavaScript before parsing. Malformed JSON is ignored and
      // gives null, the same as empty input.
      try {
        conf = JSONObject.parseObject(JavascriptEscape.unescape(dataParams));
      } catch (Exception e) {
      }
    }
    return conf;
  }

  public static JSONObject getModeConfig(String dataParams) {
    JSONObject config = getDataParams(dataParams);
    if (config == null) {
      return null;
    }
    // The dataMode object is the mobile mode configuration. isSetMobile treats its presence alone
    // as the mobile view being set up.
    return config.getJSONObject("dataMode");
  }

  public static boolean isSetMobile(DataView dv) {
    return getModeConfig(dv.getDataParams()) != null;
  }

  public static boolean isSetMobile(DataViewModel dvModel) {
    return getModeConfig(dvModel.getDataParams()) != null;
  }

  public static String buildUrl(String appId, DataViewModel dvModel) {

    // Builds a relative portal link. The group id, app id and view id are appended as-is, without
    // URL encoding.
    StringBuilder url = new StringBuilder();
    url.append("./w");
    url.append("?cmd=CLIENT_DW_PORTAL");
    url.append("&processGroupId=");
    url.append(dvModel.getProcessGroupId());
    url.append("&appId=");
    url.append(appId);
    url.append("&dwViewId=");
    url.append(dvModel.getId());
    return url.toString();
  }

  /**
   * 当前终端是否是移动版
   * 
   * @param me
   * @return
   */
  public static boolean isMobile(UserContext me) {
    return me.isMobileClient();
  }

  /**
   * 使用移动版的报表类型
   * 
   * @param dwType
   * @return
   */
  public static boolean isShowMobileForReport(int dwType) {
    // 默认显示
    return true;
  }

  /**
   * 返回指定给移动终端的动作配置
   * 
   * @param conf
   * @param platform
   * @param type
   * @return
   */
  public static JSONObject getDataListPlugin(JSONObject conf, String platform, String type) {
    // Walks conf[platform].plugin[type] and returns null as soon as any level is missing.
    if (conf != null && conf.containsKey(platform)) {
      JSONObject platjson = conf.getJSONObject(platform);
      if (platjson.containsKey("plugin")) {
        JSONObject plugin = platjson.getJSONObject("plugin");
        if (plugin.containsKey(type)) {
          return plugin.getJSONObject(type);
        }
      }
    }
    return null;
  }

  public static String getDWViewListData(UserContext me, String option) {
    if (UtilString.isEmpty(option)) {
      throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform", "参数不能为空"));
    }
    ResponseObject ro = ResponseObject.newOkResponse();
    JSONArray jsonArray = new JSONArray();
    // With an appId key, only that app and its dependencies are listed. Otherwise every installed
    // app is listed. urlHead is returned with the list so that the client can build absolute
    // links.
    JSONObject obj = JSONObject.parseObject(option);
    if (obj.containsKey("appId")) {
      jsonArray = getAppListData(me, obj.getString("appId"));
    } else {
      jsonArray = getAppListData(me);
    }
    return ro.put("list", jsonArray).put("urlHead", AWSPortalConf.getUrl()).toString();
  }

  /**
   * 获取应用列表
   * 
   * @param me
   * @return
   */
  public static JSONArray getAppListData(UserContext me) {
    return getAppListData(me, null);
  }

  public static JSONArray getAppListData(UserContext me, String appId) {
    List<AppContext> installedApps = new ArrayList<AppContext>();
    // An unknown appId leaves the list empty. Without an appId, installed apps are sorted by name
    // before the tree is built.
    if (!UtilString.isEmpty(appId)) {
      AppContext appContext = SDK.getAppAPI().getAppContext(appId);
      if (appContext != null) {
        installedApps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
      }
    } else {
      installedApps = AppsAPIManager.getInstance().getInstalledApps();
      AppsAPIManager.getInstance().sortAppByName(installedApps);
    }

    JSONArray jsonArray = new JSONArray();
    for (AppContext appContext : installedApps) {
      JSONArray categoryList = getCategoryNameByApp(me, appContext.getId());
      // Apps with no visible categories are left out, so the tree only holds branches that end in
      // at least one view.
      if (categoryList.size() == 0) {
        continue;
      }
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("img", appContext.getIcon64Url(me));
      jsonObject.put("id", appContext.getId());
      jsonObject.put("text", appContext.getName());
      jsonObject.put("categoryList", categoryList);
      jsonArray.add(jsonObject);
    }
    return jsonArray;
  }

  public static JSONArray getCategoryNameByApp(UserContext me, String appId) {
    JSONArray jsonArray = new JSONArray();// 分类
    ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
    for (String c : cs) {
      JSONArray viewList = getDataViewByAppAndCategoryName(me, appId, c);
      // Categories with no visible views are skipped. The category name is used as both id and
      // text.
      if (viewList.size() == 0) {
        continue;
      }
      JSONObject data = new JSONObject();
      data.put("id", c);
      data.put("text", c);
      data.put("viewList", viewList);
      jsonArray.add(data);
    }
    return jsonArray;
  }

  public static JSONArray getDataViewByAppAndCategoryName(UserContext me, String appId, String categoryName) {
    JSONArray jsonArray = new JSONArray();
    List<DWModel> list = DWCache.getInstance().getListByAppAndCategoryName(appId, categoryName);
    for (DWModel dw : list) {
      // Users who are neither super master nor system master see only DWs they administer.
      if (!GradeSecurityUtil.isSuperMaster(me.getUID()) && !GradeSecurityUtil.isSystemMaster(me.getUID())) {
        if (!dw.isAdministrator(me.getUID())) {
          continue;
        }
      }
      boolean dwFileExsit = true;
      String processGroupName = dw.getProcessGroupName();
      String processGroupId = dw.getProcessGroupId();

      if (dwFileExsit) {
        // The group label is the DW title, or the process group name when there is no title. Each
        // view becomes a child with its group id, view id and label, and groups with no views are
        // left out.
        String name = dw.getTitle() == null ? processGroupName : dw.getTitle().getLabel();
        JSONObject group = new JSONObject();
        JSONArray datas = new JSONArray();
        for (DataViewModel dvm : dw.getDataView()) {
          JSONObject data = new JSONObject();
          data.put("processGroupId", processGroupId);
          data.put("id", dvm.getId());
          data.put("text", dvm.getLabel());
          datas.add(data);
        }
        if (datas.size() > 0) {
          group.put("text", name);
          group.put("id", processGroupId);
          group.put("children", datas);
          group.put("dwId", dw.getId());
          jsonArray.add(group);
        }
      }
    }
    return jsonArray;
  }

  /**
   * SQLServer 无锁查询语句
   */
  public static String sqlLock() {
    // Returns the table hint WITH(NOLOCK), padded with spaces so it can be put straight after a
    // table name, on SQL Server only. On any other database it returns "", and the SQL stays
    // unchanged.
    return AWSServerConf.isSQLServer() ? "  WITH(NOLOCK)" + "  " : "";
  }

  /**
   * 判断当前报表是否处于导入中
   */
  public static boolean isDWImporting(String dwId, String dwViewId) {
    // The check runs only on SQL Server and only when both ids are given. In every other case the
    // view counts as not importing.
    if (AWSServerConf.isSQLServer() && UtilString.isNotEmpty(dwId) && UtilString.isNotEmpty(dwViewId)) {
      ImportTaskCache.getInstance().iterator();
      Iterator<JSONObject> it = ImportTaskCache.getInstance().iterator();
      while (it.hasNext()) {
        JSONObject j = it.next();
        // A view is importing when a cached import task has the same dwId and dwViewId and its
        // step is "import".
        if (dwId.equals(j.getString("dwId")) && dwViewId.equals(j.getString("dwViewId")) && "import".equals(j.getString("step"))) {
          return true;
        }
      }
    }
    return false;
  }

  // 根据 User-Agent 识别钉钉客户端
  public static boolean isDingDing() {
    String userAgent = "";
    if (DispatcherRequest.getContext() != null) {
      userAgent = DispatcherRequest.getContext().getUserAgent();
    }
    // Without a request context the user agent is "", so the result is false. The match is
    // case-sensitive.
    return userAgent != null && (userAgent.contains("alibaba") || userAgent.contains("DingTalk"));
  }

  // 根据 User-Agent 识别飞书客户端
  public static boolean isFeishu() {
    String userAgent = "";
    if (DispatcherRequest.getContext() != null) {
      userAgent = DispatcherRequest.getContext().getUserAgent();
    }
    // Same as isDingDing, but the user agent is lower-cased first, so the match ignores case.
    return userAgent != null && (userAgent.toLowerCase().contains("lark") || userAgent.toLowerCase().contains("ttwebview"));
  }
}
