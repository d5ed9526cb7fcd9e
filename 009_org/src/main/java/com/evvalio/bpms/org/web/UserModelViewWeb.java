/*
 * Builds console HTML for model access: a tree of navigation systems, directories and functions,
 * where each row links to a list of the non-closed users that hold permission on that node.
 * getModelList renders the tree, and each row's link calls execMyCommand2 with the node id and a
 * slash-joined localized name. getUserListOfModelPage and getUserListOfModel strip a two-character
 * prefix from that id and page through UserCache in orderIndex order via getUserListFromModelId2.
 * They then render the rows with getUserListForHtml; one merges the result into a page template
 * and the other returns the same keys in a ResponseObject. The limit field is state shared across
 * calls on one instance.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.Query1Model;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserModelViewWeb {
	/**
	 * Starts at 100. Each call to getUserListFromModelId2 with fewer than 10000 cached users
	 * overwrites it, with 1000 or with Integer.MAX_VALUE below 3000. The overwritten value carries
	 * over to later calls on this instance.
	 */
	private int limit = 100;
	private UserContext _me;

	public UserModelViewWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * Returns {List<UserModel> page, Integer position, Boolean end}. Users are walked in ascending
	 * orderIndex, and i counts every user seen, closed ones included, so start is a 1-based
	 * position in the full sorted sequence. Each UID is checked against strModelId through
	 * PermAPIManager, with one Query1Model shared across those checks. Collection stops once limit
	 * matches are found.
	 */
	private Object[] getUserListFromModelId2(String strModelId, int start) {
		List<UserModel> vctUserList = new ArrayList<UserModel>();
		Iterator<UserModel> htUserList = UserCache.getCache().iteratorSorted(new Comparator<UserModel>() {
			@Override
			public int compare(UserModel o1, UserModel o2) {
				return o1.getOrderIndex() - o2.getOrderIndex();
			}

		});
		int size = UserCache.getCache().size();
		// Example: 2500 users gives an unlimited page, 5000 gives 1000, and 12000 leaves limit as
		// it already was.
		if (size < 3000) {
			limit = Integer.MAX_VALUE;// 即时返回所有结果
		} else if (size < 10000) {
			limit = 1000;
		}
		Query1Model list = new Query1Model();
		int i = 0;
		while (htUserList.hasNext()) {
			UserModel userModel = htUserList.next();
			i++;
			if (userModel.isClosed()) {
				continue;
			}
			// Checked after the closed test, so any user before start is skipped either way. With
			// start 0 or 1 nothing is skipped.
			if (i < start) {
				continue;
			}
			if (!PermAPIManager.getInstance().havingModelPermission(userModel.getUID(), strModelId, list)) {
				continue;
			}
			vctUserList.add(userModel);
			if (vctUserList.size() == limit) {
				break;
			}
		}
		// 检查剩余用户中是否还有可访问的帐户
		boolean end = true;
		// After a full page, keeps scanning only until one more permitted, non-closed user
		// appears, then sets end to false so the caller knows another page exists. If the first
		// loop already exhausted the iterator, this loop does nothing and end stays true. Users
		// scanned here still advance i.
		while (htUserList.hasNext()) {
			UserModel userModel = htUserList.next();
			i++;
			if (userModel.isClosed()) {
				continue;
			}
			if (PermAPIManager.getInstance().havingModelPermission(userModel.getUID(), strModelId, list)) {
				end = false;
				break;
			}
		}
		// i ends at the position of the lookahead match, or at the total count when end is true,
		// so passing it back as start resumes exactly at that user. Example: with limit 2 and
		// permitted users at positions 1, 3 and 4, the page is [1, 3], the lookahead stops at 4,
		// and 4 is returned.
		return new Object[] { vctUserList, i, end };
	}

	/**
	 * Renders each user as a table row with an icon (a different color for managers), then the
	 * escaped company name, a slash, the department path and the alias, followed by a separator
	 * row. Closed users and users whose department is missing from DepartmentCache are left out.
	 * strModelId and start are not read.
	 */
	private final String getUserListForHtml(List<UserModel> vctUserList1, String strModelId, int start) {
		List<UserModel> vctUserList = vctUserList1;
		StringBuilder strUserList = new StringBuilder();
		for (int i = 0; i < vctUserList.size(); i++) {
			UserModel usermodel = vctUserList.get(i);
			// 判断帐号是否被关闭，如果关闭即跳过
			if (usermodel.isClosed()) {
				continue;
			}
			DepartmentModel depModel = DepartmentCache.getModel(usermodel.getDepartmentId());
			if (depModel == null) {
				continue;
			}
			CompanyModel comModel = CompanyCache.getModel(depModel.getCompanyId());
			String userImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#555;cursor:pointer;'>&#58939;</i></span>";
			if (usermodel.isManager()) {
				userImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#E8574E;cursor:pointer;'>&#58939;</i></span>";
			}
			strUserList.append("<tr><td>" + userImg);
			// No separator is written between the department path and the alias.
			strUserList.append(new StringBuilder(escapeHtml(String.valueOf(comModel.getName()))).append("/")
					.append(escapeHtml(depModel.getPathNameOfCache())).toString())
					.append(escapeHtml(usermodel.getUserNameAlias()));// alias
			strUserList.append("</td></tr>");
			strUserList
					.append("<tr><td style='background:url(../apps/_bpm.platform/img/model/line2.gif)' height=3></td></tr>");
		}
		return strUserList.toString();
	}

	/**
	 * Always fetches from position 0 whatever start is passed; start is then replaced by the
	 * returned position. Any exception while building the list is printed, and the page still
	 * renders with modelid, modelname and sid but without userlist, start or end.
	 */
	public String getUserListOfModelPage(String strModelId, String strModelName, int start) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		try {
			// Drops the first two characters. A null id, or one shorter than two characters,
			// throws here and lands in the catch below.
			String modelId = strModelId.substring(2, strModelId.length());
			Object[] r = getUserListFromModelId2(modelId, 0);
			List<UserModel> vctUserList = (List<UserModel>) r[0];
			start = ((Integer) r[1]).intValue();
			boolean end = ((Boolean) r[2]).booleanValue();
			macroLibraries.put("userlist", getUserListForHtml(vctUserList, modelId, start));
			macroLibraries.put("start", Integer.valueOf(start));
			macroLibraries.put("end", Boolean.valueOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// modelid keeps the original prefixed id, escaped, while the lookup used the stripped one.
		macroLibraries.put("modelid", escapeHtml(strModelId));
		macroLibraries.put("modelname", escapeHtml(strModelName));
		macroLibraries.put("sid", "<input type=hidden name='sid' id='sid' value=" + this._me.getSessionId() + ">\n");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.tools.model.list2.htm", macroLibraries);
	}

	/**
	 * Replaces the five markup-significant characters with entities, so values can sit in element
	 * text or in single- or double-quoted attributes without ending them. Null is returned as
	 * null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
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
	 * Paged variant: passes start through to the lookup. Unlike the page variant, it lets
	 * exceptions, including a too-short id, reach the caller.
	 */
	public ResponseObject getUserListOfModel(String strModelId, int start) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String modelId = strModelId.substring(2, strModelId.length());
		Object[] r = getUserListFromModelId2(modelId, start);
		List<UserModel> vctUserList = (List<UserModel>) r[0];
		start = ((Integer) r[1]).intValue();
		boolean end = ((Boolean) r[2]).booleanValue();
		ro.put("userlist", getUserListForHtml(vctUserList, modelId, start));
		ro.put("start", Integer.valueOf(start));
		ro.put("end", Boolean.valueOf(end));
		return ro;
	}

	/**
	 * Walks every system, then its directories, then each directory's functions, emitting indented
	 * rows with a link that carries the node id and the localized path. A node that is inactive,
	 * or that sits under an inactive parent, is wrapped in a gray font tag whose tooltip names
	 * which level is closed.
	 */
	public String getModelList() {
		StringBuilder sb = new StringBuilder();
		Iterator<NavigationSystemModel> systemList = NavigationSystemCache.getCache().iterator();
		if (systemList != null) {
			sb.append("<table class='table table-bordered'>\n");
			sb.append("<thead><tr><th>模块</th><th>操作</th></tr></thead>\n");
			sb.append("<tbody>");

			while (systemList.hasNext()) {
				NavigationSystemModel navigationSystemModel = systemList.next();
				// Ids are compared as strings: systems whose id sorts before "20" are shown only
				// to UID admin. For example, "100" sorts before "20" and is hidden, while "3" is
				// shown.
				if ((navigationSystemModel.getId().compareTo("20") < 0) && (!this._me.getUID().equals("admin"))) {
					continue;
				}
				String strModelName = NavigationUtil.getLangName(this._me.getLanguage(),
						navigationSystemModel.getSystemName());
				sb.append(
						"<tr><td bgcolor='#D0D0D0'>&nbsp;&nbsp;<img src='../apps/_bpm.platform/img/portal/nav-system.gif' border=0 align='absmiddle'>&nbsp;");
				if (!navigationSystemModel.isActivity()) {
					sb.append("<font color='gray' title='该子系统已经被关闭'>");
				}
				sb.append(NavigationUtil.getLangName(this._me.getLanguage(), navigationSystemModel.getSystemName()));
				if (!navigationSystemModel.isActivity()) {
					sb.append("</font>");
				}
				sb.append("</td>\n");
				sb.append(
						"<td bgcolor='#D0D0D0' align='center'><a href='#' onClick=\"execMyCommand2(frmMain,'CONSOLE_M_ORG_USERMODEL_MODEL_USER','"
								+ navigationSystemModel.getId() + "','" + strModelName
								+ "');return false;\"><img src=../apps/_bpm.platform/img/model/user_search.gif border=0 awsui-qtip='查看可访问的帐户'></a></td></tr>\n");

				List<NavigationDirectoryModel> directoryList = NavigationDirectoryCache
						.getListOfSystem(navigationSystemModel.getId());
				if (directoryList != null) {
					for (int ii = 0; ii < directoryList.size(); ii++) {
						NavigationDirectoryModel navigationDirectoryModel = directoryList
								.get(Integer.valueOf(ii));
						strModelName = NavigationUtil.getLangName(this._me.getLanguage(),
								navigationSystemModel.getSystemName());
						// strModelName is rebuilt from the system name for every row, so names
						// from earlier rows never accumulate.
						strModelName = strModelName + "/"
								+ NavigationUtil.getLangName(this._me.getLanguage(),
										navigationDirectoryModel.getDirectoryName());
						sb.append(
								"<tr><td bgColor='#E7E7E7'>&nbsp;&nbsp;&nbsp;&nbsp;<img src='../apps/_bpm.platform/img/portal/nav-directory.gif' border=0 align='absmiddle'>&nbsp;");
						if (!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity()) {
							if (!navigationSystemModel.isActivity()) {
								sb.append("<font color='gray' title='该功能目录所在子系统已经被关闭'>");
							}
							if (!navigationDirectoryModel.isActivity()) {
								sb.append("<font color='gray' title='该功能目录已经被关闭'>");
							}
						}
						sb.append(NavigationUtil.getLangName(this._me.getLanguage(),
								navigationDirectoryModel.getDirectoryName()));
						if (!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity()) {
							sb.append("</font>");
						}
						sb.append("</td>\n");
						sb.append(
								"<td bgColor='#E7E7E7' align='center'><a href='#' onClick=\"execMyCommand2(frmMain,'CONSOLE_M_ORG_USERMODEL_MODEL_USER','"
										+ navigationDirectoryModel.getId() + "','" + strModelName
										+ "');return false;\"><img src=../apps/_bpm.platform/img/model/user_search.gif border=0 awsui-qtip='查看可访问的帐户'></a></td></tr>\n");

						List<NavigationFunctionModel> functionList = NavigationFunctionCache
								.getListOfDirectory(navigationDirectoryModel.getId());
						if (functionList != null) {
							for (int iii = 0; iii < functionList.size(); iii++) {
								NavigationFunctionModel navigationFunctionModel = functionList
										.get(Integer.valueOf(iii));
								strModelName = NavigationUtil.getLangName(this._me.getLanguage(),
										navigationSystemModel.getSystemName());
								strModelName = strModelName + "/"
										+ NavigationUtil.getLangName(this._me.getLanguage(),
												navigationDirectoryModel.getDirectoryName());
								strModelName = strModelName + "/"
										+ NavigationUtil.getLangName(this._me.getLanguage(),
												navigationFunctionModel.getFunctionName());
								sb.append(
										"<tr bgColor=FFFFFF><td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<img src='../apps/_bpm.platform/img/portal/nav-function.gif' border=0 align='absmiddle'>&nbsp;");
								if (!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity()
										|| !navigationFunctionModel.isActivity()) {
									if (!navigationSystemModel.isActivity()) {
										sb.append("<font color='gray' title='该功能菜单所在子系统已经被关闭'>");
									}
									if (!navigationDirectoryModel.isActivity()) {
										sb.append("<font color='gray' title='该功能菜单所在的菜单已经被关闭'>");
									}
									if (!navigationFunctionModel.isActivity()) {
										sb.append("<font color='gray' title='该功能菜单已经被关闭'>");
									}
								}
								sb.append(NavigationUtil.getLangName(this._me.getLanguage(),
										navigationFunctionModel.getFunctionName()));
								if (!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity()
										|| !navigationFunctionModel.isActivity()) {
									sb.append("</font>");
								}
								sb.append("</td>\n");
								sb.append(
										"<td align='center'><a href='#' onClick=\"execMyCommand2(frmMain,'CONSOLE_M_ORG_USERMODEL_MODEL_USER','"
												+ navigationFunctionModel.getId() + "','" + strModelName
												+ "');return false;\"><img src=../apps/_bpm.platform/img/model/user_search.gif border=0 awsui-qtip='查看可访问的帐户'></a></td></tr>\n");
							}
						}
					}
				}
			}
sb.append("</table><br/>\n");
		}
// The StringBuilder itself goes into the map. When the system iterator is null it stays empty and
// the page has no table.
Map<String, Object> macroLibraries = new HashMap();
macroLibraries.put("ModelList", sb);
macroLibraries.put("sid", "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n");
return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.tools.model.list.htm", macroLibraries);
	}
}
