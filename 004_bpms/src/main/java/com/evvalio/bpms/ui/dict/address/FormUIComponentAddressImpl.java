/*
 * Renders a form address-book field (users, departments or teams) and its designer configuration.
 * Every path reads the field's config JSON through getConfigJson or resetConfigJson, which apply
 * the portal property addressDisplayMap to addressSetting.isDisplayMap. Editable fields get an
 * input plus hidden mapping inputs and an init script. Read-only rendering runs getUI, then
 * getReadonlyUI, then addressDisplayValue, then getDisplayItem once per value, resolving ids
 * through a configured source-data class or the org caches. getConfigWebPage feeds the designer
 * the BO's items, two field-mapping trees and getCompanySource.
 */
package com.evvalio.bpms.ui.dict.address;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.org.addresstree.AddressBookWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUISourceDataAbs;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通讯录组件
 */
public class FormUIComponentAddressImpl extends AbstractUIComponent {

	public FormUIComponentAddressImpl(UIContext context) {
		super(context);
	}
	
	/**
	 * 获取全部的单位列表
	 * @return
	 */
	public static List<Map<String, String>> getCompanySource() {
		// When no user context is bound to the current request, the lookup runs as UID admin, so
		// the permission checks below still have a user to test.
		UserContext me = DispatcherRequest.getUserContext();
		if(me == null) {
			me = UserContext.fromUID("admin");
		}
		// Each entry has key value (the id) and label (the localized name). Real companies come
		// first, then virtual units.
		List<Map<String, String>> companySource = new ArrayList<>();
		{
			List<CompanyModel> companys =  CompanyCache.getList();
			if(companys != null) {
				for(int i=0; i<companys.size(); i++) {
					CompanyModel model = companys.get(i);
					// A company is listed only if the user passes hasCompanySec for its id.
					if(SecurityUtil.hasCompanySec(me, model.getId())) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("value", model.getId());
						map.put("label", I18nRes.findValue("_bpm.platform" , model.getName()));
						companySource.add(map);
					}
				}
			}
		}
		{
			// Virtual units are taken group by group. A unit is added only if the user has company
			// security on it and it is active.
			Set<String> groups = VCompanyCache.getGroups(me);
			for(String group: groups) {
				List<VUnitModel> list = VCompanyCache.getListOfGroup(group);
				if(list != null) {//增加层级单位
					for(VUnitModel vModel: list) {
						if(SecurityUtil.hasCompanySec(me, vModel.getId()) && vModel.isActive()) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("value", vModel.getId());
							// The label is the localized unit name followed by the localized word
							// 虚拟单位 in full-width parentheses, which tells it apart from a real
							// company with the same name.
							map.put("label", I18nRes.findValue("_bpm.platform" , vModel.getName())+"（"+I18nRes.findValue("_bpm.platform" , "虚拟单位")+"）");
							companySource.add(map);
						}
					}
				}
			}
		}
		return companySource;
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// The stored component setting goes through the rule API's @-script evaluation before it
		// is parsed. In read-only mode no script is emitted and the result is an empty string.
		String config = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(),context);
		if(!readonly){
			// resetConfigJson sets the display-map flag before the config is JSON-encoded into the
			// UIInit.initUIComponentAddress call, keyed by the field name.
			config = resetConfigJson(JSONObject.parseObject(config)).toString();
			initScript.append("UIInit.initUIComponentAddress('"+ boItemModel.getName()+"',"+ Html.encodeForJSON(config)+ ");\n");
		}
		return initScript.toString();
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		// On mobile the input type becomes search instead of text.
		boolean isMobile = isMobile(context.getUserContext());
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject config = getConfigJson(boItemModel, context);
		StringBuilder html = new StringBuilder();
		String type = "text";
		if (isMobile){
			type = "search";
		}
		// getInnerHtml returns the attribute text placed right after "<input ", so it must be
		// valid attribute markup.
		String innerClass = getInnerHtml(config, boItemModel,"txt dict", "mui-input-clear", isMobile, readonly);
		if(!readonly){
			html.append("<input ").append(innerClass);
			html.append(" id='").append(boItemModel.getName()).append("' type='"+ type +"' name='").append(boItemModel.getName()).append("' ");
			// Both the value and the tooltip are HTML-escaped. The tooltip is also evaluated as an
			// @-script first.
			html.append(" value=\"").append(Html.escape(context.getValue())).append("\" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(),context))).append("'").append(" >");
			// In advanced mode a hidden input named targetField_<name> carries the configured
			// delimiter and the targetField list next to the visible input. This reads
			// addressSetting without a null check, so an advanced config must contain it.
			if(config.getBooleanValue("isAdvMode")){
				JSONObject object = config.getJSONObject("addressSetting");
				html.append("<input id='targetField_").append(boItemModel.getName()).append("' delimiter='"+object.getString("delimiter")+"' type='hidden' name='targetField_").append(boItemModel.getName()).append("' value='").append(config.getString("targetField")).append("'>");
			}
			String addressType = "";
			if(config.containsKey("addressType")){
				addressType = config.getString("addressType");
			}
			// Department mode emits the same hidden targetField_ input, so it also needs
			// addressSetting in the config.
			if(addressType.equals("dept")){
				JSONObject object = config.getJSONObject("addressSetting");
				//增加部门的映射存储关系带出
				html.append("<input id='targetField_").append(boItemModel.getName()).append("' delimiter='"+object.getString("delimiter")+"' type='hidden' name='targetField_").append(boItemModel.getName()).append("' value='").append(config.getString("targetField")).append("'>");
			}
			StringBuilder isNotNull = new StringBuilder();
			// For a required field the whole markup is wrapped in a span with class required and
			// returned at once. Nullable fields fall through to the plain return.
			if (!boItemModel.isNullable()) {
				isNotNull.append("<span class='required'>").append(html.toString()).append("</span>");
				return isNotNull.toString();
			}
		}else{
			// The read-only markup sits in a label with id Label_<name>_Readonly.
			html.append("<label id='Label_"+boItemModel.getName()+"_Readonly'>");
			html.append(getReadonlyUI(context));
			html.append("</label>");
		}
		return html.toString();
	}

	@Override
	public String getReadonlyUI(UIContext context) {
		StringBuilder html = new StringBuilder(); 
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject config = getConfigJson(boItemModel, context);
		// For user-type fields the wrapper div gets a sourceField attribute: the source field at
		// the same index as this item's name in the comma lists. For example, sourceField
		// "UID,USERNAME" with targetField "APPLYUID,APPLYNAME" and item APPLYNAME gives USERNAME.
		// The attribute stays empty when no name matches, and defaults to USERNAMEALIAS when
		// sourceField is absent.
		if(config.containsKey("addressType") && "user".equals(config.getString("addressType"))){
			String sourceField = "";
			String targetField = "";
			String sourceFieldval = "";
			if(config.containsKey("sourceField")){
				sourceField = config.getString("sourceField");
				targetField = config.getString("targetField");
				String[] starr = sourceField.split(",");
				String[] ttarr = targetField.split(",");
				
				for(int i=0;i<ttarr.length;i++){
					if(boItemModel.getName().equals(ttarr[i])){
						sourceFieldval = starr[i];
						break;
					}
				}
				
			}else{
				sourceFieldval = "USERNAMEALIAS";
			}
			html.append("<div sourceField='"+sourceFieldval+"'>");
		}else{
			html.append("<div>");
		}
		// The hidden markup from getHiddenUI comes before the display items inside the same div.
		html.append(getHiddenUI(context));
		BO formData = context.getFormEngineContext().getBoData();
		html.append(addressDisplayValue(context, config, formData, boItemModel.getName()));
		html.append("</div>");
		return html.toString();
	}
	
	/**
	 * Splits the field value by the configured delimiter and renders each part as a display item.
	 * The branch depends on whether the parts are department ids or paths, user ids, or team ids;
	 * parts that match nothing fall back to raw text.
	 */
	public String addressDisplayValue(UIContext context, JSONObject filter, BO formData, String boItemName) {
		String value = context.getValue();
		//判断是否是部门路径带出
		BOItemModel boItemModel = context.getBoItemModel();
		String displayRule = boItemModel.getDisplayRule();
		boolean isDeptPath = false;
		// A display rule whose orgtype is deptPath makes each value part a department path, whose
		// last segment is used as the id.
		if (false == UtilString.isEmpty(displayRule)) {
			JSONObject ruleJson = JSONObject.parseObject(displayRule);
			if (null != ruleJson && "deptPath".equals(ruleJson.getString("orgtype")))
				isDeptPath = true;
		}
		StringBuilder html = new StringBuilder();
		String leafType = "user";
		String sep = " ";
		// Without addressSetting the leaf type is user and parts are separated by a single space.
		if (filter.containsKey("addressSetting")) {
			JSONObject addressSetting = filter.getJSONObject("addressSetting");
			leafType = addressSetting.getString("leafType");
			if (UtilString.isEmpty(leafType)) {
				leafType = "user";
			}
			sep = addressSetting.getString("delimiter");
		}
		// By default the source is USERNAMEALIAS and the only target is this item. Department mode
		// takes deptSourceField and deptTargetField instead; advanced mode takes sourceField and
		// targetField.
		String sourceField = "USERNAMEALIAS";
		String targetField = boItemName;

		boolean readonly = true;
		boolean isAdvMode = filter.getBooleanValue("isAdvMode");
		// Plain user mode applies only when advanced mode is off and addressType is user.
		boolean isNormalUser = isAdvMode ? false : "user".equals(filter.getString("addressType"));
		if ("dept".equals(filter.getString("addressType"))) {
			sourceField = filter.getString("deptSourceField");
			targetField = filter.getString("deptTargetField");
		} else if (isAdvMode) {
			sourceField = filter.getString("sourceField");
			targetField = filter.getString("targetField");
		}
		
		// A configured source-data class, when it loads, replaces the cache lookups below. A load
		// failure is printed and leaves it null, so the caches are used.
		AddressUISourceDataAbs addressSourceData = null;
		String appId= context.getFormModel().getAppId();
		if(filter.containsKey("addressSetting")){
			JSONObject addressSetting=filter.getJSONObject("addressSetting");
			String sourceDataClass = addressSetting.getString("sourceDataClass");// 数据源处理类
			try{
				addressSourceData = AddressBookWeb.getSourceDataClass(sourceDataClass, appId);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		boolean hasUID = false;
		boolean hasDeptId = false;
		boolean hasTeamId = false;
		String[] sourceFields = sourceField.split(",");
		String[] targetFields = targetField.split(",");

		//标记是否使用绑定表单类型
		boolean selfName = false;
		// selfName is set when this item is one of the targets and its paired source is in the
		// built-in list of id and name fields. Only then are the flags below computed.
		for(int i=0;i<targetFields.length;i++){
			if(boItemName.equals(targetFields[i])){
				if("UID,USERNAME,USERNAMEALIAS,DEPTID,DEPTNAME,TEAMID,TEAMNAME".contains(sourceFields[i])){
					selfName = true;
				}
			}
		}
		if(selfName){
			int i = 0;
			String candidateValue = value;
			// The loop stops at the first index that sets one of the three flags. Later fields
			// never change candidateValue or the flags.
			while(i < targetFields.length) {
				//是否使用回填字段的值作为显示值
				boolean isAutoChange = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoChange",false);
				//targetFields数组和当前字段不相等优先使用filedName的值，一般都是绑定表单字段的配置情况
				if(!boItemName.equals(targetFields[i]) && formData != null && !UtilString.isEmpty(formData.getString(targetFields[i]))){
					// Another target's form value becomes the candidate. Example: targets
					// "APPLYUID,APPLYNAME", sources "UID,USERNAME", item APPLYNAME. At i=0 the
					// APPLYUID value, say u1, is taken; source UID with leaf type user sets
					// hasUID; if isAutoChange is on, value becomes u1 and the lookup uses the UID
					// instead of the stored name.
					candidateValue = formData.getString(targetFields[i]);
				}
				// UID and DEPTID count only for the matching leaf type, while TEAMID counts
				// whatever the leaf type is.
				if(leafType.equals("user")
						&& ("UID".equals(sourceFields[i]) || "USERNAMEALIAS".equals(sourceFields[i]))){
					hasUID = true;
				}else if(leafType.equals("dept")
						&& "DEPTID".equals(sourceFields[i])){
					hasDeptId = true;
				}else if("TEAMID".equals(sourceFields[i])){
					hasTeamId = true;
				}
				if(hasUID || hasDeptId || hasTeamId){
					if(isAutoChange) {
						value = candidateValue;
					}
					break;
				}
				i++;
			}
		}
		List<UserModel> userList=new ArrayList<UserModel>();
		// String.split treats sep as a regular expression, so a delimiter with regex
		// metacharacters splits differently from its literal text.
		String[] values = value.split(sep);
		// Departments, including department paths, take priority over users, and users over teams.
		// Only one branch renders.
		if ((hasDeptId) || isDeptPath) {
			for (String v : values) {
				if (isDeptPath) {
					// A path such as "/A/B/" first drops the trailing slash and then keeps "B";
					// "A/B" also yields "B".
					if (v.endsWith("/")) {
						v = v.substring(0, v.length() - 1);
						v = v.substring(v.lastIndexOf("/") + 1, v.length());
					} else {
						v = v.substring(v.lastIndexOf("/") + 1, v.length());
					}
				}
				//若存在数据处理器,则使用
				if(addressSourceData!=null){
					// The source-data result may supply id and name. A missing key falls back to
					// the raw part for both the value and the label.
					JSONObject result = addressSourceData.addressDisplayValue(appId,filter,context.getUserContext(),v);
					html.append(getDisplayItem(readonly, result.containsKey("id") ? result.getString("id") : v, result.containsKey("id") ? result.getString("id") : v, result.containsKey("name") ? result.getString("name") : v , "&#59318;", null));
				}else{
					// Ids that are not in the department cache render nothing here. They appear as
					// raw text only if the whole output stays empty.
					DepartmentModel dept = DepartmentCache.getModel(v);
					if (dept != null) {
						String name = isDeptPath ? dept.getPathNameOfCache() : dept.getName();
						html.append(getDisplayItem(readonly, dept.getId(), dept.getId(), name, "&#59318;", null));
					}
				}
			}
		} else if (isNormalUser || hasUID) {
			// A plain-user part may have the form "uid|extra". Only the text before the pipe is
			// looked up, with commas turned into spaces. Every user found is rendered with the
			// full raw part as its value.
			if(isNormalUser){
				for(String k:values){
					String userid = k;
					if(k.contains("|")){
						userid = k.split("\\|")[0];
					}
					userList=SDK.getORGAPI().getUsersByUIDs(userid.replaceAll(","," "));
					for (UserModel user : userList) {
						if (user != null) {
							html.append(getDisplayItem(readonly, k,k, user.getUserName(), "&#58939;", user));
						}
					}
				}
			}else{
				// val keeps the whole part for the item's value, while v is cut to the text before
				// the pipe for the lookup.
				for(String v:values){
					String val = v;
					if(v.contains("|")){
						v = v.split("\\|")[0];
					}
					//若存在数据处理器,则使用
					if(addressSourceData!=null){
						JSONObject result = addressSourceData.addressDisplayValue(appId,filter,context.getUserContext(),v);
						// A UserModelImpl is built so that getDisplayItem takes the sourceId from
						// its UID and the label from the user model instead of the raw part.
						UserModelImpl user=new UserModelImpl();
						user.setUserName(result.containsKey("name") ? result.getString("name") : v);
						user.setUID(result.containsKey("id") ? result.getString("id") : v);
						html.append(getDisplayItem(readonly, val,val, v, "&#58939;", user));
					}else{
						userList=SDK.getORGAPI().getUsersByUIDs(v);
						// Only an exact single match is treated as a user. Otherwise the part is
						// shown as plain text with no icon.
						if (userList.size() == 1 && userList.get(0)!=null) {
							UserModel user = userList.get(0); 
							String name = user.getUserName();
							if("USERNAME".equals(sourceField)){
								name = v;
							}
							html.append(getDisplayItem(readonly,val,val, name, "&#58939;", user));
						}else{
							html.append(getDisplayItem(readonly, v,v, v, null, null));
						}
					}
				}
			}
			
		} else if (hasTeamId) {
			for (String v:values) {
				// Team ids not in the team cache are skipped.
				TeamModel team = TeamCache.getModel(v);
				if (team != null) {
					html.append(getDisplayItem(readonly, team.getId(),team.getId(), team.getName(), "&#58945;", null));
				}
			}
		} 
		// If the value is not empty but no branch produced markup, each raw part is shown as an
		// item with an empty sourceId and no icon, so the stored text is never hidden.
		if(!UtilString.isEmpty(value) && html.length() == 0){
			for (String v:values) {
				html.append(getDisplayItem(readonly, v,"", v, null, null));
			}
		}
		return html.toString();
	}

	/**
	 * Builds one item div. When both value and name are empty it returns an empty string. When a
	 * user is given, the sourceId attribute becomes the user's UID, the span's userid becomes the
	 * passed sourceId, and the name becomes the localized user name. Example: value and sourceId
	 * "u1|x" with user UID u1 give sourceId='u1' and userid='u1|x'.
	 */
	private String getDisplayItem(boolean readonly, String value, String sourceId,String name, String icon, UserModel user) {

		StringBuilder html = new StringBuilder();

		if (UtilString.isEmpty(value) && UtilString.isEmpty(name))
			return html.toString();
		String userid = value;
		String sourceid = sourceId;
		if (user != null){
			sourceid = user.getUID();
			userid = sourceId;
			name = user.getUserNameI18N();
		}

		html.append("<div class='awsui-item" + (readonly ? " readonly" : "") + "' value='" + Html.escape(value)+ "' sourceId='"+Html.escape(sourceid)+"'>");

		if (!UtilString.isEmpty(icon))
			html.append("<div class='awsui-item-icon awsui-iconfont'>").append(icon).append("</div>");
		html.append("<div class='awsui-item-t'>");
		if(user!=null){
			// With the portal property isAutoChange on, the plain user name is shown instead of
			// the localized name.
			boolean isAutoChange = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoChange",false);
			html.append("<span userid='"+Html.escape(userid)+"' class='awsui-user-profile'>" + Html.escape(isAutoChange ? user.getUserName() : name ) + "</span>");
		}else{
			html.append(Html.escape(name));
		}
		html.append("</div>");
		// The delete control is added only for editable items. addressDisplayValue always passes
		// readonly true.
		if (!readonly)
			html.append("<div class='awsui-item-del awsui-iconfont' onclick='deleteItem(this);return false;'>&#59134;</div></div>");
		html.append("</div>");

		return html.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		// Uses the base config without resetConfigJson. boName stays empty when the BO model is
		// not cached. cellvalue and record are emitted as bare identifiers, resolved where the
		// script runs.
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if(model != null){
			boName = model.getName();
		}
		return "UIValidate.validateUIAddress('"+boName+"','"+boItemModel.getName()+"','"+getI18NValue(context,boItemModel.getTitle())+"'," + Html.encodeForJSON(configJson.toString()) + ",cellvalue, record)\n";
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
        
		// Lists every item of the field's own BO. Each entry carries both id/text and value/label
		// keys with the same content.
		String boId = boItemModel.getBoModelId();
		BOModel model = BOCache.getInstance().getModel(boId);
		List<BOItemModel> boItemModels = BOCache.getInstance().getBOItemList(model);
		
		List<Map<String, String>> items = new ArrayList<Map<String,String>>();
		
		for(BOItemModel item: boItemModels) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", item.getName());
			map.put("text", item.getName()+"("+item.getTitle()+")");
			map.put("value", item.getName());
			map.put("label", item.getName()+"("+item.getTitle()+")");
			items.add(map);
		}

        // All macro values are JSON strings that getCommonConfigWebPage receives together with the
        // context.
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("fields", JSON.toJSONString(items));
        macroLibraries.put("userFields", getUserField());
        macroLibraries.put("deptFields", getDeptField());
        macroLibraries.put("companySource", JSON.toJSONString(getCompanySource()));
        
        return getCommonConfigWebPage(context, macroLibraries);
	}
	
	//人员字段映射
	private String getUserField(){
		// condition and value are parallel arrays of equal length, indexed together below. Adding
		// a field means adding to both at the same position.
		String[] condition = new String[]{"COMPANYNAME","COMPANYID","COMPANYNO","DEPTNAME","DEPTID","DEPTFULLPATHID","DEPTFULLPATHNAME","DEPTFULLPATHNAMEWITHCOMPNAY","DEPTNO","DEPTTYPE","USERID","UID","USERNAME","USERNAMEALIAS","USERNO","ROLEID","POSITIONNAME","POSITIONNO","POSITIONLAYER","EMAIL","OFFICETEL","MOBILE","OFFICEFAX","EXT1","EXT2","EXT3","EXT4","EXT5","TEAMID","TEAMNAME"};
		String[] value = new String[]{"单位名称","单位ID","单位编码","部门名称","部门ID","部门全路径ID","部门全路径名称","部门全路径名称(含单位)","部门编码","部门类型","用户ID","用户帐号","用户姓名","用户全名","员工代码","角色ID","职位名称","职位编码","职位等级","邮箱","电话","手机","传真","扩展标记1","扩展标记2","扩展标记3","扩展标记4","扩展标记5","群组ID（仅在回填群组时生效）","群组名称（仅在回填群组时生效）"};
		JSONArray array = new JSONArray();
		JSONObject unitJson = new JSONObject();
		unitJson.put("text", "单位");
		JSONArray unitArray = new JSONArray();
		unitJson.put("children",unitArray);
		
		JSONObject deptJson = new JSONObject();
		deptJson.put("text", "部门");
		JSONArray deptArray = new JSONArray();
		deptJson.put("children",deptArray);
		
		JSONObject userJson = new JSONObject();
		userJson.put("text", "人员");
		JSONArray userArray = new JSONArray();
		userJson.put("children",userArray);
		
		JSONObject teamJson = new JSONObject();
		teamJson.put("text", "群组");
		JSONArray teamArray = new JSONArray();
		teamJson.put("children",teamArray);
		for(int i=0;i<value.length;i++){
			JSONObject json = new JSONObject();
			json.put("id", condition[i]);
			json.put("text", I18nRes.findValue("_bpm.platform" , value[i]));
			// Labels are grouped by the first match among 单位, 部门 and 群组, and the rest go under the
			// user node. The label for DEPTFULLPATHNAMEWITHCOMPNAY contains 单位, so it is grouped
			// under the company node.
			if(value[i].contains("单位")){
				unitArray.add(json);
			}else if(value[i].contains("部门")){
				deptArray.add(json);
			}else if(value[i].contains("群组")){
				teamArray.add(json);
			}else{
				userArray.add(json);
			}
		}
		array.add(unitJson);
		array.add(deptJson);
		array.add(userJson);
		array.add(teamJson);
		// Any custom callback fields of type user are appended as a final group.
		array = getCustomCallback(array,"user");
		return array.toString();
	}

	//部门字段映射
	private String getDeptField(){
		// The same parallel-array rule holds here. Any label without 单位, including the region and
		// extension entries, goes under the department node.
		String[] condition = new String[]{"COMPANYNAME","COMPANYID","COMPANYNO","DEPTNAME","DEPTID","DEPTFULLPATHID","DEPTFULLPATHNAME","DEPTNO","DEPTZONE","EXT1","EXT2","EXT3","EXT4","EXT5"};
		String[] value = new String[]{"单位名称","单位ID","单位编码","部门名称","部门ID","部门全路径ID","部门全路径名称","部门编码","区域划分","扩展标记A","扩展标记B","扩展标记C","扩展标记D","扩展标记E"};
		JSONArray array = new JSONArray();
		
		JSONObject unitJson = new JSONObject();
		unitJson.put("text", "单位");
		JSONArray unitArray = new JSONArray();
		unitJson.put("children",unitArray);
		
		JSONObject deptJson = new JSONObject();
		deptJson.put("text", "部门");
		JSONArray deptArray = new JSONArray();
		deptJson.put("children",deptArray);
		
		for(int i=0;i<value.length;i++){
			JSONObject json = new JSONObject();
			json.put("id", condition[i]);
			json.put("text", I18nRes.findValue("_bpm.platform" , value[i]));
			if(value[i].contains("单位")){
				unitArray.add(json);
			}else{
				deptArray.add(json);
			}
		}
		array.add(unitJson);
		array.add(deptJson);
		array = getCustomCallback(array,"dept");
		return array.toString();
	}
	
	/**
	 * Reads the portal property addressAdvModeCustomCallback as a JSON array of objects with type,
	 * fieldName and text. Entries whose type equals the argument become {id, text} children of one
	 * localized node appended to the passed array. No node is added when the property is empty or
	 * nothing matches. The array is changed in place and returned.
	 */
	private JSONArray getCustomCallback(JSONArray array,String type){
		JSONArray customCallback = new JSONArray();
		//新增自定义回填字段
		String addressAdvModeCustomCallback = SDK.getAppAPI().getProperty("_bpm.portal", "addressAdvModeCustomCallback");
		if(addressAdvModeCustomCallback!=null && !UtilString.isEmpty(addressAdvModeCustomCallback)){
			JSONArray arr = JSONArray.parseArray(addressAdvModeCustomCallback);
			for(int i=0;i<arr.size();i++){
				JSONObject json = arr.getJSONObject(i);
				if(json.containsKey("type") && type.equals(json.getString("type"))){
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", json.getString("fieldName"));
					map.put("text", json.getString("text"));
					customCallback.add(map);
				}
			}
		}
		if(customCallback.size() > 0){
			JSONObject customJson = new JSONObject();
			customJson.put("text", I18nRes.findValue("_bpm.platform" , "自定义回填"));
			customJson.put("children", customCallback);
			array.add(customJson);
		}
		return array;
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean updateState, String eventStart, String eventEnd) {
		// The event markup is placed around the grid value with no escaping.
		return eventStart + getEditGridDisplayValue(context.getFormEngineContext())+eventEnd;
	}

	@Override
	public String getEditGridDisplayValue(FormEngineContext formEngineContext) {
		// Reads the value and item from the component's own context, not from the passed engine
		// context. The grid markup itself comes from AddressBookWeb.getGridValue.
		String value = getContext().getValue();
		BOItemModel boItemModel = getContext().getBoItemModel();
		JSONObject config = super.getConfigJson(boItemModel, getContext());
		config = resetConfigJson(config);
		AddressBookWeb web = new AddressBookWeb(formEngineContext.getUserContext());
		String html = web.getGridValue(formEngineContext, boItemModel.getName(), value, config);
		return html;
	}

	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
        // Every call to this class's getConfigJson gets the display-map flag applied.
        // getValidateScript and getEditGridDisplayValue call the base version directly.
        JSONObject configJson = super.getConfigJson(boItemModel, context);
        resetConfigJson(configJson);
		return configJson;
	}

	public JSONObject resetConfigJson(JSONObject configJson) {
		// The property value "0" leaves isDisplayMap as configured. "false" sets it to false, and
		// any other value, including a missing one, sets it to true. The object is changed in
		// place and returned, so storing addressSetting again puts back the same instance.
		String addressDisplayMap = SDK.getAppAPI().getProperty("_bpm.portal", "addressDisplayMap");
		if(configJson.containsKey("addressSetting")){
			JSONObject addressSetting = configJson.getJSONObject("addressSetting");
			boolean displayMap = !"false".equals(addressDisplayMap);
			if(!"0".equals(addressDisplayMap)) {
				addressSetting.put("isDisplayMap", Boolean.valueOf(displayMap));
			} 
			configJson.put("addressSetting", addressSetting);
		}
		return configJson;
	}

}
