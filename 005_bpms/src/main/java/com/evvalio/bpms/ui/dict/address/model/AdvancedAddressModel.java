package com.evvalio.bpms.ui.dict.address.model;

import com.evvalio.bpms.org.model.UserMapModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the settings of one address selector. String fields start as "" and maps start empty, but
 * setters store whatever they are given, including null.
 */
public class AdvancedAddressModel {

	private boolean isDisplayOtherMap = true;// 显示其它组织图
	
	private boolean isDisplayMap = true;// 显示组织图
	
	private String range = "";// 组织/角色

	private String layerFrom = "";// 显示层级下限

	private String layerTo = "";// 显示层级上限
	
	private String rootDetpId = "";// 根节点的Id

	private String filterClass = "";// 过滤规则类
	
	/**
	 * Defaults to a space, the same value getDelimiter returns as its fallback.
	 */
	private String delimiter = " ";
	
	private String choiceType="";

	private String sourceField="";
	
	private String targetField="";
	//org选择器 所属公司ID
	private String ou="";
	
	private String instanceId="";
	
	private String leafType="";
	
	private String taskId="";
	
	private String transType="";
	
	private boolean rootHide=false;
	
	private boolean hideSubDeptAsCompany = false; // 隐藏下级部门作为公司(通用)
	
	private String excludeUser = "";
	
	private Map<String, Object> extendParam = new HashMap<String, Object>(); // 扩展参数
	
	private Map formData = new HashMap();
	
	private UserMapModel userMapModel=null;
	
	public String getRange() {
		return range;
	}

	/**
	 * 0ORG 组织 1ROLE 角色 2 TEAM一起工作
	 * 
	 * @param range
	 */
	public void setRange(String range) {
		this.range = range;
	}

	public String getLayerFrom() {
		return layerFrom;
	}

	/**
	 * 从第几级部门可以选择 如果第一级部门不能选择，这里可以填写2，2是脚标1+1，从第二级即脚标下标1开始可以选择。填写的数字不能为负数
	 * 
	 * @param layerFrom
	 */
	public void setLayerFrom(String layerFrom) {
		this.layerFrom = layerFrom;
	}

	public String getLayerTo() {
		return layerTo;
	}

	/**
	 * 到第几级部门可以选择（包括这一级） 如果第一级部门不能选择，这里可以填写2，2是脚标1+1，到第二级即脚标下标1可以选择。填写的数字不能为负数
	 * 如果不填写或者填写等于-1，则表示到无限级部门都可以选择
	 * 
	 * @param layerTo
	 */
	public void setLayerTo(String layerTo) {
		this.layerTo = layerTo;
	}

	public String getRootDetpId() {
		return rootDetpId;
	}

	/**
	 * 设置根节点Id
	 * 
	 * @param detpId
	 */
	public void setRootDetpId(String detpId) {
		this.rootDetpId = detpId;
	}

	public String getFilterClass() {
		return filterClass;
	}

	/**
	 * 导入过滤规则的java类 需要实现 IOrgFilter 接口
	 * 
	 * @param filterClass
	 */
	public void setFilterClass(String filterClass) {
		this.filterClass = filterClass;
	}

	public String getChoiceType() {
		return choiceType;
	}

	/**
	 * 0OPTION 单选 1CHECK复选
	 * 
	 * @param choiceType
	 */
	public void setChoiceType(String choiceType) {
		this.choiceType = choiceType;
	}

	public String getSourceField() {
		return sourceField;
	}

	/**
	 * id sid 或者原选择器id字段（不必完整）或者frame子窗口id（当表单为frame时，源字段自动可以是frame下其它字段）
	 * 
	 * 
	 * @param sourceField
	 */
	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public String getTargetField() {
		return targetField;
	}

	/**
	 * fid 该字段为目标字段，如果为子表单字段，则可以表示为：fidxxx.groups1
	 * 
	 * @param targetField
	 */
	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public Map getFormData() {
		return formData;
	}

	public void setFormData(Map formData) {
		this.formData = formData;
	}

	public UserMapModel getUserMapModel() {
		return userMapModel;
	}

	public void setUserMapModel(UserMapModel userMapModel) {
		this.userMapModel = userMapModel;
	}

	public String getDelimiter() {
		// A null, empty or whitespace-only delimiter falls back to a single space. A tab delimiter
		// "\t" trims to empty and so also comes back as " ".
		if(delimiter==null||delimiter.trim().length()==0){
			return " ";
		}
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getOu() {
		return ou;
	}

	public void setOu(String ou) {
		this.ou = ou;
	}

	public boolean isDisplayOtherMap() {
		return isDisplayOtherMap;
	}

	public void setDisplayOtherMap(boolean isDisplayOtherMap) {
		this.isDisplayOtherMap = isDisplayOtherMap;
	}

	public boolean isDisplayMap() {
		return isDisplayMap;
	}

	public void setDisplayMap(boolean isDisplayMap) {
		this.isDisplayMap = isDisplayMap;
	}
	public String getLeafType() {
		return leafType;
	}

	public void setLeafType(String leafType) {
		this.leafType = leafType;
	}

	public String getExcludeUser() {
		// Null is read as "", so the indexOf in isExcludeUser never runs on null.
		return excludeUser == null ? "" : excludeUser;
	}

	public void setExcludeUser(String excludeUser) {
		this.excludeUser = excludeUser;
	}
	
	/**
	 * Matches whole ids on " " + uid followed by a space or the end of the list, so every id in the
	 * exclude list needs a space before it.
	 * For example, with " a1 b2", isExcludeUser("b2") is true, while an id at the very start with
	 * no leading space is not found.
	 */
	public boolean isExcludeUser(String uid){
		if((getExcludeUser()+" ").indexOf(" "+uid+" ")>-1){
			return true;
		}
		return false;
	}
	public boolean isRootHide() {
		return rootHide;
	}

	public void setRootHide(boolean rootHide) {
		this.rootHide = rootHide;
	}
	
	public boolean isHideSubDeptAsCompany() {
		return hideSubDeptAsCompany;
	}

	public void setHideSubDeptAsCompany(boolean hideSubDeptAsCompany) {
		this.hideSubDeptAsCompany = hideSubDeptAsCompany;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	/**
	 * Returns the live map, so changes made by callers are seen by this model.
	 */
	public Map getExtendParam() {
		return extendParam;
	}

	public void setExtendParam(Map extendParam) {
		this.extendParam = extendParam;
	}
	
}
