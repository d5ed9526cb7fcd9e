/*
 * Serves the address-book picker. It builds the selection page, expands tree nodes on demand for
 * companies, departments, roles and teams, renders display chips for stored values, runs paged
 * keyword searches, and keeps a per-user history of picked people. Each public entry point parses
 * the JSON filter from the request and copies its addressSetting into instance fields: leaf type,
 * layer range, root departments, company list, and the filter and source-data plug-ins. It then
 * calls the shared node builders, which append to treeData. The builders read those fields rather
 * than parameters, so setup must run first in every entry point. When a custom source-data class
 * resolves, most entry points hand the whole request to it and skip the built-in organization
 * caches.
 */
package com.evvalio.bpms.org.addresstree;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.constant.TeamConst;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.AddressBookUserComparator;
import com.evvalio.bpms.org.util.AddressBookUserMapComparator;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.base.AddressUISourceDataAbs;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Every entry point overwrites the instance fields below. One instance therefore carries the
 * settings of the last request it handled, and the private node builders depend on the caller
 * having set leafType, layerFrom, layerTo, rootDetpId, companyList, addressFilter and addressModel
 * beforehand.
 */
public class AddressBookWeb extends ActionWeb {

	/**
	 * Together with HISTORY_USERUID, this names the user-profile slot that addUserSelectHistory
	 * writes and getUserSelectHistory reads. The profile JSON keeps its list under
	 * "historyRecords".
	 */
	public static final String APP_ENTADDRESS = "com.evvalio.apps.entaddress";
	public static final String HISTORY_USERUID= "entaddress_history_userid";

	/**
	 * 是否为SaaS模式
	 */
	private boolean isSaaSModel;
	/**
	 * 树的json数据
	 */
	public JSONArray treeData;
	/**
	 * 叶子节点的类型：user、dept、team
	 */
	private String leafType = "user";
	/**
	 * 可作为的选择的组织层级的起始范围
	 */
	private int layerFrom = -1;
	/**
	 * 可作为的选择的组织层级的结束范围
	 */
	private int layerTo = 999999;

	/**
	 * Controls whether part-time (mapped) positions are listed. getSubJsonData and search
	 * overwrite it from addressSetting, and addUserMapNode rereads it from the request on every
	 * call.
	 */
	private boolean isDisplayMap  = true;
	private boolean isDisplayOtherMap  = false;
	/**
	 * When true, part-time entries carry a composite UID "uid|companyId|deptId|roleId" instead of
	 * the bare UID, so a selection remembers which position was picked.
	 */
	private boolean isMapFormat = true;
	private String mapSuffix = "";




	/**
	 * 可作为的选择根节点，多个部门，作为根节点以竖线区分
	 */
	private String rootDetpId = "";
	/**
	 * 可作为的选择team ，多个team以竖线区分
	 */
	private String teamId  = "";
	/**
	 * 可作为的选择公司范围
	 */
	private String companyList = "";
	/**
	 * 地址薄数据的过滤接口
	 */
	private AddressUIFilterInterface addressFilter;
	/**
	 * 业务框架地址薄
	 * */
	private AddressUISourceDataAbs addressSourceData;
	
	/**
	 * Stays null unless a request runs in advanced mode and calls loadAdvancedAddressModel. Every
	 * use checks for null, and the filter plug-in receives it as context.
	 */
	private AdvancedAddressModel addressModel = null;
	
	/**
	 * The constructor loads these two from platform properties. When false, closed companies and
	 * closed departments are left out of trees and searches.
	 */
	private boolean showClosedCompany = true;
	private boolean showClosedDept = true;

	public AddressBookWeb(UserContext me) {
		super(me);
		// The constructor takes SaaS mode from the user context. getOrgTreeData and the user
		// checks use it to confine results to the current user's company.
		this.isSaaSModel = me.isSaaSModel();
		// The property text is compared with "true", so any other value hides closed companies.
		// The next line does the same for closed departments.
		this.showClosedCompany = SDK.getAppAPI().getProperty("_bpm.platform", "showClosedCompany").equals("true");
		this.showClosedDept = SDK.getAppAPI().getProperty("_bpm.platform", "showClosedDept").equals("true");
	}

	/**
	 * 获取过滤类
	 * @param filterClassName 类名
	 * @param appId appId
	 * @return 返回实现类接口
	 */
	public static AddressUIFilterInterface getFilterClass(String filterClassName, String appId) throws Exception {
		// Resolves the filter plug-in. With no class name, it reads the app's
		// "globalAddressFilterClass" property, whose form is "appId:className". For example,
		// "x.app:a.b.Filter" switches appId to x.app and loads a.b.Filter. A property without a
		// colon leaves the name empty, and the method returns null.
		AddressUIFilterInterface instance = null;
		if (UtilString.isEmpty(filterClassName)) {
			String globalAddressFilterClass = SDK.getAppAPI().getProperty(appId, "globalAddressFilterClass");
			if (globalAddressFilterClass.contains(":")) {
				String[] filterClassParts = globalAddressFilterClass.split(":");
				appId = filterClassParts[0];
				filterClassName = filterClassParts[1];
			}
			if (UtilString.isEmpty(filterClassName)) {
				return null;
			}
		}
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		// The bean is built through the ADDRESS_UI_FILTER_EVENT handler in the target app's
		// context. Class-loading and cast failures are logged against that app and yield null, so
		// callers must treat null as "no filter". Other exceptions propagate to the caller.
		try {
			Object o = ValueHandler.create("ADDRESS_UI_FILTER_EVENT").getBeans(filterClassName,
					appContext);
			if (null != o) {
				instance = (AddressUIFilterInterface) o;
			}
		} catch (AWSClassLoaderException ie) {
			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", ie);
		} catch (ClassCastException cce) {
			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", cce);
		}
		return instance;
	}

	/**
	 * 获取地址薄
	 * 
	 * @param sourceDataClassName
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public static AddressUISourceDataAbs getSourceDataClass(String sourceDataClassName,String appId) throws Exception{
		// Mirrors getFilterClass for the source-data plug-in. The fallback comes from the
		// "_bpm.portal" property "commonAddressUISourceDataImpl" in "appId:className" form. A null
		// return means the built-in organization caches are used.
		AddressUISourceDataAbs instance = null;
		if(UtilString.isEmpty(sourceDataClassName)){
			String clazz = SDK.getAppAPI().getProperty("_bpm.portal", "commonAddressUISourceDataImpl");
			if(clazz.contains(":")){
				String[] split = clazz.split(":");
				appId = split[0];
				sourceDataClassName = split[1];
			}
		}
		if(UtilString.isNotEmpty(sourceDataClassName)){
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
			try{
				Object o = ValueHandler.create("ADDRESS_UI_SOURCEDATA_EVENT").getBeans(sourceDataClassName, appContext);
				if(o!=null){
					instance = (AddressUISourceDataAbs)o;
				}
			}catch(AWSClassLoaderException ie){
	            AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", ie);
	        }catch (ClassCastException cce){
	            AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", cce);
	        }
		}
		return instance;
	}

	/**
	 * Builds extra output fields from the "_bpm.portal" property addressAdvModeCustomCallback, a
	 * JSON array of {type, fieldName, value}. For each entry whose type matches, it fills in the
	 * placeholders #user#, #dept# and #boItemName#, runs the result through executeAtScript and
	 * stores it under fieldName. For example, value "x_#user#" for user u1 becomes "x_u1" before
	 * the script runs.
	 */
	public static JSONObject getCustomCallBack(String type, UserModel user, DepartmentModel dept) {
		String boItemName = "";
		// boItemName comes from the "config" parameter of the request being dispatched. Parse
		// errors are swallowed and leave it empty.
		if (DispatcherRequest.getContext().getExchange() != null) {
			Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
			String config = parameters.get("config");
			if (UtilString.isNotEmpty(config)) {
				try {
					JSONObject jsonObject = UtilSerialize.parseObject(config);
					boItemName = jsonObject.getString("boItemName");
				} catch (Exception e) {
				}
			}
		}
		JSONObject json = new JSONObject();
		String addressAdvModeCustomCallback = SDK.getAppAPI().getProperty("_bpm.portal",
				"addressAdvModeCustomCallback");
		if (!UtilString.isEmpty(addressAdvModeCustomCallback)) {
			// Scripts run as admin by default. User entries switch the context to the selected
			// user, so the script sees that user's identity.
			UserContext uc = UserContext.fromUID("admin");
			JSONArray arr = JSONArray.parseArray(addressAdvModeCustomCallback);
			for (int i = 0; i < arr.size(); i++) {
				JSONObject item = arr.getJSONObject(i);
				if (item.containsKey("type") && type.equals(item.getString("type"))) {
					String fieldName = item.getString("fieldName");
					String value = item.getString("value");
					if (type.equals("user")) {
						value = value.replaceAll("#user#", user.getUID());
						uc = UserContext.fromUID(user.getUID());
					} else {
						value = value.replaceAll("#dept#", dept.getId());
					}
					// boItemName is inserted only when it consists of word characters. Otherwise
					// the placeholder becomes empty text.
					value = value.replaceAll("#boItemName#", boItemName != null && boItemName.matches("\\w*") ? boItemName : "");
					value = SDK.getRuleAPI().executeAtScript(value, uc);
					json.put(fieldName, value);
				}
			}
		}
		return json;
	}

	/**
	 * 页面入口
	 *
	 * @param params
	 * @return
	 */
	public String addressPage(RequestParams params) {
		// Builds the macros for the addressbook HTML template. It parses value, formData and
		// address config from the request, applies advanced and addressSetting options, fills
		// treeData with the first tree level, and then turns the current value into preselected
		// entries. getOrgTreeData has to run after addressSetting is applied, because it reads the
		// leafType and source-data fields that step sets.
		long start = System.currentTimeMillis();
		// 获取传递进来的值
		String value = params.get("value");
		JSONObject formData = JSONObject.parseObject(params.get("formData"));
		JSONObject config = JSONObject.parseObject(params.get("address"));
		JSONObject filter = config.getJSONObject("filter");
		String appId = params.get("appId");
		String addressDomId = params.get("addressDomId");
		// getBooleanValue gives false when the key is absent, so only an explicit true turns on
		// advanced mode.
		boolean isAdvMode = filter.getBooleanValue("isAdvMode");
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("appId", appId);
		macroLibraries.put("addressDomId", addressDomId);
		treeData = new JSONArray();
		String sep = config.getString("separator");
		// Defaults to multiple choice. In advanced mode the filter's own choiceType is ignored,
		// and only addressSetting below can change it.
		String choiceType = "multiple";// 可多选
		if (filter.containsKey("isAdvMode") && filter.getBoolean("isAdvMode")) {
			this.loadAdvancedAddressModel(config);
		} else if (filter.containsKey("choiceType")) {
			choiceType = filter.getString("choiceType");
		}

		// addressSetting overrides leafType and choiceType. A source-data class that resolves here
		// sets hasSourceDataClass for the template and sends value resolution below through the
		// plug-in.
		if (filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			this.leafType = addressSetting.getString("leafType");
			choiceType = addressSetting.getString("choiceType");
			String sourceDataClass = addressSetting.getString("sourceDataClass");
			String classAppId = appId;
				try {
					this.addressSourceData = getSourceDataClass(sourceDataClass, classAppId);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		// For multi-select, replaceStr removes spaces inside angle brackets before the value is
		// split on the separator. For example, "u1 <a b>" becomes "u1 <ab>", so a bracketed part
		// stays one item when the separator is a space.
		if (!"single".equals(choiceType)) {
			value = this.replaceStr(value);
		}
		macroLibraries.put("hasSourceDataClass",addressSourceData!=null);
		getOrgTreeData(filter, appId);

		macroLibraries.put("treeData", treeData);
		macroLibraries.put("config", config);
		macroLibraries.put("leafType", this.leafType);
		macroLibraries.put("isAdvMode", isAdvMode);
		macroLibraries.put("choiceType", choiceType);
		// Defaults map USERNAMEALIAS onto the picker's own DOM field. In advanced mode a non-empty
		// sourceField alone is enough to take both filter fields. The second check applies in any
		// mode, but only when both fields are set.
		String sourceField = "USERNAMEALIAS";
		String targetField = addressDomId;
		if(isAdvMode && !UtilString.isEmpty(filter.getString("sourceField"))){
			sourceField = filter.getString("sourceField");
			targetField = filter.getString("targetField");
		}
		if (!UtilString.isEmpty(filter.getString("sourceField")) && !UtilString.isEmpty(filter.getString("targetField"))) {
			sourceField = filter.getString("sourceField");
			targetField = filter.getString("targetField");
		}
		macroLibraries.put("targetField", targetField);
		macroLibraries.put("sourceField", sourceField);
		macroLibraries.put("language", getContext().getLanguage());

		// 已选择的地址薄的值设置
		JSONArray selectArray = new JSONArray();
		JSONArray unkownValue = new JSONArray();
		if (!UtilString.isEmpty(value)) {
			// 是否普通userID模式
			boolean isNormalUser = !isAdvMode && "user".equals(filter.getString("addressType"));
			boolean hasUID = false;
			boolean hasDeptId = false;
			boolean hasTeamId = false;
			String domSourceField = "";
			// sourceField and targetField are parallel comma lists, so source i feeds form field
			// i. The loop stops at the first pair that is an identifier for the leaf type: UID or
			// USERNAMEALIAS for users, DEPTID for departments, TEAMID for any leaf. It reads that
			// pair's form field when it is a different, non-empty field. For example, with sources
			// "USERNAME,UID", targets "A,B", DOM id "A" and B="u1 u2", index 1 sets hasUID and
			// value becomes "u1 u2".
			if (isAdvMode && !UtilString.isEmpty(filter.getString("sourceField"))
					&& !UtilString.isEmpty(filter.getString("targetField"))) {
				String[] sourceFields = filter.getString("sourceField").split(",");
				String[] targetFields = filter.getString("targetField").split(",");
				for (int i = 0; i < targetFields.length; i++) {
					// domSourceField records which source feeds the picker's own field; it is
					// "USERNAME" in the example above. Unresolved values carry it to the page.
					if (addressDomId.equals(targetFields[i])) {
						domSourceField = sourceFields[i];
					}
					String temp = value;
					if (!addressDomId.equals(targetFields[i]) && !UtilString.isEmpty(formData.getString(targetFields[i]))) {
						temp = formData.getString(targetFields[i]);
					}
					if (this.leafType.equals("user")
							&& ("UID".equals(sourceFields[i]) ||  "USERNAMEALIAS".equals(sourceFields[i]))) {
						hasUID = true;
					} else if (this.leafType.equals("dept") && "DEPTID".equals(sourceFields[i])) {
						hasDeptId = true;
					} else if ("TEAMID".equals(sourceFields[i])) {
						hasTeamId = true;
					}
					//高级模式才有源字段对应输出字段-----或者是普通模式用户类型
					if (hasUID || hasDeptId || hasTeamId) {
						value = temp;
						break;
					}
				}
			}
			// The separator is used as a regular expression by String.split, so a separator such
			// as "|" would need escaping in the config.
			String[] values = value.split(sep);
			if (isNormalUser || hasUID) {
				// A source-data plug-in resolves each piece itself and decides the display JSON.
				if(addressSourceData!=null){
					for (String v : values) {
						JSONObject json = addressSourceData.addressDisplayValue(appId, filter,getContext(),v);
						selectArray.add(json);
					}
				}else if(!value.contains("|")){
					List<UserModel> userList = SDK.getORGAPI().getUsersByUIDs(value.replaceAll(",", " "));
					for(UserModel user : userList){
						if (user != null) {
							selectArray.add(getUserJSON(user, sourceField, null));
						}
					}
				} else {
					// Each piece is in the composite form "uid|companyId|deptId|roleId" that
					// addUserMapNode and search produce. Only the first segment is looked up. The
					// full composite then replaces UID in the JSON, so the chosen part-time
					// position survives reselection. A piece is added only when exactly one user
					// matches.
					for (String v : values) {
						String userId = v.split("\\|")[0];
						List<UserModel> userList = SDK.getORGAPI().getUsersByUIDs(userId);
						if (userList.size() == 1 && userList.get(0) != null) {
							UserModel user = userList.get(0);
							JSONObject json = getUserJSON(user, sourceField,null);
							json.put("UID", v);
							selectArray.add(json);
						}
					}
				}
			} else if (hasDeptId) {
				for (String v : values) {
					if (addressSourceData != null) {
						JSONObject json = addressSourceData.addressDisplayValue(appId, filter, getContext(), v);
						selectArray.add(json);
					} else {
						DepartmentModel dept = DepartmentCache.getModel(v);
						if (dept != null) {
							selectArray.add(getDeptJSON(dept, sourceField));
						}
					}
				}
			} else if (hasTeamId) {
				for (String v : values) {
					TeamModel team = TeamCache.getModel(v);
					if (team != null) {
						selectArray.add(getTeamJSON(team));
					}
				}
			}

			// value为无法匹配的值或userids
			if (selectArray.size() == 0) {
				for (String v : values) {
					JSONObject json = new JSONObject();
					String uuid = UUIDGener.getUUID();
					json.put("id", uuid);
					json.put("name", v);
					json.put("type", "");
					json.put("sourceId", uuid);
					json.put("domSourceField", domSourceField);
					json.put("addressDomId", addressDomId);
					unkownValue.add(json);
				}
			}
		}
		macroLibraries.put("selectData", selectArray);
		macroLibraries.put("unkownValue", unkownValue);
		
		// Passes the current user's department path as a "|"-joined ID list.
		macroLibraries.put("userDepartmentIds", getUserTreeFulId("dept"));
		return HtmlPageTemplate.merge("_bpm.portal", "client.awsui.addressbook.htm", macroLibraries);
	}

	/**
	 * 获取地址薄所对应值名称
	 *
	 * @Method addressDisplayValue
	 * @param params
	 * @return
	 */
	public String addressDisplayValue(RequestParams params) {
		// Returns JSON with chip HTML under "data" and a hasValue flag. Config parsing matches
		// addressPage, but leafType and the source-data plug-in come only from addressSetting; the
		// advanced model is never loaded here.
		ResponseObject response = ResponseObject.newOkResponse();
		StringBuilder html = new StringBuilder();
		String value = params.get("value");
		String appId = params.get("appId");
		JSONObject formData = JSONObject.parseObject(params.get("formData"));
		JSONObject config = JSONObject.parseObject(params.get("address"));
		JSONObject filter = config.getJSONObject("filter");
		
		String choiceType = "multiple";// 可多选
		if (filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			this.leafType = addressSetting.getString("leafType");
			choiceType = addressSetting.getString("choiceType");
			String sourceDataClass = addressSetting.getString("sourceDataClass");
				try {
					this.addressSourceData = getSourceDataClass(sourceDataClass, appId);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		if (!"single".equals(choiceType)) {
			value = this.replaceStr(value);
		}

		String addressDomId = params.get("addressDomId");
		boolean readonly = false;

		boolean isAdvMode = filter.getBooleanValue("isAdvMode");
		boolean isNormalUser = !isAdvMode && "user".equals(filter.getString("addressType"));
		boolean hasUID = false;
		boolean hasDeptId = false;
		boolean hasTeamId = false;
		boolean hasSearchUID = true, hasSearchDeptId = true, hasSearchTeamId = true;
		// hasSearchUID, hasSearchDeptId and hasSearchTeamId start true. Each one drops to false
		// when a lookup of that kind fails, and hasValue then reports false for that kind.
		if (isAdvMode && !UtilString.isEmpty(filter.getString("sourceField"))
				&& !UtilString.isEmpty(filter.getString("targetField"))) {
			String[] sourceFields = filter.getString("sourceField").split(",");
			String[] targetFields = filter.getString("targetField").split(",");
			// selfName is true when the picker's own field is the target of an identifier or name
			// source. Membership is tested with contains on the literal list, so "UID" or
			// "DEPTNAME" both count.
			boolean selfName = false;
			for (int i = 0; i < targetFields.length; i++) {
				if (addressDomId.equals(targetFields[i]) && "UID,USERNAME,USERNAMEALIAS,DEPTID,DEPTNAME,TEAMID,TEAMNAME".contains(sourceFields[i])) {
					selfName = true;
				}
			}

			for (int i = 0; i < targetFields.length; i++) {
				String temp = value;
				if (!addressDomId.equals(targetFields[i]) && !UtilString.isEmpty(formData.getString(targetFields[i]))) {
					temp = formData.getString(targetFields[i]);
				}
				if (this.leafType.equals("user")
						&& ("UID".equals(sourceFields[i]) || "USERNAMEALIAS".equals(sourceFields[i]))) {
					hasUID = true;
				} else if (this.leafType.equals("dept") && "DEPTID".equals(sourceFields[i])) {
					hasDeptId = true;
				} else if ("TEAMID".equals(sourceFields[i])) {
					hasTeamId = true;
				}
				// When an identifier pair is found and selfName holds, the value is taken from the
				// paired form field, but only if the portal property isAutoChange is true. The
				// loop stops at the first identifier pair either way.
				if (selfName && (hasUID || hasDeptId || hasTeamId)) {
					boolean isAutoChange = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoChange",
							false);
					if (isAutoChange) {
						value = temp;
					}
					break;
				}
			}
		}
		List<UserModel> userList = new ArrayList<>();
		// 解析value
		String[] values;
		// Single choice treats the whole value as one item. Multiple choice splits on the
		// configured separator.
		if ("single".equals(choiceType)) {
			values = new String[1];
			values[0] = value;
		} else {
			String sep = config.getString("separator");
			values = value.split(sep);
		}
		if (hasDeptId) {
			for (String v : values) {
				// A plug-in result's id and name are used when present; otherwise the raw piece
				// stands in for each.
				if (addressSourceData != null) {
					JSONObject result = addressSourceData.addressDisplayValue(appId, filter, getContext(), v);
					html.append(getDisplayItem(readonly,
							result.containsKey("id") ? result.getString("id") : v,
							result.containsKey("id") ? result.getString("id") : v,
							result.containsKey("name") ? result.getString("name") : v,
							"&#59318;",null,config));
				} else {
					DepartmentModel dept = DepartmentCache.getModel(v);
					if (dept != null) {
						html.append(getDisplayItem(readonly, dept.getId(), dept.getId(), dept.getPathNameI18NOfCache(),
								"&#59318;",null,config));
					} else {
						// An unknown department ID is still shown as plain text with no icon, and
						// hasValue will report false for departments.
						hasSearchDeptId = false;
						html.append(getDisplayItem(readonly, v, v, v, null,null,config));
					}
				}
			}
		} else if (!isNormalUser && !hasUID) {
			if (hasTeamId) {
				for (String v : values) {
					if (addressSourceData != null) {
						JSONObject result = addressSourceData.addressDisplayValue(appId, filter, getContext(), v);
						html.append(getDisplayItem(readonly,
								result.containsKey("id") ? result.getString("id") : v,
								result.containsKey("id") ? result.getString("id") : v,
								result.containsKey("name") ? result.getString("name") : v,
								"&#58945;",null,config));
					} else {
						TeamModel team = TeamCache.getModel(v);
						if (team != null) {
							html.append(
									getDisplayItem(readonly, team.getId(), team.getId(), team.getName(), "&#58945;",null,config));
						} else {
							hasSearchTeamId = false;
							html.append(getDisplayItem(readonly, v, v, v, null,null,config));
						}
					}
				}
			}
		} else if (isNormalUser) {
			// An entry may be a composite "uid|..." value, and only its first segment is looked
			// up. Commas become spaces, so a single entry "u1,u2" can resolve two users. A count
			// mismatch clears hasSearchUID; for example, "u1,u9" with u9 unknown returns 1 user
			// against 2 IDs. Chips keep the full original entry as their value.
			for (String k : values) {
				String userid = k;
				if (k.contains("|")) {
					userid = k.split("\\|")[0];
				}
				userList = SDK.getORGAPI().getUsersByUIDs(userid.replaceAll(",", " "));
				if (userid.split(",").length != userList.size()) {
					hasSearchUID = false;
				}
				for (UserModel user : userList) {
					if (user != null) {
						html.append(getDisplayItem(readonly, k, k, user.getUserName(), "&#58939;",user,config));
					}
				}
			}
		} else {
			for (String v : values) {
				String val = v;
				if (v.contains("|")) {
					v = v.split("\\|")[0];
				}
				if (addressSourceData != null) {
					JSONObject result = addressSourceData.addressDisplayValue(appId, filter, getContext(), v);
					// The plug-in result is wrapped in a UserModelImpl carrying its name and id,
					// so it renders through the user-chip path of getDisplayItem.
					UserModelImpl user = new UserModelImpl();
					user.setUserName(result.containsKey("name") ? result.getString("name") : v);
					user.setUID(result.containsKey("id") ? result.getString("id") : v);
					html.append(getDisplayItem(readonly, val, val, v, "&#58939;",user,config));
				} else {
					// Exactly one match is required; otherwise the raw ID is shown as plain text
					// and hasSearchUID is cleared.
					userList = SDK.getORGAPI().getUsersByUIDs(v);
					if (userList.size() == 1 && userList.get(0) != null) {
						UserModel user = userList.get(0);
						html.append(getDisplayItem(readonly, val, val, v, "&#58939;",user,config));
					} else {
						hasSearchUID = false;
						html.append(getDisplayItem(readonly, v, v, v, null,null,config));
					}
				}
			}
		}
		// A non-empty value that produced no chips is shown piece by piece as plain text, so the
		// field never looks empty while it holds data.
		if (!UtilString.isEmpty(value) && html.length() == 0) {
			for (String v : values) {
				html.append(getDisplayItem(readonly, v, v, v, null,null,config));
			}
		}
		// hasValue is true only when an identifier mapping was detected and all lookups of that
		// kind succeeded. Plain user mode never sets hasUID, so it reports false.
		response.put("hasValue", (hasUID && hasSearchUID) || (hasDeptId && hasSearchDeptId) || (hasTeamId && hasSearchTeamId));
		response.put("data", html.toString());
		response.put("config", config);
		return response.toString();
	}

	/**
	 * Renders one chip. With a user, the sourceId attribute becomes the user's UID, the caller's
	 * sourceId moves to the span's userid attribute, and the localized user name replaces the
	 * given name.
	 */
	private String getDisplayItem(boolean readonly, String value, String sourceId, String name, String icon, UserModel user, JSONObject config) {
		StringBuilder html = new StringBuilder();
		String userid = value;
		String sourceid = sourceId;
		if (user != null) {
			sourceid = user.getUID();
			userid = sourceId;
			name = user.getUserNameI18N();
		}
		// All attribute values and text pass through escapeHtml. The icon is appended as given, so
		// only fixed entity strings are passed as icon.
		html.append("<div style='height:auto;' class='awsui-item" + (readonly ? " readonly" : "") + "' value='"
				+ escapeHtml(value) + "' sourceId='" + escapeHtml(sourceid) + "'>");
		if (!UtilString.isEmpty(icon)) {
			html.append("<div class='awsui-item-icon awsui-iconfont' style='font-size:13px !important;'>").append(icon)
					.append("</div>");
		}
		html.append("<div class='awsui-item-t'>");
		if (user != null) {
			boolean isAutoChange = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoChange", false);
			html.append("<span userid='"+escapeHtml(userid)+"' class='awsui-user-profile'>"+escapeHtml(isAutoChange ? user.getUserNameI18N() : name)+"</span>");
		} else {
			html.append(escapeHtml(name));
		}
		html.append("</div>");
		if (!readonly) {
			// The delete button embeds the whole config JSON, HTML-escaped, as the second argument
			// of the client deleteItem call.
			html.append("<div class='awsui-item-del awsui-iconfont' onclick='deleteItem(this," + escapeHtml(config)
					+ ");return false;'>&#59134;</div>");
		}
		html.append("</div>");
		return html.toString();
	}

	/**
	 * Escapes the five HTML-significant characters; for example, a<'b'> becomes
	 * a&lt;&#39;b&#39;&gt;. String.valueOf turns null into the text "null".
	 */
	private static String escapeHtml(Object obj) {
		String s = String.valueOf(obj);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 加载高级地址薄模型
	 * 
	 * @param config
	 */
	private void loadAdvancedAddressModel(JSONObject config) {
		// Builds the model handed to the filter plug-in. formData is parsed from the config's own
		// formData string. When filter is present, addressSetting is read without a null check.
		this.addressModel = new AdvancedAddressModel();
		JSONObject formData = JSONObject.parseObject(config.getString("formData"));
		this.addressModel.setFormData(formData);
		JSONObject filter = config.getJSONObject("filter");
		if (filter != null) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			this.addressModel.setChoiceType(addressSetting.getString("choiceType"));
			this.addressModel.setDelimiter(addressSetting.getString("delimiter"));
			this.addressModel.setLeafType(addressSetting.getString("leafType"));
			this.addressModel.setRange(addressSetting.getString("range"));
			this.addressModel.setFilterClass(addressSetting.getString("filterClass"));
			this.addressModel.setLayerFrom(addressSetting.getString("layerFrom"));
			this.addressModel.setLayerTo(addressSetting.getString("layerTo"));
			// Copies isDisplayMap from the field as it stands when the method is called, not from
			// addressSetting.
			this.addressModel.setDisplayMap(isDisplayMap);
			this.addressModel.setRootDetpId(addressSetting.getString("rootDetpId"));
			this.addressModel.setHideSubDeptAsCompany(addressSetting.containsKey("hideSubDeptAsCompany")?addressSetting.getBoolean("hideSubDeptAsCompany"):false);
			this.addressModel.setSourceField(filter.getString("sourceField"));
			this.addressModel.setTargetField(filter.getString("targetField"));
			
			// Process instance, transfer type and task IDs are copied only when the filter carries
			// them, so the plug-in can tell form context apart from standalone use.
			if(filter.containsKey("processInstId")){
				String instanceId = filter.getString("processInstId");
				this.addressModel.setInstanceId(instanceId);
			}
			
			if(filter.containsKey("transType")){
				String transType = filter.getString("transType");
				this.addressModel.setTransType(transType);
			}
			
			if(filter.containsKey("taskInstId")){
				String taskInstId = filter.getString("taskInstId");
				this.addressModel.setTaskId(taskInstId);
			}
		}
	}

	/**
	 * 获取明细表中地址簿字段的显示值
	 * 
	 * @param formEngineContext
	 * @param addressDomId
	 * @param value
	 * @param filter
	 * @return
	 */
	public String getGridValue(FormEngineContext formEngineContext, String addressDomId, String value, JSONObject filter) {
		// Turns a stored grid-cell value into display names joined by the delimiter. The delimiter
		// defaults to a space and is overridden by addressSetting's delimiter. This method also
		// resets leafType and the source-data plug-in from addressSetting.
		StringBuilder gridValue = new StringBuilder();
		boolean isAdvMode = filter.getBooleanValue("isAdvMode");
		boolean isNormalUser = !isAdvMode && "user".equals(filter.getString("addressType"));
		boolean isSelfUID = false, isSelfDeptId = false, isSelfTeamId = false;
		String sep = " ";
		if (filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			sep = addressSetting.getString("delimiter");
			this.leafType = addressSetting.getString("leafType");
			String sourceDataClass = addressSetting.getString("sourceDataClass");
			String appId = formEngineContext.getFormModel().getAppId();
			try {
				this.addressSourceData = getSourceDataClass(sourceDataClass,appId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Plug-in path: each piece becomes the plug-in's name, or stays as it is when no name
			// is returned. When the joined text ends with the delimiter, its last character is
			// cut.
			if(this.addressSourceData!=null){
				String[] values = value.split(sep);
				for (int i = 0; i < values.length; i++) {
					JSONObject json = addressSourceData.addressDisplayValue(appId, filter, getContext(),values[i]);
					if(json.containsKey("name")){
						gridValue.append(json.getString("name")).append(sep);
					}else{
						gridValue.append(values[i]).append(sep);
					}
				}
				value = gridValue.toString();
				if (value.endsWith(sep)) {
					value = value.substring(0, value.length() - 1);
				}	
				return value;
			}
		}
		// The default mapping is USERNAMEALIAS onto the cell's own field. deptSourceField and
		// deptTargetField take precedence over sourceField and targetField.
		String[] sourceFields = { "USERNAMEALIAS" };
		String[] targetFields = { addressDomId };
		if (filter.containsKey("deptSourceField")) {
			sourceFields = filter.getString("deptSourceField").split(",");
			targetFields = filter.getString("deptTargetField").split(",");
		} else if (filter.containsKey("sourceField")) {
			sourceFields = filter.getString("sourceField").split(",");
			targetFields = filter.getString("targetField").split(",");
		}
		for (int i = 0; i < targetFields.length; i++) {
			// A target matches the cell either exactly or with an "Address_" prefix. The first
			// identifier that matches the leaf type decides how the value is resolved.
			if (addressDomId.equals(targetFields[i]) || addressDomId.equals("Address_" + targetFields[i])) {
				if (("UID".equals(sourceFields[i]) || "USERNAMEALIAS".equals(sourceFields[i]))
						&& this.leafType.equals("user")) {
					isSelfUID = true;
					break;
				} else if ("DEPTID".equals(sourceFields[i]) && this.leafType.equals("dept")) {
					isSelfDeptId = true;
					break;
				} else if ("TEAMID".equals(sourceFields[i])) {
					isSelfTeamId = true;
					break;
				}
			}
		}
		String[] values = value.split(sep);
		if (isSelfDeptId) {
			for (String v : values) {
				DepartmentModel dept = DepartmentCache.getModel(v);
				if (dept != null) {
					gridValue.append(dept.getNameI18N()).append(sep);
				}
			}
		} else if (isNormalUser || isSelfUID) {
			// The user branch turns "&lt;" back into "<" and passes the whole value, not the split
			// pieces, as one UID list.
			value = value.replaceAll("&lt;", "<");
			List<UserModel> userList = SDK.getORGAPI().getUsersByUIDs(value);
			for (UserModel user : userList) {
				if (user != null) {
					gridValue.append(user.getUserNameI18N()).append(sep);
				}
			}
		} else if (isSelfTeamId) {
			for (String v : values) {
				TeamModel team = TeamCache.getModel(v);
				if (team != null) {
					gridValue.append(team.getNameI18N()).append(sep);
				}
			}
		} else {
			return value;
		}
		if (gridValue.length() == 0) {
			return value;
		}
		value = gridValue.toString();
		if (value.endsWith(sep)) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * 获取树节点结构数据
	 */
	public JSONArray getAddressTreeData(RequestParams params) {
		// Loads one tab of the tree. groupType selects org, role or team, and leafType comes from
		// the request. treeData is reset first, so nodes from an earlier call are discarded.
		JSONObject config = JSONObject.parseObject(params.get("address"));
		JSONObject filter = config.getJSONObject("filter");
		String groupType = params.get("groupType");
		String appId = params.get("appId");
		this.leafType = params.get("leafType");
		treeData = new JSONArray();
		switch (groupType) {
		case "org":
			getOrgTreeData(filter,appId);
			break;
		case "role":
			getRoleTreeData(filter, appId);
			break;
		case "team":
			getTeamTreeData(filter, appId);
			break;
		default:
			break;
		}
		// An empty or unknown group yields a single non-checkable placeholder node with id
		// "noData" and a localized label, so the client always gets at least one node.
		if (treeData.size() == 0) {
			JSONObject noData = new JSONObject();
			noData.put("iconCls", "noData");
			noData.put("iconFont", "&#59214;");
			noData.put("name", I18nRes.findValue("_bpm.platform", "暂无数据"));
			noData.put("open", true);
			noData.put("nocheck", true);
			noData.put("id", "noData");
			treeData.add(noData);
		}
		return treeData;
	}

	/**
	 * 获取组织数据节点
	 */
	public void getOrgTreeData(JSONObject filter,String appId) {
		// Builds the first organization level. addressSetting is read before the containsKey check
		// and is used only inside it, where it is non-null.
		String layerFromStr = "", layerToStr = "";
		JSONObject addressSetting = filter.getJSONObject("addressSetting");
		String addressType = filter.getString("addressType");
		if (filter.containsKey("addressSetting")) {
			String sourceDataClass = addressSetting.getString("sourceDataClass");
				try {
					this.addressSourceData = getSourceDataClass(sourceDataClass, appId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A resolved source-data plug-in supplies the entire tree and replaces all
				// built-in logic.
				if(this.addressSourceData!=null){
					this.treeData=this.addressSourceData.getOrgTreeData(appId,filter,getContext());
					return;
				}
			
			String filterClass = addressSetting.getString("filterClass");
			if (!UtilString.isEmpty(filterClass)) {
				// Filter plug-in errors are swallowed, so addressFilter keeps whatever value it
				// had before.
				try {
					this.addressFilter = getFilterClass(filterClass,appId);
				} catch (Exception e) {

				}
			}
			this.rootDetpId = addressSetting.getString("rootDetpId");
			layerFromStr = addressSetting.getString("layerFrom");
			// Layer bounds are parsed with Integer.parseInt. An empty string keeps the defaults -1
			// and 999999, and a non-numeric value throws NumberFormatException to the caller.
			if (!UtilString.isEmpty(layerFromStr)) {
				layerFrom = Integer.parseInt(layerFromStr);
			}
			layerToStr = addressSetting.getString("layerTo");
			if (!UtilString.isEmpty(layerToStr)) {
				layerTo = Integer.parseInt(layerToStr);
			}
			// A range of "team" shows the team tree instead of the organization.
			if ("team".equals(addressSetting.getString("range"))) {
				this.getTeamTreeData(filter, this.getAppId());
				return;
			}
		}
		String sourceField = filter.getString("sourceField");
		// Department pickers with a range other than "all" (ownerDept or virtual departments) are
		// built by getDeptAddressTreeData.
		if ("dept".equals(addressType) && filter.containsKey("range") && !"all".equals(filter.getString("range"))) {
			String range = filter.getString("range");
			getDeptAddressTreeData(sourceField,range);
			return;
		}
		
		// companyList is matched with String.contains on its raw text, so any ID that occurs in
		// the list text counts as included.
		companyList = filter.getString("companyList");
		CompanyModel currentCompany = getContext().getCompanyModel();
		String currentCompanyId = currentCompany.getId();
		//saas版入口获取机构树范围
		if ((UtilString.isEmpty(companyList)
				|| companyList.contains(currentCompanyId)) && this.isSaaSModel) {
			addCompanyNode(currentCompany, this.addressFilter);
			if (!UtilString.isEmpty(this.rootDetpId)) {
				String[] rootDetpIds = this.rootDetpId.split("\\|");
				for (String deptId : rootDetpIds) {
					DepartmentModel dept = DepartmentCache.getModel(deptId);
					if (dept != null && dept.getCompanyId().equals(currentCompanyId)) {
						addDepartmentNode(dept, currentCompanyId, sourceField);
					}
				}
			} else {
				long start = System.currentTimeMillis();
				List<DepartmentModel> deptList = new ArrayList<>();
				if(layerFrom==-1){
					deptList = DepartmentCache.getListOfParentDepartment(currentCompanyId, "0");	
				}else{
					deptList = DepartmentCache.getDepartmentListOfLayer(layerFrom,currentCompanyId);		
				}
				for (DepartmentModel dept : deptList) {
					addDepartmentNode(dept, dept.getCompanyId(), sourceField);
				}
			}
		}
		//非saas入口获取机构树范围
		if (!this.isSaaSModel) {
			//遍历公司
			Iterator<CompanyModel> it = CompanyCache.getCache().iteratorSorted(CompanyCache.SORT_ORDERINDEX);
			while (it.hasNext()) {
				CompanyModel company = it.next();
				if (!showClosedCompany && company.isClosed()) {
					continue;
				}
				
				if (!UtilString.isEmpty(companyList)
						&& !companyList.contains(company.getId())) {
					continue;
				}
				List<DepartmentModel> deptList = DepartmentCache.getListOfParentDepartment(company.getId(), "0");
				if (deptList.size() == 0) {
					continue;
				}
				if ((UtilString.isEmpty(companyList)
						|| companyList.contains(company.getId()))) {
					addCompanyNode(company, this.addressFilter);
					if (company.getId().equals(currentCompanyId)) {
						if (!UtilString.isEmpty(this.rootDetpId)) {
							String[] rootDetpIds = this.rootDetpId.split("\\|");
							for (String deptId : rootDetpIds) {
								DepartmentModel dept = DepartmentCache.getModel(deptId);
								if (dept != null
										&& dept.getCompanyId().equals(currentCompanyId)) {
									addDepartmentNode(dept, currentCompanyId, sourceField);
								}
							}
						} else {
							long start = System.currentTimeMillis();
							deptList = new ArrayList<>();
							if(layerFrom==-1){
								deptList = DepartmentCache.getListOfParentDepartment(
										currentCompanyId, "0");	
							}else{
								deptList = DepartmentCache.getDepartmentListOfLayer(layerFrom,currentCompanyId);		
							}
							for (DepartmentModel dept : deptList) {
								addDepartmentNode(dept, dept.getCompanyId(), sourceField);
							}
						}
					}
				}
				if (!UtilString.isEmpty(this.rootDetpId)) {
					boolean isOK = false;
					for (DepartmentModel dept : deptList) {
						if (this.rootDetpId.indexOf(dept.getId()) >= 0) {
							isOK = true;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 按范围获取部门树：本部门及兼职部门，或虚拟部门
	 * 
	 * @param sourceField
	 * @param range
	 */
	private void getDeptAddressTreeData(String sourceField, String range){
		// Builds department trees limited by range. companyJson and deptJson serve as seen-sets
		// (id mapped to 1), so each company and department is added only once.
		JSONObject companyJson = new JSONObject();
		JSONObject deptJson = new JSONObject();
		// ownerDept: adds the current company and department, then each part-time mapping's
		// department together with its company, unless already added.
		if("ownerDept".equals(range)){
			//添加当前公司
			CompanyModel currentCompany = getContext().getCompanyModel();
			String currentCompanyId = currentCompany.getId();
			addCompanyNode(currentCompany, null);
			companyJson.put(currentCompanyId, 1);
			//添加当前部门以及兼部门
			DepartmentModel dept = this.getContext().getDepartmentModel();
			addDepartmentNode(dept, dept.getCompanyId(), sourceField);
			deptJson.put(dept.getId(), 1);
			List<UserMapModel> userMap = UserMapCache.getMapListOfUser(this.getContext().getUID());
			for(UserMapModel mapModel : userMap){
				dept = DepartmentCache.getModel(mapModel.getDepartmentId());
				String companyId = dept.getCompanyId();
				if(!companyJson.containsKey(companyId)){
					addCompanyNode(CompanyCache.getModel(companyId), null);
					companyJson.put(companyId, 1);
				}
				if(!deptJson.containsKey(dept.getId())){
					addDepartmentNode(dept, dept.getCompanyId(), sourceField);
					deptJson.put(dept.getId(), 1);
				}
			}
		}else{
			// Any other range lists the user's virtual departments. Units marked inactive are
			// skipped, and each unit node is added once before its departments, with the
			// department's pid set to the unit ID.
			List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(this.getContext().getUID());
			if(vDMap!=null&&vDMap.size()>0){
				for(VDeptModel vDept : vDMap){
					VUnitModel vUnit = VCompanyCache.getModel(vDept.getUnitId());
					if(vUnit!=null&&!vUnit.isActive()){
						continue;
					}
					if(!companyJson.containsKey(vUnit.getId())){
						addVUnitNode(vUnit);
						companyJson.put(vUnit.getId(), 1);
					}
					addVDeptNode(vDept, vDept.getUnitId(), sourceField);
				}
			}
		}
	}

	/**
	 * 获取角色树节点结构
	 */
	public void getRoleTreeData(JSONObject config, String appId) {
		// Adds one non-checkable group node per role category, with the loop index as its id. Only
		// the first group is filled with roles now and shown open. getSubJsonData's roleGroup
		// branch splits its pid at "_" into an index and a category name.
		String[] groupNames = RoleCache.getCategoryNames();
		for (int i = 0; i < groupNames.length; i++) {
			String groupName = groupNames[i];
			Map<String, Object> jsonObject = new HashMap<>();
			jsonObject.put("id", i);
			jsonObject.put("name", I18nMetadataUtil.findValue("_bpm.platform", "ROLE_GROUPNAME_", groupName,
					this.getContext().getLanguage(), groupName));
			jsonObject.put("param1", groupName);
			jsonObject.put("requestType", "RoleGroup");
			jsonObject.put("iconCls", "roleGroup");
			jsonObject.put("iconFont", "&#xe749;");
			jsonObject.put("type", "roleGroup");
			jsonObject.put("open", i == 0 ? true : false);
			jsonObject.put("nocheck", true);
			this.treeData.add(jsonObject);
			if (i == 0) {
				Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
				while (roleList.hasNext()) {
					RoleModel roleModel = roleList.next();
					if (roleModel.getCategoryName().equals(groupName)) {
						getRoleNode(roleModel, i + "");
					}
				}
			}
		}
	}

	/**
	 * 获取team树节点结构
	 */
	public void getTeamTreeData(JSONObject config, String appId) {
		// teamId from addressSetting is a "|"-separated allow-list applied by filterTeamByTeamId.
		if (config.containsKey("addressSetting")) {
			JSONObject addressSetting = config.getJSONObject("addressSetting");
			this.teamId = addressSetting.getString("teamId");
		}
		/**
		 * 公共群组
		 */
		List<TeamModel> publicTeamList = TeamCache.getListOfPublic(getContext().getUID());
		// The public and private roots are added only when the user has teams of that kind, and
		// only the public root starts open. addTeamNode attaches top-level teams to these root
		// ids.
		if (publicTeamList.size() > 0) {
			JSONObject publicRoot = new JSONObject();
			publicRoot.put("id", "team_public");
			publicRoot.put("name", I18nRes.findValue("_bpm.platform", this.getContext().getLanguage(), "公共群组"));
			publicRoot.put("param1", "public");
			publicRoot.put("requestType", "team");
			publicRoot.put("iconCls", "teamGroup");
			publicRoot.put("iconFont", "&#xe621;");
			publicRoot.put("type", "teamGroup");
			publicRoot.put("open", true);
			publicRoot.put("nocheck", true);
			this.treeData.add(publicRoot);
		}
		/**
		 * 私有群组
		 */
		List<TeamModel> privateTeamList = TeamCache.getListOfPrivate(getContext().getUID());
		if (privateTeamList.size() > 0) {
			Map<String, Object> privateRoot = new HashMap<>();
			privateRoot.put("id", "team_private");
			privateRoot.put("name", I18nRes.findValue("_bpm.platform", this.getContext().getLanguage(), "私有群组"));
			privateRoot.put("param1", "private");
			privateRoot.put("requestType", "team");
			privateRoot.put("iconCls", "teamGroup");
			privateRoot.put("iconFont", "&#xe621;");
			privateRoot.put("type", "teamGroup");
			privateRoot.put("open", false);
			privateRoot.put("nocheck", true);
			this.treeData.add(privateRoot);
		}
		/**
		 * 第一级公共群组
		 */
		List<TeamModel> teamList = TeamCache.getListOfPublic(getContext().getUID());
		// Both team lists are fetched again and every team passes through the allow-list before
		// becoming a node.
		for (TeamModel team : teamList) {
			this.filterTeamByTeamId(team);
		}

		/**
		 * 第一级私有群组
		 */
		teamList = TeamCache.getListOfPrivate(getContext().getUID());
		for (TeamModel team : teamList) {
			this.filterTeamByTeamId(team);
		}
	}

	/**
	 * An empty teamId keeps every team. Otherwise only exact ID matches are kept; for example,
	 * "t1|t2" keeps t1 and t2 and drops t12.
	 */
	private void filterTeamByTeamId(TeamModel team) {
		if (!UtilString.isEmpty(this.teamId)) {
			String teamModelId = team.getId();
			String[] filterTeamIds = this.teamId.split("\\|");
			for (String filterTeamId : filterTeamIds) {
				if (filterTeamId.equals(teamModelId)) {
					this.addTeamNode(team);
				}
			}
		} else {
			this.addTeamNode(team);
		}
	}

	/**
	 * 添加公司节点
	 * 
	 * @param company
	 */
	private void addCompanyNode(CompanyModel company, AddressUIFilterInterface addressFilter) {
		// A company is left out when the filter plug-in rejects it or the user lacks company
		// security. Company nodes are nocheck, so they can't be selected.
		if(addressFilter!=null && !addressFilter.addressUIFlexCompanyFilter(this.getContext(), company,  this.addressModel)) {			
			return;
		}
		if(!SecurityUtil.hasCompanySec(this.getContext(), company.getId())){
			return;
		}
		JSONObject json = new JSONObject();
		json.put("id", company.getId());
		json.put("name", company.getNameI18N());
		json.put("iconCls", "company");
		json.put("iconFont", "&#xe6ff;");
		// 当前公司的下级部门默认展开
		boolean open = this.getContext().getCompanyModel().getId().equals(company.getId());
		json.put("open", open);
		json.put("nocheck", true);
		json.put("type", "company");
		json.put("COMPANYNAME", company.getName());
		json.put("COMPANYID", company.getId());
		json.put("COMPANYNO", company.getNo());
		this.treeData.add(json);
	}

	/**
	 * Shows a virtual unit as a company node. Its name is looked up as an i18n resource key, and
	 * its ID doubles as COMPANYNO.
	 */
	private void addVUnitNode(VUnitModel vUnit) {
		JSONObject json = new JSONObject();
		json.put("id", vUnit.getId());
		json.put("name", I18nRes.findValue("_bpm.platform",this.getContext().getLanguage(),vUnit.getName()));
		json.put("iconCls", "company");
		json.put("iconFont", "&#xe6ff;");
		boolean open = false;
		json.put("open", open);
		json.put("nocheck", true);
		json.put("type", "company");
		json.put("COMPANYNAME", vUnit.getName());
		json.put("COMPANYID", vUnit.getId());
		json.put("COMPANYNO", vUnit.getId());
		this.treeData.add(json);
	}
	
	/**
	 * 添加部门节点
	 * 
	 * @param dept
	 * @param pid
	 */
	private void addDepartmentNode(DepartmentModel dept, String pid, String sourceField) {
		// Gates run in this order: null, closed, layer range, filter plug-in, hidden unit, then
		// owner-department range. A department that fails any gate is not added.
		if (dept == null) {
			return;
		}
		if (!showClosedDept && dept.isClosed()) {
			return;
		}
		// Layer example: with layerFrom 2 and layerTo 3, a layer-1 department is dropped. A
		// layer-2 department is kept and re-parented to its company ID so it sits directly under
		// the company node. A layer-3 department keeps the given pid.
		if (dept.getLayer() < layerFrom || dept.getLayer() > layerTo) {
			return;
		}
		if (dept.getLayer() == layerFrom) {
			pid = dept.getCompanyId();
		}
		
		if(addressFilter!=null) {
			boolean filterResult = addressFilter.addressUIFlexDepartmentFilter(this.getContext(), dept, this.addressModel);
			if(!filterResult) {
				return;
			}
		}
		if(this.addressModel!=null && this.addressModel.isHideSubDeptAsCompany() && dept.isUnit()){
			return;
		}
		/**
		 * 这里根据参数userRange判断下只要部门人员的时候
		 */
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		// With the portal property userRange set to "ownerdept" and user leaves, only departments
		// whose IDs occur in the current user's department path string are shown.
		if("ownerdept".equals(userRange) && "user".equals(this.leafType)){
			if(!this.getContext().getDepartmentModel().getPathIdOfCache().contains(dept.getId())){
				return;
			}
		}
		JSONObject json = new JSONObject();
		json.put("iconCls", "dept");
		json.put("iconFont", "&#59318;");
		json.put("pid", pid);
		json.put("type", "dept");
		if (this.leafType.equals("dept")) {
			json.put("leaf", true);
		}
		json.put("open", false);
		json.put("layer", dept.getLayer());
		// size carries the department's user count from UserCache.
		json.put("size", UserCache.getUserSizeOfDepartment(dept.getId()));
		// getDeptJSON is merged last, so its id, name and type overwrite any same-named keys set
		// above.
		json.putAll(this.getDeptJSON(dept, sourceField));
		this.treeData.add(json);
	}

	/**
	 * 添加虚拟部门节点
	 * @param vdept
	 * @param pid
	 */
	private void addVDeptNode(VDeptModel vdept, String pid, String sourceField) {
		// Virtual departments get no layer, closed or filter gates, and their pid is the unit ID
		// given by the caller.
		if (vdept == null) {
			return;
		}
		JSONObject json = new JSONObject();
		json.put("iconCls", "dept");
		json.put("iconFont", "&#59318;");
		json.put("pid", pid);
		if (this.leafType.equals("dept")) {
			json.put("leaf", true);
		}
		json.put("open", false);
		json.put("layer", vdept.getLayer());
		json.put("id",vdept.getId());
		json.put("name", I18nRes.findValue("_bpm.platform",this.getContext().getLanguage(),vdept.getName()));
		json.put("type", "dept");
		json.putAll(this.getVDeptJSON(vdept, sourceField));
		this.treeData.add(json);
	}
	
	/**
	 * 获取部门信息
	 * @param dept
	 * @return
	 */
	private JSONObject getDeptJSON(DepartmentModel dept, String sourceField) {
		// Always sets id, name, type and full path. When sourceField is set, it builds a table of
		// every department and company attribute plus the custom fields from
		// AdvancedAdrressUtil.getCustomCallBack. Only the requested names are copied; for example,
		// "DEPTNAME,DEPTNO" adds exactly those two keys, and an unknown name is stored as null.
		JSONObject json = new JSONObject();
		json.put("sourceId", dept.getId());
		json.put("id", dept.getId());
		json.put("name", dept.getNameI18N());
		json.put("type", "dept");
		json.put("fullPathName", dept.getPathNameI18NOfCache());
		//源字段输出
		if (!UtilString.isEmpty(sourceField)) {
			CompanyModel company = CompanyCache.getModel(dept.getCompanyId());
			JSONObject temp = new JSONObject();
			temp.put("COMPANYNAME", company.getName());
			temp.put("COMPANYID", company.getId());
			temp.put("COMPANYNO", company.getNo());
			temp.put("FULLDEPTNAME", dept.getPathNameI18NOfCache());
			temp.put("FULLDEPTID", dept.getPathIdOfCache());
			temp.put("DEPTNAME", dept.getNameI18N());
			temp.put("DEPTID", dept.getId());
			temp.put("DEPTFULLPATHID", dept.getPathIdOfCache());
			temp.put("DEPTFULLPATHNAME", dept.getPathNameI18NOfCache());
			temp.put("DEPTNO", dept.getNo());
			temp.put("DEPTZONE", dept.getZone());
			temp.put("DEPTTYPE", dept.getType());
			temp.put("EXT1", dept.getExt1());
			temp.put("EXT2", dept.getExt2());
			temp.put("EXT3", dept.getExt3());
			temp.put("EXT4", dept.getExt4());
			temp.put("EXT5", dept.getExt5());
			temp.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, dept));
			String[] sourceFields = sourceField.split(",");
			for(String field : sourceFields){
				json.put(field, temp.getString(field));
			}
		}
		return json;
	}
	
	/**
	 * Same output shape as getDeptJSON for a virtual department. Zone and type are empty,
	 * COMPANYNO repeats the unit ID, and the table names are not localized.
	 */
	private JSONObject getVDeptJSON(VDeptModel vDept, String sourceField) {
		JSONObject json = new JSONObject();
		json.put("sourceId", vDept.getId());
		json.put("id", vDept.getId());
		json.put("name",I18nRes.findValue("_bpm.platform",this.getContext().getLanguage(), vDept.getName()));
		json.put("type", "dept");
		//源字段输出
		if (!UtilString.isEmpty(sourceField)) {
			VUnitModel vUnit = VCompanyCache.getModel(vDept.getUnitId());
			JSONObject temp = new JSONObject();
			temp.put("COMPANYNAME", vUnit.getName());
			temp.put("COMPANYID", vUnit.getId());
			temp.put("COMPANYNO", vUnit.getId());
			temp.put("FULLDEPTNAME", vDept.getPathName());
			temp.put("FULLDEPTID", vDept.getPathId());
			temp.put("DEPTNAME", vDept.getName());
			temp.put("DEPTID", vDept.getId());
			temp.put("DEPTFULLPATHID", vDept.getPathId());
			temp.put("DEPTFULLPATHNAME", vDept.getPathName());
			temp.put("DEPTNO", vDept.getNo());
			temp.put("DEPTZONE", "");
			temp.put("DEPTTYPE", "");
			temp.put("EXT1", vDept.getExt1());
			temp.put("EXT2", vDept.getExt2());
			temp.put("EXT3", vDept.getExt3());
			temp.put("EXT4", vDept.getExt4());
			temp.put("EXT5", vDept.getExt5());
			String[] sourceFields = sourceField.split(",");
			for(String field : sourceFields){
				json.put(field, temp.getString(field));
			}
		}
		return json;
	}

	/**
	 * getSubJsonData and search set this from addressSetting's allUser. When it is true, closed
	 * users still pass addUserNode and search.
	 */
	private boolean allUser = false;
	/**
	 * 添加用户节点
	 * 
	 * @param user
	 * @param pid
	 */
	private void addUserNode(UserModel user, String pid, String sourceField, boolean validate) {
		// With validate true, scope rules are applied: the SaaS company, root departments, layer
		// range, companyList and hidden units. loadUser passes false because the tree walk already
		// gated the department. The filter plug-in, the owner-department range and company
		// security always apply.
		if (user == null) {
			return;
		}
		if (user.isClosed() && !allUser){
			return;
		}

		DepartmentModel dept = DepartmentCache.getModel(user.getDepartmentId());
		if (validate) {
			if (this.isSaaSModel && (dept != null && !this.getContext().getDepartmentModel().getCompanyId().equals(dept.getCompanyId()))) {
				return;
			} 
			// The root-department test uses indexOf on the full ID path that
			// DepartmentCache.getFullID returns for the user's department. A user passes when any
			// "|"-separated root occurs in it.
			if (!UtilString.isEmpty(this.rootDetpId)) {
				boolean isOK = false;
				String[] rootDetpIds = this.rootDetpId.split("\\|");
				for (String deptId : rootDetpIds) {
					if (DepartmentCache.getFullID(user.getDepartmentId()).indexOf(deptId) >= 0) {
						isOK = true;
						break;
					}
				}
				if (!isOK) {
					return;
				}
			}
			if (dept.getLayer() < layerFrom || dept.getLayer() > layerTo) {
				return;
			}

			// 公司范围过滤
			if (!UtilString.isEmpty(companyList) && !companyList.contains(dept.getCompanyId())) {
				return;
			}
			if(this.addressModel!=null && this.addressModel.isHideSubDeptAsCompany() && dept.isUnit()){
				return;
			}
		}
		if(addressFilter!=null) {
			boolean filterResult = addressFilter.addressUIFlexUserFilter(this.getContext(), user, this.addressModel);
			if(!filterResult) {
				return;
			}
		}
		/**
		 * 这里根据参数userRange判断下只要部门人员的时候，只获取树每层当前用户的所属部门人员
		 */
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		if("ownerdept".equals(userRange) && "user".equals(this.leafType)){
			if(!this.getContext().getDepartmentModel().getPathIdOfCache().contains(user.getDepartmentId())){
				return;
			}
		}
		CompanyModel company = CompanyCache.getModel(dept.getCompanyId());		
		if(company!=null && !SecurityUtil.hasCompanySec(this.getContext(), company.getId())){
			return;
		}
		
		JSONObject json = new JSONObject();
		json.put("pid", pid);
		// Managers get the icon as an object with a colour instead of a plain entity string.
		if (user.isManager()) {
			json.put("iconFont",UtilSerialize.parseObject("{'code':'&#58939;','color':'#DA2912'}"));
		} else {
			json.put("iconFont", "&#58939;");
		}
		json.put("sourceName", user.getUserNameI18N());
		json.put("type", "user");
		json.put("leaf", true);
		json.putAll(this.getUserJSON(user, sourceField,null));
		// When the portal property onlineIcon is "true", an online marker is appended to the
		// displayed name, while sourceName keeps the plain localized name.
		String onlineIcon = SDK.getAppAPI().getProperty("_bpm.portal", "onlineIcon");
		String name = user.getUserNameI18N();
		if("true".equals(onlineIcon)) {
			name+=SDK.getPortalAPI().getOnlineIcon(user.getUID());
		}
		json.put("name", name);
		// The id is the UID plus the parent ID, so one user listed under several parents gets
		// distinct node ids.
		json.put("id", user.getUID()+"_"+pid);
		this.treeData.add(json);
	}

	/**
	 * 添加用户兼职部门节点，并不过滤节点是否已经存在于树
	 * 
	 * @param userMap
	 * @param companyId
	 * @param pid
	 */
	private void addUserMapNode(UserMapModel userMap, String companyId, String pid, String sourceField, boolean validate) {
		// Adds a node for a part-time (mapped) position and does not check whether the user
		// already appears under the same parent. Closed users are skipped here regardless of
		// allUser.
		UserModel user = UserCache.getModel(userMap.getUID());
		if (user == null || user.isClosed()) {
			return;
		}
		if(addressFilter!=null) {
			boolean filterResult = addressFilter.addressUIFlexUserFilter(this.getContext(), user, this.addressModel);
			if(!filterResult) {
				return;
			}
		}
		// The suffix is the localized part-time label in parentheses, or nothing when the portal
		// property isDisplayMapText is "false".
		String mapStr = "("+I18nRes.findValue("_bpm.platform", "兼")+")";
		String isDisplayMapText = SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText");
		if("false".equals(isDisplayMapText)){
			mapStr = "";
		}
		if (validate) {
			DepartmentModel dept = DepartmentCache.getModel(userMap.getDepartmentId());
			if (dept == null) {
				return;
			}
			if (!showClosedDept && dept.isClosed()) {
				return;
			}
			if (dept.getLayer() < layerFrom || dept.getLayer() > layerTo) {
				return;
			}
			/**
			 * 公司过滤
			 */
			CompanyModel company = CompanyCache.getModel(dept.getCompanyId());		
			if(company!=null && !SecurityUtil.hasCompanySec(this.getContext(), company.getId())){
				return;
			}
		}
		JSONObject json = new JSONObject();
		json.put("name", user.getUserName()+mapStr);
		json.put("pid", pid);
		if (userMap.isManager()) {
			json.put("iconFont", UtilSerialize.parseObject("{'code':'&#58939;','color':'#DA2912'}"));
		} else {
			json.put("iconFont",  "&#58939;");
		}
		json.put("type", "user");
		json.put("leaf", true);
		// isDisplayMap is reread from the request's "config" parameter on every call and
		// overwrites the field for the rest of the request.
		Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
		String config = parameters.get("config");
		JSONObject configJson = JSONObject.parseObject(config);
		JSONObject filter = configJson.getJSONObject("filter");
		if (filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			isDisplayMap = addressSetting.getBooleanValue("isDisplayMap");
		}
		// Unless both flags are off, getUserJSON receives the mapping, so department and role
		// outputs describe the part-time position rather than the main one.
		if(!isMapFormat&&!isDisplayMap){
			json.putAll(this.getUserJSON(user, sourceField,null));
		}else{
			json.putAll(this.getUserJSON(user, sourceField,userMap));
		}
		// The name and id set earlier are overwritten below. The tree receives the localized name
		// with its suffix, and uid_pid as the id.
		json.put("id", userMap.getDepartmentId()+"_"+user.getUID());
		json.put("sourceName", user.getUserNameI18N());
		String onlineIcon = SDK.getAppAPI().getProperty("_bpm.portal", "onlineIcon");
		String name = user.getUserNameI18N();
		if("true".equals(onlineIcon)) {
			name+=SDK.getPortalAPI().getOnlineIcon(user.getUID());
		}
		json.put("name", name+mapStr);
		json.put("id", user.getUID()+"_"+pid);
		// With isMapFormat, UID becomes "uid|companyId|deptId|roleId". The id gets a "_0" suffix
		// so it differs from the user's main node under the same parent, for example "u1_d3_0"
		// against "u1_d3".
		if (this.isMapFormat)  {
			json.put("UID", user.getUID()+"|" + companyId+"|" + userMap.getDepartmentId()+"|"+userMap.getRoleId());			
			json.put("id",user.getUID()+"_"+pid +"_"+"0");
		}
		this.treeData.add(json);
	}

	/**
	 * 获取用户信息
	 * 
	 * @method getUserJSON
	 * @param user
	 * @return
	 */
	private JSONObject getUserJSON(UserModel user, String sourceField, UserMapModel userMap) {
		// Always includes id, name and alias. With sourceField set, department and role come from
		// the mapping when one is given, and a full attribute table is assembled from which only
		// the requested names are copied; for example, "UID,DEPTNAME" yields those two keys.
		JSONObject json = new JSONObject();
		json.put("sourceId", user.getUID());
		json.put("id", user.getUID());
		json.put("name", user.getUserNameI18N());
		json.put("type", "user");
		json.put("USERNAMEALIAS", user.getUserNameAlias());
		if (!UtilString.isEmpty(sourceField)) {
			String deptId = user.getDepartmentId();
			String roleId = user.getRoleId();
			if(userMap!=null){
				deptId = userMap.getDepartmentId();
				roleId = userMap.getRoleId();
			}
			DepartmentModel dept = DepartmentCache.getModel(deptId);
			CompanyModel companyModel = CompanyCache.getModel(dept.getCompanyId());
			JSONObject temp = new JSONObject();
			temp.put("COMPANYNAME", companyModel.getName());
			temp.put("COMPANYID", companyModel.getId());
			temp.put("COMPANYNO", companyModel.getNo());
			temp.put("EMAIL", user.getEmail());
			temp.put("USERNAME", user.getUserName());
			temp.put("DEPTID", deptId);
			temp.put("DEPTFULLPATHID", dept.getPathIdOfCache());
			temp.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
			// Joins the company name and the department path with "//".
			temp.put("DEPTFULLPATHNAMEWITHCOMPNAY", companyModel.getName()+"//"+dept.getPathNameOfCache());
			temp.put("DEPTNAME", dept.getName());
			temp.put("DEPTNO", dept.getNo());
			temp.put("ROLEID", roleId);
			temp.put("UID",user.getUID());
			temp.put("USERID", user.getUniqueId());
			temp.put("USERNO", user.getUserNo());
			temp.put("USERNAME", user.getUserName());
			temp.put("USERNAMEALIAS", user.getUserNameAlias());
			temp.put("EMAIL", user.getEmail());
			temp.put("OFFICETEL", user.getOfficeTel());
			temp.put("MOBILE", user.getMobile());
			temp.put("OFFICEFAX", user.getOfficeFax());
			temp.put("POSITIONNAME", user.getPositionName());
			temp.put("POSITIONNO", user.getPositionNo());
			temp.put("POSITIONLAYER", user.getPositionLayer());
			temp.put("EXT1", user.getExt1());
			temp.put("EXT2", user.getExt2());
			temp.put("EXT3", user.getExt3());
			temp.put("EXT4", user.getExt4());
			temp.put("EXT5", user.getExt5());
			// Custom callback fields are merged last, so a configured fieldName can overwrite a
			// built-in key of the same name.
			temp.putAll(getCustomCallBack("user", user, null));
			String[] sourceFields = sourceField.split(",");
			for (String field : sourceFields) {
				json.put(field, temp.getString(field));
			}
		}
		return json;
	}

	/**
	 * 添加角色节点
	 * 
	 * @param role
	 * @param pid
	 */
	private void getRoleNode(RoleModel role, String pid) {
		// pid is the index of the role group node, so each role hangs under the group created by
		// getRoleTreeData.
		JSONObject json = new JSONObject();
		json.put("id", role.getId());
		json.put("iconCls", "role");
		json.put("iconFont", "&#59048;");
		json.put("pid", pid);
		json.put("name", role.getNameI18N());
		json.put("open", false);
		json.put("type", "role");
		this.treeData.add(json);
	}

	/**
	 * 添加team节点
	 * 
	 * @param team
	 */
	private void addTeamNode(TeamModel team) {
		JSONObject json = new JSONObject();
		json.put("id", team.getId());
		json.put("iconCls", "team");
		json.put("iconFont", "&#xe6f9;");
		// A parent "0" marks a top-level team. It is attached to team_public or team_private
		// according to its type, matching the roots made by getTeamTreeData.
		String pid = team.getParentId();
		if ("0".equals(pid)) {
			if (team.getTeamType() == TeamConst.TEAM_TYPE_PUBLIC) {
				pid = "team_public";
			} else {
				pid = "team_private";
			}
		}
		json.put("pid", pid);
		json.put("name", team.getNameI18N());
		// Team leaves are marked as leaves. The open flag is then forced to false whatever the
		// leaf type.
		if (this.leafType.equals("team")) {
			json.put("leaf", true);
		} else {
			json.put("open", false);
		}
		json.put("open", false);
		json.putAll(this.getTeamJSON(team));
		this.treeData.add(json);
	}

	/**
	 * 获取team信息
	 * 
	 * @method getTeamJSON
	 * @param team
	 * @return
	 */
	private JSONObject getTeamJSON(TeamModel team) {
		// Carries TEAMID and TEAMNAME so the same field mapping used for users and departments
		// works for teams.
		JSONObject json = new JSONObject();
		json.put("sourceId", team.getId());
		json.put("id", team.getId());
		json.put("name", team.getNameI18N());
		json.put("type", "team");
		json.put("TEAMID", team.getId());
		json.put("TEAMNAME", team.getName());
		return json;
	}

	/**
	 * 异步获取数据
	 * @param params
	 * @return
	 */
	public String getSubJsonData(RequestParams params) {
		// Loads the children of one node, chosen by pType and pid. It returns a JSON array string
		// and resets treeData before building it.
		long start = System.currentTimeMillis();
		String pid = params.get("pid");
		String appId = params.get("appId");
		String pType = params.get("pType");
		String sourceField = params.get("sourceField");
		JSONObject config = JSONObject.parseObject(params.get("config"));
		JSONObject filter = config.getJSONObject("filter");
		// The ownerDept range is built entirely by getDeptAddressTreeData, so child requests
		// return an empty array.
		if("ownerDept".equals(filter.getString("range"))){
			return "[]";
		}
		if (filter.containsKey("isAdvMode")) {
			if (filter.getBoolean("isAdvMode")) {
				this.loadAdvancedAddressModel(config);
			} 
		}
		String filterClass = "", layerFromStr = "", layerToStr = "";
		this.companyList = filter.getString("companyList");

		// addressSetting sets allUser, the map flags and leafType for this request. Without it,
		// only isMapFormat is taken from config's commonfilter, and the other fields keep their
		// current values.
		if (filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			Boolean tb = addressSetting.getBoolean("allUser");
			this.allUser = tb!=null&&tb;
			this.isDisplayMap = addressSetting.getBooleanValue("isDisplayMap");
			this.isDisplayOtherMap = addressSetting.getBooleanValue("isDisplayOtherMap");
			this.isMapFormat = addressSetting.getBooleanValue("isMapFormat");
			this.leafType = addressSetting.getString("leafType");
			String sourceDataClass = addressSetting.getString("sourceDataClass");
				try {
					this.addressSourceData = getSourceDataClass(sourceDataClass,appId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A source-data plug-in supplies the children directly, and every built-in branch
				// is skipped.
				if(this.addressSourceData!=null){
					this.treeData=this.addressSourceData.getSubJsonData(appId,filter,getContext(),pid,pType);
					return treeData.toString();
				}
			filterClass = addressSetting.getString("filterClass");
			this.rootDetpId = addressSetting.getString("rootDetpId");
			if (!UtilString.isEmpty(filterClass)) {
				try {
					this.addressFilter = getFilterClass(filterClass,appId);
				} catch (Exception e) {
				}
			}
			
			this.rootDetpId = addressSetting.getString("rootDetpId");
			layerFromStr = addressSetting.getString("layerFrom");
			if (!UtilString.isEmpty(layerFromStr)) {
				layerFrom = Integer.parseInt(layerFromStr);
			}
			layerToStr = addressSetting.getString("layerTo");
			if (!UtilString.isEmpty(layerToStr)) {
				layerTo = Integer.parseInt(layerToStr);
			}
		}else {
			if(config.containsKey("commonfilter")) {
				JSONObject commonfilter = config.getJSONObject("commonfilter");
				this.isMapFormat = commonfilter.getBooleanValue("isMapFormat");
			}
		}
		treeData = new JSONArray();
		// A company node's children are its root departments when any are configured, otherwise
		// its layer-1 departments.
		if (pType.equals("company")) {
			if (!UtilString.isEmpty(this.rootDetpId)) {
				String[] rootDetpIds = this.rootDetpId.split("\\|");
				for (String deptId : rootDetpIds) {
					DepartmentModel dept = DepartmentCache.getModel(deptId);
					if (dept.getCompanyId().equals(pid)) {
						addDepartmentNode(dept, pid, sourceField);
					}
				}
			} else {
				List<DepartmentModel> deptList = DepartmentCache.getDepartmentListOfLayer(1,pid);
				for (DepartmentModel dept : deptList) {
					addDepartmentNode(dept, dept.getCompanyId(), sourceField);
				}
			}
		} else if (pType.equals("dept")) {
			// The "low" people-list priority puts sub-departments before users; any other value
			// lists users first.
			if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
				this.loadDeptAndUser(pid,sourceField);
			} else {
				this.loadUserAndDept(pid,sourceField);
			}
		} else if (pType.equals("roleGroup")) {
			// The pid is expected as "index_category". ss[0] becomes the parent node and ss[1]
			// selects the roles; for example, "2_Sales" adds Sales roles under group node 2.
			String[] ss = pid.split("_");
			Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
			while (roleList.hasNext()) {
				RoleModel roleModel = roleList.next();
				if (roleModel.getCategoryName().equals(ss[1])) {
					getRoleNode(roleModel, ss[0]);
				}
			}
		} else if (pType.equals("role")) {
			
			List<UserModel> list = UserCache.getUserListOfRole(pid);
			Collections.sort(list, new AddressBookUserComparator());
			// Three-role admin accounts are hidden. With HighSecurity on, system, security and
			// auditor masters are hidden unless show3PUser is "true". With it off, the 3P accounts
			// are always hidden. The same rule repeats in the loaders below.
			boolean show3PUser = HighSecurityModel.getProperty("show3PUser").equals("true");
			for (UserModel user : list) {
				if (HighSecurity.isON()) {
					if (!show3PUser && (GradeSecurityUtil.isSystemMaster(user.getUID())
							|| GradeSecurityUtil.isSecurityMaster(user.getUID())
							|| GradeSecurityUtil.isAuditorMaster(user.getUID()))) {
						continue;
					}
				} else {
					if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID())
							|| HighSecurity.is3PAuditor(user.getUID())) {
						continue;
					}
				}
				this.addUserNode(user, pid, sourceField, true);
			}				
		} else if (pType.equals("team")) {
			// A team node's children are its sub-teams in order-index order. Members follow unless
			// leaves are teams.
			List<TeamModel> teamList = new ArrayList<>();
			Iterator<TeamModel> it = TeamCache.getInstance().iteratorSorted(TeamCache.SORT_ORDERINDEX);
			while (it.hasNext()) {
				TeamModel model = it.next();
				teamList.add(model);
			}
			for (TeamModel team : teamList) {
				if (team.getParentId().equals(pid)) {
					addTeamNode(team);
				}
			}
			if (!"team".equals(this.leafType)) {
				String teamUserSort = SDK.getAppAPI().getProperty("_bpm.portal", "teamUserSort");
				boolean show3PUser = HighSecurityModel.getProperty("show3PUser").equals("true");
				// A teamUserSort of "org" goes through getTeamMember, which drops closed users and
				// sorts the list. Otherwise members come in membership order, and addUserNode
				// drops closed users unless allUser is set.
				if ("org".equals(teamUserSort)) {
					List<UserModel> userList = this.getTeamMember(pid);
					Collections.sort(userList, new AddressBookUserComparator());
					for (UserModel user : userList) {
						if (HighSecurity.isON()) {
							if (!show3PUser && (GradeSecurityUtil.isSystemMaster(user.getUID())
									|| GradeSecurityUtil.isSecurityMaster(user.getUID())
									|| GradeSecurityUtil.isAuditorMaster(user.getUID()))) {
								continue;
							}
						} else {
							if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID())
									|| HighSecurity.is3PAuditor(user.getUID())) {
								continue;
							}
						}
						this.addUserNode(user, pid, sourceField, true);
					}	
				} else {
					Iterator<TeamMemberModel> members = TeamMemberCache.getListOfMember(pid);
					while (members.hasNext()) {
						TeamMemberModel teamMember = members.next();
						String userId = teamMember.getUserId();
						UserModel user = UserCache.getModel(userId);
						if (HighSecurity.isON()) {
							if (!show3PUser && (GradeSecurityUtil.isSystemMaster(user.getUID())
									|| GradeSecurityUtil.isSecurityMaster(user.getUID())
									|| GradeSecurityUtil.isAuditorMaster(user.getUID()))) {
								continue;
							}
						} else {
							if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID())
									|| HighSecurity.is3PAuditor(user.getUID())) {
								continue;
							}
						}
						this.addUserNode(user, pid, sourceField, true);
					}
				}
			}
		}
		return treeData.toString();
	}

	/**
	 * Same content as loadUserAndDept; only the order of departments and users differs.
	 */
	private void loadDeptAndUser(String pid, String sourceField) {
		// 下级部门
		List<DepartmentModel> deptList = DepartmentCache.getSubDepartments(pid);
		for (DepartmentModel dept : deptList) {
			addDepartmentNode(dept, dept.getParentDepartmentId(), sourceField);
		}
		// 直属员工
		this.loadUser(pid, sourceField);
	}
	
	private void loadUserAndDept(String pid, String sourceField) {
		// 直属员工
		this.loadUser(pid, sourceField);
		// 下级部门
		List<DepartmentModel> deptList = DepartmentCache.getSubDepartments(pid);
		for (DepartmentModel dept : deptList) {
			addDepartmentNode(dept, dept.getParentDepartmentId(), sourceField);
		}
	}

	/**
	 * Lists a department's people in four passes: managers, part-time managers, other users, then
	 * other part-time entries. Managers therefore appear first. Part-time entries appear only when
	 * isDisplayMap is set and the mapping is shown.
	 */
	private void loadUser(String pid, String sourceField) {
		// 叶子节点不是用户时不加载人员
		if (!this.leafType.equals("user")) {
			return;
		}
		boolean show3PUser = HighSecurityModel.getProperty("show3PUser").equals("true");
		Iterator<UserModel> it = UserCache.getUserListOfDepartment(pid);
		while (it.hasNext()) {
			UserModel user = it.next();
			if (!user.isManager()) {
				continue;
			}
			if (HighSecurity.isON()) {
				if (!show3PUser
						&& (GradeSecurityUtil.isAuditorMaster(user.getUID())
								|| GradeSecurityUtil.isSecurityMaster(user.getUID())
								|| GradeSecurityUtil.isSystemMaster(user.getUID()))) {
					continue;
				}
			} else {
				if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID())
						|| HighSecurity.is3PAuditor(user.getUID())) {
					continue;
				}
			}
			this.addUserNode(user, pid, sourceField, false);
		}
		List<UserMapModel> mapList = UserMapCache.getMapListOfDepartment(pid);
		Collections.sort(mapList, new AddressBookUserMapComparator());
		JSONObject mapJson = new JSONObject();
		// The department's company ID is passed to addUserMapNode for the composite
		// "uid|companyId|deptId|roleId" value.
		String companyId = DepartmentCache.getModel(pid).getCompanyId();
		if (isDisplayMap) {
			for (UserMapModel userMap : mapList) {
				if (!userMap.isManager()) {
					continue;
				}
				if (!userMap.isShow()) {
					continue;
				}
				if (HighSecurity.isON()) {
					if (!show3PUser
							&& (GradeSecurityUtil.isAuditorMaster(userMap.getUID())
									|| GradeSecurityUtil.isSecurityMaster(userMap.getUID())
									|| GradeSecurityUtil.isSystemMaster(userMap.getUID()))) {
						continue;
					}
				} else {
					if (HighSecurity.is3PSecAdmin(userMap.getUID()) || HighSecurity.is3PSysAdmin(userMap.getUID())
							|| HighSecurity.is3PAuditor(userMap.getUID())) {
						continue;
					}
				}
				addUserMapNode(userMap, companyId, pid, sourceField,false);
				mapJson.put(userMap.getUID(), 1);
			}
		}
		it = UserCache.getUserListOfDepartment(pid);
		while (it.hasNext()) {
			UserModel user = it.next();
			if (user.isManager()) {
				continue;
			}
			if (HighSecurity.isON()) {
				if (!show3PUser
						&& (GradeSecurityUtil.isAuditorMaster(user.getUID())
								|| GradeSecurityUtil.isSecurityMaster(user.getUID())
								|| GradeSecurityUtil.isSystemMaster(user.getUID()))) {
					continue;
				}
			} else {
				if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID())
						|| HighSecurity.is3PAuditor(user.getUID())) {
					continue;
				}
			}
			this.addUserNode(user, pid, sourceField, false);
			mapJson.put(user.getUID(), 1);
		}

		if (isDisplayMap) {
			for (UserMapModel userMap : mapList) {
				if (userMap.isManager()) {
					continue;
				}
				if (!userMap.isShow()) {
					continue;
				}
				if (HighSecurity.isON()) {
					if (!show3PUser
							&& (GradeSecurityUtil.isAuditorMaster(userMap.getUID())
									|| GradeSecurityUtil.isSecurityMaster(userMap.getUID())
									|| GradeSecurityUtil.isSystemMaster(userMap.getUID()))) {
						continue;
					}
				} else {
					if (HighSecurity.is3PSecAdmin(userMap.getUID()) || HighSecurity.is3PSysAdmin(userMap.getUID())
							|| HighSecurity.is3PAuditor(userMap.getUID())) {
						continue;
					}
				}
				addUserMapNode(userMap,companyId, pid, sourceField,false);
				mapJson.put(userMap.getUID(), 1);
			}
		}
	}

	/**
	 * 获取team下所有成员
	 * 
	 * @param teamId
	 * @return
	 */
	private List<UserModel> getTeamMember(String teamId) {
		// Collects a team's active members. The company security check runs only for members whose
		// department belongs to the current user's company; members of other companies are added
		// without it.
		List<UserModel> userList = new ArrayList<>();
		Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamId);
		while (teamMemberList.hasNext()) {
			TeamMemberModel teamMemberModel = teamMemberList.next();
			UserModel userModel = UserCache.getModel(teamMemberModel.getUserId());
			if (userModel == null || userModel.isClosed()) {
				continue;
			}
			DepartmentModel dm = DepartmentCache.getModel(userModel.getDepartmentId());
			if (dm.getCompanyId().equals(this.getContext().getCompanyModel().getId())) {
				if (!SecurityUtil.hasCompanySec(this.getContext(), dm.getCompanyId())) {
					continue;
				}
			}
			userList.add(userModel);
		}
		return userList;
	}

	/**
	 * 查询
	 * @param params
	 * @return
	 */
	public String search(RequestParams params) {
		
		// Keyword search with paging, returning "list" and "totalPageNum". The setup mirrors
		// getSubJsonData, except that root departments are kept in a local variable instead of the
		// rootDetpId field.
		boolean searchShowUserId = "true".equalsIgnoreCase(SDK.getAppAPI().getProperty("_bpm.portal", "searchShowUserId"));
		
		ResponseObject response = ResponseObject.newOkResponse();
		JSONObject config = JSONObject.parseObject(params.get("config"));
		JSONObject filter = config.getJSONObject("filter");		
		if (filter.containsKey("isAdvMode")) {
			if (filter.getBoolean("isAdvMode")) {
				this.loadAdvancedAddressModel(config);
			}
		}		 
		String appId = params.get("appId");
		
		String rootDetpId = "";
		String filterClass = "", layerFromStr = "", layerToStr = "";
		this.companyList = filter.getString("companyList");
		if (filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			Boolean tb = addressSetting.getBoolean("allUser");
			this.allUser = tb!=null&&tb;
			this.leafType = addressSetting.getString("leafType");
			filterClass = addressSetting.getString("filterClass");
			rootDetpId = addressSetting.getString("rootDetpId");
			/**
			 * 加载自定义地址薄及相关回写过滤
			 */
			if (!UtilString.isEmpty(filterClass)) {
				try {
					this.addressFilter = getFilterClass(filterClass,appId);
				} catch (Exception e) {
				}
			}
			/**
			 * 加载自定义地址薄及相关显示过滤
			 */
			String sourceDataClass = addressSetting.getString("sourceDataClass");
				try {
					this.addressSourceData = getSourceDataClass(sourceDataClass,appId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			rootDetpId = addressSetting.getString("rootDetpId");
			layerFromStr = addressSetting.getString("layerFrom");
			if (!UtilString.isEmpty(layerFromStr)) {
				layerFrom = Integer.parseInt(layerFromStr);
			}
			layerToStr = addressSetting.getString("layerTo");
			if (!UtilString.isEmpty(layerToStr)) {
				layerTo = Integer.parseInt(layerToStr);
			}
			this.isDisplayMap = addressSetting.getBooleanValue("isDisplayMap");
			this.isMapFormat = addressSetting.getBooleanValue("isMapFormat");
		}
		
		String uid = this.getContext().getUID();
		String currentCompanyId = this.getContext().getCompanyModel().getId();
		String type = params.get("type");
		String keyWord = params.get("keyWord");
		String sourceField = params.get("sourceField");

		// A missing limit throws NumberFormatException, and a limit of zero or below becomes 12.
		// The offset is limit*(page-1); for example, limit 12 and page 3 start at 24.
		int limit = Integer.parseInt(params.get("limit"));
		if(limit<=0){
			limit = 12;
		}
		String page = params.get("page").toString();
		int start = limit * (Integer.parseInt(page) - 1);
		int listSize = 0;
		JSONArray array = new JSONArray();
		//自定义数据源查询
		if(this.addressSourceData!=null){
			JSONObject searchResult = this.addressSourceData.search(appId,filter,getContext(),sourceField,type,keyWord,limit,start);
			if(searchResult.containsKey("totalNum")){
				int totalNum = searchResult.getInteger("totalNum");			
				int totalPageNum = (totalNum + limit - 1) / limit;
				response.put("totalPageNum", totalPageNum);
			}else{
				response.put("totalPageNum", 1);
			}			
			if(searchResult.containsKey("list")){
				response.put("list", searchResult.getJSONArray("list"));
			}else{
				response.put("list", array);
			}
			return response.toString();
		}
		
		String show3PUser = HighSecurityModel.getProperty("show3PUser");
		// User search merges two sources, deduplicated by UID: users of departments whose name
		// contains the keyword, and liveSearchUser matches. When root departments are set, only
		// live matches inside them are kept, and department-name matches are discarded.
		if ("user".equals(type)) {
			/**
			 * 这里根据参数userRange判断下只要部门人员的时候
			 */
			String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
			Map<String, UserModel> userMap = new HashMap<>();
			Map<String, UserModel> userMapFilter = new HashMap<>();
			Map<String, UserModel> userMapUnFilter = new HashMap<>();
			Iterator<DepartmentModel> it = DepartmentCache.getCache().iterator();

			while (it.hasNext()) {
				DepartmentModel dept = it.next();
				if ((!this.showClosedDept && dept.isClosed()) 
						|| (!UtilString.isEmpty(this.companyList) && !this.companyList.contains(dept.getCompanyId()))) {
					continue;
				}
				CompanyModel company = CompanyCache.getModel(dept.getCompanyId());		
				if(company!=null && !SecurityUtil.hasCompanySec(this.getContext(), company.getId())){
					continue;
				}
				
				if(this.addressModel!=null && this.addressModel.isHideSubDeptAsCompany() && dept.isUnit()) {
					continue;
				}

				if (this.isSaaSModel) {
					if (!currentCompanyId.endsWith(company.getId())) {
						continue;
					}
				}
				if("ownerdept".equals(userRange) && "user".equals(this.leafType)){
					if(!this.getContext().getDepartmentModel().getPathIdOfCache().contains(dept.getId())){
						continue;
					}
				}
				if(this.addressModel!=null && this.addressModel.isHideSubDeptAsCompany() && dept.isUnit()) {
					continue;
				}
				if (!dept.getNameI18N().contains(keyWord)) {
					continue;
				}
				Iterator<UserModel> userIt = UserCache.getUserListOfDepartment(dept.getId());
				while (userIt.hasNext()) {
					UserModel user = userIt.next();
					if (HighSecurity.isON()) {
						if (!show3PUser.equals("true")) {
							if (GradeSecurityUtil.isSystemMaster(user.getUID())
									|| GradeSecurityUtil.isSecurityMaster(user.getUID())
									|| GradeSecurityUtil.isAuditorMaster(user.getUID())) {
								continue;
							}
						}
					} else {
						if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID())
								|| HighSecurity.is3PAuditor(user.getUID())) {
							continue;
						}
					}
					userMapUnFilter.put(user.getUID(), user);
				}
			}
			// Integer.MAX_VALUE asks for every match, because paging happens locally after
			// filtering.
			List<UserModel> list = SDK.getORGAPI().liveSearchUser(allUser, uid, keyWord, Integer.MAX_VALUE);
			List<String> rootDetpIdList = new ArrayList<>();
			if (!UtilString.isEmpty(rootDetpId)){
				rootDetpIdList = new UtilString(rootDetpId).split("\\|");
			}
			boolean containerFlag = false;
			for (UserModel user : list) {
				if (!UtilString.isEmpty(rootDetpId)) {
					containerFlag = false;
					for (String deptId : rootDetpIdList) {
						if (DepartmentCache.getFullID(user.getDepartmentId()).indexOf(deptId) > -1) {
							containerFlag = true;
							break;
						}
					}
					if (!containerFlag) {
						continue;
					}
				}
				if (!allUser) {
					if (user.isClosed() ) {
						continue;
					}
				}
				if (HighSecurity.isON()) {
					if (!show3PUser.equals("true")) {
						if (GradeSecurityUtil.isSystemMaster(user.getUID())
								|| GradeSecurityUtil.isSecurityMaster(user.getUID())
								|| GradeSecurityUtil.isAuditorMaster(user.getUID())) {
							continue;
						}
					}
				} else {
					if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID())
							|| HighSecurity.is3PAuditor(user.getUID())) {
						continue;
					}
				}
				if(rootDetpIdList.size()>0){
					userMapFilter.put(user.getUID(), user);
				}else{
					userMapUnFilter.put(user.getUID(), user);					
				}
			}
			if (!UtilString.isEmpty(rootDetpId)) {
				userMap = userMapFilter;
			} else {
				userMap = userMapUnFilter;
			}
			List<UserModel> userList = new ArrayList<>();
			// The final pass reapplies every scope rule to the merged set. Iteration follows
			// HashMap key order, so results are not sorted.
			for (String key : userMap.keySet()) {
				UserModel user = userMap.get(key);
 				if (user == null) {
					continue;
				}
				if (!allUser && user.isClosed()) {
					continue;
				}
				if(HighSecurity.isON()){
				}else{
					if(HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID()) || HighSecurity.is3PAuditor(user.getUID())){
						continue;
					}
				}
				if(addressFilter!=null){
					boolean filterResult = addressFilter.addressUIFlexUserFilter(getContext(), user, this.addressModel);	
					if(!filterResult) {
						continue;
					}
				}
				DepartmentModel dept = DepartmentCache.getModel(user.getDepartmentId());
				if (dept == null) {
					continue;
				}
				if (!showClosedDept && dept.isClosed()) {
					continue;
				}
				if (dept.getLayer() < layerFrom || dept.getLayer() > layerTo) {
					continue;
				}
				if (!UtilString.isEmpty(companyList) && !companyList.contains(dept.getCompanyId())) {
					continue;
				}
				CompanyModel company = CompanyCache.getModel(dept.getCompanyId());		
				if(company!= null && !SecurityUtil.hasCompanySec(this.getContext(), company.getId())){
					continue;
				}
				if (this.isSaaSModel) {
					if (!currentCompanyId.endsWith(company.getId())) {
						continue;
					}
				}		
				if("ownerdept".equals(userRange) && "user".equals(this.leafType)){
					if(!this.getContext().getDepartmentModel().getPathIdOfCache().contains(dept.getId())){
						continue;
					}
				}
				if(this.addressModel!=null && this.addressModel.isHideSubDeptAsCompany() && dept.isUnit()) {
					continue;
				}
				if(HighSecurity.isON()){  
					if (!show3PUser.equals("true")) {
						if (GradeSecurityUtil.isSystemMaster(user.getUID())
								|| GradeSecurityUtil.isSecurityMaster(user.getUID())
								|| GradeSecurityUtil.isAuditorMaster(user.getUID())) {
							continue;
						}
					}
				}else{
					if(HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID()) || HighSecurity.is3PAuditor(user.getUID())){
						continue;
					}
				}
				userList.add(user);
			}

			listSize = userList.size();
			// Pages the filtered users. The end index is clamped to the list size, so the last
			// page may be short.
			userList = userList.subList(start, start + limit > listSize ? listSize : start + limit);
			
			
			String isDisplayMapText = SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText");
			String addressDisplayMap = SDK.getAppAPI().getProperty("_bpm.portal", "addressDisplayMap");
			for (UserModel user : userList) {
				JSONObject json = new JSONObject();
				json.put("id", user.getUID());
				json.put("text", user.getUserNameI18N());
				String suffix = SDK.getORGAPI().getDepartmentById(user.getDepartmentId()).getPathNameI18NOfCache();
				if(StringUtils.isNotEmpty(user.getPositionName())) {
					json.put("POSITIONNAME", "("+user.getPositionName()+")");
				}
				if(searchShowUserId) {
					suffix =" (" + user.getUID()+") " + suffix;
				}
				json.put("showtextsuffix", suffix);
				json.putAll(this.getUserJSON(user, sourceField,null));
				array.add(json);				
				// Part-time rows are added for each visible mapping inside the root departments
				// when the portal property addressDisplayMap isn't "false" and isDisplayMap is
				// set. These rows don't count toward listSize, so a page can hold more than limit
				// rows.
				if(!"false".equals(addressDisplayMap)&&this.isDisplayMap){
					//查询用户可能兼任的部门
					List<UserMapModel> userMapModelList = UserMapCache.getMapListOfUser(user.getUID());
					for(UserMapModel map : userMapModelList){
						if (!map.isShow()) {
							continue;
						}
						if (!UtilString.isEmpty(rootDetpId)) {
							containerFlag = false;
							for (String deptId : rootDetpIdList) {
								if (DepartmentCache.getFullID(map.getDepartmentId()).indexOf(deptId) > -1) {
									containerFlag = true;
									break;
								}
							}
							if (!containerFlag) {
								continue;
							}
						}
						json = new JSONObject();
						String deptId = map.getDepartmentId();
						String id = user.getUID();
						// With isMapFormat, the row id becomes "uid|companyId|deptId|roleId", and
						// it is also written to UID so the selection keeps the position.
						if(this.isMapFormat){
							id = user.getUID()+"|" + DepartmentCache.getModel(deptId).getCompanyId()+"|" + deptId+"|"+map.getRoleId();
						}
						json.put("id", id);
						json.put("text", user.getUserNameI18N());
						suffix = SDK.getORGAPI().getDepartmentById(deptId).getPathNameI18NOfCache();
						if(searchShowUserId) {
							suffix =" (" + user.getUID()+") " + suffix;
						}
						if("true".equals(isDisplayMapText)) {
							suffix +=" (兼)";
						}
						json.put("showtextsuffix", suffix);
						if (isMapFormat||isDisplayMap) {
							json.putAll(this.getUserJSON(user, sourceField,map));							
						}else{
							json.putAll(this.getUserJSON(user, sourceField,null));	
						}
						json.put("UID", id);
						array.add(json);
					}
				}
			}
		} else if ("dept".equals(type)) {
			Iterator<DepartmentModel> it = DepartmentCache.getCache().iterator();
			List<DepartmentModel> deptList = new ArrayList<>();
			JSONObject deptJson = new JSONObject();

			// ownerDept searches only the user's own department and part-time departments whose
			// localized name contains the keyword, deduplicated by ID.
			if("ownerDept".equals(filter.getString("range"))){
				if(this.getContext().getDepartmentModel().getNameI18N().contains(keyWord)){
					deptList.add(this.getContext().getDepartmentModel());
					deptJson.put(this.getContext().getDepartmentModel().getId(), 1);
				}
				List<UserMapModel> userMap = UserMapCache.getMapListOfUser(this.getContext().getUID());
				for(UserMapModel mapModel : userMap){
					
					DepartmentModel dept = DepartmentCache.getModel(mapModel.getDepartmentId());
					if(dept.getNameI18N().contains(keyWord)){
						if(!deptJson.containsKey(dept.getId())){
							deptList.add(dept);
							deptJson.put(dept.getId(), 1);
						}
					}
				}
			}else{
				// Virtual-department search returns every match on a single page, so totalPageNum
				// is always 1 here.
				if("vDept".equals(filter.getString("range"))){
					List<VDeptModel> vDeptList = new ArrayList<>();
					List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(this.getContext().getUID());
					if(vDMap!=null&&vDMap.size()>0){
						for(VDeptModel vDept : vDMap){
							VUnitModel vUnit = VCompanyCache.getModel(vDept.getUnitId());
							if(vUnit!=null&&!vUnit.isActive()){
								continue;
							}
							if(vDept.getName().contains(keyWord)){
								if(!deptJson.containsKey(vDept.getId())){
									vDeptList.add(vDept);
									deptJson.put(vDept.getId(), 1);
								}
							}
						}
					}
					for (VDeptModel vDept : vDeptList) {
						JSONObject json = new JSONObject();
						json.put("id", vDept.getId());
						json.put("text", vDept.getName());
						json.put("showtextsuffix",  vDept.getPathName());
						json.putAll(this.getVDeptJSON(vDept, sourceField));						
						array.add(json);
					}
					response.put("totalPageNum", 1);
					response.put("list", array);
					return response.toString();
				}else{
					// Other department searches scan the whole cache through the closed, plug-in,
					// root, company, layer, security, SaaS and hidden-unit gates before matching
					// the name. The filter plug-in receives null as its model here.
					tag:while(it.hasNext()){
						DepartmentModel dept = it.next();
						if(dept==null){
							continue;
						}
					
						if (!this.showClosedDept && dept.isClosed()) {
							continue;
						}
						if(addressFilter!=null){
							boolean filterResult = addressFilter.addressUIFlexDepartmentFilter(getContext(), dept, null);	
							if(!filterResult) {
								continue;
							}
						}
						if (!UtilString.isEmpty(rootDetpId)) {
							List<String> rootDetpIdList = new UtilString(rootDetpId).split("\\|");
							boolean containerFlag = false;
							for (String deptId : rootDetpIdList) {
								if (DepartmentCache.getFullID(dept.getId()).indexOf(deptId) > -1) {
									containerFlag = true;
									break;
								}
							}
							if (!containerFlag) {
								continue tag;
							}
						}
						if ((!UtilString.isEmpty(this.companyList) && !this.companyList.contains(dept.getCompanyId())) 
								|| (dept.getLayer() < this.layerFrom || dept.getLayer() > this.layerTo)) {
							continue;
						}
						CompanyModel company = CompanyCache.getModel(dept.getCompanyId());		
						if(company!=null && !SecurityUtil.hasCompanySec(this.getContext(), company.getId())){
							continue;
						}
						if (this.isSaaSModel) {
							if (!currentCompanyId.endsWith(company.getId())) {
								continue;
							}
						}
						if(this.addressModel!=null && this.addressModel.isHideSubDeptAsCompany() && dept.isUnit()) {
							continue;
						}
						if (this.addressModel!=null&&this.addressModel.isHideSubDeptAsCompany() && dept.isUnit()) {
							continue;
						}
						if (!dept.getNameI18N().contains(keyWord)) {
							continue;
						}
						deptList.add(dept);
					}
				}				
			}
			
			listSize = deptList.size();
			deptList = deptList.subList(start, start + limit > listSize ? listSize : start + limit);

			for (DepartmentModel dept : deptList) {
				JSONObject json = new JSONObject();
				json.put("id", dept.getId());
				json.put("text", dept.getNameI18N());
				json.put("showtextsuffix",  dept.getPathNameOfCache());	
				json.putAll(this.getDeptJSON(dept,sourceField));
				array.add(json);
			}
		} else if ("team".equals(type)) {
			// Team search matches the keyword in either the localized name or the ID, with no
			// scope gates.
			List<TeamModel> teamList = new ArrayList<TeamModel>();
			Iterator<TeamModel> it = TeamCache.getInstance().iterator();
			while (it.hasNext()) {
				TeamModel team = it.next();
				if (!team.getNameI18N().contains(keyWord) && !team.getId().contains(keyWord)) {
					continue;
				}
				teamList.add(team);
			}

			listSize = teamList.size();
			teamList = teamList.subList(start, start + limit > listSize ? listSize : start + limit);

			for (TeamModel team : teamList) {
				JSONObject json = new JSONObject();
				json.put("id", team.getId());
				json.put("text", team.getNameI18N());
				json.put("showtextsuffix",  team.getPathName());	
				json.putAll(this.getTeamJSON(team));
				array.add(json);
			}
		}
		// Rounds up; for example, 25 matches with limit 12 give 3 pages, and 0 matches give 0.
		int totalPageNum = (listSize + limit - 1) / limit;
		response.put("totalPageNum", totalPageNum);
		response.put("list", array);
		return response.toString();
	}

	/**
	 * Splits the current user's department path at "/", skips blank parts and joins the rest with
	 * "|". For example, a path "/c1/d1/d2" becomes "c1|d1|d2". The last character is cut only when
	 * the split produced parts.
	 */
	private String getUserTreeFulId(String groupStyle) {
		StringBuilder full = new StringBuilder();		
		UserModel model = UserCache.getModel(this.getContext().getUID());	
		DepartmentModel departModel = DepartmentCache.getModel(model.getDepartmentId());
		String[] fullId = departModel.getPathIdOfCache().split("/");
	    for (String aFullId : fullId) {
	        if (aFullId== null || aFullId.trim().length() == 0)
	            continue;
	        full.append(aFullId).append("|");
	    }
	    if(fullId.length>0) {
	    	full.setLength(full.length() - 1);	
	    }
	    return full.toString();
	}
	
	/**
	 * 添加固定系统常用历史地址
	 * @param me
	 * @param params
	 * @return
	 */
	public String addUserSelectHistory(UserContext me,RequestParams params){
		// Records the users just picked in the current user's history, capped at 10 entries, with
		// the newest last.
		ResponseObject ok = ResponseObject.newOkResponse();
		String historyData = params.get("historyData");
		JSONArray historySelectArr = JSONArray.parseArray(historyData);
		JSONObject json = SDK.getPortalAPI().queryUserProfileSchema(APP_ENTADDRESS, me.getUID(), HISTORY_USERUID);
		JSONArray historyRecords = json.get("historyRecords") == null
				? new JSONArray()
				: (JSONArray) json.get("historyRecords");
		/**
		 * a. 整理已有历史记录，处理其中重复的数据
		 */
		JSONArray uniqueRecords = new JSONArray();	
		// Copies each stored record's id, viewTime and userName into a new array, comparing each
		// later record with those already copied.
		for (int i = 0; i < historyRecords.size(); i++) {
			JSONObject oldJson = historyRecords.getJSONObject(i);
			JSONObject newJson = new JSONObject();
			newJson.put("id", oldJson.get("id"));
			newJson.put("viewTime", oldJson.get("viewTime"));
			newJson.put("userName", oldJson.get("userName"));
			if(i!=0){
				boolean flag = false;
				for (int j = 0; j < uniqueRecords.size(); j++) {
					JSONObject compJson = uniqueRecords.getJSONObject(j);
					String oldId = oldJson.getString("id");
					String newId = compJson.getString("id");
					if (oldId.equals(newId)) {
						uniqueRecords.remove(j);
						flag = true;
						break;
					}
				}
				if (!flag) {
					uniqueRecords.add(newJson);
				}
			}else{
				uniqueRecords.add(newJson);
			}
		}
		historyRecords = uniqueRecords;
		/**
		 * b. 用户已选人员存入个人常用设置中,排除集合中相同人员的数据	
		 */
		// 已选人员的uniqueId
		int len = 0;
		JSONArray uniqueIdArr = new JSONArray();
		// Each selected value goes through HumanPerformerUserModel, which accepts the plain or
		// composite IDs the picker produces. Valid ones are converted to the user's unique ID, the
		// key history uses.
		for (Object arrid : historySelectArr) {
			String id = arrid.toString();
			if(id!=null && !"".equals(id)){
				HumanPerformerUserModel humanPerformerUserModel = new HumanPerformerUserModel(id);
				if (humanPerformerUserModel.isValid()) {
					UserModel userModel = UserCache.getModel(humanPerformerUserModel.getUID());
					String uniqueId = userModel.getUniqueId();
					uniqueIdArr.add(uniqueId);
				}
			}
		}
		// Stored records whose ID equals a new pick, ignoring case, are removed so the pick is
		// re-added at the end with a fresh time.
		if (historyRecords != null) {
			len = historyRecords.size();
			for(Object uniqueId:uniqueIdArr){
				for (int i = 0; i < len; i++) {
					JSONObject record = historyRecords.getJSONObject(i);
					String hisUniqueId = record.get("id").toString();
					if(uniqueId.toString().equalsIgnoreCase(hisUniqueId)){
						historyRecords.remove(i);
						len = historyRecords.size();
					}
				}
			}
			len = historyRecords.size();
		}
		// e. 如果个人常用设置中的查看历史集合已经超过10个数据，则删除第1个数据，将最新查看数据存入集合中。
		if (len == 10) {
			historyRecords.remove(0);
			len = historyRecords.size();
		}
		// f. 如果个人常用设置集合中的数据未超过10个，已选人员数据inputList =》集合inputListHistory中的数据插入到当前集合中
		if (historyRecords == null || len < 10) {
			for (int i = 0; i < uniqueIdArr.size(); i++) {
				String uniqueId = uniqueIdArr.get(i).toString();
				UserModel modelOfUnique = UserCache.getModelOfUniqueId(uniqueId);
				String uid = modelOfUnique.getUID();
				HumanPerformerUserModel humanPerformerUserModel = new HumanPerformerUserModel(uid);
				String userName = "";
				if (humanPerformerUserModel.isValid()) {
					userName = humanPerformerUserModel.getUserModel().getUserName();
				}
				JSONObject record = new JSONObject();
				record.put("viewTime", UtilDate.datetimeFormat24(new Date()));
				record.put("id", uniqueId);
				record.put("userName", userName);
				historyRecords.add(record);
				len = historyRecords.size();
			}
		}
		// 历史地址的数据只保存10个
		if(len>10){
			for(int i=0;i<len-10;i++){
				historyRecords.remove(0);
			}
		}
		json.put("historyRecords", historyRecords);
		SDK.getPortalAPI().setUserProfileSchema(APP_ENTADDRESS, me.getUID(), HISTORY_USERUID, json);
		return ok.toString();
	}

	
	/**
	 * 获取当前用户的固定系统常用地址
	 * @param me
	 * @param params
	 * @return
	 */
	public String getUserSelectHistory(UserContext me,RequestParams params){
		// Returns the history as display records for users who are still active and pass the
		// filter plug-in, the security-level rule and the root departments. mapUserInfo maps each
		// UID to its positions: the main one, plus visible part-time ones when isDisplayMap is
		// set.
		ResponseObject ok = ResponseObject.newOkResponse();
		String config = params.get("config");//新版地址薄
		String appId = params.get("appId");//新版地址薄
		JSONObject configJson = JSONObject.parseObject(config);
		JSONObject filter = configJson.getJSONObject("filter");
		String processInstId =  "";
		ProcessInstance instance = null;
		
		// The process instance is loaded only with HighSecurity on, because only the
		// security-level rule below uses it.
		if (HighSecurity.isON()){
			if(configJson.containsKey("processInstId")){//流程实例id
				processInstId = configJson.getString("processInstId");
				if (!UtilString.isEmpty(processInstId)){
					instance = ProcessAPIManager.getInstance().getInstance(processInstId);
				}
			}
		}
		
		String sourceFieldStr = "";
		if(filter.containsKey("sourceField")) {
			sourceFieldStr = filter.getString("sourceField");
		}
		String[] sourceFieldArr = sourceFieldStr.split(",");
		
		boolean isDisplayMap = false;
		boolean isMapFormat = false;
		String rootDetpId = "";
		// For grid fields outside advanced mode, the map flags come from commonfilter.
		// addressSetting, when present, overrides them.
		if(configJson.getBooleanValue("isGrid")){//如果是明细
			if(!filter.getBooleanValue("isAdvMode")) {//不是高级模式
				if(configJson.containsKey("commonfilter")){
					JSONObject commonfilter = configJson.getJSONObject("commonfilter");
					isDisplayMap = commonfilter.getBooleanValue("isDisplayMap");
					isMapFormat = commonfilter.getBooleanValue("isMapFormat");
				}
			}
		}
		if(filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			isDisplayMap = addressSetting.getBooleanValue("isDisplayMap");
			isMapFormat = addressSetting.getBooleanValue("isMapFormat");
			String filterClass = addressSetting.getString("filterClass");
			if (!UtilString.isEmpty(filterClass)) {
				try {
					this.addressFilter = AddressBookWeb.getFilterClass(filterClass,appId);
				} catch (Exception e) {
				}
			}
			rootDetpId = addressSetting.getString("rootDetpId");
		}
		// The list is built even for an empty rootDetpId, but it is consulted only when rootDetpId
		// is non-empty.
		List<String> rootDetpIdList = new UtilString(rootDetpId).split("\\|");

		JSONObject json = SDK.getPortalAPI().queryUserProfileSchema(APP_ENTADDRESS, me.getUID(), HISTORY_USERUID);
		JSONArray historyRecords = json.get("historyRecords") == null
				? new JSONArray()
				: (JSONArray) json.get("historyRecords");

		int len = 0;
		JSONArray records = new JSONArray();
		JSONObject mapJson = new JSONObject();
		if (historyRecords.size()>0) {
			len = historyRecords.size();
			for (int i = 0; i < len; i++) {
				JSONObject record = historyRecords.getJSONObject(i);
				if (record.containsKey("id")) {
					String uniqueId = record.getString("id");
					if (uniqueId != null && !"".equals(uniqueId)) {
						UserModel userModel = UserCache.getModelOfUniqueId(uniqueId);
						if (userModel != null && !userModel.isClosed()) {//用户是否在职
							// With a filter plug-in, the advanced model is rebuilt from the config
							// for every record so the plug-in always receives a model.
							if (addressFilter != null) {//是否设置了过滤类
								this.loadAdvancedAddressModel(configJson);
								boolean filterResult = addressFilter.addressUIFlexUserFilter(getContext(), userModel,this.addressModel);
								if (!filterResult){
									continue;
								}
							}
							//判断密级情况
							if(HighSecurity.isON()){
								// The security-level rule applies only with HighSecurity on, a
								// loaded instance and a definition that uses security layers. It
								// compares the instance's layer with the user's level as written,
								// and users it catches are left out.
								if (instance != null){
									String processDefId = instance.getProcessDefId();
									ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
									if (pd != null){
										if(pd.isSecurityLayer() && (instance.getSecurityLayer() == 70 && userModel.getSecurityLevel() == 71
												|| instance.getSecurityLayer() >= userModel.getSecurityLevel())) {
											continue;
										}
									}
								}
							}
							String uid = userModel.getUID();
							String name = userModel.getUserName();
							
							String depId = userModel.getDepartmentId();
							DepartmentModel userDepartmentModel = DepartmentCache.getModel(depId);
							if(userDepartmentModel != null) {
								if (StringUtils.isNotEmpty(rootDetpId)) {
									boolean containerFlag = false;
									for (String deptId : rootDetpIdList) {
										if (DepartmentCache.getFullID(userDepartmentModel.getId()).indexOf(deptId) > -1) {
											containerFlag = true;
										}
									}
									if (!containerFlag) {
										continue;
									}
								}
								String depName = userDepartmentModel.getName();
								String userPathName = userDepartmentModel.getPathNameOfCache();
								String compId = userDepartmentModel.getCompanyId();
								String roleId = userModel.getRoleId();
								boolean isHasDisPlay = false;
								RoleModel userRoleModel = RoleCache.getModel(roleId);
								// Users whose main role is missing from RoleCache are left out of
								// the result entirely.
								if(userRoleModel != null) {
									String userRoleName = userRoleModel.getName();
									String userNameAlias = userModel.getUserNameAlias();
									String userUid = uid + "|"+compId+"|" + depId+"|"+roleId;
									
									JSONArray mapArray = new JSONArray();
									JSONObject userMapModel = new JSONObject();
									
									userMapModel.put("uid",uid);
									userMapModel.put("companyId",compId);
									userMapModel.put("depId",depId);
									userMapModel.put("roleId",roleId);
									userMapModel.put("name",name);
									userMapModel.put("roleName",userRoleName);
									userMapModel.put("pathName",userPathName);
									userMapModel.put("depName",depName);
									userMapModel.put("userMapId",uid);
									userMapModel.put("id", uid+"_"+depId);
									userMapModel.put("isHasDisPlay", false);
									if(sourceFieldStr.isEmpty()) {
										userMapModel.put("USERNAMEALIAS", userNameAlias);
									}else {
										JSONObject obj = getUserJSON(userModel, sourceFieldStr,null);
										for (int m = 0; m < sourceFieldArr.length; m++) {
											userMapModel.put(sourceFieldArr[m], obj.getString(sourceFieldArr[m]));
										}
									}
									mapArray.add(userMapModel);
									mapJson.put(uid, mapArray);
									
									// Visible part-time positions inside the root departments join
									// the main position in the UID's list. Each carries its own
									// composite userMapId and isHasDisPlay true.
									if(isDisplayMap) {
										List<UserMapModel> userMapModelList = UserMapCache.getMapListOfUser(uid);
										for (int k =0;k<userMapModelList.size();k++) {
											JSONObject mapModels = new JSONObject();
											UserMapModel userMapmodel = userMapModelList.get(k);
											if(userMapmodel != null&&userMapmodel.isShow()) {
												String userMapDepId = userMapmodel.getDepartmentId();
												DepartmentModel userMapDepartmentModel = DepartmentCache.getModel(userMapDepId);
												if(userMapDepartmentModel != null) {
													if (StringUtils.isNotEmpty(rootDetpId)) {
														boolean containerFlag = false;
														for (String deptId : rootDetpIdList) {
															if (DepartmentCache.getFullID(userMapDepartmentModel.getId()).indexOf(deptId) > -1) {
																containerFlag = true;
															}
														}
														if (!containerFlag) {
															continue;
														}
													}
													String useMapDepName = userMapDepartmentModel.getName();
													
													String userMapRoleId = userMapmodel.getRoleId();
													RoleModel userMapRoleModel = RoleCache.getModel(userMapRoleId);
													if(userMapRoleModel != null) {
														String roleName = userMapRoleModel.getName();
														
														String userMapCompanyId = userMapDepartmentModel.getCompanyId();
														String useMapUid = uid + "|" +userMapCompanyId+"|"+userMapDepId+"|"+userMapRoleId;
														String pathName = userMapDepartmentModel.getPathNameOfCache();
														
														mapModels.put("uid", uid);
														mapModels.put("companyId", userMapCompanyId);
														mapModels.put("depId", userMapDepId);
														mapModels.put("roleId", userMapRoleId);
														mapModels.put("name", name);
														mapModels.put("roleName", roleName);
														mapModels.put("pathName", pathName);
														mapModels.put("depName", useMapDepName);
														mapModels.put("userMapId", useMapUid);
														mapModels.put("id", uid+"_"+userMapDepId);
														mapModels.put("isHasDisPlay", true);
														if(sourceFieldStr.isEmpty()) {
															mapModels.put("USERNAMEALIAS", userNameAlias);
														}else {
															JSONObject obj = getUserJSON(userModel, sourceFieldStr,userMapmodel);
															for (int m = 0; m < sourceFieldArr.length; m++) {
																mapModels.put(sourceFieldArr[m], obj.getString(sourceFieldArr[m]));
															}
														}
														mapArray.add(mapModels);
													}
												}
											}
										}
										mapJson.put(uid, mapArray);
									}
									String userPhoto = SDK.getPortalAPI().getUserPhoto(me, uid);
									// The record's id is uid_deptId, the same id addUserNode gives
									// a user listed under their own department.
									record.put("id",uid+"_"+depId);
									record.put("userNameAlias",userNameAlias);
									record.put("name", name);
									record.put("pid", depId);
									record.put("sourceId", uid);
									record.put("sourceName", name);
									record.put("pathName", userPathName);
									record.put("isHasDisPlay", isHasDisPlay);
									if(sourceFieldStr.isEmpty()) {
										record.put("USERNAMEALIAS",userNameAlias);
									}else {
										JSONObject obj = getUserJSON(userModel, sourceFieldStr,null);
										for (int m = 0; m < sourceFieldArr.length; m++) {
											record.put(sourceFieldArr[m], obj.getString(sourceFieldArr[m]));
										}
									}
									// The composite UID is returned only when both isDisplayMap
									// and isMapFormat are on; otherwise the bare UID is returned.
									if(isDisplayMap && isMapFormat){
										record.put("uid", userUid);
									}else{
										record.put("uid", uid);
									}
									record.put("userPhoto", userPhoto);
									records.add(record);
								}
							}
						}
					}else{
						historyRecords.remove(i);
						len = historyRecords.size();
					}
				}
			}
		}
		ok.put("historyRecords", records);
		ok.put("mapUserInfo", mapJson);
		return ok.toString();
	}
	
	/**
	 * 去除value中尖括号内容里的空格
	 * 
	 * @param value
	 * @return
	 */
	private String replaceStr(String value) {
		// Captures each bracketed part non-greedily and replaces every occurrence of its text in
		// the value with a copy without spaces. For example, "u1 <a b> <c d>" becomes "u1 <ab>
		// <cd>".
		String regEx = "<(.*?)>";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(value);
		while (matcher.find()) {
			value = value.replaceAll(matcher.group(1), matcher.group(1).replaceAll(" ", ""));
		}
		return value;
	}
}
