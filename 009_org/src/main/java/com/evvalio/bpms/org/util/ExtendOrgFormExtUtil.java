/*
 * Opens the extension form for one org object: department, user, company, role or team. The BO
 * name picks the reference field, process definition and title by matching index in parallel
 * arrays. The existing record's bound process instance is reused, or a new one is created, and the
 * record is created or rebound to it. The second overload can open the page read-only.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 说明：
 *	
 *	调用扩展的ORG表单
 *
 */
public class ExtendOrgFormExtUtil {
	public static final String  BO_ACT_ORG_EXT_DEPT = "BO_ACT_ORG_EXT_DEPT";
	public static final String  BO_ACT_ORG_EXT_USER = "BO_ACT_ORG_EXT_USER";
	public static final String  BO_ACT_ORG_EXT_COMPANY = "BO_ACT_ORG_EXT_COMPANY";
	public static final String  BO_ACT_ORG_EXT_ROLE = "BO_ACT_ORG_EXT_ROLE";
	public static final String  BO_ACT_ORG_EXT_TEAM = "BO_ACT_ORG_EXT_TEAM";
	
	/**
	 * The four arrays are parallel: entry i of each belongs to the same object type. Adding a type
	 * needs one entry in every array at the same position.
	 */
	private static String[] boNameArr = new String[]{BO_ACT_ORG_EXT_DEPT,BO_ACT_ORG_EXT_USER,BO_ACT_ORG_EXT_COMPANY,BO_ACT_ORG_EXT_ROLE,BO_ACT_ORG_EXT_TEAM} ;//对象标识
	private static String[] boIdNameArr = new String[]{"DEPARTMENTID","USERID","COMPANYID","ROLEID","TEAMID"};//对象参照字段名（机构类型ID字段名）
	private static String[] processDefIdArr = new String[]{"obj_027eb0c6e1894b39b4ab3ff0c091998c",
															"obj_f9bb2cf851fe416c84d6b1951f5a35d0",
															"obj_c72e42cebbee4c44a9657a9c39d28d12",
															"obj_d37b831ced244c3eb1e74f7e442abe6f",
															"obj_ea8b526963cd4ea08fb30d59547a40ee"};//流程ID
	private static String[] processDefTitleArr = new String[]{"[扩展ORG结构]部门数据维护","[扩展ORG结构]用户数据维护",
	                                                           "[扩展ORG结构]部门数据维护","[扩展ORG结构]角色数据维护","[扩展ORG结构]团队数据维护"
															 };//流程名
	
	
	public static String getFormExt(UserContext me,String boName,String boFieldValue){
		//boFieldName：对象参照字段名（机构类型ID字段名）
		//boName：对象标识
		//boFieldValue：机构类型ID
		String boFieldName = null;
		String processDefId = null;
		String processDefTitle = null;
		// An unlisted boName leaves field name, definition id and title null.
		for(int i=0;i < boNameArr.length;i++){
			if(boNameArr[i].equals(boName)){
				boFieldName = boIdNameArr[i];
				processDefId = processDefIdArr[i];
				processDefTitle = processDefTitleArr[i];
				break;
			}
		}

		List<BO> list = new ArrayList<BO>();
		ProcessInstance processInst = null;
		BO bo = null;
		// If several rows share the reference value, only the first is used.
		list = SDK.getBOAPI().query(boName).addQuery(boFieldName+"=", boFieldValue).list();
		if(list.size()>0){
			bo = list.get(0);
			if(!UtilString.isEmpty(bo.getBindId())){
				processInst = SDK.getProcessQueryAPI().detailById(bo.getBindId());
			}
		}
		boolean isNew = false;
		// A new instance is created when no record exists, when the record has no bind id, or when
		// the lookup by bind id returns null.
		if(processInst==null){
			isNew = true;
			processInst = ProcessAPIManager.getInstance().createBOProcessInstance(processDefId, me.getUID(),processDefTitle);
		}
		if(UtilString.isEmpty(list)){
			BO recordData = new BO();
			recordData.set(boFieldName, boFieldValue);
			SDK.getBOAPI().create(boName, recordData, processInst, me);
		}else{
			// An existing record needs rebinding only when its instance was just created;
			// otherwise its BINDID already points to the reused instance.
			if(isNew){
				// 已有记录绑定到新建的流程实例
				BO recordData = new BO();
				recordData.set("BINDID", processInst.getId());
				recordData.setId(bo.getId());
				SDK.getBOAPI().update(boName, recordData);
			}
		}
		
		// Mode 0 here matches what the other overload passes when isReadOnly is not "true".
		return SDK.getFormAPI().getDWFormMainPage(me, processInst,0);
	}
	
	public static String getFormExt(UserContext me,String boName,String boFieldValue,String isReadOnly){
		//boFieldName：对象参照字段名（机构类型ID字段名）
		//boName：对象标识
		//boFieldValue：机构类型ID
		String boFieldName = null;
		String processDefId = null;
		String processDefTitle = null;
		for(int i=0;i < boNameArr.length;i++){
			if(boNameArr[i].equals(boName)){
				boFieldName = boIdNameArr[i];
				processDefId = processDefIdArr[i];
				processDefTitle = processDefTitleArr[i];
				break;
			}
		}
		
		List<BO> list = new ArrayList<BO>();
		ProcessInstance processInst = null;
		BO bo = null;
		list = SDK.getBOAPI().query(boName).addQuery(boFieldName+"=", boFieldValue).list();
		if(list.size()>0){
			bo = list.get(0);
			if(!UtilString.isEmpty(bo.getBindId())){
				processInst = SDK.getProcessQueryAPI().detailById(bo.getBindId());
			}
		}
		boolean isNew = false;
		if(processInst==null){
			isNew = true;
			processInst = ProcessAPIManager.getInstance().createBOProcessInstance(processDefId, me.getUID(),processDefTitle);
		}
		if(UtilString.isEmpty(list)){
			BO recordData = new BO();
			recordData.set(boFieldName, boFieldValue);
			SDK.getBOAPI().create(boName, recordData, processInst, me);
		}else{
			if(isNew){
				// 已有记录绑定到新建的流程实例
				BO recordData = new BO();
				recordData.set("BINDID", processInst.getId());
				recordData.setId(bo.getId());
				SDK.getBOAPI().update(boName, recordData);
			}
		}
		
		// Only the exact string "true" selects mode 2; null or "TRUE" falls back to 0.
		if("true".equals(isReadOnly)){
			return SDK.getFormAPI().getDWFormMainPage(me, processInst,2);
		}else{
			return SDK.getFormAPI().getDWFormMainPage(me, processInst,0);
		}
	}
	
}
