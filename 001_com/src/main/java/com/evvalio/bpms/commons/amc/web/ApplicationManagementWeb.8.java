package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.amc.util.AppComparator;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApplicationManagementWeb extends AMCWeb {
	String twoLevelRootPath = "../commons/img/";
	String ext = ".png";
	

	public String getParamesJSON(String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String nodeIcon=twoLevelRootPath+"geometry_16"+ext;
		String groupIcon=twoLevelRootPath+"folder_16"+ext;
		String rootIcon=twoLevelRootPath+"settings_16"+ext;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app == null) {
			throw new AWSObjectNotFindException(I18nRes.findValue(
					"_bpm.platform", "应用不存在") + "，AppId:" + appId);
		}
		Map<String, String> groups = new LinkedHashMap<String, String>();
		Map<String, AppContextProperty> propertys = app.getProperty();
		List<AppContextProperty> appContextPropertyList =  new ArrayList<AppContextProperty>();
		for (Iterator<AppContextProperty> it = propertys.values().iterator(); it
				.hasNext();) {
			AppContextProperty appProperty = it.next();
			String groupName = appProperty.getGroup();
			groups.put(groupName, groupName);
			appContextPropertyList.add(appProperty);
		}
		Iterator<String> itGroups = groups.values().iterator();
		JSONArray tree =new JSONArray();
		JSONObject root = new JSONObject();
		root.put("id","root");
		root.put("name",I18nRes.findValue(
				"_bpm.platform", "参数列表"));
		root.put("open", true);
		root.put("icon", rootIcon);
		tree.add(root);
		int i= 0;
		int n = 0;
		while (itGroups.hasNext()) {
			i++;
			String groupName = itGroups.next();
			boolean isHasSystem = false;
			boolean isHidden = getGroupIsHidden(groupName,appContextPropertyList);
			if(!isHidden){
				for(AppContextProperty appContextProperty:appContextPropertyList){
					if(appContextProperty.getGroup().equals(groupName)&&!appContextProperty.getAction().equals("hidden")){
					 	if(appContextProperty.isSystem()){
							  isHasSystem = true;
						}
					}
				}
				JSONObject group = new JSONObject();
				String groupId ="group_"+i;
				UUIDGener.getObjectId();
				group.put("id",groupId);
				group.put("name",I18nRes.findValue(
					"_bpm.platform", groupName));
				if(i<=1){
					group.put("open", true);
				}else{
					group.put("open", false);
				}
				group.put("pid", "root");
				group.put("isHasSystem", isHasSystem);
				group.put("icon", groupIcon);
				group.put("isGroup", true);
				tree.add(group);
				int count = 0;
				for(AppContextProperty appContextProperty:appContextPropertyList){
					if(appContextProperty.getGroup().equals(groupName)&&!appContextProperty.getAction().equals("hidden")){
					  	if(!appContextProperty.isSystem()){ 
							  
							  count++;
							  n++;
							  JSONObject jsonPro = new JSONObject();
							  JSONObject node = new JSONObject();
							  jsonPro.put("action", appContextProperty.getAction());
							  jsonPro.put("group", appContextProperty.getGroup());
							  jsonPro.put("name", I18nRes.findValue(
									"_bpm.platform", appContextProperty.getName()));
							  jsonPro.put("title",appContextProperty.getTitle());
							  jsonPro.put("type", appContextProperty.getType());
							  jsonPro.put("value", appContextProperty.getValue());
							  jsonPro.put("issystem", appContextProperty.isSystem());
							  jsonPro.put("htmlValue", getHtmlEditor(appContextProperty,appId));
							  jsonPro.put("htmlDesc", getHtmlDesc(appContextProperty,appId));
							  //树节点
							  String nodeId1 ="node_"+n;
							  node.put("id",nodeId1);
							  node.put("name",I18nRes.findValue(
										"_bpm.platform", appContextProperty.getTitle())+(appContextProperty.isSystem()?"("+I18nRes.findValue(
												"_bpm.platform", "系统参数")+")":""));
							  node.put("pid",groupId);
							  node.put("pName",I18nRes.findValue(
										"_bpm.platform", groupName));
							  node.put("pro", jsonPro);
							  node.put("isHasSystem", appContextProperty.isSystem());
							  node.put("group", I18nRes.findValue(
										"_bpm.platform", groupName));
							  node.put("isGroup", false);
							  node.put("icon", nodeIcon);
							  tree.add(node);
						}
					}
				}
			}
		}
		ro.setData(tree);
		return ro.toString();

	}

	private String getHtmlEditor(AppContextProperty appContextProperty,
			String appId) {
		StringBuilder htmlEditor = new StringBuilder();
		String disabled = "";
		String readOnly = "";
		if (appContextProperty != null) {
			if (appContextProperty.getAction().equals("disabled")) {
				disabled = "disabled";
				readOnly = "readOnly";
			}
			htmlEditor.append("<div class='prameUIDiv'>");
			if (appContextProperty.getType().equals("input")) {
				htmlEditor.append("<input  " + readOnly
						+ " id='htmlEditor' class='paramUIInput'  value='"
						+ Html.encodeForHTML(appContextProperty.getValue()) + "'  class=\"txt\"  "
						+ " />");
				htmlEditor.append("<a href=\"#\" onclick=\"popDialog('"
						+ readOnly
						+ "')\" class='paramUIZoom'><img  src=\"../commons/img/popup.png\"  awsui-qtip=\""
						+ I18nRes.findValue("_bpm.platform", "点击放大输入窗口")
						+ "\"  /></a>");
			} else if (appContextProperty.getType().equals("textarea")) {
				htmlEditor
						.append("<textarea " + readOnly + " class='paramUITextarea' id=\"htmlEditor\"  >"
								+ Html.encodeForHTML(appContextProperty
										.getValue()) + "</textarea>");
				htmlEditor
						.append("<a href=\"#\" onclick=\"popDialog('"
								+ readOnly + "')\" class='paramUIZoom'>"
								+ "<img  src=\"../commons/img/popup.png\" awsui-qtip=\""
								+ I18nRes.findValue("_bpm.platform", "点击放大输入窗口")
								+ "\" /></a>");
			} else if (appContextProperty.getType().equals("cc.mail")) {
				htmlEditor.append("");
			} else if (appContextProperty.getType().equals("select")) {
				htmlEditor.append(getCCDataBase(appContextProperty.getValue(),
						disabled));
			} else if (appContextProperty.getType().equals("combox")) {
				htmlEditor.append(getCombox(appContextProperty.getValue(),
						appContextProperty.getRef(), disabled));
			} else if (appContextProperty.getType().equals("password")) {
				String value = appContextProperty.getValue();
				try {
					value = new String(AES.decrypt(Base64.decode(value
							.getBytes(Charset.forName("UTF-8"))), new MD5()
							.toDigest(appId)));

				} catch (Exception e) {
					e.printStackTrace();
				}

				htmlEditor
						.append("<input  "
								+ readOnly
								+ " type=\"password\"  id='htmlEditor' class='paramUIInput' value='"
								+ Html.encodeForHTML(value) + "'   class=\"txt\"  " + " />");
			} else if (appContextProperty.getType().equals("address")) {
				htmlEditor
						.append("<input  "
								+ readOnly+ " id='htmlEditor' class='paramUIInput'  value='"
								+ Html.encodeForHTML(appContextProperty.getValue()) + "'  class=\"txt\"  "
								+ " />");
				htmlEditor
						.append("<script>"
								+ "$(document).ready(function(){ $('#htmlEditor').address(); });"
								+ "</script>");

			}
			htmlEditor.append("</div>");
		}
		return htmlEditor.toString();
	}

	private String getCCDataBase(String databaseName, String disabled) {
		String sel = "";
		StringBuilder sBuilder = new StringBuilder("<select " + disabled
				+ " class='paramUISelect' id='htmlEditor' >");
		sBuilder.append("<option value=''>"
				+ I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		Map<Integer, CCModel> ccModels = CCCache.getInstance().getListByType(
				"jdbc");
		for (int i = 0; i < ccModels.size(); i++) {
			CCModel ccModel = ccModels.get(i);
			if (databaseName.equals(ccModel.getId())) {
				sel = "selected";
			}
			sBuilder.append("<option " + sel + " value='" + ccModel.getId()
					+ "' >" + CCUtil.getName(ccModel) + "</option>");
			sel = "";
		}
		sBuilder.append("</select>");
		sBuilder.append("<a style=\"margin-left: 10px;\" href=\"\" onclick=\"editCCJDBC();return false;\">");
		sBuilder.append("<img src=\"../apps/_bpm.platform/img/model/comments.gif\" awsui-qtip=\""
				+ I18nRes.findValue("_bpm.platform", "编辑") + "\"></a>");
		return sBuilder.toString();

	}	

	private String getCombox(String value, String refVal, String disabled) {
		StringBuilder sBuilder = new StringBuilder("<select " + disabled
				+ " class='paramUISelect' id='htmlEditor' >");
		String[] refValArr = (refVal == null || refVal.length() <= 0) ? null
				: refVal.split("\\|");
		String sel = "";
		String tempHtm ="";
		String tempVal ="";
		String tempStr = "";
		if (refValArr != null) {
			for (int i = 0; i < refValArr.length; i++) {
				tempStr = refValArr[i];
				if(tempStr.replace("\\:","%").indexOf(":")>-1){   
					  tempStr = refValArr[i].replace("\\:","%");
					  tempHtm = tempStr.substring(0, tempStr.indexOf(":")).replace("%",":");
					  tempVal = tempStr.substring(tempStr.indexOf(":")+1).replace("%",":");
				}else{    
					  tempHtm = tempStr;
					  tempVal = tempStr;
				}
				if (value.equals(tempVal)) {
					sel = "selected";
				}
				sBuilder.append("<option value='" + tempVal + "' " + sel + ">"
						+ tempHtm + "</option>");
				sel = "";
			}
		}
		sBuilder.append("</select>");
		return sBuilder.toString();
	}

	private String getHtmlDesc(AppContextProperty appContextProperty,
			String appId) {
		StringBuilder htmlEditor = new StringBuilder();
		String disabled = "";
		String descDisabled = "";
		if (appContextProperty != null) {
			if (appContextProperty.getAction().equals("disabled")) {
				disabled = "disabled";
			}
			htmlEditor
					.append("<textarea "+ disabled + " class='paramInfoDesc' "
							+ descDisabled
							+ "  id=\"htmlEditorDesc\">"
							+ (appContextProperty.getDesc() == null ? ""
									: appContextProperty.getDesc().replaceAll(
											"<br>", "\n")) + "</textarea>");
		}
		return htmlEditor.toString();
	}

	private boolean getGroupIsHidden(String groupName,List<AppContextProperty> appContextPropertyList){
	      boolean isHidden = true;
	      int groupNamePropertyCount = 0;
	      int count=0;
	      for(AppContextProperty appContextProperty:appContextPropertyList){
	    	  if(appContextProperty.getGroup().equals(groupName)){
	    		  groupNamePropertyCount++;
	    		  if(appContextProperty.getAction().equals("hidden")){
	    			  count++;
	    		  }
	    	  }
	      }
	      if((groupNamePropertyCount-count)>0){
	    	  isHidden = false; 
	      }
	      return isHidden;
	}
	
	
	
	/**
	 * 应用详情-消息记录页面，读取消息列表
	 * @param appId
	 * @param page
	 * @param isPage
	 * @param mesLevel
	 * @return JSON
	 */
	public String getAppManagerMessageByPage(String appId, int page,
			boolean isPage, String mesLevel) {
		ResponseObject ro = ResponseObject.newOkResponse();
		int maxPage = 50;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		StringBuilder html = new StringBuilder();
		int totalPage = 0;
		if (app != null) {
			List<AppLogMsg> messageList = AMCUtil.getMessageListByApp(appId,
					mesLevel);
			Collections
					.sort(messageList, new AppComparator.MessageDateComparatorDESC());
			int total = messageList.size();
			int start = 0;
			int end = total;
			if (isPage) {
				start = (page - 1) * maxPage;
				end = page * maxPage;
				end = end > total ? total : end;
			}
			for (int i = start; i < end; i++) {
				AppLogMsg appLogBean = messageList.get(i);
				html.append("<tr>");
				html.append(getLiDiv(appLogBean));
				html.append("</tr>");
			}
			totalPage = messageList.size() % maxPage > 0 ? messageList.size()
					/ maxPage + 1 : messageList.size() / maxPage;
		}
		JSONObject json = new JSONObject();
		json.put("html", html.toString());
		json.put("totalPage", totalPage);
		ro.setData(json);
		return ro.toString();
	}

	private String getLiDiv(AppLogMsg appLogBean) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder html = new StringBuilder();
		String css1 = "info1";
		String css2 = "unread";
		String level = appLogBean.getLevel();
		boolean isRead = appLogBean.isRead();
		isRead = true;
		appLogBean.setRead(isRead);
		if (level.equals("err")) {
			css1 = "error1";
		} else if (level.equals("warn")) {
			css1 = "warn1";
		}
		if (isRead) {
			css2 = "read";
		}
		html.append("<td align='center' style='width:5%;'><div  class='icon " + css1
				+ "'></div></td>");
		html.append("<td style='width:80%;'><div  class='ellipsis " + css2
				+ "' style='margin:5px;line-height:25px;' title='"
				+ I18nRes.findValue("_bpm.platform", appLogBean.getMsg()) + "' >"
				+ I18nRes.findValue("_bpm.platform", appLogBean.getMsg())
				+ "</div></td>");
		html.append("<td style='white-space: nowrap;' >"
				+ dateFormat.format(appLogBean.getTime()) + "</td>");
		return html.toString().replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;");
	}

	/**
     * 应用依赖列表
	 * @param appId
	 * @return HTML table rows
     */
	private String getReverseDepend(String appId) {
		StringBuilder reverseDepend = new StringBuilder();
		List<AppContext> reverseDepandList = AMCUtil.getReverseDependApps(appId);
		if (reverseDepandList.size() > 0) {
			for (AppContext tApp : reverseDepandList) {
				String css = "normal";
				if (!tApp.getRuntimeState().equals("ACTIVE"))
					css = "error";
				reverseDepend.append("<tr>");
				reverseDepend
						.append("<td width='5px'><div class='bar " + css
								+ "' style='margin-top:0px;'></div></td><td class='list'>"
								+ tApp.getName() + "</td>");
				reverseDepend.append("</tr>");
			}
		} else {
			reverseDepend.append("<tr>");
			reverseDepend.append("<td width='5px'>"
					+ "</td><td class='list'>"
					+ I18nRes.findValue("_bpm.platform", "无") + "</td>");
			reverseDepend.append("</tr>");
		}
		return reverseDepend.toString();
	}

	private String getAppDepend(AppContext app) {
		StringBuilder appDepand = new StringBuilder();
		AppContext dependApp=null;
		AppContextDepend appDependContext = app.getDepend();
		if (appDependContext != null) {
			dependApp=AppsAPIManager.getInstance().getAppContext(appDependContext.getAppId());
			String css = "normal";
			if (dependApp != null) {
				if (!dependApp.getRuntimeState().equals("ACTIVE"))
					css = "error";
				if(dependApp!=null){
					appDepand.append("<tr>");
					appDepand
							.append("<td width='5px'><div class='bar " + css
									+ "' style='margin-top:0px;'></div></td><td class='list'>"
									+ dependApp.getName()+"("+ dependApp.getVersion()+")" + "</td>");
					appDepand.append("</tr>");	
				}
			} else {
				appDepand.append("<tr>");
				appDepand.append("<td width='5px'>"
						+ "</td><td class='list'>"
						+ I18nRes
								.findValue("_bpm.platform", "无") + "</td>");
				appDepand.append("</tr>");
			}
		} else {
			appDepand.append("<tr>");
			appDepand.append("<td width='5px'>"
					+ "</td><td class='list'>"
					+ I18nRes.findValue("_bpm.platform", "无")
					+ "</td>");
			appDepand.append("</tr>");
		}
		return appDepand.toString();
	}

	public String getApplicationManagementList() {
    return getApplicationManagementListBySort("");
  }
  
  public String getAppSortOrFilter(String opeType,String value){
	  if(opeType.equals("filter")){
		  return getApplicationManagementListFilterByFiled(value); 
	  }else if(opeType.equals("sort")){
	      return getApplicationManagementListBySort(value);
	  }else{
		  return "";
	  }
  }

}
