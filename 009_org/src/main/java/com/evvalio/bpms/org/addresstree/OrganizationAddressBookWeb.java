/*
 * Builds the organization address book as template pages and as JSON or HTML fragments that are
 * loaded on demand. addressPage parses a JSON config, fills template macros, and hands off to the
 * department page or the advanced single or multiple page. getAddressJSON and getAddressList build
 * the first tree level for a group style (0 organization, 1 role, 2 team, 3 own and part-time
 * departments, 4 virtual departments), and getAdvancedJson and getJsonTreeOfORG return the
 * children of an expanded node. The mobile entry points gather departments and users, then hand
 * them to HTML writers that append into one StringBuilder. A "sourceField" request parameter
 * written early is read later by the node builders, so it must be set before any node is built.
 */
package com.evvalio.bpms.org.addresstree;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.util.AddressBookUserComparator;
import com.evvalio.bpms.org.util.AddressBookUserMapComparator;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.base.AddressUISourceDataAbs;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.bpms.util.ChineseCahrToEnUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.xml.fastinfoset.stax.events.Util;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The organization address book and org pickers: the address book page (department, advanced
 * single and advanced multiple views), the JSON trees of companies, departments, roles, teams and
 * virtual units with their child nodes loaded on demand, and the mobile HTML for the picker (header
 * buttons, search box, alphabet bar, department and user lists, per-user source-field values).
 */
@SuppressWarnings("deprecation")
public class OrganizationAddressBookWeb extends ActionWeb {

	/**
	 * These range keys are compared with the config's "range" string. The user-range key here is
	 * lowercase "ownerdept", while the department key below is camel-case "ownerDept". The two
	 * spellings select different branches and cannot be swapped.
	 */
	private final String SHOW_RANGE_MY_DEPT = "ownerdept";// 显示自己所属部门下的人员ID串
	private final String SHOW_RANGE_ALL = "all"; // 显示所有人员
	/**
	 * In addressPage a range of "all" is tested against SHOW_RANGE_ALL, but the tab is built from
	 * this constant. Both hold "all", and getDiyRange turns it into one active tab with value 0.
	 */
	private final String DEPT_SHOW_RANGE_ALL = "all";// 显示所有人员ID串
	private final String DEPT_SHOW_RANGE_MY_DEPT = "ownerDept";// 显示自己所属部门下的人员ID串
	/**
	 * A "vDept" range switches the department view to group style 4, the current user's virtual
	 * departments.
	 */
	private final String DEPT_SHOW_RANGE_V_Dept = "vDept"; // 显示虚拟部门
	/**
	 * The same application id and profile key appear as literals in getUserSelectHistory, where
	 * the recent-contact records are read from the user's profile schema.
	 */
	public static final String APP_ENTADDRESS = "com.evvalio.apps.entaddress";
	public static final String HISTORY_USERUID = "entaddress_history_userid";

	/**
	 * Set once by the constructor. Every security check, company fallback, language lookup and
	 * photo request in this class uses this context, which is also the one handed to the
	 * superclass.
	 */
	UserContext _me = null;

	public OrganizationAddressBookWeb(UserContext me) {
		super(me);
		this._me = me;
	}

	/**
	 * Returns merged page HTML. address is the caller's JSON config, and its optional "filter"
	 * object decides the view. Without a filter, the plain user picker is built with the three
	 * default tabs. With a filter, an advanced user config returns the single or multiple page and
	 * addressType "dept" returns the department page. Any other combination falls through to the
	 * generic template at the end with only the macros set so far. groupStyle is the starting tab,
	 * and the config may replace it.
	 */
	public String addressPage(int groupStyle, String address) {
		CompanyModel companyModel = this._me.getCompanyModel();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The sid macro also carries a hidden appId input so the page can send the app id back.
		// The request value is escaped before it goes inside the double-quoted value attribute, so
		// quotes or angle brackets in it cannot end the attribute early.
		macroLibraries.put("sid", super.getSIDFlag()
				+ "<input type=\"hidden\" id=\"appId\" name=\"appId\" value=\""
				+ escapeHtmlAttribute(DispatcherRequest.getContext().getExchange()
						.getParameters().get("appId")) + "\"/>");
		// The empty object is replaced at once by the parsed config. Every later read goes through
		// the parsed value.
		JSONObject config = new JSONObject();
		config = JSONArray.parseObject(address);
		JSONObject filter = config.getJSONObject("filter");
		// An empty config is written as the JavaScript literal '' so the template never receives a
		// blank where an expression is expected. The no-filter branch below overwrites this with
		// the raw string.
		macroLibraries.put("config", address.equals("") ? "''" : address);
		boolean isAddTeam = false;
		// isAddTeam only changes how getDiyRange draws the team tab. When true, the tab gains an
		// icon that opens the private-team dialog.
		if (config.containsKey("isAddTeam")) {
			isAddTeam = config.getBoolean("isAddTeam");
		}

		if (filter == null) {
			// The config is parsed a second time only to read its "value", the current selection
			// shown as targetAddress.
			JSONObject data = JSONArray.parseObject(address);

			macroLibraries.put("targetField", "");
			macroLibraries.put("sourceField", "");
			// An empty range name makes getDiyRange emit the organization, role and team tabs,
			// with organization marked active.
			macroLibraries.put("range", getDiyRange("", isAddTeam));
			macroLibraries.put("isSingle", false);
			macroLibraries.put("leafType", "user");
			macroLibraries.put("config", address);
			macroLibraries.put("isAdvMode", false);
			macroLibraries.put("addressType", "user");

			// userDepartmentIds holds the '|'-joined node ids that lead to the current user for
			// this group style, so the page can open the tree at the user's own position.
			macroLibraries.put("userDepartmentIds",
					getUserTreeFulId(groupStyle));
			// No advanced model is passed, so getAddressJSON takes its plain branches: top-level
			// departments for style 0, and roles, teams, own departments or virtual departments
			// for the other styles.
			macroLibraries.put("addressJson",
					getAddressJSON(companyModel.getId(), groupStyle, null,
							"user"));
			macroLibraries.put("groupstyle", getShowGroup(groupStyle));
			macroLibraries.put("targetAddress", UtilJson.optString(data, "value"));

			macroLibraries.put("companyList", diyCompanyHtml(companyModel, groupStyle));
			setCompanyDisplay(macroLibraries);
		} else {
			// 统一获取数据
			String deptSourceField = UtilJson
					.optString(filter, "deptSourceField");
			String sourceField = UtilJson.optString(filter, "sourceField");
			// The department source field takes precedence. When deptSourceField is non-empty it
			// becomes the request parameter "sourceField", otherwise sourceField does.
			// getNodeObjectOfDept and getUserJson read that parameter while building nodes, so it
			// must be written before any tree JSON is produced below.
			DispatcherRequest
					.getContext()
					.getExchange()
					.getParameters()
					.put("sourceField",
							UtilString.isEmpty(deptSourceField) ? sourceField
									: deptSourceField);
			// addressType and isAdvMode together choose the branch below: advanced with "user"
			// builds the advanced page, "dept" builds the department page, and anything else falls
			// through to the generic template.
			String addressType = UtilJson.optString(filter, "addressType");
			boolean isAdvMode = filter.getBooleanValue("isAdvMode");
			macroLibraries.put("isAdvMode", isAdvMode);
			// addressSetting holds the advanced options: choice type, delimiter, leaf type,
			// ranges, filter class, layer bounds, root departments and display flags.
			JSONObject addressSetting = filter
					.getJSONObject("addressSetting");
			String choiceType = UtilJson.optString(addressSetting,
					"choiceType");
			// 本地端公司过滤
			String companyIds = UtilJson.optString(filter, "companyList");
			// companyList is a comma-separated list of company or virtual-unit ids. The first id
			// on which the user has company or virtual-company security becomes DIYCompanyId, the
			// tree root, and the option list is built once from all the ids. For "c1,c2" with
			// rights only on c2, DIYCompanyId is "c2". If no id passes, no companyList macro is
			// put and DIYCompanyId stays empty.
			String DIYCompanyId="";
			if (!Util.isEmptyString(companyIds)) {
				String[] arr = companyIds.split(",");
				for (String id : arr) {
					if (SecurityUtil.hasCompanySec(_me, id)
							|| SecurityUtil.hasVCompanySec(_me, id)) {
						DIYCompanyId= id;
						macroLibraries.put("companyList",
								diyCompanyHtml(companyIds));
						break;
					}
				}
			}
			// 用户高级模式
			if (isAdvMode && addressType.equals("user")) {

				// Advanced user mode: an AdvancedAddressModel is filled from addressSetting and
				// filter, and the method always returns from inside this branch.
				boolean isDisplayOtherMap = addressSetting
						.getBooleanValue("isDisplayOtherMap");
				boolean isDisplayMap = addressSetting
						.getBooleanValue("isDisplayMap");

				// Several tabs can be configured with '|'. For example, "department|role" gives
				// the organization tab followed by the role tab. An empty setting splits into one
				// empty name, which getDiyRange turns into the three default tabs.
				String[] ranges = UtilJson.optString(addressSetting,
						"range").split("\\|");
				StringBuilder htmlRange = new StringBuilder();

				AdvancedAddressModel model = new AdvancedAddressModel();

				// formData from the config is copied into a String map on the model, so a filter
				// class can take form values into account when it accepts or rejects people.
				JSONObject json = config
						.getJSONObject("formData");
				HashMap<String, String> formData = new HashMap<String, String>();
				if (json != null) {
					formData.putAll(JSON.parseObject(json.toJSONString(),
							Map.class));
				}
				model.setFormData(formData);

				// The model gathers every advanced setting in one object. getAddressGroupStyle,
				// getAddressJSON and the filter classes all read from it, so a setting missing
				// here is invisible to all of them.
				model.setChoiceType(choiceType);
				model.setDelimiter(UtilJson.optString(addressSetting,
						"delimiter"));
				model.setLeafType(UtilJson.optString(addressSetting,
						"leafType"));
				model.setRange(UtilJson.optString(addressSetting,
						"range"));
				model.setFilterClass(UtilJson.optString(addressSetting,
						"filterClass"));

				model.setLayerFrom(UtilJson.optString(addressSetting,
						"layerFrom"));
				model.setLayerTo(UtilJson.optString(addressSetting,
						"layerTo"));

				model.setDisplayMap(isDisplayMap);
				model.setDisplayOtherMap(isDisplayOtherMap);

				model.setRootDetpId(UtilJson.optString(addressSetting,
						"rootDetpId"));
				model.setHideSubDeptAsCompany(addressSetting
						.getBooleanValue("hideSubDeptAsCompany"));
				model.setRootHide(addressSetting
						.getBooleanValue("rootHide"));
				model.setSourceField(UtilJson.optString(filter,
						"sourceField"));
				model.setTargetField(filter.getString("targetField"));
				// 获取当前流程实例ID
				if (filter.containsKey("processInstId")) {
					// The process and task instance ids are carried on the model only when the
					// filter contains them, so filters can consider the running process.
					model.setInstanceId(filter.getString("processInstId"));
				}
				if (filter.containsKey("taskInstId")) {
					model.setTaskId(filter.getString("taskInstId"));
				}
				// The regex matches a backslash together with the character after it, and the
				// replacement writes two backslashes and a dot. A field name written as a\.b
				// reaches the template as a\\.b.
				macroLibraries.put("targetField", model.getTargetField()
						.replaceAll("\\\\.", "\\\\\\\\."));
				macroLibraries.put("sourceField", model.getSourceField()
						.replaceAll("\\\\.", "\\\\\\\\."));
				macroLibraries.put("addressType", "user");
				// Only "dept" and "team" are passed through as leaf types. Any other value,
				// including empty, is shown as "user".
				if ("dept".equals(UtilJson.optString(addressSetting,
						"leafType"))) {
					macroLibraries.put("leafType", "dept");
				} else if ("team".equals(UtilJson.optString(addressSetting,
						"leafType"))) {
					macroLibraries.put("leafType", "team");
				} else {
					macroLibraries.put("leafType", "user");
				}
				// AddressUIUtil derives the group style from the model's settings, and the result
				// replaces the groupStyle argument for everything built below.
				AddressUIUtil util = AddressUIUtil.getInstance();
				/**
				 * 根据地址簿高级设置确定分组方式
				 */
				groupStyle = util.getAddressGroupStyle(model);
				/**
				 * 设置根组织的范围
				 */
				for (String range : ranges) {
					// Each range name appends its own tab in configured order. A name that
					// getDiyRange does not know adds nothing.
					htmlRange.append(getDiyRange(range, isAddTeam));
				}
				macroLibraries.put("range", htmlRange.toString());

				// Exactly "single" picks the single-choice page. Every other choice type,
				// including empty, takes the multiple page.
				if (choiceType.equals("single")) { // 单选
					macroLibraries.put("isSingle", true);
					return getAdvancedSingleAddress(macroLibraries, groupStyle,
							companyModel, UtilJson.optString(config, "value"),
							model, DIYCompanyId);
				}
				// DIYCompanyId is passed on so that, when it is set, the tree root is that company
				// instead of the user's own.
				macroLibraries.put("isSingle", false);
				return getAdvancedMultipleAddress(macroLibraries, groupStyle,
						companyModel, UtilJson.optString(config, "value"),
						model, DIYCompanyId);

			}
			// 部门
			else if (addressType.equals("dept")) {
				// The department view reads "range" from the top level of the config, not from
				// addressSetting. "all" maps to group style 0, "ownerDept" to 3 and "vDept" to 4.
				// Any other value keeps groupStyle as passed and leaves the range tabs empty.
				String range = UtilJson.optString(config, "range");
				StringBuilder htmlRange = new StringBuilder();
				// 设置范围
				if (range.equals(this.SHOW_RANGE_ALL)) {
					// Style 0 is the organization tree. Forcing it here makes the department view
					// start from companies and departments whatever tab the caller asked for.
					groupStyle = 0;
					htmlRange.append(getDiyRange(this.DEPT_SHOW_RANGE_ALL,
							isAddTeam));
				} else if (range.equals(this.DEPT_SHOW_RANGE_MY_DEPT)) {
					groupStyle = 3;
					htmlRange.append(getDiyRange(this.DEPT_SHOW_RANGE_MY_DEPT,
							isAddTeam));
				} else if (range.equals(this.DEPT_SHOW_RANGE_V_Dept)) {
					groupStyle = 4;
					htmlRange.append(getDiyRange(this.DEPT_SHOW_RANGE_V_Dept,
							isAddTeam));
				}
				// In the department view the page fields are the department source and target
				// fields, escaped in the same way as the user fields above.
				macroLibraries.put("sourceField",
						UtilJson.optString(filter, "deptSourceField")
								.replaceAll("\\\\.", "\\\\\\\\."));
				macroLibraries.put("targetField",
						UtilJson.optString(filter, "deptTargetField")
								.replaceAll("\\\\.", "\\\\\\\\."));
				// isSingle is true only for the exact choice type "single".
				macroLibraries.put("isSingle", choiceType.equals("single") ? true
						: false);
				macroLibraries.put("isAdvMode", false);
				macroLibraries.put("range", htmlRange.toString());
				// getDepartment finishes the page with a department tree and returns the merged
				// template.
				return getDepartment(macroLibraries, groupStyle, companyModel,
						UtilJson.optString(config, "value"), choiceType);
			}
		}
		// Reached by the no-filter path and by a filter that is neither advanced user nor
		// department. The device type chooses between the mobile and desktop templates, which read
		// the same macro names.
		if (super.getContext().getDeviceType().equals("mobile")) {
			return HtmlPageTemplate.merge("_bpm.platform",
					"console.m.addressbook.mobile.page.htm", macroLibraries);
		} else {
			return HtmlPageTemplate.merge("_bpm.platform",
					"console.m.addressbook.page.htm", macroLibraries);
		}
	}

	public void setCompanyDisplay(Map<String, Object> macroLibraries){
        // Only the exact property value "none" hides the company selector. The search box then
        // widens from 174 to 548 to take the freed space. Any other value keeps the selector and
        // width 174.
        String companyListDisplay = SDK.getAppAPI().getProperty("_bpm.portal", "companyListDisplay");
        int searchWidth = 174;
        String companyDisplay ="";
        if("none".equals(companyListDisplay)){
        	companyDisplay = "display:none;";
        	searchWidth = 548;
        }
		macroLibraries.put("companyDisplay", companyDisplay);
		macroLibraries.put("searchWidth", searchWidth);
	}

	/**
	 * Escapes the five characters that can break an HTML attribute or element text, so the result
	 * fits inside single or double quotes. For example, a"b<c becomes a&quot;b&lt;c. A null value
	 * stays null.
	 */
	private static String escapeHtmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
	 * Returns a ResponseObject JSON string whose "html" is the mobile picker for one department
	 * level or one keyword search. The work runs in stages. A configured custom data source
	 * answers alone and returns early. Otherwise advanced or simple mode collects departments and
	 * users, a keyword replaces the user list with matches, task modes "0" and "1" drop the
	 * current user, and one getMobileUserListHtml overload renders the result. The response also
	 * carries the ordering property, the department-selection flag and the department id actually
	 * used.
	 */
	public String chooseMobilePersonPage(String keyWord, String deptId, String type, String haveChooseUser, String addressConfig, boolean isShowUser, String taskType, String todoChoiceType, String nodeType, String fullPathName) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<DepartmentModel, Boolean> deptListMap;
		Map<VDeptModel, Boolean> vDeptListMap;
		CompanyModel companyModel;
		DepartmentModel deptModel;
		List<DepartmentModel> deptList;
		List<VDeptModel> vDeptList;
		List<UserModel> userList;
		List<UserModel> userygList;
		List<String> userIdList;
		boolean isShowUpParent=true;
		AddressUISourceDataAbs addressSourceData=null;

		String html;
		// The app id comes from the request, and the custom data source class is resolved in that
		// app's scope.
		String appId=DispatcherRequest.getContext().getExchange().getParameters().get("appId");
		JSONObject addressConfigJO=new JSONObject();
		// With no config the JSON object stays empty, so advanced mode is off and simple mode
		// runs.
		if(!StringUtils.isEmpty(addressConfig)){
			addressConfigJO=JSONArray.parseObject(addressConfig);
			// A "task" request forces advanced mode with multiple user selection, whatever the
			// stored config says. addressSetting must exist in the config for this rewrite. The
			// rewritten config string is what the later steps read.
			if("task".equals(type)){
				addressConfigJO.put("isAdvMode",true);
				JSONObject addressSetting=addressConfigJO.getJSONObject("addressSetting");
				addressSetting.put("leafType","user");
				addressSetting.put("choiceType","multiple");
				// Task types "0" and "1" also switch on isDisplayMap for the picker.
				if("0".equals(taskType) || "1".equals(taskType)){
					addressSetting.put("isDisplayMap",true);
				}
				addressConfigJO.put("addressSetting",addressSetting);
				addressConfig=addressConfigJO.toString();
			}
			// When addressSetting names a sourceDataClass, AddressBookWeb resolves it for this
			// app. Any failure is printed and leaves addressSourceData null, so the request
			// continues on the standard organization path.
			boolean hasSourceData=addressConfigJO.containsKey("addressSetting");
			if(hasSourceData){
				JSONObject addressSetting=addressConfigJO.getJSONObject("addressSetting");
				String sourceDataClass=addressSetting.getString("sourceDataClass");
				try{
					addressSourceData=AddressBookWeb.getSourceDataClass(sourceDataClass,appId);

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		//自定义数据源的地址簿
		if(addressSourceData!=null){

			// Custom data source path: the class supplies the children and the parent of node
			// deptId of kind nodeType, or a result list for a keyword. The response built here
			// carries no currentDeptId.
			JSONArray subJsonData=null;
			JSONObject parentNode=null;
			// A keyword switches from browsing to searching, and the parent node stays null, so
			// the rendered page has no real up target.
			if(UtilString.isNotEmpty(keyWord)){
				String sourceField=UtilJson.optString(addressConfigJO,"sourceField");
				// The search reads "sourceField" from the top level of the config. A result
				// without a "list" key is treated as no matches.
				JSONObject searchResult=addressSourceData.search(appId,addressConfigJO,getContext(),sourceField,type,keyWord,0,1);
				subJsonData=searchResult.containsKey("list")?searchResult.getJSONArray("list"):new JSONArray();
			}else{
				subJsonData= addressSourceData.getSubJsonData(appId,addressConfigJO, this.getContext(), deptId, nodeType);
				parentNode= addressSourceData.getParentTreeNode(appId,addressConfigJO, this.getContext(), deptId, nodeType);

			}

			html=getMobileUserListHtmlBySourceData(subJsonData,addressConfigJO, keyWord, isShowUpParent, fullPathName, deptId, nodeType,parentNode);
			responseObject.put("html", html);
			// orderType repeats the portal property addressOrder, so the client uses the same
			// ordering as the server-side HTML.
			responseObject.put("orderType", SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder"));
			boolean isDeptAddress=false;
			// Departments are the selectable items when addressType is "dept" or
			// addressSetting.leafType is "dept". If reading throws, the flag stays false.
			try {
				if(UtilJson.optString(addressConfigJO,"addressType").equals("dept")||"dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType"))){
					isDeptAddress=true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			responseObject.put("isDeptAddress", isDeptAddress);

			return responseObject.toString();
		}

		// The containers start empty. deptListMap and vDeptListMap are LinkedHashMaps, so rows
		// render in the order departments are added.
		deptListMap = new LinkedHashMap<DepartmentModel, Boolean>();
		vDeptListMap=new LinkedHashMap<VDeptModel,Boolean>();
		companyModel = _me.getCompanyModel();
		deptModel = _me.getDepartmentModel();
		deptList = new ArrayList<DepartmentModel>();
		vDeptList=new ArrayList<VDeptModel>();
		userList = new ArrayList<UserModel>();
		userygList = new ArrayList<UserModel>();
		userIdList = new ArrayList<String>();
		AdvancedAddressModel advancedAddressModel=null;
		// Advanced mode. The configured filter class, root departments and layer bounds all apply
		// below.
		if(addressConfigJO!=null && addressConfigJO.getBooleanValue("isAdvMode")){
			advancedAddressModel = initAdvancedAddressModel(addressConfig);
			AddressUIUtil util=AddressUIUtil.getInstance();
			// The group style is derived from the model. It is only used when the tree has to
			// start from a company.
			int groupStyle=util.getAddressGroupStyle(advancedAddressModel);

				// An empty deptId falls back to the configured rootDetpId, and then to the user's
				// own department.
				if(UtilString.isEmpty(deptId)){
					if(!UtilString.isEmpty(advancedAddressModel.getRootDetpId())){
						deptId=advancedAddressModel.getRootDetpId();
					}else{
						deptId=deptModel.getId();
					}
				}
			//流程处理中，起始部门改为当前用户所在部门
			if(("0".equals(taskType) || "1".equals(taskType)) && advancedAddressModel.getRootDetpId().equals(deptId)){
				// During task processing ("0" or "1"), the configured root is replaced by the
				// current user's department, so a transfer or countersign starts where the user
				// sits.
				deptId=deptModel.getId();
			}
			// deptId can hold several ids joined with '|'. Each id is kept only if it is a known
			// department and the configured filter class, if any, accepts it. An exception from
			// the filter drops that id silently. For "d1|d2|d3" where d2 is rejected, the result
			// is "d1|d3". If every id is dropped, deptId becomes empty.
			if(!UtilString.isEmpty(deptId)){
				String[] ids = deptId.split("\\|");
				String filteredIds = "";
				for (int m = 0; m < ids.length; m++) {
					DepartmentModel dp = DepartmentCache.getModel(ids[m]);
					if (dp != null) {
						AddressUIFilterInterface fiter;
						try {
							fiter = AddressUIUtil.getAddressUIFlexFilterInstance(advancedAddressModel.getFilterClass());
							if (fiter == null || fiter.addressUIFlexDepartmentFilter(getContext(), dp, advancedAddressModel)) {
								filteredIds += ids[m] + "|";
							}
						} catch (Exception e) {
						}

					}
				}
				// Every kept id was followed by '|', so one character is cut to drop the last
				// separator.
				if (filteredIds.length() > 0) {
					filteredIds = filteredIds.substring(0, filteredIds.length() - 1);
				}
				deptId = filteredIds;

			}
			// With no usable department the tree starts at the user's company. For department
			// leaves, a top-level range of "ownerDept" or "vDept" switches to group style 3 or 4,
			// as in addressPage.
			if(UtilString.isEmpty(deptId)){
				if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("ownerDept")){
					groupStyle=3;
				}else if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("vDept")){
					groupStyle=4;
				}
				html=getAddressJSON(_me.getCompanyModel().getId(), groupStyle, advancedAddressModel, advancedAddressModel.getLeafType());
			}else{
				// A company id starts the tree at that company. Any other id is treated as a
				// department, and its children come from getAdvancedJson.
				if(CompanyCache.getModel(deptId)!=null){
					if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("ownerDept")){
						groupStyle=3;
					}else if(advancedAddressModel.getLeafType().equals("dept") && UtilJson.optString(addressConfigJO,"range").equals("vDept")){
						groupStyle=4;
					}
					html=getAddressJSON(deptId, groupStyle, advancedAddressModel, advancedAddressModel.getLeafType());
				}else{
					// getAdvancedJson expects the config nested under "filter". The raw config
					// string is placed there so it can parse it.
					JSONObject filterConfig=new JSONObject();
					filterConfig.put("filter",addressConfig);
					html=getAdvancedJson("Department", deptId, "", "", "",filterConfig.toString());
				}
			}
			// html holds JSON array text at this point, not markup. It is parsed back into nodes
			// before rendering.
			JSONArray addressJA=JSONArray.parseArray(html);
			boolean isDeptAddress=false;
			try {
				if(UtilJson.optString(addressConfigJO,"addressType").equals("dept")||"dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType"))){
					isDeptAddress=true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// For department selection with a keyword, the tree nodes are ignored. Every
			// department of the user's company whose name contains the keyword, ignoring case, is
			// listed instead.
			if(isDeptAddress && !UtilString.isEmpty(keyWord)){
				deptList=new ArrayList<>();
				List<DepartmentModel>allDept=DepartmentCache.getListOfCompany(companyModel.getId());
				for(DepartmentModel model:allDept){
					if (model.getName().toUpperCase().contains(keyWord.toUpperCase())) {
						deptList.add(model);
					}
				}
			}else{
				// Nodes are sorted by their "type". Department nodes go to deptList, VD nodes go
				// to both vDeptList and vDeptListMap with isShowUser false, and user nodes go to
				// userList. Other node types are ignored.
				for(Object addressObj:addressJA){
					JSONObject addressJO=JSONArray.parseObject(JSON.toJSONString(addressObj));
					if(UtilJson.optString(addressJO,"type","").equals("Department")){
						deptList.add(DepartmentCache.getModel(addressJO.getString("DEPTID")));
					}else if(UtilJson.optString(addressJO,"type","").equals("VD")){
						vDeptList.add(VDeptCache.getModel(addressJO.getString("DEPTID")));
						vDeptListMap.put(VDeptCache.getModel(addressJO.getString("DEPTID")),false);
					}else if(UtilJson.optString(addressJO,"type","").equals("user")){
						// A user node without "UID" is looked up through its USERNAMEALIAS using
						// the organization API.
						String uid=UtilJson.optString(addressJO,"UID","");
						if("".equals(uid)){
							uid=SDK.getORGAPI().getUserId(UtilJson.optString(addressJO,"USERNAMEALIAS",""));
						}
						userList.add(UserCache.getModel(uid));
					}
				}
			}

			// The up link is hidden at the company level ("-1") and for transfers (taskType "0").
			// Otherwise getDeptMapByRootDept fills deptListMap from deptList, and its return
			// value, always true, turns the link on.
			if("-1".equals(deptId)){
				isShowUpParent=false;
			}else if("0".equals(taskType)){
				isShowUpParent=false;
			}else{
				// With a keyword the map keeps every department with isShowUser true, instead of
				// folding deeper departments into their ancestors.
				isShowUpParent = this.getDeptMapByRootDept(deptId, addressConfig, deptList, deptListMap, !UtilString.isEmpty(keyWord));
			}
		}else{
			// Simple mode lists the sub-departments of deptId, or of the user's own department
			// when deptId is empty.
			if (UtilString.isEmpty(deptId)){
				deptId = deptModel.getId();
			}
			// Closed sub-departments are removed through the iterator, so the list can be changed
			// while it is walked.
			deptList = DepartmentCache.getSubDepartments(deptId);
			Iterator deptListIterator = deptList.iterator();
			while (deptListIterator.hasNext()) {
				DepartmentModel next = (DepartmentModel) deptListIterator.next();
				if (next.isClosed()) {
					deptListIterator.remove();
				}
			}
			// newDept is the department whose users are listed. It falls back to the user's
			// department only when both deptId and the keyword are empty.
			String newDept=deptId;
			if (UtilString.isEmpty(newDept) && UtilString.isEmpty(keyWord)){
				newDept = deptModel.getId();
			}
			if (!UtilString.isEmpty(newDept)){
				// Users of the department are split: managers go to userList and everyone else to
				// userygList. Closed users are skipped, and every UID taken is recorded in
				// userIdList.
				List<UserModel> qunzhonglist = IteratorUtils.toList(UserCache.getUserListOfDepartment(newDept));
				for (Object aQunzhonglist : qunzhonglist) {
					//部门主管放在部门最前面
					UserModel um = (UserModel) aQunzhonglist;
					if (!um.isClosed()) {
						if (um.isManager()) {
							userList.add(um);
						} else {
							userygList.add(um);
						}
						userIdList.add(um.getUID());
					}
				}
				// Part-time (mapped) users of the department are added with the same manager
				// split. They are added only when open and not already taken from the primary
				// list, so a user who is both primary and mapped appears once.
				List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(newDept);
				if (userMapHash!=null){
					Iterator<UserMapModel> iterator = userMapHash.iterator();
					while (iterator.hasNext()) {
						UserMapModel userMapModel = iterator.next();
						UserModel userModel = UserCache.getModel(userMapModel.getUID());
						if (userModel != null && !userModel.isClosed() && !userIdList.contains(userModel.getUID())) {
							if (userModel.isManager()) {
								userList.add(userModel);
							} else {
								userygList.add(userModel);
							}
							userIdList.add(userModel.getUID());
						}
					}
				}
				// The non-managers are appended after the managers, which keeps managers at the
				// top of the list.
				userList.addAll(userygList);
			}
		}

		// A keyword discards the user list and rebuilds it from matches only. The candidate pool
		// depends on taskType. "0" uses the department's own and mapped users, and "1" uses
		// getHuiQianUserList. Any other non-empty task type yields no candidates, and an empty
		// task type uses all active users.
		if (!UtilString.isEmpty(keyWord)) {
			userList = new ArrayList<UserModel>();
			List<UserModel> userlist=new ArrayList<>();
			if(!UtilString.isEmpty(taskType)){
				//若在流程处理时的会签判断
				if(UtilString.isEmpty(deptId)){
					// In task mode an empty deptId falls back to the user's department, so the
					// search stays within the user's own part of the organization.
					deptId=deptModel.getId();
				}
				Iterator<UserModel> users=UserCache.getUserListOfDepartment(deptId);
				//转办时,可以选择同一层下的部门所有人
				if("0".equals(taskType)){
					// The transfer pool is one level deep: the department's open users, followed
					// by its open mapped users.
					users=UserCache.getUserListOfDepartment(deptId);
					while (users.hasNext()) {
						UserModel userModel = users.next();
						if (!userModel.isClosed()) {
							userlist.add(userModel);
						}
					}
					//同时还要检索发现挂在节点的人员
					List<UserMapModel> mapListOfDepartment = UserMapCache.getMapListOfDepartment(deptId);
					// Every mapped UID must resolve to a user, because its closed flag is read
					// without a null check.
					for (UserMapModel userMapModel : mapListOfDepartment) {
						UserModel model = UserCache.getModel(userMapModel.getUID());
						if(!model.isClosed()){
							userlist.add(model);
						}
					}
				}else if("1".equals(taskType)){
					// A countersign searches the department and all departments below it.
					userlist=getHuiQianUserList(deptId);
				}
				if("0".equals(taskType)||"1".equals(taskType)){
					//对用户进行去重
					Iterator<UserModel> iterator = userlist.iterator();
					// Duplicates are removed by UID, keeping the first occurrence.
					// getHuiQianUserList can return the same user from several departments and
					// from mappings.
					List<String> seenUIDs=new ArrayList<String>();
					while (iterator.hasNext()) {
						UserModel next = iterator.next();
						if(!seenUIDs.contains(next.getUID())){
							seenUIDs.add(next.getUID());
						}else{
							iterator.remove();
						}
					}
				}
			}else{
				// Without a task type the search covers every active user in the cache, across
				// companies.
				userlist=UserCache.getActiveList();
			}
			//添加地址簿过滤器

			try{
				// The advanced filters share one try whose catch is empty. A non-numeric layer
				// raises an AWSException inside this try, so it is caught there and the remaining
				// filter steps are skipped for this request.
				if(advancedAddressModel!=null){
					List<UserModel> filteredUsers=new ArrayList<UserModel>();
					AddressUIUtil.getInstance();
					// A null instance means no filter class is configured, and every user passes.
					AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(advancedAddressModel.getFilterClass());

					for(UserModel userModel :userlist){
						if (addressUIFilterInterface==null || addressUIFilterInterface.addressUIFlexUserFilter(getContext(), userModel, advancedAddressModel)){
							filteredUsers.add(userModel);
						}
					}
					// The list is replaced only when a filter instance exists. Without one, every
					// user was copied, so the list would be unchanged anyway.
					if(addressUIFilterInterface!=null){
						userlist.clear();
						userlist.addAll(filteredUsers);
					}

					// Only users whose main department is the root or one of its descendants
					// remain. A user reached only through a part-time mapping is judged by the
					// main department.
					String rootDetpId = advancedAddressModel.getRootDetpId();
					//获取起始部门下的所有部门
					if (!UtilString.isEmpty(rootDetpId) && DepartmentCache.getCache().get(rootDetpId) != null){

						// getAllDepartmentList fills the passed list with every department below
						// the root. The root itself is added to the id list separately.
						List<DepartmentModel> descDeptList = new ArrayList<DepartmentModel>();
						descDeptList = DepartmentCache.getAllDepartmentList(rootDetpId, descDeptList);
						List<String> descDeptIdList = new ArrayList<String>();
						descDeptIdList.add(rootDetpId);
						for (DepartmentModel temp : descDeptList){
							descDeptIdList.add(temp.getId());
						}

						Iterator<UserModel> iterator = userlist.iterator();
						while(iterator.hasNext()){
							UserModel next = iterator.next();
							String departmentId = next.getDepartmentId();
							//descDeptIdList是否含有departmentId，有则不移除，无则移除人员
							if (!descDeptIdList.contains(departmentId)){
								iterator.remove();
							}
						}
					}


					String layerFromStr = advancedAddressModel.getLayerFrom();
					String layerToStr = advancedAddressModel.getLayerTo();
					//过滤部门层级的起始
					if (!UtilString.isEmpty(layerFromStr)){
						// layerFrom keeps users whose main department layer is at least the bound.
						// With layerFrom 2, a user in a layer-1 department is removed and one in
						// layer 3 stays.
						int layerFrom=-1;
						try {
							layerFrom=Integer.parseInt(layerFromStr);
						}catch (Exception e){
							throw new AWSException(I18nRes.findValue("_bpm.portal", "部门层级不能转换为数字"));
						}
						Iterator<UserModel> iterator = userlist.iterator();
						while(iterator.hasNext()){
							UserModel next = iterator.next();
							String departmentId = next.getDepartmentId();
							DepartmentModel departmentModel = DepartmentCache.getCache().get(departmentId);
							if (departmentModel.getLayer()<layerFrom){
								iterator.remove();
							}
						}
					}


					//过滤部门层级的结束
					if (!UtilString.isEmpty(layerToStr)){
						// layerTo keeps users whose main department layer is at most the bound.
						// With layerTo 3, a user in a layer-4 department is removed. With both
						// bounds set to 2, only layer 2 remains.
						int layerTo=-1;
						try {
							layerTo=Integer.parseInt(layerToStr);
						}catch (Exception e){
							throw new AWSException(I18nRes.findValue("_bpm.portal", "部门层级不能转换为数字"));
						}
						Iterator<UserModel> iterator = userlist.iterator();
						while(iterator.hasNext()){
							UserModel next = iterator.next();
							String departmentId = next.getDepartmentId();
							DepartmentModel departmentModel = DepartmentCache.getCache().get(departmentId);
							if (departmentModel.getLayer() > layerTo){
								iterator.remove();
							}
						}
					}
				}
			}catch(Exception e){
			}

			// A user matches when the name or the UID contains the keyword, ignoring case. For
			// example, keyword "li" matches the name "Li Lei" and the UID "alice".
			for (UserModel model : userlist) {
				//如果存在企业微信SaaS，则要对【企业分组权限】进行判断
				if(SDK.getAppAPI().isActive("com.evvalio.apps.wechatsaas")){

					// When the WeChat SaaS app is active, users in companies where the caller
					// lacks company security are skipped before matching.
					DepartmentModel dModel=DepartmentCache.getModel(model.getDepartmentId());
					if(dModel!=null){
						CompanyModel cModel=CompanyCache.getModel(dModel.getCompanyId());
						boolean b=SDK.getORGAPI().hasCompanySec(cModel.getId(),this.getContext().getUID());
						if(!b){
							continue;
						}

					}
				}
				if (model.getUserName().toUpperCase().contains(keyWord.toUpperCase()) || model.getUID().toUpperCase().contains(keyWord.toUpperCase())) {
					userList.add(model);
				}
			}
		}

		//流程处理中，将当前处理人排除
		if(("0".equals(taskType)||"1".equals(taskType))&&userList!=null){
			// In task modes "0" and "1" the current user is removed from the result, whether it
			// came from a search or from a department listing.
			Iterator<UserModel> userModelIterator = userList.iterator();
			while(userModelIterator.hasNext()){
				UserModel next = userModelIterator.next();
				if(_me.getUID().equals(next.getUID())){
					userModelIterator.remove();
				}
			}
		}

		if(addressConfigJO!=null && addressConfigJO.getBooleanValue("isAdvMode")){
			if(vDeptListMap.size()==0){
				responseObject.put("html", getMobileUserListHtml(userList, deptListMap, deptId, keyWord, type, haveChooseUser,addressConfigJO,isShowUser,isShowUpParent));
			}else{
				responseObject.put("html", getMobileUserListHtml(userList, vDeptListMap, deptId, keyWord, type,addressConfigJO,isShowUser,false));
			}
		}else{
			responseObject.put("html", getMobileUserListHtml(userList, deptList, deptId, keyWord, type, haveChooseUser,addressConfigJO,todoChoiceType));
		}
		// The client orders its own updates by the same property that ordered the server-side
		// list.
		responseObject.put("orderType", SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder"));
		boolean isDeptAddress=false;
		// In advanced mode only addressSetting.leafType "dept" marks a department address. In
		// simple mode only the top-level addressType "dept" does.
		if(addressConfigJO!=null){
			if(addressConfigJO.getBooleanValue("isAdvMode")){
					if(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType").equals("dept")){
						isDeptAddress=true;
					}
			}else{
				if(UtilJson.optString(addressConfigJO,"addressType","").equals("dept")){
					isDeptAddress=true;
				}
			}
		}
		responseObject.put("isDeptAddress",isDeptAddress);
		// currentDeptId returns the id after fallbacks and filtering, so the client navigates from
		// the level actually shown.
		responseObject.put("currentDeptId", deptId);
		return responseObject.toString();
	}

	/**
	 * Collects open users for a countersign, depth first. Users of every sub-department,
	 * recursively, come before this department's own users, which come before its mapped users.
	 * The recursion ends at a department with no sub-departments. Repeats across branches are kept
	 * here and removed by the caller.
	 */
	public List<UserModel> getHuiQianUserList(String deptId){

			List<UserModel> userlist=new ArrayList<>();
			List<DepartmentModel> curdeptList=DepartmentCache.getSubDepartments(deptId);
			Iterator<UserModel> curuser=UserCache.getUserListOfDepartment(deptId);
			// The sub-departments are visited in cache order, and each subtree's users are added
			// as one block.
			for(int i=0;i<curdeptList.size();i++){
				DepartmentModel departmentModel=curdeptList.get(i);
				List<UserModel> list=getHuiQianUserList(departmentModel.getId());
				userlist.addAll(list);
			}
			while (curuser.hasNext()) {
				UserModel userModel = curuser.next();
				if (!userModel.isClosed()) {
					userlist.add(userModel);
				}
			}

			// Every mapped UID must resolve to a user, because its closed flag is read without a
			// null check.
			List<UserMapModel> mapListOfDepartment = UserMapCache.getMapListOfDepartment(deptId);
			for (UserMapModel userMapModel : mapListOfDepartment) {
				UserModel model = UserCache.getModel(userMapModel.getUID());
				if(!model.isClosed()){
					userlist.add(model);
				}
			}
			return userlist;

	}

	/**
	 * Fills deptListMap with each department and an isShowUser flag, in deptList order. The return
	 * value is always true. With an empty deptId, departments on the top layer get true, and each
	 * deeper one is replaced by its ancestor on that layer with false, unless searchDept keeps
	 * every department with true. With a deptId and a configured rootDetpId, ancestors of the
	 * roots get false and roots and their descendants get true. Without rootDetpId, every
	 * department gets true.
	 */
	private boolean getDeptMapByRootDept(String deptId, String addressConfig, List<DepartmentModel> deptList, Map<DepartmentModel, Boolean> deptListMap, boolean searchDept){
		boolean isShowUpParent = true;
		// The top layer is the smallest layer number among the listed departments, which is the
		// one nearest the organization root.
		int highestDeptLayer = getHighestDeptLayer(deptList);
		
		if(StringUtils.isEmpty(deptId)){
			for(DepartmentModel departmentModel:deptList){
				if(departmentModel.getLayer() != highestDeptLayer && !searchDept){
					int rootDeptLayer = departmentModel.getLayer();
					// Worked example: the top layer is 2 and a department sits on layer 4. The
					// loop runs for i = 4 and 3 and climbs two parents to the layer-2 ancestor. If
					// a parent is missing, the walk stays on the last department found.
					for(int i=rootDeptLayer;i>highestDeptLayer;i--){
						//找父部门，当前的部门不可见
						if(DepartmentCache.getModel(departmentModel.getParentDepartmentId()) != null){
							departmentModel = DepartmentCache.getModel(departmentModel.getParentDepartmentId());
						}
					}
					// The ancestor is stored with false, so the client shows it as a folder
					// without listing its users.
					deptListMap.put(departmentModel, false);
					continue;
				}else{
					deptListMap.put(departmentModel, true);
				}
				
			}
		}else{
			// Both sets are computed once, before the loop, from the configured rootDetpId.
			Set<DepartmentModel> allShowingDepartmentList = getAllShowingDepartmentList(addressConfig);
			Set<DepartmentModel> notShowUserDepartmentList = getNotShowUserDepartmentList(addressConfig,highestDeptLayer);
			for(DepartmentModel departmentModel:deptList){
				// When a department is in both sets the later put wins, so it ends with true. A
				// department in neither set is left out of the map.
				if(!StringUtils.isEmpty(JSONArray.parseObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId"))){
					if(notShowUserDepartmentList.contains(departmentModel)){
						deptListMap.put(departmentModel, false);
					}
					if(allShowingDepartmentList.contains(departmentModel)){
						deptListMap.put(departmentModel, true);
					}
				}else{
					// Without configured roots, every listed department is shown with its users.
					deptListMap.put(departmentModel, true);
				}
			}
		}
		
		return isShowUpParent;
	}
	
	
	/**
	 * commons-lang escapeHtml leaves the apostrophe alone, so it is replaced afterwards with
	 * &#39;, which lets the value sit inside single-quoted attributes. A null value stays null.
	 */
	private static String escapeHtmlAttr(String value) {
		return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}
	
	/**
	 * Returns the smallest layer number. For layers 3, 2 and 4 it returns 2. An empty list returns
	 * Integer.MAX_VALUE.
	 */
	private int getHighestDeptLayer(List<DepartmentModel> deptList){
		int highestDeptLayer = Integer.MAX_VALUE;
		for(DepartmentModel departmentModel:deptList){
			if(departmentModel.getLayer() < highestDeptLayer){
				highestDeptLayer = departmentModel.getLayer();
			}
		}
		return highestDeptLayer;
	}
	
	
	/**
	 * 获取需要显示的部门
	 * @param addressConfig
	 * @return allShowingDepartmentList
	 */
	private Set<DepartmentModel> getAllShowingDepartmentList(String addressConfig){
		// Every call parses addressConfig again, and the config must contain addressSetting.
		Set<DepartmentModel> allShowingDepartmentList = new HashSet<DepartmentModel>();
		String[] rootDeptIds = new String[] {};
		String rootDetpId = JSONArray.parseObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId");
		// Roots are separated by '|', for example "d1|d2" gives two roots.
		if(!UtilString.isEmpty(rootDetpId)){
			rootDeptIds = rootDetpId.split("\\|");
		}
		//需要显示的部门
		for (String rootDeptId : rootDeptIds) {
			// Each id is trimmed, and blank entries such as the middle of "d1||d2" are skipped.
			if(!StringUtils.isEmpty(rootDeptId.trim())){
				List<DepartmentModel> departmenList = new ArrayList<>();
				// The set holds each root and all departments below it.
				departmenList = DepartmentCache.getAllDepartmentList(rootDeptId.trim(), departmenList);
				allShowingDepartmentList.addAll(departmenList);
				allShowingDepartmentList.add(DepartmentCache.getModel(rootDeptId.trim()));
			}
		}
		return allShowingDepartmentList;
	}
	
	
	/**
	 * 获取不需要显示人员的部门
	 * @param addressConfig
	 * @param highestDeptLayer
	 * @return notShowUserDepartmentList
	 */
	private Set<DepartmentModel> getNotShowUserDepartmentList(String addressConfig, int highestDeptLayer){
		// For each root, walks up from its layer to the given top layer and records every ancestor
		// passed. A root on layer 4 with a top layer of 2 records its parents on layers 3 and 2.
		// Roots already on the top layer record nothing.
		Set<DepartmentModel> notShowUserDepartmentList = new HashSet<DepartmentModel>();
		String[] rootDeptIds = new String[] {};
		String rootDetpId = JSONArray.parseObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId");
		if(!UtilString.isEmpty(rootDetpId)){
			rootDeptIds = rootDetpId.split("\\|");
		}
		// Every configured root id must resolve to a department, because its layer is read below
		// without a null check.
		List<DepartmentModel> rootDeptList= new ArrayList<DepartmentModel>();
		for (String rootDeptId : rootDeptIds) {
			if(!StringUtils.isEmpty(rootDeptId.trim())){
				rootDeptList.add(DepartmentCache.getModel(rootDeptId.trim()));
			}
		}
		//不需要显示人员的部门
		for (DepartmentModel departmentModel : rootDeptList) {
			if (departmentModel.getLayer() != highestDeptLayer) {
				int rootDeptLayer = departmentModel.getLayer();
				// One parent is taken for each layer between the root and the top layer, and the
				// walk stops early at a missing parent.
				for (int i = rootDeptLayer; i > highestDeptLayer; i--) {
					departmentModel = DepartmentCache.getModel(departmentModel.getParentDepartmentId());
					if(departmentModel == null){//父部门不存在时停止向上查找
						break;
					}
					notShowUserDepartmentList.add(departmentModel);
				}
			}
		}
		return notShowUserDepartmentList;
	}
	
	
	
	/**
	 * 获取高级模式属性
	 * @param addressConfig
	 * @return AdvancedAddressModel
	 */
	private AdvancedAddressModel initAdvancedAddressModel(String addressConfig) {
		// Only advanced configs are read, and any other config gets a blank model. Unlike
		// addressPage, which reads sourceField and targetField from "filter", this method reads
		// them from the top level of the config, along with excludeUser and transType.
		JSONObject addressConfigJO = JSONArray.parseObject(addressConfig);
		AdvancedAddressModel advancedAddressModel = new AdvancedAddressModel();
		// A null parse result or advanced mode off both leave every field of the model at its
		// default.
		if (addressConfigJO!=null && addressConfigJO.getBooleanValue("isAdvMode")) {
			JSONObject addressSettingJO = addressConfigJO.getJSONObject("addressSetting");
			advancedAddressModel.setChoiceType(UtilJson.optString(addressSettingJO, "choiceType")); // 选择类型
			advancedAddressModel.setDelimiter(UtilJson.optString(addressSettingJO, "delimiter")); // 分隔符
			advancedAddressModel.setLeafType(UtilJson.optString(addressSettingJO, "leafType")); // 树节点类型
			advancedAddressModel.setRange(UtilJson.optString(addressSettingJO, "range")); // 选人分类
			advancedAddressModel.setFilterClass(UtilJson.optString(addressSettingJO, "filterClass")); // 选人过滤类
			advancedAddressModel.setLayerFrom(UtilJson.optString(addressSettingJO, "layerFrom")); // 部门层级范围起始
			advancedAddressModel.setLayerTo(UtilJson.optString(addressSettingJO, "layerTo")); // 部门层级范围结束
			
			advancedAddressModel.setDisplayMap(addressSettingJO.getBooleanValue("isDisplayMap")); // 是否映射控件显示的值
			advancedAddressModel.setDisplayOtherMap(addressSettingJO.getBooleanValue("isDisplayOtherMap")); // 是否映射至其他显示的值
			advancedAddressModel.setRootDetpId(UtilJson.optString(addressSettingJO, "rootDetpId")); // 根组织
			advancedAddressModel.setHideSubDeptAsCompany(addressSettingJO.getBooleanValue("hideSubDeptAsCompany")); // 将子组织作为公司进行展示
			advancedAddressModel.setRootHide(addressSettingJO.getBooleanValue("rootHide"));
			
			// The source and target fields decide which values each picked user carries back to
			// the form.
			advancedAddressModel.setSourceField(UtilJson.optString(addressConfigJO, "sourceField")); // 数据来源值
			advancedAddressModel.setTargetField(UtilJson.optString(addressConfigJO, "targetField", "")); // 目标字段
			advancedAddressModel.setExcludeUser(UtilJson.optString(addressConfigJO, "excludeUser")); // 排除用户
			advancedAddressModel.setTransType(UtilJson.optString(addressConfigJO, "transType")); // 转移方式
		}
		return advancedAddressModel;
	}

	/**
	 * 获取人员列表HTML
	 */
	public String getMobileUserListHtml(List<UserModel> userList, Map<DepartmentModel, Boolean> deptListMap, String deptId, String keyWord, String type, String haveChooseUser, JSONObject addressConfigJO, boolean isShowUser, boolean isShowUpParent) {
		// choiceType and isDeptAddress come from the config. If reading them throws, choiceType
		// keeps "multiple" and isDeptAddress stays false.
		boolean isDeptAddress = false;
		String choiceType = "multiple";
		try {
			choiceType=UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "choiceType");
			if (UtilJson.optString(addressConfigJO,"addressType").equals("dept") || "dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "leafType"))) {
				isDeptAddress = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		StringBuilder html = new StringBuilder();
		// addressOrder "org" lets the whole list scroll and keeps organization order. "alphabet"
		// adds the A–Z index bar below the search box.
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		String userRange =SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		String listOverflow="";
		if("org".equals(addressOrder)){
			listOverflow="overflow:auto;";
		}

		// Each header button calls a function inside the dialog's iframe.
		String teamPerson = "document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.openTeam();return false;";
		String userChooseOk = "document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.chooseDone();return false;";
		String searchPerson = "document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.searchPerson();return false;";
		String userBackClick="document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.chooseUserBack();return false;";
		// For type "address" the three onclick texts are cleared, so the buttons do not call into
		// the dialog frame.
		if("address".equals(type)){
			userBackClick = "";
			userChooseOk = "";
			searchPerson = "";
		}
		//用户返回
		html.append("<header class='mui-bar mui-bar-nav' id='userHeader' style='background-color:#fff;'>");
		// The back button is always drawn, and its label is localized.
		html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='"+userBackClick+"' id='chooseUserBack'><span class='mui-icon mui-icon-left-nav' style='padding-right:0;color:#4d4d4d'></span><span style='color:#343434;'>"+I18nRes.findValue("_bpm.portal", "返回")+"</span></button>");

		//多选情况下，显示确定按钮
		if("multiple".equals(choiceType)) {
			// The confirm button is drawn only for multiple choice. A single choice needs no
			// confirm step.
			html.append("<button type='button' id='choosePersondone' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' onclick='"+userChooseOk+"'>"+I18nRes.findValue("_bpm.portal", "确定")+"</button>");
		}
		//清空按钮
		html.append("<button type='button' id='emptyAddress' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' >"+I18nRes.findValue("_bpm.portal", "清空")+"</button>");

		//添加群组
		String leafType=UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "leafType");
		// These reads use addressSetting outside the try above, so an advanced config is expected
		// here.
		String range=UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "range");
		// The team button appears for user leaves whose range includes "team", except in task
		// mode.
		if("user".equals(leafType) && range.contains("team") && !"task".equals(type)){
			html.append("<button type='button' class='mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-right'  id='openteamdialog'>"+I18nRes.findValue("_bpm.portal", "群组")+"</button>");
		}

		html.append("</header>");

		html.append("<div class='mui-content'>");
		// The list container gets overflow:auto only for organization order.
		html.append("<div id='list' class='mui-indexed-list mui-address-list' style='"+listOverflow+"'>");

		html.append("<div class='mui-indexed-list-search mui-input-row mui-search' style='padding:8px;'>");
		// The search placeholder asks for departments or people depending on what is selectable.
		String placeholder = isDeptAddress ? I18nRes.findValue("_bpm.portal", "搜索部门") : I18nRes.findValue("_bpm.portal", "搜索人员");
		// 关键字写入属性值前转义
		String safeKeyWord = keyWord == null ? null : StringEscapeUtils.escapeHtml(keyWord).replace("'", "&#39;");
		// The escaped keyword is written back so the search box keeps the current term after a
		// refresh. A null keyword prints as "null".
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+safeKeyWord+"' placeholder='"+placeholder+"'>");
		html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;position:absolute;right:15px;'><span class='mui-icon' style='background:url(../commons/img/mobile_search.png) no-repeat;height:20px;width:24px;background-size:22px;position:relative;top:2px' id='searchPersonIcon'  onclick=\""+searchPerson+"\"></span></span>");
		
		html.append("</div>");

			//右侧检索列表开始
		if("alphabet".equals(addressOrder)){
			// The bar's 26 letter links match the A–Z groups that getParentUserHtml writes in
			// alphabet order.
			html.append("<div class='mui-indexed-list-bar' style='height:calc(100% - 30px);margin-top: 30px;'>");
			html.append("<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
			html.append("</div>");
			//右侧检索列表结束
		}

		html.append("<div class='mui-indexed-list-alert'></div>");
		// listDiv holds the department rows followed by the user rows.
		html.append("<div id='listDiv' class='mui-indexed-list-inner' style='height:calc(100% - 41px)'>");

		// Both branches make the same call, so the department list is written whatever deptId
		// holds.
		if(StringUtils.isEmpty(deptId)){
			//获取部门列表
			getMobileDepartmentListHtml(deptListMap, deptId, type, html, userRange, isShowUpParent, addressConfigJO, keyWord);
		}else{
			getMobileDepartmentListHtml(deptListMap, deptId, type, html, userRange, isShowUpParent, addressConfigJO, keyWord);
		}
		
		// Users are listed below the departments only when users are the selectable items.
		if(!isDeptAddress){
			//获取部门下人员列表
			getParentUserHtml(userList, deptId, keyWord, html, addressOrder, addressConfigJO, "");
		}

		// The three closing tags end listDiv, the list container and the content wrapper, in that
		// order.
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");

		return html.toString();
	}
	/**
	 * 根据人员的数据源显示
	 */
    public String getMobileUserListBySourceData(StringBuilder userHtml, JSONArray sourceData, JSONObject addressConfigJO, String keyWord, boolean isShowUpParent, String fullPathName, String nodeId, String nodeType, JSONObject parentNode) {
        // If reading the choice type throws, it stays "multiple" and rows get checkboxes.
        String choiceType = "multiple";
        try {
            choiceType = UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "choiceType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // fullPathName is the path of the node being shown, escaped because it is written as
        // element text.
        String userDept = UtilString.isNotEmpty(fullPathName) ? escapeHtmlAttr(fullPathName) : "";
        // A keyword replaces the path with the localized search-results label.
        if(!StringUtils.isEmpty(keyWord)){
        	userDept = I18nRes.findValue("_bpm.portal", "搜索结果");
        }
        userHtml.append("<div class='mui-address-dept-div mui-deparment-list-ellipsis'>" + userDept + "</div>");
        userHtml.append("<ul class='mui-table-view'>");
        // The request's "type" parameter is escaped because it is written into an attribute of
        // single-choice rows.
        Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
        String addressType = "";
        if (parameters.containsKey("type")) {
            addressType = escapeHtmlAttr(parameters.get("type"));
        }
        // Only items whose "type" is "user" become rows. Department and company items are written
        // by getMobileDeptListBySourceData from the same array.
        for (int i = 0; i < sourceData.size(); i++) {
            JSONObject json = sourceData.getJSONObject(i);

            if ("user".equals(json.getString("type"))) {
                json.getString("deptId");
                String deptFullName = json.getString("deptFullName");
                String deptName = json.getString("deptName");
                String value = "";
                // Outside advanced mode the value stays empty, so a tapped row carries no user
                // data.
                if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
                    JSONArray sourceValueJA = getSourceValueJABySourceData(addressConfigJO, json);
                    // The third field, where the organization list carries the photo URL, is left
                    // empty. For example, u1$Li$$lei$[{"UID":"u1"}].
                    value = json.getString("sourceId") + "$" + json.getString("name") + "$$" + json.getString("USERNAMEALIAS") + "$" + sourceValueJA.toString();
                }
                //搜索的情况下，显示用户所属组织信息
                String extendStr="";
                String extendDeptFullNameStr="";
                String muiaddressdivStyle="";
                // In a search, the department name follows the user's name and the full department
                // path goes on a second line with a taller line height.
                if (!StringUtils.isEmpty(keyWord)){
                	extendStr = "<span class='mui-address-user-extend'>&nbsp;&nbsp;("+ deptName + ")</span>";
                	extendDeptFullNameStr = "<br/><span class='mui-address-user-extend'>" + deptFullName + "</span>";
                	muiaddressdivStyle= "style='line-height:21px;'";
                }
                
                // An empty choice type counts as multiple and gives checkboxes. Any other value
                // gives radios.
                if (choiceType.equals("multiple") || choiceType.equals("")) {
                    userHtml.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)' nodeType='" + json.getString("type") + "'  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li'>");
                    userHtml.append("<div class='mui-address-li-div'><img class='mui-address-img' src='../commons/img/photo.png'></div>");
                    userHtml.append("<div class='mui-address-div' "+muiaddressdivStyle+"><input value='" + value + "' name='choosePersonCheck' type='checkbox' class='mui-address-checkbox right6'/>" + "<a class='mui-deparment-list-ellipsis'>" + json.getString("name")+extendStr+extendDeptFullNameStr + "</a></div>");
                    userHtml.append("</li>");
                } else {
                    // Single-choice rows also carry addressType and show only the department name,
                    // not the second path line.
                    userHtml.append("<li data-value='' addressType='" + addressType + "' nodeType='" + json.getString("type") + "' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-radio mui-right mui-address-li'>");
                    userHtml.append("<div class='mui-address-li-div'><img class='mui-address-img' src='../commons/img/photo.png'></div>");
                    userHtml.append("<div class='mui-address-div'><input value='" + value + "' name='choosePersonCheck' type='radio' class='mui-address-radio right6'/>" + "<a class='mui-deparment-list-ellipsis'>" + json.getString("name") +extendStr+ "</a></div>");
                    userHtml.append("</li>");
                }

            }

        }
        userHtml.append("</ul>");
        userHtml.append("</div>");
        return userHtml.toString();
    }
    /**
     * 根据部门的数据源显示
     */
    public String getMobileDeptListBySourceData(StringBuilder departmentHtml, JSONArray sourceData, JSONObject addressConfigJO, String keyWord, boolean isShowUpParent, String fullPathName, String nodeId, String nodeType, JSONObject parentNode) {
        // Appends the header and the department rows of one data-source level. Items of type
        // "company" or "dept" become rows. Each row carries nodeType, id and fullPathName, so a
        // tap can request the next level. If reading the config throws, choice stays multiple and
        // departments are not selectable.
        boolean isDeptAddress = false;
        String choiceType = "multiple";
        try {
            choiceType = UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "choiceType");
            if (UtilJson.optString(addressConfigJO, "addressType").equals("dept") || "dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "leafType"))) {
                isDeptAddress = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String upParentDeptHtml = "";
        // The up link uses the parent node's id, type and full path when the source returns one.
        if(isShowUpParent){
        	if(parentNode != null){
        		parentNode.getString("type");
        		upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' fullpathname='"+escapeHtmlAttr(parentNode.getString("fullPathName"))+"' type= '"+parentNode.getString("type")+"' value='"+parentNode.getString("id")+"'>"
        			+ "<font size='3'>"+I18nRes.findValue("_bpm.portal", "上一级")+"</font>"
        			+ "</a>";
        	}else if (UtilString.isNotEmpty(nodeId) && UtilString.isNotEmpty(nodeType)) {//无父节点时仍显示上一级
        		// Without a parent, a link with empty values is still drawn when the current node
        		// has both an id and a type, so the user can go back to the top.
        		upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' fullpathname = '' ,type= '' value=''>"
        			+"<font size='3'>"+I18nRes.findValue("_bpm.portal", "上一级")+"</font>"
        			+"</a>";
        	}
        }
        // A fixed 120px box keeps a long department list scrollable inside the page.
        String deptOverflow = "min-height:120px;max-height:120px;overflow:auto;";
        // The header shows the localized "unit" label until a node path is known, and the path
        // afterwards.
        String fullDeptName=I18nRes.findValue("_bpm.portal", "单位");
        if(UtilString.isNotEmpty(fullPathName)){
        	fullDeptName = escapeHtmlAttr(fullPathName);
        }
        // In department mode with a keyword, the header shows the search-results label instead of
        // a path.
        if(isDeptAddress && UtilString.isNotEmpty(keyWord)){//查询的时候
        	fullDeptName = "搜索结果";
        }
        
        departmentHtml.append("<div class='mui-address-dept-div'><span class='fullDeptName'>"+fullDeptName+"</span>" + upParentDeptHtml + "</div>");
        // The box's class, mui-checkbox or mui-radio, follows the choice type, so the inputs
        // inside are styled to match.
        departmentHtml.append("<div id='deptList' style='width:100%;" + deptOverflow + "' class=" + (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");

        for (int i = 0; i < sourceData.size(); i++) {
            JSONObject json = sourceData.getJSONObject(i);
            if ("company".equals(json.getString("type")) || "dept".equals(json.getString("type"))) {
                // A company or department item without "fullPathName" writes an empty attribute.
                departmentHtml.append("<div class='mui-input-row mui-address-dept-row' fullpathname = '" + (json.containsKey("fullPathName") ? json.getString("fullPathName") : "") + 
                		"' nodeType='"+json.getString("type")+"' name='mui-address-dept-user-click' value='" + json.getString("id") + "' >");
                // Only dept items get an input, and only in department mode. Company items stay
                // navigation rows.
                if (isDeptAddress && "dept".equals(json.getString("type"))) {
                    // The values are copied from the item's own keys, following deptSourceField
                    // or, when it is empty, sourceField.
                    String deptSourceVal = getDeptSourceValueJABySourceData(addressConfigJO, json);
                    // The array text loses its first and last characters, the brackets, so
                    // [{"DEPTID":"d1"}] becomes {"DEPTID":"d1"}.
                    deptSourceVal = deptSourceVal.substring(1, deptSourceVal.length() - 1);
                    if (choiceType.equals("multiple"))
                        departmentHtml.append("<input type='checkbox' name='chooseDeptCheck' class='dept-left' value='" + deptSourceVal + "'/>");
                    else
                        departmentHtml.append("<input type='radio' name='chooseDeptRadio' class='dept-left' value='" + deptSourceVal + "'/>");
                }
                departmentHtml.append("<a  class='left30 mui-navigate-right mui-deparment-list-ellipsis' >");
                departmentHtml.append(json.getString("name") + "</a>");
                departmentHtml.append("</div>");
            }

        }
        departmentHtml.append("</div>");
        return departmentHtml.toString();
    }

	/**
	 * Simple-mode page. The header buttons carry empty onclick handlers, the confirm button is
	 * always drawn, and the clear button is drawn only for type "address". addressConfigJO must
	 * not be null. The team button appears when users are picked and range contains "team", or,
	 * with no range at all, whenever the config is not in advanced mode.
	 */
	public String getMobileUserListHtml(List<UserModel> userList, List<DepartmentModel> deptList, String deptId, String keyword,String type,String haveChooseUser,JSONObject addressConfigJO,String todoChoiceType){
		StringBuilder html = new StringBuilder();
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		String listOverflow = "";
		if("org".equals(addressOrder)){
			listOverflow="overflow:auto;";
		}
		// Empty handlers leave the buttons to event bindings on the client side.
		String userBackClick ="";
		String userChooseOk ="";
		String searchClick ="";
		html.append("<header class='mui-bar mui-bar-nav' id='userHeader' style='background-color:#fff;'>");
		html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='"+userBackClick+"' id='chooseUserBack'><span class='mui-icon mui-icon-left-nav' style='padding-right:0;color:#4d4d4d'></span><span style='color:#343434;'>"+I18nRes.findValue("_bpm.portal", "返回")+"</span></button>");
		html.append("<button type='button' id='choosePersondone' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' onclick='"+userChooseOk+"'>"+I18nRes.findValue("_bpm.portal", "确定")+"</button>");
		if("address".equals(type)){
			html.append("<button type='button' id='emptyAddress' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' >"+I18nRes.findValue("_bpm.portal", "清空")+"</button>");
		}
		String leafType = "";
		String range = "";
		if(addressConfigJO.containsKey("addressSetting")&&addressConfigJO.getJSONObject("addressSetting")!=null){
			leafType =UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType");
			range =UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"range");
		}
		// A config without "isAdvMode" counts as simple mode.
		boolean isAdvMode = addressConfigJO.containsKey("isAdvMode")?addressConfigJO.getBooleanValue("isAdvMode"):false;
		if(UtilString.isNotEmpty(range)){
			if("user".equals(leafType)&&range.contains("team")){
				html.append("<button type='button' class='mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-right'  id='openteamdialog'>"+I18nRes.findValue("_bpm.portal", "群组")+"</button>");
			}
		}else if(!isAdvMode){
			html.append("<button type='button' class='mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-right'  id='openteamdialog'>"+I18nRes.findValue("_bpm.portal", "群组")+"</button>");
		}
		html.append("</header>");
		html.append("<div class='mui-content'>");
		html.append("<div id='list' class='mui-indexed-list mui-address-list' style='"+listOverflow+"'>");
		html.append("<div class='mui-indexed-list-search mui-input-row mui-search' style='padding:8px;'>");
		// The keyword is escaped for the single-quoted value attribute, and a null keyword becomes
		// "null".
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+escapeHtmlAttr(keyword)+"' placeholder='"+I18nRes.findValue("_bpm.portal", "搜索人员")+"'>");
		html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;position:absolute;right:15px;'><span class='mui-icon' style='background:url(../commons/img/mobile_search.png) no-repeat;height:20px;width:24px;background-size:22px;position:relative;top:2px' id='searchPersonIcon'  onclick=\""+searchClick+"\"></span></span>");
		html.append("</div>");
		if("alphabet".equals(addressOrder)){
			html.append("<div class='mui-indexed-list-bar' style='height:calc(100% - 30px);margin-top: 30px;'>");
			html.append("<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
			html.append("</div>");
		}
		html.append("<div class='mui-indexed-list-alert'></div>");
		html.append("<div id='listDiv' class='mui-indexed-list-inner' style='height:calc(100% - 41px)'>");
		getMobileDepartmentListHtml(deptList, deptId, type, html,userRange,addressConfigJO,todoChoiceType);
		// The user rows follow the department rows inside the same listDiv.
		getParentUserHtml(userList, deptId, keyword, html,addressOrder,addressConfigJO,todoChoiceType);
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");
		return html.toString();
	}
	public String getMobileUserListHtmlBySourceData(JSONArray sourceData, JSONObject addressConfigJO, String keyWord,boolean isShowUpParent ,String fullPathName,String nodeId,String nodeType,JSONObject parentNode) {
		// Renders a full mobile picker from a custom data source: header, search box, optional A–Z
		// bar, then the department rows and, unless departments are the selectable items, the user
		// rows. Both kinds of rows come from the same sourceData array.
		boolean isDeptAddress = false;
		String choiceType = "multiple";
		try{
			choiceType =UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"choiceType");
			if(UtilJson.optString(addressConfigJO, "addressType").equals("dept") || "dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType"))){
				isDeptAddress = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		StringBuilder html = new StringBuilder();
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		String listOverflow = "";
		if("org".equals(addressOrder)){
			listOverflow="overflow:auto;";
		}
		// All three handlers are empty here, so the client binds the header actions itself.
		String userBackClick ="";
		String userChooseOk ="";
		String searchPerson ="";
		html.append("<header class='mui-bar mui-bar-nav' id='userHeader' style='background-color:#fff;'>");
		html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='"+userBackClick+"' id='chooseUserBack'><span class='mui-icon mui-icon-left-nav' style='padding-right:0;color:#4d4d4d'></span><span style='color:#343434;'>"+I18nRes.findValue("_bpm.portal", "返回")+"</span></button>");
		// The confirm button is drawn only for multiple choice.
		if("multiple".equals(choiceType)){
			html.append("<button type='button' id='choosePersondone' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' onclick='"+userChooseOk+"'>"+I18nRes.findValue("_bpm.portal", "确定")+"</button>");
		}

		html.append("<button type='button' id='emptyAddress' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' >"+I18nRes.findValue("_bpm.portal", "清空")+"</button>");

		UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType");
		UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"range");
		html.append("</header>");
		html.append("<div class='mui-content'>");
		html.append("<div id='list' class='mui-indexed-list mui-address-list' style='"+listOverflow+"'>");
		html.append("<div class='mui-indexed-list-search mui-input-row mui-search' style='padding:8px;'>");
		String p_text = I18nRes.findValue("_bpm.portal", "搜索人员");
		if(isDeptAddress){
			p_text = I18nRes.findValue("_bpm.portal", "搜索部门");
		}
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+escapeHtmlAttr(keyWord)+"' placeholder='"+p_text+"'>");
		html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;position:absolute;right:15px;'><span class='mui-icon' style='background:url(../commons/img/mobile_search.png) no-repeat;height:20px;width:24px;background-size:22px;position:relative;top:2px' id='searchPersonIcon'  onclick=\""+searchPerson+"\"></span></span>");
		html.append("</div>");
		if("alphabet".equals(addressOrder)){
			html.append("<div class='mui-indexed-list-bar' style='height:calc(100% - 30px);margin-top: 30px;'>");
			html.append("<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
			html.append("</div>");
		}
		html.append("<div class='mui-indexed-list-alert'></div>");
		html.append("<div id='listDiv' class='mui-indexed-list-inner' style='height:calc(100% - 41px)'>");
		// Each writer starts a fresh builder and returns its text, which is then appended here.
		html.append(getMobileDeptListBySourceData(new StringBuilder(),sourceData, addressConfigJO,keyWord,isShowUpParent,fullPathName,nodeId,nodeType,parentNode));
		if(!isDeptAddress){
			html.append(getMobileUserListBySourceData(new StringBuilder(),sourceData, addressConfigJO,keyWord,isShowUpParent,fullPathName,nodeId,nodeType,parentNode));

		}
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");
		return html.toString();
	}
	public String getMobileUserListHtml(List<UserModel> userList, Map<VDeptModel, Boolean> vDeptListMap, String deptId, String keyWord,String type,JSONObject addressConfigJO,boolean isShowUser,boolean isShowUpParent){
		boolean isDeptAddress = false;
		String choiceType = "multiple";
		try{
			choiceType =UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"choiceType");
			if(UtilJson.optString(addressConfigJO, "addressType").equals("dept") || "dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType"))){
				isDeptAddress = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		StringBuilder html = new StringBuilder();
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		String listOverflow = "";
		if("org".equals(addressOrder)){
			listOverflow="overflow:auto;";
		}
		// Virtual-department page. Rows come from vDeptListMap, whose values become each row's
		// isShowUser attribute. The buttons follow the department-map version, except that the
		// team button has no task-mode exception.
		String userBackClick ="document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.chooseUserBack();return false;";
		String userChooseOk ="document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.chooseDone();return false;";
		String searchPerson ="document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.searchPerson();return false;";
		if("address".equals(type)){
			userBackClick ="";
			userChooseOk ="";
			searchPerson ="";
		}
		html.append("<header class='mui-bar mui-bar-nav' id='userHeader' style='background-color:#fff;'>");
		html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='"+userBackClick+"' id='chooseUserBack'><span class='mui-icon mui-icon-left-nav' style='padding-right:0;color:#4d4d4d'></span><span style='color:#343434;'>"+I18nRes.findValue("_bpm.portal", "返回")+"</span></button>");
		html.append("<button type='button' id='choosePersondone' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' onclick='"+userChooseOk+"'>"+I18nRes.findValue("_bpm.portal", "确定")+"</button>");
		html.append("<button type='button' id='emptyAddress' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' >"+I18nRes.findValue("_bpm.portal", "清空")+"</button>");
		// addressSetting is read without a guard, so this overload expects an advanced config.
		String leafType =UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"leafType");
		String range =UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"),"range");
		if("user".equals(leafType)&&range.contains("team")){
			html.append("<button type='button' class='mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-right'  id='openteamdialog'>"+I18nRes.findValue("_bpm.portal", "群组")+"</button>");
		}
		html.append("</header>");
		html.append("<div class='mui-content'>");
		html.append("<div id='list' class='mui-indexed-list mui-address-list' style='"+listOverflow+"'>");
		html.append("<div class='mui-indexed-list-search mui-input-row mui-search' style='padding:8px;'>");
		String p_text = I18nRes.findValue("_bpm.portal", "搜索人员");
		if(isDeptAddress){
			p_text = I18nRes.findValue("_bpm.portal", "搜索部门");
		}
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+escapeHtmlAttr(keyWord)+"' placeholder='"+p_text+"'>");
		html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;position:absolute;right:15px;'><span class='mui-icon' style='background:url(../commons/img/mobile_search.png) no-repeat;height:20px;width:24px;background-size:22px;position:relative;top:2px' id='searchPersonIcon'  onclick=\""+searchPerson+"\"></span></span>");
		html.append("</div>");
		if("alphabet".equals(addressOrder)){
			html.append("<div class='mui-indexed-list-bar' style='height:calc(100% - 30px);margin-top: 30px;'>");
			html.append("<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
			html.append("</div>");
		}
		html.append("<div class='mui-indexed-list-alert'></div>");
		html.append("<div id='listDiv' class='mui-indexed-list-inner' style='height:calc(100% - 41px)'>");
		// Both branches make the same call, so the rows are written whatever deptId holds.
		if(StringUtils.isEmpty(deptId)){
			getMobileDepartmentListHtml(vDeptListMap, deptId, type, html,userRange,isShowUpParent,addressConfigJO);
		}else{
			getMobileDepartmentListHtml(vDeptListMap, deptId, type, html,userRange,isShowUpParent,addressConfigJO);
		}
		// User rows follow only when users are the selectable items.
		if(!isDeptAddress){
			getParentUserHtml(userList, deptId, keyWord, html,addressOrder,addressConfigJO,"");
		}
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");
		return html.toString();
	}

	public String getMobileParentDepartmentUserHtml(String deptId, String addressConfig, String companyId, String type,
													String fullPathName) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		// Returns JSON with "departmentHtml" and "userHtml" for the level reached through the up
		// link. departmentModel is null when deptId is a company id or a marker such as "0" or
		// "-1".
		DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		List<DepartmentModel> deptList = new ArrayList<DepartmentModel>();
		List<UserModel> userList = new ArrayList<UserModel>();
		// The config string from the client is parsed once and reused by every branch below.
		JSONObject addressConfigJO = JSONArray.parseObject(addressConfig);// 公共函数传过来的配置;
		StringBuilder departmentHtml = new StringBuilder();
		StringBuilder userHtml = new StringBuilder();
		// The up link stays off unless a branch below turns it on.
		boolean isShowUpParent = false;
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		// 获取人员的排序方式
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		// 处理 上级单位
		Map<DepartmentModel, Boolean> deptListMap = new LinkedHashMap<DepartmentModel, Boolean>();

		// 扩展
		String appId = DispatcherRequest.getContext().getExchange().getParameters().get("appId");
		// 获取所有是否存在高级模式的选择
		if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
			// 存在
			// 根据配置的数据源生成
			AddressUISourceDataAbs addressSourceData = null;
			// In advanced mode a configured data-source class takes over the whole answer.
			if (addressConfigJO.containsKey("addressSetting")){
				JSONObject addressSetting = addressConfigJO.getJSONObject("addressSetting");
				String sourceDataClass = addressSetting.getString("sourceDataClass");
				try {
					addressSourceData = AddressBookWeb.getSourceDataClass(sourceDataClass,appId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The data-source answer leaves out "userHtml" when departments are the selectable
			// items.
			if (addressSourceData!=null) {
				//切换到使用数据源的接口
				boolean isDeptAddress = false ;
				try {
					if (UtilJson.optString(addressConfigJO, "addressType").equals("dept")||"dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "leafType"))) {
						isDeptAddress = true ;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Children and parent are requested for the node deptId, using type as the node
				// kind.
				JSONArray subJsonData = addressSourceData.getSubJsonData(appId,addressConfigJO,this.getContext(),deptId,type);
				JSONObject parentNode = addressSourceData.getParentTreeNode(appId,addressConfigJO,this.getContext(),deptId,type);
				getMobileDeptListBySourceData(departmentHtml , subJsonData,addressConfigJO,"",true,fullPathName,deptId,type,parentNode);
				getMobileUserListBySourceData(userHtml,subJsonData,addressConfigJO,"",true,fullPathName,deptId,type,parentNode);
				responseObject.put("departmentHtml", departmentHtml.toString());
				if(!isDeptAddress){
					responseObject.put("userHtml", userHtml.toString());
				}
				return responseObject.toString();
			}

			// getAdvancedJson reads its settings from a "filter" key, so the raw config is wrapped
			// under it.
			JSONObject filterConfig = new JSONObject();
			filterConfig.put("filter", addressConfig);
			String addressJSON;
			// "0" means the company root. The tree is rebuilt with the same group-style rules as
			// the first page, for companyId when given, otherwise for the user's company.
			if (deptId.equals("0")) {
				AdvancedAddressModel advancedAddressModel = initAdvancedAddressModel(addressConfig);
				// 获取树组件的checkbox模式
				AddressUIUtil util = AddressUIUtil.getInstance();
				int groupStyle = util.getAddressGroupStyle(advancedAddressModel);
				// 根据分组方式获取不同模式的通讯簿
				if (advancedAddressModel.getLeafType().equals("dept")
						&& UtilJson.optString(addressConfigJO, "range", "").equals("ownerDept")) {
					// 直属上级
					groupStyle = 3;
				} else if (advancedAddressModel.getLeafType().equals("dept")
						&& UtilJson.optString(addressConfigJO, "range", "").equals("vDept")) {
					// 常用 部门
					groupStyle = 4;
				}
				String companyIdTmp = this._me.getCompanyModel().getId();
				if (!UtilString.isEmpty(companyId)) {
					companyIdTmp = companyId;
				}
				addressJSON = this.getAddressJSON(companyIdTmp, groupStyle, advancedAddressModel,
						advancedAddressModel.getLeafType());
			} else {
				// Any other id lists that department's children through getAdvancedJson.
				addressJSON = this.getAdvancedJson("Department", deptId, "", "", "", filterConfig.toString());
			}
			JSONArray addressJA = JSONArray.parseArray(addressJSON);
			// Users from the returned nodes are listed only when deptId is one of the configured
			// roots or one of their descendants. Otherwise the user list stays empty.
			boolean isShowUser = false;
			// 根据配置筛选出通讯簿最低层级是个人，所有显示的部门中获取人员列表 ，原原先的上级部门下的人员
			Set<DepartmentModel> allShowingDepartmentList = this.getAllShowingDepartmentList(addressConfig);
			if (allShowingDepartmentList.contains(DepartmentCache.getModel(deptId))) {
				isShowUser = true;
			}
			// Only Department and user nodes are used. Other node kinds returned by the tree are
			// ignored.
			for (Object addressObj : addressJA) {
				JSONObject addressJO = (JSONObject) addressObj;
				if (addressJO.containsKey("type") && addressJO.getString("type").equals("Department")) {
					deptList.add(DepartmentCache.getModel(addressJO.getString("DEPTID")));
				} else if (addressJO.containsKey("type") &&  addressJO.getString("type").equals("user")) {
					if(isShowUser) userList.add(UserCache.getModel(addressJO.getString("UID")));
				}
			}
			// At "-1" the user list is replaced by the users of department "-1", and the
			// department rows come from the list writer in "address" mode.
			if (deptId.equals("-1")) {
				// 最上层的模式下
				// 获取人员
				userList = IteratorUtils.toList(UserCache.getUserListOfDepartment(deptId));
				// 创建HTML
				this.getMobileDepartmentListHtml(deptList, deptId, "address", departmentHtml, userRange, addressConfigJO,
						"");
				// 展示公司用户
				this.getParentUserHtml(userList, deptId, "", userHtml, addressOrder, addressConfigJO, "");
			} else if (deptId.equals("0")) {
				// 根据根部门获取到可以直接显示的部门数据列表
				boolean searchDept = false;
				// An empty deptId makes getDeptMapByRootDept keep top-layer departments shown and
				// fold deeper ones into their top-layer ancestors.
				this.getDeptMapByRootDept("", addressConfig, deptList, deptListMap, searchDept);
				// 创建树部门的Html
				isShowUpParent = true;
				// The department marker "0" is passed on, so the writer offers the company link
				// instead of a parent department.
				this.getMobileDepartmentListHtml(deptListMap, "0", "address", departmentHtml, userRange, isShowUpParent,
						JSONArray.parseObject(addressConfig), "");
				// 展示公司用户
				this.getParentUserHtml(userList, "0", "", userHtml, addressOrder, addressConfigJO, "");
			} else {
				// 其他部门下的HTML的获取
				// 根据根部门获取到可以直接显示的部门数据列表
				boolean searchDept = false;
				// For any other id the parent of deptId is passed, so the flags are computed as
				// for the level above. deptId must resolve to a department here.
				isShowUpParent = this.getDeptMapByRootDept(DepartmentCache.getModel(deptId).getParentDepartmentId(),
						addressConfig, deptList, deptListMap, searchDept);
				// 创建树部门的Html
				this.getMobileDepartmentListHtml(deptListMap, deptId, "address", departmentHtml, userRange,
						isShowUpParent, JSONArray.parseObject(addressConfig), "");
				// 展示公司用户
				this.getParentUserHtml(userList, deptId, "", userHtml, addressOrder, addressConfigJO, "");
			}

		} else {
			// 不存在切换到默认模式中
			if (departmentModel != null) {
				// Outside advanced mode, getListOfParentDepartment supplies the departments of the
				// level above deptId. An unknown deptId leaves the list empty.
				deptList = DepartmentCache.getListOfParentDepartment(departmentModel.getCompanyId(), deptId);
			}
			// The direct users of deptId are listed, without any closed-user check at this step.
			userList = IteratorUtils.toList(UserCache.getUserListOfDepartment(deptId));
			// 创建树部门的Html
			this.getMobileDepartmentListHtml(deptList, deptId, "address", departmentHtml, userRange, addressConfigJO, "");
			// 展示公司用户
			this.getParentUserHtml(userList, deptId, "", userHtml, addressOrder, addressConfigJO, "");
		}
		// Both fragments are always present in this response, even when one of them is empty.
		responseObject.put("departmentHtml", departmentHtml.toString());
		responseObject.put("userHtml", userHtml.toString());
		return responseObject.toString();
	}

	private void getParentUserHtml(List<UserModel> userList, String dept, String keyWord, StringBuilder html,
								   String addressOrder, JSONObject addressConfigJO, String todoChoiceType) {
		// 非部门 选项时 才去 显示人员
		boolean isDeptAddress = false;
		String choiceType = "multiple";
		if(!UtilString.isEmpty(todoChoiceType)){
			choiceType = todoChoiceType;
		}
		// A failure while reading the config is ignored, and the values set so far are kept.
		try {
			if (UtilJson.optString(addressConfigJO, "addressType").equals("dept")||"dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "leafType"))) {
				isDeptAddress = true ;
			}
			if(addressConfigJO.getJSONObject("addressSetting")!=null){
				choiceType =  UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "choiceType");
			}
		} catch (Exception e) {
		}
		// When departments are the selectable items, nothing at all is appended.
		if (isDeptAddress) {
			return;
		}
		// The header shows the department path only when dept is not a company id. A company or
		// unknown id leaves it blank.
		String userDept = "";
		if (CompanyCache.getModel(dept) == null) {
			DepartmentModel model = DepartmentCache.getModel(dept);
			userDept = model != null ? model.getPathNameOfCache() : "";
		}
		if (!StringUtils.isEmpty(keyWord)) {
			userDept = I18nRes.findValue("_bpm.portal", "搜索结果");
		}
		// A multiple list gets a check-all box in the header. An empty choiceType gets checkbox
		// rows below but no check-all box.
		html.append("<div class='mui-address-dept-div mui-checkbox mui-deparment-list-ellipsis'>" + userDept +
				("multiple".equals(choiceType)?"<input id='checkAll' type='checkbox' style='position:relative;float:right;top:4px !important;right:-4px !important' class='mui-address-checkbox right6'/>":"") + "</div>");

		// 根据排序方式来给用户排序
		Map<String, List<UserModel>> userMap = new HashMap<String, List<UserModel>>();
		// Alphabet order groups users by the first letter of their name, as given by
		// ChineseCahrToEnUtil. Only the keys A to Z are rendered later, so a group under any other
		// key does not appear.
		if ("alphabet".equals(addressOrder)) {
			// 排序
			for (UserModel userModel : userList) {
				String chars = ChineseCahrToEnUtil.getFirstLetter(userModel.getUserName());
				if (userMap.get(chars) != null) {
					List<UserModel> list = userMap.get(chars);
					list.add(userModel);
				} else {
					List<UserModel> list = new ArrayList<UserModel>();
					list.add(userModel);
					userMap.put(chars, list);
				}
			}
		}

		//兼职处理
		JSONObject userMapJO = new JSONObject();
		// addressUserMap is a JSON object that maps a UID to a user-map id. A listed UID makes the
		// row's source values come from that mapping and can add the part-time marker.
		Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
		if(parameters.containsKey("addressUserMap")){
			userMapJO = JSONArray.parseObject(parameters.get("addressUserMap")) ;
		}
		String addressType = "";
		if(parameters.containsKey("type")){
			addressType = escapeAttribute(parameters.get("type")) ;
		}
		// isDisplayMapText must be exactly "true", ignoring case, for the part-time marker to
		// appear.
		boolean isDisplayMapText = "true".equalsIgnoreCase(SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText"));
		// 根据排序方式来显示用户
		if ("org".equals(addressOrder)) {
			// An empty organization list shows a "no people" toast instead of rows.
			if (userList == null || userList.size() == 0) {
				html.append(
						"<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'><div class='mui-toast-message' style='background-color: #FAFAFA;'>"
								+ I18nRes.findValue("_bpm.portal", "没有人员数据") + "</div></div>");
			} else {
				html.append("<ul class='mui-table-view'>");
				// hasUser records the UIDs already rendered, so a repeated user can be recognised.
				JSONArray hasUser = new JSONArray() ;
				for (UserModel userModel : userList) {
					// The photo URL goes both into the img src and into the row value.
					String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
					String deptId = userModel.getDepartmentId();
					DepartmentModel deptModel = DepartmentCache.getModel(deptId);
					String deptFullName = deptModel.getPathNameOfCache();
					String deptName = deptModel.getNameI18N();
					String positionName = userModel.getPositionName();
					String value;
					// Advanced values join UID, name, photo URL and alias with '$' and append the
					// source-value array, for example u1$Li$/p.png$lei$[{"DEPTID":"d1"}]. Other
					// values join the same four fields with commas.
					if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
						//兼职处理
						UserMapModel userMapModel = null ;
						if(userMapJO.containsKey(userModel.getUID())){
							userMapModel = UserMapCache.getModel(userMapJO.getString(userModel.getUID())) ;
						}
						JSONArray sourceValueJA = getSourceValueJA(addressConfigJO, userModel,userMapModel);
						value = userModel.getUID() + "$" + userModel.getUserName() + "$" + src + "$"
								+ userModel.getUserNameAlias() + "$" + sourceValueJA.toString();
					} else {
						value = userModel.getUID() + "," + userModel.getUserName() + "," + src + ","
								+ userModel.getUserNameAlias();
					}
					// The check runs before the UID is recorded, so the marker appears only the
					// second time the same UID is rendered. A user listed once gets no marker,
					// even when mapped.
					String userMapStr = "";
					if(isDisplayMapText){
						if(userMapJO.containsKey(userModel.getUID())){
							if(hasUser.contains(userModel.getUID())){
								userMapStr = "("+I18nRes.findValue("_bpm.portal", "兼")+")" ;
							}
							hasUser.add(userModel.getUID());
						}
					}
					// When searching, the second line shows the full department path. Otherwise it
					// shows the department's localized name. A position name, when present,
					// follows the user name in both cases.
					String extendStr = "";
					String extendDeptFullNameStr="";
					String muiaddressdivStyle="style='line-height:21px;height:auto;'";
					if (!StringUtils.isEmpty(keyWord)) {
						// 将用户名、职位（岗位）和所属部门完整路径一同显示
						if (StringUtils.isNotEmpty(positionName)){
							extendStr = "<span class='mui-address-user-extend'>&nbsp;&nbsp;(" + positionName
									+ ")</span>";
						}
						//多一行显示部门完整路径
						extendDeptFullNameStr = "<br/><span class='mui-address-user-extend' style='white-space: normal;word-break: break-all;overflow: hidden;'>" + deptFullName + "</span>";
					}else{
						//将用户名、职位（岗位）及部门名称一同显示
						if (StringUtils.isNotEmpty(positionName)){
							extendStr = "<span class='mui-address-user-extend'>&nbsp;&nbsp;(" + positionName
									+ ")</span>";
						}
						extendDeptFullNameStr = "<br/><span class='mui-address-user-extend' style='white-space: normal;word-break: break-all;overflow: hidden;'>" + deptName + "</span>";
					}
					// Radio rows are used for any choice type other than "multiple" or empty. They
					// show name, position and marker, but no department line.
					if (!choiceType.equals("multiple") && !choiceType.equals("")) {
						html.append(
								"<li data-value='' addressType='"+addressType+"' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-radio mui-right mui-address-li'>"
										+ "<div class='mui-address-li-div'><img class='mui-address-img' src='" + src
										+ "'></div>"
										+ "<div class='mui-address-div'><input value='" + value
										+ "' name='choosePersonCheck' type='radio' class='mui-address-radio right6'/><a class='mui-deparment-list-ellipsis'>"
										+ userModel.getUserName() + extendStr + userMapStr + "</a></div></li>");
					} else {
						html.append(
								"<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li'>"
										+ "<div class='mui-address-li-div'><img class='mui-address-img' src='" + src
										+ "'></div>"
										+ "<div class='mui-address-div' " + muiaddressdivStyle + "><input value='" + value
										+ "' name='choosePersonCheck' type='checkbox' class='mui-address-checkbox right6'/><a class='mui-deparment-list-ellipsis'>"
										+ userModel.getUserName() + extendStr + userMapStr + extendDeptFullNameStr + "</a></div></li>");
					}

				}
			}
		} else {
			// 处理字母排序的方式创建html
			String[] charsEn = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
					"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
			// In alphabet order the list opens here, and one divider row precedes each non-empty
			// letter.
			html.append("<ul class='mui-table-view'>");
			for (String str : charsEn) {
				if (userMap.get(str) != null) {
					List<UserModel> list = userMap.get(str);
					html.append("<li data-group='" + str
							+ "' class='mui-table-view-divider mui-indexed-list-group'>" + str + "</li>");
					for (UserModel userModel : list) {
						String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
						String deptId = userModel.getDepartmentId();
						DepartmentModel deptModel = DepartmentCache.getModel(deptId);
						String deptFullName = deptModel.getPathNameOfCache();
						String deptName = deptModel.getNameI18N();
						String value;
						if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
							//兼职处理
							UserMapModel userMapModel = null ;
							if(userMapJO.containsKey(userModel.getUID())){
								userMapModel = UserMapCache.getModel(userMapJO.getString(userModel.getUID())) ;
							}
							JSONArray sourceValueJA = getSourceValueJA(addressConfigJO, userModel,userMapModel);
							value = userModel.getUID() + "$" + userModel.getUserName() + "$" + src + "$"
									+ userModel.getUserNameAlias() + "$" + sourceValueJA.toString();
						} else {
							value = userModel.getUID() + "," + userModel.getUserName() + "," + src + ","
									+ userModel.getUserNameAlias();
						}

						// In alphabet order every row whose UID is in addressUserMap gets the
						// marker, not only repeats.
						String userMapStr = "";
						if(isDisplayMapText){
							if(userMapJO.containsKey(userModel.getUID())){
								userMapStr = "("+I18nRes.findValue("_bpm.portal", "兼")+")" ;
							}
						}

						// In alphabet order only a search adds the department name and full path.
						// Otherwise just the name is shown.
						String extendStr = "";
						String extendDeptFullNameStr="";
						String muiaddressdivStyle="";
						if (!StringUtils.isEmpty(keyWord)) {
							// 将用户名、部门名称和所属部门完整路径一同显示
							extendStr = "<span class='mui-address-user-extend'>&nbsp;&nbsp;(" + deptName
									+ ")</span>";
							//多一行显示部门完整路径
							extendDeptFullNameStr = "<br/><span class='mui-address-user-extend'>" + deptFullName + "</span>";
							muiaddressdivStyle="style='line-height:21px;'";
						}
						if (!choiceType.equals("multiple") && !choiceType.equals("")) {
							html.append("<li data-value='' addressType='"+addressType+"' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-radio mui-right mui-address-li' >"
									+ "<div class='mui-address-li-div'><img class='mui-address-img' src='" + src
									+ "'></div>"
									+ "<div class='mui-address-div'><input value='" + value
									+ "'  name='choosePersonCheck' class='mui-address-checkbox' type='radio'/><a class='mui-deparment-list-ellipsis'>"
									+ userModel.getUserName() + extendStr + userMapStr + "</a></div></li>");
						} else {
							html.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' >"
									+ "<div class='mui-address-li-div'><img class='mui-address-img' src='" + src
									+ "'></div>"
									+ "<div class='mui-address-div' " + muiaddressdivStyle + "><input value='" + value
									+ "'  name='choosePersonCheck' class='mui-address-checkbox' type='checkbox'/><a class='mui-deparment-list-ellipsis'>"
									+ userModel.getUserName() + extendStr +userMapStr  + extendDeptFullNameStr + "</a></div></li>");
						}
					}
				}
			}
		}
		// The two closing tags end the list and the header section's container.
		html.append("</ul>");
		html.append("</div>");
	}

	/**
	 * Gives the same result as escapeHtmlAttr. It is used for the request's "type" parameter.
	 */
	private static String escapeAttribute(String text) {
		if (text == null) {
			return null;
		}
		return StringEscapeUtils.escapeHtml(text).replace("'", "&#39;");
	}

	

    /**
     * Returns one single-key JSON object per name in the comma-separated "sourceField" setting, in
     * the same order. For example, "USERNAME,DEPTID" gives [{"USERNAME":...},{"DEPTID":...}].
     * Empty entries such as the middle of "A,,B" are skipped. A name matching no case still adds
     * an empty object, so array positions keep matching the configured list.
     */
    private JSONArray getSourceValueJA(JSONObject addressConfigJO, UserModel userModel, UserMapModel userMapModel) {
        String sourceField = UtilJson.optString(addressConfigJO, "sourceField");
        // The list is split on commas without trimming, so "UID, USERNAME" yields the name "
        // USERNAME", which matches no case and adds an empty object.
        String[] sourceFields = sourceField.split(",");
        JSONArray sourceValueJA = new JSONArray();

        for (String fieldo : sourceFields) {
            if (UtilString.isEmpty(fieldo)) {
                continue;
            }
            JSONObject sourceValueJO = new JSONObject();
            DepartmentModel dept;
            // When a UserMapModel is given, department-based values (company, department, path,
            // role) come from that mapping's department. Personal fields such as UID, name, e-mail
            // and the EXT columns always come from userModel.
            if (null == userMapModel) {
                dept = DepartmentCache.getModel(userModel.getDepartmentId());
            } else {
                dept = DepartmentCache.getModel(userMapModel.getDepartmentId());
            }
            switch (fieldo) {
                case "COMPANYID":
                    if (null == userMapModel) {
                        sourceValueJO.put("COMPANYID", DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId());
                    } else {
                        sourceValueJO.put("COMPANYID", DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId());
                    }
                    break;
                case "COMPANYNAME":
                    if (null == userMapModel) {
                        sourceValueJO.put("COMPANYNAME", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getName());
                    } else {
                        sourceValueJO.put("COMPANYNAME", CompanyCache.getModel(DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId()).getName());
                    }
                    break;
                case "COMPANYNO":
                    if (null == userMapModel) {
                        sourceValueJO.put("COMPANYNO", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getNo());
                    } else {
                        sourceValueJO.put("COMPANYNO", CompanyCache.getModel(DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId()).getNo());
                    }
                    break;
                case "DEPTFULLPATHNAMEWITHCOMPNAY":
                    if (null == userMapModel) {
                        // The company name and the department path name are joined with "//".
                        sourceValueJO.put("DEPTFULLPATHNAMEWITHCOMPNAY", CompanyCache.getModel(DepartmentCache.getModel(userModel.getDepartmentId()).getCompanyId()).getName() + "//" + dept.getPathNameOfCache());
                    } else {
                        sourceValueJO.put("DEPTFULLPATHNAMEWITHCOMPNAY", CompanyCache.getModel(DepartmentCache.getModel(userMapModel.getDepartmentId()).getCompanyId()).getName() + "//" + dept.getPathNameOfCache());
                    }
                    break;
                case "DEPTNAME":
                    sourceValueJO.put("DEPTNAME", dept.getName());
                    break;
                case "DEPTID":
                    if (null == userMapModel) {
                        sourceValueJO.put("DEPTID", userModel.getDepartmentId());
                    } else {
                        sourceValueJO.put("DEPTID", userMapModel.getDepartmentId());
                    }
                    break;
                case "DEPTFULLPATHID":
                    sourceValueJO.put("DEPTFULLPATHID", dept.getPathIdOfCache());
                    break;
                case "DEPTFULLPATHNAME":
                    sourceValueJO.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
                    break;
                case "DEPTNO":
                    if (null == userMapModel) {
                        sourceValueJO.put("DEPTNO", DepartmentCache.getModel(userModel.getDepartmentId()).getNo());
                    } else {
                        sourceValueJO.put("DEPTNO", DepartmentCache.getModel(userMapModel.getDepartmentId()).getNo());
                    }
                    break;
                // USERID carries the unique id, while UID carries the login UID.
                case "USERID":
                    sourceValueJO.put("USERID", userModel.getUniqueId());
                    break;
                case "UID":
                    sourceValueJO.put("UID", userModel.getUID());
                    break;
                case "USERNAME":
                    sourceValueJO.put("USERNAME", userModel.getUserName());
                    break;
                case "USERNAMEALIAS":
                    sourceValueJO.put("USERNAMEALIAS", userModel.getUserNameAlias());
                    break;
                case "USERNO":
                    sourceValueJO.put("USERNO", userModel.getUserNo());
                    break;
                // ROLEID follows the mapping when one is given, so a part-time entry reports the
                // role held in that department.
                case "ROLEID":
                    if (null == userMapModel) {
                        sourceValueJO.put("ROLEID", userModel.getRoleId());
                    } else {
                        sourceValueJO.put("ROLEID", userMapModel.getRoleId());
                    }
                    break;
                case "POSITIONNAME":
                    sourceValueJO.put("POSITIONNAME", userModel.getPositionName());
                    break;
                case "POSITIONNO":
                    sourceValueJO.put("POSITIONNO", userModel.getPositionNo());
                    break;
                case "POSITIONLAYER":
                    sourceValueJO.put("POSITIONLAYER", userModel.getPositionLayer());
                    break;
                case "EMAIL":
                    sourceValueJO.put("EMAIL", userModel.getEmail());
                    break;
                case "OFFICETEL":
                    sourceValueJO.put("OFFICETEL", userModel.getOfficeTel());
                    break;
                case "MOBILE":
                    sourceValueJO.put("MOBILE", userModel.getMobile());
                    break;
                case "OFFICEFAX":
                    sourceValueJO.put("OFFICEFAX", userModel.getOfficeFax());
                    break;
                case "EXT1":
                    sourceValueJO.put("EXT1", userModel.getExt1());
                    break;
                case "EXT2":
                    sourceValueJO.put("EXT2", userModel.getExt2());
                    break;
                case "EXT3":
                    sourceValueJO.put("EXT3", userModel.getExt3());
                    break;
                case "EXT4":
                    sourceValueJO.put("EXT4", userModel.getExt4());
                    break;
                case "EXT5":
                    sourceValueJO.put("EXT5", userModel.getExt5());
                    break;
            }
            sourceValueJA.add(sourceValueJO);
        }
        return sourceValueJA;
    }

    /**
     * Same output shape and field list as getSourceValueJA, but each value is copied from the key
     * of the same name in json instead of being looked up from the org caches. A key absent from
     * json is stored as null, not skipped.
     */
    private JSONArray getSourceValueJABySourceData(JSONObject addressConfigJO, JSONObject json) {
        String sourceField = UtilJson.optString(addressConfigJO, "sourceField");
        String[] sourceFields = sourceField.split(",");
        JSONArray sourceValueJA = new JSONArray();

        for (String fieldo : sourceFields) {
            if (UtilString.isEmpty(fieldo)) {
                continue;
            }
            JSONObject sourceValueJO = new JSONObject();
            // json.getString returns the text form of whatever is stored, so a number such as
            // POSITIONLAYER arrives as a string.
            switch (fieldo) {
                case "COMPANYID":
                    sourceValueJO.put("COMPANYID", json.getString("COMPANYID"));
                    break;
                case "COMPANYNAME":
                    sourceValueJO.put("COMPANYNAME", json.getString("COMPANYNAME"));
                    break;
                case "COMPANYNO":
                    sourceValueJO.put("COMPANYNO", json.getString("COMPANYNO"));
                    break;
                case "DEPTFULLPATHNAMEWITHCOMPNAY":
                    sourceValueJO.put("DEPTFULLPATHNAMEWITHCOMPNAY", json.getString("DEPTFULLPATHNAMEWITHCOMPNAY"));
                    break;
                case "DEPTNAME":
                    sourceValueJO.put("DEPTNAME", json.getString("DEPTNAME"));
                    break;
                case "DEPTID":
                    sourceValueJO.put("DEPTID", json.getString("DEPTID"));
                    break;
                case "DEPTFULLPATHID":
                    sourceValueJO.put("DEPTFULLPATHID", json.getString("DEPTFULLPATHID"));
                    break;
                case "DEPTFULLPATHNAME":
                    sourceValueJO.put("DEPTFULLPATHNAME", json.getString("DEPTFULLPATHNAME"));
                    break;
                case "DEPTNO":
                    sourceValueJO.put("DEPTNO", json.getString("DEPTNO"));
                    break;
                case "USERID":
                    sourceValueJO.put("USERID", json.getString("USERID"));
                    break;
                case "UID":
                    sourceValueJO.put("UID", json.getString("UID"));
                    break;
                case "USERNAME":
                    sourceValueJO.put("USERNAME", json.getString("USERNAME"));
                    break;
                case "USERNAMEALIAS":
                    sourceValueJO.put("USERNAMEALIAS", json.getString("USERNAMEALIAS"));
                    break;
                case "USERNO":
                    sourceValueJO.put("USERNO", json.getString("USERNO"));
                    break;
                case "ROLEID":
                    sourceValueJO.put("ROLEID", json.getString("ROLEID"));
                    break;
                case "POSITIONNAME":
                    sourceValueJO.put("POSITIONNAME", json.getString("POSITIONNAME"));
                    break;
                case "POSITIONNO":
                    sourceValueJO.put("POSITIONNO", json.getString("POSITIONNO"));
                    break;
                case "POSITIONLAYER":
                    sourceValueJO.put("POSITIONLAYER", json.getString("POSITIONLAYER"));
                    break;
                case "EMAIL":
                    sourceValueJO.put("EMAIL", json.getString("EMAIL"));
                    break;
                case "OFFICETEL":
                    sourceValueJO.put("OFFICETEL", json.getString("OFFICETEL"));
                    break;
                case "MOBILE":
                    sourceValueJO.put("MOBILE", json.getString("MOBILE"));
                    break;
                case "OFFICEFAX":
                    sourceValueJO.put("OFFICEFAX", json.getString("OFFICEFAX"));
                    break;
                case "EXT1":
                    sourceValueJO.put("EXT1", json.getString("EXT1"));
                    break;
                case "EXT2":
                    sourceValueJO.put("EXT2", json.getString("EXT2"));
                    break;
                case "EXT3":
                    sourceValueJO.put("EXT3", json.getString("EXT3"));
                    break;
                case "EXT4":
                    sourceValueJO.put("EXT4", json.getString("EXT4"));
                    break;
                case "EXT5":
                    sourceValueJO.put("EXT5", json.getString("EXT5"));
                    break;
            }
            sourceValueJA.add(sourceValueJO);
        }
        return sourceValueJA;
    }

    /**
     * Escapes the five HTML-special characters, including both quote kinds, because the results
     * are placed inside single-quoted attributes as well as element text. For example, "O'Neil
     * <x>" becomes "O&#39;Neil &lt;x&gt;". Each character is handled once, so an existing "&amp;"
     * is escaped again as "&amp;amp;". A null input returns null.
     */
    private static String encodeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Appends one header div and one <ul> of selectable users to html. "org" keeps userList order.
     * Any other addressOrder goes through the A–Z grouping branch, and that grouping is filled
     * only for "alphabet", so other values produce an empty list.
     */
    private void getParentUserHtml(List<UserModel> userList, String dept, String user, StringBuilder html, String addressOrder) {
        String userDept = "";

        // The department path is shown only when dept is not a company id. For a company, or an
        // unknown department, the header stays blank.
        if (CompanyCache.getModel(dept) == null) {
            DepartmentModel model = DepartmentCache.getModel(dept);
            userDept = model != null ? model.getPathNameOfCache() : "";
        }
        // A non-empty search term replaces the department path with the localized search-results
        // label.
        if (!StringUtils.isEmpty(user)) {
            userDept = I18nRes.findValue("_bpm.portal", "搜索结果");
        }
        // The header div is always written, even when its text is empty.
        html.append("<div class='mui-address-dept-div mui-deparment-list-ellipsis'>" + encodeHtml(userDept) + "</div>");
        Map<String, List<UserModel>> userMap = new HashMap<>();
        //按字母排序时，按姓名首字母分组
        if ("alphabet".equals(addressOrder)) {
            for (UserModel userModel : userList) {
                String chars = ChineseCahrToEnUtil.getFirstLetter(userModel.getUserName());
                if (userMap.get(chars) != null) {
                    List<UserModel> list = userMap.get(chars);
                    list.add(userModel);
                } else {
                    List<UserModel> list = new ArrayList<>();
                    list.add(userModel);
                    userMap.put(chars, list);
                }
            }
        }
        //从请求参数中获得兼任人员
        JSONObject userMapJO = new JSONObject();
        // "addressUserMap" is expected to be a JSON object whose keys are UIDs. When the parameter
        // is missing, the map stays empty.
        Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
        if (parameters.containsKey("addressUserMap")) {
            userMapJO = JSONArray.parseObject(parameters.get("addressUserMap"));
        }

        // Because this flag is false, rows built here never get the part-time marker, even for
        // UIDs listed in addressUserMap.
        boolean isDisplayMap = false;//是否在名字后面加（兼）

        // The list opens before either branch, so both orders share the closing tag at the end.
        html.append("<ul class='mui-table-view'>");
        if ("org".equals(addressOrder)) {
            for (UserModel userModel : userList) {
                // The user's department is looked up only for its name, and it must resolve.
                String src = SDK.getPortalAPI().getUserPhoto(_me, userModel.getUID());
                String deptId = userModel.getDepartmentId();
                DepartmentModel deptModel = DepartmentCache.getModel(deptId);
                deptModel.getName();
                // The checkbox value carries UID, name, photo URL and alias joined by commas, in
                // that order. For example, "u1,Li Lei,/photo/u1.png,Lei".
                String value = userModel.getUID() + "," + userModel.getUserName() + "," + src + "," + userModel.getUserNameAlias();
                String userMapStr = "";
                if (isDisplayMap) {
                    if (userMapJO.containsKey(userModel.getUID())) {
                        userMapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
                    }
                }
                // The value is escaped before it goes into the single-quoted value attribute, and
                // the photo URL before it goes into src. The display name is escaped as element
                // text.
                html.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'   " +
                        "class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li'>" +
                        "<div class='mui-address-li-div'>" +
                        "<img class='mui-address-img' src='" + encodeHtml(src) + "'></div>" +
                        "<div class='mui-address-div' >" +
                        "<input value='" + encodeHtml(value) + "' " +
                        "name='choosePersonCheck' type='checkbox' class='mui-address-checkbox right6'/>" +
                        "<a class='mui-deparment-list-ellipsis'>" +
                        encodeHtml(userModel.getUserName()) + userMapStr
                        + "</a>" +
                        "</div></li>");
            }
        } else {
            // Groups are emitted in A–Z order, each preceded by a divider item whose data-group
            // holds the letter. Letters with no users produce no divider.
            String[] charsEn = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
            for (String str : charsEn) {
                if (userMap.get(str) != null) {
                    List<UserModel> list = userMap.get(str);
                    html.append("<li data-group='" + str + "' class='mui-table-view-divider mui-indexed-list-group'>" + str + "</li>");
                    // Inside a group, users keep the order they had in userList.
                    for (UserModel userModel : list) {
                        String src = SDK.getPortalAPI().getUserPhoto(_me, userModel.getUID());
                        String deptId = userModel.getDepartmentId();
                        DepartmentModel deptModel = DepartmentCache.getModel(deptId);
                        deptModel.getName();
                        String value = userModel.getUID() + "," + userModel.getUserName() + "," + src + "," + userModel.getUserNameAlias();
                        String userMapStr = "";
                        if (isDisplayMap) {
                            if (userMapJO.containsKey(userModel.getUID())) {
                                userMapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
                            }
                        }
                        html.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)'  " +
                                "class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' >" +
                                "<div class='mui-address-li-div'>" +
                                "<img class='mui-address-img' src='" + encodeHtml(src) + "'></div>" +
                                "<div class='mui-address-div'>" +
                                "<input value='" + encodeHtml(value) + "' " +
                                " name='choosePersonCheck' class='mui-address-checkbox' type='checkbox'/>" +
                                "<a class='mui-deparment-list-ellipsis'>" +
                                encodeHtml(userModel.getUserName()) + userMapStr
                                + "</a>" +
                                "</div></li>");
                    }
                }
            }
        }
        // Closes the list opened above on every path, including the empty one.
        html.append("</ul>");
    }

	/**
	 * 生成移动端部门/单位列表及最近联系人的html
	 *
	 * @param deptList       部门列表
	 * @param deptId         当前部门或单位ID，0或-1表示单位列表
	 * @param type           pc:address 电脑模式
	 * @param html           存放html内容
	 * @param userRange      人员范围
	 * @param addressConfigJO 地址簿配置
	 * @param todoChoiceType 选择类型
	 */
	private void getMobileDepartmentListHtml(List<DepartmentModel> deptList, String deptId, String type, StringBuilder html, String userRange, JSONObject addressConfigJO, String todoChoiceType) {
		// upParentDeptHtml stays empty at the company list and for user ranges other than "all" or
		// "ownerdept".
		String upParentDeptHtml = "";// 上级部门
		DepartmentModel model;

		// companyList is filled only at the company levels "0" and "-1". At other levels it stays
		// empty, and the rows come from deptList.
		List<CompanyModel> companyList = new ArrayList<>();
		String name = I18nRes.findValue("_bpm.portal","部门");
		//部门为默认部门或了单位
		if (("0".equals(deptId) || "-1".equals(deptId))) {
			// At the company levels the header label switches from "department" to "unit".
			name = I18nRes.findValue("_bpm.portal","单位");
			//加载所有单位列表
			List<CompanyModel> accessedCompanyList = CompanyCache.getAccessedCompanyByUser(getContext());
			//配置支持的单位列表
			String companyListStr = "";
			// With no companyList configured, every company the user can access is listed.
			if (!addressConfigJO.isEmpty()) {
				companyListStr = UtilJson.optString(addressConfigJO, "companyList", "");
			}
			// An accessible company is kept when its id occurs anywhere in the configured
			// companyList text.
			if (!companyListStr.equals("")) {
				for (CompanyModel companyModel : accessedCompanyList) {
					if (companyListStr.contains(companyModel.getId())) {
						companyList.add(companyModel);
					}
				}
			} else {
				companyList.addAll(accessedCompanyList);
			}
			// Closed companies are dropped after filtering. Removing through the iterator avoids a
			// ConcurrentModificationException.
			Iterator<CompanyModel> iterator = companyList.iterator();
			while (iterator.hasNext()) {
				CompanyModel next = iterator.next();
				if (next.isClosed()) {
					iterator.remove();
				}
			}
		} else if (CompanyCache.getModel(deptId) != null) {// 加载顶层部门
			// A company id shows the company's first-layer departments in place of the passed
			// list. The up link carries value 0, which reopens the company list.
			deptList = DepartmentCache.getDepartmentListOfLayer(1, deptId);
			upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:10px;' id='upParentDept' value='0'>" + I18nRes.findValue("_bpm.portal","单位") + "</div>";
		} else if ((model = DepartmentCache.getModel(deptId)) != null) {
			// Departments get an up link only for userRange "all" or "ownerdept". Any other value
			// leaves it out.
			if ("all".equals(userRange)) {
				// A root department's back link carries its company id, which then takes the
				// company branch above.
				if (!model.isRoot()) {
					upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='" + escapeHtml(model.getParentDepartmentId()) + "'>" + I18nRes.findValue("_bpm.portal","上级部门") + "</div>";
				} else {
					upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='" + escapeHtml(model.getCompanyId()) + "'>" + I18nRes.findValue("_bpm.portal","上级部门") + "</div>";
				}
			} else if ("ownerdept".equals(userRange)) {
				// In ownerdept range there is no back link at the user's own department, so
				// navigation cannot go above it.
				DepartmentModel parDeptModel = _me.getDepartmentModel();
				// rootDeptId is the caller's own main department, the highest level reachable in
				// this range.
				String rootDeptId = parDeptModel.getId();
				if (!rootDeptId.equals(model.getId())) {
					upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='" + escapeHtml(model.getParentDepartmentId()) + "'>" + I18nRes.findValue("_bpm.portal","上级部门") + "</div>";
				}
			}
		}

		// A fixed 120px box keeps a long department list scrollable without pushing down the
		// recent contacts section.
		String deptOverflow ="min-height:120px;max-height:120px;overflow:auto;";

		// The header shows the level label, a small hint to scroll the box below, and the up link
		// when one was built.
		html.append("<div class='mui-address-dept-div mui_address-dept-span'>" + "<span>" + name + "<span style='font-size:10px;color:#b1aeae;'>(" + I18nRes.findValue("_bpm.portal","滑动下方区域显示更多") + ")</span></span>" + upParentDeptHtml + "</div>");
		html.append("<div id='deptList' style='width:100%;"+deptOverflow+"'>");
		// The empty message is shown only when both the department list and the company list are
		// empty.
		if ((deptList == null || deptList.size() == 0) && (companyList == null || companyList.size() == 0)) {
			html.append("<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'><div class='mui-toast-message' style='background-color: #FAFAFA;'>" + I18nRes.findValue("_bpm.portal","没有") + name + I18nRes.findValue("_bpm.portal","数据") + "</div></div>");

		} else {
			// Company rows are written at the company levels and department rows everywhere else.
			if ("0".equals(deptId) || "-1".equals(deptId)) {
				for (CompanyModel companyModel : companyList) {
					html.append("<div class='mui-input-row mui-address-dept-row' name='mui-address-dept-user-click' value='" + escapeHtml(companyModel.getId()) + "'>");
					// The id sits in a JS string literal inside a double-quoted HTML attribute.
					// The browser decodes the HTML entities first and then parses the JS, so
					// escapeJavaScript must be the inner call and escapeHtml the outer one.
					String click = "onclick=\"document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.choosePerson('','" + escapeHtml(StringEscapeUtils.escapeJavaScript(companyModel.getId())) + "')\"";
					// In "address" (PC) mode the row gets no onclick.
					if ("address".equals(type)) {//电脑模式不需要部门单击展开事件
						click = "";
					}
					// Names are escaped as element text, so markup in a company or department name
					// is shown literally.
					html.append("<a " + click + " class='mui-navigate-right mui-deparment-list-ellipsis' >" + escapeHtml(companyModel.getName()) + "</a>");
					html.append("</div>");
				}
			} else {
				for (DepartmentModel deptModel : deptList) {
					html.append("<div class='mui-input-row mui-address-dept-row' name='mui-address-dept-user-click' value='" + escapeHtml(deptModel.getId()) + "'>");
					// Same two-level escaping as the company row: JS escaping inside, HTML
					// escaping outside.
					String click = "onclick=\"document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.choosePerson('','" + escapeHtml(StringEscapeUtils.escapeJavaScript(deptModel.getId())) + "')\"";
					if ("address".equals(type)) {//电脑模式不需要部门单击展开事件
						click = "";
					}
					html.append("<a " + click + " class='mui-navigate-right mui-deparment-list-ellipsis' >" + escapeHtml(deptModel.getName()) + "</a>");
					html.append("</div>");
				}
			}

		}
		html.append("</div>");


		// Recent contacts are shown only for addressType "user" or when no address config is
		// given.
		if (UtilJson.optString(addressConfigJO, "addressType").equals("user")|| addressConfigJO.size() == 0) {
			html.append("<div showtag='false' class='mui-address-history-div  mui-address-dept-div mui-deparment-list-ellipsis' style='position: relative; line-height: 30px; height: 30px;vertical-align: middle;margin-bottom: 5px;'>");
			html.append("<span class='fullDeptName'>最近联系人</span> <span id='address-history-forword' style='position: absolute; right: 25px;float: right;width: 16px;height: 16px;'><img src='../commons/img/forward_16.png'></span>");
			html.append("</div>");
			html.append("<div class='select_history'  style='display: none; padding-bottom: 5px;'>");
			// Recent contacts come from the user's profile through getUserSelectHistory, already
			// deduplicated.
			JSONArray userHistoryArr = getUserSelectHistory(getContext().getUID());
			if (userHistoryArr.size() > 0) {
				// History rows are tagged "task" only when type is "task", and "user" otherwise.
				String addressType = "user";
				if ("task".equals(type)) {
					addressType = "task";
				}
				// The part-time marker needs the property isDisplayMapText to equal "true",
				// ignoring case.
				boolean isDisplayMapText = "true".equalsIgnoreCase(SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText"));
				JSONObject addressSetting = JSONObject.parseObject(UtilJson.optString(addressConfigJO, "addressSetting"));
				String choiceType = UtilJson.optString(addressSetting, "choiceType");
				// Walks the history array backwards, so the last stored entry is rendered first.
				for (int i = userHistoryArr.size(); i > 0; i--) {
					Object o = userHistoryArr.get(i - 1);
					JSONObject records = JSONObject.parseObject(o.toString());

					if (records.containsKey("id")) {
						String uniqueId = records.getString("id");
						// A history id whose user no longer exists is skipped.
						UserModel userModel = UserCache.getModelOfUniqueId(uniqueId);
						if (userModel != null) {
							String uid = userModel.getUID();
							String src = SDK.getPortalAPI().getUserPhoto(this._me, uid);
							String departmentId = userModel.getDepartmentId();
							DepartmentModel deptModel = DepartmentCache.getModel(departmentId);
							String deptName = deptModel.getPathNameOfCache();
							// addressUserMap is read again for every history row, from the same
							// request parameter as the list above.
							JSONObject userMapJO = new JSONObject();
							// addressUserMap is a JSON object keyed by UID. A user's key being
							// present selects a UserMapModel and adds the "兼" marker.
							Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
							if (parameters.containsKey("addressUserMap")) {
								userMapJO = JSONArray.parseObject(parameters.get("addressUserMap"));
							}
							String value;
							// Advanced mode joins uid, name, photo and alias with "$" and appends
							// the source values as JSON. Otherwise the first four fields are
							// joined with ",".
							if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
								UserMapModel userMapModel = null;
								if (userMapJO.containsKey(userModel.getUID())) {
									userMapModel = UserMapCache.getModel(userMapJO.getString(userModel.getUID()));
								}
								JSONArray sourceValueJA = this.getSourceValueJA(addressConfigJO, userModel, userMapModel);
								value = userModel.getUID() + "$" + userModel.getUserName() + "$" + src + "$" + userModel.getUserNameAlias() + "$" + sourceValueJA.toString();
							} else {
								value = userModel.getUID() + "," + userModel.getUserName() + "," + src + "," + userModel.getUserNameAlias();
							}

							String userMapStr = "";
							if (isDisplayMapText && userMapJO.containsKey(userModel.getUID())) {
								userMapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
							}
							String extendStr = "";
							if (!StringUtils.isEmpty("")) {
								extendStr = "<span class='mui-address-user-extend'>&nbsp;&nbsp;(" + escapeHtml(deptName) + ")</span>";
							}
							DepartmentModel userDepartmentModel = DepartmentCache.getModel(departmentId);
							if (userDepartmentModel != null) {
								String userPathName = userDepartmentModel.getPathNameOfCache();
								// Both row forms show the user's department path on a small second
								// line.
								if ("multiple".equals(choiceType) || "multiple".equals(todoChoiceType)) {
									html.append("<div data-value='' addressType='" + addressType + "' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' >" + "<div class='mui-address-li-div'><img class='mui-address-img' src='" + escapeHtml(src) + "'></div>" + "<div class='mui-address-div'><input value='" + escapeHtml(value) + "'  style='right:7px' name='choosePersonCheck' class='mui-address-checkbox' type='checkbox'/><a style='line-height: 25px;' class='mui-deparment-list-ellipsis'>" + escapeHtml(userModel.getUserName()) + extendStr + userMapStr + "</a><span style='font-size: 10px;color: #b1aeae;float: left;line-height: 11px;'>" + escapeHtml(userPathName) + "</span></div></div>");
								} else {
									html.append("<div data-value='' addressType='" + addressType + "' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-radio mui-right mui-address-li' >" + "<div class='mui-address-li-div'><img class='mui-address-img' src='" + escapeHtml(src) + "'></div>" + "<div class='mui-address-div'><input value='" + escapeHtml(value) + "'  style='right:7px' name='choosePersonCheck' class='mui-address-checkbox' type='radio'/><a style='line-height: 25px;' class='mui-deparment-list-ellipsis'>" + escapeHtml(userModel.getUserName()) + extendStr + userMapStr + "</a><span style='font-size: 10px;color: #b1aeae;float: left;line-height: 11px;'>" + escapeHtml(userPathName) + "</span></div></div>");
								}
							}
						}
					}
				}
			} else {
				// With no history a single "no people" row is shown inside the hidden history box.
				html.append("<div data-value=''  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' >");
				html.append("<div class='mui-address-div' style='text-align: center;'>没有人员数据</div>");
				html.append("</div>");
			}
			html.append("</div>");
		}
	}

	/**
	 * Appends a mobile department-list fragment to html. Only userRange "all" or "ownerdept"
	 * appends anything; any other value leaves html unchanged.
	 */
	private void getMobileDepartmentListHtml(Map<DepartmentModel, Boolean> deptListMap, String deptId, String type, StringBuilder html, String userRange, boolean isShowUpParent, JSONObject addressConfig, String keyWord) {
		// 标识是否是部门可选
		boolean isDeptAddress = false;
		// Defaults for the config reads below: multiple choice, company link allowed, and an empty
		// leaf type.
		String choiceType = "multiple";
		boolean showCompany = true;
		String leafType = "";
		// If reading addressSetting throws, any value already assigned stays and the rest keep
		// their defaults: multiple choice, company link allowed, empty leafType.
		try {
			choiceType = UtilJson.optString(addressConfig.getJSONObject("addressSetting"), "choiceType");
			if (UtilJson.optString(addressConfig, "addressType").equals("dept") || "dept".equals(UtilJson.optString(addressConfig.getJSONObject("addressSetting"), "leafType"))) {
				isDeptAddress = true;
			}
			
			String rootDetpId = UtilJson.optString(addressConfig.getJSONObject("addressSetting"),"rootDetpId");
			// A rootDetpId containing "|" suppresses the company link that would otherwise appear
			// when deptId is "0".
			if(!UtilString.isEmpty(rootDetpId) && rootDetpId.contains("|")) {
				showCompany = false;
			}
			
			// leafType "team" suppresses the recent-contact section at the end.
			leafType =UtilJson.optString(addressConfig.getJSONObject("addressSetting"), "leafType");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 是否显示向上按钮
		String upParentDeptHtml = "";
		// The up link is built only when the caller asks for it.
		if (isShowUpParent) {
			// A company id shows the company link with value -1, which points to the company
			// level.
			if (CompanyCache.getModel(deptId) != null) {// 单位上面没有上级部门
				upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='-1'><font size='3'>"
						+ I18nRes.findValue("_bpm.portal", "单位") + "</font></a>";
			} else if (UtilString.isEmpty(deptId)) {
				// This reads addressSetting outside the try above, so with an empty deptId the
				// setting must exist. The company link appears only when no rootDetpId is
				// configured.
				if(UtilString.isEmpty(addressConfig.getJSONObject("addressSetting").getString("rootDetpId"))) {
					upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' "
							+ "id='upParentDept' value='-1'><font size='3'>" + I18nRes.findValue("_bpm.portal", "单位") + "</font></a>";
				}
			} else {
				// 单位下没有上一级
				if (CompanyCache.getModel(deptId) != null) {
					upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='-1'><font size='3'>"
							+ I18nRes.findValue("_bpm.portal", "上级部门") + "</font></a>";
				} else if ("0".equals(deptId)) {
					if (showCompany) {
						upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='-1'><font size='3'>"
								+ I18nRes.findValue("_bpm.portal", "单位") + "</font></a>";
					}
				} else {
					boolean isRootDept = false; 
					addressConfig.getJSONObject("addressSetting").getString("rootDetpId");
					if (!isRootDept) {
						// Failures looking up the department are swallowed, and in that case no up
						// link is rendered.
						try {
							
							String parentDepartmentId = DepartmentCache.getModel(deptId).getParentDepartmentId();
							if (!"0".equals(parentDepartmentId)) {
								upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='"
										+ parentDepartmentId + "'><font size='3'>"
										+ I18nRes.findValue("_bpm.portal", "上级部门") + "</font></a>";
							} else {
								// For a department whose parent is "0", the up link also carries
								// the companyId so the page can go back to that company.
								upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='"
										+ parentDepartmentId + "' companyId='"
										+ DepartmentCache.getModel(deptId).getCompanyId() + "'><font size='3'>"
										+ I18nRes.findValue("_bpm.portal", "上级部门") + "</font></a>";
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// A fixed 120px box keeps a long department list scrollable above the user list.
		String deptOverflow = "min-height:120px;max-height:120px;overflow:auto;";
		// 全部部门
		if ("all".equals(userRange)) {
			String fullDeptName = I18nRes.findValue("_bpm.portal", "部门");
			// The full path name replaces the generic label only in department-selection mode, and
			// only for a real department id: not a company, not empty and not "0".
			if (CompanyCache.getModel(deptId) == null) {
				if (isDeptAddress && (!UtilString.isEmpty(deptId)) && (!"0".equals(deptId))) {
					fullDeptName = DepartmentCache.getModel(deptId).getPathNameOfCache();
				}
			}
			// 首个部门全路径名称
			html.append("<div class='mui-address-dept-div'><span class='fullDeptName'>" + escapeHtml(fullDeptName) + "</span>"
					+ upParentDeptHtml + "</div>");
			// 部门列表body
			html.append(
					"<div id='deptList' style='width:100%;" + deptOverflow + "' class=" + (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");
			// "-1" ignores deptListMap and lists every company the current user can access.
			// Company rows always carry isShowUser='false'.
			if ("-1".equals(deptId)) { // 显示用户可访问的所有单位
				List<CompanyModel> companyList = CompanyCache.getAccessedCompanyByUser(getContext());
				for (CompanyModel companyModel : companyList) {
					html.append("<div class='mui-input-row mui-address-dept-row' name='mui-address-dept-user-click' value='"
							+ companyModel.getId() + "' isShowUser='" + false + "'>");
					String click = "onclick=\"document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.choosePerson('','"
							+ companyModel.getId() + "')\"";
					// For type "address", rows render without an onclick handler.
					if ("address".equals(type)) {
						click = "";
					}
					html.append("<a " + click + " class='left30 mui-navigate-right mui-deparment-list-ellipsis' >");
					html.append(escapeHtml(companyModel.getName()) + "</a>");
					html.append("</div>");
				}

			} else {
				// A null or empty map shows the no-data toast, and null keys are skipped.
				if (deptListMap != null && deptListMap.size() != 0) {
					// Each row's isShowUser attribute carries the map value, which tells the
					// client whether to list that department's users.
					for (DepartmentModel deptModel : deptListMap.keySet()) {
						if(deptModel==null){
							continue;
						}
						html.append(
								"<div class='mui-input-row mui-address-dept-row' name='mui-address-dept-user-click' value='"
										+ deptModel.getId() + "' isShowUser='" + deptListMap.get(deptModel) + "'>");
						if (isDeptAddress) {
							String deptSourceVal = this.getDeptSourceValueJA(addressConfig, deptModel);
							// getDeptSourceValueJA always returns a JSON array, so dropping the
							// first and last characters removes only the brackets. For example
							// `[{"DEPTID":"d1"},{"DEPTNAME":"Sales"}]` becomes
							// `{"DEPTID":"d1"},{"DEPTNAME":"Sales"}`. Escaping comes after the cut
							// because the double quotes must become &quot; to sit inside the
							// single-quoted value attribute.
							deptSourceVal = escapeHtml(deptSourceVal.substring(1, deptSourceVal.length() - 1));
							if (choiceType.equals("multiple")) {
								html.append("<input type='checkbox' name='chooseDeptCheck' class='dept-left' value='"
										+ deptSourceVal + "'/>");
							} else {
								html.append("<input type='radio' name='chooseDeptRadio' class='dept-left' value='"
										+ deptSourceVal + "'/>");
							}
						}

						// A tap on the name opens the department in the dialog frame. Type
						// "address" rows get no handler.
						String click = "onclick=\"document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.choosePerson('','"
								+ deptModel.getId() + "')\"";
						if ("address".equals(type)) {
							click = "";
						}
						html.append("<a " + click + " class='left30 mui-navigate-right mui-deparment-list-ellipsis' >");
						html.append(escapeHtml(deptModel.getName()) + "</a>");
						html.append("</div>");
					}
				} else {
					html.append(
							"<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'>");
					html.append("<div class='mui-toast-message' style='background-color: #FAFAFA;'>"
							+ I18nRes.findValue("_bpm.portal", "没有部门数据") + "</div>");
					html.append("</div>");
				}
			}

			html.append("</div>");
			// 显示历史选择记录
			if (!isDeptAddress && !leafType.equals("team")) {
				// Recent contacts follow the list unless departments or teams are the leaves.
				showHistory(html, addressConfig, type);
			}
		}

		// 所属部门
		else if ("ownerdept".equals(userRange)) { // userRange::（所属部门/全部部门）

			String fullDeptName = I18nRes.findValue("_bpm.portal", "部门");
			// In the ownerdept range the header shows the full path only in department mode, and
			// only for a non-empty id other than "0".
			if (isDeptAddress) {
				if ((!UtilString.isEmpty(deptId)) && (!"0".equals(deptId)))
					fullDeptName = DepartmentCache.getModel(deptId).getPathNameOfCache();
			}
			// 首个部门全路径名称
			html.append("<div class='mui-address-dept-div'>" + "<span class='fullDeptName'>" + escapeHtml(fullDeptName)
					+ "<span style='font-size:10px;color:#b1aeae;'>" + "("
					+ I18nRes.findValue("_bpm.portal", "滑动下方区域显示更多") + ")" + "</span></span>" + upParentDeptHtml
					+ "</div>");
			html.append(
					"<div id='deptList' style='width:100%;" + deptOverflow + "' class=" + (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");
			// Unlike the "all" branch, this branch needs a non-null map.
			if(deptListMap.size() == 0) {
				html.append(
						"<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'>");
				html.append("<div class='mui-toast-message' style='background-color: #FAFAFA;'>"
						+ I18nRes.findValue("_bpm.portal", "没有部门数据") + "</div>");
				html.append("</div>");
			}else {
				// Rows are written in map insertion order, which is the order the caller added
				// departments.
				for (DepartmentModel deptModel : deptListMap.keySet()) {
					html.append("<div class='mui-input-row mui-address-dept-row' "
							+ "name='mui-address-dept-user-click' value='" + deptModel.getId() + "' isShowUser='"
							+ deptListMap.get(deptModel) + "'>");

					if (isDeptAddress) {
						String deptSourceVal = this.getDeptSourceValueJA(addressConfig, deptModel);
						deptSourceVal = escapeHtml(deptSourceVal.substring(1, deptSourceVal.length() - 1));
						if (choiceType.equals("multiple")) {
							html.append("<input type='checkbox' name='chooseDeptCheck' class='dept-left' value='"
									+ deptSourceVal + "'/>");
						} else {
							html.append("<input type='radio' name='chooseDeptRadio' class='dept-left' value='"
									+ deptSourceVal + "'/>");
						}
					}
					String click = "onclick=\"document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.choosePerson('','"
							+ deptModel.getId() + "')\"";
					if ("address".equals(type)) {
						click = "";
					}
					html.append("<a " + click + " class='left30 mui-navigate-right mui-deparment-list-ellipsis' >");
					html.append(escapeHtml(deptModel.getName()) + "</a>");
					html.append("</div>");
				}
			}
			html.append("</div>");
			// 显示历史选择记录
			if (!isDeptAddress && !leafType.equals("team")) {
				// Same rule as the "all" branch: no history for department or team leaves.
				showHistory(html, addressConfig, type);
			}
		}
	}

	/**
	 * This overload for VDeptModel has no history section, ignores rootDetpId for the company
	 * link, and leaves out the name attribute on rows.
	 */
	private void getMobileDepartmentListHtml(Map<VDeptModel, Boolean> vDeptListMap, String deptId, String type,
			StringBuilder html, String userRange, boolean isShowUpParent, JSONObject addressConfig) {
		// 标识是否是部门可选
		boolean isDeptAddress = false;
		// Choice defaults to multiple, and departments are not selectable until the config says
		// so.
		String choiceType = "multiple";//默认多选
		try {
			choiceType = UtilJson.optString(addressConfig.getJSONObject("addressSetting"), "choiceType");
			if (UtilJson.optString(addressConfig, "addressType").equals("dept")
					|| "dept".equals(UtilJson.optString(addressConfig.getJSONObject("addressSetting"), "leafType"))) {
				isDeptAddress = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 是否显示向上按钮
		String upParentDeptHtml = "";
		// Unlike the department-map version, an empty deptId always gets the company link,
		// whatever rootDetpId holds.
		if (isShowUpParent) {
			if (CompanyCache.getModel(deptId) != null) {// 单位上面没有上级部门
				upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='-1'><font size='3'>"
						+ I18nRes.findValue("_bpm.portal", "单位") + "</font></a>";
			} else if (UtilString.isEmpty(deptId)) {
				upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='-1'><font size='3'>"
						+ I18nRes.findValue("_bpm.portal", "单位") + "</font></a>";
			} else {
				// 单位下没有上一级
				if (CompanyCache.getModel(deptId) != null) {
					upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='-1'><font size='3'>"
							+ I18nRes.findValue("_bpm.portal", "上级部门") + "</font></a>";
				} else if ("0".equals(deptId)) {
					upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='-1'><font size='3'>"
							+ I18nRes.findValue("_bpm.portal", "单位") + "</font></a>";
				} else {
					// Here the parent id is emitted even when it is "0", and no companyId
					// attribute is added.
					upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='"
							+ DepartmentCache.getModel(deptId).getParentDepartmentId() + "'><font size='3'>"
							+ I18nRes.findValue("_bpm.portal", "上级部门") + "</font></a>";
				}
			}
		}

		String deptOverflow = "min-height:120px;max-height:120px;overflow:auto;";
		// 全部部门
		if ("all".equals(userRange)) {
			// The full path replaces the generic label only in department mode, for a real
			// department id.
			String fullDeptName = I18nRes.findValue("_bpm.portal", "部门");
			if (CompanyCache.getModel(deptId) == null) {
				if (isDeptAddress && (!UtilString.isEmpty(deptId)) && (!"0".equals(deptId))) {
					fullDeptName = DepartmentCache.getModel(deptId).getPathNameOfCache();
				}
			}
			// 首个部门全路径名称
			html.append("<div class='mui-address-dept-div'><span class='fullDeptName'>" + escapeHtml(fullDeptName) + "</span>"
					+ upParentDeptHtml + "</div>");
			// 部门列表body
			html.append(
					"<div id='deptList' style='width:100%;" + deptOverflow + "' class=" + (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");
			// An empty map shows the "no department data" toast.
			if (vDeptListMap.size() == 0) {
				html.append(
						"<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'>");
				html.append("<div class='mui-toast-message' style='background-color: #FAFAFA;'>"
						+ I18nRes.findValue("_bpm.portal", "没有部门数据") + "</div>");
				html.append("</div>");
			} else {
				for (VDeptModel deptModel : vDeptListMap.keySet()) {
					html.append("<div class='mui-input-row mui-address-dept-row' value='" + deptModel.getId()
							+ "' isShowUser='" + vDeptListMap.get(deptModel) + "'>");
					if (isDeptAddress) {
						// The VDeptModel overload resolves the fields it supports and leaves
						// others as empty objects.
						String deptSourceVal = this.getDeptSourceValueJA(addressConfig, deptModel);
						deptSourceVal = escapeHtml(deptSourceVal.substring(1, deptSourceVal.length() - 1));
						if (choiceType.equals("multiple")) {
							html.append("<input type='checkbox' name='chooseDeptCheck' class='dept-left' value='"
									+ deptSourceVal + "'/>");
						} else {
							html.append("<input type='radio' name='chooseDeptRadio' class='dept-left' value='"
									+ deptSourceVal + "'/>");
						}
					}
					// A tap opens the virtual department in the dialog frame unless the type is
					// "address".
					String click = "";
					click = "onclick=\"document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.choosePerson('','"
							+ deptModel.getId() + "')\"";
					if ("address".equals(type)) {
						click = "";
					}
					html.append("<a " + click + " class='left30 mui-navigate-right mui-deparment-list-ellipsis' >");
					html.append(escapeHtml(deptModel.getName()) + "</a>");
					html.append("</div>");
				}
			}

			html.append("</div>");
		}

		// 所属部门
		else if ("ownerdept".equals(userRange)) { // userRange::（所属部门/全部部门）

			// In the ownerdept range the header also carries the scroll hint.
			String fullDeptName = I18nRes.findValue("_bpm.portal", "部门");
			if (isDeptAddress) {
				if ((!UtilString.isEmpty(deptId)) && (!"0".equals(deptId)))
					fullDeptName = DepartmentCache.getModel(deptId).getPathNameOfCache();
			}
			// 首个部门全路径名称
			html.append("<div class='mui-address-dept-div'>" + "<span class='fullDeptName'>" + escapeHtml(fullDeptName)
					+ "<span style='font-size:10px;color:#b1aeae;'>" + "("
					+ I18nRes.findValue("_bpm.portal", "滑动下方区域显示更多") + ")" + "</span></span>" + upParentDeptHtml
					+ "</div>");
			html.append(
					"<div id='deptList' style='width:100%;" + deptOverflow+ "' class=" + (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");

			// This branch also needs a non-null map.
			if (vDeptListMap.size() == 0) {
				html.append(
						"<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'>");
				html.append("<div class='mui-toast-message' style='background-color: #FAFAFA;'>"
						+ I18nRes.findValue("_bpm.portal", "没有部门数据") + "</div>");
				html.append("</div>");
			} else {
				for (VDeptModel deptModel : vDeptListMap.keySet()) {
					html.append("<div class='mui-input-row mui-address-dept-row' "
							+ "value='" + deptModel.getId() + "' isShowUser='"+ vDeptListMap.get(deptModel) + "'>");

					if (isDeptAddress) {
						String deptSourceVal = this.getDeptSourceValueJA(addressConfig, deptModel);
						deptSourceVal = escapeHtml(deptSourceVal.substring(1, deptSourceVal.length() - 1));
						if (choiceType.equals("multiple")) {
							html.append("<input type='checkbox' name='chooseDeptCheck' class='dept-left' value='"
									+ deptSourceVal + "'/>");
						} else {
							html.append("<input type='radio' name='chooseDeptRadio' class='dept-left' value='"
									+ deptSourceVal + "'/>");
						}
					}
					String click = "";
					click = "onclick=\"document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.choosePerson('','"
							+ deptModel.getId() + "')\"";
					if ("address".equals(type)) {
						click = "";
					}
					html.append("<a " + click + " class='left30 mui-navigate-right mui-deparment-list-ellipsis' >");
					html.append(escapeHtml(deptModel.getName()) + "</a>");
					html.append("</div>");
				}
			}

			html.append("</div>");
		}
	}

	private String getDeptSourceValueJA(JSONObject addressConfigJO, DepartmentModel deptModel) {
		// deptSourceField takes precedence whenever it is non-empty. Otherwise sourceField must be
		// present, because it is split without a null check.
		String deptSourceFieldConfig = addressConfigJO.getString("deptSourceField");
		String sourceFieldConfig = addressConfigJO.getString("sourceField");
		String[] deptSourceFields;
		if (!UtilString.isEmpty(deptSourceFieldConfig)) {
			deptSourceFields = deptSourceFieldConfig.split(",");
		} else {
			deptSourceFields = sourceFieldConfig.split(",");
		}

		// The array is the container for the per-field objects, one per configured name.
		JSONArray deptSourceValueJA = new JSONArray();
		JSONObject sourceValueJO;
		// Each configured field becomes its own one-key object, so the array keeps the configured
		// order and repeats duplicates. Names are not trimmed, so "DEPTID, DEPTNAME" yields "
		// DEPTNAME", which falls to default. Any unknown name still adds an empty {} entry.
		for (String sourceField : deptSourceFields) { // 多个字段
			sourceValueJO = new JSONObject();
			// 1、判断字段类型
			/** 部门字段 ***/
			// DEPTNO、DEPTNAME、DEPTID、FULLDEPTNAME、FULLDEPTID、DEPTZONE、EXT1、EXT2、EXT3、EXT4、EXT5、DEPTFULLPATHID、DEPTFULLPATHNAME、COMPANYNAME、COMPANYID、COMPANYNO
			switch (sourceField) {
			// The company name and number are read through the department cached under this id,
			// then through that department's company.
			case "COMPANYNAME":// 获取部门所属单位名称
				sourceValueJO.put("COMPANYNAME", CompanyCache
						.getModel(DepartmentCache.getModel(deptModel.getId()).getCompanyId()).getName());
				break;
			case "COMPANYID": // 获取部门所属单位ID
				sourceValueJO.put("COMPANYID", DepartmentCache.getModel(deptModel.getId()).getCompanyId());
				break;
			case "COMPANYNO":// 获取部门所属单位编号
				sourceValueJO.put("COMPANYNO", CompanyCache
						.getModel(DepartmentCache.getModel(deptModel.getId()).getCompanyId()).getNo());
				break;
			case "DEPTNAME": // 当前部门名称
				sourceValueJO.put("DEPTNAME", deptModel.getName());
				break;
			case "DEPTID":// 当前部门ID
				sourceValueJO.put("DEPTID", deptModel.getId());
				break;
			case "DEPTFULLPATHID": // 当前部门全路径ID
				sourceValueJO.put("DEPTFULLPATHID", deptModel.getPathIdOfCache());
				break;
			case "DEPTFULLPATHNAME":// 当前部门全路径名称
				sourceValueJO.put("DEPTFULLPATHNAME", deptModel.getPathNameOfCache());
				break;
			case "DEPTNO": // 当前部门编号
				sourceValueJO.put("DEPTNO", deptModel.getNo());
				break;
			case "FULLDEPTNAME":// 当前部门全路径名称
				sourceValueJO.put("FULLDEPTNAME", deptModel.getPathNameOfCache());
				break;
			case "FULLDEPTID": // 当前部门全路径ID
				sourceValueJO.put("FULLDEPTID", deptModel.getPathIdOfCache());
				break;
			case "DEPTZONE":
				sourceValueJO.put("DEPTZONE", deptModel.getZone());
				break;
			case "EXT1": // 获取附加字段EXT1
				sourceValueJO.put("EXT1", deptModel.getExt1());
				break;
			case "EXT2": // 获取附加字段EXT2
				sourceValueJO.put("EXT2", deptModel.getExt2());
				break;
			case "EXT3": // 获取附加字段EXT3
				sourceValueJO.put("EXT3", deptModel.getExt3());
				break;
			case "EXT4": // 获取附加字段EXT4
				sourceValueJO.put("EXT4", deptModel.getExt4());
				break;
			case "EXT5": // 获取附加字段EXT5
				sourceValueJO.put("EXT5", deptModel.getExt5());
				break;
			default:
				break;
			}
			// The object is added even when the switch set nothing, which keeps positions aligned
			// with the field list.
			deptSourceValueJA.add(sourceValueJO);
		}
		// The result always includes the surrounding brackets, which callers strip. An empty field
		// list can't occur, because split always returns at least one element.
		return deptSourceValueJA.toString();
	}

	/**
	 * Both quote characters are escaped, so the result is usable inside single- or double-quoted
	 * attributes. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null input returns
	 * null, which string concatenation then prints as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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
				break;
			}
		}
		return sb.toString();
	}
	

	
	/**
	 * 通过传入前端数据获取对应部门源字段值
	 * @param addressConfigJO
	 * @param json
	 */
	private String getDeptSourceValueJABySourceData(JSONObject addressConfigJO, JSONObject json) {
		// 先获取部门源字段，如果无部门源字段则获取系统级别源字段配置
		String deptSourceFieldConfig = addressConfigJO.getString("deptSourceField");
		String sourceFieldConfig = addressConfigJO.getString("sourceField");
		String[] deptSourceFields;
		// The department source field list wins whenever it is non-empty. Otherwise the general
		// source field list is used. Names are split on commas without trimming.
		if (!UtilString.isEmpty(deptSourceFieldConfig)) {
			deptSourceFields = deptSourceFieldConfig.split(",");
		} else {
			deptSourceFields = sourceFieldConfig.split(",");
		}
		JSONArray deptSourceValueJA = new JSONArray();
		// Values are copied by key from the front-end data. A key missing there is stored with a
		// null value.
		for (String sourceField : deptSourceFields) {
			// A fresh object for each configured name keeps one key per array entry.
			JSONObject sourceValueJO = new JSONObject();
			switch (sourceField) {
			case "COMPANYNAME":
				sourceValueJO.put("COMPANYNAME", json.getString("COMPANYNAME"));
				break;
			case "COMPANYID":
				sourceValueJO.put("COMPANYID", json.getString("COMPANYID"));
				break;
			case "COMPANYNO":
				sourceValueJO.put("COMPANYNO", json.getString("COMPANYNO"));
				break;
			case "DEPTNAME":
				sourceValueJO.put("DEPTNAME", json.getString("DEPTNAME"));
				break;
			case "DEPTID":
				sourceValueJO.put("DEPTID", json.getString("DEPTID"));
				break;
			case "DEPTFULLPATHID":
				sourceValueJO.put("DEPTFULLPATHID", json.getString("DEPTFULLPATHID"));
				break;
			case "DEPTFULLPATHNAME":
				sourceValueJO.put("DEPTFULLPATHNAME", json.getString("DEPTFULLPATHNAME"));
				break;
			case "DEPTNO":
				sourceValueJO.put("DEPTNO", json.getString("DEPTNO"));
				break;
			case "FULLDEPTNAME":
				sourceValueJO.put("FULLDEPTNAME", json.getString("FULLDEPTNAME"));
				break;
			case "FULLDEPTID":
				sourceValueJO.put("FULLDEPTID", json.getString("FULLDEPTID"));
				break;
			case "DEPTZONE":
				sourceValueJO.put("DEPTZONE", json.getString("DEPTZONE"));
				break;
			case "EXT1":
				sourceValueJO.put("EXT1", json.getString("EXT1"));
				break;
			case "EXT2":
				sourceValueJO.put("EXT2", json.getString("EXT2"));
				break;
			case "EXT3":
				sourceValueJO.put("EXT3", json.getString("EXT3"));
				break;
			case "EXT4":
				sourceValueJO.put("EXT4", json.getString("EXT4"));
				break;
			case "EXT5":
				sourceValueJO.put("EXT5", json.getString("EXT5"));
				break;
			}
			// One entry is added per configured field, in configured order, even when the name
			// matches no case. An unknown or space-padded name such as " DEPTID" yields an empty
			// object, so positions still line up with the field list.
			deptSourceValueJA.add(sourceValueJO);
		}
		// The caller strips the outer brackets from this text before placing it in a value
		// attribute.
		return deptSourceValueJA.toString();
	}

	private String getDeptSourceValueJA(JSONObject addressConfigJO, VDeptModel vDeptModel) {
		// Same precedence as the DepartmentModel version: deptSourceField wins when non-empty,
		// otherwise sourceField is split on commas.
		String deptSourceFieldConfig = addressConfigJO.getString("deptSourceField");
		String sourceFieldConfig = addressConfigJO.getString("sourceField");
		String[] deptSourceFields;
		if (!UtilString.isEmpty(deptSourceFieldConfig)) {
			deptSourceFields = deptSourceFieldConfig.split(",");
		} else {
			deptSourceFields = sourceFieldConfig.split(",");
		}
		// Entries follow the configured order, and repeated names repeat their entries.
		JSONArray deptSourceValueJA = new JSONArray();
		// Only the fields listed below are resolved for a department model. Any other name, such
		// as DEPTFULLPATHID, gives an empty object at its position.
		for (String sourceField : deptSourceFields) {
			JSONObject sourceValueJO = new JSONObject();
			switch (sourceField) {
			case "COMPANYNAME":
				// The company name and number are found by looking up the department by this
				// model's id and then its company.
				sourceValueJO.put("COMPANYNAME",
						CompanyCache.getModel(DepartmentCache.getModel(vDeptModel.getId()).getCompanyId()).getName());
				break;
			case "COMPANYID":
				sourceValueJO.put("COMPANYID", DepartmentCache.getModel(vDeptModel.getId()).getCompanyId());
				break;
			case "COMPANYNO":
				sourceValueJO.put("COMPANYNO",
						CompanyCache.getModel(DepartmentCache.getModel(vDeptModel.getId()).getCompanyId()).getNo());
				break;
			case "DEPTNAME":
				sourceValueJO.put("DEPTNAME", vDeptModel.getName());
				break;
			case "DEPTID":
				sourceValueJO.put("DEPTID", vDeptModel.getId());
				break;
			case "DEPTNO":
				sourceValueJO.put("DEPTNO", vDeptModel.getNo());
				break;
			case "EXT1":
				sourceValueJO.put("EXT1", vDeptModel.getExt1());
				break;
			case "EXT2":
				sourceValueJO.put("EXT2", vDeptModel.getExt2());
				break;
			case "EXT3":
				sourceValueJO.put("EXT3", vDeptModel.getExt3());
				break;
			case "EXT4":
				sourceValueJO.put("EXT4", vDeptModel.getExt4());
				break;
			case "EXT5":
				sourceValueJO.put("EXT5", vDeptModel.getExt5());
				break;
			}
			deptSourceValueJA.add(sourceValueJO);
		}
		// The text includes the outer brackets, which the callers remove.
		return deptSourceValueJA.toString();
	}
	
	/**
	 * Advanced地址簿--获取部门地址簿
	 *
	 */
	private String getDepartment(Map<String, Object> macroLibraries, int groupStyle, CompanyModel model,
			String address, String choiceType) {
		// The department page always builds its tree without an advanced model and with leaf type
		// "dept", so department nodes are the selectable items.
		macroLibraries.put("addressType", "dept");
		// The path to the user is built for the same group style as the tree, so the two agree.
		macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupStyle));
		macroLibraries.put("addressJson", getAddressJSON(model.getId(), groupStyle, null, "dept"));
		macroLibraries.put("groupstyle", getShowGroup(groupStyle));
		// targetAddress is the current selection, passed through unchanged.
		macroLibraries.put("targetAddress", address);
		macroLibraries.put("leafType", "dept");
		macroLibraries.put("companyList", diyCompanyHtml(model, groupStyle));
		setCompanyDisplay(macroLibraries);
		// Mobile devices get the mobile template and everything else gets the desktop one, so both
		// templates must read the same macro keys.
		boolean isMobile = super.getContext().getDeviceType().equals("mobile");
		if (isMobile) {
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.mobile.page.htm",
					macroLibraries);
		}
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.page.htm", macroLibraries);
	}
	
	private String getAdvancedMultipleAddress(Map<String, Object> macroLibraries, int groupStyle, CompanyModel model,
			String address, AdvancedAddressModel addressModel, String DIYCompanyId) {
		// Builds the advanced multiple-choice page. Unlike the single-choice page, it always
		// merges the desktop template, whatever the device type.
		macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupStyle));
		// A non-empty DIYCompanyId replaces the model's company as the tree root.
		macroLibraries.put("addressJson", getAddressJSON(
				UtilString.isEmpty(DIYCompanyId) ? model.getId() : DIYCompanyId, groupStyle, addressModel,
				addressModel.getLeafType()));
		// groupstyle tells the template which tab is active.
		macroLibraries.put("groupstyle", getShowGroup(groupStyle));
		macroLibraries.put("targetAddress", address);
		// A company list the caller has already put in the map, for example one built from
		// explicit ids, is kept. Only when it is absent is the default list built from the company
		// model.
		if (!macroLibraries.containsKey("companyList")) {
			macroLibraries.put("companyList", diyCompanyHtml(model, groupStyle));
		}
		setCompanyDisplay(macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.page.htm", macroLibraries);
	}

	/**
	 * Advanced地址簿--单选
	 * 
	 * @param macroLibraries
	 * @param groupStyle
	 * @param model
	 * @param address
	 */
	private String getAdvancedSingleAddress(Map<String, Object> macroLibraries, int groupStyle, CompanyModel model,
			String address, AdvancedAddressModel addressModel, String DIYCompanyId) {
		// userDepartmentIds follows the group style chosen from the model, so the current user's
		// path matches the tree built next.
		macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupStyle));
		macroLibraries.put("addressJson", getAddressJSON(
				UtilString.isEmpty(DIYCompanyId) ? model.getId() : DIYCompanyId, groupStyle, addressModel,
				addressModel.getLeafType()));
		macroLibraries.put("groupstyle", getShowGroup(groupStyle));
		// The current selection is passed through unchanged for the page to mark.
		macroLibraries.put("targetAddress", address);
		// Same rule as the multiple-choice page: a company list supplied by the caller takes
		// precedence over the default one.
		if (!macroLibraries.containsKey("companyList")) {
			macroLibraries.put("companyList", diyCompanyHtml(model, groupStyle));
		}
		setCompanyDisplay(macroLibraries);
		// Only this single-choice page and the department page switch to a mobile template.
		boolean isMobile = super.getContext().getDeviceType().equals("mobile");
		if (isMobile) {
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.mobile.page.htm",
					macroLibraries);
		}
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.addressbook.advanced.page.htm", macroLibraries);
	}

	private String getDiyRange(String rangeName, boolean isAddTeam) {
		boolean isMobile = super.getContext().getDeviceType().equals("mobile");
		String css = "";
		// On mobile each tab floats left at a fixed width so the tabs sit in one row.
		if (isMobile) {
			css = "style='float:left;width:110px;'";
		}
		// Tabs are appended in the fixed order organization, role, team for the default case.
		StringBuilder range = new StringBuilder();
		// Labels are looked up in the portal's resource bundle, using the localized key strings.
		String appId="_bpm.portal";
		String zz=I18nRes.findValue(appId,"组织");
		String js=I18nRes.findValue(appId,"角色");
		String td=I18nRes.findValue(appId,"群组");
		String jz=I18nRes.findValue(appId,"当前用户所在及兼任部门");
		String xn=I18nRes.findValue(appId,"当前用户所在虚拟部门");
		String bm=I18nRes.findValue(appId,"部门");
		// An empty range name shows organization, role and team, with organization active. Unknown
		// names return an empty string.
		if ("".equals(rangeName)) {
			// The value attribute is the group style: 0 organization, 1 role, 2 team, 3 own and
			// part-time departments, 4 virtual department.
			range.append("<div " + css + " class='groupStyle active' value='0'>"+zz+"</div>");
			range.append("<div " + css + " class='groupStyle' value='1'>"+js+"</div>");
			// With isAddTeam the team tab also carries an icon whose click calls openTeam() to add
			// a private team.
			if (isAddTeam) {
				range.append("<div id='teamModel'  " + css + " class='groupStyle' value='2'><span style='position:relative;left:6px;'>"+td+"" + "<span><img title='"+I18nRes.findValue("_bpm.portal", "添加一个私人群组")+"' width='12px' id='addTeamDlg' style='position:relative;left:9px;top:-2px' src=\"../apps/_bpm.platform/img/model/add.gif\" onclick='openTeam();return false;'></div>");
			} else {
				range.append("<div id='teamModel'  " + css + " class='groupStyle' value='2'>"+td+"</div>");
			}

		} else if ("department".equals(rangeName)) {
			// "department" gives a single active organization tab, while "role" and "team" give
			// tabs that are not marked active.
			range.append("<div  " + css + "  class='groupStyle active' value='0'>"+zz+"</div>");
		} else if ("role".equals(rangeName)) {
			range.append("<div  " + css + "  class='groupStyle' value='1'>"+js+"</div>");
		} else if ("team".equals(rangeName)) {
			if (isAddTeam) {
				range.append("\t<div id='teamModel' " + css + " class='groupStyle'  value='2'><span style='position:relative;left:6px;'>"+td+""
						+ "<span><img title='"+I18nRes.findValue("_bpm.portal", "添加一个私人群组")+"' width='12px' id='addTeamDlg' style='position:relative;left:9px;top:-2px' src=\"../apps/_bpm.platform/img/model/add.gif\" onclick='openTeam();return false;'></div>");
			} else {
				range.append("\t<div id='teamModel' " + css + " class='groupStyle'  value='2'>"+td+"</div>");
			}

		} else if ("ownerDept".equals(rangeName)) {
			// Style 3 and style 4 tabs use a smaller line height for their longer labels.
			range.append("<div " + css + " class='groupStyle' value='3' style='line-height:20px;'>"+jz+"</div>");
		} else if ("vDept".equals(rangeName)) {
			range.append("<div " + css + " class='groupStyle' value='4' style='line-height:20px;'>"+xn+"</div>");
		} else if ("all".equals(rangeName)) {
			// "all" shows a single active tab with value 0, labelled as department rather than
			// organization.
			range.append("<div " + css + " class='groupStyle active' value='0'>"+bm+"</div>");
		}
		return range.toString();
	}

	/**
	 * 生成所有单位HTML
	 */
	private String diyCompanyHtml(CompanyModel companyModel, int groupStyle) {
		// The builder holds option elements only. The caller places them inside its select
		// element.
		StringBuilder companyList = new StringBuilder("");
		// Group style 4 gets only a placeholder option with an empty value and no company entries.
		if (groupStyle == 4) {
			companyList.append(
					"<option value=''>" + I18nRes.findValue("_bpm.portal", "请选择") + "</option>");
		} else {
			// With a null company list, only the empty string is returned.
			List<CompanyModel> h = CompanyCache.getList();
			if (h != null) {
				// The given company, when valid, becomes the first and default option, with its
				// name translated for the current user. Otherwise the first option is a
				// placeholder with value 0.
				if (companyModel != null && companyModel.isValid()) {
					// The given company's name is looked up through I18nRes in the current user's
					// language, using the name as the key.
					companyList.append("<option value=" + companyModel.getId() + ">"
							+ I18nRes.findValue("_bpm.portal", _me.getLanguage(), companyModel.getName())
							+ "</option>");
				} else {
					companyList.append(
							"<option value=0>" + I18nRes.findValue("_bpm.portal", "请选择") + "</option>");
				}
				for (CompanyModel model : h) {
					// The given company is skipped here because it was already emitted first,
					// which keeps it from appearing twice.
					if (companyModel != null && companyModel.getId().equals(model.getId())) {
						continue;
					}
					// Other companies are listed only if valid and the current user has company
					// security on them. Their names are not translated.
					if (model.isValid() && SecurityUtil.hasCompanySec(_me, model.getId())) {
						companyList.append("<option value=" + model.getId() + " >" + model.getName()
								+ "</option>");
					}
				}
			}
		}
		return companyList.toString();
	}

	private String diyCompanyHtml(String companyIds) {
		StringBuilder companyList = new StringBuilder("");
		String[] ids = companyIds.split(",");
		// A string made only of commas, such as ",", splits into an empty array. An empty string
		// gives one empty id.
		if (ids.length != 0) {
			for (String id : ids) {
				// A real company id is tried first. An id that is not a company, or lacks
				// security, is then tried as a virtual unit.
				CompanyModel model = CompanyCache.getModel(id);
				if (model != null && SecurityUtil.hasCompanySec(_me, model.getId())) {
					companyList.append(
							"<option value=" + model.getId() + " >" + model.getName() + "</option>");
				} else {
					// 特殊处理虚拟单位
					VUnitModel vModel = VCompanyCache.getModel(id);
					if ((vModel != null && SecurityUtil.hasVCompanySec(_me, vModel.getId()))) {
						// Inactive virtual units are left out even when the user has rights on
						// them.
						if (vModel.isActive()) {
							companyList.append("<option value=" + vModel.getId() + " >" + vModel.getName()
									+ "（" + I18nRes.findValue("_bpm.portal", "虚拟单位") + "）"
									+ "</option>");
						}
					}
				}
			}
		}

		// If no id produced an option, a single placeholder with value 0 is returned, so the
		// select list is never empty.
		if (UtilString.isEmpty(companyList.toString())) {
			companyList.append(
					"<option value=0>" + I18nRes.findValue("_bpm.portal", "请选择") + "</option>");
		}
		return companyList.toString();
	}

	/**
	 * 获取需要显示的group项目
	 * 
	 * @param groupStyle
	 */
	private int getShowGroup(int groupStyle) {
		// Returns the style unchanged, so callers get the same number they pass in.
		return groupStyle;
	}

	/***
	 * 获取JSON地址簿配置
	 * 
	 * @param companyId
	 * @param groupStyle
	 * @param address
	 */
	public String getAdvaneceAddressJSON(String companyId, int groupStyle, String address) {
		// "filter" and "addressSetting" are both read without a presence check, so the config must
		// contain them.
		JSONObject config = JSONArray.parseObject(address);
		JSONObject filter = config.getJSONObject("filter");
		JSONObject addressSetting = filter.getJSONObject("addressSetting");
		String choiceType = UtilJson.optString(addressSetting, "choiceType");
		boolean isDisplayOtherMap = addressSetting.getBooleanValue("isDisplayOtherMap");
		boolean isDisplayMap = addressSetting.getBooleanValue("isDisplayMap");
		String leafType = UtilJson.optString(addressSetting, "leafType");
		// The model is filled from addressSetting in the same way as in addressPage.
		AdvancedAddressModel model = new AdvancedAddressModel();
		model.setChoiceType(choiceType);
		model.setDelimiter(UtilJson.optString(addressSetting, "delimiter"));
		model.setRange(UtilJson.optString(addressSetting, "range"));
		model.setFilterClass(UtilJson.optString(addressSetting, "filterClass"));
		model.setLayerFrom(UtilJson.optString(addressSetting, "layerFrom"));
		model.setLayerTo(UtilJson.optString(addressSetting, "layerTo"));
		model.setDisplayMap(isDisplayMap);
		model.setDisplayOtherMap(isDisplayOtherMap);
		model.setRootDetpId(UtilJson.optString(addressSetting, "rootDetpId"));
		model.setHideSubDeptAsCompany(addressSetting.getBooleanValue("hideSubDeptAsCompany"));
		model.setRootHide(addressSetting.getBooleanValue("rootHide"));
		// The request parameter follows the same precedence rule as in addressPage:
		// deptSourceField when set, otherwise sourceField.
		String deptSourceField = UtilJson.optString(filter, "deptSourceField");
		String sourceField = UtilJson.optString(filter, "sourceField");
		// 设置源字段，主要用于获取特定字段下的数据，如果有部门源字段，一律优先于非部门源字段，如果无部门源字段，则部门源字段=源字段
		DispatcherRequest.getContext().getExchange().getParameters().put("sourceField", UtilString.isEmpty(deptSourceField) ? sourceField : deptSourceField);
		// The model keeps the plain sourceField even when the request parameter was set to
		// deptSourceField.
		model.setSourceField(sourceField);
		model.setTargetField(filter.getString("targetField"));
		if (filter.containsKey("processInstId")) {
			model.setInstanceId(filter.getString("processInstId"));
		}
		if (filter.containsKey("taskInstId")) {
			model.setTaskId(filter.getString("taskInstId"));
		}
		// Only a leafType of "user" is passed through. Every other value, including empty, becomes
		// "".
		return getAddressJSON(companyId, groupStyle, model, "user".equals(leafType) ? "user" : "");
	}
	
	public String getVDeptAddressJson(VUnitModel vUnit, AdvancedAddressModel addressModel, String addressType) {
		// Builds the first level of a virtual unit's tree. getAddressJSON calls it for group style
		// 0 when the company id is a virtual unit. Each node carries both display keys and
		// department source-field keys, so a picked node returns its values without another
		// request.
		List<Map<String, Object>> tree = new ArrayList<Map<String, Object>>();
		// Only first-layer departments of the virtual unit are listed. Deeper nodes are not
		// included here.
		List<VDeptModel> list = VDeptCache.getDepartmentListOfLayer(1, vUnit.getId());
		if (list != null && list.size() > 0) {
			for (VDeptModel vDept : list) {
				Map<String, Object> vDparment = new HashMap<String, Object>();
				// The prefix marks the node as a virtual department. param1 carries the bare id
				// for requests.
				vDparment.put("id", "AWS_NODE_VD_ID_" + vDept.getId());
				vDparment.put("name", vDept.getName());
				vDparment.put("open", false);
				vDparment.put("type", "VD");
				// param1保存部门ID
				vDparment.put("param1", String.valueOf(vDept.getId()));
				// 设置请求类型
				vDparment.put("requestType", "VD");
				/** 设置部门源字段 **/
				vDparment.put("COMPANYNAME", vUnit.getName());
				vDparment.put("COMPANYID", vUnit.getId());
				// The company number is filled with the unit id.
				vDparment.put("COMPANYNO", vUnit.getId());
				// DEPTNAME, DEPTID and DEPTNO come from the virtual department itself.
				vDparment.put("DEPTNAME", vDept.getName());
				vDparment.put("DEPTID", vDept.getId());
				vDparment.put("DEPTNO", vDept.getNo());
				vDparment.put("EXT1", vDept.getExt1());
				vDparment.put("EXT2", vDept.getExt2());
				vDparment.put("EXT3", vDept.getExt3());
				vDparment.put("EXT4", vDept.getExt4());
				vDparment.put("EXT5", vDept.getExt5());
				// Full name and full id use the virtual department's own path, not the cached path
				// of a real department.
				vDparment.put("FULLDEPTNAME", vDept.getPathName());
				vDparment.put("FULLDEPTID", vDept.getPathId());
				vDparment.put("iconCls", "department");
				tree.add(vDparment);
			}
		} else {
			// With no departments, a single open placeholder node with a fixed root id is returned
			// instead of an empty array.
			Map<String, Object> vDparment = new HashMap<String, Object>();
			vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
			vDparment.put("name", I18nRes.findValue("_bpm.portal", "暂无数据"));
			vDparment.put("open", true);
			vDparment.put("id", "AWS_NODE_VD_ID_ROOT");
			tree.add(vDparment);
		}
		// The tree is serialized with fastjson and returned as JSON array text.
		return JSONArray.parseArray(JSON.toJSONString(tree)).toString();
	}
	

	/**
	 * 获取组织架构图JSON<BR>
	 * 含筛选器接口
	 */
	public String getAddressJSON(String companyId, int groupStyle, AdvancedAddressModel addressModel, String addressType) {
		// For groupStyle 0, a company found in VCompanyCache takes the virtual-unit tree, and none
		// of the logic below runs.
		VUnitModel vModel = VCompanyCache.getModel(companyId);
		if (groupStyle == 0 && vModel != null)
			return getVDeptAddressJson(vModel, addressModel, addressType);
		// treeMapList collects root nodes as maps. Parents are added before their children, and
		// the list is serialised at the end.
		List<Map<String, Object>> treeMapList = new ArrayList();
		List<DepartmentModel> rootDepartmentList = null;
		// When the portal property userRange is "ownerdept" and users are being picked, the
		// department tree is limited to the caller's own department.
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		// ownerDeptId is the caller's main department, used by the owner-department mode.
		String ownerDeptId = getContext().getDepartmentModel().getId();
		// deptIdForHideSubDept is set only when a single root is hidden. Its users are appended
		// last.
		String deptIdForHideSubDept = null;
		if (addressModel != null && groupStyle == 0) {
			AddressUIUtil util = AddressUIUtil.getInstance();
			// AddressUIUtil decides the configured roots from the model, the company and the
			// caller's context.
			rootDepartmentList = util.getRootDepartmentList(addressModel, companyId, getContext());
			// Unit departments are dropped before the single-root check below, so a root that is
			// itself a unit never counts.
			if (addressModel.isHideSubDeptAsCompany()) {
				List<Integer> indexList = new ArrayList<Integer>();
				if (addressModel.isHideSubDeptAsCompany()) {
					// Removing by index shifts later items left. size-- and i-- make the loop test
					// the item that moved into slot i. Example: [A(unit), B] removes A, so size
					// becomes 1 and i becomes -1, and the next pass checks B at index 0.
					for (int i = 0, size = rootDepartmentList.size(); i < size; i++) {
						if (rootDepartmentList.get(i).isUnit()) {
							rootDepartmentList.remove(i);
							size--;
							i--;
						}
					}
				}
			}

			// A single hidden root is replaced by its sub-departments. Its id is kept so that its
			// own users are appended at the end of the tree.
			if (rootDepartmentList.size() == 1 && addressModel.isRootHide()) {
				deptIdForHideSubDept = rootDepartmentList.get(0).getId();
				rootDepartmentList = DepartmentCache.getSubDepartments(deptIdForHideSubDept);
				if (addressModel.isHideSubDeptAsCompany()) {
					for (int i = 0, size = rootDepartmentList.size(); i < size; i++) {
						if (rootDepartmentList.get(i).isUnit()) {
							rootDepartmentList.remove(i);
							size--;
							i--;
						}
					}
				}
			}
			AddressUIFilterInterface addressUIFlexFilterInterface;
			// A null root list skips the whole block, including the part-time roots.
			if (rootDepartmentList != null) {

				// In owner-department mode the configured roots are replaced. Only the caller's
				// own valid department from the company list is emitted, and it is opened.
				if ("ownerdept".equals(userRange) && "user".equals(addressType)) {
					rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
					if (rootDepartmentList != null) {
						for (DepartmentModel rootModel : rootDepartmentList) {
							if (!rootModel.isValid())
								continue;
							if (rootModel.getId().equals(ownerDeptId)) {
								// In owner-department mode the node is built with true as the last
								// argument, unlike the configured roots below, which get false.
								treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
							}

						}
					}
				} else {
					// If the filter class named in addressModel cannot be instantiated, an error
					// response string is returned instead of a tree array.
					try {
						addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(addressModel.getFilterClass());
					} catch (Exception e) {
						ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
						return responseObject.toString();
					}
					for (DepartmentModel rootModel : rootDepartmentList) {
						if (!rootModel.isValid())
							continue;
						// When a filter instance exists, it can veto each valid root department.
						if (addressUIFlexFilterInterface != null) {
							if (!addressUIFlexFilterInterface.addressUIFlexDepartmentFilter(super.getContext(), rootModel, addressModel))
								continue;
						}

						if (addressUIFlexFilterInterface == null && addressModel.getFilterClass().trim().length() > 0) {
						}

						// Roots that are invalid or vetoed by the filter are left out. The rest
						// keep the order AddressUIUtil returned.
						treeMapList.add(getNodeObjectOfDept("root", rootModel, false));
					}

					// Departments from the caller's part-time mappings are added as extra roots.
					// They are added only when they are valid, belong to a company other than the
					// caller's own, are not in the requested company (already shown), and the
					// caller holds security rights on that company.
					if (addressModel.isDisplayOtherMap()) {
						List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());

						if (map != null) {
							for (UserMapModel userMapModel : map) {
								String ownCompanyId = getContext().getCompanyModel().getId();
								DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
								if (departmentModel.isValid()) {
									if (!departmentModel.getCompanyId().equals(ownCompanyId)) {
										if (departmentModel.getCompanyId().equals(companyId))
											continue;
										if (!SecurityUtil.hasCompanySec(_me, departmentModel.getCompanyId()))
											continue;
										treeMapList.add(getNodeObjectOfDept("root", departmentModel, true));
									}
								}
							}
						}
					}

				}
			}

		}

		// With no address model, only valid top-level departments (parent id "0") are listed. In
		// owner-department mode, only the caller's department is listed.
		if (groupStyle == 0 && addressModel == null) {
			// Without an advanced model, the company's whole department list is scanned and
			// filtered here.
			rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
			if (rootDepartmentList != null) {
				for (DepartmentModel rootModel : rootDepartmentList) {
					if ("ownerdept".equals(userRange) && "user".equals(addressType)) {
						if (rootModel != null && rootModel.getId().equals(ownerDeptId) && rootModel.isValid())
							treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
					} else {
						if (rootModel != null && rootModel.getParentDepartmentId().equals("0") && rootModel.isValid()) {
							treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
						}
					}
				}
			}
		} else if (groupStyle == 1) {
			// Each role category becomes an unchecked group node with its roles after it.
			String[] groupNames = RoleCache.getCategoryNames();
			int size = groupNames.length;
			// rootCompanyId is the caller's company, and the security test below checks the same
			// company for every role.
			String rootCompanyId = _me.getCompanyModel().getId();
			for (int i = 0; i < size; i++) {
				// hasRole becomes true once any role of the category is accepted, and then the
				// category node is emitted.
				boolean hasRole = false;
				String groupName = groupNames[i];
				Map<String, Object> roleGroupJson = new HashMap<String, Object>();
				// Group node ids use the category's index, so the ids change if the order of
				// category names changes.
				roleGroupJson.put("id", "AWS_NODE_RG_ID_" + i);
				roleGroupJson.put("name", groupName);
				roleGroupJson.put("param1", groupName);
				roleGroupJson.put("requestType", "RoleGroup");
				roleGroupJson.put("iconCls", "roleGroup");
				roleGroupJson.put("type", "RoleGroup");
				roleGroupJson.put("open", false);
				roleGroupJson.put("nocheck", true);

				// The roles of each category are read from the cache. Every accepted role becomes
				// a child of the category node, with the category id as parent.
				List<RoleModel> roleList = RoleCache.getCache().getListOfGroup(groupName);
				List<Map<String, Object>> tempMapList = new ArrayList<Map<String, Object>>();
				for (RoleModel roleModel : roleList) {
					boolean hasUser = false;
					List<CompanyModel> companyModelList = CompanyCache.getList();
					for (CompanyModel companyModel : companyModelList) {
						if (companyModel.isValid()) {
							// hasUser becomes true only for a valid company whose id equals the
							// caller's company id and on which SecurityUtil grants the caller
							// rights. The result does not vary by roleModel.
							if (companyModel.getId().equals(_me.getCompanyModel().getId()) || (SecurityUtil.hasCompanySec(_me, companyModel.getId()))) {
								if (SecurityUtil.hasCompanySec(_me, companyModel.getId()) && (companyModel.getId().equals(rootCompanyId))) {
									hasUser = true;
									break;
								}
							}
						}

					}

					if (hasUser) {
						hasRole = true;
						// Role nodes carry companyId as param2, so a later "Role" expand knows
						// which company to scan.
						tempMapList.add(getNodeObjectOfRole("AWS_NODE_RG_ID_" + i, roleModel, "AWS_NODE_RG_ID_" + i, companyId));
					}
				}

				// A role group is emitted only if at least one of its roles was accepted. The
				// group node is added before its roles so the flat list keeps the parent ahead of
				// its children.
				if (hasRole) {
					treeMapList.add(roleGroupJson);
					treeMapList.addAll(tempMapList);
				}
			}
		} else if (groupStyle == 2) {
			// Team roots only open the public or private list. The teams themselves come with the
			// next expand request.
			List<TeamModel> publicTeamList = TeamCache.getListOfPublic(_me.getUID());
			// The public-team root is hidden when the address model's root id is "private", and
			// also when there are no public teams.
			if (addressModel == null || !addressModel.getRootDetpId().equals("private")) {
				if (publicTeamList.size() > 0) {
					Map<String, Object> publicRoot = new HashMap<String, Object>();
					publicRoot.put("id", "AWS_NODE_OT_ID_public");
					publicRoot.put("name", I18nRes.findValue("_bpm.portal", "公共群组"));
					publicRoot.put("param1", "public");
					publicRoot.put("requestType", "Team");
					publicRoot.put("iconCls", "roleGroup");
					publicRoot.put("type", "TeamRoot");
					publicRoot.put("open", false);
					publicRoot.put("nocheck", true);
					treeMapList.add(publicRoot);
				}
			}
			List<TeamModel> privateTeamList = TeamCache.getListOfPrivate(_me.getUID());
			// Without an address model the private root is always shown. With one, it is shown
			// only when private teams exist.
			if (addressModel == null || privateTeamList.size() > 0) {
				Map<String, Object> privateRoot = new HashMap<String, Object>();
				privateRoot.put("id", "AWS_NODE_OT_ID_private");
				privateRoot.put("name", I18nRes.findValue("_bpm.portal", "私有群组"));
				privateRoot.put("param1", "private");
				privateRoot.put("requestType", "Team");
				privateRoot.put("iconCls", "roleGroup");
				privateRoot.put("type", "TeamRoot");
				privateRoot.put("open", false);
				privateRoot.put("nocheck", true);
				treeMapList.add(privateRoot);
			}

			// If neither team root was added, a single open "no data" node is returned.
			if (treeMapList.size() == 0) {
				Map<String, Object> noTeam = new HashMap<String, Object>();
				noTeam.put("iconCls", "roleGroup");
				noTeam.put("name", I18nRes.findValue("_bpm.portal", "暂无数据"));
				noTeam.put("open", true);
				noTeam.put("id", "AWS_NODE_TEAM_ID_ROOT");
				treeMapList.add(noTeam);
			}
		} else if (groupStyle == 3) {

			DepartmentModel model = getContext().getDepartmentModel();

			// companyModel is the caller's main company. Its name and number are written into
			// every style-3 node built in this branch, including the part-time ones.
			CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
			// The caller's main department is shown only when it belongs to the requested company.
			if (model.getCompanyId().equals(companyId)) {
				if (model.isValid()) {
					Map<String, Object> departmentJson = new HashMap<String, Object>();
					departmentJson.put("id", "AWS_NODE_OD_ID_" + model.getId());
					departmentJson.put("iconCls", "department");
					departmentJson.put("open", false);
					departmentJson.put("COMPANYNAME", companyModel.getName());
					departmentJson.put("COMPANYID", model.getCompanyId());
					departmentJson.put("COMPANYNO", companyModel.getNo());
					departmentJson.put("FULLDEPTNAME", model.getPathNameOfCache());
					departmentJson.put("FULLDEPTID", model.getPathIdOfCache());
					departmentJson.put("DEPTNAME", model.getName());
					departmentJson.put("DEPTID", model.getId());
					departmentJson.put("DEPTFULLPATHID", model.getPathIdOfCache());
					departmentJson.put("DEPTFULLPATHNAME", model.getPathNameOfCache());
					departmentJson.put("DEPTNO", model.getNo());
					departmentJson.put("DEPTZONE", model.getZone());
					departmentJson.put("EXT1", model.getExt1());
					departmentJson.put("EXT2", model.getExt2());
					departmentJson.put("EXT3", model.getExt3());
					departmentJson.put("EXT4", model.getExt4());
					departmentJson.put("EXT5", model.getExt5());
					departmentJson.put("name", model.getName());
					departmentJson.put("type", "Department");
					departmentJson.put("requestType", "Department");
					departmentJson.put("param1", String.valueOf(model.getId()));
					// getCustomCallBack can add or replace keys on the node, and it runs last so
					// its values win.
					departmentJson.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
					treeMapList.add(departmentJson);
				}
			}
			// 调用兼职数据
			List<UserMapModel> userMap = UserMapCache.getMapListOfUser(getContext().getUID());
			// Part-time departments in the requested company get the prefix
			// "AWS_NODE_OD_ID_USERMAP_". This keeps their ids distinct from the main-department
			// node when both refer to the same department.
			for (UserMapModel mapModel : userMap) {
				// Every mapped department must resolve, because its company id is read without a
				// null check.
				DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
				Map<String, Object> departmentJson = new HashMap<String, Object>();
				if (departmentModel.getCompanyId().equals(companyId)) {
					if (departmentModel.isValid()) {

						departmentJson.put("id", "AWS_NODE_OD_ID_USERMAP_" + departmentModel.getId());
						departmentJson.put("iconCls", "department");
						departmentJson.put("open", false);
						departmentJson.put("COMPANYNAME", companyModel.getName());
						departmentJson.put("COMPANYID", departmentModel.getCompanyId());
						departmentJson.put("COMPANYNO", companyModel.getNo());
						departmentJson.put("FULLDEPTNAME", departmentModel.getPathNameOfCache());
						departmentJson.put("FULLDEPTID", departmentModel.getPathIdOfCache());
						departmentJson.put("DEPTNAME", departmentModel.getName());
						departmentJson.put("DEPTID", departmentModel.getId());
						departmentJson.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
						departmentJson.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
						departmentJson.put("DEPTNO", departmentModel.getNo());
						departmentJson.put("DEPTZONE", departmentModel.getZone());
						departmentJson.put("EXT1", departmentModel.getExt1());
						departmentJson.put("EXT2", departmentModel.getExt2());
						departmentJson.put("EXT3", departmentModel.getExt3());
						departmentJson.put("EXT4", departmentModel.getExt4());
						departmentJson.put("EXT5", departmentModel.getExt5());
						departmentJson.put("name", departmentModel.getName());
						departmentJson.put("type", "Department");
						departmentJson.put("requestType", "Department");
						departmentJson.put("param1", String.valueOf(departmentModel.getId()));
						departmentJson.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
						treeMapList.add(departmentJson);
					}
				}

			}

			List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());
			if (map != null) {
				// This pass covers part-time departments in companies other than the caller's
				// where the caller lacks company security rights. Each one is added through
				// getNodeObjectOfDept as a root node.
				for (UserMapModel userMapModel : map) {
					// 当前登录用户的主部门公司Id
					String ownCompanyId = getContext().getCompanyModel().getId();
					DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
					Map<String, Object> departmentJson = new HashMap<String, Object>();

					if (!departmentModel.getCompanyId().equals(ownCompanyId)) {
						if (!SecurityUtil.hasCompanySec(_me, departmentModel.getCompanyId())) {

							if (departmentModel.isValid()) {
								departmentJson.put("id", "AWS_NODE_OD_ID_" + departmentModel.getId());
								departmentJson.put("iconCls", "department");
								departmentJson.put("open", false);
								departmentJson.put("COMPANYNAME", companyModel.getName());
								departmentJson.put("COMPANYID", departmentModel.getCompanyId());
								departmentJson.put("COMPANYNO", companyModel.getNo());
								departmentJson.put("FULLDEPTNAME", departmentModel.getPathNameOfCache());
								departmentJson.put("FULLDEPTID", departmentModel.getPathIdOfCache());
								departmentJson.put("DEPTNAME", departmentModel.getName());
								departmentJson.put("DEPTID", departmentModel.getId());
								departmentJson.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
								departmentJson.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
								departmentJson.put("DEPTNO", departmentModel.getNo());
								departmentJson.put("DEPTZONE", departmentModel.getZone());
								departmentJson.put("EXT1", departmentModel.getExt1());
								departmentJson.put("EXT2", departmentModel.getExt2());
								departmentJson.put("EXT3", departmentModel.getExt3());
								departmentJson.put("EXT4", departmentModel.getExt4());
								departmentJson.put("EXT5", departmentModel.getExt5());
								departmentJson.put("name", departmentModel.getName());
								departmentJson.put("type", "Department");

								departmentJson.put("requestType", "NoOpenDept");
								departmentJson.put("FULLDEPTNAME", model.getPathNameOfCache());
								departmentJson.put("FULLDEPTID", model.getPathIdOfCache());
								departmentJson.put("param1", String.valueOf(departmentModel.getId()));
								departmentJson.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
								treeMapList.add(getNodeObjectOfDept("root", departmentModel, true));
							}
						}

					}

				}
			}
		} else if (groupStyle == 4) {
			// Virtual departments are skipped only when their unit is found and inactive. A
			// department whose unit is missing from VCompanyCache is still listed.
			List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(getContext().getUID());
			if (vDMap != null && vDMap.size() > 0) {
				for (VDeptModel model : vDMap) {
					VUnitModel vUnit = VCompanyCache.getModel(model.getUnitId());
					if (vUnit != null)
						if (!vUnit.isActive())
							continue;
					Map<String, Object> vDparment = new HashMap<String, Object>();
					vDparment.put("id", "AWS_NODE_VD_ID_" + model.getId());
					vDparment.put("name", model.getName());
					vDparment.put("open", false);
					vDparment.put("type", "VD");
					vDparment.put("param1", String.valueOf(model.getId()));
					vDparment.put("requestType", "VD");

					// For virtual departments the company keys hold the department's own name and
					// id.
					vDparment.put("COMPANYNAME", model.getName());
					vDparment.put("COMPANYID", model.getId());
					vDparment.put("COMPANYNO", model.getId());

					vDparment.put("DEPTNAME", model.getName());
					vDparment.put("DEPTID", model.getId());
					vDparment.put("DEPTNO", model.getNo());
					vDparment.put("EXT1", model.getExt1());
					vDparment.put("EXT2", model.getExt2());
					vDparment.put("EXT3", model.getExt3());
					vDparment.put("EXT4", model.getExt4());
					vDparment.put("EXT5", model.getExt5());
					vDparment.put("FULLDEPTNAME", model.getPathName());
					vDparment.put("FULLDEPTID", model.getPathId());
					vDparment.put("iconCls", "department");
					treeMapList.add(vDparment);
				}
			} else {
				// The placeholder uses the fixed root id, so the client can recognise an empty
				// list.
				Map<String, Object> vDparment = new HashMap<String, Object>();
				vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
				vDparment.put("name", I18nRes.findValue("_bpm.portal", "暂无数据"));
				vDparment.put("open", true);
				vDparment.put("id", "AWS_NODE_VD_ID_ROOT");
				treeMapList.add(vDparment);
			}

		}

		// An empty result is never returned. A lone open placeholder node stands in so the client
		// always gets at least one element.
		if (treeMapList.size() == 0) {
			Map<String, Object> dept = new HashMap<String, Object>();
			dept.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
			dept.put("name", I18nRes.findValue("_bpm.portal", "暂无数据"));
			dept.put("open", true);
			dept.put("id", "AWS_NODE_VD_ID_ROOT");
			treeMapList.add(dept);
		}

		// The hidden root's users are appended after all other nodes.
		if (deptIdForHideSubDept != null) {
			StringBuilder jsonStr = new StringBuilder();
			AddressUIUtil util = AddressUIUtil.getInstance();
			AdvancedAdrressUtil advancedAddressUtil = new AdvancedAdrressUtil();
			advancedAddressUtil.getPeoplelistUser(getContext(), jsonStr, deptIdForHideSubDept, util, addressModel, null);
			// getPeoplelistUser writes comma-terminated JSON objects. The last character is
			// dropped and the text is wrapped in brackets. Example: {"id":"u1"}, becomes
			// [{"id":"u1"}]. A length of 2 or less is treated as no users.
			if (jsonStr.length() > 2) {
				jsonStr.deleteCharAt(jsonStr.length() - 1);
				JSONArray ja = JSONArray.parseArray("[" + jsonStr.toString() + "]");
				List jaList = JSON.parseArray(ja.toJSONString(), Map.class);
				treeMapList.addAll(jaList);
			}
		}

		// Serialising and reparsing with fastjson turns the list of maps into a JSON array string.
		return JSONArray.parseArray(JSON.toJSONString(treeMapList)).toString();
	}

	/**
	 * groupStyle 0 lists departments, 1 role categories, 2 teams, 3 the user's own and mapped
	 * departments, 4 first-layer virtual departments. Any other value yields "[]".
	 */
	public String getAddressList(String companyId,int groupStyle,AdvancedAddressModel am)
	{
		// winId is read from the application context when one exists, and stays empty otherwise.
		String winId = "";
		if(DispatcherRequest.getContext() != null && DispatcherRequest.getContext().getAppContext() != null)
			winId = DispatcherRequest.getContext().getAppContext().getId();
		// tree holds the nodes as maps until the final serialisation.
		List<Map<String,Object>> tree =  new ArrayList<Map<String,Object>>();
		if(am != null && groupStyle == 0){
			AddressUIUtil util = AddressUIUtil.getInstance();
			List<DepartmentModel> rootDepartmentList = util.getRootDepartmentList(am, companyId, getContext());
			if(rootDepartmentList != null)
			{
				String ownerDepartmentRootId = "0";
				AddressUIFilterInterface addressUIFlexFilterInterface = null;
				// If the configured filter class cannot be created, an error response is returned
				// instead of a tree.
				try {
					addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(am.getFilterClass());
				} catch (Exception e) {
					ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
					return responseObject.toString();
				}
				// Roots keep the order AddressUIUtil returned, minus those the filter rejects.
				for(DepartmentModel rootModel:rootDepartmentList)
				{
					if(addressUIFlexFilterInterface != null){
						if(!addressUIFlexFilterInterface.addressUIFlexDepartmentFilter(super.getContext(), rootModel,am)){
							continue;
						}
					}
					if(addressUIFlexFilterInterface == null)
					{
						if(am.getFilterClass().trim().length()>0){
							System.err.println("");
						}
					}
					// Only a root whose id is "0" is built with false as the last argument. Every
					// other root gets true.
					if(rootModel.getId().equals(ownerDepartmentRootId))
					{
						tree.add(getNodeObjectOfDept("root",rootModel,false));
					}
					else 
					{
						tree.add(getNodeObjectOfDept("root",rootModel,true));
					}
				}
				// A mapped department is added only if it is in another company and hasCompanySec
				// returns false for that company.
				if(am.isDisplayOtherMap()){
					List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());
					if(map != null)
						for(UserMapModel userMapModel : map)
						{
							String ownCompanyId = getContext().getCompanyModel().getId();
							DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
							if(departmentModel.getCompanyId().equals(ownCompanyId))
							{
								continue;
							}
							if(SecurityUtil.hasCompanySec(_me, departmentModel.getCompanyId()))
							{
								continue;
							}
							tree.add(getNodeObjectOfDept("root",departmentModel,true));
						}
				}
			}
		}
		// The else-if chain hangs off this test, so styles 1 to 4 run whether or not am is set.
		// Style 0 with am set was handled above.
		if(groupStyle == 0 && am == null){
			// Without an advanced model every department of the company is scanned.
			List<DepartmentModel> rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
			if(rootDepartmentList != null)
			{
				for(DepartmentModel rootModel:rootDepartmentList)
				{
					// Only valid departments whose parent is "0" count as top-level here.
					if(rootModel != null && rootModel.getParentDepartmentId().equals("0") && rootModel.isValid())
					{
						tree.add(getNodeObjectOfDept("root",rootModel,true));
					}
				}
			}
		}else if(groupStyle == 1){
			// Category nodes are identified by their index, e.g. "AWS_NODE_RG_ID_2" for the third
			// name. getUserTreeFulId builds the same ids, so getCategoryNames must return a stable
			// order.
			String[] groupNames = RoleCache.getCategoryNames();
			for(int i = 0;i<groupNames.length;i++){
				String groupName = groupNames[i];
				Map<String,Object> roleGroupJson = new HashMap<String,Object>();
				roleGroupJson.put("id", "AWS_NODE_RG_ID_" + i);
				roleGroupJson.put("name", groupName);
				roleGroupJson.put("param1", groupName);
				roleGroupJson.put("requestType", "RoleGroup");
				roleGroupJson.put("iconCls", "roleGroup");
				roleGroupJson.put("type", "RoleGroup");
				roleGroupJson.put("open", false);
				roleGroupJson.put("nocheck", true);
				// The category node goes in before its roles, so each parent precedes its children
				// in the flat list.
				tree.add(roleGroupJson);
				// The whole role cache is scanned once per category, and each matching role is
				// placed under that category's node.
				Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
				while (roleList.hasNext()) {
					RoleModel roleModel = roleList.next();
					if(roleModel.getCategoryName().equals(groupName)){
						tree.add(getNodeObjectOfRole("AWS_NODE_RG_ID_" + i, roleModel, "AWS_NODE_RG_ID_" + i, companyId));
					}
				}
			}
			
		}else if(groupStyle == 2){
			// Every team in the cache is listed, with no visibility filter and no parent check.
			Iterator<TeamModel> teamHash = TeamCache.getInstance().iterator();
			while (teamHash.hasNext()) {
				TeamModel teamModel = teamHash.next();
					Map<String,Object> teamJson = new HashMap<String,Object>();
					teamJson.put("id", "AWS_NODE_OT_ID_" + teamModel.getId());
					teamJson.put("name", teamModel.getName());
					teamJson.put("param1", teamModel.getId());
					teamJson.put("requestType", "Team");
					teamJson.put("iconCls", "Team");
					teamJson.put("type", "Team");
					teamJson.put("open", false);
					tree.add(teamJson);
			}
		}else if(groupStyle == 3){
			// Style 3 lists the user's own department first, then mapped departments in the same
			// company.
			DepartmentModel model = getContext().getDepartmentModel();
			// The user's own department is added first, without a validity check, and mapped
			// departments in the caller's company follow it.
			Map<String,Object> departmentJon = new HashMap<String,Object>();
			departmentJon.put("id", "AWS_NODE_OD_ID_" + model.getId());
			departmentJon.put("iconCls", "department");
			departmentJon.put("open", false);
			departmentJon.put("name", model.getName());
			departmentJon.put("type", "Department");
			departmentJon.put("requestType", "Department");
			departmentJon.put("param1", String.valueOf(model.getId()));
			tree.add(departmentJon);
			List<UserMapModel> userMap = UserMapCache.getMapListOfUser(getContext().getUID());
			for(UserMapModel mapModel:userMap){
				DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
				Map<String,Object> departmentJson = new HashMap<String,Object>();
				// Only mappings inside the caller's current company are listed.
				if(departmentModel.getCompanyId().equals(getContext().getCompanyModel().getId())){
					departmentJson.put("id", "AWS_NODE_OD_ID_" + departmentModel.getId());
					departmentJson.put("iconCls", "department");
					departmentJson.put("open", false);
					departmentJson.put("name", departmentModel.getName());
					departmentJson.put("type", "Department");
					departmentJson.put("requestType", "Department");
					departmentJson.put("param1", String.valueOf(departmentModel.getId()));
					tree.add(departmentJson);
				}
			}
		}else if(groupStyle == 4){
			// Only layer 1 is read here. Deeper virtual departments come through getAdvancedJson
			// with type "VD".
			List<VDeptModel> vDMap = VDeptCache.getDepartmentListOfLayer(1, companyId);
			if(vDMap != null && vDMap.size() > 0)
			{
				for(VDeptModel model : vDMap){
					Map<String,Object> vDparment = new HashMap<String,Object>();
					vDparment.put("id", "AWS_NODE_VD_ID_" + model.getId());
					vDparment.put("name", model.getName());
					vDparment.put("type", "VD");
					// param1 holds the prefixed id here, unlike the other node kinds, which pass
					// the bare id.
					vDparment.put("param1", "AWS_NODE_VD_ID_" +model.getId());
					vDparment.put("pid", "root");
					vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
					tree.add(vDparment);
				}
				
			}
			else
			{
				// With no virtual departments, a single placeholder node is returned so the tree
				// is not empty.
				Map<String,Object> vDparment = new HashMap<String,Object>();
				vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
				vDparment.put("name", I18nRes.findValue("_bpm.portal","暂无数据"));
				vDparment.put("open", true);
				vDparment.put("id", "AWS_NODE_VD_ID_" + "ROOT");
				
				tree.add(vDparment);
			}
			
		}
		// The list of maps is serialized and re-parsed to produce the JSON array text.
		return JSONArray.parseArray(JSON.toJSONString(tree)).toString();
	}
	/**
	 * Returns the children of one node as a JSON array string. param1 is the node's id, param3 the
	 * parent id for the new nodes, and param4 the team listing mode. configJson must contain a
	 * "filter" object with an "addressSetting" object.
	 */
	public String getAdvancedJson(final String requestType,final String param1,final String param2,final String param3,final String param4,final String configJson)
	{
		// The model is filled from filter.addressSetting as in addressPage, so children honour the
		// same filter class, layer limits and source fields as the roots.
		AdvancedAddressModel am = new AdvancedAddressModel();
		JSONObject json = JSONArray.parseObject(configJson);
		JSONObject filter =   json.getJSONObject("filter");
		JSONObject addressSetting = filter.getJSONObject("addressSetting");
		String choiceType = UtilJson.optString(addressSetting,"choiceType");
		boolean isDisplayOtherMap = addressSetting.getBooleanValue("isDisplayOtherMap");
		boolean isDisplayMap = addressSetting.getBooleanValue("isDisplayMap");
		am.setChoiceType(choiceType);
		am.setDisplayMap(isDisplayMap);
		am.setDisplayOtherMap(isDisplayOtherMap);
		am.setDelimiter(UtilJson.optString(addressSetting,"delimiter"));
		am.setRange(UtilJson.optString(addressSetting,"range"));
		am.setFilterClass(UtilJson.optString(addressSetting,"filterClass"));
		am.setLayerFrom(UtilJson.optString(addressSetting,"layerFrom"));
		am.setLayerTo(UtilJson.optString(addressSetting,"layerTo"));
		am.setRootDetpId(UtilJson.optString(addressSetting,"rootDetpId"));
		am.setHideSubDeptAsCompany(addressSetting.getBooleanValue("hideSubDeptAsCompany"));
		am.setRootHide(addressSetting.getBooleanValue("rootHide"));
		am.setSourceField(UtilJson.optString(filter,"sourceField"));
		am.setLeafType(UtilJson.optString(addressSetting,"leafType"));
		am.setTargetField(UtilJson.optString(filter,"targetField",""));
		// excludeUser is read from addressSetting here, while initAdvancedAddressModel reads it
		// from the top level of the config.
		am.setExcludeUser(UtilJson.optString(addressSetting,"excludeUser"));
		am.setTransType(UtilJson.optString(filter,"transType"));
		if(filter.containsKey("processInstId"))
		{
			am.setInstanceId(filter.getString("processInstId"));
		}
		if(filter.containsKey("taskInstId"))
		{
			am.setTaskId(filter.getString("taskInstId"));
		}
		// sourceField is written into the request parameters, so helpers that read the exchange
		// see the current field.
		Map<String,String> params = DispatcherRequest.getContext().getExchange().getParameters();
		// The map is written back with setParameters after the change, so later reads of the
		// exchange see the new sourceField.
		params.put("sourceField", am.getSourceField());
		DispatcherRequest.getContext().getExchange().setParameters(params);
		
		// Every branch appends items followed by a comma. The trailing one is removed before the
		// closing bracket.
		StringBuilder jsonStr = new StringBuilder("[");
		// jsonStr starts with the opening bracket, and every branch appends comma-terminated items
		// after it.
		AddressUIUtil util = AddressUIUtil.getInstance();
		// pid, the parent id for new nodes, is param3.
		String nodeType = requestType;
		String pid = param3;
		switch(nodeType)
		{
			case "Department":
				// Department expansion is delegated to AdvancedAdrressUtil with the department id,
				// the company id in param2 and the parent id. The portal priority decides whether
				// people or sub-departments come first.
				String rootDepartmentId = param1;
				AdvancedAdrressUtil advancedAddressUtil = new AdvancedAdrressUtil();
				// With a priority other than "low" or "high", nothing is appended.
				if(OrgUtil.getOrgPeopleListPriority().equals("low")){
					advancedAddressUtil.getPeopleListPriorityLow(getContext(), jsonStr, rootDepartmentId, util, am, param2, pid);
				}else if(OrgUtil.getOrgPeopleListPriority().equals("high")){
					advancedAddressUtil.getPeopleListPriorityHigh(getContext(), jsonStr, rootDepartmentId, util, am, param2, pid);
				}
				break;
			case "Role":
				String rootRoleId = param1;
				String rootCompanyId = "";
				// An empty param2 or "0" means the current user's company.
				if("".equals(param2) || param2.equals("0")){
				rootCompanyId = getContext().getCompanyModel().getId();
				}else{
					rootCompanyId = param2;
				}
				// A known company is scanned only when the caller has company security on it.
				CompanyModel model = CompanyCache.getModel(rootCompanyId);
				if(model != null)
				{
					boolean hasCompanySec = SecurityUtil.hasCompanySec(_me, rootCompanyId);
					if(hasCompanySec)
					{
						// Collects UIDs already handled, so a user found through several
						// departments or role mappings appears once. A UID is recorded before the
						// filter runs, so a rejected user is not retried.
						ArrayList<String> userListExist = new ArrayList<String>();
						List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(rootCompanyId);
						AddressUIFilterInterface addressUIFlexFilterInterface = null;
						try {
							// If the filter class cannot be created, the whole request returns an
							// error response instead of an array.
							addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(am.getFilterClass());
						} catch (Exception e) {
							ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
							return responseObject.toString();
						}
						for(DepartmentModel departmentModel : deptList)
						{
							if(!departmentModel.isValid())continue;
							// A user matches when the user's main role equals the requested role.
							// Only open, first-seen users are added.
							Iterator<UserModel> userList = UserCache.getUserListOfDepartment(departmentModel.getId());
							while (userList.hasNext()) {
								final UserModel currentUser = userList.next();
								if(currentUser.getRoleId().equals(rootRoleId)){
									if(!currentUser.isClosed())
									{
										if(!userListExist.contains(currentUser.getUID())){
											userListExist.add(currentUser.getUID());
											if(addressUIFlexFilterInterface != null){
												if(!addressUIFlexFilterInterface.addressUIFlexUserFilter(super.getContext(), currentUser,am)){
													continue;
												}
											}
											jsonStr.append(getUserJson(currentUser, pid)).append(",");
										}
									}
								}
							}
							// The role mappings do not depend on the department, yet they are
							// reloaded for each valid department. userListExist keeps repeats out.
							List<UserMapModel> userMapList = UserMapCache.getMapListOfRole(rootRoleId);
							for (UserMapModel currentMapUser : userMapList) {
								if(currentMapUser.getRoleId().equals(rootRoleId)){
									UserModel uModel = UserCache.getModel(currentMapUser.getUID());
									if(uModel != null && !uModel.isClosed())
									{
										if(!userListExist.contains(uModel.getUID())){
											userListExist.add(uModel.getUID());
											if(addressUIFlexFilterInterface != null){
												if(!addressUIFlexFilterInterface.addressUIFlexUserFilter(super.getContext(), uModel,am)){
													continue;
												}
											}
											jsonStr.append(getUserJson(uModel, param3)).append(",");
										}
									}
								}
							}
						}
					}
				}else{
					// An id that is not a real company is tried as a virtual company.
					if(VCompanyCache.getModel(rootCompanyId) != null){
						boolean hasCompanySec = SecurityUtil.hasVCompanySec(_me, rootCompanyId);
						if(hasCompanySec)
						{
							// A virtual unit lists its virtual users who hold the role, each
							// through getJsonOfVUser in role mode, which adds the virtual
							// department's full name.
							List<VUserModel> vUserList = VUserCache.getUserListOfVUnit(rootCompanyId);
							StringBuilder names = new StringBuilder(" ");
							String item;
							for(VUserModel vUser: vUserList)
							{
								if(vUser.getRoleId().equals(rootRoleId))
								{
									item = getJsonOfVUser(vUser, param3,"role");
									jsonStr.append(item).append(",");
									names.append(vUser.getUID()).append(" ");
								}
							}
						}
					}
				}
				break;
			case "Team":
				String teamRootId = param1;
				// "public" and "private" list only top-level teams, those whose parent is "0".
				// When param4 is not "team", a team is shown only if it has sub-teams or users.
				if(teamRootId.equals("public"))
				{
					// Public teams come from the cache for the current user.
					List<TeamModel> teamList = TeamCache.getListOfPublic(_me.getUID());
					for(TeamModel team:teamList)
					{
						if(team.getParentId().equals("0")){
							if(param4.equals("team"))
							{
								jsonStr.append(getTeamJson(team, "public")).append(",");
							}
							else 
							{
								// Outside "team" mode a top-level team is listed only when
								// getSubTeamAndUser finds something under it.
								String subJson = getSubTeamAndUser(team.getId(), param4);
								if(subJson.length()!=0)
								{
									jsonStr.append(getTeamJson(team, "public")).append(",");
								}
							}
						}
					}
				}
				else if(teamRootId.equals("private"))
				{
					List<TeamModel> teamList = TeamCache.getListOfPrivate(_me.getUID());
					for(TeamModel team:teamList)
					{
						if(team.getParentId().equals("0")){
							if(param4.equals("team"))
							{
								jsonStr.append(getTeamJson(team, "private")).append(",");
							}
							else
							{
								String subJson = getSubTeamAndUser(team.getId(), param4);
								if(subJson.length()!=0)
								{
									jsonStr.append(getTeamJson(team, "private")).append(",");
								}
							}
						}
					}
				}
				else 
				{
					// Any other root id is taken as a team id, and its sub-teams and users are
					// appended as returned.
					String subTeamAndUser = getSubTeamAndUser(teamRootId, param4);
					if(!UtilString.isEmpty(subTeamAndUser))
					{
						jsonStr.append(subTeamAndUser);
					}
				}
				break;
			case "VD":
				// Virtual departments expand through AdvancedAdrressUtil with the same priority
				// setting as real departments.
				String rootVDepartmentId = param1;
				AdvancedAdrressUtil vUtil = new AdvancedAdrressUtil();
				if(OrgUtil.getOrgPeopleListPriority().equals("low")){
					vUtil.getVListLow(getContext(), jsonStr, rootVDepartmentId, util, am, param2, pid);
				}else if(OrgUtil.getOrgPeopleListPriority().equals("high")){
					vUtil.getVListHigh(getContext(), jsonStr, rootVDepartmentId, util, am, param2, pid);
				}
				break;
		}
		// This drops the final character whenever any comma is in the buffer. Every appended
		// fragment must therefore end with a comma, or real content is cut.
		if(jsonStr.toString().lastIndexOf(",")>-1) {
			jsonStr.setLength(jsonStr.length() - 1);
		}

		// The result is always a bracketed array, "[]" when nothing matched.
		jsonStr.append("]");
		return jsonStr.toString();
	}
	/**
	 * An empty pid falls back to the team's parent. Either way the prefix is added, e.g. pid
	 * "public" gives "AWS_NODE_OT_ID_public".
	 */
	private String getTeamJson(TeamModel team,String pid)
	{
		// Team nodes use the "AWS_NODE_OT_ID_" prefix, the same one used by the team ids in
		// getUserTreeFulId.
		JSONObject teamJson = new JSONObject();
		teamJson.put("id", "AWS_NODE_OT_ID_"+team.getId());
		teamJson.put("pid", "AWS_NODE_OT_ID_"+(UtilString.isEmpty(pid)?team.getParentId():pid));
		teamJson.put("name", team.getName());
		// param1 and TEAMID carry the bare team id, so the next expand request can use it
		// directly.
		teamJson.put("param1", team.getId());
		teamJson.put("requestType", "Team");
		teamJson.put("icon","../apps/_bpm.platform/img/model/org_unit.gif");
		teamJson.put("type", "Team");
		teamJson.put("open", false);
		teamJson.put("TEAMID", team.getId());
		teamJson.put("TEAMNAME", team.getName());
		return teamJson.toString();
	}
	/**
	 * Builds the '|'-separated node ids on the way to the current user, matching the ids created
	 * by getAddressList for the same style.
	 */
	private String getUserTreeFulId(int groupStyle){
		StringBuilder full = new StringBuilder();
		// The current user is read again from the cache. Depending on the group style, the user's
		// department, role or team memberships decide the path.
		UserModel model = UserCache.getModel(_me.getUID());
		if(groupStyle == 0){
			DepartmentModel departModel = DepartmentCache.getModel(model.getDepartmentId());
			// Blank segments from the leading or trailing '/' are skipped, e.g. "/a/b/" gives
			// "AWS_NODE_OD_ID_a|AWS_NODE_OD_ID_b".
			String[] fullId = departModel.getPathIdOfCache().split("/");
			for(String aFullId : fullId){
				if(aFullId!= null && aFullId.trim().length() != 0){
					full.append("AWS_NODE_OD_ID_")
							.append(aFullId)
							.append("|");
				}
			}
			// Removes the '|' left after the last segment.
			if(fullId.length>0)
				full.setLength(full.length()-1);
		}else if(groupStyle==1){
			// Category indexes match those used by getAddressList, so the ids point at the same
			// nodes.
			String[] groupNames = RoleCache.getCategoryNames();
			for(int i = 0;i<groupNames.length;i++){
				String groupName = groupNames[i];
				Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
				while (roleList.hasNext()) {
					RoleModel roleModel = roleList.next();
					if(roleModel.getCategoryName().equals(groupName) && roleModel.getId().equals(model.getRoleId())){
						full.append("AWS_NODE_RG_ID_").append(i).append("|");
						// The role id is appended with no trailing '|', unlike the category id
						// before it.
						full.append("AWS_NODE_OR_ID_").append(roleModel.getId());
					}
				}
			}
		}else if(groupStyle==2){
			// Every team in the cache is checked, whether or not it is visible to the user.
			Iterator<TeamModel> teamHash = TeamCache.getInstance().iterator();
			while (teamHash.hasNext()) {
				TeamModel teamModel = teamHash.next();
				Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamModel.getId());
				while(teamMemberList.hasNext()){
					TeamMemberModel teamMemberModel = teamMemberList.next();
					if(teamMemberModel.getUserId().equals(model.getUID())){
						// One entry is added for each team containing the user, and each keeps its
						// trailing '|'.
						full.append("AWS_NODE_OT_ID_").append(teamModel.getId()).append("|");
					}
				}
			}
		}
		return full.toString();
	}

	/**
	 * Builds one JSON array of tree nodes for a single expand request. An unrecognised requestType
	 * returns "[]".
	 */
	public String getJsonTreeOfORG(String requestType, String rootId, String companyId, String pid, String addressType) {
		// The builder starts with "[", and each case appends comma-terminated items.
		StringBuilder jsonStr = new StringBuilder("[");
		switch (requestType) {
		case "Department":
			// rootId is the department whose children are listed, and pid becomes the parent of
			// every new node.
			String rootDepartmentId = rootId;
			// "low" lists sub-departments before people and "high" lists people first. Any other
			// setting yields "[]".
			if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
				getPeopleList(jsonStr, rootDepartmentId, pid, addressType);
			} else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				getPeopleListPriorityHigh(jsonStr, rootDepartmentId, pid, addressType);
			}
			break;
		case "Role":
			String rootRoleId = rootId;
			String rootCompanyId;
			// An empty companyId falls back to the current user's company.
			if ("".equals(companyId)) {
				rootCompanyId = _me.getCompanyModel().getId();
			} else {
				rootCompanyId = companyId;
			}
			// Holds UIDs from both the primary and mapped passes, so each user appears at most
			// once. A primary entry wins because it is checked first.
			ArrayList<String> userListExist = new ArrayList<>();
			List<CompanyModel> companyList = CompanyCache.getList();
			List<UserModel> userList = new ArrayList<>();
			List<UserMapModel> userMapList = new ArrayList<>();
			for (CompanyModel companyModel : companyList) {
				if (companyModel.getId().equals(_me.getCompanyModel().getId())
						&& !SecurityUtil.hasCompanySec(_me, companyModel.getId())) {
					continue;
				}
				// Only the root company is scanned, and only when the current user has security on
				// it.
				if (!SecurityUtil.hasCompanySec(_me, companyModel.getId()) || !companyModel.getId().equals(rootCompanyId)) {
					continue;
				}
				// Every department of the root company is scanned, valid or not.
				List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(rootCompanyId);
				for (DepartmentModel departmentModel : deptList) {
					Iterator<UserModel> it = UserCache.getUserListOfDepartment(departmentModel.getId());
					while (it.hasNext()) {
						UserModel currentUser = it.next();
						if (currentUser.getRoleId().equals(rootRoleId) && !currentUser.isClosed() && !userListExist
								.contains(currentUser.getUID())) {
							userListExist.add(currentUser.getUID());
							userList.add(currentUser);
						}
					}
					// Mapped users are matched on the role of the mapping record, not the user's
					// own role.
					List<UserMapModel> mapListOfDepartment = UserMapCache.getMapListOfDepartment(departmentModel.getId());
					for (UserMapModel currentMapUser : mapListOfDepartment) {
						if (currentMapUser.getRoleId().equals(rootRoleId)) {
							UserModel uModel = UserCache.getModel(currentMapUser.getUID());
							if (uModel != null && !uModel.isClosed() && !userListExist
									.contains(uModel.getUID())) {
								userListExist.add(uModel.getUID());
								userMapList.add(currentMapUser);
							}
						}
					}
				}
			}
			// getUserStr sorts both lists and writes managers before everyone else.
			jsonStr.append(getUserStr(userList, userMapList, pid));
			break;
		case "Team":
			String teamRootId = rootId;
			// "public" and "private" list only top-level teams (parent "0"). Outside "team" mode,
			// a team is listed only if it has child content to show.
			if (teamRootId.equals("public")) {
				List<TeamModel> teamList = TeamCache.getListOfPublic(_me.getUID());
				for (TeamModel team : teamList) {
					if (team.getParentId().equals("0")) {
						// In "team" mode every top-level team is listed. Otherwise a team must
						// have child content.
						if (addressType.equals("team") || (getSubTeamAndUser(team.getId(), addressType).length()!=0)) {
							jsonStr.append(getTeamJson(team, "public")).append(",");
						}
					}
				}
			} else if (teamRootId.equals("private")) {
				List<TeamModel> teamList = TeamCache.getListOfPrivate(_me.getUID());
				for (TeamModel team : teamList) {
					if (team.getParentId().equals("0")) {
						if (addressType.equals("team") || (getSubTeamAndUser(team.getId(), addressType).length()!=0)) {
							jsonStr.append(getTeamJson(team, "private")).append(",");
						}
					}
				}
			} else {
				// Any other rootId is taken as a team id, and that team's children are returned.
				String subTeamAndUser = getSubTeamAndUser(teamRootId, addressType);
				if(!UtilString.isEmpty(subTeamAndUser)) {
					jsonStr.append(subTeamAndUser);
				}
			}
			break;
		default:
		}
		// Every entry is appended with a trailing comma, so the last one is dropped here. With no
		// entries the builder holds only "[" and is left unchanged.
		if (jsonStr.toString().lastIndexOf(",") > -1) {
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');

		return jsonStr.toString();
	}

	/**
	 * Order is primary managers, then mapped managers, then primary non-managers, then mapped
	 * non-managers. Every entry ends with a comma. userMapList may be null, as it is on the team
	 * path.
	 */
	private String getUserStr(List<UserModel> userList, List<UserMapModel> userMapList, String pid) {
		StringBuilder jsonStr = new StringBuilder();
		// The sort runs before the manager split, so each group keeps the comparator's order.
		Collections.sort(userList, new AddressBookUserComparator());
		if (userMapList != null) {
			Collections.sort(userMapList, new AddressBookUserMapComparator());
		}
		for (UserModel user : userList) {
			if (user.isManager()) {
				jsonStr.append(getUserJson(user, pid)).append(",");
			}
		}
		if (userMapList != null) {
			for (UserMapModel userMap : userMapList) {
				if (userMap.isManager()) {
					// Mapped entries use getJsonOfUser, which takes the node id from the mapping
					// and may add the part-time marker.
					jsonStr.append(getJsonOfUser(UserCache.getModel(userMap.getUID()), userMap, pid, true))
							.append(',');
				}
			}
		}

		for (UserModel user : userList) {
			if (!user.isManager()) {
				jsonStr.append(getUserJson(user, pid)).append(",");
			}
		}
		if (userMapList != null) {
			for (UserMapModel userMap : userMapList) {
				if (!userMap.isManager()) {
					jsonStr.append(getJsonOfUser(UserCache.getModel(userMap.getUID()), userMap, pid, true))
							.append(',');
				}
			}
		}
		return jsonStr.toString();
	}

	/**
	 * Lists child teams of teamId from the teams visible to the current user. In "user" mode a
	 * child team needs members, and the team's own members follow under pid "AWS_NODE_OT_ID_" +
	 * teamId.
	 */
	private String getSubTeamAndUser(String teamId, String addressType) {
		StringBuilder sb = new StringBuilder();
		// Child teams are found among the teams listed for the current user, by matching parentId.
		List<TeamModel> teamList = TeamCache.getListByUser(_me.getUID());
		for (TeamModel team : teamList) {
			if (team.getParentId().equals(teamId)) {
				// Outside "user" mode every child team is listed. In "user" mode only child teams
				// that hasSubUser accepts are listed.
				if(!addressType.equals("user")){
					sb.append(getTeamJson(team, null)).append(",");
				}else if(addressType.equals("user") && hasSubUser(team)){
					sb.append(getTeamJson(team, null)).append(",");
				}
			}
		}
		if(addressType.equals("user")){
			// The team's own members follow its child teams, each with the team node as parent.
			List<UserModel> userList = getTeamMember(teamId);
			String teamUserSort = SDK.getAppAPI().getProperty("_bpm.portal", "teamUserSort");
			// With "org" the members get manager-first sorted order. Otherwise they keep
			// member-cache order.
			if("org".equals(teamUserSort)){
				sb.append(getUserStr(userList, null, "AWS_NODE_OT_ID_"+teamId));
			}else{
				for (UserModel user : userList) {
					sb.append(getUserJson(user, "AWS_NODE_OT_ID_"+teamId)).append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Drops members whose user is missing or closed.
	 */
	private List<UserModel> getTeamMember(String teamId) {
		List<UserModel> userList = new ArrayList<>();
		Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamId);
		while (teamMemberList.hasNext()) {
			TeamMemberModel teamMemberModel = teamMemberList.next();
			UserModel userModel = UserCache.getModel(teamMemberModel.getUserId());
			if (userModel == null || userModel.isClosed()) {
				continue;
			}
			DepartmentModel dm = DepartmentCache.getModel(userModel.getDepartmentId());
			// A member in the caller's own company is dropped when the caller lacks company
			// security there. Members of other companies are kept. Each member's department must
			// resolve.
			if (dm.getCompanyId().equals(_me.getCompanyModel().getId())
					&& !SecurityUtil.hasCompanySec(_me, dm.getCompanyId())) {
				continue;
			}
			userList.add(userModel);
		}
		return userList;
	}

	/**
	 * True when the team has at least one member kept by getTeamMember.
	 */
	private boolean hasSubUser(TeamModel parentTeam) {
		// A team counts as non-empty as soon as its own kept member list has anyone in it.
		List<UserModel> userList = getTeamMember(parentTeam.getId());
		if (userList.size() > 0) {
			return true;
		}
		List<TeamModel> teamList = TeamCache.getSubTeam(parentTeam.getId(), _me.getUID());
		for (TeamModel team : teamList) {
			return hasSubUser(team);
		}
		return false;
	}

	/**
	 * People first, then valid sub-departments. addressType "dept" suppresses people.
	 */
	public void getPeopleListPriorityHigh(StringBuilder jsonStr, String id, String pid, String addressType) {
		// Any addressType other than "dept" shows people.
		boolean showUser = !"dept".equals(addressType);
		if (showUser) {
			jsonStr.append(getPeopleStr(id, pid));
		}
		List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(id);
		if (subDepartmentList != null) {
			for (DepartmentModel departmentModel : subDepartmentList) {
				if (departmentModel.isValid()) {
					// Each department node ends with a comma, which getJsonTreeOfORG trims from
					// the last item.
					jsonStr.append(getJsonOfDept(departmentModel, pid)).append(',');
				}
			}
		}
	}

	/**
	 * Valid sub-departments first, then people. addressType "dept" suppresses people.
	 */
	public void getPeopleList(StringBuilder jsonStr, String id, String pid, String addressType) {
		boolean showUser = !"dept".equals(addressType);
		// A null sub-department list adds no departments, and the people below are still written.
		List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(id);
		if (subDepartmentList != null) {
			for (DepartmentModel departmentModel : subDepartmentList) {
				if (departmentModel.isValid()) {
					jsonStr.append(getJsonOfDept(departmentModel, pid)).append(',');
				}
			}
		}
		if (showUser) {
			jsonStr.append(getPeopleStr(id, pid));
		}
	}

	/**
	 * Same manager-first order as getUserStr. Mapped entries also need isShow to be true.
	 */
	private String getPeopleStr(String deptId, String pid) {
		StringBuilder jsonStr = new StringBuilder();
		// The first pass writes only the open managers whose main department is deptId.
		Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(deptId);
		if (userHash != null) {
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (!userModel.isClosed()) {
					if (userModel.isManager()) {
						jsonStr.append(getUserJson(userModel, pid)).append(',');
					}
				}
			}
		}
		List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(deptId);
		// userListExist holds unique ids of mapped managers already written.
		ArrayList<String> userListExist = new ArrayList<>();
		if (userMapHash != null) {
			for (UserMapModel userMapModel : userMapHash) {
				UserModel userModel = UserCache.getModel(userMapModel.getUID());
				if (userModel != null) {
					if (userModel.isClosed()) {
						continue;
					}
					if (userMapModel.isManager() && userMapModel.isShow()) {
						// Only mapped managers are recorded here. Mapped non-managers are checked
						// against this list but never added to it.
						if (!userListExist.contains(userModel.getUniqueId())) {
							userListExist.add(userModel.getUniqueId());
							jsonStr.append(getJsonOfUser(userModel, userMapModel, pid, true)).append(',');
						}
					}
				}
			}
		}
		if (userHash != null) {
			// The first pass consumed the iterator, so a fresh one is fetched before the
			// non-manager pass.
			userHash = UserCache.getUserListOfDepartment(deptId);
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (!userModel.isClosed() && !userModel.isManager()) {
					jsonStr.append(getUserJson(userModel, pid)).append(',');
				}
			}
		}
		// Mapped non-managers are written last, and each must also be marked to show.
		if (userMapHash != null) {
			for (UserMapModel userMapModel : userMapHash) {
				UserModel userModel = UserCache.getModel(userMapModel.getUID());
				if ((userModel != null) && !userModel.isClosed() && !userMapModel.isManager() && userMapModel.isShow()) {
					if (!userListExist.contains(userModel.getUniqueId())) {
						jsonStr.append(getJsonOfUser(userModel, userMapModel, pid, true)).append(',');
					}
				}
			}
		}
		return jsonStr.toString();
	}

	private String getJsonOfDept(DepartmentModel model, String pid) {
		JSONObject jsonStr = new JSONObject();
		// The "AWS_NODE_OD_ID_" prefix marks department nodes. param1 and param2 carry the raw ids
		// back in the next expand request.
		jsonStr.put("id", "AWS_NODE_OD_ID_" + model.getId());
		jsonStr.put("type", "Department");
		jsonStr.put("requestType", "Department");
		jsonStr.put("open", Boolean.valueOf(false));
		jsonStr.put("param1", model.getId());
		// param2 carries the company id so a later request can tell which company the department
		// belongs to.
		jsonStr.put("param2", model.getCompanyId());
		jsonStr.put("pid", pid);
		jsonStr.put("name", model.getName());
		jsonStr.put("iconCls", "department");
		return jsonStr.toString();
	}

	private String getUserJson(UserModel model, String pid) {
		String deptId = model.getDepartmentId();
		DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		// The user's company comes from the main department and fills the company source fields.
		CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
		JSONObject jsonStr = new JSONObject();
		// pid is part of the id so the same user under different parents gets distinct node ids,
		// e.g. unique id "u1" under pid "p" gives "AWS_NODE_OU_ID_u1_p".
		jsonStr.put("id", "AWS_NODE_OU_ID_" + model.getUniqueId() + "_" + pid);
		// The display name is followed by whatever getOnlineIcon returns for the user's UID.
		jsonStr.put("name", model.getUserName() + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
		if (model.isManager()) {
			jsonStr.put("iconCls", "manager");
		} else {
			jsonStr.put("iconCls", "user");
		}
		jsonStr.put("pid", pid);
		jsonStr.put("requestType", "user");
		jsonStr.put("type", "user");
		// sourceField is a comma-separated list of keys copied from the table below. A key missing
		// from the table is written with a null value.
		Map<String, String> params = DispatcherRequest.getContext().getExchange().getParameters();
		String sourceField = params.get("sourceField");

		if (!UtilString.isEmpty(sourceField)) {
			String[] sourceFields = sourceField.split(",");
			JSONObject temp = new JSONObject();
			temp.put("COMPANYNAME", companyModel.getName());
			temp.put("COMPANYID", companyModel.getId());
			temp.put("COMPANYNO", companyModel.getNo());
			temp.put("EMAIL", model.getEmail());
			temp.put("USERNAME", model.getUserName());
			temp.put("DEPTID", deptId);
			DepartmentModel dept = DepartmentCache.getModel(deptId);
			temp.put("DEPTFULLPATHID", dept.getPathIdOfCache());
			temp.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
			temp.put("DEPTFULLPATHNAMEWITHCOMPNAY",
					companyModel.getName() + "//" + dept.getPathNameOfCache());
			temp.put("DEPTNAME", departmentModel.getName());
			temp.put("DEPTNO", departmentModel.getNo());
			temp.put("UID", model.getUID());
			temp.put("USERID", model.getUniqueId());
			temp.put("USERNO", model.getUserNo());
			temp.put("EMAIL", model.getEmail());
			temp.put("OFFICETEL", model.getOfficeTel());
			temp.put("MOBILE", model.getMobile());
			temp.put("OFFICEFAX", model.getOfficeFax());
			temp.put("POSITIONNAME", model.getPositionName());
			temp.put("POSITIONNO", model.getPositionNo());
			temp.put("POSITIONLAYER", model.getPositionLayer());

			temp.put("EXT1", model.getExt1());
			temp.put("EXT2", model.getExt2());
			temp.put("EXT3", model.getExt3());
			temp.put("EXT4", model.getExt4());
			temp.put("EXT5", model.getExt5());
			// Only the names in sourceField become node keys. For example, "EMAIL,DEPTNAME" adds
			// exactly those two keys.
			for (String field : sourceFields) {
				jsonStr.put(field, temp.getString(field));
			}
		}
		// Written after the sourceField copy, so these override any requested field of the same
		// name.
		jsonStr.put("UID", model.getUID());
		jsonStr.put("USERNAMEALIAS", model.getUserNameAlias());
		// The custom callback is merged last and can replace any key set above.
		jsonStr.putAll(AdvancedAdrressUtil.getCustomCallBack("user", model, null));
		return jsonStr.toString();
	}

	private String getJsonOfUser(UserModel model, UserMapModel userMapMpdel, String pid, boolean isMap) {
		JSONObject jsonStr = new JSONObject();
		// The department and company lookups use the user's main department. The mapping record
		// supplies only the node id and the manager flag.
		String deptId = model.getDepartmentId();
		DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		CompanyCache.getModel(departmentModel.getCompanyId());
		// Mapped nodes take their id from the mapping record, so one user can appear once per
		// mapping.
		jsonStr.put("id", "AWS_NODE_OU_ID_" + userMapMpdel.getId());
		String mapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
		/**
		 * isDisplayMapText 兼用（兼职）角色文本显示 默认显示
		 */
		String isDisplayMapText = SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText");
		// The localized part-time marker is shown only for map entries, and the property must not
		// be "false".
		if (!isMap || "false".equals(isDisplayMapText)) {
			mapStr = "";
		}
		jsonStr.put("name", model.getUserName() + mapStr + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
		// The icon follows the mapping's manager flag, not the user's own.
		if (userMapMpdel.isManager()) {
			jsonStr.put("iconCls", "manager");
		} else {
			jsonStr.put("iconCls", "user");
		}
		// wasChecked starts false, so the mapped node is not preselected.
		jsonStr.put("wasChecked", Boolean.valueOf(false));
		jsonStr.put("pid", pid);
		jsonStr.put("requestType", "user");
		jsonStr.put("type", "user");
		jsonStr.put("UID", model.getUID());
		jsonStr.put("USERNAMEALIAS", model.getUserNameAlias());
		jsonStr.putAll(AdvancedAdrressUtil.getCustomCallBack("user", model, null));
		return jsonStr.toString();
	}

	private String getJsonOfVUser(VUserModel vUser, String pid, String type) {
		// A virtual user leads to its virtual department, then to that department's unit. The real
		// user supplies the personal fields.
		VDeptModel vDept = VDeptCache.getModel(vUser.getDeptId());
		VUnitModel vCompany = VCompanyCache.getModel(vDept.getUnitId());
		UserModel uModel = UserCache.getModel(vUser.getUID());
		JSONObject json = new JSONObject();
		// A fresh UUID is included in the id, so repeated calls never produce the same id for a
		// user.
		json.put("id", "AWS_NODE_OU_ID_" + UUIDGener.getUUID() + uModel.getUniqueId() + "_" + pid);
		String fullPathName = "";
		if (type.equals("role")) {
			// In role mode the virtual department's full name is appended in full-width
			// parentheses.
			fullPathName = "（" + VDeptCache.getFullName(vDept.getId()) + "）";
		}
		json.put("name", uModel.getUserName() + fullPathName + SDK.getPortalAPI().getOnlineIcon(uModel.getUID()));
		json.put("ROLEID", vUser.getRoleId());
		if (vUser.isManager()) {
			json.put("iconCls", "manager");
		} else {
			json.put("iconCls", "user");
		}
		json.put("pid", pid);
		json.put("type", "user");
		json.put("requestType", "user");
		json.put("COMPANYNAME", vCompany.getName());
		json.put("COMPANYID", vCompany.getId());
		// COMPANYNO is empty for virtual units.
		json.put("COMPANYNO", "");
		json.put("USERNAME", uModel.getUserName());
		json.put("USERNAMEALIAS", uModel.getUserNameAlias());
		json.put("USERID", uModel.getUniqueId());
		json.put("UID", uModel.getUID());
		json.put("DEPTID", vDept.getId());
		json.put("DEPTFULLPATHID", VDeptCache.getFullID(vDept.getId()));
		json.put("DEPTFULLPATHNAME", VDeptCache.getFullName(vDept.getId()));
		json.put("DEPTNO", vDept.getNo());
		json.put("USERNO", uModel.getUserNo());
		json.put("POSITIONNAME", uModel.getPositionName());
		json.put("POSITIONNO", uModel.getPositionNo());
		json.put("POSITIONLAYER", uModel.getPositionLayer());
		json.put("EMAIL", uModel.getEmail());
		json.put("OFFICETEL", uModel.getOfficeTel());
		json.put("MOBILE", uModel.getMobile());
		json.put("OFFICEFAX", uModel.getOfficeFax());
		json.put("DEPTNAME", vDept.getName());
		// ROLE holds the RoleModel found for the role id and is serialised with the node.
		json.put("ROLE", RoleCache.getModel(vUser.getRoleId()));
		json.put("EXT1", vUser.getExt1());
		json.put("EXT2", vUser.getExt2());
		json.put("EXT3", vUser.getExt3());
		json.put("EXT4", vUser.getExt4());
		json.put("EXT5", vUser.getExt5());
		json.putAll(AdvancedAdrressUtil.getCustomCallBack("user", uModel, null));
		return json.toString();
	}

	/**
	 * Builds one department node as a map. A parentNode other than "root" becomes its pid, and a
	 * root node has no pid key.
	 */
	private Map<String, Object> getNodeObjectOfDept(String parentNode, DepartmentModel model, boolean isAsync) {
		Map<String, Object> departmentJon = new HashMap<String, Object>();
		CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
		departmentJon.put("id", "AWS_NODE_OD_ID_" + model.getId());
		if (!parentNode.equals("root")) {
			departmentJon.put("pid", parentNode);
		}
		departmentJon.put("iconCls", "department");
		departmentJon.put("open", false);
		Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
		String sourceField = parameters.get("sourceField");
		// temp holds every department source value, and the requested ones are copied from it.
		JSONObject temp = new JSONObject();
		temp.put("COMPANYNAME", companyModel.getName());
		temp.put("COMPANYID", model.getCompanyId());
		temp.put("COMPANYNO", companyModel.getNo());
		temp.put("DEPTFULLPATHNAME", model.getPathNameOfCache());
		temp.put("DEPTFULLPATHID", model.getPathIdOfCache());
		temp.put("DEPTID", model.getId());
		temp.put("DEPTNO", model.getNo());
		temp.put("DEPTZONE", model.getZone());
		temp.put("EXT1", model.getExt1());
		temp.put("EXT2", model.getExt2());
		temp.put("EXT3", model.getExt3());
		temp.put("EXT4", model.getExt4());
		temp.put("EXT5", model.getExt5());
		// With a sourceField, only the listed keys present in temp are copied. For example,
		// "DEPTID,FOO" copies DEPTID and drops FOO. Without one, all of temp is copied.
		if (!UtilString.isEmpty(sourceField)) {
			// 根据请求参数sourceField,只取出其中列出的属性
			String[] fields = sourceField.split(",");
			for (String id : fields) {
				if (temp.containsKey(id)) {
					departmentJon.put(id, temp.getString(id));
				}
			}
		} else {
			departmentJon.putAll(temp);
		}
		// name, DEPTNAME, type, requestType and param1 are always set after the copy, so they
		// override any requested key of the same name.
		departmentJon.put("name", model.getName());
		departmentJon.put("DEPTNAME", model.getName());
		departmentJon.put("type", "Department");
		departmentJon.put("requestType", "Department");
		// 预留的字段
		departmentJon.put("param1", String.valueOf(model.getId()));
		departmentJon.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
		return departmentJon;
	}

	/**
	 * pid "root" leaves out the pid key. Every caller in this class passes the category node id as
	 * both parentNode and pid.
	 */
	private Map<String, Object> getNodeObjectOfRole(String parentNode, RoleModel model, String pid, String companyId) {

		Map<String, Object> roleJson = new HashMap<String, Object>();
		roleJson.put("id", "AWS_NODE_OR_ID_" + model.getId());
		roleJson.put("name", model.getName());
		if (!pid.equals("root")) {
			roleJson.put("pid", parentNode);
		}
		// param1 and param2 carry the role id and company id for the "Role" expand request.
		roleJson.put("param1", model.getId());
		roleJson.put("param2", companyId);
		roleJson.put("open", false);
		roleJson.put("requestType", "Role");
		roleJson.put("iconCls", "role");
		roleJson.put("type", "Role");
		return roleJson;
	}

	/**
	 * 自定义的获取@值
	 */
	public String getCustomExecuteAt(String leafType, String sourceIds, String atString) {

		JSONObject json = new JSONObject();
		// Evaluates one @-expression per selected item and returns {"data": results joined by
		// commas}. atString and sourceIds are split on commas in parallel.
		String[] sourceArray = sourceIds.split(",");
		String[] atArray = atString.split(",");
		String result = "";
		// The department case runs every expression in the context of the "admin" user.
		UserContext admin = UserContext.fromUID("admin");
		for (int i = 0; i < atArray.length; i++) {
			String s = atArray[i];
			// Each expression is unescaped from its JavaScript form and stripped of [[ and ]]
			// before it runs.
			s = JavascriptEscape.unescape(s).replace("[[", "").replace("]]", "");
			// For leaf "user", each expression runs as the UID at the same position, so sourceIds
			// needs at least as many entries as atString. Leaf types other than "user" and "dept"
			// add nothing.
			if (leafType.equals("user")) {
				String id = sourceArray[i];
				UserContext uc = UserContext.fromUID(id);
				result += SDK.getRuleAPI().executeAtScript(s, uc) + ",";
			} else {
				if (leafType.equals("dept")) {
					result += SDK.getRuleAPI().executeAtScript(s, admin) + ",";
				}
			}

		}
		// Each result was followed by a comma, so the last one is cut. For example, "a,b," becomes
		// "a,b".
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		json.put("data", result);
		return json.toString();
	}

	/**
	 * 获取该用户的最近联系人记录
	 * 
	 * @param uuid
	 *            用户id
	 * @return JSONArray 最近通讯录的列表
	 */
	public JSONArray getUserSelectHistory(String uuid) {
		// Returns the recent-contact records stored under the entaddress app and profile key. A
		// missing "historyRecords" entry gives an empty list.
		JSONObject json = SDK.getPortalAPI().queryUserProfileSchema("com.evvalio.apps.entaddress", uuid,
				"entaddress_history_userid");
		JSONArray historyRecords = json.get("historyRecords") == null ? new JSONArray()
				: (JSONArray) json.get("historyRecords");
		int len = 0;
		JSONArray records = new JSONArray();
		Map<String, Object> map = new HashMap<String, Object>();
		if (historyRecords.size() > 0) {
			len = historyRecords.size();
			for (int i = 0; i < len; i++) {
				JSONObject record = historyRecords.getJSONObject(i);
				// A record without an "id" key is skipped without being removed.
				if (record.containsKey("id")) {
					String uniqueId = record.getString("id");
					if (uniqueId == null || "".equals(uniqueId)) {
						// A record with an empty id is removed from the fetched array. i-- and the
						// refreshed len make the loop test the record that moved into slot i.
						historyRecords.remove(i);
						len = historyRecords.size();
						i--;
					} else {
						record.put("id", uniqueId);
						records.add(record);
					}
				}
			}
		}

		/** 根据用户id和姓名去除重复数据 */
		records = delRepeatUser(records);
		// Kept records are in stored order. Duplicates by id or name are then merged.
		return records;
	}

	/**
	 * 根据用户id和姓名去除重复数据
	 * 
	 * @param array
	 *            id 和 userName
	 * @return 去重后的列表
	 */
	public JSONArray delRepeatUser(JSONArray array) {
		// Keeps one record per person. A record whose id or userName equals that of a kept record
		// replaces it: the kept one is removed, and a new object with only id, userName and
		// viewTime from the later record goes to the end. A record that differs on both is added
		// unchanged. For [A, B, A'], the result is [B, A']. Every record needs non-null "id" and
		// "userName".
		JSONArray uniqueUsers = new JSONArray();
		int differentCount = 0;
		int num = 0;
		for (int i = 0; i < array.size(); i++) {
			JSONObject newJsonObjectI = null;
			JSONObject newJsonObjectJ = null;
			// num counts processed records, so the first record is added without comparison.
			if (num != 0) {
				differentCount = 0;
				for (int j = 0; j < uniqueUsers.size(); j++) {
					newJsonObjectI = (JSONObject) array.get(i);
					newJsonObjectJ = (JSONObject) uniqueUsers.get(j);
					String index_idI = newJsonObjectI.get("id").toString();
					String valueI = newJsonObjectI.get("userName").toString();
					String index_idJ = newJsonObjectJ.get("id").toString();
					String valueJ = newJsonObjectJ.get("userName").toString();
					// Two records are the same person when either their ids or their names match.
					if (!index_idI.equals(index_idJ) && !valueI.equals(valueJ)) {
						++differentCount;
						continue;
					} else {
						uniqueUsers.remove(j);
						JSONObject newObject = new JSONObject();
						newObject.put("id", index_idI);
						newObject.put("userName", valueI);
						newObject.put("viewTime", newJsonObjectI.get("viewTime"));
						uniqueUsers.add(newObject);
						break;
					}
				}
				// differentCount equals the list size only when every kept record differed, so
				// only then is the record appended. After a replacement the count is smaller, and
				// nothing more is added.
				if (differentCount - 1 == uniqueUsers.size() - 1) {
					uniqueUsers.add(array.get(i));
				}
			} else {
				uniqueUsers.add(array.get(i));
			}
			num++;
		}
		return uniqueUsers;
	}

	/**
	 * 显示历史记录
	 * 
	 * @param html
	 */
	private Object showHistory(StringBuilder html, JSONObject addressConfigJO, String type) {
		// Appends the recent-contact section for user pickers or an empty config, and returns the
		// same builder.
		if (UtilJson.optString(addressConfigJO, "addressType").equals("user") || addressConfigJO.size() == 0) {
			String addressType = "user";
			if ("task".equals(type)) {
				addressType = "task";
			}
			html.append("<div showtag='false' class='mui-address-history-div  mui-address-dept-div mui-deparment-list-ellipsis' style='position: relative; line-height: 30px; height: 30px;vertical-align: middle;margin-bottom: 5px;'>");
			html.append("<span class='fullDeptName'>最近联系人</span> <span id='address-history-forword' style='position: absolute; right: 25px;float: right;width: 16px;height: 16px;'><img src='../commons/img/forward_16.png'></span>");
			html.append("</div>");
			html.append("<div class='select_history'  style='display: none; padding-bottom: 5px;'>");
			JSONArray userHistoryArr = getUserSelectHistory(getContext().getUID());
			if (userHistoryArr.size() > 0) {
				boolean isDisplayMapText = "true"
						.equalsIgnoreCase(SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText"));
				JSONObject addressSetting = JSONObject
						.parseObject(UtilJson.optString(addressConfigJO, "addressSetting"));
				String choiceType = UtilJson.optString(addressSetting, "choiceType");
				// Rows are rendered newest first by walking the array backwards.
				for (int i = userHistoryArr.size(); i > 0; i--) {
					Object record = userHistoryArr.get(i - 1);
					JSONObject records = JSONObject.parseObject(record.toString());

					if (records.containsKey("id")) {
						String uniqueId = records.getString("id");
						UserModel userModel = UserCache.getModelOfUniqueId(uniqueId);
						// History entries whose user is gone are skipped.
						if (userModel == null) {
							continue;
						}
						String uid = userModel.getUID();
						String src = SDK.getPortalAPI().getUserPhoto(_me, uid);
						String deptIds = userModel.getDepartmentId();
						DepartmentModel deptModel = DepartmentCache.getModel(deptIds);
						String deptName = deptModel.getPathNameOfCache();
						String userId = uid;
						String userName = userModel.getUserName();
						String userNameAlias = userModel.getUserNameAlias();
						String value;
						JSONObject userMapJO = new JSONObject();
						Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
						if (parameters.containsKey("addressUserMap")) {
							userMapJO = JSONArray.parseObject(parameters.get("addressUserMap"));
						}
						String userMapStr = "";
						// Each row's value uses the same '$' or ',' format as the user list, so
						// tapping a history row adds the user exactly as a list row would.
						if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
							UserMapModel userMapModel = null;
							if (userMapJO.containsKey(userId)) {
								userMapModel = UserMapCache.getModel(userMapJO.getString(userId));
							}
							JSONArray sourceValueJA = getSourceValueJA(addressConfigJO, userModel, userMapModel);
							value = userId + "$" + userName + "$" + src + "$" + userNameAlias + "$"
									+ sourceValueJA.toString();
						} else {
							value = userId + "," + userName + "," + src + "," + userNameAlias;
						}
						if (isDisplayMapText && userMapJO.containsKey(userId)) {
							userMapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
						}
						String extendStr = "";
						if (!StringUtils.isEmpty("")) {
							extendStr = "<span class='mui-address-user-extend'>&nbsp;&nbsp;(" + deptName + ")</span>";
						}
						DepartmentModel userDepartmentModel = DepartmentCache.getModel(deptIds);
						if (userDepartmentModel != null) {
							String userPathName = userDepartmentModel.getPathNameOfCache();
							// Multiple choice or an empty config gives checkboxes. Anything else
							// gives radios.
							if ("multiple".equals(choiceType) || addressConfigJO.size() == 0) {
								html.append("<div data-value='' addressType='" + addressType
										+ "' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' ><div class='mui-address-li-div'><img class='mui-address-img' src='"
										+ src + "'></div><div " + "class='mui-address-div'>"
										+ "<input value='" + value
										+ "'  style='right:7px' name='choosePersonCheck' class='mui-address-checkbox' type='checkbox'/>"
										+ "<a style='line-height: 25px;'class='mui-deparment-list-ellipsis'>"
										+ userModel.getUserName() + extendStr + userMapStr + "</a>"
										+ "<span style='font-size: 10px;color: #b1aeae;float: left;line-height: 11px;'>"
										+ userPathName + "</span>" + "</div></div>");
							} else {
								html.append("<div data-value='' addressType='" + addressType
										+ "' onclick='mobileDialogOpen.changeAddressData(this)'  class='mui-table-view-cell mui-indexed-list-item mui-radio mui-right mui-address-li' ><div class='mui-address-li-div'><img class='mui-address-img' src='"
										+ src + "'></div><div " + "class='mui-address-div'>"
										+ "<input value='" + value
										+ "'  style='right:7px' name='choosePersonCheck' class='mui-address-checkbox' type='radio'/>"
										+ "<a style='line-height: 25px;'class='mui-deparment-list-ellipsis'>"
										+ userModel.getUserName() + extendStr + userMapStr + "</a>"
										+ "<span style='font-size: 10px;color: #b1aeae;float: left;line-height: 11px;'>"
										+ userPathName + "</span>" + "</div></div>");
							}
						}
					}
				}
			} else {
				// With no history, a single "no people" row is shown inside the hidden box.
				html.append(
						"<div data-value=''  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' ><div "
								+ "class='mui-address-div' style='text-align: center;'>" + "没有人员数据"
								+ "</div></div>");

			}
			html.append("</div>");
		}
		// The returned object is the same builder that was passed in.
		return html;
	}
}
