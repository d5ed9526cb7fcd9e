package com.evvalio.bpms.org.addresstree;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationAddressBookWeb extends ActionWeb {

	/**
	 * Used for the language and security checks when company options are built, so it must be set
	 * before those methods run.
	 */
	UserContext _me;
	
	/**
	 * 通过传入前端数据获取对应部门源字段值
	 * @param addressConfigJO
	 * @param json
	 */
	private String getDeptSourceValueJABySourceData(JSONObject addressConfigJO, JSONObject json) {
		// 先获取部门源字段，如果无部门源字段则获取系统级别源字段配置
		String dsTemp = addressConfigJO.getString("deptSourceField");
		String sTemp = addressConfigJO.getString("sourceField");
		String[] deptSourceFields;
		// The department source field list wins whenever it is non-empty. Otherwise the general
		// source field list is used. Names are split on commas without trimming.
		if (!UtilString.isEmpty(dsTemp)) {
			deptSourceFields = dsTemp.split(",");
		} else {
			deptSourceFields = sTemp.split(",");
		}
		JSONArray deptSourceValueJA = new JSONArray();
		// Values are copied by key from the front-end data. A key missing there is stored with a
		// null value.
		for (String sourceField : deptSourceFields) {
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
		return deptSourceValueJA.toString();
	}

	private String getDeptSourceValueJA(JSONObject addressConfigJO, VDeptModel vDeptModel) {
		String dsTemp = addressConfigJO.getString("deptSourceField");
		String sTemp = addressConfigJO.getString("sourceField");
		String[] deptSourceFields;
		if (!UtilString.isEmpty(dsTemp)) {
			deptSourceFields = dsTemp.split(",");
		} else {
			deptSourceFields = sTemp.split(",");
		}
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
		return deptSourceValueJA.toString();
	}
	
	/**
	 * Advanced地址簿--获取部门地址簿
	 *
	 */
	private String getDepartment(Map<String, Object> macroLibraries, int groupStyle, CompanyModel model,
			String address, String choiceType) {
		macroLibraries.put("addressType", "dept");
		macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupStyle));
		macroLibraries.put("addressJson", getAddressJSON(model.getId(), groupStyle, null, "dept"));
		macroLibraries.put("groupstyle", getShowGroup(groupStyle));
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
		macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupStyle));
		// A non-empty DIYCompanyId replaces the model's company as the tree root.
		macroLibraries.put("addressJson", getAddressJSON(
				UtilString.isEmpty(DIYCompanyId) ? model.getId() : DIYCompanyId, groupStyle, addressModel,
				addressModel.getLeafType()));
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
		macroLibraries.put("userDepartmentIds", getUserTreeFulId(groupStyle));
		macroLibraries.put("addressJson", getAddressJSON(
				UtilString.isEmpty(DIYCompanyId) ? model.getId() : DIYCompanyId, groupStyle, addressModel,
				addressModel.getLeafType()));
		macroLibraries.put("groupstyle", getShowGroup(groupStyle));
		macroLibraries.put("targetAddress", address);
		// Same rule as the multiple-choice page: a company list supplied by the caller takes
		// precedence over the default one.
		if (!macroLibraries.containsKey("companyList")) {
			macroLibraries.put("companyList", diyCompanyHtml(model, groupStyle));
		}
		setCompanyDisplay(macroLibraries);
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
		StringBuilder range = new StringBuilder();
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
			if (isAddTeam) {
				range.append("<div id='teamModel'  " + css + " class='groupStyle' value='2'><span style='position:relative;left:6px;'>"+td+"" + "<span><img title='"+I18nRes.findValue("_bpm.portal", "添加一个私人群组")+"' width='12px' id='addTeamDlg' style='position:relative;left:9px;top:-2px' src=\"../apps/_bpm.platform/img/model/add.gif\" onclick='openTeam();return false;'></div>");
			} else {
				range.append("<div id='teamModel'  " + css + " class='groupStyle' value='2'>"+td+"</div>");
			}

		} else if ("department".equals(rangeName)) {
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
		StringBuilder companyList = new StringBuilder("");
		// Group style 4 gets only a placeholder option with an empty value and no company entries.
		if (groupStyle == 4) {
			companyList.append(
					"<option value=''>" + I18nRes.findValue("_bpm.portal", "请选择") + "</option>");
		} else {
			List<CompanyModel> h = CompanyCache.getList();
			if (h != null) {
				// The given company, when valid, becomes the first and default option, with its
				// name translated for the current user. Otherwise the first option is a
				// placeholder with value 0.
				if (companyModel != null && companyModel.isValid()) {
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
				CompanyModel model = CompanyCache.getModel(id);
				if (model != null && SecurityUtil.hasCompanySec(_me, model.getId())) {
					companyList.append(
							"<option value=" + model.getId() + " >" + model.getName() + "</option>");
				} else {
					// 特殊处理虚拟单位
					VUnitModel vModel = VCompanyCache.getModel(id);
					if ((vModel != null && SecurityUtil.hasVCompanySec(_me, vModel.getId()))) {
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
		String deptSourceField = UtilJson.optString(filter, "deptSourceField");
		String sourceField = UtilJson.optString(filter, "sourceField");
		// 设置源字段，主要用于获取特定字段下的数据，如果有部门源字段，一律优先于非部门源字段，如果无部门源字段，则部门源字段=源字段
		DispatcherRequest.getContext().getExchange().getParameters().put("sourceField", UtilString.isEmpty(deptSourceField) ? sourceField : deptSourceField);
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
				vDparment.put("DEPTNAME", vDept.getName());
				vDparment.put("DEPTID", vDept.getId());
				vDparment.put("DEPTNO", vDept.getNo());
				vDparment.put("EXT1", vDept.getExt1());
				vDparment.put("EXT2", vDept.getExt2());
				vDparment.put("EXT3", vDept.getExt3());
				vDparment.put("EXT4", vDept.getExt4());
				vDparment.put("EXT5", vDept.getExt5());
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
	
}
