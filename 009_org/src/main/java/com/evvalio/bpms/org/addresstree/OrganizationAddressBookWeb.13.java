package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public class OrganizationAddressBookWeb extends ActionWeb {

	UserContext _me;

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
		departmentJon.put("name", model.getName());
		departmentJon.put("DEPTNAME", model.getName());
		departmentJon.put("type", "Department");
		departmentJon.put("requestType", "Department");
		// 预留的字段
		departmentJon.put("param1", String.valueOf(model.getId()));
		departmentJon.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
		return departmentJon;
	}

	private Map<String, Object> getNodeObjectOfRole(String parentNode, RoleModel model, String pid, String companyId) {

		Map<String, Object> roleJson = new HashMap<String, Object>();
		roleJson.put("id", "AWS_NODE_OR_ID_" + model.getId());
		roleJson.put("name", model.getName());
		if (!pid.equals("root")) {
			roleJson.put("pid", parentNode);
		}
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
		String[] sourceArray = sourceIds.split(",");
		String[] atArray = atString.split(",");
		String result = "";
		UserContext admin = UserContext.fromUID("admin");
		for (int i = 0; i < atArray.length; i++) {
			String s = atArray[i];
			s = JavascriptEscape.unescape(s).replace("[[", "").replace("]]", "");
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
				if (record.containsKey("id")) {
					String uniqueId = record.getString("id");
					if (uniqueId == null || "".equals(uniqueId)) {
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
		records = delRepeatUser((JSONArray) records);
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
		JSONArray arrayTemp = new JSONArray();
		int jTemp = 0;
		int num = 0;
		for (int i = 0; i < array.size(); i++) {
			JSONObject newJsonObjectI = null;
			JSONObject newJsonObjectJ = null;
			if (num != 0) {
				jTemp = 0;
				for (int j = 0; j < arrayTemp.size(); j++) {
					newJsonObjectI = (JSONObject) array.get(i);
					newJsonObjectJ = (JSONObject) arrayTemp.get(j);
					String index_idI = newJsonObjectI.get("id").toString();
					String valueI = newJsonObjectI.get("userName").toString();
					String index_idJ = newJsonObjectJ.get("id").toString();
					String valueJ = newJsonObjectJ.get("userName").toString();
					if (!index_idI.equals(index_idJ) && !valueI.equals(valueJ)) {
						++jTemp;
						continue;
					} else {
						arrayTemp.remove(j);
						JSONObject newObject = new JSONObject();
						newObject.put("id", index_idI);
						newObject.put("userName", valueI);
						newObject.put("viewTime", newJsonObjectI.get("viewTime"));
						arrayTemp.add(newObject);
						break;
					}
				}
				if (jTemp - 1 == arrayTemp.size() - 1) {
					arrayTemp.add(array.get(i));
				}
			} else {
				arrayTemp.add(array.get(i));
			}
			num++;
		}
		return arrayTemp;
	}

	/**
	 * 显示历史记录
	 * 
	 * @param html
	 */
	private Object showHistory(StringBuilder html, JSONObject addressConfigJO, String type) {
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
				for (int i = userHistoryArr.size(); i > 0; i--) {
					Object record = userHistoryArr.get(i - 1);
					JSONObject records = JSONObject.parseObject(record.toString());

					if (records.containsKey("id")) {
						String uniqueId = records.getString("id");
						UserModel userModel = UserCache.getModelOfUniqueId(uniqueId);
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
				html.append(
						"<div data-value=''  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li' ><div "
								+ "class='mui-address-div' style='text-align: center;'>" + "没有人员数据"
								+ "</div></div>");

			}
			html.append("</div>");
		}
		return html;
	}
}
