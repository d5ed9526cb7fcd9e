/*
 * Builds the JSON that the process designer's mapping dialog uses to pair fields on two sides of a
 * service task, call activity, message event or signal event. Each public method parses the
 * element's properties from extendParamJson into a fresh ProcessDefinition. It then gathers field
 * definitions for each side: process variables and BO-backed form sheets via getProcessFieldDef,
 * parameters of a registered Java or SOAP service, or the BO fields of a signal type. defs2Mapping
 * flattens every list into tree nodes with defs2TreeNode and writes them, with the saved mappings,
 * under six fixed keys of the response.
 */
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.helper.MappingUtil;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.servicetask.HelperService;
import com.evvalio.bpms.bpmn.engine.servicetask.soap.SoapModelingUI;
import com.evvalio.bpms.bpmn.engine.servicetask.structure.FieldDefinition;
import com.evvalio.bpms.bpmn.modeler.constant.BPMNFileConstant;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.bpmn.modeler.util.MessageEventUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class MappingWeb extends ActionWeb {
	
	
	public MappingWeb(UserContext userContext) {
		super(userContext);
	}

	
	/**
	 * Renders the mapping dialog's page shell; options is handed to the template unchanged, next
	 * to the session id.
	 */
	public String getMappingFrameWeb(String options){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("options", options);
		return HtmlPageTemplate.merge("_bpm.platform","console.m.process.design.servicetask.mapping.properties.htm",macroLibraries);
	}
	
	/**
	 * Saved mappings and process fields both come from the model that getModel rebuilds from
	 * extendParamJson into the new definition, not from ProcessDefCache.
	 */
	public String getServiceTaskMapping(String elementId, String serviceConfig, String extendParamJson){
		ResponseObject ro = ResponseObject.newOkResponse();
		ProcessDefinition processDefinition = new ProcessDefinition();
		ServiceTaskModel serviceTaskModel = (ServiceTaskModel)ProcessDefPropertiesUtil.getModel(processDefinition,JSONObject.parseObject(extendParamJson), elementId, "serviceTask");
		// Serializing and reparsing turns the model's mapping objects into plain JSON arrays for
		// the response.
		JSONArray inMappingsJson = JSONArray.parseArray(JSON.toJSONString(serviceTaskModel.getInMapping()));
		JSONArray outMappingsJson = JSONArray.parseArray(JSON.toJSONString(serviceTaskModel.getOutMapping()));
		List<FieldDefinition> inputMappings = getProcessFieldDef(processDefinition,true);//输入流程对象列表
		List<FieldDefinition> outputMappings = getProcessFieldDef(processDefinition,false);//输出流程对象列表
		List<FieldDefinition> inputParams = new ArrayList<FieldDefinition>();//映射对象输入列表
		List<FieldDefinition> outputParams = new ArrayList<FieldDefinition>();//映射对象输出列表
		
		JSONObject jo = JSONObject.parseObject(serviceConfig);
		String id = UtilJson.optString(jo, "id");
		String typeId = UtilJson.optString(jo, "typeId");
		// delegateService, like any unrecognized typeId, leaves both parameter lists empty, so
		// only the process side of each tree is filled.
		if("delegateService".equals(typeId)){//代理服务
			//没有映射关系
		}else if("javaService".equals(typeId)){//java类服务，已注册类平台服务
			// Fails before any reflection when the id is blank or unknown to CCCache, and the
			// message tells which of the two cases occurred.
			if(UtilString.isEmpty(id) || CCCache.getInstance().getModel(id) == null){
				throw new AWSIllegalArgumentException(UtilString.isEmpty(id)?"服务配置不正确，请重试":"服务不存在，id = "+id);
			}
			CCModel ccModel = CCCache.getInstance().getModel(id);
			String cls = ccModel.optString("className");
			Map configValues = jo.getJSONObject("configData");
			try {
				// The service is instantiated by class name within the CC model's app and given
				// its configData before its in and out parameters are requested; any failure,
				// including a failed cast to HelperService, is rethrown wrapped in AWSException.
				HelperService service = (HelperService)ClassReflect.getInstance(cls, null, null, ccModel.getAppId());
				service.setConfigValues(configValues);
				inputParams = service.getMappingIn();
				outputParams = service.getMappingOut();
			} catch (Exception e) {
				throw new AWSException(e);
			}
		
		}else if("soapService".equals(typeId)){//soap服务
			JSONObject jx = jo.getJSONObject("configData");
			// A missing configData passes an empty string for the OPTKEY_ERR_PART option instead
			// of reading from a null object.
			SoapModelingUI ui = new SoapModelingUI(id,jx==null?"":jx.getString(SoapModelingUI.OPTKEY_ERR_PART));
			try {
				inputParams =  ui.getInParamDec();
				outputParams = ui.getOutParamDec();
			} catch (Exception e) {
				throw new AWSException(e);
			} 
		}
		
		return defs2Mapping(ro, inputMappings, inputParams, inMappingsJson,
				outputParams, outputMappings, outMappingsJson);
	}
	
	
	
	public String getCallActivityMapping(String processDefId,String elementId,String subProcessId,String serviceLocation, String extendParamJson){
		ResponseObject ro = ResponseObject.newOkResponse();
		ProcessDefinition subProcessDefModel = null;
		// A blank serviceLocation means a local subprocess looked up in ProcessDefCache; otherwise
		// the response is flagged mappingRemote and the subprocess side stays empty.
		if(UtilString.isEmpty(serviceLocation)){
			subProcessDefModel = ProcessDefCache.getInstance().getModel(subProcessId);
		}else{//远端流程
			ro.put("mappingRemote",true);
		}
		// An unknown local id also falls back to an empty definition, so getProcessFieldDef is
		// never handed null.
		if(subProcessDefModel==null) subProcessDefModel = new ProcessDefinition(); //当subProcessDefModel为null时，置subProcessDefModel为空流程
		ProcessDefinition processDefModel = new ProcessDefinition();
		CallActivityModel callActivityModel = (CallActivityModel)ProcessDefPropertiesUtil.getModel(processDefModel,JSONObject.parseObject(extendParamJson), elementId, "callActivityCallingProcess");
		CallActivityUtil callUtil = new CallActivityUtil(callActivityModel);
		JSONArray inMappingsJson = callUtil.getInMappingArray();
		JSONArray outMappingsJson = callUtil.getOutMappingArray();
		// The sides swap by direction: data goes in from the parent's fields to the subprocess's
		// fields, and comes back out from the subprocess's fields to the parent's.
		List<FieldDefinition> inputMappings = getProcessFieldDef(processDefModel,true);//输入流程对象列表
		List<FieldDefinition> outputMappings = getProcessFieldDef(subProcessDefModel,false);//输出流程对象列表
		List<FieldDefinition> inputParams = outputMappings;//映射对象输入列表
		List<FieldDefinition> outputParams = inputMappings;//映射对象输出列表
		
		// The out pair passes inputParams (the subprocess fields) as its source and outputParams
		// (the parent fields) as its target, matching that swap.
		return defs2Mapping(ro, inputMappings, inputParams, inMappingsJson,
				inputParams, outputParams, outMappingsJson);
	}
	
	public String getMessageMapping(String elementId,String propertyType,String messageName,String cc,String evt, String extendParamJson){
		ProcessDefinition pd = new ProcessDefinition();
		EventModel eventModel = (EventModel)ProcessDefPropertiesUtil.getModel(pd,JSONObject.parseObject(extendParamJson), elementId, propertyType);
		ResponseObject ro = ResponseObject.newOkResponse();
		List<FieldDefinition> inputMappings = getProcessFieldDef(pd,false);//输入流程对象列表
		List<FieldDefinition> outputMapping = getProcessFieldDef(pd,true);//输出流程对象名列表
		List<FieldDefinition> inputParams = new ArrayList<FieldDefinition>();//映射对象输入列表
		List<FieldDefinition> outputParams = new ArrayList<FieldDefinition>();;//映射对象输出列表
		// A blank cc means the message links to a process: evt is split at ':' and its first part
		// is the process definition id, e.g. 'pd1:start' gives 'pd1'. Its fields are offered only
		// when it exists in ProcessDefCache and is not the process being edited.
		if(UtilString.isEmpty(cc)){//流程类型
			String processDefId = evt.split(":")[0];
			ProcessDefinition tpd = ProcessDefCache.getInstance().getModel(processDefId);
			if(tpd!=null && !processDefId.equals(pd.getId()))
				inputParams = getProcessFieldDef(tpd,false);
		}else{//CC类型
			// Unlike the service-task path, SOAP failures here are reported through ro.err rather
			// than thrown, and the in and out lookups are tried separately so one can fail while
			// the other still fills its list.
			SoapModelingUI sui = new SoapModelingUI(cc);
			try {
				inputParams = sui.getInParamDec();
			} catch (Exception e) {
				e.printStackTrace();
				ro.err("cc服务["+cc+"]可能配置不正确或者服务不可用, ERR="+e.getMessage()+", STR="+e.toString());
			}
			
			try{
				outputParams = sui.getOutParamDec();
			}catch (Exception e) {
				e.printStackTrace();
				ro.err("cc服务["+cc+"]可能配置不正确或者服务不可用, ERR="+e.getMessage()+", STR="+e.toString());
			}
		}
		// With no stored event definition an empty MessageEventDefModel supplies the saved mapping
		// arrays; otherwise the first definition is cast to a message definition.
		MessageEventDefModel def = new MessageEventDefModel();
		if(!UtilString.isEmpty(eventModel.getEventDefinitions())){
			def = (MessageEventDefModel)eventModel.getEventDefinitions().get(0);
		}
		MessageEventUtil util = new MessageEventUtil(def);
		return defs2Mapping(ro,inputMappings,inputParams,util.getInMappingArray(),outputParams,outputMapping,util.getOutMappingArray());
	}
	
	public String getSignalMapping(String elementId,String propertyType,String signalName, String extendParamJson){
		ResponseObject ro = ResponseObject.newOkResponse();
		// Case-insensitive test on the element type: 'intermediateThrowEvent' or 'endEvent' counts
		// as a throw, while 'intermediateCatchEvent' or 'boundaryEvent' counts as a catch.
		boolean isThrow = propertyType.toUpperCase().indexOf("THROW") != -1 || propertyType.toUpperCase().indexOf("END") != -1;//是否是边界事件抛出,是end编号事件抛出，否则捕获
		List<FieldDefinition> inputParams = new ArrayList<FieldDefinition>();//本方
		List<FieldDefinition> inputMappings = new ArrayList<FieldDefinition>();//他方
		ProcessDefinition processDefinition = new ProcessDefinition();
		EventModel eventModel = (EventModel)ProcessDefPropertiesUtil.getModel(processDefinition,JSONObject.parseObject(extendParamJson), elementId, propertyType);
		// The signal is looked up by name among the signals getModel loaded into the definition;
		// when absent, the signal side of the tree stays empty.
		Map<String,SignalModel> signals = processDefinition.getSignals();
		SignalModel signalModel =  signals.get(signalName);
		// Throwing maps process fields onto the signal type's fields; catching maps the signal
		// type's fields onto process fields, so the two lists trade roles.
		if(isThrow){//抛出
			inputMappings = getProcessFieldDef(processDefinition,false);
			if(signalModel!=null)
				inputParams = getBSFieldDef(processDefinition,signalModel.getType(),true);
		}else{//捕获
			inputParams = getProcessFieldDef(processDefinition,true);
			if(signalModel!=null)
				inputMappings = getBSFieldDef(processDefinition,signalModel.getType(),false);
		}
		
		// Only inMapping is read; with no event definition the empty object yields a null array,
		// which defs2Mapping replaces with an empty one.
		JSONObject extend = new JSONObject();
		if(eventModel.getEventDefinitions().size()>0){
			extend = ((SignalEventDefModel)eventModel.getEventDefinitions().get(0)).getExtension();//信号恒为第一个
		}
		JSONArray inMapping = extend.getJSONArray("inMapping");
		// Signals are mapped in one direction only, so the out lists and mappings are passed as
		// null.
		return defs2Mapping(ro, inputMappings, inputParams, inMapping,null, null, null);
	}
	
	
	
	
	
	
	/**
	 * inputMapping and inputParams are the source and target trees of the in direction,
	 * outputParams and outputMapping those of the out direction; all six keys are always written,
	 * and missing saved mappings become empty arrays.
	 */
	private String defs2Mapping(ResponseObject ro,List<FieldDefinition> inFromDef,List<FieldDefinition> inToDef,JSONArray inMappings,List<FieldDefinition> outFromDef,List<FieldDefinition> outToDef,JSONArray outMappings){
		ro.put("inputMapping", defs2TreeNode(inFromDef));
		ro.put("inputParams", defs2TreeNode(inToDef));
		ro.put("inMappings", inMappings!=null?inMappings:new JSONArray());
		
		ro.put("outputParams", defs2TreeNode(outFromDef));
		ro.put("outputMapping", defs2TreeNode(outToDef));
		ro.put("outMappings", outMappings!=null?outMappings:new JSONArray());
		return ro.toString();
	}
	
	
	/**
	 * Flattens each top-level definition and its descendants, in order, into one list; the random
	 * pId given to a root is used only if that root reports a parent, and every node carries its
	 * flag under the canInMapping key.
	 */
	private JSONArray defs2TreeNode(List<FieldDefinition> def){
		//组装映射数据
		List inFromDefList = new ArrayList();
		if(!UtilString.isEmpty(def)){
			for(FieldDefinition fieldDefinition : def){
				inFromDefList.addAll(fieldDef2TreeNode(UUIDGener.getUUID(),fieldDefinition,"canInMapping",false));
			}
		}
		return JSONArray.parseArray(JSON.toJSONString(inFromDefList));
	}
	
	
	/**
	 * 获取当前流程对象的映射关系
	 * @param processDefModel	流程定义模型
	 * @param mappingIn	是否是输入
	 * @return	映射关系列表
	 */
	private List<FieldDefinition> getProcessFieldDef(ProcessDefinition processDefModel,boolean mappingIn){
		List<FieldDefinition> mappingObjectList = new ArrayList<FieldDefinition>();
		//流程流转变量
		Map<String, ProcessVarModel> processVarList = processDefModel.getProcessVars();
		if(!UtilString.isEmpty(processVarList)){
			for(ProcessVarModel processVarModel : processVarList.values()){
				FieldDefinition def = new FieldDefinition();
				// Process variables come first, each titled with its type, e.g. variable 'amount'
				// of type 'NUMBER' shows as 'amount(NUMBER)'.
				def.setName(processVarModel.getVariableName());
				def.setTitle(processVarModel.getVariableName()+"("+processVarModel.getVariableType()+")");
				def.setIcon("&#59718;");
				def.setContextType(FieldDefinition.TYPE_PV);
				mappingObjectList.add(def);
			}
		}
		// Then, for each distinct form used by a user task, the master sheet's BO followed by its
		// sub-sheet BOs; sheets without a BO are dropped inside addSheetModel.
		Set<FormModel> formList = getFormsOfProcess(processDefModel);
		for(FormModel formModel : formList){
			FormItemModel sheetModel = FormCache.getInstance().getMastFormItemModel(formModel.getId());
			addSheetModel(sheetModel,mappingObjectList,true);
			List<FormItemModel> subFormItemList = FormCache.getInstance().getSubFormItemList(formModel.getId());
			for(FormItemModel subSheetModel : subFormItemList){
				addSheetModel(subSheetModel, mappingObjectList,false);
			}
		}
		return mappingObjectList;
	}
	
	//fieldDef转成树节点，递归,mappingType=canInMapping,canOutMapping
	private List fieldDef2TreeNode(String pId,FieldDefinition paramDec,String mappingType,boolean attr){
		List params = new ArrayList();
		String icon = paramDec.getIcon();
		// Each node gets a fresh random id, so ids differ between calls; children point to it
		// through pid, giving a flat pre-order list of the node followed by each child's subtree.
		String nowId = UUIDGener.getUUID();
		Map treeNode = new HashMap();
		treeNode.put("id",nowId);
		// Only definitions that have a parent carry pid; a root with children is marked open so it
		// starts expanded.
		if(paramDec.getParent()!=null){
			treeNode.put("pid",pId);
		}else{
			if(!UtilString.isEmpty(paramDec.getChild())){
				treeNode.put("open",true);
			}
		}
		treeNode.put("iconFont",icon);
		treeNode.put("tId",paramDec.getId());
		treeNode.put("name",paramDec.getTitle());
		treeNode.put("dataType",paramDec.getDataType());
		treeNode.put("dataLength",paramDec.getLength());
		treeNode.put(mappingType,paramDec.isCanMapping());//是否显示加号
		treeNode.put("metaItem",paramDec.getMetaItem());
		params.add(treeNode);
		Map<String,FieldDefinition> paramList = paramDec.getChild();
		if(paramList!=null){
			for(FieldDefinition param : paramList.values()){
				params.addAll(fieldDef2TreeNode(nowId, param,mappingType,false));
			}
		}
		return params;
	}

	/**
	 * 生成BS类的映射树,抛出端或者捕获端都是生成树的左侧
	 */
	private List<FieldDefinition> getBSFieldDef(ProcessDefinition pd,QName itemDef,boolean mappingIn){
		List<FieldDefinition> fieldList = new ArrayList<FieldDefinition>();
		//第一层，类 BO,string
		if(itemDef!=null && !UtilString.isEmpty(itemDef.getLocalPart())){
			if(MappingUtil.eq(BPMNFileConstant.TYPE_STRING, itemDef)){
				FieldDefinition fd = new FieldDefinition();
				fd.setName("string");
				fd.setTitle("字符值");
				fd.setIcon("&#59718;");
				fd.setContextType(FieldDefinition.TYPE_FIELD_OF_CLASS);
				fieldList.add(fd);
			}else if(MappingUtil.eq(BPMNFileConstant.TYPE_NUMBER, itemDef)){
				FieldDefinition fd = new FieldDefinition();
				fd.setName("number");
				fd.setTitle("数值");
				fd.setIcon("&#59718;");
				fd.setContextType(FieldDefinition.TYPE_FIELD_OF_CLASS);
				fieldList.add(fd);
			}else{//真正BO
				String entityName = itemDef.getLocalPart();
				BOModel boModel = BOCache.getInstance().getModelByEntityName(entityName);
				if(boModel != null){
					//第一层BO实体
					FieldDefinition parent = new FieldDefinition();
					parent.setName(boModel.getName());
					parent.setTitle(boModel.getTitle());
					parent.setCollection(boModel.isCollection());
					parent.setIcon("&#58949;");
					parent.setContextType(FieldDefinition.TYPE_BO);
					fieldList.add(parent);
					List<BOItemModel> items = boModel.getBoItems();
					for(int i=0;i<items.size();i++){
						BOItemModel boItemModel = items.get(i);
						FieldDefinition fd = new FieldDefinition();
						fd.setName(boItemModel.getName());
						fd.setTitle(getNameBOItem(boItemModel));
						fd.setIcon("&#59718;");
						parent.addChild(fd);
					}
				}
			}
		}
		return fieldList;
	}
	
	
	/**
	 * A LinkedHashSet keeps forms in the order user tasks first reference them and drops repeats
	 * when tasks share a form; null tasks, null form sets and form ids unknown to FormCache are
	 * skipped.
	 */
	private Set<FormModel> getFormsOfProcess(ProcessDefinition processDefModel){
		List<UserTaskModel> userTasks = processDefModel.getUserTaskList();
		Set<FormModel> set = new LinkedHashSet<FormModel>();
		for(UserTaskModel userTaskModel : userTasks){
			if(userTaskModel!=null){
				for(FormSetModel formSetModel : userTaskModel.getFormSets()){
					if(formSetModel!=null){
						FormModel formModel = FormCache.getInstance().getModel(formSetModel.getFormId());
						if(formModel!=null){
							set.add(formModel);
						}
					}
				}
			}
		}
		return set;
	}
	
	private void addSheetModel(FormItemModel sheetModel,List<FieldDefinition> mappingObjectList,boolean master){
		
		// Sheets without a BO add nothing; the master sheet's BO is marked non-collection and each
		// sub-sheet's BO collection.
		if(UtilString.isEmpty(sheetModel.getBoModelId())){//没有关联boId的表单，直接返回
			return;
		}
		BOModel boModel = BOCache.getInstance().getModel(sheetModel.getBoModelId());
		
		// The title is the name alone when it equals the BO title, else 'name.title', e.g. name
		// 'ORDER' with title 'Order' gives 'ORDER.Order'.
		String title = boModel.getName();
		
		if(!title.equals(boModel.getTitle())){
			title = title + "."+boModel.getTitle();
		}
		FieldDefinition def = new FieldDefinition();
		def.setName(boModel.getName());
		def.setTitle(title);
		def.setCollection(!master);
		def.setIcon("&#58949;");
		def.setContextType(FieldDefinition.TYPE_BO);
		mappingObjectList.add(def);
			
		// A synthetic ID item is added ahead of the BO's own fields, so ID is always the first
		// child.
		BOItemModel idModel = new BOItemModel();
		idModel.setName("ID");
		idModel.setTitle("ID");
		String id = UUIDGener.getUUID();
		addNodeOfBOItem(idModel,id,sheetModel,def);
		
		//字段
		List<BOItemModel> boItems = BOCache.getInstance().getEntityBOItemList(boModel);
		for(BOItemModel mapModel : boItems){
			addNodeOfBOItem(mapModel,id,sheetModel,def);
		}
	}
	
	
	private void addNodeOfBOItem(BOItemModel boItemModel,String parentId,FormItemModel sheetModel,FieldDefinition parent){
		FieldDefinition fd = new FieldDefinition();
		fd.setName(boItemModel.getName());
		fd.setTitle(getNameBOItem(boItemModel));
		fd.setDataType(boItemModel.getColumnType());
		fd.setLength(boItemModel.getLength());
		String icon = "&#59718;";
		// Icon checks run in fixed order, with the first match winning: file component, NUMBER
		// column, date component, datetime component, TEXT column. A NUMBER column drawn with a
		// date component therefore gets the number icon, and anything unmatched keeps the default
		// glyph.
		if("AWSUI.File".equals(boItemModel.getComponentId())){
			 icon = "&#59183;";//文件图标
		}else if("NUMBER".equals(boItemModel.getColumnType())){
			icon = "&#xe77a;";
		}else if("AWSUI.Date".equals(boItemModel.getComponentId())){
			icon = "&#59047;";
		}else if("AWSUI.DateTime".equals(boItemModel.getComponentId())){
			icon = "&#59189;";
		}else if("TEXT".equals(boItemModel.getColumnType())){
			icon = "&#xe777;";
		}
		fd.setIcon(icon);
		parent.addChild(fd);
	}
	
	
	
	/**
	 * Gives the item title followed by the localized name of its column type in parentheses,
	 * looked up in the _bpm.platform resources.
	 */
	private String getNameBOItem(BOItemModel boItemModel){
		return boItemModel.getTitle() + "("+ I18nRes.findValue("_bpm.platform",BOUtil.getFieldTypeName(boItemModel.getColumnType())) + ")";
	}
	
	
}
