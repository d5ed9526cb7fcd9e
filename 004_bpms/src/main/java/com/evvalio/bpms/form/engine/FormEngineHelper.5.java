package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.adv.xcode.FormUIComponentXcodeImpl;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

/**
 * Builds form-engine markup and JSON: the multi-form menu and tabs, recomputed field values,
 * sub-sheet lookup, UI contexts, field rendering and the toolbar.
 */
public class FormEngineHelper {

	public String getMultiFormList(UserContext uc, String processDefId,UserTaskModel userTaskModel,FormModel formModel,String processInstId,int openState) {
		
		StringBuilder multiForm = new StringBuilder();
		Map<Integer,FormSetModel> subFormList = new HashMap<Integer, FormSetModel>();
		if(userTaskModel!=null) {
			subFormList = UserTaskDefUtil.getAccessFormList(processDefId, userTaskModel.getId(), uc);
		}
		
		// Markup is built only for a user task with more than one accessible form and an openState
		// other than 6. An empty list also returns "".
		if(userTaskModel!=null && subFormList.size()!=1 && openState  != 6) {
			JSONArray multiFormArray = new JSONArray();
			if(subFormList.size()>1) {
				multiForm.append("\n\n").append(getHtmlContent("client.bpm.form.page.import.multiform.htm"));

				StringBuilder multiFormTab = new StringBuilder();
				StringBuilder multiFormTabSub = new StringBuilder();
				try {
					multiForm.append("<div id='multiFormZone' class='Noprint'>\n");
					multiForm.append("<ul id='multiFormZoneMenuBar' style='display:none;'>\n");
					if(uc.getDeviceType().equals("mobile")) {
						multiFormTab.append("<div id=\"multiFormZoneTab\" class=\"multiFormZoneTab\" style=\"display:none\">\n");
					}else {
						multiFormTab.append("<div id=\"multiFormZoneTab\" class=\"multiFormZoneTab\">\n");
					}
					multiFormTab.append("<div class=\"awsui-simple-tab\" border=\"0\" contentid=\"multiFormTabsPanel\">");
					multiFormTabSub.append("<div id=\"multiFormZoneTabSub\">");
					String preGroupName = "";
					String lastGroupName = "";
					Map<String,JSONArray> groupMap = new HashMap<>();
					int groupCount = 0;
					for (Iterator<FormSetModel> it = subFormList.values().iterator(); it.hasNext();) {
						
						FormSetModel formSetModel = it.next();
						StringBuilder css = new StringBuilder();
						JSONObject subFormObj = new JSONObject();
		
						if (null != formModel && formSetModel.getFormId().equals(formModel.getId())) {
							css.append("selected ");
							subFormObj.put("selectForm", true);// 当前子表单要打开用于被选中
					
						}else {
							subFormObj.put("selectForm", false);
						}
					
						FormModel fm = FormCache.getInstance().getModel(formSetModel.getFormId());
						if(fm != null) {
							FormItemModel mastModel = FormCache.getInstance().getMastFormItemModel(fm.getId());
							if(mastModel != null) {
								
								// On mobile, a form with no mobile template is skipped before
								// anything is added for it, so it gets no JSON entry and no group
								// change.
								if(uc.getDeviceType().equals("mobile")) {
									boolean hasTemplateFile = FormDesignUtil.hasTemplateFile(mastModel,"mobile");
									if(!hasTemplateFile) {
										
										continue;
									}
								}
								
								BOModel boModel = BOCache.getInstance().getModel(mastModel.getBoModelId());
								if(boModel != null) {
									// This counts the rows of the form's BO table bound to this
									// process instance. Any SQL failure counts as 0 and shows the
									// form as having no record.
									final String sql="SELECT COUNT(*) AS C FROM "+ boModel.getName()+" WHERE BINDID=:bindid";
									int count = 0;
									try {
										count = BOUtil.execute(boModel,new ModelCallback<Integer>() {
											@Override
											public Integer doInDBsql() throws SQLException {									
												return DBSql.getInt(sql,new Object[] { processInstId});
											}
											@Override
											public Integer doInRDSAPI(RDSAPI api) throws SQLException {
												return api.getInt(sql,new Object[] { processInstId});
											}
										});
									}catch (Exception e) {
										count = 0;  //这里有可能出现执行sql异常，如sql错误，字段被删除等情况
									}
									if(count==0) {
										css.append("icon-no-record ");
									}
									// "is-not-null" is added once if any field of the BO is
									// non-nullable.
									for(BOItemModel boItem:boModel.getBoItems()) {

										if(!boItem.isNullable()) {
											css.append("is-not-null");
											break;
										}
									}
									subFormObj.put("count", count);              		
								}
							}

							String formTitle = fm.getTitle();
							String formGroup = "";
							// The title is split at its first underscore into group and title:
							// "Finance_Budget" gives group "Finance" and title "Budget". "_Budget"
							// gives an empty group, so it renders as a top-level entry.
							if(formTitle.indexOf("_")>-1 && formTitle.length()>formTitle.indexOf("_")) {
								formGroup = formTitle.substring(0,formTitle.indexOf("_"));
								formTitle = formTitle.substring(formTitle.indexOf("_")+1);
							}else {
								
								// This reset means a group only spans forms that come one after
								// another in iteration order. If the same prefix shows up again
								// after an ungrouped form, it opens a new group with a new id.
								preGroupName = "";
							}
							subFormObj.put("formGroup", formGroup);
							subFormObj.put("formTitle", formTitle);
							// When the group name changes and the previous form was in a group,
							// that group's inner list and item are closed first.
							if(!lastGroupName.equals(formGroup) ) { //当前名字和上一次名字不等
								if(!lastGroupName.equals("")) { //不是第一次
									
									multiForm.append("</ul>\n");
									multiForm.append("</li>\n");
								}
								
							}
							lastGroupName = formGroup;						
							subFormObj.put("formId", fm.getId());
							String href = "event='click'";			
							if(formGroup.equals("")) {

								multiForm.append("<li>\n");  //有顶级菜单
								multiForm.append("<div ").append("class='").append(css).append("' ").append("formId='").append(fm.getId()).append("' ").append(href).append(">").append(formTitle).append("</div>\n");
								multiForm.append("</li>\n");
								// "active" is added only after the menu entry is written, so only
								// the tab markup carries it.
								if(css.toString().contains("selected")) {
									css.append(" active");
								}
								multiFormTab.append("<a layer='first' formtitle='"+formTitle+"'  border=\"0\" tit=\"tab1\" ").append("class='formTab ").append(css).append("' ").append("formId='").append(fm.getId()).append("' ").append(href).append(">").append(formTitle).append("</a>\n");						
							}else{
								
								if(!preGroupName.equals(formGroup)){
									
									// This counter numbers runs of a group, not distinct names. A
									// name split into two runs gets two ids, such as formGroup1
									// and formGroup3.
									groupCount++;   //新子菜单						
									multiForm.append("<li>\n");  //子菜单
									multiForm.append("<div>"+formGroup+"</div>\n");
									multiForm.append("<ul>\n");
			                        multiFormTab.append("<a  layer='first' formtitle='"+formGroup+"' groupid= \"formGroup"+groupCount+"\" border=\"0\" tit=\"tab1\">").append(formGroup).append("</a>");
			                        preGroupName = formGroup;
			                        JSONArray groupItems = new JSONArray();
			                        groupMap.put("formGroup"+groupCount,groupItems);                        			                        
								}
								
								if(groupMap.containsKey("formGroup"+groupCount)){
                        				                        	
                                  JSONArray groupArray = groupMap.get("formGroup"+groupCount);
                                  JSONObject groupItemObj = new JSONObject();
                                  groupItemObj.put("class", css);
                                  groupItemObj.put("formId", fm.getId());
                                  groupItemObj.put("formTitle", formTitle);
                                  groupItemObj.put("href", href);
                                  groupArray.add(groupItemObj);
                                  groupMap.put("formGroup"+groupCount, groupArray);                        				                        	
                                 
									
								}
								
                        		multiForm.append("<li><div style='padding-left:8px;' ").append("class='formTab ").append(css).append(" group' ").append("formId='").append(fm.getId()).append("' ").append(href).append(">").append(formTitle).append("</div></li>\n");

							}

						}
						multiFormArray.add(subFormObj);
					}
					
					//创建sub标签
					for(String key:groupMap.keySet()){
						StringBuilder multiFormGroupItem = new StringBuilder();
						multiFormGroupItem.append("<div class='formlist-show' groupid='"+key+"' style=\"z-index: 5\"><ul>");
						JSONArray groupItems = groupMap.get(key);
						if(groupItems!=null)
                        {                        	
							for(int i=0;i<groupItems.size();i++)
							{	
								multiFormGroupItem.append("<li class=\"hoverf\">");
								JSONObject item = groupItems.getJSONObject(i);
								String css = item.getString("class");
								multiFormGroupItem.append("<span layer='second' style='border-bottom: #3080D9 0px solid;' border=\"0\" ").append("class='formTab ").append(css).append("' ").append("formId='").append(item.getString("formId")).append("' ").append(item.getString("href")).append(">").append(item.getString("formTitle")).append("</span>");						
								multiFormGroupItem.append("</li>");
						    }
                        } 
						multiFormGroupItem.append("</ul></div>");						
						multiFormTabSub.append(multiFormGroupItem);
					}
					// This closes the inner list left open by the last group.
					if(!lastGroupName.equals("")) { //不是第一次
						multiForm.append("</ul>\n");
					}

					multiForm.append("</ul>\n");
					multiForm.append("</div>");
					multiFormTab.append("</div>");
					multiFormTabSub.append("</div>");
					multiFormTab.append(multiFormTabSub);
					multiFormTab.append("</div>");
				}catch (Exception e) {

					// On failure, the markup built so far is still appended and returned.
					e.printStackTrace(System.err);
				}
				multiForm.append(multiFormTab);
			}
			return multiForm.toString();

		}else {
			return multiForm.toString();

		}

	}

	protected JSONObject getMustCalcData(FormEngineContext context,BO boData,FormItemModel formItemModel,boolean isCopy) {
		
		JSONObject json = new JSONObject();
		BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		List<BOItemModel> mapList = BOCache.getInstance().getBOItemList(metaDataModel);
		for(BOItemModel boItemModel : mapList){
			String name = boItemModel.getName();
			String value = TypeUtil.convert(boItemModel, boData.get(name));
			if(boItemModel.getDefaultValue().toLowerCase().indexOf("!@")>-1) {
				
				String ruleControl = formItemModel.getRuleControl();
				if(StringUtil.isNotEmpty(ruleControl) && !"null".equals(ruleControl)) {
					
					JSONObject ruleControlObj =JSONObject.parseObject(ruleControl);
					if(ruleControlObj.containsKey("calcRule")) {
						
						JSONArray calcRuleObj = ruleControlObj.getJSONArray("calcRule");
						for(int j=0;j<calcRuleObj.size();j++){
							JSONObject calc = (JSONObject)calcRuleObj.get(j);
							String targetField = calc.getString("targetField");
							
							// A calcRule targetField is read as "TABLE.FIELD" and only the part
							// after the dot is compared, so it must contain a dot. On a match the
							// method returns at once, so this field and every field after it are
							// left out of the result.
							if(StringUtil.isNotEmpty(targetField) && name.equals(targetField.split("\\.")[1])) return json;
							
						}						
					}				
				}	
				
				// A default value containing "!@" marks a computed field. It is re-run as an @
				// script with "!@" turned into "@", so "!@date" runs as "@date".
				value = SDK.getRuleAPI().executeAtScript(boItemModel.getDefaultValue().replace("!@", "@"), context);
				json.put(name, value);  //计算型字段重新计算
				
				
			}else {
				
				boolean create = false;
				// Create mode is on when "$isCreate" is present with any non-null value. Outside
				// create mode, fields without "!@" add nothing.
				if(context.getExtendParams()!=null && context.getExtendParams().get("$isCreate")!=null) {
					
					create = true;
				}
				
				if(create) {
					if(isSequenceExp(boItemModel.getDefaultValue())) {
						json.put(name, value);
						continue;
					}				
					// An XCode field returns its value under the name, under "XCode_Val_" plus the
					// name, and its rendered markup under "XCode_Html_" plus the name.
					if("AWSUI.XCode".equals(boItemModel.getComponentId())) {
						json.put(name, value);
						json.put("XCode_Val_"+name, value);				
						UIContextImpl uiContext = getInstance()
								.getUIContext(context,context.getMasterFormItemModel(),boItemModel,boData!=null?boData.getId():"",value,"");
						FormUIComponentXcodeImpl ui =  (FormUIComponentXcodeImpl) FormUIManager.getInstance(boItemModel, value, uiContext);
						json.put("XCode_Html_"+name, ui.getXCodeHtml(uiContext));
					}
				}			
			
			}
			
		}	
		return json;
	}
	public  FormItemModel getRefSheet(BOItemModel boItemModel,List<FormItemModel> subSheetList){
		FormItemModel iModel = null;
		// The prefix match ignores case and the index is 1-based, so "subreport2" picks
		// subSheetList.get(1) and "memo:3" picks get(2). A non-numeric or out-of-range suffix
		// throws here, outside the try.
		if (boItemModel.getComponentSetting().toLowerCase().startsWith("subreport")){
			String subIndex = boItemModel.getComponentSetting().substring("subreport".length());
			iModel = subSheetList.get(Integer.parseInt(subIndex) - 1);
		}
		else if (boItemModel.getComponentSetting().toLowerCase().startsWith("memo:")){
			String subIndex = boItemModel.getComponentSetting()
					.substring("memo:".length());
			iModel = subSheetList.get(Integer.parseInt(subIndex) - 1);
		}

		// Otherwise the setting is read as JSON with a formItemId. Any parse failure leaves the
		// result null.
		if (iModel == null){
			try {
				
				JSONObject json = UtilSerialize.parseObject(boItemModel.getComponentSetting());
				String formItemId = json.getString("formItemId");
				if(formItemId == null) formItemId = "";
				iModel = FormCache.getInstance().getItemModel(formItemId);
			} catch (Exception e) {

			}
		}
		return iModel;
	}
		
	public UIContextImpl getUIContext(UserContext uc,ProcessInstance processInst,TaskInstance taskInst,FormItemModel formItemModel,BOItemModel boItemModel,String boId,String fieldValue ) {
		
		TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(uc, processInst, taskInst, null);
		FormEngine formEngine = new FormEngine(taskContext);
		return getUIContext(formEngine.getContext(),formItemModel,boItemModel,boId,fieldValue,"");

	}
	
	public UIContextImpl getUIContext(FormEngineContext context,FormItemModel formItemModel,BOItemModel boItemModel,String boId,String fieldValue,String containerId) {
		UIContextImpl uiContext = new UIContextImpl();
		uiContext.setBoItemModel(boItemModel);
		uiContext.setContainerId(containerId);
		uiContext.setFormEngineContext(context);
		uiContext.setId(boId);
		uiContext.setFormItemModel(formItemModel);
		// With a null context, only the field-level values are set. The device type, instances and
		// user are left unset.
		if(context!=null) {
			uiContext.setDeviceType(context.getUserContext().getDeviceType());
			uiContext.setFormModel(context.getFormModel());
			uiContext.setMasterFormItemModel(context.getMasterFormItemModel());
			uiContext.setProcessInstance(context.getProcessExecutionContext().getProcessInstance());
			uiContext.setTaskInstance(context.getProcessExecutionContext().getTaskInstance());
			uiContext.setUserContext(context.getUserContext());
			uiContext.setUserTaskModel(context.getUserTaskModel());
			uiContext.setExtendParams(context.getExtendParams());
		}
		uiContext.setValue(fieldValue);
		return uiContext;
	}

	public String getUIHtml(UIComponent ui,UIContext uiContext,boolean isShow,int boItemSecurity) {
		
		// A boItemSecurity of 1 makes the component read-only and -1 hides it. Rules from the
		// form's before-load event can override both.
		boolean uiReadonly = boItemSecurity == 1?true:false;
		if(boItemSecurity == -1) isShow = false;
		
		Map<String, Boolean> formBeforeLoadSecurity = getInstance().getFormBeforeLoadSecurity(uiContext.getFormEngineContext());
		List<String> formBeforeLoadSecurityList = getInstance().getFormBeforeLoadSecurityList(uiContext.getFormEngineContext());
		boolean eventCheck = false;
		boolean eventControl = false;
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if(formBeforeLoadSecurity!=null && formBeforeLoadSecurity.containsKey(boModel.getName()+"-"+boItemModel.getName())) {
				
			eventCheck = true;
			eventControl = formBeforeLoadSecurity.get(boModel.getName()+"-"+boItemModel.getName());
		}
		// Rule list entries are checked in a fixed order, and later ones win: "-false" overrides
		// "-true", "hidden" overrides "display", and "nullable" overrides "notnull".
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+true)) {
			
			eventCheck = true;
			eventControl = true;
			uiReadonly = true;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+false)) {
			
			eventCheck = true;
			eventControl = false;
			uiReadonly = false;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"display")) {
			
			isShow = true;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"hidden")) {
			
			isShow = false;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"notnull")) {
			
			// The nullable flag is set on a new BOItemModel that is put into the passed UIContext
			// in place. That context must be a UIContextImpl. The local boItemModel still refers
			// to the original, and its name is used below.
			BOItemModel newBoItemModel = new BOItemModel();		
			newBoItemModel.setModel(boItemModel);
			newBoItemModel.setNullable(false);
			UIContextImpl uiContextModel =(UIContextImpl)uiContext;
			uiContextModel.setBoItemModel(newBoItemModel);
			uiContext = (UIContext)uiContextModel;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"nullable")) {
			
			BOItemModel newBoItemModel = new BOItemModel();		
			newBoItemModel.setModel(boItemModel);
			newBoItemModel.setNullable(true);
			UIContextImpl uiContextModel =(UIContextImpl)uiContext;
			uiContextModel.setBoItemModel(newBoItemModel);
			uiContext = (UIContext)uiContextModel;
		}
		
		String uiHtml = "";
		if(ui != null) {
	
			try {
				uiHtml = ui.getUI(uiContext,uiReadonly);
			}catch (Exception e) {

				// A render failure returns the message at once, so a hidden field is not recorded
				// in "hiddenUIFields".
				uiHtml = I18nRes.findValue("_bpm.portal","UI组件出现问题" );
				e.printStackTrace();
				return uiHtml;
			}
			
			if(eventCheck && !eventControl) {

				// Quoted attribute forms are removed first, then the bare words. The last two
				// passes also strip "disabled", "readonly" and "disable" from any text or
				// attribute value in the markup.
				uiHtml = uiHtml.replaceAll("disabled='disabled'", "").replaceAll("readonly='readonly'", "");
				uiHtml = uiHtml.replaceAll("disabled=\"disabled\"", "").replaceAll("readonly=\"readonly\"", "");
				uiHtml = uiHtml.replaceAll("disabled='true'", "").replaceAll("readonly='true'", "");
				uiHtml = uiHtml.replaceAll("disabled=\"true\"", "").replaceAll("readonly=\"true\"", "");
				uiHtml = uiHtml.replaceAll("disabled","").replaceAll("readonly","");
				uiHtml = uiHtml.replaceAll("disable","");
			}
			if(!isShow) {
				//将hidden的组件，保存在fec极其扩展参数中
				FormEngineContext formEngineContext=uiContext.getFormEngineContext();
				// Names of hidden fields pile up in extendParams under "hiddenUIFields", which
				// must be null or a List<String>. extendParams itself must be non-null here.
				Object hiddenFieldsO=formEngineContext.getExtendParams().get("hiddenUIFields");
				if(hiddenFieldsO == null){
					List<String> hiddenFields = new  ArrayList<>();
					hiddenFields.add(boItemModel.getName());
					formEngineContext.getExtendParams().put("hiddenUIFields", hiddenFields);
				}else{
					List<String> hiddenFields= (List<String>)hiddenFieldsO;
					hiddenFields.add(boItemModel.getName());
					formEngineContext.getExtendParams().put("hiddenUIFields", hiddenFields);
				}
				// The hidden markup replaces whatever was rendered above, including the unlock
				// step.
				uiHtml = ui.getHiddenUI(uiContext);
			}
		}else {
			uiHtml = I18nRes.findValue(uiContext.getFormModel().getAppId(),"尚未实现的UI组件");
		}

		return uiHtml;
	}
	public String getAWSToolbarHtml(FormEngineContext context) {

		boolean isDisplayToolbar = true;
		String toolbar="";
		if(context == null) return toolbar;
		
		if(context.getExtendParams().containsKey("isDisplayToolbar")) {
			// Any value other than a case-insensitive "true" turns the toolbar off.
			isDisplayToolbar = Boolean.valueOf(context.getExtendParams().get("isDisplayToolbar").toString());
		}

		if(isDisplayToolbar) {	
			
			if(context.getUserContext().isMobileClient()) {
				toolbar = getMobileToolbarHtml(context,true);
			}else {	
				
				toolbar = getPCToolbarHtml(context,true);
			}	
		}
		return toolbar;		
	}

}
