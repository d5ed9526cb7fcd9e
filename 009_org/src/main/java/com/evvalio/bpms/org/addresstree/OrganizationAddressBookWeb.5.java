package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUISourceDataAbs;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.util.ChineseCahrToEnUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class OrganizationAddressBookWeb extends ActionWeb {

	UserContext _me;



	public String getMobileParentDepartmentUserHtml(String deptId, String addressConfig, String companyId, String type,
													String fullPathName) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		List<DepartmentModel> deptList = new ArrayList<DepartmentModel>();
		List<UserModel> userList = new ArrayList<UserModel>();
		JSONObject addressConfigJO = JSONArray.parseObject(addressConfig);// 公共函数传过来的配置;
		StringBuilder departmentHtml = new StringBuilder();
		StringBuilder userHtml = new StringBuilder();
		boolean isShowUpParent = false;
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		// 获取人员的排序方式
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		// 处理 上级单位
		Map<DepartmentModel, Boolean> deptListMap = new LinkedHashMap<DepartmentModel, Boolean>();

		// 扩展
		String appId = (String) DispatcherRequest.getContext().getExchange().getParameters().get("appId");
		// 获取所有是否存在高级模式的选择
		if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
			// 存在
			// 根据配置的数据源生成
			AddressUISourceDataAbs addressSourceData = null;
			if (addressConfigJO.containsKey("addressSetting")){
				JSONObject addressSetting = addressConfigJO.getJSONObject("addressSetting");
				String sourceDataClass = addressSetting.getString("sourceDataClass");
				try {
					addressSourceData = AddressBookWeb.getSourceDataClass(sourceDataClass,appId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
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

			JSONObject filterConfig = new JSONObject();
			filterConfig.put("filter", addressConfig);
			String addressJSON;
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
				addressJSON = this.getAdvancedJson("Department", deptId, "", "", "", filterConfig.toString());
			}
			JSONArray addressJA = JSONArray.parseArray(addressJSON);
			boolean isShowUser = false;
			// 根据配置筛选出通讯簿最低层级是个人，所有显示的部门中获取人员列表 ，原原先的上级部门下的人员
			Set<DepartmentModel> allShowingDepartmentList = this.getAllShowingDepartmentList(addressConfig);
			if (allShowingDepartmentList.contains(DepartmentCache.getModel(deptId))) {
				isShowUser = true;
			}
			for (Object addressObj : addressJA) {
				JSONObject addressJO = (JSONObject) addressObj;
				if (addressJO.containsKey("type") && addressJO.getString("type").equals("Department")) {
					deptList.add(DepartmentCache.getModel(addressJO.getString("DEPTID")));
				} else if (addressJO.containsKey("type") &&  addressJO.getString("type").equals("user")) {
					if(isShowUser) userList.add(UserCache.getModel(addressJO.getString("UID")));
				}
			}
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
				this.getDeptMapByRootDept("", addressConfig, deptList, deptListMap, searchDept);
				// 创建树部门的Html
				isShowUpParent = true;
				this.getMobileDepartmentListHtml(deptListMap, "0", "address", departmentHtml, userRange, isShowUpParent,
						JSONArray.parseObject(addressConfig), "");
				// 展示公司用户
				this.getParentUserHtml(userList, "0", "", userHtml, addressOrder, addressConfigJO, "");
			} else {
				// 其他部门下的HTML的获取
				// 根据根部门获取到可以直接显示的部门数据列表
				boolean searchDept = false;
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
				deptList = DepartmentCache.getListOfParentDepartment(departmentModel.getCompanyId(), deptId);
			}
			userList = IteratorUtils.toList(UserCache.getUserListOfDepartment(deptId));
			// 创建树部门的Html
			this.getMobileDepartmentListHtml(deptList, deptId, "address", departmentHtml, userRange, addressConfigJO, "");
			// 展示公司用户
			this.getParentUserHtml(userList, deptId, "", userHtml, addressOrder, addressConfigJO, "");
		}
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
		try {
			if (UtilJson.optString(addressConfigJO, "addressType").equals("dept")||"dept".equals(UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "leafType"))) {
				isDeptAddress = true ;
			}
			if(addressConfigJO.getJSONObject("addressSetting")!=null){
				choiceType =  UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "choiceType");
			}
		} catch (Exception e) {
		}
		if (isDeptAddress) {
			return;
		}
		String userDept = "";
		if (CompanyCache.getModel(dept) == null) {
			DepartmentModel model = DepartmentCache.getModel(dept);
			userDept = model != null ? model.getPathNameOfCache() : "";
		}
		if (!StringUtils.isEmpty(keyWord)) {
			userDept = I18nRes.findValue("_bpm.portal", "搜索结果");
		}
		html.append("<div class='mui-address-dept-div mui-checkbox mui-deparment-list-ellipsis'>" + userDept +
				("multiple".equals(choiceType)?"<input id='checkAll' type='checkbox' style='position:relative;float:right;top:4px !important;right:-4px !important' class='mui-address-checkbox right6'/>":"") + "</div>");

		// 根据排序方式来给用户排序
		Map<String, List<UserModel>> userMap = new HashMap<String, List<UserModel>>();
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
		Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
		if(parameters.containsKey("addressUserMap")){
			userMapJO = JSONArray.parseObject(parameters.get("addressUserMap")) ;
		}
		String addressType = "";
		if(parameters.containsKey("type")){
			addressType = escapeAttribute(parameters.get("type")) ;
		}
		boolean isDisplayMapText = "true".equalsIgnoreCase(SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText"));
		// 根据排序方式来显示用户
		if ("org".equals(addressOrder)) {
			if (userList == null || userList.size() == 0) {
				html.append(
						"<div class='mui-toast-container mui-active' style='position: static;margin-top: 40px;'><div class='mui-toast-message' style='background-color: #FAFAFA;'>"
								+ I18nRes.findValue("_bpm.portal", "没有人员数据") + "</div></div>");
			} else {
				html.append("<ul class='mui-table-view'>");
				JSONArray hasUser = new JSONArray() ;
				for (UserModel userModel : userList) {
					String src = SDK.getPortalAPI().getUserPhoto(this._me, userModel.getUID());
					String deptId = userModel.getDepartmentId();
					DepartmentModel deptModel = DepartmentCache.getModel(deptId);
					String deptFullName = deptModel.getPathNameOfCache();
					String deptName = deptModel.getNameI18N();
					String positionName = userModel.getPositionName();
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
					String userMapStr = "";
					if(isDisplayMapText){
						if(userMapJO.containsKey(userModel.getUID())){
							if(hasUser.contains(userModel.getUID())){
								userMapStr = "("+I18nRes.findValue("_bpm.portal", "兼")+")" ;
							}
							hasUser.add(userModel.getUID());
						}
					}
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

						String userMapStr = "";
						if(isDisplayMapText){
							if(userMapJO.containsKey(userModel.getUID())){
								userMapStr = "("+I18nRes.findValue("_bpm.portal", "兼")+")" ;
							}
						}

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
		html.append("</ul>");
		html.append("</div>");
	}

	private static String escapeAttribute(String text) {
		if (text == null) {
			return null;
		}
		return StringEscapeUtils.escapeHtml(text).replace("'", "&#39;");
	}

	
}
