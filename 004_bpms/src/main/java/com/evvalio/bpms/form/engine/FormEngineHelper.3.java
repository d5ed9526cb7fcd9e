package com.evvalio.bpms.form.engine;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.core.helper.FormPrintHelper;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.AtEngineHelper;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.at.ExpressionContextImpl;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.common.currency.FormUIComponentCurrencyImpl;
import com.evvalio.bpms.ui.common.datetime.FormUIComponentDateTimeImpl;
import com.evvalio.bpms.ui.common.number.FormUIComponentNumberImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

public class FormEngineHelper {

	public List<BO> getBOQueryData(String boName,String bindId, String orderBy, int start,int limit) {
		return getBOQueryData(boName,bindId, orderBy, start,limit,"");
	}
	
	public List<BO> getBOQueryData(String boName,String bindId, String orderBy, int start,int limit,String condition) {
		List<BO> list = new ArrayList<BO>();

		BOQueryAPI query = SDK.getBOAPI().query(boName, true);
		query.bindId(bindId);

		addCondition(condition, query);

		if(UtilString.isEmpty(orderBy)) {
			query.orderByCreated().asc();
		}else {
			String[] arr = orderBy.split(",");
			for(int i=0;i<arr.length;i++ ) {
				String each = arr[i];
				String field = "";
				String order = "asc";
				
				if(each.indexOf(" ") > -1) {
					field = each.split(" ")[0];
					order = each.split(" ")[1];
				}else {
					field = each;
				}
				
				if(order.equalsIgnoreCase("desc")) {
					query.orderBy(field).desc();
				}else {
					query.orderBy(field).asc();
				}
			}
		}

		if (start == 0 && limit == 0) {
			list = query.list();
		} else {
			list = query.listPage(start, limit);
		}
		return list;
	}

	public long getBOQueryDataCount(String boName,String bindId,String condition) {

		BOQueryAPI query = SDK.getBOAPI().query(boName, false);
		query.bindId(bindId);

		addCondition(condition, query);

		return query.count();
	}
	private void addCondition(String condition, BOQueryAPI query) {
		if (StringUtil.isNotEmpty(condition.trim())) {
			JSONArray conditionJ = JSONArray.parseArray(condition);
			for (Object con : conditionJ) {
				JSONObject conJ = (JSONObject) con;
				boolean isDate = false;
			
				String fieldName = conJ.getString("F");
				String value = conJ.getString("V");
				String type = conJ.getString("T");
				if(UtilString.isEmpty(value)) {
					continue;
				}
				
				if (UtilString.isNotEmpty(type) && "date".equals(type)) {
					isDate = true;
				}
				
				String sep = ",";
				if(!value.contains(",")) {
					if(value.contains("|")) {
						sep = "\\|";
					}else if(value.contains(" ")) {
						sep = " ";
					}
				}
				String values[] = value.split(sep);
			
				if(values.length==1) {
					
					String compare = conJ.getString("C");
					if(StringUtil.isEmpty(compare)) {
						compare="=";						
					}
					
					if(compare.equals("like")) {
						value = "%"+value+"%";
					}
				
					if (isDate) {
						query.addQuery(fieldName + " " + compare + " ", UtilDate.parse(value));
					} else {
						query.addQuery(fieldName + " " + compare + " ", value);
					}
					
				}else {
					String queryv = "(";
					for(String v:values) {
						
						if(UtilString.isEmpty(v)){							
							continue;
						}
					
						String compare = conJ.getString("C");
						
						if(StringUtil.isEmpty(compare)) {							
							compare="=";
						}
						
						// 值直接拼入SQL字面量,需转义单引号
						v = v.replace("'", "''");
						
						if(compare.equals("like")) {
							v = "%"+v+"%";
						}
						
						queryv+=fieldName+" "+compare+" '"+v+"' OR ";
					}
					
					queryv = queryv.substring(0,queryv.length()-3);
					queryv+=")";
			
					query.addQuery(queryv,null);
				}
			}
		}

	}
	
	public List<String> getDisplayPolicy(FormEngineContext context,FormItemModel formItemModel,List<BOItemModel> boItemList) {

		List<String> displayPolicy = new ArrayList<>();

		for (BOItemModel itemModel : boItemList) {
			if (FormEngineHelper.getInstance().isBOItemDisplayInGrid(context.getUserContext(), context.getUserTaskModel(), formItemModel, itemModel,context)) {
				displayPolicy.add(itemModel.getName());
			}
		}

		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		if (context!=null && context.getProcessExecutionContext() != null) {
			if (context.getProcessExecutionContext().getParameter("$FORM_GRID_COLUMN_POLICY") != null) {
				Object tmp = context.getProcessExecutionContext().getParameter("$FORM_GRID_COLUMN_POLICY");
				if (tmp instanceof Map) {
					Map<String, List<String>> map = (Map<String, List<String>>) tmp;
					List<String> eventDisplayPolicy = map.get(boModel.getName());

					if (eventDisplayPolicy != null) {
						displayPolicy.clear();
						displayPolicy.addAll(eventDisplayPolicy);
					}
				}
			}
		}
		return displayPolicy;
	}

	private ExpressionContext getExpressionContext(FormItemModel fm, BO boData, BOItemModel boItemModel, UserContext userContext, ProcessInstance processInst, TaskInstance taskInst) {
		ExpressionContextImpl ec = (ExpressionContextImpl) AtEngineHelper.getInstance().processInst2Context(userContext, processInst, taskInst, null);
		ec.setBoId(boItemModel.getBoModelId());
		if (fm != null) {
			ec.setFormItemDefId(fm.getId());
		}
		return ec;
	}

	public String getFieldTitle(FormEngineContext context, BOItemModel model) {
		if(model == null) {
			return "";
		}
		BOModel boModel = BOCache.getInstance().getModel(model.getBoModelId());
		boModel.getAppId();

		String title = model.getTitle();

		if(title.indexOf("**")==0) {
			title = title.substring(2);
		}
		List<String> formPolicy = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		if(formPolicy != null) {
			int size = formPolicy.size();
			String policyKey = boModel.getName() + "-" + model.getName() + "-" + "title" + "-";
			for (int i = 0; i < size; i++) {
				String policy = formPolicy.get(i);
				if (policy.indexOf(policyKey) == 0) {
					title = policy.replaceAll(policyKey, "");
					break;
				}
			}
		}
		return I18nMetadataUtil.findValue(boModel.getAppId(), "BO_ITEM_NAME_", boModel.getName() + "_" + model.getName(), context.getUserContext().getLanguage(), title);
	}

	public Map<String, Boolean> getFormBeforeLoadSecurity(FormEngineContext context) {

		Map<String, Boolean> formBeforeLoadSecurity = null;
		if (context != null && context.getExtendParams() != null && context.getExtendParams().containsKey("$FORM_BEFORE_LOAD_SECURITY")) {
			Object tmp = context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
			if (tmp instanceof Map) {
				Map<String, Boolean> map = (Map<String, Boolean>) context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
				formBeforeLoadSecurity = map;
			}
		}
		return formBeforeLoadSecurity;
	}

	public List<String> getFormBeforeLoadSecurityList(FormEngineContext context) {

		List<String> formBeforeLoadSecurity = null;
		if (context != null && context.getExtendParams() != null && context.getExtendParams().containsKey("$FORM_BEFORE_LOAD_SECURITY")) {
			Object tmp = context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
			if (tmp instanceof List) {
				List<String> map = (List<String>) context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
				formBeforeLoadSecurity = map;
			}
		}

		if (context != null && context.getProcessExecutionContext() != null && context.getProcessExecutionContext().getParameters().containsKey("$FORM_BEFORE_LOAD_SECURITY")) {
			List<String> map = (List<String>) context.getProcessExecutionContext().getParameter("$FORM_BEFORE_LOAD_SECURITY");
			formBeforeLoadSecurity = map;
		}
		return formBeforeLoadSecurity;
	}

	public Object getFormEngineContextExtendParams(FormEngineContext context,String key) {

		if (context.getExtendParams() != null) {
			Map<String, Object> params = context.getExtendParams();
			Object o = params.get(key);
			return o;
		}

		return null;
	}

	public FormGridFilterListener getFormGridBuildEvent(FormEngineContext context,BOModel boModel, FormItemModel formItemModel) {
		TaskBehaviorContext tbContext = (TaskBehaviorContext) context.getProcessExecutionContext();
		tbContext.setParameter("$BONAME", boModel.getName());
		tbContext.setParameter("$FORMITEMMODEL", formItemModel);
		tbContext.setParameter("$FORMENGINECONTEXT", context);

		FormGridFilterListener filterAdapter = EventBus.getInstance().createFormGridFilter(tbContext, context);

		return filterAdapter;
	}

	public Map<String, Object> getFormHiddenTag(FormEngineContext context, BO boDefaultValue,boolean readonly) {
		boolean isCreate = context.getBoData() == null;

		if (context.getBoData() != null) {
			if (UtilString.isEmpty(context.getBoData().getId())) {
				isCreate = true;
			}
		}

		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		ProcessDefinition pd = null;
		if(processInst!=null) {
			pd = (ProcessDefinition)ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		}
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		UserTaskModel userTaskDefModel = context.getUserTaskModel();
		int openState = context.getOpenState();
		
		Map<String, Object> hidden = new HashMap<String, Object>();
		
		hidden.put("isSaveRequired", FormEngineHelper.getInstance().isSaveRequired(userTaskDefModel, context.getFormModel()));
		hidden.put("isCreate", isCreate);
		hidden.put("boDefName", context.getBoModel() != null ? context.getBoModel().getName() : "");
		hidden.put("boDefTitle", context.getBoModel() != null ? context.getBoModel().getTitleI18N() : "");
		hidden.put("boItemList", FormEngineHelper.getInstance().getBOItemList(context.getBoModel()));
		hidden.put("formData", "");
		hidden.put("boDefId", context.getBoModel() != null ? context.getBoModel().getId() : "");
		hidden.put("oldFormData", Html.encodeForHTMLAttribute(FormEngineHelper.getInstance().getJSONBoDataByBO(context, context.getMasterFormItemModel(), boDefaultValue).toString()));
		hidden.put("formItemDefId", context.getMasterFormItemModel() != null ? context.getMasterFormItemModel().getId() : "");
		if(userTaskDefModel != null) {
			hidden.put("userTaskDefId", context.getUserTaskModel().getId());
			hidden.put("userTaskDefName", context.getUserTaskModel().getName());
			hidden.put("commentPositionType", context.getUserTaskModel().getCommentPosition());
			int opinionOption = context.getUserTaskModel().getOpinionOption();										
			hidden.put("commentSize", context.getUserTaskModel().isSupplyComment() ? context.getUserTaskModel().getCommentModels().size() : 0);
			hidden.put("isSupplyComment", context.getUserTaskModel().isSupplyComment());
			hidden.put("opinionOptionRequired", opinionOption == 1 || opinionOption == 5 || opinionOption == 6);
			hidden.put("opinionFileRequired", opinionOption == 5);// 附件必填,现在这个选项只针对意见和附件全部必填
			hidden.put("opinionFileHidden", opinionOption == 0 || opinionOption == 1);
			hidden.put("userTaskCustomUniqueId", context.getUserTaskModel().getCustomUniqueId());
			hidden.put("printTemplateFormDefId", UserTaskDefUtil.getPrintTemplateFormDefId(userTaskDefModel));
			
			if (userTaskDefModel.getPrintFormMaxTimes() > 0) {
				int printTimes = FormPrintHelper.getInstance().getPrintTimes(context.getProcessExecutionContext().getProcessInstance().getId(), context.getTaskInstanceId());
				hidden.put("printTimes", printTimes);
			} else {
				hidden.put("printTimes", 0);
			}
			
			hidden.put("dynamicBehaviorType", userTaskDefModel.getDynamicBehaviorType());
		}

		hidden.put("securityLevel", processInst!=null?processInst.getSecurityLayer():"0");
		hidden.put("mobileCommentOpenDialog", SDK.getAppAPI().getProperty("_bpm.portal","mobileCommentOpenDialog"));
		hidden.put("isHighSecurity", HighSecurity.isON());
		hidden.put("readonly", readonly);
		hidden.put("isMainForm", true);
		hidden.put("sequential", userTaskDefModel==null?"":userTaskDefModel.getSequential());
		hidden.put("isCCTask", taskInst!=null ? UtilString.isEmpty(taskInst.getDispatchId()) && taskInst.getState()==2 : "false");
		hidden.put("claimType", taskInst!=null ? taskInst.getClaimType() : "");
		hidden.put("claimResourceId", taskInst!=null ? taskInst.getClaimResourceId() : "");
		hidden.put("circulatedType", "");
		hidden.put("fieldTableBindId", "");
		hidden.put("prevFormItemDefId", "");
		hidden.put("fieldTableBoItemNames", "");
		hidden.put("prevBoId", "");
		hidden.put("isDetail", "");
		hidden.put("detailIDs", "");
		hidden.put("processInstControlState", processInst!=null ? processInst.getControlState() : "");
		hidden.put("processInstIsEnd", processInst!=null ? processInst.isEnd() : "");
		hidden.put("taskInstControlState", taskInst!=null ? taskInst.getControlState() : "");
		
		hidden.put("lang", context.getUserContext().getLanguage());
		// 特定的环节实例是否为并行任务
		if (userTaskDefModel != null && context.getFormModel() != null && userTaskDefModel.getSequential() == 1 && ! userTaskDefModel.isClaimTask() && openState == 1) {
			long taskCount = SDK.getTaskQueryAPI().processInstId(processInst.getId()).activityDefId(userTaskDefModel.getId()).taskState(1).count();
			if (taskCount > 1) {
				hidden.put("isParallelTask", true);
			} else {
				hidden.put("isParallelTask", false);
			}
		} else {
			hidden.put("isParallelTask", false);
		}
		hidden.put("currentOpUser", context.getUserContext().getUID());
		hidden.put("currentOpUserName", context.getUserContext().getUserName());

		hidden.put("notOp", false);

		if( context.getExtendParams().containsKey("html2pdf") ){
			hidden.put("html2pdf",(String) context.getExtendParams().get("html2pdf"));
		} else {
			hidden.put("html2pdf","false");
		}

		boolean processIsSuspend = false;
		boolean processIsCancel = false;

		boolean taskIsSuspend = false;
		boolean taskIsCancel = false;

		if(processInst != null) {
			processIsSuspend = processInst.getControlState().equals("suspend");
			processIsCancel = processInst.getControlState().equals("cancel");
		}

		if(taskInst != null) {
			taskIsSuspend = taskInst.getControlState().equals("suspend");
			taskIsCancel = taskInst.getControlState().equals("cancel");
		}

		if (processIsSuspend || processIsCancel) {
			hidden.put("notOp", true);
		}

		if (taskIsSuspend || taskIsCancel) {
			hidden.put("notOp", true);
		}
		
		hidden.put("parentProcessInstId", processInst!=null ? processInst.getParentProcessInstId() : "");
		hidden.put("parentTaskInstId", taskInst!=null ? taskInst.getParentTaskInstId() : "");

		if( context.getExtendParams().containsKey("firstOpen") ) {//第一次打开标识
			hidden.put("firstOpen",context.getExtendParams().get("firstOpen"));
		}

		if(context.getExtendParams().containsKey("hiddenUIFields")){
			List<String> hiddenFields = (List<String>)context.getExtendParams().get("hiddenUIFields");
			hidden.put("hiddenUIFields",StringUtil.join(hiddenFields.toArray(),","));
		}else{
			hidden.put("hiddenUIFields","");
		}

		if (processInst != null) {
			hidden.put("processIOBD", processInst.getIOBD());
			hidden.put("processIOC", processInst.getIOC());
			hidden.put("processIOR", processInst.getIOR());
			hidden.put("processIOS", processInst.getIOS());
			hidden.put("processExt1", processInst.getExt1());
			hidden.put("processExt2", processInst.getExt2());
			hidden.put("processExt3", processInst.getExt3());
			hidden.put("processExt4", processInst.getExt4());
			hidden.put("processExt5", processInst.getExt5());
			hidden.put("processExt6", processInst.getExt6());
			hidden.put("processExt7", processInst.getExt7());
			hidden.put("processExt8", processInst.getExt8());
		}

		if (taskInst != null) {
			hidden.put("taskIOBD", taskInst.getIOBD());
			hidden.put("taskIOC", taskInst.getIOC());
			hidden.put("taskIOR", taskInst.getIOR());
			hidden.put("taskIOS", taskInst.getIOS());
			hidden.put("taskExt2", taskInst.getExt2());
			hidden.put("taskExt3", taskInst.getExt3());
			hidden.put("taskExt4", taskInst.getExt4());
			hidden.put("taskExt5", taskInst.getExt5());
			hidden.put("taskExt6", taskInst.getExt6());
			hidden.put("taskExt7", taskInst.getExt7());
			hidden.put("taskExt8", taskInst.getExt8());
		}
		Map<String, Object> extendParams = context.getExtendParams();
		if (extendParams.containsKey("extParam")) {
			String extParam = (String)extendParams.get("extParam");
			if (UtilJson.mayBeJSON(extParam)) {
				JSONObject jsonObject = JSON.parseObject(extParam);
				hidden.putAll(jsonObject);
			}
		}

		initCommonHiddenTag(hidden, context);

		return hidden;
	}
	
	private String getBOItemValueByComponent(BOItemModel boItemModel,String value,UserContext userContext,ProcessInstance processInst,TaskInstance taskInst) {
		if (boItemModel.getComponentId().equals("AWSUI.Number")) {
			value = FormUIComponentNumberImpl.getShowValue(boItemModel, value);
		} else if(boItemModel.getComponentId().equals("AWSUI.Currency")) {
			value = FormUIComponentCurrencyImpl.getShowValue(boItemModel, value, false);
		}else if(boItemModel.getComponentId().equals("AWSUI.Rating") || boItemModel.getComponentId().equals("AWSUI.Slider")) {
			if(UtilString.isEmpty(value)) {
				value = "0";
			}
		}else if(boItemModel.getComponentId().equals("AWSUI.SwitchButton")) {
			com.alibaba.fastjson.JSONObject config = UtilSerialize.parseObject(boItemModel.getComponentSetting());
			String storetype = config.getString("storeFlag");
			
			if(UtilString.isEmpty(value)) {
				if(storetype.equals("0")) {
					value="0";
				}
				else {
					value="false";
				}
			}
		}
		else if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
			
			if (DispatcherRequest.getContext() != null) {
				String ua = DispatcherRequest.getContext().getUserAgent();

				if (ua != null && ua.toLowerCase().indexOf("iphone") == -1) {
					try {
						String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, userContext, processInst, taskInst);
						Date date = UtilDate.parse(value, fmt);
						value = UtilDate.datetimeFormat(date,fmt);
					} catch (Exception e) {
					}
				}
			}
		}
		return value;
	}


}
