package com.evvalio.bpms.org.addresstree;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * Address book web action. Builds the mobile HTML for the address picker:
 * the header buttons, the search box, the alphabet bar and the department
 * and user lists.
 */
public class OrganizationAddressBookWeb extends ActionWeb {

	public String getMobileUserListHtml(List<UserModel> userList, List<DepartmentModel> deptList, String deptId, String keyword,String type,String haveChooseUser,JSONObject addressConfigJO,String todoChoiceType){
		StringBuilder html = new StringBuilder();
		String addressOrder = SDK.getAppAPI().getProperty("_bpm.portal", "addressOrder");
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		String listOverflow = "";
		if("org".equals(addressOrder)){
			listOverflow="overflow:auto;";
		}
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
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+keyword+"' placeholder='"+I18nRes.findValue("_bpm.portal", "搜索人员")+"'>");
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
		getParentUserHtml(userList, deptId, keyword, html,addressOrder,addressConfigJO,todoChoiceType);
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");
		return html.toString();
	}
	public String getMobileUserListHtmlBySourceData(JSONArray sourceData, JSONObject addressConfigJO, String keyWord,boolean isShowUpParent ,String fullPathName,String nodeId,String nodeType,JSONObject parentNode) {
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
		String userBackClick ="";
		String userChooseOk ="";
		String searchPerson ="";
		html.append("<header class='mui-bar mui-bar-nav' id='userHeader' style='background-color:#fff;'>");
		html.append("<button type='button' class='mui-action-back mui-btn mui-btn-blue mui-btn-link mui-btn-nav mui-pull-left' onclick='"+userBackClick+"' id='chooseUserBack'><span class='mui-icon mui-icon-left-nav' style='padding-right:0;color:#4d4d4d'></span><span style='color:#343434;'>"+I18nRes.findValue("_bpm.portal", "返回")+"</span></button>");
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
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+keyWord+"' placeholder='"+p_text+"'>");
		html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;position:absolute;right:15px;'><span class='mui-icon' style='background:url(../commons/img/mobile_search.png) no-repeat;height:20px;width:24px;background-size:22px;position:relative;top:2px' id='searchPersonIcon'  onclick=\""+searchPerson+"\"></span></span>");
		html.append("</div>");
		if("alphabet".equals(addressOrder)){
			html.append("<div class='mui-indexed-list-bar' style='height:calc(100% - 30px);margin-top: 30px;'>");
			html.append("<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
			html.append("</div>");
		}
		html.append("<div class='mui-indexed-list-alert'></div>");
		html.append("<div id='listDiv' class='mui-indexed-list-inner' style='height:calc(100% - 41px)'>");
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
		html.append("<input type='search' class='mui-input-clear' style='width:100%;padding-left:10px;padding-right:30px;border:1px solid #eaeaea;' id='searchPerson' value='"+keyWord+"' placeholder='"+p_text+"'>");
		html.append("<span style='height: 40px;line-height: 40px;vertical-align: middle;position:absolute;right:15px;'><span class='mui-icon' style='background:url(../commons/img/mobile_search.png) no-repeat;height:20px;width:24px;background-size:22px;position:relative;top:2px' id='searchPersonIcon'  onclick=\""+searchPerson+"\"></span></span>");
		html.append("</div>");
		if("alphabet".equals(addressOrder)){
			html.append("<div class='mui-indexed-list-bar' style='height:calc(100% - 30px);margin-top: 30px;'>");
			html.append("<a>A</a><a>B</a><a>C</a><a>D</a><a>E</a><a>F</a><a>G</a><a>H</a><a>I</a><a>J</a><a>K</a><a>L</a><a>M</a><a>N</a><a>O</a><a>P</a><a>Q</a><a>R</a><a>S</a><a>T</a><a>U</a><a>V</a><a>W</a><a>X</a><a>Y</a><a>Z</a>");
			html.append("</div>");
		}
		html.append("<div class='mui-indexed-list-alert'></div>");
		html.append("<div id='listDiv' class='mui-indexed-list-inner' style='height:calc(100% - 41px)'>");
		if(StringUtils.isEmpty(deptId)){
			getMobileDepartmentListHtml(vDeptListMap, deptId, type, html,userRange,isShowUpParent,addressConfigJO);
		}else{
			getMobileDepartmentListHtml(vDeptListMap, deptId, type, html,userRange,isShowUpParent,addressConfigJO);
		}
		if(!isDeptAddress){
			getParentUserHtml(userList, deptId, keyWord, html,addressOrder,addressConfigJO,"");
		}
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");
		return html.toString();
	}
}
