/*
 * Builds the user-permission console. getUserPowerMainPage renders a company dropdown plus a
 * sub-page URL, and getUserListPage renders the user table for one company. For that company,
 * departments are taken in DepartmentCache order, and each department's users are sorted by
 * orderIndex. Each user row links to execViewPower with the UID. Both pages merge their fragments
 * into templates along with a hidden sid field.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserPowerViewWeb {
	private UserContext _me;

	public UserPowerViewWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * A null, empty or "0" company id yields an empty userlist, so the template renders no rows.
	 * "0" is the value of the dropdown's placeholder option.
	 */
	public String getUserListPage(String strComId) {
		String iComId = "";
		if ((strComId != null) && (!strComId.equals(""))) {
			iComId = strComId;
		} else {
			iComId = "";
		}
		StringBuilder sbUserList = new StringBuilder();
		if (UtilString.isEmpty(iComId) || "0".equals(iComId)) {
			sbUserList.append("");
		} else {
			sbUserList.append("<thead>\n");
			sbUserList.append("<tr >\n");
			sbUserList.append("<th width=\"40%\"  align=\"center\">部门</th>\n");
			sbUserList.append("<th width=\"40%\"  align=\"center\">姓名</th>\n");
			sbUserList.append("<th width=\"20%\"  align=\"center\">用户权限</th></tr></thead>\n");

			List<DepartmentModel> htDepList = DepartmentCache.getListOfCompany(iComId);
			StringBuilder sbDeptList = new StringBuilder();
			String cmd = "";

			for (DepartmentModel departmentModel : htDepList) {
				Iterator<UserModel> htUserList = UserCache.getUserListOfDepartment(departmentModel.getId());

				List<UserModel> htOrderedUserList = new ArrayList<UserModel>();

				while (htUserList.hasNext()) {
					UserModel userModel = htUserList.next();
					htOrderedUserList.add(userModel);
				}
				Collections.sort(htOrderedUserList, new Comparator<UserModel>() {
					public int compare(UserModel a, UserModel b) {
						return Integer.valueOf(a.getOrderIndex()).compareTo(Integer.valueOf(b.getOrderIndex()));
					}
				});
				Iterator enumKeys2 = htOrderedUserList.iterator();

				StringBuilder sbDeptUserList = new StringBuilder();

				int i = 0;
				while (enumKeys2.hasNext()) {
					sbDeptUserList.append(i == 0 ? "<tbody><tr>\n" : "<tr>\n");
					// Only the first row of a department opens the tbody and carries the
					// department cell; its tooltip is the escaped department path.
					if (i == 0) {
						sbDeptUserList.append("<td align='center'");
					
						 if (htOrderedUserList.size() != 1) {
							// The rowspan is written as a placeholder because the user count is
							// known only after the loop; the replace below fills it in. A one-user
							// department gets no rowspan.
							sbDeptUserList.append(" rowspan='<#count>'");
						}
						sbDeptUserList.append(" title='");

						sbDeptUserList.append(escapeHtml(departmentModel.getPathNameOfCache())).append("'>");
						sbDeptUserList.append(escapeHtml(departmentModel.getName())).append("</td>\n");
					}
					i++;
					UserModel userModel = (UserModel) enumKeys2.next();
					cmd = "<a href='' onClick=\"execViewPower(frmMain,'CONSOLE_M_ORG_USERSECURITY_SECURITYLIST_OPEN','"
							+ userModel.getUID() + "');return false;\"><img src=../apps/_bpm.platform/img/model/user_search.gif border=0 awsui-qtip='浏览用户权限'></a>";
					String color = "";
					// i has already been incremented, so the first user gets #E7E7E7 and colors
					// alternate from there.
					if (i % 2 == 1) {
						color = "#E7E7E7";
					} else {
						color = "#FFFFFF";
					}
					sbDeptUserList.append("<td bgcolor='" + color + "' >").append(escapeHtml(userModel.getUserNameAlias()))
					.append("</td>\n");// alias
				
					sbDeptUserList.append("<td bgcolor='" + color + "'  align='center'>").append(cmd).append("</td>\n");// command

					
					sbDeptUserList.append("</tr>\n");
				}
				// A department with no users adds nothing, not even an empty tbody.
				if (i > 0) {
					sbDeptUserList.append("</tbody>\n");
				}

				// Example: a department with 3 users ends up with rowspan='3'.
				sbDeptList.append(new UtilString(sbDeptUserList.toString()).replace("<#count>", String.valueOf(i)));
			}

			sbUserList.append(sbDeptList.toString());
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("userlist", sbUserList);
		macroLibraries.put("sid", "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n");

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.tools.power.list.htm", macroLibraries);
	}

	/**
	 * Counts the cached companies. When there is exactly one, it is preselected whatever strComId
	 * says, and its id also goes into the sub-page URL, so its user list loads without the user
	 * choosing.
	 */
	public String getUserPowerMainPage(String strComId) {
		String strCgi = "./w";
		String iComId = strComId == null ? "" : strComId;

		StringBuilder sbSelCompany = new StringBuilder();
		sbSelCompany
				.append("<select name='select_company' class='awsui-select' onChange='execChangeCompany(frmMain, this.value);return false;'>");
		sbSelCompany.append("<option value='0' selected>请选择单位...</option>");
	
		Iterator<CompanyModel> tmp = CompanyCache.getCache().iterator();
		int size = 0;
		while (tmp.hasNext()) {
			tmp.next();
			size++;
		}
		// 只有一个单位时默认选中该单位
		if (size == 1) {
			CompanyModel companyModel = CompanyCache.getCache().iterator().next();
			iComId = companyModel.getId();
		}
		Iterator<CompanyModel> htCompanyList = CompanyCache.getCache().iterator();

		while (htCompanyList.hasNext()) {
			CompanyModel companyModel = htCompanyList.next();
			// The company whose id equals iComId is also marked selected. With no match, only the
			// placeholder carries it.
			if (!iComId.equals(companyModel.getId())) {
				sbSelCompany.append("<option value='" + companyModel.getId() + "'>").append(companyModel.getName())
						.append("</option>");
			} else {
				sbSelCompany.append("<option value='" + companyModel.getId() + "' selected>")
						.append(companyModel.getName()).append("</option>");
			}
		}
		sbSelCompany.append("</select>");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("selectcompany", sbSelCompany);
		macroLibraries.put("subpageurl", strCgi + "?cmd=CONSOLE_M_ORG_USERPOWER_USER_LIST&sid=" + this._me
				.getSessionId() + "&comid=" + escapeHtml(iComId));
		macroLibraries.put("sid", "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.tools.power.home.htm", macroLibraries);
	}

	/**
	 * Same entity replacement as the model view: the five markup characters become entities and
	 * null stays null.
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
}
