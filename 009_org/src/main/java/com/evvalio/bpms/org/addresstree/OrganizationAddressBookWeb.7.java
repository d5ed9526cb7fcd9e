package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class OrganizationAddressBookWeb extends ActionWeb {

	UserContext _me;

	/**
	 * Attribute values in this class are single-quoted, and commons-lang escapeHtml leaves the
	 * apostrophe alone, so it is turned into &#39; here. Null in gives null out.
	 */
	private static String escapeHtml(String s) {
		String escaped = StringEscapeUtils.escapeHtml(s);
		return escaped == null ? null : escaped.replace("'", "&#39;");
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
		String upParentDeptHtml = "";// 上级部门
		DepartmentModel model;

		List<CompanyModel> companyList = new ArrayList<>();
		String name = I18nRes.findValue("_bpm.portal","部门");
		//部门为默认部门或了单位
		if (("0".equals(deptId) || "-1".equals(deptId))) {
			name = I18nRes.findValue("_bpm.portal","单位");
			//加载所有单位列表
			List<CompanyModel> tmpCompanyList = CompanyCache.getAccessedCompanyByUser(getContext());
			//配置支持的单位列表
			String companyListStr = "";
			// With no companyList configured, every company the user can access is listed.
			if (!addressConfigJO.isEmpty()) {
				companyListStr = UtilJson.optString(addressConfigJO, "companyList", "");
			}
			if (!companyListStr.equals("")) {
				for (CompanyModel model2 : tmpCompanyList) {
					if (companyListStr.contains(model2.getId())) {
						companyList.add(model2);
					}
				}
			} else {
				companyList.addAll(tmpCompanyList);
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
			deptList = DepartmentCache.getDepartmentListOfLayer(1, deptId);
			upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:10px;' id='upParentDept' value='0'>" + I18nRes.findValue("_bpm.portal","单位") + "</div>";
		} else if ((model = DepartmentCache.getModel(deptId)) != null) {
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
				String rootDeptId = parDeptModel.getId();
				if (!rootDeptId.equals(model.getId())) {
					upParentDeptHtml = "<div class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' value='" + escapeHtml(model.getParentDepartmentId()) + "'>" + I18nRes.findValue("_bpm.portal","上级部门") + "</div>";
				}
			}
		}

		// A fixed 120px box keeps a long department list scrollable without pushing down the
		// recent contacts section.
		String deptOverflow ="min-height:120px;max-height:120px;overflow:auto;";

		html.append("<div class='mui-address-dept-div mui_address-dept-span'>" + "<span>" + name + "<span style='font-size:10px;color:#b1aeae;'>(" + I18nRes.findValue("_bpm.portal","滑动下方区域显示更多") + ")</span></span>" + upParentDeptHtml + "</div>");
		html.append("<div id='deptList' style='width:100%;"+deptOverflow+"'>");
		// The empty message is shown only when both the department list and the company list are
		// empty.
		if ((deptList == null || deptList.size() == 0) && (companyList == null || companyList.size() == 0)) {
			html.append("<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'><div class='mui-toast-message' style='background-color: #FAFAFA;'>" + I18nRes.findValue("_bpm.portal","没有") + name + I18nRes.findValue("_bpm.portal","数据") + "</div></div>");

		} else {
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
			JSONArray userHistoryArr = getUserSelectHistory(getContext().getUID());
			if (userHistoryArr.size() > 0) {
				// History rows are tagged "task" only when type is "task", and "user" otherwise.
				String addressType = "user";
				if ("task".equals(type)) {
					addressType = "task";
				}
				boolean isDisplayMapText = "true".equalsIgnoreCase(SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText"));
				JSONObject addressSetting = JSONObject.parseObject(UtilJson.optString(addressConfigJO, "addressSetting"));
				String choiceType = UtilJson.optString(addressSetting, "choiceType");
				// Walks the history array backwards, so the last stored entry is rendered first.
				for (int i = userHistoryArr.size(); i > 0; i--) {
					Object o = userHistoryArr.get(i - 1);
					JSONObject records = JSONObject.parseObject(o.toString());

					if (records.containsKey("id")) {
						String uniqueId = records.getString("id");
						UserModel userModel = UserCache.getModelOfUniqueId(uniqueId);
						if (userModel != null) {
							String uid = userModel.getUID();
							String src = SDK.getPortalAPI().getUserPhoto(this._me, uid);
							String departmentId = userModel.getDepartmentId();
							DepartmentModel deptModel = DepartmentCache.getModel(departmentId);
							String deptName = deptModel.getPathNameOfCache();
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
				html.append("<div data-value=''  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' >");
				html.append("<div class='mui-address-div' style='text-align: center;'>没有人员数据</div>");
				html.append("</div>");
			}
			html.append("</div>");
		}
	}
}
