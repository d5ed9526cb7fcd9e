package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

/**
 * Builds mobile address-book department lists as HTML fragments, appended to a StringBuilder
 * supplied by the caller.
 */
public class OrganizationAddressBookWeb extends ActionWeb {

	/**
	 * Appends a mobile department-list fragment to html. Only userRange "all" or "ownerdept"
	 * appends anything; any other value leaves html unchanged.
	 */
	private void getMobileDepartmentListHtml(Map<DepartmentModel, Boolean> deptListMap, String deptId, String type, StringBuilder html, String userRange, boolean isShowUpParent, JSONObject addressConfig, String keyWord) {
		// 标识是否是部门可选
		boolean isDeptAddress = false;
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
			
			leafType =UtilJson.optString(addressConfig.getJSONObject("addressSetting"), "leafType");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 是否显示向上按钮
		String upParentDeptHtml = "";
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
				showHistory(html, addressConfig, type);
			}
		}

		// 所属部门
		else if ("ownerdept".equals(userRange)) { // userRange::（所属部门/全部部门）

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
					"<div id='deptList' style='width:100%;" + deptOverflow + "' class=" + (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");
			// Unlike the "all" branch, this branch needs a non-null map.
			if(deptListMap.size() == 0) {
				html.append(
						"<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'>");
				html.append("<div class='mui-toast-message' style='background-color: #FAFAFA;'>"
						+ I18nRes.findValue("_bpm.portal", "没有部门数据") + "</div>");
				html.append("</div>");
			}else {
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

		// 所属部门
		else if ("ownerdept".equals(userRange)) { // userRange::（所属部门/全部部门）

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
		String dsTemp = addressConfigJO.getString("deptSourceField");
		String sTemp = addressConfigJO.getString("sourceField");
		String[] deptSourceFields;
		if (!UtilString.isEmpty(dsTemp)) {
			deptSourceFields = dsTemp.split(",");
		} else {
			deptSourceFields = sTemp.split(",");
		}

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
	
}
