/*
 * Serves the navigation designer console, which edits a three-level menu tree of systems,
 * directories under a system and functions under a directory. Client ids carry the node kind as a
 * prefix ("s_", "d_", "f_") or are the root id. Every public method dispatches on that prefix,
 * reads models from NavigationSystemCache, NavigationDirectoryCache and NavigationFunctionCache,
 * and writes through the DAOs of NavigationDaoFactory. Drag and drop takes two calls:
 * navigationCheckDD vets a move, then navigationObjectDD performs it, changing a node's kind by
 * deleting it, inserting a copy of the new kind and copying its permission grants, and finishing
 * positional drops by rotating sibling order indices. The remaining methods save nodes, render the
 * three edit forms, feed the tree, grid, structure graph and search box, and export a per-user
 * permission spreadsheet.
 */
package com.evvalio.bpms.commons.portal.navigation.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDirectory;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationFunction;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationSystem;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.NavACCM;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * Every check and every rendered string depends on the UserContext given to the constructor. The
 * user id drives the admin, system-master, app-manager and navigation-manager tests, and the
 * language drives name localisation. Apart from that context an instance keeps no state between
 * calls. navigationObjectDD repeats none of the rules that navigationCheckDD applies, so a drag
 * must pass the check before the move is sent.
 */
public class DesignNavigationWeb extends ActionWeb
{

	/**
	 * Id of the virtual root node of the tree. It has no prefix and no stored model, so the
	 * dispatchers test for it separately from the s_/d_/f_ prefixes.
	 */
	private static final String ROOT = "root";

	/**
	 * Link targets offered in the function form's target select. workTargetsLabel holds the
	 * display label at the same index, so the two arrays must keep the same length and order.
	 */
	private static final String[] workTargets = { "mainFrame", "_blank", "sidebar" };

	private static final String[] workTargetsLabel = { "主工作区", "新窗口", "侧边栏" };

	private int SYSTEM_WIDTH = 420;

	public DesignNavigationWeb(UserContext me)
	{
		super(me);
	}

	/**
	 * Resolves a stored name into the current user's language through NavigationUtil. It is used
	 * by the structure-graph builders.
	 */
	private String lang(String text)
	{
		return NavigationUtil.getLangName(getContext().getLanguage(), text);
	}

	/**
	 * 展开导航结构
	 * 
	 * @param nodeId
	 * @return
	 */
	public String openNavGraph(String nodeId)
	{
		// Builds the tree handed to the structure template as "treesData": a fixed-label top node
		// whose children are systems, each holding its directories, each holding its function
		// names. Only names are emitted, with no ids or links. nodeId picks the scope: "s_<id>"
		// shows one system, "d_<id>" shows one directory wrapped in its system, and ROOT shows
		// every visible system. Any other value yields a top node with an empty children list.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONObject trees = new JSONObject();
		trees.put("name", "导航结构");
		JSONArray children2 = new JSONArray();
		trees.put("children", children2);
		// For a single system, its directories are listed only when the system belongs to no app
		// (empty app id) or the user manages that app. Otherwise the system still appears, with
		// its name and no children key.
		if (nodeId.startsWith("s_"))
		{
			String navId = nodeId.substring(2);
			NavigationSystemModel ns = NavigationSystemCache.getModel(navId);
			JSONObject child2 = new JSONObject();

			child2.put("name", lang(ns.getSystemName()));
			if (ns.getAppId().equals("") || AMCAPIManager.isManagementApp(ns.getAppId(), getContext().getUID()))
			{
				JSONArray children = new JSONArray();
				getSystemHtml(ns, children);
				child2.put("children", children);
			}

			children2.add(child2);
		}
		else if (nodeId.startsWith("d_"))
		{
			// A directory is always shown inside its parent system, so the graph keeps the same
			// depth as the other cases. For example, "d_7" yields top node → system of directory 7
			// → directory 7 → its functions. The app-manager test uses the system's app id, not
			// the directory's, and an unmanaged system gets an empty children array.
			String navId = nodeId.substring(2);
			NavigationDirectoryModel nd = NavigationDirectoryCache.getModel(navId);
			NavigationSystemModel ns = NavigationSystemCache.getModel(nd.getSystemId());
			JSONObject child2 = new JSONObject();

			child2.put("name", lang(ns.getSystemName()));
			JSONArray children3 = new JSONArray();
			if (ns.getAppId().equals("") || AMCAPIManager.isManagementApp(ns.getAppId(), getContext().getUID()))
			{
				JSONObject child = new JSONObject();
				getDirectoryHtml(nd, true, child);
				children3.add(child);
			}
			child2.put("children", children3);
			children2.add(child2);
		}
		else if (ROOT.equals(nodeId))
		{

			// Systems are walked in order-index order, so the children keep the same order as the
			// navigation tree. A system is dropped when it belongs to an app the user does not
			// manage, when its id is one fixed excluded id or "20", or when hasSystemRight denies
			// it.
			Iterator<NavigationSystemModel> s1 = NavigationSystemCache.getCache()
					.iteratorSorted(NavigationSystemCache.SORT_ORDERINDEX);
			List<NavigationSystemModel> s = new ArrayList<NavigationSystemModel>();
			for (int i = 0; s1.hasNext();)
			{

				NavigationSystemModel ns = s1.next();
				String appId = ns.getAppId();
				if (!appId.equals("") && !AMCAPIManager.isManagementApp(appId, getContext().getUID()))
				{
					continue;
				}
				if (!"obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(ns.getId()) && hasSystemRight(ns.getId()))
				{
					if (ns.getId().equals("20") || !hasSystemRight(ns.getId()))
					{
						continue;
					}
					JSONObject child2 = new JSONObject();
					s.add(ns);
					child2.put("name", lang(ns.getSystemName()));

					JSONArray children = new JSONArray();
					getSystemHtml(ns, children);
					child2.put("children", children);
					children2.add(child2);
					i++;

				}
			}

		}
		macroLibraries.put("treesData", trees);
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.nav.structure.htm", macroLibraries);
	}

	/**
	 * 获取SYSTEM节点的子节点数据
	 * 
	 * @param ns
	 * @param children
	 */
	private void getSystemHtml(NavigationSystemModel ns, JSONArray children)
	{
		// Appends one JSON node per directory of the system, in the order NavigationDirectoryCache
		// returns them, and fills each with getDirectoryHtml. The caller owns the children array
		// and attaches it to the system node afterwards.
		List<NavigationDirectoryModel> level1 = NavigationDirectoryCache.getListOfSystem(ns.getId());

		for (int k = 0; k < level1.size(); k++)
		{
			NavigationDirectoryModel nd = level1.get(k);
			JSONObject child = new JSONObject();
			getDirectoryHtml(nd, (k == level1.size() - 1), child);
			children.add(child);
		}
	}

	private void getDirectoryHtml(NavigationDirectoryModel nd, boolean last, JSONObject child)
	{
		// A directory node always gets a localised name. A "children" array is added only when the
		// directory has functions, so an empty directory is emitted as a bare leaf.
		child.put("name", lang(nd.getDirectoryName()));
		List<NavigationFunctionModel> f = NavigationFunctionCache.getListOfDirectory(nd.getId());
		if (f.size() > 0)
		{

			JSONArray ja = new JSONArray();
			for (int j = 0; j < f.size(); j++)
			{
				NavigationFunctionModel nf = f.get(j);
				JSONObject child3 = new JSONObject();
				child3.put("name", lang(nf.getFunctionName()));
				ja.add(child3);
			}
			child.put("children", ja);
		}

	}

	/**
	 * 删除导航对象
	 * 
	 * @param deleteId
	 * @return
	 */
	public String deleteNavigationObject(String deleteId)
	{
		// The response starts as an error and is switched to ok only after every delete for the
		// chosen prefix has run. The id prefix decides the scope: "f_" removes one function, "d_"
		// a directory and "s_" a system. In each case the SYS_PERMISSIONLIST rows keyed by the
		// node and by every node beneath it are deleted first, then the node itself through its
		// DAO. An id with none of these prefixes deletes nothing and still reports success after
		// the cache reload.
		ResponseObject ro = ResponseObject.newErrResponse();
		try
		{
			if (deleteId.startsWith("f_"))
			{
				NavigationFunctionModel nf = NavigationFunctionCache.getModel(deleteId.substring(2));
				// An unknown function id is skipped quietly, and the call still returns success.
				if (nf != null)
				{
					//删除子节点时同时删除对应的权限表数据
					DBSql.update("delete from SYS_PERMISSIONLIST where RESOURCEID='" + nf.getId() + "'");
					NavigationDaoFactory.createNavigationFunction().delete(nf.getId());
				}
			}
			else if (deleteId.startsWith("d_"))
			{
				String id = deleteId.substring(2);
				// Permission rows are removed bottom-up: first those of each function in the
				// directory, then the directory's own. The only navigation row deleted here is the
				// directory's, through the directory DAO.
				NavigationDirectoryModel nd = NavigationDirectoryCache.getModel(id);
				List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(id);
				//删除父节点时同时删除所有子节点对应的权限表数据
				for (NavigationFunctionModel nf : functions)
				{
					DBSql.update("delete from SYS_PERMISSIONLIST where RESOURCEID='" + nf.getId() + "'");
				}
				DBSql.update("delete from SYS_PERMISSIONLIST where RESOURCEID='" + nd.getId() + "'");
				NavigationDaoFactory.createNavigationDirectory().delete(nd.getId());
			}
			else if (deleteId.startsWith("s_"))
			{
				String id = deleteId.substring(2);
				NavigationSystemModel ns = NavigationSystemCache.getModel(id);
				// Walks two levels below the system. It deletes the permission rows of every
				// function in every directory, then those of each directory, and finally those of
				// the system before the system row itself is deleted.
				List<NavigationDirectoryModel> directories = NavigationDirectoryCache.getListOfSystem(id);
				//删除父节点时同时删除所有子节点对应的权限表数据
				for (NavigationDirectoryModel nd : directories)
				{
					List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(nd.getId());
					for (NavigationFunctionModel nf : functions)
					{
						DBSql.update("delete from SYS_PERMISSIONLIST where RESOURCEID='" + nf.getId() + "'");
					}
					DBSql.update("delete from SYS_PERMISSIONLIST where RESOURCEID='" + nd.getId() + "'");
				}
				DBSql.update("delete from SYS_PERMISSIONLIST where RESOURCEID='" + ns.getId() + "'");
				NavigationDaoFactory.createNavigationSystem().delete(ns.getId());
			}
			// Reloading the permission list cache after the table deletes keeps later cache reads,
			// such as the stream dealSecurity filters, from seeing rows that are gone.
			PermissionListCache.getCache().reload(true);
			ro.ok();
			ro.msg("删除成功");

			return ro.toString();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			ro.err("删除失败");
			ro.msg("ERROR");
			return ro.toString();
		}
	}

	/**
	 * 检测是否允许导航拖拽
	 * 
	 * @param sNode
	 * @param tNode
	 * @return
	 */
	public String navigationCheckDD(String sNode, String tNode, String point)
	{
		// Only vets a drag and changes nothing. sNode is the dragged node and tNode the drop
		// target, both prefixed ids; point is "append" (drop onto), "above" or "below". A blocked
		// combination returns a warn response with the reason, and every other combination,
		// unknown point values included, falls through to the ok response. The rules kept are: a
		// system-navigation node may not change kind; nothing may be dropped onto a function; a
		// system with directories cannot become a directory or function; a directory with
		// functions cannot become a system or function.
		if (sNode.startsWith("s_"))//系统被拖拽
		{
			if (tNode.startsWith("s_"))//目标节点为系统
			{
				// Appending a system into another system turns it into a directory. That is
				// refused for system-navigation systems and for systems that still own
				// directories. Above/below only reorders systems and is always allowed.
				if ("append".equals(point))
				{
					//系统导航不允许转换
					NavigationSystemModel ns = NavigationSystemCache.getModel(sNode.substring(2));
					if (NavigationUtil.isSystemNavigation(ns))
					{
						return ResponseObject.newWarnResponse().msg("系统节点不允许转化").toString();
					}

					List<NavigationDirectoryModel> directories = NavigationDirectoryCache.getListOfSystem(sNode.substring(2));
					if (directories.size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("系统下有目录节点不能转化为目录").toString();
					}

				}
				else if ("above".equals(point))
				{
					//移动
				}
				else if ("below".equals(point))
				{
					//移动
				}
			}
			else if (tNode.startsWith("d_"))//目标节点为目录
			{
				// Every drop of a system onto a directory changes its kind: append makes it a
				// function, and above/below makes it a directory beside the target. For that
				// reason the system-navigation test runs before the point is examined.
				NavigationSystemModel ns = NavigationSystemCache.getModel(sNode.substring(2));
				if (NavigationUtil.isSystemNavigation(ns))
				{
					return ResponseObject.newWarnResponse().msg("系统节点不允许转化").toString();
				}

				if ("append".equals(point))
				{
					if (NavigationDirectoryCache.getListOfSystem(sNode.substring(2)).size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("系统下有目录节点不能转化为功能").toString();
					}

				}
				else if ("above".equals(point))
				{
					if (NavigationDirectoryCache.getListOfSystem(sNode.substring(2)).size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("系统下有目录节点不能转化为目录").toString();
					}

				}
				else if ("below".equals(point))
				{
					if (NavigationDirectoryCache.getListOfSystem(sNode.substring(2)).size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("系统下有目录节点不能转化为目录").toString();
					}

				}
			}
			else if (tNode.startsWith("f_"))//目标节点为功能
			{
				// A system dropped beside a function would become a function in that function's
				// directory, so it must have no directories. Dropping onto a function is always
				// refused.
				NavigationSystemModel ns = NavigationSystemCache.getModel(sNode.substring(2));
				if (NavigationUtil.isSystemNavigation(ns))
				{
					return ResponseObject.newWarnResponse().msg("系统节点不允许转化").toString();
				}
				if ("append".equals(point))
				{
					return ResponseObject.newWarnResponse().msg("功能节点下不允许添加子节点").toString();
				}
				else if ("above".equals(point))
				{
					if (NavigationDirectoryCache.getListOfSystem(sNode.substring(2)).size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("子系统节点下有目录节点不能转化为功能").toString();
					}

				}
				else if ("below".equals(point))
				{
					if (NavigationDirectoryCache.getListOfSystem(sNode.substring(2)).size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("子系统节点下有目录节点不能转化为功能").toString();
					}

				}
			}
		}
		else if (sNode.startsWith("d_"))//目录被拖拽
		{
			// The dragged directory's functions are read once and reused by every target branch.
			// Having functions is the only thing that stops a directory from changing kind.
			List<NavigationFunctionModel> list = NavigationFunctionCache.getListOfDirectory(sNode.substring(2));
			if (tNode.startsWith("s_"))//目标节点为系统
			{
				// Appending into a system just moves the directory and is allowed. Above or below
				// a system would turn it into a system, which is refused while it still has
				// functions.
				if ("append".equals(point))//移动
				{

				}
				else if (list.size() > 0)
				{
					return ResponseObject.newWarnResponse().msg("目录下有功能节点不能转化为系统节点").toString();
				}
			}
			else if (tNode.equals(ROOT))//目标节点为根节点
			{
				// The root accepts only "append", which turns the directory into a top-level
				// system. Above/below the root is refused outright.
				if ("append".equals(point))
				{
					if (list.size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("目录下有功能节点不能转化为系统节点").toString();
					}
				}
				else
				{
					return ResponseObject.newWarnResponse().msg("目录不能转化为根节点").toString();
				}
			}
			else if (tNode.startsWith("d_"))//目标节点为目录
			{
				// Appending into another directory turns the source into a function, so it must be
				// empty. Above/below only reorders directories.
				if ("append".equals(point))
				{
					if (list.size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("目录下有功能节点不能转化为功能节点").toString();
					}
				}
				else if ("above".equals(point))
				{
					//移动
				}
				else if ("below".equals(point))
				{
					//移动
				}
			}
			else if (tNode.startsWith("f_"))//目标节点为功能
			{
				// Beside a function, the directory would become a function of that function's
				// directory. Dropping onto a function is always refused.
				if ("append".equals(point))
				{
					return ResponseObject.newWarnResponse().msg("功能节点下不允许添加子节点").toString();
				}
				else if ("above".equals(point) || "below".equals(point))
				{
					if (list.size() > 0)
					{
						return ResponseObject.newWarnResponse().msg("目录下有功能节点不能转化为功能节点").toString();
					}
				}
			}
		}
		else if (sNode.startsWith("f_"))//功能被拖拽
		{
			// A function has no children, so its kind can change freely. The only refused drop is
			// "append" onto another function.
			if (tNode.startsWith("s_"))//目标为系统
			{
				if ("append".equals(point))
				{ //移动
				}
				else if ("above".equals(point))
				{
					//移动
				}
				else if ("below".equals(point))
				{
					//移动
				}
			}
			else if (tNode.startsWith("d_"))//目标为目录
			{
				if ("append".equals(point))
				{
					//移动
				}
				else if ("above".equals(point))
				{
					//移动
				}
				else if ("below".equals(point))
				{
					//移动
				}
			}
			else if (tNode.startsWith("f_"))//目标为功能
			{
				if ("append".equals(point))
				{
					return ResponseObject.newWarnResponse().msg("功能节点下不允许添加子节点").toString();
				}
				else if ("above".equals(point))
				{
					//移动
				}
				else if ("below".equals(point))
				{
					//移动
				}
			}
		}
		else
		{
			// A dragged id without an s_, d_ or f_ prefix, such as the root, gets an error
			// response rather than a warning.
			return ResponseObject.newErrResponse().msg("系统异常").toString();
		}
		return ResponseObject.newOkResponse().msg("操作成功").toString();
	}

	/**
	 * 导航节点源为系统时
	 * 
	 * @param ns 当前的系统
	 * @param p 父系统模型
	 * @return
	 */
	private String NS2ND(NavigationSystemModel ns, NavigationSystemModel p)
	{
		// Turns system ns into a directory under system p. It builds a directory from the system's
		// name, link, target, activity flag and icons, deletes the system, inserts the directory
		// (which assigns its id), then copies the system's permission grants to the new id.
		// Callers pass the returned id straight to NavigationDirectoryCache.getModel. If the
		// delete throws, nothing is inserted and a serialized error response string is returned in
		// place of the id.
		NavigationDirectoryModelImpl nd = new NavigationDirectoryModelImpl();
		nd.setDirectoryName(ns.getSystemName());
		nd.setLinkTarget(ns.getLinkTarget());
		nd.setLinkUrl(ns.getLinkUrl());
		nd.setActivity(ns.isActivity());
		nd.setIcon16(ns.getIcon16());
		nd.setIcon64(ns.getIcon64());
		nd.setIcon96(ns.getIcon96());
		nd.setSystemId(p.getId());
		try
		{
			NavigationDaoFactory.createNavigationSystem().delete(ns.getId());
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			return ResponseObject.newErrResponse().msg("删除失败").toString();
		}

		// dealSecurity runs after insert because the new id exists only once the insert has
		// assigned it. The grants are looked up by the source's old id.
		NavigationDaoFactory.createNavigationDirectory().insert(nd);

		//处理授权敏感数据
		dealSecurity(ns.getId(), nd.getId());

		return nd.getId();
	}

	/**
	 * 导航节点源为功能时
	 * 
	 * @param nf
	 * @return
	 */
	private String NF2NS(NavigationFunctionModel nf)
	{
		// Turns a function into a top-level system carrying its name, link, target, activity flag
		// and icons; the description and order index are not copied. A failed delete is only
		// printed, and the insert still runs. Returns the new system id, read from the model after
		// insert assigned it.
		NavigationSystemModelImpl n = new NavigationSystemModelImpl();
		n.setIcon16(nf.getIcon16());
		n.setIcon64(nf.getIcon64());
		n.setIcon96(nf.getIcon96());
		n.setSystemName(nf.getFunctionName());
		n.setLinkUrl(nf.getLinkUrl());
		n.setLinkTarget(nf.getLinkTarget());
		n.setActivity(nf.isActivity());

		try
		{
			NavigationDaoFactory.createNavigationFunction().delete(nf.getId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		NavigationDaoFactory.createNavigationSystem().insert(n);

		//处理授权敏感数据
		dealSecurity(nf.getId(), n.getId());

		return n.getId();

	}

	/**
	 * 删除原目录数据时处理敏感数据
	 * 
	 * @param securityKey 源数据（被删除的数据）ID
	 * @param newKey 新数据ID
	 */
	private void dealSecurity(String securityKey, String newKey)
	{
		// Re-grants to newKey every permission that the permission list cache holds for
		// securityKey, limited to entries of one fixed resource type. For example, if the old node
		// id has rows for permission groups G1 and G2, the list [G1, G2] is saved for the new id
		// through NavigationUtil.saveSecurityList. No call is made when there is nothing to copy,
		// and this method removes nothing.
		Stream<PermissionListModel> stream = PermissionListCache.getCache().stream();
		stream = stream.filter(model -> "com.evvalio.bpms.security.AWFModelUnit".equals(model.getResourceType()));
		stream = stream.filter(model -> securityKey.equals(model.getResourceId()));
		List<String> authGroupList = stream.map(PermissionListModel::getPermissionId).collect(Collectors.toList());
		if (authGroupList.size() > 0)
		{
			NavigationUtil.saveSecurityList(authGroupList, String.valueOf(newKey));
		}
	}

	/**
	 * 导航节点源为目录时
	 * 
	 * @param nd
	 * @param pd
	 * @return
	 */
	private String ND2NF(NavigationDirectoryModel nd, NavigationDirectoryModel pd)
	{
		// Turns directory nd into a function of directory pd. It copies name, link, target,
		// description, activity flag and icons, but not the order index. The source's own
		// functions are not touched here, and navigationCheckDD refuses this conversion for
		// directories that still have functions. A failed delete is printed and the insert goes
		// ahead.
		NavigationFunctionModelImpl nf = new NavigationFunctionModelImpl();
		nf.setDirectoryId(pd.getId());

		nf.setFunctionName(nd.getDirectoryName());
		nf.setLinkUrl(nd.getLinkUrl());
		nf.setActivity(nd.isActivity());
		nf.setNavDesc(nd.getNavDesc());
		nf.setIcon16(nd.getIcon16());
		nf.setIcon64(nd.getIcon64());
		nf.setIcon96(nd.getIcon96());
		nf.setLinkTarget(nd.getLinkTarget());
		try
		{
			NavigationDaoFactory.createNavigationDirectory().delete(nd.getId());

		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}

		NavigationDaoFactory.createNavigationFunction().insert(nf);
		String targetId = nf.getId();

		//处理授权敏感数据
		dealSecurity(nd.getId(), targetId);
		return nf.getId();
	}

	/**
	 * 导航源节点为系统时
	 * 
	 * @param ns
	 * @param nd
	 * @return
	 */
	private String NS2NF(NavigationSystemModel ns, NavigationDirectoryModel nd)
	{
		// Turns system ns into a function of directory nd. Only the system row is deleted and its
		// directories are not carried over, which is why navigationCheckDD refuses this drop for
		// systems that still own directories. Returns the new function id.
		NavigationFunctionModelImpl nf = new NavigationFunctionModelImpl();
		nf.setDirectoryId(nd.getId());
		nf.setFunctionName(ns.getSystemName());
		nf.setActivity(ns.isActivity());
		nf.setLinkUrl(ns.getLinkUrl());
		nf.setIcon16(ns.getIcon16());
		nf.setIcon64(ns.getIcon64());
		nf.setIcon96(ns.getIcon96());
		nf.setLinkTarget(ns.getLinkTarget());
		try
		{
			NavigationDaoFactory.createNavigationSystem().delete(ns.getId());
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}

		NavigationDaoFactory.createNavigationFunction().insert(nf);
		//处理授权敏感数据
		dealSecurity(ns.getId(), nf.getId());

		return nf.getId();
	}

	/**
	 * 导航源节点为目录时
	 * 
	 * @param snd
	 * @return
	 */
	private String ND2NS(NavigationDirectoryModel snd)
	{
		// Turns a directory into a top-level system with the same name, link, target, activity
		// flag and icons. It then moves the directory's permission grants and returns the new
		// system id. No order index is taken from the directory.
		NavigationSystemModelImpl n = new NavigationSystemModelImpl();
		n.setIcon16(snd.getIcon16());
		n.setIcon64(snd.getIcon64());
		n.setIcon96(snd.getIcon96());
		n.setSystemName(snd.getDirectoryName());
		n.setLinkUrl(snd.getLinkUrl());
		n.setLinkTarget(snd.getLinkTarget());
		n.setActivity(snd.isActivity());

		try
		{
			NavigationDaoFactory.createNavigationDirectory().delete(snd.getId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		NavigationDaoFactory.createNavigationSystem().insert(n);
		String targetId = n.getId();

		//处理授权敏感数据
		dealSecurity(snd.getId(), targetId);

		return targetId;
	}

	/**
	 * 导航源为功能时
	 * 
	 * @param nf
	 * @param ns
	 * @return
	 */
	private String NF2ND(NavigationFunctionModel nf, NavigationSystemModel ns)
	{
		// Turns a function into a directory of system ns, carrying over its order index and
		// description along with the other fields. As in NS2ND, a failed delete skips the insert
		// and returns an error response string instead of an id.
		NavigationDirectoryModelImpl nd = new NavigationDirectoryModelImpl();
		nd.setOrderIndex(nf.getOrderIndex());
		nd.setDirectoryName(nf.getFunctionName());
		nd.setLinkTarget(nf.getLinkTarget());
		nd.setActivity(nf.isActivity());
		nd.setIcon16(nf.getIcon16());
		nd.setIcon64(nf.getIcon64());
		nd.setIcon96(nf.getIcon96());
		nd.setNavDesc(nf.getNavDesc());
		nd.setSystemId(ns.getId());
		nd.setLinkUrl(nf.getLinkUrl());
		try
		{
			NavigationDaoFactory.createNavigationFunction().delete(nf.getId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ResponseObject.newErrResponse().msg("删除失败").toString();
		}

		NavigationDaoFactory.createNavigationDirectory().insert(nd);
		String targetId = nd.getId();

		//处理授权敏感数据
		dealSecurity(nf.getId(), targetId);

		return targetId;

	}

	/**
	 * 导航节点的移动
	 * 
	 * @param sNode
	 * @param tNode
	 * @param point
	 * @return
	 */
	public String navigationObjectDD(String sNode, String tNode, String point)
	{
		// Performs a drag the client has already cleared with navigationCheckDD; no rule is
		// checked again here. A kind change goes through the converter helpers, which replace the
		// node with a new one under a new id. A positional drop is then finished by sortSystem,
		// sortDirectory or sortFunction on the converted node. Moves that keep the kind copy the
		// cached model into a fresh Impl, change only the parent id and persist it with update.
		// Always answers ok with an empty message; DAO exceptions propagate to the caller.
		if (sNode.startsWith("s_"))//源头是一个系统
		{
			if (tNode.startsWith("s_"))//目标是一个系统
			{
				// Example: system A with directories X and Y, appended into system B, becomes
				// directory A under B, and X and Y then become functions of the new A. The subtree
				// is flattened by one level.
				if ("append".equals(point))//转换成目录
				{
					NavigationSystemModel ns = NavigationSystemCache.getModel(sNode.substring(2));
					NavigationSystemModel tns = NavigationSystemCache.getModel(tNode.substring(2));
					NavigationDirectoryModel newNavigationDirectoryModel = NavigationDirectoryCache
							.getModel(NS2ND(ns, tns));
					List<NavigationDirectoryModel> directories = NavigationDirectoryCache.getListOfSystem(ns.getId());
					for (NavigationDirectoryModel nd : directories)
					{
						ND2NF(nd, newNavigationDirectoryModel);
					}
				}
				else
				{
					// Above/below between systems only reorders: the source takes a slot next to
					// the target, and the systems in between shift by one.
					NavigationSystemModel s = NavigationSystemCache.getModel(sNode.substring(2));
					NavigationSystemModel d = NavigationSystemCache.getModel(tNode.substring(2));
					sortSystem(s, d, "above".equals(point));
				}
			}
			else if (tNode.startsWith("d_"))//目标是一个目录
			{
				if ("append".equals(point))//系统转换为目录下的功能
				{
					NavigationSystemModel sds = NavigationSystemCache.getModel(sNode.substring(2));
					NavigationDirectoryModel pnd = NavigationDirectoryCache.getModel(tNode.substring(2));
					NS2NF(sds, pnd);
				}
				else
				{
					// A system dropped beside a directory first becomes a directory of the
					// target's system. sortDirectory can then place it next to the target within
					// that system.
					NavigationSystemModel sds = NavigationSystemCache.getModel(sNode.substring(2));
					NavigationDirectoryModel tnd = NavigationDirectoryCache.getModel(tNode.substring(2));
					NavigationSystemModel pds = NavigationSystemCache.getModel(tnd.getSystemId());
					NavigationDirectoryModel s = NavigationDirectoryCache.getModel(NS2ND(sds, pds));
					sortDirectory(s, tnd, "above".equals(point));
				}
			}

			else if (tNode.startsWith("f_"))//目标是一个功能
			{
				if (!"append".equals(point))
				{
					// A system dropped beside a function becomes a function of the target's
					// directory and is then placed before or after the target. "append" onto a
					// function does nothing.
					NavigationSystemModel sNS = NavigationSystemCache.getModel(sNode.substring(2));
					NavigationFunctionModel dNF = NavigationFunctionCache.getModel(tNode.substring(2));
					NavigationDirectoryModel pND = NavigationDirectoryCache.getModel(dNF.getDirectoryId());
					NavigationFunctionModel sNF = NavigationFunctionCache.getModel(NS2NF(sNS, pND));
					sortFunction(sNF, dNF, "above".equals(point));
				}
			}
		}
		else if (sNode.startsWith("d_"))//源头是一个目录
		{
			if (tNode.equals(ROOT))//目标是一个根
			{
				if ("append".equals(point))
				{
					// Only "append" onto the root acts. The directory becomes a new top-level
					// system, with no reordering.
					NavigationDirectoryModel sourceDirectory = NavigationDirectoryCache.getModel(sNode.substring(2));
					// 生成一个新的子系统
					NavigationSystemCache.getModel(ND2NS(sourceDirectory));
				}
			}
			else if (tNode.startsWith("s_"))//目标是一个系统树
			{
				if (!"append".equals(point))
				{
					// Beside a system, the directory becomes a system, each of its functions
					// becomes a directory of that new system, and the new system is placed before
					// or after the target.
					NavigationDirectoryModel sourceDirectory = NavigationDirectoryCache.getModel(sNode.substring(2));
					// 生成一个新的子系统，需要设置相关的SYSTEM
					NavigationSystemModel targetSystem = NavigationSystemCache.getModel(tNode.substring(2));
					NavigationSystemModel newSystem = NavigationSystemCache.getModel(ND2NS(sourceDirectory));
					List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(sourceDirectory.getId());
					for (NavigationFunctionModel nf : functions)
					{
						NF2ND(nf, newSystem);
					}
					sortSystem(newSystem, targetSystem, "above".equals(point));
				
				}
				else
				{
					// Appending a directory into a system moves it without changing its id. All
					// fields are copied into a fresh model with the new system id and written with
					// update, leaving the cached instance itself unchanged.
					NavigationDirectoryModelImpl snd = (NavigationDirectoryModelImpl) NavigationDirectoryCache
							.getModel(sNode.substring(2));
					NavigationSystemModel dNS = NavigationSystemCache.getModel((tNode.substring(2)));
					//把目录移到目标系统下
					NavigationDirectoryModelImpl tempSnd = new NavigationDirectoryModelImpl();
					tempSnd.setSystemId(dNS.getId());
					tempSnd.setOrderIndex(snd.getOrderIndex());
					tempSnd.setDirectoryName(snd.getDirectoryName());
					tempSnd.setLinkTarget(snd.getLinkTarget());
					tempSnd.setActivity(snd.isActivity());
					tempSnd.setIcon16(snd.getIcon16());
					tempSnd.setIcon64(snd.getIcon64());
					tempSnd.setIcon96(snd.getIcon96());
					tempSnd.setNavDesc(snd.getNavDesc());
					tempSnd.setLinkUrl(snd.getLinkUrl());
					tempSnd.setId(snd.getId());
					tempSnd.setAppId(snd.getAppId());
					tempSnd.setExt1(snd.getExt1());
					tempSnd.setExt2(snd.getExt2());
					tempSnd.setNotifier(snd.getNotifier());
					NavigationDaoFactory.createNavigationDirectory().update(tempSnd);
				}
			}
			else if (tNode.startsWith("d_"))//如果目标是一个目录
			{
				if ("append".equals(point))
				{
					NavigationDirectoryModel sourceDirectory = NavigationDirectoryCache.getModel(sNode.substring(2));
					NavigationDirectoryModel targetDirectory = NavigationDirectoryCache.getModel(tNode.substring(2));
					ND2NF(sourceDirectory, targetDirectory);

				}
				else
				{
					NavigationDirectoryModelImpl sourceDirectory = (NavigationDirectoryModelImpl) NavigationDirectoryCache
							.getModel(sNode.substring(2));
					NavigationDirectoryModel targetDirectory = NavigationDirectoryCache.getModel(tNode.substring(2));
					// Within one system a positional drop is only a reorder. Across systems the
					// directory is first moved into the target's system.
					if (sourceDirectory.getSystemId().equals(targetDirectory.getSystemId()))
					{
						sortDirectory(sourceDirectory, targetDirectory, "above".equals(point));
					}

					else
					{
						NavigationDirectoryModelImpl tempDirectory = new NavigationDirectoryModelImpl();
						tempDirectory.setId(sourceDirectory.getId());
						tempDirectory.setDirectoryName(sourceDirectory.getDirectoryName());
						tempDirectory.setOrderIndex(sourceDirectory.getOrderIndex());
						tempDirectory.setLinkUrl(sourceDirectory.getLinkUrl());
						tempDirectory.setLinkTarget(sourceDirectory.getLinkTarget());
						tempDirectory.setIcon16(sourceDirectory.getIcon16());
						tempDirectory.setIcon64(sourceDirectory.getIcon64());
						tempDirectory.setIcon96(sourceDirectory.getIcon96());
						tempDirectory.setNavDesc(sourceDirectory.getNavDesc());
						tempDirectory.setAppId(sourceDirectory.getAppId());
						tempDirectory.setActivity(sourceDirectory.isActivity());
						tempDirectory.setExt1(sourceDirectory.getExt1());
						tempDirectory.setExt2(sourceDirectory.getExt2());
						tempDirectory.setNotifier(sourceDirectory.getNotifier());
						tempDirectory.setSystemId(targetDirectory.getSystemId());
						NavigationDaoFactory.createNavigationDirectory().update(tempDirectory);
						// The source is fetched again after the update, so sortDirectory works on
						// the model the cache holds once the move is written, not on the instance
						// read before it.
						sourceDirectory = (NavigationDirectoryModelImpl) NavigationDirectoryCache
								.getModel(sourceDirectory.getId());
						sortDirectory(sourceDirectory, targetDirectory, "above".equals(point));
					}
				}
			}
			else if (tNode.startsWith("f_"))//如果目标是一个功能
			{
				if (!"append".equals(point))
				{
					//先把目录转换成功能，挂到目标功能的父目录下
					NavigationDirectoryModel sourceDirectory = NavigationDirectoryCache.getModel(sNode.substring(2));
					NavigationFunctionModel targetFunction = NavigationFunctionCache.getModel(tNode.substring(2));
					NavigationDirectoryModel parentDirectory = NavigationDirectoryCache
							.getModel(targetFunction.getDirectoryId());
					NavigationFunctionModel sourceFunction = NavigationFunctionCache
							.getModel(ND2NF(sourceDirectory, parentDirectory));
					sortFunction(sourceFunction, targetFunction, "above".equals(point));

				}
			}
		}
		else if (sNode.startsWith("f_"))//源头是一个功能
		{
			if (tNode.startsWith("s_"))//目标是一个系统
			{
				if ("append".equals(point))
				{
					// Appending a function into a system makes it a directory of that system, and
					// NF2ND keeps its order index.
					NavigationFunctionModel sourceFunction = NavigationFunctionCache.getModel(sNode.substring(2));
					NavigationSystemModel targetSystem = NavigationSystemCache.getModel(tNode.substring(2));
					NF2ND(sourceFunction, targetSystem);

				}
				else
				{
					// Beside a system, the function becomes a top-level system and is then placed
					// before or after the target.
					NavigationFunctionModel sourceFunction = NavigationFunctionCache.getModel(sNode.substring(2));
					NavigationSystemModel targetSystem = NavigationSystemCache.getModel(tNode.substring(2));
					NavigationSystemModel sourceSystem = NavigationSystemCache.getModel(NF2NS(sourceFunction));
					sortSystem(sourceSystem, targetSystem, "above".equals(point));
				}

			}
			else if (tNode.equals(ROOT))//目标是一个根
			{
				if ("append".equals(point))
				{
					// Appending a function onto the root makes it a top-level system, with no
					// reordering.
					NavigationFunctionModel sourceFunction = NavigationFunctionCache.getModel(sNode.substring(2));
					NavigationSystemCache.getModel(NF2NS(sourceFunction));
				}
			}
			else if (tNode.startsWith("d_"))//目标是一个目录
			{
				if ("append".equals(point))//移动
				{
					NavigationFunctionModelImpl sourceFunction = (NavigationFunctionModelImpl) NavigationFunctionCache
							.getModel(sNode.substring(2));
					NavigationDirectoryModel targetDirectory = NavigationDirectoryCache.getModel(tNode.substring(2));
					// Dropping a function onto its own directory changes nothing. Otherwise the
					// function is moved with the same copy-and-update pattern used for
					// directories, keeping its id and order index.
					if (!sourceFunction.getDirectoryId().equals(targetDirectory.getId()))
					{
						NavigationFunctionModelImpl tempFunction = new NavigationFunctionModelImpl();
						tempFunction.setId(sourceFunction.getId());
						tempFunction.setFunctionName(sourceFunction.getFunctionName());
						tempFunction.setOrderIndex(sourceFunction.getOrderIndex());
						tempFunction.setLinkUrl(sourceFunction.getLinkUrl());
						tempFunction.setLinkTarget(sourceFunction.getLinkTarget());
						tempFunction.setIcon16(sourceFunction.getIcon16());
						tempFunction.setIcon64(sourceFunction.getIcon64());
						tempFunction.setIcon96(sourceFunction.getIcon96());
						tempFunction.setNavDesc(sourceFunction.getNavDesc());
						tempFunction.setAppId(sourceFunction.getAppId());
						tempFunction.setActivity(sourceFunction.isActivity());
						tempFunction.setExt1(sourceFunction.getExt1());
						tempFunction.setExt2(sourceFunction.getExt2());
						tempFunction.setNotifier(sourceFunction.getNotifier());
						tempFunction.setDirectoryId(targetDirectory.getId());
						NavigationDaoFactory.createNavigationFunction().update(tempFunction);
					}
				}
				else
				{
					//先把功能转换成目录，挂到目标目录所属的系统下
					NavigationFunctionModel sourceFunction = NavigationFunctionCache.getModel(sNode.substring(2));
					NavigationDirectoryModel targetDirectory = NavigationDirectoryCache.getModel(tNode.substring(2));
					NavigationSystemModel parentSystem = NavigationSystemCache.getModel(targetDirectory.getSystemId());
					NavigationDirectoryModel sourceDirectory = NavigationDirectoryCache
							.getModel(NF2ND(sourceFunction, parentSystem));
					sortDirectory(sourceDirectory, targetDirectory, "above".equals(point));
				}
			}
			else if (tNode.startsWith("f_"))//目标是一个功能
			{
				if (!"append".equals(point))
				{
					//把功能移动到新的目录
					NavigationFunctionModelImpl sourceFunction = (NavigationFunctionModelImpl) NavigationFunctionCache
							.getModel(sNode.substring(2));
					NavigationFunctionModel targetFunction = NavigationFunctionCache.getModel(tNode.substring(2));
					// In the same directory this is only a reorder. For a different directory, the
					// function is first moved into the target's directory, re-read from the cache,
					// then placed beside the target.
					if (sourceFunction.getDirectoryId().equals(targetFunction.getDirectoryId()))
					{
						sortFunction(sourceFunction, targetFunction, "above".equals(point));
					}
					else
					{
						NavigationFunctionModelImpl tempFunction = new NavigationFunctionModelImpl();
						tempFunction.setId(sourceFunction.getId());
						tempFunction.setFunctionName(sourceFunction.getFunctionName());
						tempFunction.setOrderIndex(sourceFunction.getOrderIndex());
						tempFunction.setLinkUrl(sourceFunction.getLinkUrl());
						tempFunction.setLinkTarget(sourceFunction.getLinkTarget());
						tempFunction.setIcon16(sourceFunction.getIcon16());
						tempFunction.setIcon64(sourceFunction.getIcon64());
						tempFunction.setIcon96(sourceFunction.getIcon96());
						tempFunction.setNavDesc(sourceFunction.getNavDesc());
						tempFunction.setAppId(sourceFunction.getAppId());
						tempFunction.setActivity(sourceFunction.isActivity());
						tempFunction.setExt1(sourceFunction.getExt1());
						tempFunction.setExt2(sourceFunction.getExt2());
						tempFunction.setNotifier(sourceFunction.getNotifier());
						tempFunction.setDirectoryId(targetFunction.getDirectoryId());
						NavigationDaoFactory.createNavigationFunction().update(tempFunction);
						sourceFunction = (NavigationFunctionModelImpl) NavigationFunctionCache
								.getModel(sourceFunction.getId());
						sortFunction(sourceFunction, targetFunction, "above".equals(point));
					}
				}
			}
		}
		return ResponseObject.newOkResponse().msg("").toString();
	}

	/**
	 * 功能与功能相互间转位
	 * 
	 * @param source
	 * @param target
	 * @param isAbove
	 */
	private void sortFunction(NavigationFunctionModel source, NavigationFunctionModel target, boolean isAbove)
	{
		// Places source directly above or below target among the functions of target's directory
		// by rotating order indices rather than renumbering. The siblings between the two
		// positions are visited from the source's side outward. Each takes the index held by the
		// previous one, starting with the source's, and the source finally takes the last index
		// handed down. Example with A1 B2 C3 D4, moving D above B: the range is B, C in descending
		// order, so C gets 4, B gets 3 and D gets 2, giving A1 D2 B3 C4.
		Stream<NavigationFunctionModel> stream = NavigationFunctionCache.getCache().stream();

		//先过滤掉不属于目标目录的节点
		stream = stream.filter(model1 -> target.getDirectoryId().equals(model1.getDirectoryId()));
		if (isAbove)
		{
			//目标上方
			stream = getAboveStream(source, target, stream);
		}
		else
		{
			// Below the target. Example with A1 B2 C3 D4, moving A below C: the range is B, C
			// ascending, so B gets 1, C gets 2 and A gets 3, giving B1 C2 A3 D4. Moving downward
			// includes the target itself (<=) because it must shift up past the source. Moving
			// upward excludes it because the source lands right after it.
			if (source.getOrderIndex() > target.getOrderIndex())
			{
				//放在目标的下方
				stream = stream.filter(model1 -> model1.getOrderIndex() > target.getOrderIndex()); //索引值大于目标索引值
				stream = stream.filter(model1 -> model1.getOrderIndex() < source.getOrderIndex());// 且在原始索引之前
				stream = stream.sorted(Comparator.comparing(NavigationFunctionModel::getOrderIndex).reversed());
			}
			else
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() > source.getOrderIndex());
				stream = stream.filter(model1 -> model1.getOrderIndex() <= target.getOrderIndex());
				stream = stream.sorted(Comparator.comparing(NavigationFunctionModel::getOrderIndex));
			}
		}

		NavigationFunction navigationFunction = NavigationDaoFactory.createNavigationFunction();
		// AtomicInteger serves only as a mutable holder the lambda can update. It carries the
		// index being handed from one sibling to the next.
		AtomicInteger newIndex = new AtomicInteger(source.getOrderIndex());
		try
		{
			// The stream is collected to a list first, so the updates run over a fixed snapshot
			// instead of while the cache is still being streamed. Each sibling is the cached
			// instance itself, cast to its Impl, changed in place and then written.
			stream.collect(Collectors.toList()).forEach(model -> {
				NavigationFunctionModelImpl targetModel = (NavigationFunctionModelImpl) model;
				int tempIndex = model.getOrderIndex();
				targetModel.setOrderIndex(newIndex.get());
				newIndex.set(tempIndex);
				navigationFunction.update(targetModel);
			});
		}
		catch (AWSDataAccessException e)
		{
			e.printStackTrace(System.err);
		}

		// When the range was empty, for example when source and target already share an index,
		// newIndex still equals the source's index and no write is made.
		if (source.getOrderIndex() != newIndex.get())
		{
			((NavigationFunctionModelImpl) source).setOrderIndex(newIndex.get());
			navigationFunction.update((NavigationFunctionModelImpl) source);
		}
	}

	/**
	 * 获取功能之间转位时放到目标上方的Stream
	 * 
	 * @param source
	 * @param target
	 * @param stream
	 * @return
	 */
	private Stream<NavigationFunctionModel> getAboveStream(NavigationFunctionModel source, NavigationFunctionModel target, Stream<NavigationFunctionModel> stream)
	{
		// Selects the siblings for an "above" drop. Moving upward (source after target), the range
		// includes the target, which must move down with the others. Moving downward, the range
		// stops before the target so the source lands just in front of it. Example with A1 B2 C3
		// D4, moving A above C: only B qualifies, so B gets 1 and A gets 2, giving B1 A2 C3 D4.
		if (source.getOrderIndex() > target.getOrderIndex())
		{
			stream = stream.filter(model1 -> model1.getOrderIndex() >= target.getOrderIndex()); //索引值不小于目标索引值
			stream = stream.filter(model1 -> model1.getOrderIndex() < source.getOrderIndex());// 且在原始索引之前
			stream = stream.sorted(Comparator.comparing(NavigationFunctionModel::getOrderIndex).reversed());
		}
		else
		{
			stream = stream.filter(model1 -> model1.getOrderIndex() > source.getOrderIndex());
			stream = stream.filter(model1 -> model1.getOrderIndex() < target.getOrderIndex());
			stream = stream.sorted(Comparator.comparing(NavigationFunctionModel::getOrderIndex));
		}
		return stream;
	}

	/**
	 * 系统与系统间相互交换位置
	 * 
	 * @param source 源系统
	 * @param target 目标系统
	 * @param isAbove 移动的位置是上方或下方
	 */
	private void sortSystem(NavigationSystemModel source, NavigationSystemModel target, boolean isAbove)
	{
		// Uses the same rotation as sortFunction, but over all systems, since systems have no
		// parent. One fixed system id is left out both in the filter and in the loop, so its order
		// index never changes; getNavigationTreeNodes marks the same id as not draggable. Example
		// with S1 S2 S3, moving S3 above S1: S2 gets 3, S1 gets 2 and S3 gets 1.
		Stream<NavigationSystemModel> stream = NavigationSystemCache.getCache().stream();
		stream = stream.filter(model -> !"obj_007801f265cbfd38310eb1acdd53dc02".equals(model.getId()));
		if (isAbove)
		{ //目标上方
			if (source.getOrderIndex() > target.getOrderIndex())
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() >= target.getOrderIndex());
				stream = stream.filter(model1 -> model1.getOrderIndex() < source.getOrderIndex());
				stream = stream.sorted(Comparator.comparing(NavigationSystemModel::getOrderIndex).reversed());
			}
			else
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() > source.getOrderIndex());
				stream = stream.filter(model1 -> model1.getOrderIndex() < target.getOrderIndex());
				stream = stream.sorted(Comparator.comparing(NavigationSystemModel::getOrderIndex));
			}
		}
		else
		{
			//放在目标的下方
			if (source.getOrderIndex() > target.getOrderIndex())
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() > target.getOrderIndex()); //索引值大于目标索引值
				stream = stream.filter(model1 -> model1.getOrderIndex() < source.getOrderIndex());// 且在原始索引之前
				stream = stream.sorted(Comparator.comparing(NavigationSystemModel::getOrderIndex).reversed());
			}
			else
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() > source.getOrderIndex());
				stream = stream.filter(model1 -> model1.getOrderIndex() <= target.getOrderIndex());
				stream = stream.sorted(Comparator.comparing(NavigationSystemModel::getOrderIndex));
			}
		}

		NavigationSystem navigationSystem = NavigationDaoFactory.createNavigationSystem();
		AtomicInteger newIndex = new AtomicInteger(source.getOrderIndex());
		try
		{
			stream.collect(Collectors.toList()).forEach(model -> {
				if (!"obj_007801f265cbfd38310eb1acdd53dc02".equals(model.getId()))
				{
					int tempIndex = model.getOrderIndex();
					NavigationSystemModelImpl targetModel = (NavigationSystemModelImpl) model;
					targetModel.setOrderIndex(newIndex.get());
					newIndex.set(tempIndex);
					navigationSystem.update(targetModel);
				}
			});
		}
		catch (AWSDataAccessException sqle)
		{
			sqle.printStackTrace(System.err);
		}

		if (source.getOrderIndex() != newIndex.get())
		{
			((NavigationSystemModelImpl) source).setOrderIndex(newIndex.get());
			navigationSystem.update((NavigationSystemModelImpl) source);
		}
	}

	/**
	 * 目录之间转位
	 * 
	 * @param source
	 * @param target
	 * @param isAbove
	 */
	private void sortDirectory(NavigationDirectoryModel source, NavigationDirectoryModel target, boolean isAbove)
	{
		// Uses the same rotation as sortFunction, limited to directories of the target's system.
		// The source must already belong to that system, which is why navigationObjectDD moves or
		// converts it before calling here. Example in one system with X1 Y2 Z3, moving X below Y:
		// Y gets 1 and X gets 2, giving Y1 X2 Z3.
		Stream<NavigationDirectoryModel> stream = NavigationDirectoryCache.getCache().stream();

		//先过滤掉不属于目标系统的节点
		stream = stream.filter(model1 -> target.getSystemId().equals(model1.getSystemId()));

		if (isAbove)
		{ //目标目录上方
			if (source.getOrderIndex() > target.getOrderIndex())
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() >= target.getOrderIndex());
				stream = stream.filter(model1 -> model1.getOrderIndex() < source.getOrderIndex());
				stream = stream.sorted(Comparator.comparing(NavigationDirectoryModel::getOrderIndex).reversed());
			}
			else
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() > source.getOrderIndex());
				stream = stream.filter(model1 -> model1.getOrderIndex() < target.getOrderIndex());
				stream = stream.sorted(Comparator.comparing(NavigationDirectoryModel::getOrderIndex));
			}
		}
		else
		{
			//放在目标目录的下方
			if (source.getOrderIndex() > target.getOrderIndex())
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() > target.getOrderIndex()); //索引值大于目标索引值
				stream = stream.filter(model1 -> model1.getOrderIndex() < source.getOrderIndex());// 且在原始索引之前
				stream = stream.sorted(Comparator.comparing(NavigationDirectoryModel::getOrderIndex).reversed());
			}
			else
			{
				stream = stream.filter(model1 -> model1.getOrderIndex() > source.getOrderIndex());
				stream = stream.filter(model1 -> model1.getOrderIndex() <= target.getOrderIndex());
				stream = stream.sorted(Comparator.comparing(NavigationDirectoryModel::getOrderIndex));
			}
		}

		NavigationDirectory navigationDirectory = NavigationDaoFactory.createNavigationDirectory();
		AtomicInteger newIndex = new AtomicInteger(source.getOrderIndex());
		try
		{
			stream.collect(Collectors.toList()).forEach(model -> {
				int tempIndex = model.getOrderIndex();
				NavigationDirectoryModelImpl targetModel = (NavigationDirectoryModelImpl) model;
				targetModel.setOrderIndex(newIndex.get());
				newIndex.set(tempIndex);
				navigationDirectory.update(targetModel);
			});
		}
		catch (AWSDataAccessException e)
		{
			e.printStackTrace(System.err);
		}

		if (source.getOrderIndex() != newIndex.get())
		{
			((NavigationDirectoryModelImpl) source).setOrderIndex(newIndex.get());
			navigationDirectory.update((NavigationDirectoryModelImpl) source);
		}
	}

	/**
	 * 当前用户是否管理任一安全组
	 * 
	 * @return true:有
	 */
	private boolean hasSecurityGroupRight()
	{
		// Returns true at once for the "admin" account or a system master. Otherwise it returns
		// true as soon as the user holds the manager permission of the security-group admin
		// resource on any permission category. With no categories it returns false. Its result
		// sets the "s" letter in getOperationList.
		if (getContext().getUID().equals("admin") || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
		{
			return true;
		}
		else
		{
			String[] groupNames = PermissionCache.getCategorys();
			for (String groupName : groupNames)
			{
				if (AccessControlAPI.getInstance().havingPermission(getContext(), "platform.secGroupAdmin", groupName,
						SecurityGroupACCM.MANAGER.getType()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 当前用户是否为该系统导航的管理者
	 * 
	 * @param navId
	 * @return
	 */
	private boolean isApplyRight(String navId)
	{
		// Only system nodes qualify; a "d_" or "f_" id always gives false. For a system, admin or
		// a system master pass directly. Anyone else needs the manager permission on that system's
		// navigation resource, the same test hasSystemRight makes.
		if (!navId.startsWith("s_"))
		{
			return false;
		}

		if (getContext().getUID().equals("admin") || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
		{
			return true;
		}
		else
		{
			if (AccessControlAPI.getInstance().havingPermission(getContext(), NavACCM.resourceType,
					navId.substring(2), NavACCM.MANAGER.getType()))
			{
				return true;
			}
		}

		return false;

	}

	/**
	 * 获取导航对应的操作列表
	 * 
	 * @param navId
	 * @return
	 */
	private String getOperationList(String navId)
	{
		// Builds the quoted letter code put into the grid's "command" field; the quotes are part
		// of the returned string. "m" and "f" are always present, "d" is dropped only for a system
		// that is system navigation, and "s" and "a" depend on the right checks. Example: the
		// admin account on an ordinary system gets "mdsaf", and a user without security-group
		// rights on a directory gets "mdf".
		boolean isSystem = false;
		if (navId.startsWith("s_"))
		{
			NavigationSystemModel navigationSystemModel = NavigationSystemCache.getModel(navId.substring(2));
			isSystem = NavigationUtil.isSystemNavigation(navigationSystemModel);
		}

		/* 表示操作权限 m:菜单 d:导航下级 s:导航授权 a:应用标签 f:功能授权 */
		return "\"m" + (isSystem ? "" : "d") + (hasSecurityGroupRight() ? "s" : "") + (isApplyRight(navId) ? "a" : "")
				+ "f\"";
	}

	/**
	 * 每个系统节点的权限
	 * 
	 * @param sysId
	 * @return
	 */
	private boolean hasSystemRight(String sysId)
	{
		// Decides whether a system is shown to the user and editable: always for admin or a system
		// master, otherwise only with the manager permission on that system's navigation resource.
		// The graph, tree, grid and search all use it, and the search memoises it through
		// hasSysAc.
		if ("admin".equals(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
		{
			return true;
		}
		else if (AccessControlAPI.getInstance().havingPermission(getContext(), NavACCM.resourceType, sysId,
				NavACCM.MANAGER.getType()))
		{
			return true;
		}
		return false;
	}

	/**
	 * 保存导航目录
	 * 
	 * @param model
	 * @return
	 */
	public String saveNavigationDirectory(NavigationDirectoryModel model)
	{
		// An empty id means a new directory: insert assigns the id, and the response reports it
		// together with the name. For an existing id, the cached order index is copied over the
		// submitted one, so saving the form never reorders. Ordering changes go through the sort
		// methods or navigationSaveOrderIndex.
		if (UtilString.isEmpty(model.getId()))
		{
			NavigationDaoFactory.createNavigationDirectory().insert((NavigationDirectoryModelImpl) model);
		}
		else
		{
			((NavigationDirectoryModelImpl) model)
					.setOrderIndex(NavigationDirectoryCache.getModel(model.getId()).getOrderIndex());
			NavigationDaoFactory.createNavigationDirectory().update((NavigationDirectoryModelImpl) model);
		}
		return ResponseObject.newOkResponse("保存成功").put("id", model.getId()).put("name", model.getDirectoryName()).toString();
	}

	/**
	 * 保存导航功能
	 * 
	 * @param model
	 * @return
	 */
	public String saveNavigationFunction(NavigationFunctionModel model)
	{
		// Follows the same insert-or-update rule as saveNavigationDirectory, including keeping the
		// cached order index on update. The response carries only the id.
		if (UtilString.isEmpty(model.getId()))
		{
			NavigationDaoFactory.createNavigationFunction().insert((NavigationFunctionModelImpl) model);
		}
		else
		{
			// 保留原有排序
			((NavigationFunctionModelImpl) model)
					.setOrderIndex(NavigationFunctionCache.getModel(model.getId()).getOrderIndex());
			NavigationDaoFactory.createNavigationFunction().update((NavigationFunctionModelImpl) model);
		}
		return ResponseObject.newOkResponse("保存成功").put("id", model.getId()).toString();

	}

	/**
	 * 保存导航系统
	 * 
	 * @param model
	 * @return
	 */
	public String saveNavigationSystem(NavigationSystemModel model)
	{
		// A newly inserted system also gets the current user registered as its navigation
		// administrator through HighSecurity. On update, the submitted order index is written as
		// given, unlike the directory and function saves.
		if (UtilString.isEmpty(model.getId()))
		{
			NavigationDaoFactory.createNavigationSystem().insert((NavigationSystemModelImpl) model);
			HighSecurity.addNavSysAdministrator(getContext(), model.getId());
		}
		else
		{
			NavigationDaoFactory.createNavigationSystem().update((NavigationSystemModelImpl) model);
		}
		return ResponseObject.newOkResponse("保存成功").put("id", model.getId()).put("name", model.getSystemName())
				.toString();

	}

	/**
	 * 获得导航功能的表单
	 * @param systemId 系统ID
	 * @param directoryId 目录ID
	 * @param functionId 功能ID
	 * @param sync 是否需要刷新左侧树 true:刷新 false:不刷新
	 * @param isAdd 是否为新增
	 * @return HTML代码
	 */
	public String getForm(String systemId, String directoryId, String functionId, boolean sync, boolean isAdd)
	{
		// Renders the function edit form. With isAdd a blank model supplies the defaults;
		// otherwise functionId must resolve in the function cache. directoryId must resolve in
		// both cases, because the form shows the parent as a system\directory path and posts it
		// back as a hidden field. sync adds a script asking the parent page to re-sync node
		// "f_<functionId>" in the tree.
		NavigationFunctionModel model = new NavigationFunctionModelImpl();
		if (!isAdd)
		{
			model = NavigationFunctionCache.getModel(functionId);
		}

		String url = model.getLinkUrl().equals("") ? "/" : model.getLinkUrl();
		// Single quotes in the name become &apos; because the name input's value attribute is
		// single-quoted. The other field values go through Html.encodeForHTMLAttribute instead.
		String funName = model.getNameI18N().replace("'", "&apos;");
		String functionIndex = "Auto Sequence";
		String functionName = "<span class='required'><input type='text' name='functionName'  class='txt'  value='" + funName
				+ "'></span>";
		if (!isAdd)
		{
			// For an existing function, the name input carries an i18n attribute keyed by the
			// function id. A new function has no id yet and gets a plain input.
			functionName = "<span class='required'><input type='text' i18n=\"{'metadataType':'NAV_NAME_','keyID':'"
					+ functionId + "'}\" name='functionName'  class='txt'  value='" + funName + "'></span>";

		}
		String functionUrl = "<span class='required'><input type='text' name='functionUrl' id='functionUrl' class='txt' maxlength=500 size=50 value=\""
				+ Html.encodeForHTMLAttribute(url) + "\"></span>";
		// The description is HTML-encoded first, and then its "__eol__" markers are turned into
		// real line breaks inside the textarea.
		String navDesc = "<textarea name=navDesc   class ='txt awsui-textarea'>"
				+ new UtilString(Html.encodeForHTML(model.getNavDesc())).replace("__eol__", "\n") + "</textarea>";
		String icon16 = "<input type='text' style='width:96%;' name='icon16'  class='txt'  onchange=\"showImg(this.value,20,20,'icon16Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon16()) + "\">";

		// The preview image is emitted only when an icon path is set and not blank; the same rule
		// holds for the 64 and 96 icons.
		String icon16Img = model.getIcon16() != null && model.getIcon16().trim().length() > 0
				? "<img width='16px' height='16px' style='margin-top: 5px;position: relative;right: 0px;background-color:#ccc' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon16()) + "'>"
				: "";

		String icon64 = "<input type='text' style='width:96%;' name='icon64'  class='txt'  onchange=\"showImg(this.value,64,64,'icon64Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon64()) + "\">";
		String icon64Img = model.getIcon64() != null && model.getIcon64().trim().length() > 0
				? "<img width='16px' height='16px' style='margin-top: 5px;position: relative;right: 0px;' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon64()) + "'>"
				: "";

		String icon96 = "<input type='text' style='width:96%;' name='icon96'  class='txt'  onchange=\"showImg(this.value,96,96,'icon96Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon96()) + "\">";
		String icon96Img = model.getIcon96() != null && model.getIcon96().trim().length() > 0
				? "<img width='16px' height='16px' style='margin-top: 5px;position: relative;right: 0px;' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon96()) + "'>"
				: "";

		String notifier = "<input type='text' name='notifier'  class='txt'  value=\"" + Html.encodeForHTMLAttribute(model.getNotifier()) + "\">";
		String orderIndex = "<span class='required'><input type='text' name='orderIndex'  class='txt'  value=\""
				+ model.getOrderIndex() + "\"></span>";
		String appId = "<input type='text' disabled name='appid'  class='txt'  value=\"" + Html.encodeForHTMLAttribute(model.getAppId()) + "\">";
		String display = "".equals(model.getAppId()) ? "display:none;" : "";
		StringBuilder workTarget = new StringBuilder();
		workTarget.append("<select id='directoryTarget' name='directoryTarget' onchange='doChange(this)' class ='awsui-select'>");
		// Options come from workTargets and workTargetsLabel by shared index. The option whose
		// value equals the stored link target is marked selected, and none is selected when the
		// stored target matches no option.
		for (int i = 0; i < workTargets.length; i++)
		{
			String selected = "";
			if (workTargets[i].equals(model.getLinkTarget()))
			{
				selected = " selected='selected' ";
			}
			workTarget.append("<option value='").append(workTargets[i]).append("'").append(selected).append(">")
					.append(workTargetsLabel[i]).append("</option>");
		}
		workTarget.append("</select>");
		String sidebarWidth = "";
		// sidebarWidth is read from ext2 as a JSON object. A malformed ext2 leaves the field blank
		// instead of failing the form.
		try
		{
			JSONObject ext2 = JSONObject.parseObject(model.getExt2());
			sidebarWidth = UtilJson.optString(ext2, "sidebarWidth");
		}
		catch (Exception e)
		{
			//ext2解析失败时忽略
		}
		StringBuilder selectList = new StringBuilder();
		NavigationDirectoryModel nd = NavigationDirectoryCache.getModel(directoryId);
		NavigationSystemModel systemModel = NavigationSystemCache.getModel(nd.getSystemId());

		// The localised system and directory names are escaped with transformSpecialString and
		// joined by a backslash to form the path shown, for example "Sales\Orders".
		selectList.append(new StringBuilder("<input type = \"hidden\" name = 'directoryId' value = ").append(directoryId)
				.append(">")
				.append(NavigationUtil.getLangName(getContext().getLanguage(),
						transformSpecialString(systemModel.getSystemName())))
				.append("\\")
				.append(NavigationUtil.getLangName(getContext().getLanguage(),
						transformSpecialString(nd.getDirectoryName())))
				.toString());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("button1",
				"<input type=button value='保 存'  class ='evvalioButton' onClick=\"saveNavFunction(frmMain,'CONSOLE_P_NAV_DESIGN_FUNCTION_SAVE');return false;\" name='cr'  border='0'>");
		macroLibraries.put("refresh",
				sync ? "<script type = 'text/javascript'> " + Html.toCallJS("parent.syncNavigation", "f_" + functionId) + ";</script>"
						: "");
		macroLibraries.put("functionIndex", functionIndex);
		macroLibraries.put("functionId", isAdd ? "" : functionId);
		macroLibraries.put("functionName", functionName);
		macroLibraries.put("functionUrl", functionUrl);

		macroLibraries.put("workTarget", workTarget.toString());
		macroLibraries.put("sidebarWidth", sidebarWidth);
		macroLibraries.put("directoryId", selectList.toString());
		macroLibraries.put("navDesc", navDesc);
		macroLibraries.put("icon16", icon16);
		macroLibraries.put("icon16Img", icon16Img);
		macroLibraries.put("icon64", icon64);
		macroLibraries.put("icon64Img", icon64Img);
		macroLibraries.put("icon96", icon96);
		macroLibraries.put("icon96Img", icon96Img);
		// A function without an app id is attributed to the platform app id "_bpm.platform".
		macroLibraries.put("appidStr", model.getAppId().equals("") ? "_bpm.platform" : model.getAppId());
		macroLibraries.put("appid", appId);
		macroLibraries.put("notifier", notifier);
		macroLibraries.put("systemId", systemId);
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("display", display);

		macroLibraries.put("isActivity", getNavActivity(model.isActivity()));
		macroLibraries.put("orderIndex", orderIndex);
		// Dates are shown only for an existing function; for a new one, isShowDate hides the date
		// section.
		if (isAdd)
		{
			macroLibraries.put("isShowDate", "none");
		}
		else
		{
			macroLibraries.put("isShowDate", "");
			macroLibraries.put("createDate", UtilDate.datetimeFormat(model.getCreateDate()));
			macroLibraries.put("updateDate", UtilDate.datetimeFormat(model.getUpdateDate()));
		}
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.nav.function.form.htm", macroLibraries);
	}

	/**
	 * Escapes only < and >; for example "a<b>" becomes "a&lt;b&gt;". Ampersands and quotes are
	 * left as they are, and null or empty input is returned unchanged.
	 */
	private String transformSpecialString(String str)
	{
		if (UtilString.isNotEmpty(str))
		{
			if (str.contains("<") || str.contains(">"))
			{
				str = str.replaceAll("[<]", "&lt;");
				str = str.replaceAll("[>]", "&gt;");
			}
		}
		return str;
	}

	/**
	 * Directory counterpart of the function form. systemId must resolve to a system in every case,
	 * since its name labels the parent; directoryId is read only when editing. The same escaping,
	 * description and ext2 rules apply, and sync re-syncs node "d_<directoryId>".
	 */
	public String getForm(String systemId, String directoryId, boolean sync, boolean isAdd)
	{
		NavigationDirectoryModel model = new NavigationDirectoryModelImpl();
		if (!isAdd)
		{
			model = NavigationDirectoryCache.getModel(directoryId);
		}
		String url = model.getLinkUrl().equals("") ? "/" : model.getLinkUrl();
		String dirName = model.getNameI18N().replace("'", "&apos;");
		String directoryIndex = "Auto Sequence";
		String directoryName = "<span class='required'><input type='text' name='directoryName'  class='txt'  value='"
				+ dirName + "'></span>";
		if (!isAdd)
		{
			directoryName = "<span class='required'><input type='text' i18n=\"{'metadataType':'NAV_NAME_','keyID':'" + directoryId
					+ "'}\" name='directoryName'  class='txt'  value='" + dirName + "'></span>";
		}
		String directoryUrl = "<span class='required'><input type='text' name='directoryUrl'  id='directoryUrl' class='txt' value='"
				+ Html.encodeForHTMLAttribute(url) + "'></span>";
		String icon16 = "<input type='text' style='width:96%;' name='icon16'  class='txt' onchange=\"showImg(this.value,20,20,'icon16Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon16()) + "\">";
		String icon16Img = model.getIcon16() != null && model.getIcon16().trim().length() > 0
				? "<img width='16px' height='16px'  style='margin-top: 5px;position: relative;right: 0px;background-color:#ccc' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon16()) + "'>"
				: "";
		String icon64 = "<input type='text' style='width:96%;' name='icon64'  class='txt' onchange=\"showImg(this.value,64,64,'icon64Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon64()) + "\">";
		String icon64Img = model.getIcon64() != null && model.getIcon64().trim().length() > 0
				? "<img width='16px' height='16px' style='margin-top: 5px;position: relative;right: 0px;' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon64()) + "'>"
				: "";

		String icon96 = "<input type='text' style='width:96%;' name='icon96'  class='txt' onchange=\"showImg(this.value,96,96,'icon96Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon96()) + "\">";
		String icon96Img = model.getIcon96() != null && model.getIcon96().trim().length() > 0
				? "<img width='16px' height='16px' style='margin-top: 5px;position: relative;right: 0px;' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon96()) + "'>"
				: "";
		String notifier = "<input type='text' name='notifier'  class='txt' value=\"" + Html.encodeForHTMLAttribute(model.getNotifier()) + "\">";
		String orderIndex = "<span class='required'><input type='text' name='orderIndex'  class='txt' value=\""
				+ model.getOrderIndex() + "\"></span>";
		String navDesc = "<textarea name=navDesc  class ='txt awsui-textarea'>"
				+ new UtilString(Html.encodeForHTML(model.getNavDesc())).replace("__eol__", "\n") + "</textarea>";
		StringBuilder directoryTarget = new StringBuilder();
		// Holds the same three targets and labels as workTargets and workTargetsLabel, declared
		// locally here.
		String[] targetArray = { "mainFrame", "_blank", "sidebar" };
		String labelArray[] = { "主工作区", "新窗口", "侧边栏" };
		directoryTarget.append("<select name='directoryTarget' id='directoryTarget' onchange='doChange(this)' class ='awsui-select' >");
		for (int i = 0; i < targetArray.length; i++)
		{
			if (!targetArray[i].equals(model.getLinkTarget()))
			{
				directoryTarget.append("<option value='").append(targetArray[i]).append("'>").append(labelArray[i])
						.append("</option>");
			}
			else
			{
				directoryTarget.append("<option value='").append(targetArray[i]).append("' selected=selected >")
						.append(labelArray[i]).append("</option>");
			}
		}
		directoryTarget.append("</select>");
		String sidebarWidth = "";
		try
		{
			JSONObject ext2 = JSONObject.parseObject(model.getExt2());
			sidebarWidth = UtilJson.optString(ext2, "sidebarWidth");
		}
		catch (Exception e)
		{
			//ext2解析失败时忽略
		}
		String appId = "<input type='text' disabled name='appid'  class='txt'  value=\"" + Html.encodeForHTMLAttribute(model.getAppId()) + "\">";
		String display = "".equals(model.getAppId()) ? "display:none;" : "";
		StringBuilder selectList = new StringBuilder();
		String systemName = NavigationSystemCache.getModel(systemId).getNameI18N();
		selectList.append(new StringBuilder("<input type = \"hidden\" name = 'systemId' value = ").append(systemId)
				.append(">").append(transformSpecialString(systemName)).toString());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("button1",
				"<input type=button value='保 存'  class ='evvalioButton' onClick=\"saveNavDirectory(frmMain,'CLIENT_P_NAV_DESIGN_DIRECTORY_SAVE');return false;\" name='cr'  border='0'>");
		macroLibraries.put("refresh",
				sync ? "<script type = 'text/javascript'> " + Html.toCallJS("parent.syncNavigation", "d_" + directoryId) + ";</script>"
						: "");
		macroLibraries.put("directoryIndex", directoryIndex);
		macroLibraries.put("directoryId", isAdd ? "" : directoryId);
		macroLibraries.put("directoryName", directoryName);
		macroLibraries.put("directoryTarget", directoryTarget.toString());
		macroLibraries.put("sidebarWidth", sidebarWidth);
		macroLibraries.put("directoryUrl", directoryUrl);
		macroLibraries.put("navDesc", navDesc);
		macroLibraries.put("systemId", selectList.toString());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("isActivity", getNavActivity(model.isActivity()));
		macroLibraries.put("icon16", icon16);
		macroLibraries.put("icon16Img", icon16Img);
		macroLibraries.put("icon64", icon64);
		macroLibraries.put("icon64Img", icon64Img);
		macroLibraries.put("icon96", icon96);
		macroLibraries.put("icon96Img", icon96Img);
		// appid receives the rendered disabled input. appIdVal carries the raw app id, with
		// "_bpm.platform" in place of an empty one.
		macroLibraries.put("appid", appId.equals("") ? "_bpm.platform" : appId);
		macroLibraries.put("appIdVal", "".equals(model.getAppId()) ? "_bpm.platform" : model.getAppId());
		macroLibraries.put("display", display);
		macroLibraries.put("notifier", notifier);
		macroLibraries.put("orderIndex", orderIndex);
		if (isAdd)
		{
			macroLibraries.put("isShowDate", "none");
		}
		else
		{
			macroLibraries.put("isShowDate", "");
			macroLibraries.put("createDate", UtilDate.datetimeFormat(model.getCreateDate()));
			macroLibraries.put("updateDate", UtilDate.datetimeFormat(model.getUpdateDate()));
		}
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.nav.directory.form.htm", macroLibraries);
	}

	/**
	 * Renders the active flag as a select posting 1 or 0. Exactly one option is selected, matching
	 * activity.
	 */
	private String getNavActivity(boolean activity)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<select name='isActivity' class ='awsui-select'>\n");
		sb.append("\t<option value=1 ").append(activity ? "selected" : "").append(">启用</option>\n");
		sb.append("\t<option value=0 ").append(activity ? "" : "selected").append(">关闭</option>\n");
		sb.append("</select>\n");
		return sb.toString();
	}

	/**
	 * System counterpart of the forms. id is read only when editing, the link target offers just
	 * the main work area and a new window, and an extra isHidden select is added. sync re-syncs
	 * node "s_<id>".
	 */
	public String getForm(String id, boolean sync, boolean isAdd)
	{
		NavigationSystemModel model = new NavigationSystemModelImpl();
		if (!isAdd)
		{
			model = NavigationSystemCache.getModel(id);
		}
		String systemIndex = "Auto Sequence";
		String url = model.getLinkUrl().equals("") ? "/" : model.getLinkUrl();
		String sysName = model.getNameI18N().replace("'", "&apos;");
		String systemName = "<span class='required'><input type='text' name='systemName'  class='txt' maxlength=50 size=50 value='"+sysName+"'></span>";
		if (!isAdd)
		{
			systemName = "<span class='required'><input type='text' i18n=\"{'metadataType':'NAV_NAME_','keyID':'" + id
					+ "'}\" name='systemName'  class='txt' maxlength=50 size=50 value='"+sysName+"'></span>";
		}
		String linkUrl = "<span class='required'><input type='text' name='linkUrl'  class='txt'  id='system_url' value=\""
				+ Html.encodeForHTMLAttribute(url) + "\"></span>";
		String icon16 = "<input type='text' style='width:96%;' name='icon16'  class='txt'  onchange=\"showImg(this.value,20,20,'icon16Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon16()) + "\">";
		String icon16Img = model.getIcon16() != null && model.getIcon16().trim().length() > 0
				? "<img width='16px' height='16px' style='margin-top: 5px;position: relative;right: 0px;background-color:#ccc' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon16()) + "'>"
				: "";
		String icon64 = "<input type='text' style='width:96%;' name='icon64'  class='txt'  onchange=\"showImg(this.value,64,64,'icon64Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon64()) + "\">";
		String icon64Img = model.getIcon64() != null && model.getIcon64().trim().length() > 0
				? "<img width='16px' height='16px;' style='margin-top: 5px;position: relative;right: 0px;' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon64()) + "'>"
				: "";

		String icon96 = "<input type='text' style='width:96%;' name='icon96'  class='txt'  onchange=\"showImg(this.value,96,96,'icon96Img');\" value=\""
				+ Html.encodeForHTMLAttribute(model.getIcon96()) + "\">";
		String icon96Img = model.getIcon96() != null && model.getIcon96().trim().length() > 0
				? "<img width='16px' height='16px;' style='margin-top: 5px;position: relative;right: 0px;' src='"
						+ Html.encodeForHTMLAttribute(model.getIcon96()) + "'>"
				: "";
		String navDesc = "<textarea name=navDesc   class ='txt awsui-textarea'>"
				+ new UtilString(Html.encodeForHTML(model.getNavDesc())).replace("__eol__", "\n") + "</textarea>";
		String notifier = "<input type='text' name='notifier'  class='txt'  value=\"" + Html.encodeForHTMLAttribute(model.getNotifier()) + "\">";
		String orderIndex = "<span class='required'><input type='text' name='orderIndex'  class='txt'  value=\""
				+ model.getOrderIndex() + "\"></span>";
		StringBuilder workTarget = new StringBuilder();
		String[] targetArray = { "mainFrame", "_blank" };
		String labelArray[] = { "主工作区", "新窗口" };
		workTarget.append("<select name='directoryTarget'  class ='awsui-select'>");
		for (int i = 0; i < targetArray.length; i++)
		{
			if (!targetArray[i].equals(model.getLinkTarget()))
			{
				workTarget.append("<option value='").append(targetArray[i]).append("'>").append(labelArray[i])
						.append("</option>");
			}
			else
			{
				workTarget.append("<option value='").append(targetArray[i]).append("' selected=selected >")
						.append(labelArray[i]).append("</option>");
			}
		}
		workTarget.append("</select>");

		// isHidden posts 1 for hidden and 0 for shown. Exactly one option is selected, matching
		// the stored flag.
		StringBuilder isHidden = new StringBuilder();
		isHidden.append(
				"<select name='isHidden'  class ='awsui-select' awsui-qtip='此开关仅有效于纯Portal门户类皮肤'>");
		isHidden.append("<option value=1 ").append(model.isHidden() ? "selected" : "").append(">隐藏</option>");
		isHidden.append("<option value=0 ").append(model.isHidden() ? "" : "selected").append(">显示</option>");
		isHidden.append("</select>");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("button1",
				"<input type=button value='保 存'  class ='evvalioButton' onClick=\"saveNavSystem(frmMain,'CLIENT_P_NAV_DESIGN_SYSTEM_SAVE');return false;\" name='cr'  border='0'>");
		macroLibraries.put("refresh",
				sync ? "<script type = 'text/javascript'> " + Html.toCallJS("parent.syncNavigation", "s_" + id) + ";</script>" : "");
		macroLibraries.put("systemIndex", systemIndex);
		macroLibraries.put("isHidden", isHidden.toString());
		macroLibraries.put("systemName", systemName);
		macroLibraries.put("icon16", icon16);
		macroLibraries.put("icon16Img", icon16Img);
		macroLibraries.put("icon64", icon64);
		macroLibraries.put("icon64Img", icon64Img);
		macroLibraries.put("icon96", icon96);
		macroLibraries.put("icon96Img", icon96Img);
		macroLibraries.put("navDesc", navDesc);
		macroLibraries.put("appid", model.getAppId().equals("") ? "_bpm.platform" : model.getAppId());
		macroLibraries.put("notifier", notifier);
		macroLibraries.put("linkUrl", linkUrl);
		macroLibraries.put("workTarget", workTarget.toString());
		macroLibraries.put("id", isAdd ? "" : id);
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("isActivity", getNavActivity(model.isActivity()));
		macroLibraries.put("orderIndex", orderIndex);
		if (isAdd)
		{
			macroLibraries.put("isShowDate", "none");
		}
		else
		{
			macroLibraries.put("isShowDate", "");
			macroLibraries.put("createDate", UtilDate.datetimeFormat(model.getCreateDate()));
			macroLibraries.put("updateDate", UtilDate.datetimeFormat(model.getUpdateDate()));
		}
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.nav.system.form.htm", macroLibraries);
	}

	/**
	 * 获得导航设计主页面
	 * @return HTML代码
	 */
	public String getMainDesignConsole()
	{
		// The session id and an isAdmin flag are passed to the page as strings. isAdmin is "true"
		// for the "admin" account, or when high security is on and HighSecurity.is3PSysAdmin holds
		// for the user, since && binds tighter than ||.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("isAdmin", String.valueOf(
				getContext().getUID().equals("admin") || HighSecurity.isON() && HighSecurity.is3PSysAdmin(getContext())));

		String exportBtn = "";
		// The export button appears only when high security is on. System masters always get it.
		// Other users get it only when the high-security app is installed and active and its
		// "exportUsers" property, split on commas without trimming, contains their user id
		// exactly.
		if (HighSecurity.isON())
		{
			if (GradeSecurityUtil.isSystemMaster(getContext().getUID()))
			{
				exportBtn = "<button id=\"exportNavs\" type=\"button\" class=\"button\" onclick=\"exportNavs();\" style=\"margin-right:10px;\">导出权限列表</button>";
			}
			else
			{
				// 导出授权给用户
				AppAPI appApi = SDK.getAppAPI();
				AppContext appContext = appApi.getAppContext("com.evvalio.apps.high.security");
				if (appContext != null)
				{
					boolean isAppActive = SDK.getAppAPI().isActive(appContext);
					if (isAppActive)
					{
						String users = appApi.getProperty("com.evvalio.apps.high.security", "exportUsers");
						if (!UtilString.isEmpty(users))
						{
							List<String> ls = Arrays.asList(users.split(","));
							if (ls.contains(getContext().getUID()))
							{
								exportBtn = "<button id=\"exportNavs\" type=\"button\" class=\"button\" onclick=\"exportNavs();\" style=\"margin-right:10px;\">导出权限列表</button>";
							}
						}
					}
				}
			}
		}
		macroLibraries.put("exportBtn", exportBtn);
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.nav.home.htm", macroLibraries);
	}

	/**
	 * 获得GRID的数据
	 * @param tid 来自于某个系统节点,值为s_+模型ID,来自于某个目录节点,值为d_+模型ID, 来自于某个功能节点,值为f_+模型ID
	 * @return JSON格式的NavigationSystemModel
	 */
	public String getGridData(String tid)
	{
		// Returns, as a JSON array, the grid rows for one tree node's children: systems for ROOT,
		// directories for "s_<id>" and functions for "d_<id>". Any other tid gives an empty array.
		// Each row carries the prefixed id, raw id, activity flag, order index, an HTML name with
		// the description appended, link, target, the command letters from getOperationList, and
		// the app id, with an empty one shown as "_bpm.platform".
		JSONArray jsonArray = new JSONArray();
		if (ROOT.equals(tid))
		{
			Iterator<NavigationSystemModel> ns = NavigationSystemCache.getCache()
					.iteratorSorted(NavigationSystemCache.SORT_ORDERINDEX);
			while (ns.hasNext())
			{
				NavigationSystemModel navigationSystemModel = ns.next();
				String appId = navigationSystemModel.getAppId();
				boolean isManager = AMCAPIManager.isManagementApp(appId, getContext().getUID());
				List<NavigationDirectoryModel> dirs = NavigationDirectoryCache.getListOfSystem(navigationSystemModel.getId());
				// isManager is forced true when the system mixes apps or is empty, as
				// isHasOtherAppOfDirectory decides, so such a system is not hidden just because
				// the user does not manage the system's own app. Example: a system owned by app X
				// whose directories and functions all belong to X is shown only to managers of X.
				// A system with no directories passes this test regardless of app.
				boolean isHas = isHasOtherAppOfDirectory(dirs, appId);
				if (isHas)
				{
					isManager = true;
				}
				if (!appId.equals("") && !isManager)
				{
					continue;
				}
				// Beyond the app test, the system needs hasSystemRight, or high security on with
				// HighSecurity.is3PSysAdmin holding for the user. One fixed system id is never
				// listed.
				if (!"obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(navigationSystemModel.getId()) && (hasSystemRight(navigationSystemModel.getId()) || (HighSecurity.isON() && HighSecurity.is3PSysAdmin(getContext().getUID()))))
				{
					JSONObject jsonObject = new JSONObject();
					String navDesc = "&nbsp;&nbsp;<span style='color:#999;' title='"
							+ Html.encodeForHTMLAttribute(navigationSystemModel.getNavDesc()) + "'>"
							+ Html.encodeForHTML(navigationSystemModel.getNavDesc()) + "</span>";
					jsonObject.put("id", "s_" + navigationSystemModel.getId());
					jsonObject.put("fullId", navigationSystemModel.getId());
					jsonObject.put("navuuid", navigationSystemModel.getId());
					jsonObject.put("isActivity", navigationSystemModel.isActivity());
					jsonObject.put("orderIndex", navigationSystemModel.getOrderIndex());
					jsonObject.put("name",
							"<span style='font-size:13px;'>"
									+ Html.escape(navigationSystemModel.getNameI18N()).replace(" ", "&nbsp;") + "</span>"
									+ navDesc);
					jsonObject.put("link", navigationSystemModel.getLinkUrl());
					jsonObject.put("target", navigationSystemModel.getLinkTarget());
					jsonObject.put("command", getOperationList("s_" + navigationSystemModel.getId()));
					jsonObject.put("fullName", navigationSystemModel.getNameI18N());
					jsonObject.put("appId", appId.equals("") ? "_bpm.platform" : appId);
					jsonArray.add(jsonObject);
				}
			}
		}
		else if (tid.startsWith("s_"))
		{
			List<NavigationDirectoryModel> nd = NavigationDirectoryCache.getListOfSystem(tid.substring(2));
			NavigationSystemModel navigationSystemModel = NavigationSystemCache.getModel(tid.substring(2));

			for (NavigationDirectoryModel navigationDirectoryModel : nd)
			{
				String appId = navigationDirectoryModel.getAppId();
				boolean isManager = AMCAPIManager.isManagementApp(appId, getContext().getUID());
				List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(navigationDirectoryModel.getId());
				// Directories get the same override one level down: a directory whose functions
				// mix apps, or that has none, is listed even when the user does not manage its own
				// app.
				boolean isHas = isHasOtherAppOfFunction(functions, appId);
				if (isHas)
				{
					isManager = true;
				}

				if (!appId.equals("") && !isManager)
				{
					continue;
				}

				JSONObject jsonObject = new JSONObject();
				String navDesc = "&nbsp;&nbsp;<span style='color:#999;' title='"
						+ Html.encodeForHTMLAttribute(navigationDirectoryModel.getNavDesc()) + "'>"
						+ Html.encodeForHTML(navigationDirectoryModel.getNavDesc()) + "</span>";
				jsonObject.put("id", "d_" + navigationDirectoryModel.getId());
				jsonObject.put("fullId", navigationDirectoryModel.getId());
				jsonObject.put("navuuid", navigationDirectoryModel.getId());
				// A directory counts as active only when it and its system are both active, so
				// disabling a system greys out everything below it. Function rows further require
				// their directory to be active.
				jsonObject.put("isActivity", navigationDirectoryModel.isActivity()
						&& navigationSystemModel.isActivity() == true ? true : false);
				jsonObject.put("orderIndex", navigationDirectoryModel.getOrderIndex());
				jsonObject.put("name",
						"<span style='font-size:13px;'>"
								+ Html.encodeForHTML(navigationDirectoryModel.getNameI18N()).replace(" ", "&nbsp;")
								+ "</span>" + navDesc);
				jsonObject.put("link", navigationDirectoryModel.getLinkUrl());
				jsonObject.put("target", navigationDirectoryModel.getLinkTarget());
				jsonObject.put("command", getOperationList("d_" + navigationDirectoryModel.getId()));
				jsonObject.put("fullName", navigationDirectoryModel.getNameI18N());
				jsonObject.put("appId", appId.equals("") ? "_bpm.platform" : appId);
				jsonArray.add(jsonObject);
			}
		}
		else if (tid.startsWith("d_"))
		{
			List<NavigationFunctionModel> nf = NavigationFunctionCache.getListOfDirectory(tid.substring(2));
			NavigationDirectoryModel nd = NavigationDirectoryCache.getModel(tid.substring(2));
			NavigationSystemModel ns = NavigationSystemCache.getModel(nd.getSystemId());
			for (NavigationFunctionModel navigationFunctionModel : nf)
			{
				String appId = navigationFunctionModel.getAppId();
				// Functions are tested on their own app id only. A function of an app the user
				// does not manage is skipped, with no mixed-app override.
				if (!appId.equals("") && !AMCAPIManager.isManagementApp(appId, getContext().getUID()))
				{
					continue;
				}
				JSONObject jsonObject = new JSONObject();
				String navDesc = "&nbsp;&nbsp;<span style='color:#999;' title='"
						+ Html.encodeForHTML(navigationFunctionModel.getNavDesc()) + "'>"
						+ Html.encodeForHTML(navigationFunctionModel.getNavDesc()) + "</span>";
				jsonObject.put("id", "f_" + navigationFunctionModel.getId());
				jsonObject.put("fullId", navigationFunctionModel.getId());
				jsonObject.put("navuuid", navigationFunctionModel.getId());
				jsonObject.put("isActivity", navigationFunctionModel.isActivity() && ns.isActivity() && nd.isActivity()
						? true : false);
				jsonObject.put("orderIndex", navigationFunctionModel.getOrderIndex());
				jsonObject.put("name",
						"<span style='font-size:13px;'>"
								+ Html.escape(navigationFunctionModel.getNameI18N()).replace(" ", "&nbsp;") + navDesc
								+ "</span>");
				jsonObject.put("link", navigationFunctionModel.getLinkUrl());
				jsonObject.put("target", navigationFunctionModel.getLinkTarget());
				jsonObject.put("command", getOperationList("f_" + navigationFunctionModel.getId()));
				jsonObject.put("fullName", navigationFunctionModel.getNameI18N());
				jsonObject.put("appId", appId.equals("") ? "_bpm.platform" : appId);
				jsonArray.add(jsonObject);
			}
		}
		return jsonArray.toString();
	}

	// 导出权限列表
	public String exportNavs()
	{
		try
		{
			// Writes one sheet listing, for each active user, every system, directory and function
			// that user has model permission on. It then stores the sheet as a temporary Excel
			// 2007 file and returns its download URL. The streaming workbook is given a window of
			// 999999 rows, so rows stay in memory up to that count before being flushed.
			SXSSFWorkbook wb = new SXSSFWorkbook(999999);
			Sheet sheet = wb.createSheet();
			XSSFCellStyle headStyle = createHeadStyle(wb, "left");
			XSSFCellStyle headStyleC = createHeadStyle(wb, "center");
			createCellStyle(wb, "center", "normal");
			XSSFCellStyle cellStyle = createCellStyle(wb, "left", "normal");
			Row row = sheet.createRow(0);
			row.setHeight((short) 500);
			// The header row has five columns, each set to width 10000 in POI's units of 1/256 of
			// a character. Widths are set only here, since the data-row overload passes no width.
			createCell(sheet, row, 0, headStyleC, Integer.valueOf(10000), I18nRes.findValue("_bpm.platform", "用户账号"));
			createCell(sheet, row, 1, headStyle, Integer.valueOf(10000), I18nRes.findValue("_bpm.platform", "用户名称"));
			createCell(sheet, row, 2, headStyle, Integer.valueOf(10000), I18nRes.findValue("_bpm.platform", "一级菜单名称"));
			createCell(sheet, row, 3, headStyle, Integer.valueOf(10000), I18nRes.findValue("_bpm.platform", "二级菜单名称"));
			createCell(sheet, row, 4, headStyleC, Integer.valueOf(10000), I18nRes.findValue("_bpm.platform", "三级菜单名称"));

			int k = 0;
			List<UserModel> dataList = UserCache.getActiveList();
			for (UserModel model : dataList)
			{
				String uid = model.getUID();
				// System masters are skipped, and so are security masters unless they are also
				// auditor masters.
				if (GradeSecurityUtil.isSystemMaster(uid) || (GradeSecurityUtil.isSecurityMaster(uid) && (!GradeSecurityUtil.isAuditorMaster(uid))))
				{
					continue;
				}
				String userName = model.getUserName();

				// 一级菜单
				Iterator<NavigationSystemModel> systemList = NavigationSystemCache.getCache()
						.iteratorSorted(NavigationSystemCache.SORT_ORDERINDEX);
				while (systemList.hasNext())
				{
					NavigationSystemModel navigationSystemModel = systemList.next();
					// 跳过系统导航和没有权限的菜单
					if (NavigationUtil.isSystemNavigation(navigationSystemModel))
					{
						continue;
					}
					// Rows are nested by menu level. A permitted system gets its own row with the
					// lower columns blank, then each permitted directory gets a row, then each
					// permitted function. Example: a user with system S, directory D and functions
					// F1 and F2 yields rows S; S/D; S/D/F1; S/D/F2. A denied level is skipped
					// together with everything below it.
					if (!PermAPIManager.getInstance().havingModelPermission(uid, navigationSystemModel.getId()))
					{
						continue;
					}

					String sysName = navigationSystemModel.getSystemName();
					// k counts the data rows written so far. Rows start at k + 1 because row 0 is
					// the header.
					row = sheet.createRow(k + 1);
					row.setHeight((short) 375);
					createCell(row, 0, cellStyle, uid);
					createCell(row, 1, cellStyle, userName);
					createCell(row, 2, cellStyle, sysName);
					createCell(row, 3, cellStyle, "");
					createCell(row, 4, cellStyle, "");
					k++;

					// 二级菜单
					List<NavigationDirectoryModel> directoryList = NavigationDirectoryCache
							.getListOfSystem(navigationSystemModel.getId());
					if (directoryList == null)
					{
						continue;
					}

					for (NavigationDirectoryModel navigationDirectoryModel : directoryList)
					{
						if (!PermAPIManager.getInstance().havingModelPermission(uid, navigationDirectoryModel.getId()))
						{
							continue;
						}

						String dirName = navigationDirectoryModel.getDirectoryName();
						row = sheet.createRow(k + 1);
						row.setHeight((short) 375);
						createCell(row, 0, cellStyle, uid);
						createCell(row, 1, cellStyle, userName);
						createCell(row, 2, cellStyle, sysName);
						createCell(row, 3, cellStyle, dirName);
						createCell(row, 4, cellStyle, "");
						k++;

						// 三级菜单
						List<NavigationFunctionModel> functionList = NavigationFunctionCache
								.getListOfDirectory(navigationDirectoryModel.getId());
						if (functionList == null || functionList.size() <= 0)
						{
							continue;
						}

						for (NavigationFunctionModel navigationFunctionModel : functionList)
						{
							if (!PermAPIManager.getInstance().havingModelPermission(uid,
									navigationFunctionModel.getId()))
							{
								continue;
							}

							String funName = navigationFunctionModel.getFunctionName();
							row = sheet.createRow(k + 1);
							row.setHeight((short) 375);
							createCell(row, 0, cellStyle, uid);
							createCell(row, 1, cellStyle, userName);
							createCell(row, 2, cellStyle, sysName);
							createCell(row, 3, cellStyle, dirName);
							createCell(row, 4, cellStyle, funName);
							k++;
						}
					}
				}
			}
			// The file goes into the platform's "tmp" repository. A missing profile throws, and
			// the catch turns that into an error response carrying the message.
			DCContext dc = ImpExpHelper.createExcel2007TmpFile(wb, "_bpm.platform");
			dc.setSession(getContext());
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null)
			{
				throw new AWSException("Not Find DCProfile! repositoryName=tmp");
			}
			dc.setDCProfile(dcProfile);

			String auditObject = "用户权限列表文件名称：" + dc.getFileName();
			String logInfo = "用户权限列表导出路径：" + dc.getFilePath();

			// Every successful export is written to the client audit log with the file name, path,
			// user and client IP before the URL is returned.
			SDK.getLogAPI().auditClient("client", getContext().getUID(), AuditConst.getOpI18N("导出"), auditObject,
					logInfo, getContext().getClientIP(), Level.INFO);

			return ResponseObject.newOkResponse(dc.getDownloadURL()).toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
	}

	// 创建数据方法
	private void createCell(Row row, int index, XSSFCellStyle style, String value)
	{
		// The short form passes no sheet and no width. The full overload uses sheet only when a
		// width is given, so the null sheet is never touched.
		createCell(null, row, index, style, null, value);
	}

	private void createCell(Sheet sheet, Row row, int index, XSSFCellStyle style, Integer w, String value)
	{
		Cell cell = row.createCell(index);
		if (w != null)
		{
			sheet.setColumnWidth(index, w);
		}
		cell.setCellStyle(style);
		cell.setCellValue(value);
	}

	/**
	 * The header style is the bordered base style plus a solid 25% grey fill and a bold 12-point
	 * font. Alignment is set to centre again at the end, so the head style is centred whatever
	 * align is passed.
	 */
	private XSSFCellStyle createHeadStyle(SXSSFWorkbook wb, String align)
	{
		XSSFCellStyle cellStyle = createCellStyle(wb, align, "normal");
		// 表头背景颜色
		cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// 表头字体样式
		Font hf = wb.createFont();
		hf.setFontHeightInPoints((short) 12);
		hf.setBold(true);
		cellStyle.setFont(hf);
		// 表头对齐方式
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		return cellStyle;
	}

	/**
	 * The base style has thin black borders on all sides and is centred vertically. align "center"
	 * or "left" picks that alignment, and any other value gives right alignment. "red", "blue" and
	 * "yellow" each add a font with a set colour; "normal", the only value this code passes, keeps
	 * the default font.
	 */
	private XSSFCellStyle createCellStyle(SXSSFWorkbook wb, String align, String color)
	{
		XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
		cellStyle.setBorderBottom(BorderStyle.THIN); // 下边框
		cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderLeft(BorderStyle.THIN);// 左边框
		cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderRight(BorderStyle.THIN);// 右边框
		cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderTop(BorderStyle.THIN);// 上边框
		cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

		if ("center".equals(align))
		{//居中对齐
			cellStyle.setAlignment(HorizontalAlignment.CENTER);
		}
		else if ("left".equals(align))
		{//左对齐
			cellStyle.setAlignment(HorizontalAlignment.LEFT);
		}
		else
		{//右对齐
			cellStyle.setAlignment(HorizontalAlignment.RIGHT);
		}
		if ("red".equals(color))
		{//红色
			Font hf = wb.createFont();
			hf.setColor((short) 10);
			cellStyle.setFont(hf);
		}
		else if ("blue".equals(color))
		{//蓝色
			Font hf = wb.createFont();
			hf.setColor(HSSFColor.BLUE.index);
			cellStyle.setFont(hf);
		}
		else if ("yellow".equals(color))
		{//黄色
			Font hf = wb.createFont();
			hf.setColor(HSSFColor.YELLOW.index);
			cellStyle.setFont(hf);
		}
		return cellStyle;
	}

	/**
	 * 获取导航工作区的tree
	 * @param tid
	 * @return
	 */
	public String getNavigationTreeNodes(String tid)
	{
		// Supplies the tree one level at a time. "ROOT" (upper case) returns a root node labelled
		// from i18n plus the visible systems, while ROOT ("root") returns only the systems.
		// "s_<id>" returns the system's directories and "d_<id>" the directory's functions, each
		// with pid set to tid. A node is disabled when it or any ancestor is inactive, and
		// function nodes are flagged as leaves.
		JSONArray jsonArray = new JSONArray();
		if (tid != null && tid.equals("ROOT"))
		{
			JSONObject root = new JSONObject();
			root.put("id", ROOT);
			root.put("name", I18nRes.findValue("_bpm.platform", "导航菜单"));
			root.put("open", true);
			JSONObject r = new JSONObject();
			r.put("code", "&#59366;");
			r.put("color", "#3383da");
			root.put("iconFont", r);

			jsonArray.add(root);

			Iterator<NavigationSystemModel> ns = NavigationSystemCache.getCache()
					.iteratorSorted(NavigationSystemCache.SORT_ORDERINDEX);
			while (ns.hasNext())
			{
				NavigationSystemModel navigationSystemModel = ns.next();

				//判断负责人
				String appId = navigationSystemModel.getAppId();
				boolean isManager = AMCAPIManager.isManagementApp(appId, getContext().getUID());
				List<NavigationDirectoryModel> dirs = NavigationDirectoryCache.getListOfSystem(navigationSystemModel.getId());
				boolean isHas = isHasOtherAppOfDirectory(dirs, appId);
				if (isHas)
				{
					isManager = true;
				}
				// This skips a system owned by an app the user does not manage, unless the system
				// mixes apps or is empty, as isHasOtherAppOfDirectory decides.
				if (!appId.equals("") && (!isManager || appId.equals("")))
				{
					continue;
				}

				// The root listing needs hasSystemRight and leaves out one fixed system id.
				if (!"obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(navigationSystemModel.getId())
						&& hasSystemRight(navigationSystemModel.getId()))
				{
					JSONObject attributes = new JSONObject();
					attributes.put("isActivity", navigationSystemModel.isActivity());
					attributes.put("orderIndex", navigationSystemModel.getOrderIndex());

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", "s_" + navigationSystemModel.getId());
					jsonObject.put("pid", ROOT);
					jsonObject.put("name", navigationSystemModel.getNameI18N());

					// The system with this fixed id cannot be dragged, which matches sortSystem
					// never renumbering it.
					if ("obj_007801f265cbfd38310eb1acdd53dc02".equals(navigationSystemModel.getId()))
					{
						jsonObject.put("allowDrag", false);
					}
					else
					{
						jsonObject.put("allowDrag", true);
					}

					jsonObject.put("open", false);
					JSONObject n = new JSONObject();
					n.put("code", "&#58983;");
					n.put("color", "#3383da");
					jsonObject.put("iconFont", n);

					jsonObject.put("disabled", !navigationSystemModel.isActivity());

					jsonObject.put("attributes", attributes);
					jsonArray.add(jsonObject);
				}
			}
		}

		if (tid != null && tid.equals(ROOT))
		{
			Iterator<NavigationSystemModel> ns = NavigationSystemCache.getCache()
					.iteratorSorted(NavigationSystemCache.SORT_ORDERINDEX);
			while (ns.hasNext())
			{
				NavigationSystemModel navigationSystemModel = ns.next();

				//判断负责人
				String appId = navigationSystemModel.getAppId();
				boolean isManager = AMCAPIManager.isManagementApp(appId, getContext().getUID());
				List<NavigationDirectoryModel> dirs = NavigationDirectoryCache.getListOfSystem(navigationSystemModel.getId());
				boolean isHas = isHasOtherAppOfDirectory(dirs, appId);
				if (isHas)
				{
					isManager = true;
				}
				if (!appId.equals("") && (!isManager || appId.equals("")))
				{
					continue;
				}

				// For tid ROOT the grouping differs. When high security is on and
				// HighSecurity.is3PSysAdmin holds for the user, every system that passed the app
				// test is shown, the fixed excluded id included.
				if ((!"obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(navigationSystemModel.getId()) && hasSystemRight(navigationSystemModel.getId()))
						|| (HighSecurity.isON() && HighSecurity.is3PSysAdmin(getContext().getUID())))
				{
					JSONObject attributes = new JSONObject();
					attributes.put("isActivity", navigationSystemModel.isActivity());
					attributes.put("orderIndex", navigationSystemModel.getOrderIndex());

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", "s_" + navigationSystemModel.getId());
					jsonObject.put("pid",ROOT);
					jsonObject.put("name", navigationSystemModel.getNameI18N());

					if ("obj_007801f265cbfd38310eb1acdd53dc02".equals(navigationSystemModel.getId()))
					{
						jsonObject.put("allowDrag", false);
					}
					else
					{
						jsonObject.put("allowDrag", true);
					}

					jsonObject.put("open", false);
					JSONObject n = new JSONObject();
					n.put("code", "&#58983;");
					n.put("color", "#3383da");
					jsonObject.put("iconFont", n);

					jsonObject.put("disabled", !navigationSystemModel.isActivity());

					jsonObject.put("attributes", attributes);
					jsonArray.add(jsonObject);
				}
			}
		}
		else if (tid.startsWith("s_"))
		{
			List<NavigationDirectoryModel> nd = NavigationDirectoryCache.getListOfSystem(tid.substring(2));
			NavigationSystemModel navigationSystemModel = NavigationSystemCache.getModel(tid.substring(2));

			for (NavigationDirectoryModel navigationDirectoryModel : nd)
			{
				//判断负责人
				String appId = navigationDirectoryModel.getAppId();
				// Directories get the mixed-app override one level down: a directory whose
				// functions mix apps, or that has none, is listed even when the user does not
				// manage its own app.
				boolean isManager = AMCAPIManager.isManagementApp(appId, getContext().getUID());
				List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(navigationDirectoryModel.getId());
				boolean isHas = isHasOtherAppOfFunction(functions, appId);
				if (isHas)
				{
					isManager = true;
				}
				if (!appId.equals("") && (!isManager || appId.equals("")))
				{
					continue;
				}

				JSONObject attributes = new JSONObject();
				// The directory's activity in attributes and its disabled flag both combine the
				// directory's own flag with its system's.
				attributes.put("isActivity",
						navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity() == true ? true
								: false);
				attributes.put("orderIndex", navigationDirectoryModel.getOrderIndex());

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", "d_" + navigationDirectoryModel.getId());
				jsonObject.put("pid", tid);
				jsonObject.put("name", navigationDirectoryModel.getNameI18N());
				jsonObject.put("allowDrag", true);
				jsonObject.put("open", false);
				JSONObject n = new JSONObject();
				n.put("code", "&#59675;");
				n.put("color", "#3383da");
				jsonObject.put("iconFont", n);

				jsonObject.put("disabled",
						!(navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity()));

				jsonObject.put("attributes", attributes);
				jsonArray.add(jsonObject);
			}
		}
		else if (tid.startsWith("d_"))
		{
			List<NavigationFunctionModel> nf = NavigationFunctionCache.getListOfDirectory(tid.substring(2));
			NavigationDirectoryModel navigationDirectoryModel = NavigationDirectoryCache.getModel(tid.substring(2));
			NavigationSystemModel navigationSystemModel = NavigationSystemCache
					.getModel(navigationDirectoryModel.getSystemId());
			for (NavigationFunctionModel navigationFunctionModel : nf)
			{
				//判断负责人
				String appId = navigationFunctionModel.getAppId();
				if (!appId.equals("") && (!AMCAPIManager.isManagementApp(appId, getContext().getUID()) || appId.equals("")))
				{
					continue;
				}

				JSONObject attributes = new JSONObject();
				attributes.put("isActivity",
						(navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity()
								&& navigationFunctionModel.isActivity()) == true ? true : false);
				attributes.put("orderIndex", navigationFunctionModel.getOrderIndex());

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", "f_" + navigationFunctionModel.getId());
				jsonObject.put("pid", tid);
				jsonObject.put("name", navigationFunctionModel.getNameI18N());
				jsonObject.put("allowDrag", true);
				JSONObject n = new JSONObject();
				n.put("code", "&#58902;");
				n.put("color", "#3383da");
				jsonObject.put("iconFont", n);
				jsonObject.put("disabled",
						!(navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity()
								&& navigationFunctionModel.isActivity()));

				jsonObject.put("attributes", attributes);
				// Functions are marked as leaves so the tree does not offer to expand them.
				jsonObject.put("leaf", true);
				jsonArray.add(jsonObject);
			}
		}
		// 转义配置的html中标签
		if (jsonArray.size() > 0)
		{
			// Every emitted name, the root label included, is passed through
			// transformSpecialString so that < and > in stored names show as text.
			for (int i = 0; i < jsonArray.size(); i++)
			{
				JSONObject jObject = jsonArray.getJSONObject(i);
				String menuName = (String) jObject.get("name");
				menuName = transformSpecialString(menuName);
				jObject.put("name", menuName);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * 功能之下，是否有非同一类应用节点数据
	 * @param functions
	 * @param appId
	 * @return
	 */
	private boolean isHasOtherAppOfFunction(List<NavigationFunctionModel> functions, String appId)
	{
		// Returns true when any function belongs to an app other than appId, or when the list is
		// empty. It returns false only for a non-empty list in which every function's app id
		// equals appId. Example with appId "X": functions X, X give false; X, Y give true; no
		// functions give true.
		boolean isHas = false;
		for (NavigationFunctionModel navigationFunctionModel : functions)
		{
			if (!navigationFunctionModel.getAppId().equals(appId))
			{
				isHas = true;
				break;
			}
		}

		if (functions.size() == 0) //目录下没有功能节点时也返回true
		{
			isHas = true;
		}
		return isHas;
	}

	/**
	 * 目录之下，是否有非同一类应用节点数据
	 * @param dirs
	 * @param appId
	 * @return
	 */
	private boolean isHasOtherAppOfDirectory(List<NavigationDirectoryModel> dirs, String appId)
	{
		// Scans directories in order and stops at the first one that has a different app id
		// (trimmed on the directory's side) or whose functions satisfy isHasOtherAppOfFunction.
		// Because that helper treats an empty directory as mixed, one directory without functions
		// is enough to return true. Example with system app X: directory X holding functions X
		// gives false; adding a directory X with no functions gives true; no directories at all
		// gives true.
		boolean isHas = false;
		for (NavigationDirectoryModel navigationDirectoryModel : dirs)
		{
			if (!navigationDirectoryModel.getAppId().trim().equals(appId))
			{
				isHas = true;
				break;
			}

			// 功能
			List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(navigationDirectoryModel.getId());
			isHas = isHasOtherAppOfFunction(functions, appId);
			if (isHas)
			{
				isHas = true;
				break;
			}
		}

		if (dirs.size()==0)   //系统下没有目录节点时也返回true
		{
			isHas = true;
		}
		return isHas;
	}

	/**
	 * An empty app id counts as managed. Otherwise the AMCAPIManager answer is cached in mgr per
	 * app id, so one search calls it at most once per app.
	 */
	private boolean isAppManager(Map<String, Boolean> mgr, String appId)
	{
		if (UtilString.isEmpty(appId))
		{
			return true;
		}

		// 按应用缓存是否为管理者
		Boolean b = mgr.get(appId);
		if (b == null)
		{
			b = AMCAPIManager.isManagementApp(appId, getContext().getUID());
			mgr.put(appId, b);
		}
		return b;
	}

	/**
	 * Memoises hasSystemRight per system id in the given map for the length of one search.
	 */
	private boolean hasSysAc(Map<String, Boolean> mgr, String sysId)
	{
		Boolean b = mgr.get(sysId);
		if (b == null)
		{
			b = hasSystemRight(sysId);
			mgr.put(sysId, b);
		}
		return b;
	}

	/**
	 * 导航查询框的数据
	 * 
	 * @param currentPage 当前页数
	 * @param limit 限制最大展示数量
	 * @param query 查询框的输入值
	 * @return RO，总共多少条数据
	 */
	public String getSearcherJson(int currentPage, int limit, String query)
	{
		// Searches systems, then directories, then functions, in cache iteration order. The query
		// is matched case-insensitively as a substring of the localised name, and an empty query
		// matches everything. The size test runs before each add, so collection stops once the
		// list holds more than max, giving at most 21 entries in total. totalRecords is the number
		// returned, and curPage echoes currentPage.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<String, Object> newJson = new HashMap<String, Object>();
		JSONArray result = new JSONArray();	//过滤出来的数组
		int max = 20;	//最大返回值

		Iterator<NavigationSystemModel> sysMap = NavigationSystemCache.getCache().iterator();	//系统
		Map<String, Boolean> mgr = new HashMap<String, Boolean>();
		Map<String, Boolean> sysAc = new HashMap<String, Boolean>();
		while (sysMap.hasNext())
		{
			JSONObject object = new JSONObject();		//每一个系统的JSONObject
			NavigationSystemModel sysModel = sysMap.next();
			String appId = sysModel.getAppId();
			if (result.size() > max)
			{
				break;
			}
			if (!"".equals(query)
					&& !NavigationUtil.getLangName(getContext().getLanguage(), sysModel.getSystemName())
							.toUpperCase().contains(query.toUpperCase()))
			{
				continue;
			}
			// A system is kept only if it is not the fixed excluded id, its app is managed by the
			// user or it has no app, and hasSystemRight allows it.
			if ("obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(sysModel.getId()) || !isAppManager(mgr, appId)
					|| !hasSysAc(sysAc, sysModel.getId()))
			{
				continue;
			}

			object.put("id", sysModel.getId());
			object.put("appId", appId);
			object.put("pid", ROOT);
			object.put("directoryId", "");
			object.put("groupName", "System");
			object.put("treeId", "s_" + sysModel.getId());
			String name = NavigationUtil.getLangName(getContext().getLanguage(), sysModel.getSystemName());
			// The first match is wrapped in a highlight element, using the position found in the
			// upper-cased name. Example: name "Finance" with query "an" gives index 3, so the
			// result is "Fin" + highlighted "an" + "ce". With an empty query the index is 0, so an
			// empty highlight goes in front of the name. Systems use an hl element; directories
			// and functions use a span with the same class.
			int index = name.toUpperCase().indexOf(query.toUpperCase());
			if (index > -1)
			{
				name = name.substring(0, index) + "<hl class='awsui-search-highlight'>"
						+ name.substring(index, query.length() + index) + "</hl>"
						+ name.substring(query.length() + index, name.length());
			}

			object.put("name",
					"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:13px;color:#3383da;'>&#58983;</i></span>"
							+ name);	//标题名
			object.put("linkUrl", sysModel.getLinkUrl());
			result.add(object);
		}

		Iterator<NavigationDirectoryModel> nvMap = NavigationDirectoryCache.getCache().iterator();	//目录
		while (nvMap.hasNext() && result.size() <= max)
		{
			JSONObject object = new JSONObject();		//每一个目录的JSONObject
			NavigationDirectoryModel nvModel = nvMap.next();
			String appId = nvModel.getAppId();
			if (!"".equals(query)
					&& !NavigationUtil.getLangName(getContext().getLanguage(), nvModel.getDirectoryName())
							.toUpperCase().contains(query.toUpperCase()))
			{
				continue;
			}
			// Directories are filtered by their parent system: none under the fixed excluded
			// system, and only under systems the user has rights on.
			if ("obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(nvModel.getSystemId()) || !isAppManager(mgr, appId)
					|| !hasSysAc(sysAc, nvModel.getSystemId()))
			{
				continue;
			}

			NavigationSystemModel sysModel = NavigationSystemCache.getModel(nvModel.getSystemId());
			object.put("id", nvModel.getId());
			object.put("appId", appId);
			object.put("groupName", "Directory");
			object.put("treeId", "d_" + nvModel.getId());
			object.put("pid", "s_" + sysModel.getId());
			object.put("directoryId", nvModel.getSystemId());

			String name = NavigationUtil.getLangName(getContext().getLanguage(), nvModel.getDirectoryName());
			int index = name.toUpperCase().indexOf(query.toUpperCase());
			if (index > -1)
			{
				name = name.substring(0, index) + "<span class='awsui-search-highlight'>"
						+ name.substring(index, query.length() + index) + "</span>"
						+ name.substring(query.length() + index, name.length());
			}
			object.put("name",
					"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:13px;color:#3383da;'>&#59675;</i></span>"
							+ name);	//标题名
			object.put("linkUrl", nvModel.getLinkUrl());
			result.add(object);
		}

		Iterator<NavigationFunctionModel> map = NavigationFunctionCache.getCache().iterator();		//功能
		while (map.hasNext() && result.size() <= max)
		{
			JSONObject object = new JSONObject();		//每一个功能的JSONObject
			NavigationFunctionModel fuModel = map.next();
			String appId = fuModel.getAppId();
			// Because && binds tighter than ||, a function is skipped when its name misses the
			// query or when its app is not managed, whichever holds.
			if (!"".equals(query)
					&& !NavigationUtil.getLangName(getContext().getLanguage(), fuModel.getFunctionName()).toUpperCase()
							.contains(query.toUpperCase())
					|| !isAppManager(mgr, appId))
			{
				continue;
			}

			NavigationDirectoryModel nvModel = NavigationDirectoryCache.getModel(fuModel.getDirectoryId());
			// Parent checks apply only when the function's directory is found: it must not lie
			// under the fixed excluded system, and the user needs rights on that system. pid then
			// lists both ancestors, for example "d_12|s_3"; it stays empty when the directory is
			// missing.
			if (nvModel != null && "obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(nvModel.getSystemId())
					|| (nvModel != null && !hasSysAc(sysAc, nvModel.getSystemId())))
			{
				continue;
			}

			String pid = "";
			if (!UtilString.isEmpty(nvModel))
			{
				pid = "d_" + nvModel.getId() + "|" + "s_" + nvModel.getSystemId();
			}

			object.put("id", fuModel.getId());
			object.put("directoryId", fuModel.getDirectoryId());
			String name = NavigationUtil.getLangName(getContext().getLanguage(), fuModel.getFunctionName());
			int index = name.toUpperCase().indexOf(query.toUpperCase());
			if (index > -1)
			{
				name = name.substring(0, index) + "<span class='awsui-search-highlight'>"
						+ name.substring(index, query.length() + index) + "</span>"
						+ name.substring(query.length() + index, name.length());
			}
			object.put("name",
					"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:13px;color:#3383da;'>&#58902;</i></span>"

							+ name);	//标题名
			object.put("linkUrl", fuModel.getLinkUrl());
			object.put("appId", appId);
			object.put("groupName", "Function");
			object.put("pid", pid);
			object.put("treeId", "f_" + fuModel.getId());
			result.add(object);
		}

		mgr.clear();
		mgr = null;
		sysAc.clear();
		sysAc = null;

		JSONArray returnJson = new JSONArray();//返回List
		for (Object o : result)
		{
			returnJson.add(o);
		}
		newJson.put("totalRecords", result.size());
		newJson.put("curPage", currentPage);
		newJson.put("data", returnJson);
		// newJson is serialised and parsed back so the response receives a JSONObject rather than
		// a plain map.
		responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));
		return responseObject.toString();
	}

	/**
	 * 导航同级保存顺序
	 * @param navIndexArr 导航ID与排序的数组
	 */
	public String navigationSaveOrderIndex(String navIndexArr)
	{
		// Applies order indices sent by the client as a JSON array of {id, orderIndex} items with
		// prefixed ids. Items are processed in array order, so later items see earlier swaps. A
		// changed index is applied as a swap: the sibling the database shows holding the requested
		// index gets the node's old index, then the node takes the requested one. Example: f_A at
		// 2 asks for 5 while f_B holds 5 in the same directory, so A gets 5 and B gets 2.
		// orderIndex must be numeric text or Integer.valueOf throws.
		JSONArray jsonNavArr = JSONArray.parseArray(navIndexArr);
		NavigationFunction navigationFunction = NavigationDaoFactory.createNavigationFunction();
		NavigationSystem navigationSystem = NavigationDaoFactory.createNavigationSystem();
		NavigationDirectory navigationDirectory = NavigationDaoFactory.createNavigationDirectory();
		for (int i = 0; i < jsonNavArr.size(); i++)
		{
			JSONObject navObj = jsonNavArr.getJSONObject(i);
			String tid = navObj.getString("id"); 					//节点ID
			int orderIndex = Integer.valueOf(navObj.getString("orderIndex")); //节点排序

			if (tid.startsWith("f_"))
			{
				NavigationFunctionModelImpl functionModel = (NavigationFunctionModelImpl) (NavigationFunctionCache
						.getModel(tid.substring(2)));
				int initOrderIndex = functionModel.getOrderIndex();
				if (orderIndex != initOrderIndex)
				{
					// The holder of the requested index is searched for within the same directory.
					// It is updated through its cached instance, found by the id the query
					// returned.
					NavigationFunctionModelImpl modelSql = NavigationDaoFactory.createNavigationFunction()
							.queryBy("ORDERINDEX=? AND DIRECTORYID=?", orderIndex, functionModel.getDirectoryId());
					if (modelSql != null)
					{
						NavigationFunctionModelImpl modelCache = (NavigationFunctionModelImpl) (NavigationFunctionCache
								.getModel(modelSql.getId()));
						modelCache.setOrderIndex(initOrderIndex);
						navigationFunction.update(modelCache);
					}
					functionModel.setOrderIndex(orderIndex);
					navigationFunction.update(functionModel);

				}
			}
			else if (tid.startsWith("d_"))
			{
				NavigationDirectoryModelImpl directoryModel = (NavigationDirectoryModelImpl) (NavigationDirectoryCache
						.getModel(tid.substring(2)));
				int initOrderIndex = directoryModel.getOrderIndex();
				// For directories, the holder of the requested index is searched for within the
				// same system; the query runs even when the index is unchanged, but its result is
				// used only on a change.
				NavigationDirectoryModelImpl modelSql = NavigationDaoFactory.createNavigationDirectory()
						.queryBy("ORDERINDEX=? AND SYSTEMID=?", orderIndex, directoryModel.getSystemId());
				if (orderIndex != initOrderIndex)
				{
					if (modelSql != null)
					{
						NavigationDirectoryModelImpl modelCache = (NavigationDirectoryModelImpl) (NavigationDirectoryCache
								.getModel(modelSql.getId()));
						modelCache.setOrderIndex(initOrderIndex);
						navigationDirectory.update(modelCache);
					}
					directoryModel.setOrderIndex(orderIndex);
					navigationDirectory.update(directoryModel);
				}

			}
			else if (tid.startsWith("s_"))
			{
				NavigationSystemModelImpl systemModel = (NavigationSystemModelImpl) (NavigationSystemCache
						.getModel(tid.substring(2)));
				int initOrderIndex = systemModel.getOrderIndex();
				// Systems have no parent, so the holder of the requested index is looked up across
				// all systems.
				NavigationSystemModelImpl modelSql = NavigationDaoFactory.createNavigationSystem()
						.queryBy("ORDERINDEX=?", orderIndex);
				if (orderIndex != initOrderIndex)
				{
					if (modelSql != null)
					{
						NavigationSystemModelImpl modelCache = (NavigationSystemModelImpl) (NavigationSystemCache
								.getModel(modelSql.getId()));
						modelCache.setOrderIndex(initOrderIndex);
						navigationSystem.update(modelCache);
					}
					systemModel.setOrderIndex(orderIndex);
					navigationSystem.update(systemModel);
				}
			}
		}
		return ResponseObject.newOkResponse().msg("操作成功").toString();
	}
}
