package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class OrganizationAddressBookWeb extends ActionWeb {

	private boolean getDeptMapByRootDept(String deptId, String addressConfig, List<DepartmentModel> deptList, Map<DepartmentModel, Boolean> deptListMap, boolean searchDept){
		boolean isShowUpParent = true;
		int highestDeptLayer = getHighestDeptLayer(deptList);
		
		if(StringUtils.isEmpty(deptId)){
			for(DepartmentModel departmentModel:deptList){
				if(departmentModel.getLayer() != highestDeptLayer && !searchDept){
					int rootDeptLayer = departmentModel.getLayer();
					for(int i=rootDeptLayer;i>highestDeptLayer;i--){
						//找父部门，当前的部门不可见
						if(DepartmentCache.getModel(departmentModel.getParentDepartmentId()) != null){
							departmentModel = DepartmentCache.getModel(departmentModel.getParentDepartmentId());
						}
					}
					deptListMap.put(departmentModel, false);
					continue;
				}else{
					deptListMap.put(departmentModel, true);
				}
				
			}
		}else{
			Set<DepartmentModel> allShowingDepartmentList = getAllShowingDepartmentList(addressConfig);
			Set<DepartmentModel> notShowUserDepartmentList = getNotShowUserDepartmentList(addressConfig,highestDeptLayer);
			for(DepartmentModel departmentModel:deptList){
				if(!StringUtils.isEmpty(JSONArray.parseObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId"))){
					if(notShowUserDepartmentList.contains(departmentModel)){
						deptListMap.put(departmentModel, false);
					}
					if(allShowingDepartmentList.contains(departmentModel)){
						deptListMap.put(departmentModel, true);
					}
				}else{
					deptListMap.put(departmentModel, true);
				}
			}
		}
		
		return isShowUpParent;
	}
	
	
	private static String escapeHtmlAttr(String value) {
		return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}
	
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
		Set<DepartmentModel> allShowingDepartmentList = new HashSet<DepartmentModel>();
		String[] rootDeptIds = new String[] {};
		String rootDetpId = JSONArray.parseObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId");
		if(!UtilString.isEmpty(rootDetpId)){
			rootDeptIds = rootDetpId.split("\\|");
		}
		//需要显示的部门
		for (String rootDeptId : rootDeptIds) {
			if(!StringUtils.isEmpty(rootDeptId.trim())){
				List<DepartmentModel> departmenList = new ArrayList<>();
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
		Set<DepartmentModel> notShowUserDepartmentList = new HashSet<DepartmentModel>();
		String[] rootDeptIds = new String[] {};
		String rootDetpId = JSONArray.parseObject(addressConfig).getJSONObject("addressSetting").getString("rootDetpId");
		if(!UtilString.isEmpty(rootDetpId)){
			rootDeptIds = rootDetpId.split("\\|");
		}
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
				for (int i = rootDeptLayer; i > highestDeptLayer; i--) {
					departmentModel = DepartmentCache.getModel(departmentModel.getParentDepartmentId());
					if(departmentModel == null){//父部门不存在时停止向上查找
						break;
					}
					DepartmentModel tempDepartmentModel = departmentModel;
					notShowUserDepartmentList.add(tempDepartmentModel);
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
		JSONObject addressConfigJO = JSONArray.parseObject(addressConfig);
		AdvancedAddressModel advancedAddressModel = new AdvancedAddressModel();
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
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		String userRange =SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		String listOverflow="";
		if("org".equals(addressOrder)){
			listOverflow="overflow:auto;";
		}

		String teamPerson = "document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.openTeam();return false;";
		String userChooseOk = "document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.chooseDone();return false;";
		String searchPerson = "document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.searchPerson();return false;";
		String userBackClick="document.getElementById('dialog_toolbar_extend_btn_action_page_frame_mobile').contentWindow.chooseUserBack();return false;";
		if("address".equals(type)){
			userBackClick = "";
			userChooseOk = "";
			searchPerson = "";
		}
		//用户返回
		html.append("<header class='mui-bar mui-bar-nav' id='userHeader' style='background-color:#fff;'>");
		html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='"+userBackClick+"' id='chooseUserBack'><span class='mui-icon mui-icon-left-nav' style='padding-right:0;color:#4d4d4d'></span><span style='color:#343434;'>"+I18nRes.findValue("_bpm.portal", "返回")+"</span></button>");

		//多选情况下，显示确定按钮
		if("multiple".equals(choiceType)) {
			html.append("<button type='button' id='choosePersondone' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' onclick='"+userChooseOk+"'>"+I18nRes.findValue("_bpm.portal", "确定")+"</button>");
		}
		//清空按钮
		html.append("<button type='button' id='emptyAddress' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right' >"+I18nRes.findValue("_bpm.portal", "清空")+"</button>");

		//添加群组
		String leafType=UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "leafType");
		String range=UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "range");
		if("user".equals(leafType) && range.contains("team") && !"task".equals(type)){
			html.append("<button type='button' class='mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-right'  id='openteamdialog'>"+I18nRes.findValue("_bpm.portal", "群组")+"</button>");
		}

		html.append("</header>");

		html.append("<div class='mui-content'>");
		html.append("<div id='list' class='mui-indexed-list mui-address-list' style='"+listOverflow+"'>");

		html.append("<div class='mui-indexed-list-search mui-input-row mui-search' style='padding:8px;'>");
		String placeholder = isDeptAddress ? I18nRes.findValue("_bpm.portal", "搜索部门") : I18nRes.findValue("_bpm.portal", "搜索人员");
		// 关键字写入属性值前转义
		String safeKeyWord = keyWord == null ? null : StringEscapeUtils.escapeHtml(keyWord).replace("'", "&#39;");
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+safeKeyWord+"' placeholder='"+placeholder+"'>");
		html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;position:absolute;right:15px;'><span class='mui-icon' style='background:url(../commons/img/mobile_search.png) no-repeat;height:20px;width:24px;background-size:22px;position:relative;top:2px' id='searchPersonIcon'  onclick=\""+searchPerson+"\"></span></span>");
		
		html.append("</div>");

			//右侧检索列表开始
		if("alphabet".equals(addressOrder)){
			html.append("<div class='mui-indexed-list-bar' style='height:calc(100% - 30px);margin-top: 30px;'>");
			html.append("<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
			html.append("</div>");
			//右侧检索列表结束
		}

		html.append("<div class='mui-indexed-list-alert'></div>");
		html.append("<div id='listDiv' class='mui-indexed-list-inner' style='height:calc(100% - 41px)'>");

		if(StringUtils.isEmpty(deptId)){
			//获取部门列表
			getMobileDepartmentListHtml(deptListMap, deptId, type, html, userRange, isShowUpParent, addressConfigJO, keyWord);
		}else{
			getMobileDepartmentListHtml(deptListMap, deptId, type, html, userRange, isShowUpParent, addressConfigJO, keyWord);
		}
		
		if(!isDeptAddress){
			//获取部门下人员列表
			getParentUserHtml(userList, deptId, keyWord, html, addressOrder, addressConfigJO, "");
		}

		html.append("</div>");
		html.append("</div>");
		html.append("</div>");

		return html.toString();
	}
	/**
	 * 根据人员的数据源显示
	 */
    public String getMobileUserListBySourceData(StringBuilder userHtml, JSONArray sourceData, JSONObject addressConfigJO, String keyWord, boolean isShowUpParent, String fullPathName, String nodeId, String nodeType, JSONObject parentNode) {
        String choiceType = "multiple";
        try {
            choiceType = UtilJson.optString(addressConfigJO.getJSONObject("addressSetting"), "choiceType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String userDept = UtilString.isNotEmpty(fullPathName) ? escapeHtmlAttr(fullPathName) : "";
        if(!StringUtils.isEmpty(keyWord)){
        	userDept = I18nRes.findValue("_bpm.portal", "搜索结果");
        }
        userHtml.append("<div class='mui-address-dept-div mui-deparment-list-ellipsis'>" + userDept + "</div>");
        userHtml.append("<ul class='mui-table-view'>");
        Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
        String addressType = "";
        if (parameters.containsKey("type")) {
            addressType = escapeHtmlAttr(parameters.get("type"));
        }
        for (int i = 0; i < sourceData.size(); i++) {
            JSONObject json = sourceData.getJSONObject(i);

            if ("user".equals(json.getString("type"))) {
                json.getString("deptId");
                String deptFullName = json.getString("deptFullName");
                String deptName = json.getString("deptName");
                String value = "";
                if (addressConfigJO != null && addressConfigJO.getBooleanValue("isAdvMode")) {
                    JSONArray sourceValueJA = getSourceValueJABySourceData(addressConfigJO, json);
                    value = json.getString("sourceId") + "$" + json.getString("name") + "$$" + json.getString("USERNAMEALIAS") + "$" + sourceValueJA.toString();
                }
                //搜索的情况下，显示用户所属组织信息
                String extendStr="";
                String extendDeptFullNameStr="";
                String muiaddressdivStyle="";
                if (!StringUtils.isEmpty(keyWord)){
                	extendStr = "<span class='mui-address-user-extend'>&nbsp;&nbsp;("+ deptName + ")</span>";
                	extendDeptFullNameStr = "<br/><span class='mui-address-user-extend'>" + deptFullName + "</span>";
                	muiaddressdivStyle= "style='line-height:21px;'";
                }
                
                if (choiceType.equals("multiple") || choiceType.equals("")) {
                    userHtml.append("<li data-value='' onclick='mobileDialogOpen.changeAddressData(this)' nodeType='" + json.getString("type") + "'  class='mui-table-view-cell mui-indexed-list-item mui-checkbox mui-right mui-address-li'>");
                    userHtml.append("<div class='mui-address-li-div'><img class='mui-address-img' src='../commons/img/photo.png'></div>");
                    userHtml.append("<div class='mui-address-div' "+muiaddressdivStyle+"><input value='" + value + "' name='choosePersonCheck' type='checkbox' class='mui-address-checkbox right6'/>" + "<a class='mui-deparment-list-ellipsis'>" + json.getString("name")+extendStr+extendDeptFullNameStr + "</a></div>");
                    userHtml.append("</li>");
                } else {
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
        if(isShowUpParent){
        	if(parentNode != null){
        		parentNode.getString("type");
        		upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' fullpathname='"+escapeHtmlAttr(parentNode.getString("fullPathName"))+"' type= '"+parentNode.getString("type")+"' value='"+parentNode.getString("id")+"'>"
        			+ "<font size='3'>"+I18nRes.findValue("_bpm.portal", "上一级")+"</font>"
        			+ "</a>";
        	}else if (UtilString.isNotEmpty(nodeId) && UtilString.isNotEmpty(nodeType)) {//无父节点时仍显示上一级
        		upParentDeptHtml = "<a class='mui-pull-right' style='color:#007aff !important;padding-right:32px;' id='upParentDept' fullpathname = '' ,type= '' value=''>"
        			+"<font size='3'>"+I18nRes.findValue("_bpm.portal", "上一级")+"</font>"
        			+"</a>";
        	}
        }
        String deptOverflow = "min-height:120px;max-height:120px;overflow:auto;";
        String fullDeptName=I18nRes.findValue("_bpm.portal", "单位");
        if(UtilString.isNotEmpty(fullPathName)){
        	fullDeptName = escapeHtmlAttr(fullPathName);
        }
        if(isDeptAddress && UtilString.isNotEmpty(keyWord)){//查询的时候
        	fullDeptName = "搜索结果";
        }
        
        departmentHtml.append("<div class='mui-address-dept-div'><span class='fullDeptName'>"+fullDeptName+"</span>" + upParentDeptHtml + "</div>");
        departmentHtml.append("<div id='deptList' style='width:100%;" + deptOverflow + "' class=" + (choiceType.equals("multiple") ? "mui-checkbox" : "mui-radio") + ">");

        for (int i = 0; i < sourceData.size(); i++) {
            JSONObject json = sourceData.getJSONObject(i);
            if ("company".equals(json.getString("type")) || "dept".equals(json.getString("type"))) {
                departmentHtml.append("<div class='mui-input-row mui-address-dept-row' fullpathname = '" + (json.containsKey("fullPathName") ? json.getString("fullPathName") : "") + 
                		"' nodeType='"+json.getString("type")+"' name='mui-address-dept-user-click' value='" + json.getString("id") + "' >");
                if (isDeptAddress && "dept".equals(json.getString("type"))) {
                    String deptSourceVal = getDeptSourceValueJABySourceData(addressConfigJO, json);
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
}
