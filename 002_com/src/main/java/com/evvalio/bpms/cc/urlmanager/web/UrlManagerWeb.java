/*
 * Builds the HTML for the URL-repository console pages by filling named values into templates that
 * HtmlPageTemplate.merge renders from "_bpm.platform". Each public method loads group or URL
 * models through UrlDaoFactory, builds form fragments or tables as strings, and puts them into a
 * map together with the session hidden field. The private breadcrumb helpers walk a group's parent
 * chain recursively and prepend text to the instance fields location, locationNav and treeFullId.
 * getFormList and getFormOpen call those helpers first and then read the fields into their maps,
 * so a helper must run before its field is used. getWorkflowStepRefers scans the active process
 * definitions for user tasks rendered as "url:" plus a given uuid and lists them by process group
 * and category.
 */
package com.evvalio.bpms.cc.urlmanager.web;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.cc.urlmanager.dao.UrlDaoFactory;
import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryGroupModel;
import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Page builder bound to one user session; every page it renders carries that session's id in the
 * "sid" hidden field.
 */
public class UrlManagerWeb extends ActionWeb {
	UserContext _user;
	String _sid = "";

	public UrlManagerWeb(UserContext user) {
		super(user);
		this._user = user;
		// Built once per instance, for example a session id abc gives <input type=hidden name=sid
		// id=sid value='abc'>, and reused under "sid" by every page method.
		_sid = (new StringBuilder(
				"<input type=hidden name=sid id=sid value='")).append(
				_user.getSessionId()).append("'>").toString();
	}

	public String getPortalWeb() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("sessionId", _user.getSessionId());
		// The flag is the string "true" only when the UID equals "admin" exactly; the comparison
		// is case-sensitive, so "Admin" gives "false".
		macroLibraries.put("isAdmin",String.valueOf(_user.getUID().equals("admin")));
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.url.home.htm", macroLibraries);
	}

	/**
	 * Status 0 renders the form for a new group and status 1 the edit form; any other status
	 * leaves both fragments empty, as does status 1 when groupUUID matches no group.
	 */
	public String getGroupWeb(String groupUUID, int status) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		boolean isMaster = GradeSecurityUtil.isSuperMaster(_user.getUID());
		UrlRepositoryGroupModel model = UrlDaoFactory.createUrlRepositoryGroup()
				.getModel(groupUUID);
		StringBuilder groupName = new StringBuilder();
		StringBuilder urlMaster = new StringBuilder();
		// For a new group the name field always starts blank; the master field only changes with
		// whether groupUUID names an existing group.
		if (status == 0) {
			// With an existing group, the master field shows that group's master as aliases and is
			// read-only.
			if (model != null) {
				groupName
						.append("<input type=\"text\"  name=groupName id=groupName value=''  size=\"53\"  />");
				urlMaster
						.append("<input type=\"text\" name=urlMaster id=urlMaster readonly value='")
						.append(SDK.getORGAPI()
								.getUserAliasNames(model._urlmaster))
						.append("' size=\"54\" class=\"evvalioInput\" />");
			} else {
				// With no group, the master field defaults to the current user's aliases and stays
				// editable.
				groupName
						.append("<input type=\"text\"  name=groupName id=groupName value=''  size=\"53\"  />");
				urlMaster
						.append("<input type=\"text\" name=urlMaster id=urlMaster value='")
						.append(SDK.getORGAPI().getUserAliasNames(
								_user.getUID()))
						.append("' size=\"54\" class=\"evvalioInput\" />");
			}
		} else if (status == 1) {
			if (model != null) {
				// A super master may always edit the group name, and may change the master only on
				// a top-level group.
				if (isMaster) {
					groupName.append(
							"<input type=\"text\"  name=groupName id=groupName value='")
							.append(escapeHtml(model._groupname))
							.append("'  size=\"53\"  />");
					// A blank _parentUUID marks a top-level group; any non-blank value means the
					// group sits under another one.
					if (model._parentUUID.trim().length() == 0) {
						urlMaster
								.append("<input type=\"text\" name=urlMaster id=urlMaster  value='")
								.append(SDK.getORGAPI().getUserAliasNames(
										model._urlmaster)).append(
										"' size=\"54\" class=\"evvalioInput\" />");
					} else {
						urlMaster
								.append("<input type=\"text\" name=urlMaster id=urlMaster readonly  value='")
								.append(SDK.getORGAPI().getUserAliasNames(
										model._urlmaster)).append(
										"' size=\"54\" class=\"evvalioInput\" />");
					}
				} else {
					// Other users cannot rename or reassign a top-level group; for a child group
					// they may edit the name while the master stays read-only.
					if (model._parentUUID.trim().length() == 0) {
						groupName
								.append("<input type=\"text\" readonly name=groupName id=groupName value='")
								.append(escapeHtml(model._groupname))
								.append("'  size=\"53\"  />");
						urlMaster
								.append("<input type=\"text\" name=urlMaster id=urlMaster readonly  value='")
								.append(SDK.getORGAPI().getUserAliasNames(
										model._urlmaster)).append(
										"' size=\"54\" class=\"evvalioInput\" />");
					} else {
						groupName.append(
								"<input type=\"text\"  name=groupName id=groupName value='")
								.append(escapeHtml(model._groupname))
								.append("'  size=\"53\"  />");
						urlMaster
								.append("<input type=\"text\" name=urlMaster id=urlMaster readonly  value='")
								.append(SDK.getORGAPI().getUserAliasNames(
										model._urlmaster)).append(
										"' size=\"54\" class=\"evvalioInput\" />");
					}
				}
			}
		}
		macroLibraries.put("sid", _sid);
		macroLibraries.put("groupUUID", groupUUID);
		macroLibraries.put("status", String.valueOf(status));
		macroLibraries.put("groupName", groupName.toString());
		macroLibraries.put("urlMaster", urlMaster.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.url.group.create.page.htm", macroLibraries);
	}

	public String getWorkflowDesignStepActiveUrlRepositoryWeb(String wfId,
			String wfsId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		// String.valueOf turns a null id into the text "null" rather than leaving the value out of
		// the map.
		macroLibraries.put("wfId", String.valueOf(wfId));
		macroLibraries.put("wfsId", String.valueOf(wfsId));
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.url.urlrepository.htm", macroLibraries);
	}

	public int remove(String groupUUID) {
		Map models = null;
		int flag = 0;

		if (models != null && models.size() > 0) {
			Iterator iterator = models.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				UrlRepositoryGroupModel groupModel = (UrlRepositoryGroupModel) entry
						.getValue();
				if (groupModel != null
						&& groupUUID.equals(groupModel._parentUUID)) {
					flag = UrlDaoFactory.createUrlRepositoryGroup().delete(
							groupModel._uuid);
					UrlDaoFactory.createUrlRepository().delete(
							groupModel._uuid);
					if (flag > 0) {
						remove(groupModel._uuid);
					}
				}
			}
			if (flag >= 0) {
				UrlDaoFactory.createUrlRepository().delete(groupUUID);
				flag = UrlDaoFactory.createUrlRepositoryGroup().delete(
						groupUUID);
			}
			return flag;
		} else {
			return flag;
		}
	}

	public String getFormList(String groupUUID) {
		StringBuilder gridTitle = new StringBuilder();
		String parentId = "";
		UrlRepositoryGroupModel groupModel = null;

		// The breadcrumb always starts with a root link that calls openLocationNav with 0; group
		// links are appended after it.
		gridTitle
				.append("当前位置：<a href='' onclick='openLocationNav(frmMain,0); return false;'>URL库</a>");

		// the group may be addressed either by numeric id or by uuid
		try {
			// Any exception from the numeric lookup, not only a failed parse, falls back to a uuid
			// lookup, so "12" is tried as id 12 while a uuid string fails to parse and is looked
			// up by uuid.
			groupModel = UrlDaoFactory.createUrlRepositoryGroup().getModel(
					Integer.parseInt(groupUUID));
		} catch (Exception e) {
			groupModel = UrlDaoFactory.createUrlRepositoryGroup().getModel(
					groupUUID);
		}
		if (groupModel != null) {
			parentId = groupModel._id;
			// Both helpers must run before their fields are read: locationNav is appended to the
			// title here and treeFullId is read for the tree path.
			getLocationNav(groupModel._uuid);
			gridTitle.append("&raquo;").append(locationNav);
			getLocationFullId(groupModel._uuid);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("groupUUID", (groupModel != null) ? groupModel._uuid
				: "");
		macroLibraries.put("gridTitle", gridTitle);
		macroLibraries.put("sessionId", _user.getSessionId());
		macroLibraries.put("parentId", parentId);
		// After getLocationFullId, treeFullId lists ancestors from the top down, so group 5 under
		// top-level group 1 gives "AWS_NODE_RT_ID_0|AWS_NODE_OC_ID_1|AWS_NODE_OC_ID_5|".
		macroLibraries.put("treeFullId", (new StringBuilder(
				"AWS_NODE_RT_ID_0|")).append(treeFullId).toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.url.list.htm", macroLibraries);
	}

	public String getFormOpen(String groupUUID, String uuid) {
		UrlRepositoryModel model = UrlDaoFactory.createUrlRepository()
				.getModel(uuid);
		StringBuilder status = new StringBuilder();
		// For an existing URL, the status radio matching _status is checked; a value other than 0
		// or 1 leaves neither button checked.
		if (model != null) {
			status.append(
					"<label><input type=radio name=status value=0 ")
					.append(model._status == 0 ? "checked" : "")
					.append("> 启用 </label>\n");
			status
					.append("&nbsp;&nbsp;&nbsp;<label><input type=radio name=status value=1 ")
					.append(model._status == 1 ? "checked" : "").append(
							"> 暂停  </label>\n");
		} else {
			// A new URL defaults to status 0.
			status
					.append("<label><input type=radio name=status value=0 checked> 启用 </label> \n");
			status
					.append("&nbsp;&nbsp;&nbsp;<label><input type=radio name=status value=1> 暂停  </label>\n");
		}
		StringBuilder pageType = new StringBuilder();
		// The page-type radio matching _pagetype (0, 1 or 2) is checked; any other value leaves
		// none checked, and a new URL defaults to 0.
		if (model != null) {
			pageType.append("<label><input type=radio name=pageType value='")
					.append(0).append("' ")
					.append(model._pagetype == 0 ? "checked" : "").append(
							"> 内嵌  </label>\n");
			pageType.append(
					"&nbsp;&nbsp;&nbsp;<label><input type=radio name=pageType value='")
					.append(1).append("' ")
					.append(model._pagetype == 1 ? "checked" : "").append(
							"> 内嵌(无工具条) </label>\n");
			pageType
					.append(" &nbsp;&nbsp;&nbsp;<label><input type=radio name=pageType value='")
					.append(2).append("' ")
					.append(model._pagetype == 2 ? "checked" : "").append(
							"> 自由页面  </label>\n");
		} else {
			pageType.append("<label><input type=radio name=pageType value='")
					.append(0).append("' checked> 内嵌 </label> \n");
			pageType
					.append("&nbsp;&nbsp;&nbsp;<label><input type=radio name=pageType value='")
					.append(1).append("'> 内嵌(无工具条) </label>\n");
			pageType.append("&nbsp;&nbsp;&nbsp;<label><input type=radio name=pageType value='")
					.append(2).append("'> 自由页面 </label> \n");
		}
		StringBuilder uuidDisplay = new StringBuilder();
		// uuid must not be null; the identifier row appears only when it is non-blank, so the
		// create form for a new URL omits it.
		if (uuid.trim().length() != 0) {
			uuidDisplay.append(" <tr>");
			uuidDisplay
					.append(" <td height=\"25\" align=\"right\" valign=\"middle\" nowrap=\"nowrap\">标识:</td>");
			uuidDisplay.append(" <td align=\"left\"><span>").append(escapeHtml(uuid))
					.append("</span>");
			uuidDisplay.append(" </td>");
			uuidDisplay.append(" </tr>");
		}

		// Fills location with the group breadcrumb that the template shows under "location".
		getLocation(groupUUID);
		String urlName = "";
		String url = "";
		if (model != null) {
			urlName = model._urlname;
			url = model._url;
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("groupUUID", groupUUID);
		macroLibraries.put("status", status.toString());
		macroLibraries.put("pageType", pageType.toString());
		macroLibraries.put("location", location);
		macroLibraries.put("urlName", urlName);
		macroLibraries.put("url", url);
		macroLibraries.put("uuid", uuid);
		macroLibraries.put("uuidDisplay", uuidDisplay.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.url.create.page.htm", macroLibraries);
	}

	/**
	 * Replaces the five characters that can close a quoted attribute or open markup, so "a<b &
	 * 'c'" becomes "a&lt;b &amp; &#39;c&#39;"; the apostrophe matters because the inputs here
	 * quote their values with single quotes. Null input returns null.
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
			}
		}
		return sb.toString();
	}

	/**
	 * Breadcrumb text built by getLocation, with the top-level group first and each name followed
	 * by &raquo;.
	 */
	private String location = "";

	/**
	 * Prepends the current group's name and then recurses to its parent, so parents land in front
	 * of children: for B under A, location becomes "B&raquo;" and then "A&raquo;B&raquo;".
	 * Recursion stops at a group with a null or blank parent or at a uuid that matches no group,
	 * so the parent chain must end.
	 */
	private void getLocation(String groupUUID) {
		String parentUUID = "";
		UrlRepositoryGroupModel groupModel = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(groupUUID);
		if (groupModel != null) {
			// String.valueOf turns a null group name, which escapeHtml returns as null, into the
			// text "null".
			location = new StringBuilder(String.valueOf(escapeHtml(groupModel._groupname)))
					.append("&raquo;").append(location).toString();
			parentUUID = groupModel._parentUUID;
			if (parentUUID != null && parentUUID.trim().length() > 0) {
				getLocation(groupModel._parentUUID);
			} else {
				return;
			}
		}
	}

	/**
	 * Same top-down order as location, but each entry is a link that passes the group's _id to
	 * openLocationNav.
	 */
	private String locationNav = "";

	private void getLocationNav(String groupUUID) {
		String parentUUID = "";
		UrlRepositoryGroupModel groupModel = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(groupUUID);
		if (groupModel != null) {
			locationNav = (new StringBuilder(
					"<a href='' onclick='openLocationNav(frmMain,"))
					.append(groupModel._id).append("); return false;'>").append(
							escapeHtml(groupModel._groupname)).append("</a>&raquo;").append(
							locationNav).toString();
			parentUUID = groupModel._parentUUID;
			if (parentUUID != null && parentUUID.trim().length() > 0) {
				getLocationNav(groupModel._parentUUID);
			} else {
				return;
			}
		}
	}

	/**
	 * Tree node path built top-down as "AWS_NODE_OC_ID_<id>|" segments; getFormList puts the root
	 * segment in front of it.
	 */
	private String treeFullId = "";

	/**
	 * Recurses up the parent chain the same way as getLocation, prepending one segment for each
	 * group.
	 */
	private void getLocationFullId(String groupUUID) {
		String parentUUID = "";
		UrlRepositoryGroupModel groupModel = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(groupUUID);
		if (groupModel != null) {
			treeFullId = (new StringBuilder("AWS_NODE_OC_ID_"))
					.append(groupModel._id).append("|").append(treeFullId)
					.toString();
			parentUUID = groupModel._parentUUID;
			if (parentUUID != null && parentUUID.trim().length() > 0) {
				getLocationFullId(groupModel._parentUUID);
			} else {
				return;
			}
		}
	}

	/**
	 * A uuid with no stored URL still renders the page, with an empty url and title.
	 */
	public String getDisplay(String uuid) {
		UrlRepositoryModel model = UrlDaoFactory.createUrlRepository()
				.getModel(uuid);
		String url = "";
		String title = "";
		String ishiddenToolbar = "";
		if (model != null) {
			UrlManagerDataWeb dataWeb = new UrlManagerDataWeb(_user);
			// The address shown is whatever UrlManagerDataWeb.getUrl derives from the model, not
			// necessarily the stored _url.
			url = dataWeb.getUrl(model);
			title = model._urlname;
			// Only page type 1 sets the toolbar value to "none"; types 0 and 2 leave it empty.
			if (model._pagetype == 1) {
				ishiddenToolbar = "none";
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("url", url);
		macroLibraries.put("title", title);
		macroLibraries.put("ishiddenToolbar", ishiddenToolbar);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.url.display.htm", macroLibraries);
	}

	public String getWorkflowStepRefers(String appId, String uuid) {
		StringBuilder buffer = new StringBuilder();

		UrlDaoFactory.createUrlRepository().getModel(uuid);

		List<UserTaskModel> stepHash = new ArrayList<UserTaskModel>();
		Map wfHash = new HashMap();
		Map wfGroupHash = new HashMap();

		// If the cache returns null for appId, nothing matches and the method renders the gray
		// "not referenced" box.
		List<ProcessDefinition> processDefs = ProcessDefCache.getInstance()
				.getActiveDefs(appId);
		if (processDefs != null) {
			for (ProcessDefinition processDefinition : processDefs) {
				Iterator iterator = processDefinition.getTasks().values()
						.iterator();
				while (iterator.hasNext()) {
					ActivityModel activityModel = (ActivityModel) iterator
							.next();
					if (activityModel instanceof UserTaskModel) {
						UserTaskModel stModel = (UserTaskModel) activityModel;
						// Only user tasks whose rendering starts with "url:" can reference a URL;
						// substring(4) strips the prefix, so "url:abc-1" is compared exactly with
						// uuid "abc-1".
						if (stModel.getRendering() != null
								&& stModel.getRendering().trim().length() > 0
								&& stModel.getRendering().startsWith("url:")) {
							String bindUrl_uuid = stModel.getRendering()
									.substring(4);
							if (uuid.equals(bindUrl_uuid)) {
								stepHash.add(stModel);
								// wfHash is keyed by process id, so a definition with several
								// matching tasks appears once. wfGroupHash keeps one definition
								// per group name plus category name, and a later definition with
								// the same pair replaces the earlier one.
								wfHash.put(processDefinition.getId(),
										processDefinition);
								wfGroupHash.put(
										(new StringBuilder(
												String.valueOf(processDefinition
														.getProcessGroupName())))
												.append(
														processDefinition
																.getCategoryName())
												.toString(),
										processDefinition);
							}
						}
					}
				}
			}
		}
		// The outer loop draws one box per group and category key; the inner loop rescans wfHash
		// and keeps the definitions whose rebuilt key equals it, so the key at this step and the
		// key used when filling the maps must be built the same way.
		if (wfGroupHash != null && wfGroupHash.size() > 0) {
			Iterator iterator = wfGroupHash.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = entry.getKey().toString();
				ProcessDefinition wfGroupModel = (ProcessDefinition) wfGroupHash
						.get(key);
				if (wfGroupModel != null) {
					buffer
							.append("<tr><td align='center'><table width='95%' border='0'> \n");
					buffer.append("<tr>\n");
					buffer
							.append("<td><b class='xtop'><b class='xb1' id='xb1_9914'></b><b class='xb2' id='xb2_9914'></b><b class='xb3' id='xb3_9914'></b><b class='xb4' id='xb4_9914'></b></b>\n");
					buffer
							.append("<div class='xboxcontent' id='xboxcontent_9914'>\n");
					buffer
							.append("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
					buffer.append("<tr >\n");
					// The heading shows only the group name, so two categories in the same group
					// produce two boxes with the same heading.
					buffer
							.append("<td align='left' valign='middle' style='font-size:14px;font-weight:bold;'>ProcessGroup:")
							.append(wfGroupModel.getProcessGroupName())
							.append("</td>\n");
					buffer.append("</tr>\n");
					buffer.append("<tr>\n");
					buffer
							.append("<td colspan='2'><hr style='border-top:1px solid #99BBE8;height:0'></td>\n");
					buffer.append("</tr>\n");
					buffer.append("<tr>\n");
					buffer
							.append("<td colspan='2'><table border='0' cellpadding='0' cellspacing='0' width='95%'align='center' >\n");
					Iterator iterator2 = wfHash.entrySet().iterator();
					while (iterator2.hasNext()) {
						Map.Entry entry2 = (Map.Entry) iterator2.next();
						String key2 = entry2.getKey().toString();
						ProcessDefinition wfModel = (ProcessDefinition) wfHash
								.get(key2);
						if (wfModel != null
								&& key.equals((new StringBuilder(String
										.valueOf(wfModel.getProcessGroupName())))
										.append(wfModel.getCategoryName())
										.toString())) {
							buffer.append("<tr>\n");
							buffer
									.append("<td width='100%' colspan='2' style='font-size:14px;color:gray' align='left' nowrap='nowrap'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<img src='../aws_img/process.def.gif' border='0'/> ")
									.append(ProcessDefVersionUtil
											.getProcessNameOfVersionStyle(wfModel));
							buffer.append("</td>\n");
							buffer.append("</tr>\n");
							buffer.append("<tr>\n");
							buffer
									.append("<td colspan='2'><hr style='border-top:1px dotted #cccccc;height:0'></td>\n");
							buffer.append("</tr>\n");
							buffer.append("<tr>\n");
							buffer
									.append("<td width='5%' style='font-size:14px;color:gray' align='left' nowrap='nowrap'>&nbsp;</td>\n");
							buffer
									.append("<td width='95%' style='font-size:14px;color:gray' align='left' nowrap='nowrap'><table width='100%' border='0'>\n");

							wfModel.getTasks();
							// stepHash holds matching tasks from every definition; a task is
							// listed under this definition only when its id is a key in this
							// definition's task map.
							Iterator it = stepHash.iterator();
							while (it.hasNext()) {
								UserTaskModel userTaskModel = (UserTaskModel) it
										.next();
								if (wfModel.getTasks().containsKey(
										userTaskModel.getId())) {
									buffer.append("<tr>\n")
											.append(
													"<td width=20% align=right>")
											.append(userTaskModel.getNo())
											.append(". </td>\n").append(
													"<td width=80% align=left>")
											.append(userTaskModel.getName())
											.append("</td>\n").append("</tr>\n");
								}

							}

							buffer.append("</table></td>\n");
							buffer.append("</tr>\n");
							buffer.append("<tr>\n");
							buffer
									.append("<td colspan='2'><hr style='border-top:1px dotted #FFED80;height:0'></td>\n");
							buffer.append("</tr>\n");

						}
					}
					buffer.append("</table></td>\n");
					buffer.append("</tr>\n");

					buffer.append("</table>\n");
					buffer.append("</div>\n");
					buffer
							.append("<b><b class='xb4' id='xb5_9914'></b><b class='xb3' id='xb6_9914'></b><b class='xb2' id='xb7_9914'></b><b class='xb1' id='xb8_9914'></b></b></td>\n");
					buffer.append("</tr>\n");
					buffer.append("</table></td>\n");
					buffer.append("</tr>\n");
				}
			}
		} else {

			// Reached when no active user task references the uuid; renders one gray box holding
			// the alert message.
			buffer
					.append("<tr><td align='center' height=250 valign=middle><table width='95%' border='0'> \n");
			buffer.append("<tr>\n");
			buffer
					.append("<td><b class='xtop'><b class='xb1Gray'></b><b class='xb2Gray'></b><b class='xb3Gray'></b><b class='xb4Gray'></b></b>\n");
			buffer.append("<div class='xboxcontentGray'>\n");
			buffer
					.append("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
			buffer.append("<tr >\n");
			buffer
					.append("<td align='left' valign='middle' style='font-size:14px;font-weight:bold;'></td>\n");
			buffer.append("</tr>\n");
			buffer.append("<tr>\n");
			buffer
					.append("<td colspan='2' height=90>")
					.append(
							"<img src=../aws_img/alert.gif style='width:50px;'>  <font class='alertFont'>没有发现在流程中引用该URL地址!</font>")
					.append("</td>\n");
			buffer.append("</tr>\n");
			buffer.append("</table>\n");
			buffer.append("</div>\n");
			buffer
					.append("<b><b class='xb4Gray'></b><b class='xb3Gray'></b><b class='xb2Gray'></b><b class='xb1Gray'></b></b></td>\n");
			buffer.append("</tr>\n");
			buffer.append("</table></td>\n");
			buffer.append("</tr>\n");
		}
		// The whole table markup, or the gray box, is handed to the template as a single "list"
		// value.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("list", buffer.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.url.workflow.refers.htm", macroLibraries);
	}

}
