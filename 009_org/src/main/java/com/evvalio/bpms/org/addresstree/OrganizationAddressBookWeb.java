package com.evvalio.bpms.org.addresstree;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.xml.fastinfoset.stax.events.Util;
import java.util.HashMap;
import java.util.Map;

// Builds the organization address book page: reads the address configuration, fills the template
// values and chooses between the department, advanced single and advanced multiple views.
public class OrganizationAddressBookWeb extends ActionWeb {

	private final String SHOW_RANGE_MY_DEPT = "ownerdept";// 显示自己所属部门下的人员ID串
	private final String SHOW_RANGE_ALL = "all"; // 显示所有人员
	private final String DEPT_SHOW_RANGE_ALL = "all";// 显示所有人员ID串
	private final String DEPT_SHOW_RANGE_MY_DEPT = "ownerDept";// 显示自己所属部门下的人员ID串
	private final String DEPT_SHOW_RANGE_V_Dept = "vDept"; // 显示虚拟部门
	public static final String APP_ENTADDRESS = "com.evvalio.apps.entaddress";
	public static final String HISTORY_USERUID = "entaddress_history_userid";

	UserContext _me = null;

	public OrganizationAddressBookWeb(UserContext me) {
		super(me);
		this._me = me;
	}

	public String addressPage(int groupStyle, String address) {
		CompanyModel companyModel = this._me.getCompanyModel();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag()
				+ "<input type=\"hidden\" id=\"appId\" name=\"appId\" value=\""
				+ escapeHtmlAttribute((String) DispatcherRequest.getContext().getExchange()
						.getParameters().get("appId")) + "\"/>");
		JSONObject config = new JSONObject();
		config = JSONArray.parseObject(address);
		JSONObject filter = config.getJSONObject("filter");
		macroLibraries.put("config", address.equals("") ? "''" : address);
		boolean isAddTeam = false;
		if (config.containsKey("isAddTeam")) {
			isAddTeam = config.getBoolean("isAddTeam");
		}

		if (filter == null) {
			JSONObject data = JSONArray.parseObject(address);

			macroLibraries.put("targetField", "");
			macroLibraries.put("sourceField", "");
			macroLibraries.put("range", getDiyRange("", isAddTeam));
			macroLibraries.put("isSingle", false);
			macroLibraries.put("leafType", "user");
			macroLibraries.put("config", address);
			macroLibraries.put("isAdvMode", false);
			macroLibraries.put("addressType", "user");

			macroLibraries.put("userDepartmentIds",
					getUserTreeFulId(groupStyle));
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
			DispatcherRequest
					.getContext()
					.getExchange()
					.getParameters()
					.put("sourceField",
							UtilString.isEmpty(deptSourceField) ? sourceField
									: deptSourceField);
			String addressType = UtilJson.optString(filter, "addressType");
			boolean isAdvMode = filter.getBooleanValue("isAdvMode");
			macroLibraries.put("isAdvMode", isAdvMode);
			JSONObject addressSetting = filter
					.getJSONObject("addressSetting");
			String choiceType = UtilJson.optString(addressSetting,
					"choiceType");
			// 本地端公司过滤
			String companyIds = UtilJson.optString(filter, "companyList");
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

				boolean isDisplayOtherMap = addressSetting
						.getBooleanValue("isDisplayOtherMap");
				boolean isDisplayMap = addressSetting
						.getBooleanValue("isDisplayMap");

				String[] ranges = UtilJson.optString(addressSetting,
						"range").split("\\|");
				StringBuilder htmlRange = new StringBuilder();

				AdvancedAddressModel model = new AdvancedAddressModel();

				JSONObject json = config
						.getJSONObject("formData");
				HashMap<String, String> formData = new HashMap<String, String>();
				if (json != null) {
					formData.putAll(JSON.parseObject(json.toJSONString(),
							Map.class));
				}
				model.setFormData(formData);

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
					model.setInstanceId(filter.getString("processInstId"));
				}
				if (filter.containsKey("taskInstId")) {
					model.setTaskId(filter.getString("taskInstId"));
				}
				macroLibraries.put("targetField", model.getTargetField()
						.replaceAll("\\\\.", "\\\\\\\\."));
				macroLibraries.put("sourceField", model.getSourceField()
						.replaceAll("\\\\.", "\\\\\\\\."));
				macroLibraries.put("addressType", "user");
				if ("dept".equals(UtilJson.optString(addressSetting,
						"leafType"))) {
					macroLibraries.put("leafType", "dept");
				} else if ("team".equals(UtilJson.optString(addressSetting,
						"leafType"))) {
					macroLibraries.put("leafType", "team");
				} else {
					macroLibraries.put("leafType", "user");
				}
				AddressUIUtil util = AddressUIUtil.getInstance();
				/**
				 * 根据地址簿高级设置确定分组方式
				 */
				groupStyle = util.getAddressGroupStyle(model);
				/**
				 * 设置根组织的范围
				 */
				for (String range : ranges) {
					htmlRange.append(getDiyRange(range, isAddTeam));
				}
				macroLibraries.put("range", htmlRange.toString());

				if (choiceType.equals("single")) { // 单选
					macroLibraries.put("isSingle", true);
					return getAdvancedSingleAddress(macroLibraries, groupStyle,
							companyModel, UtilJson.optString(config, "value"),
							model, DIYCompanyId);
				}
				macroLibraries.put("isSingle", false);
				return getAdvancedMultipleAddress(macroLibraries, groupStyle,
						companyModel, UtilJson.optString(config, "value"),
						model, DIYCompanyId);

			}
			// 部门
			else if (addressType.equals("dept")) {
				String range = UtilJson.optString(config, "range");
				StringBuilder htmlRange = new StringBuilder();
				// 设置范围
				if (range.equals(this.SHOW_RANGE_ALL)) {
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
				macroLibraries.put("sourceField",
						UtilJson.optString(filter, "deptSourceField")
								.replaceAll("\\\\.", "\\\\\\\\."));
				macroLibraries.put("targetField",
						UtilJson.optString(filter, "deptTargetField")
								.replaceAll("\\\\.", "\\\\\\\\."));
				macroLibraries.put("isSingle", choiceType.equals("single") ? true
						: false);
				macroLibraries.put("isAdvMode", false);
				macroLibraries.put("range", htmlRange.toString());
				return getDepartment(macroLibraries, groupStyle, companyModel,
						UtilJson.optString(config, "value"), choiceType);
			}
		}
		if (super.getContext().getDeviceType().equals("mobile")) {
			return HtmlPageTemplate.merge("_bpm.platform",
					"console.m.addressbook.mobile.page.htm", macroLibraries);
		} else {
			return HtmlPageTemplate.merge("_bpm.platform",
					"console.m.addressbook.page.htm", macroLibraries);
		}
	}

	public void setCompanyDisplay(Map<String, Object> macroLibraries){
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

}
