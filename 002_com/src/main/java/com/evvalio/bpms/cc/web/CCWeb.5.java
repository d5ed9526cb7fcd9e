package com.evvalio.bpms.cc.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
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
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.dom4j.Element;

public class CCWeb extends ActionWeb {
	//获取模型间http接口关系
	public JSONArray getCCHttpRelation(String ccId,String appId,String owner){
		JSONArray modelResultList=new JSONArray();
		List<AppContext> resultApps=new ArrayList<>();
		 resultApps= getReverseRequireAndDependAppsContainSelf(appId);
		 
		 //bo
		 Map<String, BOModel> boMap = new HashMap<>();
		 // Models are merged into one map keyed by id, so a model returned for two apps appears
		 // only once, with the later app's entry kept.
		 for(AppContext context:resultApps ) {
			Map<String, BOModel> eachBoMap =	BOCache.getInstance().getListByApp(context.getId());
			boMap.putAll(eachBoMap);
		 }
		List<BOModel> boModelList = new ArrayList<>();
		for (BOModel model : boMap.values()) {
			boModelList.add(model);
		}
		for (BOModel model : boModelList) {
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), owner);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(), owner);
			// Only BO models pass this access check. The owner must develop or manage the model's
			// app, and must also be a super master or an administrator of the model. Dictionaries
			// and data windows below check only isAdministrator.
			if ((isDev || isManage) && (GradeSecurityUtil.isSuperMaster(owner) || model.isAdministrator(owner))) {
				
				List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(model);
				for (BOItemModel boItemModel : boItemList) {
					String itemId = boItemModel.getName();
					String componentId = boItemModel.getComponentId();
					String componentSetting = boItemModel.getComponentSetting();

					JSONObject configJson = new JSONObject();
					// A blank setting, a quoted empty string and an empty object all count as "no
					// configuration". configJson stays empty, and the field is skipped just below.
					if (UtilString.isEmpty(componentSetting) || componentSetting.equals("\"\"") || componentSetting.equals("{}")) {

					} else {
						configJson = JSONObject.parseObject(componentSetting);
					}
					if(configJson.isEmpty()){
						continue;
					}
					String dataType="";
					String eachCcId="";
					// ComboBox, RadioGroups and CheckboxGroups follow the same rule. Only a
					// dataType of "json" is matched, and the id is read from jsonDataSource. Any
					// other dataType never produces an entry.
					if("AWSUI.ComboBox".equals(componentId)){//下拉框
						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						if(dataType.equals("json")){
							eachCcId=configJson.getString("jsonDataSource");
						}
						if(dataType.equals("json")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="列表";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							// relationDesc uses the later value of type. The "type" key of the
							// result is still set to "字段" separately.
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", "存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "列表");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if("AWSUI.RadioGroups".equals(componentId)){//单选组
						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						if(dataType.equals("json")){
							eachCcId=configJson.getString("jsonDataSource");
						}
						if(dataType.equals("json")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="单选组";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", " 存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "单选组");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if("AWSUI.CheckboxGroups".equals(componentId)){//复选框
						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						if(dataType.equals("json")){
							eachCcId=configJson.getString("jsonDataSource");
						}
						if(dataType.equals("json")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="复选组";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", " 存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "复选组");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if("AWSUI.TreeDictionary".equals(componentId)){//树形数据字典

						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						if(dataType.equals("http")){
							String dataStr=configJson.getString("data");
							JSONObject dataJson=JSONObject.parseObject(dataStr);
							eachCcId=dataJson.getString("id");
						}
						if(dataType.equals("http")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="树形数据字典";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", " 存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "树形数据字典");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}

					}

				}
			}
		}
		//dict
		for(AppContext appContext2:resultApps){
		 // The list fetched with true is reported as 字典模型. The one fetched with false, below, is
		 // reported as 参考录入. Apart from those labels, both loops use the same matching.
		 List<DictModel> dicModelList = Xml2DictUtil.getList(appContext2.getId(), true);
		 for(DictModel oldModel:dicModelList) {
			 if(!oldModel.isAdministrator(owner)) {
				 continue;
			 }
			 String eachCcId="";
			 // A dictionary backed by AWSDBData is never matched. This is checked twice: once by
			 // the data factory's simple class name, then by the text after the last dot of the
			 // data type. For example, "a.b.AWSDBData" gives "AWSDBData". With no dot, lastIndexOf
			 // returns -1, so the whole string is compared.
			 if (oldModel.getDataFactory() != null
						&& !"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName())) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					if (!"AWSDBData".equals(
							dbDataType.substring(dbDataType.lastIndexOf(".") + 1, dbDataType.length()))) {
						// For the other adapters, the referenced id is the data of the "uuid"
						// element in the adapter's properties.
						Element property = (Element) adapterData.getProperties()
								.get("uuid");
						eachCcId=String.valueOf((Object) property.getData());
					}
				}
			 if(eachCcId.equals(ccId)){
				 AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() +"】下的字典模型";
					String appName=appContext.getName();
					String dictName=oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					// Dictionary entries have no field, so type, name and desc are set to empty
					// strings.
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", " 字典模型");
					eachResult.put("modelname",dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name","");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的"  + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
			 }
		 }
		 List<DictModel> referModelList = Xml2DictUtil.getList(appContext2.getId(), false);
		 for(DictModel oldModel:referModelList) {
			 if(!oldModel.isAdministrator(owner)) {
				 continue;
			 }
			 String eachCcId="";
			 if (oldModel.getDataFactory() != null
						&& !"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName())) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					if (!"AWSDBData".equals(
							dbDataType.substring(dbDataType.lastIndexOf(".") + 1, dbDataType.length()))) {
						Element property = (Element) adapterData.getProperties()
								.get("uuid");
						eachCcId=String.valueOf((Object) property.getData());
					}
				}
			 if(eachCcId.equals(ccId)){
				 
				 AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() +"】下的参考录入";
					String appName=appContext.getName();
					String dictName=oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", "参考录入");
					eachResult.put("modelname",dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name","");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的"  + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
			 }
		 }
		 }
		 //dw
		 Map<String, DWModel> dws = new HashMap<>();
		 for (AppContext context :resultApps) {
			Map<String, DWModel> eachMaps = DWCache.getInstance().getListByApp(context.getId());
			dws.putAll(eachMaps);
			 
		 }
		 // Two passes run over the same data windows. This pass handles column show rules; the
		 // next handles searcher conditions. So every show-rule entry comes before every searcher
		 // entry in the result, while the order inside each pass follows the HashMap.
		 for (DWModel model : dws.values()) {
				if (!model.isAdministrator(owner)) {
					continue;
				}
				List<DataViewModel> dvmlist=model.getDataView();
				for(DataViewModel dv:dvmlist) {
					DataGridModel dgm=dv.getDatagrid();
					List<ColumnModel> columns=dgm.getColumn();
					for(ColumnModel column:columns) {
						// Columns without a show rule are skipped before parsing.
						if(UtilString.isEmpty(column.getShowrule())){
							continue;
						}
						JSONObject showRuleObj=JSONObject.parseObject(column.getShowrule());
						// This is a substring test, so any rule type containing "json" is matched
						// against jsonDataSource.
						if(showRuleObj.containsKey("type")&&showRuleObj.getString("type").indexOf("json")>-1) {
							String db=showRuleObj.getString("jsonDataSource");
							
							// The null check comes first, so a rule with no jsonDataSource is
							// skipped instead of failing.
							if(db!=null&&db.equals(ccId)) {
							

								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName()+"】下的数据窗口";
								String appName=appContext.getName();
								String relationname= "【"+column.getField()+"】"+column.getLabel();
								String type="显示规则";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte=model.getTitle().getLabel();
								String dvTitle=dv.getLabel();
								// The model name combines the window title and the data view
								// label. The id reported is the data view's id, not the window's.
								eachResult.put("modelname","["+tilte+"]"+dvTitle);
								eachResult.put("id", dv.getId());
								eachResult.put("type", "显示规则");
								eachResult.put("name","[列]["+column.getField()+"]"+column.getLabel() );
								eachResult.put("desc", "");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());
								String relationDesc = "";
								relationDesc += "应用【"+appName+"】下的"+modelType+
										"【"+moduleName+"】配置的"+type+"："+relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							
								
							
							}
						}
					}
					
					
				}
			}
			// The searcher pass. The administrator check is repeated because this loop is separate
			// from the one above.
			for (DWModel model : dws.values()) {
				if (!model.isAdministrator(owner)) {
					continue;
				}
				List<DataViewModel> dvmlist=model.getDataView();
				for(DataViewModel dv:dvmlist) {
					SearcherModel searcher=dv.getSearcher();
					List<LikeconditionModel> conditions=searcher.getLikecondition();
					for(LikeconditionModel condition:conditions ) {
						
						JSONObject json=JSONObject.parseObject(condition.getUiref());
						// The emptiness test comes first, and || stops at the first true operand.
						// So json is only used when uiref has text. Conditions with neither "type"
						// nor "dataType" are skipped.
						if(UtilString.isEmpty(condition.getUiref())||(!json.containsKey("type")&&!json.containsKey("dataType"))) {
							continue;
						}
						// When both keys are present, "type" wins and "dataType" is never
						// examined.
						if(json.containsKey("type")) {
							if(json.getString("type").indexOf("json")>-1) {
								String db=json.getString("jsonDataSource");
								if(db!=null&&db.equals(ccId)) {
										
									AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
									String moduleName = model.getTitle().getLabel();
									String modelType = "业务模型分类【" + model.getCategoryName()+"】下的数据窗口";
									String appName=appContext.getName();
									String relationname="UI组件类型【" + condition.getUicomponent()+"】"+"【"+ condition.getField()+"】"+condition.getLabel();
									String type="【查询器】【条件查询】";
									JSONObject eachResult = new JSONObject();
									eachResult.put("grouptype", "DW");
									eachResult.put("modeltype", "数据窗口");
									String tilte=model.getTitle().getLabel();
									String dvTitle=dv.getLabel();
									eachResult.put("modelname","["+tilte+"]"+dvTitle);
									eachResult.put("id", dv.getId());
									eachResult.put("type", "[查询器][条件查询]");
									eachResult.put("name","[列]["+condition.getField()+"]"+condition.getLabel());
									eachResult.put("desc", condition.getUicomponent());
									eachResult.put("appname", appContext.getName());
									eachResult.put("appid", appContext.getId());
									// The object is added before relationDesc is set. The entry
									// receives relationDesc only through this same reference.
									modelResultList.add(eachResult);
									String relationDesc = "";
									relationDesc += "应用【"+appName+"】下的"+modelType+
											"【"+moduleName+"】配置的"+type+"："+relationname;
									eachResult.put("relationDesc", relationDesc);
									
									
								}
							}
						}else {
							// This branch mirrors the tree dictionary rule. A dataType containing
							// "http" with a "data" key is matched through the "id" of the JSON
							// string stored in "data".
							if(json.containsKey("dataType") ) {
								if(json.getString("dataType").indexOf("http")>-1&&json.containsKey("data")) {
									String dataStr=json.getString("data");
									JSONObject dataJson=JSONObject.parseObject(dataStr);
									String db=dataJson.getString("id");
									if(db!=null&&db.equals(ccId)) {
										AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
										String moduleName = model.getTitle().getLabel();
										String modelType = "业务模型分类【" + model.getCategoryName()+"】下的数据窗口";
										String appName=appContext.getName();
										String relationname="UI组件类型【" + condition.getUicomponent()+"】"+"【"+ condition.getField()+"】"+condition.getLabel();
										String type="【查询器】【条件查询】";
										JSONObject eachResult = new JSONObject();
										eachResult.put("grouptype", "DW");
										eachResult.put("modeltype", "数据窗口");
										String tilte=model.getTitle().getLabel();
										String dvTitle=dv.getLabel();
										eachResult.put("modelname","["+tilte+"]"+dvTitle);
										eachResult.put("id", dv.getId());
										eachResult.put("type", "[查询器][条件查询]");
										eachResult.put("name","[列]["+condition.getField()+"]"+condition.getLabel());
										eachResult.put("desc", condition.getUicomponent());
										eachResult.put("appname", appContext.getName());
										eachResult.put("appid", appContext.getId());
										String relationDesc = "";
										relationDesc += "应用【"+appName+"】下的"+modelType+
												"【"+moduleName+"】配置的"+type+"："+relationname;
										eachResult.put("relationDesc", relationDesc);
										modelResultList.add(eachResult);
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
