package com.evvalio.bpms.cc.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.dictionary.core.base.AdapterData;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.ConditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.dom4j.Element;

/**
 * Web-side queries for the computing center.
 */
public class CCWeb extends ActionWeb {

	// 获取当前计算中心数据源关联的资源列表
	public JSONArray getCCJdbcRelation(String ccId, String appId, String owner) {
		JSONArray modelResultList = new JSONArray();
		List<AppContext> resultApps = getReverseRequireAndDependAppsContainSelf(appId);

		//===========================================================================获取符合条件的BO列表
		Map<String, BOModel> boMap = new HashMap<>();
		for(AppContext context : resultApps){
			//业务模型存储模型数据接入
			Map<String, BOModel> eachBoMap = BOCache.getInstance().getListByApp(context.getId());
			boMap.putAll(eachBoMap);
		}
		// Both BO passes walk this one list. Order follows the HashMap and is not fixed between
		// runs.
		List<BOModel> boModelList = new ArrayList<>();
		for (BOModel model : boMap.values()) {
			boModelList.add(model);
		}
		//=======================================================添加 存储模型接入
		for(BOModel model : boModelList){
			// A model is reported only if owner may develop or manage its app, and is also either
			// a super master or the model's administrator. The second pass repeats both checks.
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), owner);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(), owner);
			if (!isDev && !isManage) {
				continue;
			}
			if(!GradeSecurityUtil.isSuperMaster(owner) && !model.isAdministrator(owner)){
				continue;
			}
			String target = model.getTarget();
			// A BO table counts as using the data source when its target is not local and equals
			// ccId. These rows leave id, name and desc empty because they refer to the whole
			// table, not a field.
			if(!BOUtil.isLocal(model.getTarget()) && ccId.equals(target)){
				AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
				String moduleName = "【"+model.getTitle()+"】"+model.getName();
				
				String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
				String appName = appContext.getName();
				String type = "字段";
				type = "BO表";
				JSONObject eachResult = new JSONObject();
				eachResult.put("grouptype", "BO");
				eachResult.put("modeltype", modelType);
				eachResult.put("modelname", moduleName);
				eachResult.put("id", "");
				eachResult.put("type", type);
				eachResult.put("name", "");
				eachResult.put("desc", "");
				eachResult.put("appname", appName);
				eachResult.put("appid", appContext.getId());
				String relationDesc = "";
				relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
				eachResult.put("relationDesc", relationDesc);
				modelResultList.add(eachResult);
			}
		}
		for(BOModel model : boModelList){
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), owner);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(), owner);
			if (!isDev && !isManage) {
				continue;
			}
			if(!GradeSecurityUtil.isSuperMaster(owner) && !model.isAdministrator(owner)){
				continue;
			}
			//获取该BO模型关联的数据有没有当前数据源的UUID
			List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(model);
			for(BOItemModel boItemModel : boItemList){
				String name = boItemModel.getName();
				String componentId = boItemModel.getComponentId();
				String componentSetting = boItemModel.getComponentSetting();
				JSONObject configJson = new JSONObject();
				// An empty setting, a literal pair of quotes or "{}" leaves configJson empty, so
				// the field is skipped at the next check. The quoted form would parse as a string,
				// not an object, which is why it is excluded before parseObject.
				if(UtilString.isEmpty(componentSetting)||componentSetting.equals("\"\"")||componentSetting.equals("{}")){
					// 为空不进行处理
				}else{
					configJson = JSONObject.parseObject(componentSetting);
				}
				if(configJson.isEmpty()){
					continue;
				}
				//------------------------------------------------------------------------------------单行文本框dataType
				if ("AWSUI.Text".equals(componentId)) {
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = (String)configJson.getString("dataType");
					String eachCcId = "";
					// data.id is read only for the ccJDBC data type. Any other type leaves
					// eachCcId empty, and the next test also demands ccJDBC, so such a field never
					// matches.
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "单行";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						// For example, app "A", category "C", title "T", name "N", uiType "单行" and
						// field "F" give 应用【A】下的业务模型分类【C】下的存储模型【T】N中UI组件类型为【单行】的字段【F】.
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}		
				}
				//-----多行文本框
				else if ("AWSUI.Textarea".equals(componentId)) {
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = (String)configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "多行";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", "多行");
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//---------------------------------------------------下拉框
				else if("AWSUI.ComboBox".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = (String)configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "列表";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());	
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//---------------------------------------------单选组
				else if("AWSUI.RadioGroups".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = (String)configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "单选组";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());	
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//----------------------------------------------复选组
				else if("AWSUI.CheckboxGroups".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = (String)configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "复选组";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", "字段");
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//---------------------------------------------平板数据字典
				else if("AWSUI.FlatDictionary".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = (String)configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "平板数据字典";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						eachResult.put("desc", uiType);
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}						
				}
				//-----------------------------------------------树形数据字典
				else if("AWSUI.TreeDictionary".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = (String)configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "树形数据字典";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", "字段");
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}
				}
			}
		}//--------------------------数据字典
		// Dictionaries. getList with true gives dictionary models and with false gives reference
		// inputs, as the labels written for each show. Only the owner's administrator right is
		// checked here, with no app development or management check.
		for(AppContext context : resultApps){
			List<DictModel> dicModelList = Xml2DictUtil.getList(context.getId(), true);
			for (DictModel oldModel : dicModelList) {
				if (!oldModel.isAdministrator(owner)) {
					continue;
				}
				String eachCcId = "";
				// Both the data factory class name and the configured data type must differ from
				// AWSDBData before the uuid is read. Otherwise eachCcId stays empty.
				if (oldModel.getDataFactory() != null && (!"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName()))) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					// The data type is compared by its last dotted segment. For example,
					// "a.b.AWSDBData" gives "AWSDBData" because the cut starts at lastIndexOf(".")
					// + 1. A value with no dot gives -1 + 1 = 0, so the whole string is compared.
					if(!"AWSDBData".equals(dbDataType.substring(dbDataType.lastIndexOf(".")+1, dbDataType.length()))){
						// The computing-center id of an external dictionary is kept in the
						// adapter's "uuid" property. Adding "" turns a null data value into the
						// text "null".
						Element property = (Element)adapterData.getProperties().get("uuid");
						eachCcId = property.getData() + "";
					}
				}
				// A dictionary row is written when the uuid read above equals ccId.
				if (eachCcId.equals(ccId)) {
					AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() + "】下的字典模型";
					String appName = appContext.getName();
					String dictName = oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", " 字典模型");
					eachResult.put("modelname", dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name", "");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
				}
			}
			List<DictModel> referModelList = Xml2DictUtil.getList(context.getId(), false);
			for (DictModel oldModel : referModelList) {
				if (!oldModel.isAdministrator(owner)) {
					continue;
				}
				String eachCcId = "";
				if (oldModel.getDataFactory() != null && (!"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName()))) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					if(!"AWSDBData".equals(dbDataType.substring(dbDataType.lastIndexOf(".")+1, dbDataType.length()))){
						Element property = (Element)adapterData.getProperties().get("uuid");
						eachCcId = property.getData() + "";
					}
				}				
				if (eachCcId.equals(ccId)) {
					AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() + "】下的参考录入";
					String appName = appContext.getName();
					String dictName = oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", "参考录入");
					eachResult.put("modelname", dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name", "");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
				}
			}			
		}
		// ====================================================== DW页面********************************************************
		Map<String, DWModel> dws = new HashMap<>();
		for(AppContext context : resultApps){
			Map<String, DWModel> eachMaps = DWCache.getInstance().getListByApp(context.getId());
			dws.putAll(eachMaps);
		}

		// DW views. Only windows where owner is administrator are scanned, here and in the rule
		// and searcher passes below.
		for (DWModel model : dws.values()) {
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					DataGridModel dgm = dv.getDatagrid();
					// 数据窗口类型：0 流程视图，1 数据视图，2 报表视图
					if(model.getDwType() == 1 || model.getDwType() == 0){
						String dataSource = dgm.getDatasource();
						String eachCcId = "";
						// This is a case-insensitive prefix test. The cut uses the prefix length
						// on the original text, so "sql:xyz" becomes "xyz". Only the remainder is
						// checked as a computing-center source.
						if(dataSource.toUpperCase().indexOf("BO:") == 0){
							dataSource = dataSource.substring("BO:".length());
						}else if(dataSource.toUpperCase().indexOf("SQL:") == 0){
							dataSource = dataSource.substring("SQL:".length());
						}
						if(DataWindowUtil.isCCDataSource(dataSource)){
							eachCcId = DataWindowUtil.getCCUuid(dataSource);
						}
						
						String type = "数据视图";
						if(model.getDwType() == 0){
							type = "流程视图";
						}
						// The row id is the data view id, not the window id, so one window can
						// yield several rows.
						if(eachCcId.equals(ccId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = model.getTitle().getLabel();
							String modelType = "业务模型分类【" + model.getCategoryName() + "】下的【"+ type + "】类型的数据窗口";
							String appName = appContext.getName();
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "DW");
							eachResult.put("modeltype", "数据窗口");
							String tilte = model.getTitle().getLabel();
							eachResult.put("modelname", tilte);
							eachResult.put("id", dv.getId());
							eachResult.put("type", type);
							eachResult.put("name",dv.getLabel());
							eachResult.put("desc","");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if(model.getDwType() == 2){
						String type = "报表视图";
						String eachCcId = "";
						// Report types 1 to 4 each get their own label. Any other value keeps the
						// generic report view label and still goes through the report-setting
						// branch.
						if(dv.getDwReportType() == 1){
							type = "普通报表";
						}else if(dv.getDwReportType() == 2){
							type = "交叉报表";
						}else if(dv.getDwReportType() == 3){
							type = "图形报表";
						}else if(dv.getDwReportType() == 4){
							type = "链接报表";
						}
						// Only the plain report (1) and the link report (4) take their source from
						// the datagrid, the same way data and process views do.
						if(dv.getDwReportType() == 1||dv.getDwReportType() == 4){
							String dataSource = dgm.getDatasource();
							if(dataSource.toUpperCase().indexOf("BO:") == 0){
								dataSource = dataSource.substring("BO:".length());
							}else if(dataSource.toUpperCase().indexOf("SQL:") == 0){
								dataSource = dataSource.substring("SQL:".length());
							}
							if(DataWindowUtil.isCCDataSource(dataSource)){
								eachCcId = DataWindowUtil.getCCUuid(dataSource);
							}						
						}else{
							// Report types 2 and 3 do not use the datagrid source. Their id is
							// read from sourceConfig.dataSource.ccId in the report setting, which
							// is stored JavaScript-escaped and is unescaped before parsing.
							String reportSetting = dv.getReportSetting();
							JSONObject reportSettingObj = JSONObject.parseObject(JavascriptEscape.unescape(reportSetting));
							if(!UtilString.isEmpty(reportSettingObj)){
								JSONObject sourceConfigObj = reportSettingObj.getJSONObject("sourceConfig");
								if(sourceConfigObj!=null){
									JSONObject dataSource = sourceConfigObj.getJSONObject("dataSource");
									if(dataSource!=null&&dataSource.containsKey("ccId")){
										eachCcId = dataSource.getString("ccId");
									}								
								}
							}
						}
						// Report rows use the same ccId comparison as views; only the wording of
						// relationDesc differs.
						if(eachCcId.equals(ccId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = model.getTitle().getLabel();
							String modelType = "业务模型分类【" + model.getCategoryName() + "】下的【"+ type + "】类型的报表视图";
							String appName = appContext.getName();
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "DW");
							eachResult.put("modeltype", "数据窗口");
							String tilte = model.getTitle().getLabel();
							eachResult.put("modelname", tilte);
							eachResult.put("id", dv.getId());
							eachResult.put("type", type);
							eachResult.put("name",dv.getLabel());
							eachResult.put("desc","");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType +"【"+ moduleName + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}												
					}
				}
			}
		}
		//=============================================业务模型数据窗口 DW 显示规则配置
		for (DWModel model : dws.values()) {
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					DataGridModel dgm = dv.getDatagrid();
					List<ColumnModel> columns = dgm.getColumn();
					for(ColumnModel column : columns){
						if(UtilString.isEmpty(column.getShowrule())){
							continue;
						}
						JSONObject showRuleObj = JSONObject.parseObject(column.getShowrule());
						if(!showRuleObj.containsKey("type")){
							continue;
						}
						// Show rules count only when their type contains upper-case "SQL", and the
						// test is case-sensitive. The rule's dbsource must equal ccId itself.
						if(showRuleObj.getString("type").indexOf("SQL")>-1){
							String db = showRuleObj.getString("dbsource");
							if(db!=null&&db.equals(ccId)){
								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
								String appName = appContext.getName();
								// The column is shown as its field in brackets followed by its
								// label. For example, field "F" with label "L" gives 【F】L.
								String relationname = "【" + column.getField() + "】" + column.getLabel();
								String type = "显示规则";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte = model.getTitle().getLabel();
								String dvTitle = dv.getLabel();
								// modelname joins the window title in square brackets with the
								// data view label, so rows from different views of one window stay
								// distinct.
								eachResult.put("modelname", "["+tilte+"]" + dvTitle);
								eachResult.put("id", dv.getId());
								eachResult.put("type", "显示规则");
								eachResult.put("name", relationname);
								eachResult.put("desc", "");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());

								String relationDesc = "";
								relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
										+ type + "：" + relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							}
						}						
					}
				}
			}
		}
		//=============================================业务模型数据窗口 DW 修改规则配置
		for (DWModel model : dws.values()) {
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					DataGridModel dgm = dv.getDatagrid();
					List<ColumnModel> columns = dgm.getColumn();
					for(ColumnModel column : columns){
						if(UtilString.isEmpty(column.getUpshowrule())){
							continue;
						}
						JSONObject showRuleObj = JSONObject.parseObject(column.getUpshowrule());
						if(!showRuleObj.containsKey("type")){
							continue;
						}
						// Edit rules count only when their type contains lower-case "sel", and the
						// test is case-sensitive.
						if(showRuleObj.getString("type").indexOf("sel")>-1){
							String db = showRuleObj.getString("dbsource");
							if(db!=null&&db.equals(ccId)){
								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
								String appName = appContext.getName();
								String relationname = "【" + column.getField() + "】" + column.getLabel();
								String type = "修改规则";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte = model.getTitle().getLabel();
								String dvTitle = dv.getLabel();
								eachResult.put("modelname", "["+tilte+"]" + dvTitle);
								eachResult.put("id", dv.getId());
								eachResult.put("type", "修改规则");
								eachResult.put("name", "[列][" + column.getField() + "]" + column.getLabel());
								eachResult.put("desc", "");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());

								String relationDesc = "";
								relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
										+ type + "：" + relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							}
						}						
					}
				}
			}
		}
		//============================================业务模型数据窗口 DW 查询器条件查询配置
		for (DWModel model : dws.values()) {
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					SearcherModel searcher = dv.getSearcher();
					List<LikeconditionModel> conditions = searcher.getLikecondition();
					for(LikeconditionModel condition : conditions){
						JSONObject json = JSONObject.parseObject(condition.getUiref());
						if(UtilString.isEmpty(condition.getUiref())){
							continue;
						}
						// A uiref with neither key cannot reference a data source.
						if(!json.containsKey("type")&&!json.containsKey("dataType")){
							continue;
						}
						// When a uiref has both "type" and "dataType", only the "type" branch is
						// checked, because the else-if is never reached.
						if(json.containsKey("type")){
							if(json.getString("type").indexOf("SQL")>-1){
								String db = json.getString("dbsource");
								if(db!=null&&db.equals(ccId)){
									AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
									String moduleName = model.getTitle().getLabel();
									String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
									String appName = appContext.getName();
									String relationname = "UI组件类型【" + condition.getUicomponent() + "】【" + condition.getField() + "】"
										+ condition.getLabel();
									String type = "【查询器】【条件查询】";
									JSONObject eachResult = new JSONObject();
									eachResult.put("grouptype", "DW");
									eachResult.put("modeltype", "数据窗口");
									String tilte = model.getTitle().getLabel();
									String dvTitle = dv.getLabel();
									eachResult.put("modelname", "[" + tilte + "]" + dvTitle);
									eachResult.put("id", dv.getId());
									eachResult.put("type", "[查询器][条件查询]");
									eachResult.put("name", "[列][" + condition.getField() + "]" + condition.getLabel());
									eachResult.put("desc", condition.getUicomponent());
									eachResult.put("appname", appContext.getName());
									eachResult.put("appid", appContext.getId());

									String relationDesc = "";
									relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
											+ type + "：" + relationname;
									eachResult.put("relationDesc", relationDesc);
									modelResultList.add(eachResult);
								}
							}
						}else if(json.containsKey("dataType")){
							if(json.getString("dataType").indexOf("ccJDBC")>-1){
								if(json.containsKey("data")){
									// "data" is read as a string and parsed again, so it matches
									// whether the setting stores it as a nested object or as JSON
									// text.
									String dataStr = json.getString("data");
									JSONObject dataJson = JSONObject.parseObject(dataStr);
									String db = dataJson.getString("id");
									if(db!=null&&db.equals(ccId)){
										AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
										String moduleName = model.getTitle().getLabel();
										String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
										String appName = appContext.getName();
										String relationname = "UI组件类型【" + condition.getUicomponent() + "】【" + condition.getField() + "】"
											+ condition.getLabel();
										String type = "【查询器】【条件查询】";
										JSONObject eachResult = new JSONObject();
										eachResult.put("grouptype", "DW");
										eachResult.put("modeltype", "数据窗口");
										String tilte = model.getTitle().getLabel();
										String dvTitle = dv.getLabel();
										eachResult.put("modelname", "[" + tilte + "]" + dvTitle);
										eachResult.put("id", dv.getId());
										eachResult.put("type", "[查询器][条件查询]");
										eachResult.put("name", "[列][" + condition.getField() + "]" + condition.getLabel());
										eachResult.put("desc", condition.getUicomponent());
										eachResult.put("appname", appContext.getName());
										eachResult.put("appid", appContext.getId());

										String relationDesc = "";
										relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
												+ type + "：" + relationname;
										eachResult.put("relationDesc", relationDesc);
										modelResultList.add(eachResult);
									}
								}
							}
						}
					}
				}
			}
		}

		//============================================业务模型数据窗口 DW 查询器范围查询（树形SQL）配置
		for (DWModel model : dws.values()) {
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					SearcherModel searcher = dv.getSearcher();
					List<ConditionModel> conditions = searcher.getCondition();
					for(ConditionModel condition : conditions){
						if(condition.getScope().startsWith("treesql")){
							// The scope is expected as "treesql" followed by a colon and a JSON
							// array; everything after the first colon is parsed. For example,
							// "treesql:[{\"DBSOURCE\":\"x\"}]" yields the array text
							// "[{\"DBSOURCE\":\"x\"}]". Only the first element's upper-case
							// DBSOURCE key is compared with ccId.
							String sqlstr = condition.getScope().substring(condition.getScope().indexOf(":")+1,condition.getScope().length());
							JSONArray sqlArray =  JSONArray.parseArray(sqlstr);
							JSONObject json = (JSONObject)sqlArray.get(0);
							if(UtilString.isEmpty(json)){
								continue;
							}
							if(!json.containsKey("DBSOURCE")){
								continue;
							}
							String db = json.getString("DBSOURCE");
							if(db!=null&&db.equals(ccId)){
								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
								String appName = appContext.getName();
								String relationname = "【树形SQL】" + condition.getLabel();
								String type = "【查询器】【范围查询】";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte = model.getTitle().getLabel();
								String dvTitle = dv.getLabel();
								eachResult.put("modelname", "[" + tilte + "]" + dvTitle);
								eachResult.put("id", dv.getId());
								eachResult.put("type", "[查询器][范围查询]");
								eachResult.put("name", "[列][" + condition.getLabel() + "]" + condition.getLabel());
								eachResult.put("desc", "树形SQL");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());

								String relationDesc = "";
								relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
										+ type + "：" + relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							}
						}
					}
				}
			}
		}

		// =====================================================服务任务**********************************************************
		Map<String, Map<String, ProcessDefinition>> maps = ProcessDefCache.getInstance().getList();
		Map<String, String> moduleMaps = new HashMap<>();
		for (Map.Entry<String, Map<String, ProcessDefinition>> e : maps.entrySet()) {
			Map<String, ProcessDefinition> ts = e.getValue();
			if (ts != null) {
				// The entries are copied into a list first, so the loop walks a snapshot rather
				// than the cache's own entry set.
				List<Map.Entry<String, ProcessDefinition>> tl = new ArrayList<Map.Entry<String, ProcessDefinition>>(ts.entrySet());
				Iterator<Map.Entry<String, ProcessDefinition>> it = tl.iterator();
				while (it.hasNext()) {
					Map.Entry<String, ProcessDefinition> ee = it.next();
					ProcessDefinition pd = ee.getValue();
					if (pd.getProcessLevelType() == 1 || pd.isClosed()
							|| pd.getVersionStatus() == -1){
						continue;
					}
					if(pd.getEngineType() == 1){
						continue;
					}
					
					for(AppContext context : resultApps){
						String eachAppId = context.getId();
						// Only definitions whose app is one of the scanned apps are inspected; all
						// others fall through this loop without output.
						if (!pd.getAppId().equals(eachAppId)) {
							continue;
						}
						String groupId = pd.getProcessGroupId();
						List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupId(eachAppId, groupId);
						// An empty group list produces no rows.
						if(processList.size()>0){
							for(ProcessDefinition model : processList) {
								if(model.getVersionStatus() == -1) {
									continue;
								}
								List<ActivityModel> taskList = model.getTaskList();
								for(ActivityModel activityModel : taskList) {
									if((Object) activityModel instanceof ServiceTaskModel) {
										String optSetting = ((ServiceTaskModel) (Object) activityModel).getOptSetting();
										// configData must be an object inside the task's option
										// setting. Without it, or without a "CC" key, the task is
										// skipped.
										JSONObject optSettingJson = JSONObject.parseObject(optSetting).getJSONObject("configData");
										if(optSettingJson==null||!optSettingJson.containsKey("CC")){
											continue;
										}
										// The CC value may be of any JSON type; its text form is
										// compared with ccId.
										String cc = optSettingJson.get("CC").toString();
										if(cc.equals(ccId)){
											JSONObject eachResult = new JSONObject();
											eachResult.put("grouptype", "Process");
											eachResult.put("modeltype", "流程模型");
											eachResult.put("modelname", model.getCategoryName());
											eachResult.put("id", activityModel.getId());
											eachResult.put("type", "系统任务节点");
											eachResult.put("name", model.getName());
											eachResult.put("desc", activityModel.getName());
											AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
											eachResult.put("appname", appContext.getName());
											eachResult.put("appid", appContext.getId());
											modelResultList.add(eachResult);
											// The row is added to the result before relationDesc
											// is set. This put relies on the list holding this
											// same object.
											String relationDesc = "";
											relationDesc += "应用【" + appContext.getName() + "】下的业务模型分类【"
													+ model.getCategoryName() + "】下的流程组【" + model.getProcessGroupName()
													+ "】的流程【" + model.getName() + "】中配置的系统任务节点："
													+ activityModel.getName();
											eachResult.put("relationDesc", relationDesc);
										}
									}
								}
							}
						}
					}
				
				}
			}
		}
		return modelResultList;
	}

}
