/*
 * Builds the HTML of a user permission tab: a tree of navigation systems, their directories and
 * their functions, keeping only the nodes that the inspected user has permission for. Systems come
 * from NavigationSystemCache in order-index order and are then reordered by PermUtil. Directories
 * are visited only under permitted systems, and functions only under permitted directories. Each
 * kept node is turned into JSON and nested under the "directory" and "function" keys. The tree is
 * then merged with a template together with the viewer's session id and the inspected uid.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.util.PermUtil;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserSecurityTabWeb {
	/**
	 * Context of the viewing user, not of the user being inspected: its session id goes into the
	 * hidden form field and its UID decides whether system navigation entries are shown.
	 */
	private UserContext _me;
	public static final int PAGE_TYPE_SECURITYGROUP = 0;
	public static final int PAGE_TYPE_SECURITYLIST = 1;

	/**
	 * 用户权限选项卡的视图对象
	 * 
	 * @param me
	 */
	public UserSecurityTabWeb(UserContext me) {
		_me = me;
	}

	/**
	 * uid is the user whose permissions are listed; the viewer comes from _me.
	 */
	public String getSecurityTree(String uid) {
		// Raw hidden-input markup, handed to the template so that forms on the page carry the
		// viewer's session id.
		String sid = "<input type=hidden name=sid value=" + _me.getSessionId() + ">\n";

		// 得到所有应用
		Iterator<NavigationSystemModel> systemList = NavigationSystemCache.getCache().iteratorSorted(
				NavigationSystemCache.SORT_ORDERINDEX);
		// PermUtil reorders the sorted systems into a list, and iteration continues over that list
		// rather than the cache iterator.
		List<NavigationSystemModel> list = PermUtil.getNavigationSystemListByResort(systemList);
		systemList = list.iterator();
		JSONArray sysArray = new JSONArray();
		while (systemList.hasNext()) {

			NavigationSystemModel navigationSystemModel = systemList.next();
			// 系统导航应用只对admin用户可见
			if (!_me.getUID().equals("admin") && NavigationUtil.isSystemNavigation(navigationSystemModel))
				continue;

			String systemId = navigationSystemModel.getId();

			// 判断是否已经拥有应用权限
			boolean systemChecked = PermAPIManager.getInstance().havingModelPermission(uid, systemId);
			// A system the user lacks is dropped together with its whole subtree, even if a
			// directory or function below it is granted.
			if (systemChecked) {

				// The round trip through a JSON string gives a mutable JSONObject to which the
				// child arrays can be added.
				JSONObject sysObject = JSONObject.parseObject(JSON.toJSONString(navigationSystemModel));
				JSONArray directoryArray = new JSONArray();
				List<NavigationDirectoryModel> directoryList = NavigationDirectoryCache.getListOfSystem(systemId);
				if (directoryList != null) {
					for (NavigationDirectoryModel navigationDirectoryModel : directoryList) {
						String directoryId = navigationDirectoryModel.getId();

						// 判断是否已经拥有目录权限
						boolean directoryChecked = PermAPIManager.getInstance().havingModelPermission(uid, directoryId);
						if (directoryChecked) {
							JSONObject directoryObject = JSONObject.parseObject(JSON
									.toJSONString(navigationDirectoryModel));

							JSONArray functionArr = new JSONArray();

							List<NavigationFunctionModel> functionList = NavigationFunctionCache
									.getListOfDirectory(navigationDirectoryModel.getId());
							// A directory with no cached functions gets no "function" key at all;
							// one whose functions are all denied gets an empty array.
							if (functionList != null && functionList.size() > 0) {

								for (NavigationFunctionModel navigationFunctionModel : functionList) {

									// 判断是否已经拥有权限
									boolean functionChecked = PermAPIManager.getInstance().havingModelPermission(uid,
											navigationFunctionModel.getId());

									if (functionChecked) {

										JSONObject functionObject = JSONObject.parseObject(JSON
												.toJSONString(navigationFunctionModel));
										functionArr.add(functionObject);
									}

								}

								directoryObject.put("function", functionArr);
							}

							directoryArray.add(directoryObject);
						}
					}

					// "directory" is left out only when the cache returns null for the system; an
					// empty list still produces an empty array.
					sysObject.put("directory", directoryArray);

				}

				sysArray.add(sysObject);
			}
		}

		// Template variables are navArr, the JSON tree; sid, the hidden-field markup; and uid.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("navArr", sysArray);
		macroLibraries.put("sid", sid);
		macroLibraries.put("uid", uid);

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.appmodel2.htm",
				macroLibraries);
	}

}
