/*
 * Builds a JSON array of tree nodes for a URL repository browser, made of group nodes and URL
 * nodes. getUrlRepositoryToJSON picks one of three modes from the filter and group arguments, then
 * turns each selected model into a node with getGroupJson or getJson. Root groups are also passed
 * through checkAc, which grants access to super masters or to users listed in the group's
 * _urlmaster field. getLocation builds a breadcrumb path in the public location field by walking
 * up parent groups; that field keeps its value between calls, so it must be reset before each new
 * path.
 */
package com.evvalio.bpms.cc.urlmanager.util;

import com.evvalio.bpms.cc.urlmanager.dao.UrlDaoFactory;
import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryGroupModel;
import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryModel;
import com.evvalio.bpms.commons.database.MapResultSetExtractor;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UrlRepositoryUtil
{

	/**
	 * 获取url库json字符
	 */
	public String getUrlRepositoryToJSON(UserContext me, String processDefId,
			String userTaskId, String groupUUID, String filter, String pid)
	{

		GradeSecurityUtil.isSuperMaster(me.getUID());
		JSONArray jArray = new JSONArray();
		// Fetched before the mode is chosen, but only the root and child branches read it; the
		// filter branch runs its own query.
		Map<String, UrlRepositoryGroupModel> models = UrlDaoFactory.createUrlRepositoryGroup().getListBySub(groupUUID.trim());

		// Mode choice: blank filter and blank group gives root nodes; blank filter with a group
		// gives that group's children; any non-blank filter gives a search, whatever groupUUID is.
		if ("".equals(filter.trim()) && "".equals(groupUUID.trim()))
		{
			if (models != null && models.size() > 0)
			{ // show root url group
				Iterator<Entry<String, UrlRepositoryGroupModel>> iter = models
						.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, UrlRepositoryGroupModel> entry = iter
							.next();
					UrlRepositoryGroupModel groupModel = entry.getValue();
					// A group counts as root only when its parent UUID is blank, and it is shown
					// only if checkAc passes for this user.
					if (groupModel._parentUUID.trim().length() == 0
							&& checkAc(me, groupModel))
					{
						jArray.add(this.getGroupJson(groupModel, pid));
					}
				}

			}

			//show root url
			Map<String, UrlRepositoryModel> urlModels = UrlDaoFactory
					.createUrlRepository().getInstanceByGroupUUID(groupUUID);
			if (urlModels != null && urlModels.size() > 0)
			{
				/**
				*显示根节点的url
				 */
				Iterator<Entry<String, UrlRepositoryModel>> iter = urlModels
						.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, UrlRepositoryModel> entry = iter.next();
					UrlRepositoryModel urlrepositoryMode = entry.getValue();
					// Root URLs are those whose group UUID is blank after trimming.
					if (urlrepositoryMode._groupuuid.trim().length() == 0)
					{
						jArray.add(this.getJson(urlrepositoryMode, pid));
					}
				}
			}
		}
		else if ("".equals(filter.trim()) && !"".equals(groupUUID.trim()))
		{
			//子节点
			if (models != null && models.size() > 0)
			{
				for (int i = 0; i < models.size(); i++)
				{
					UrlRepositoryGroupModel groupModel = models.get(i);
					// Exact, untrimmed comparison against the requested group UUID.
					if (groupModel._parentUUID.equals(groupUUID))
					{
						jArray.add(this.getGroupJson(groupModel, pid));
					}
				}
			}

			Map<String, UrlRepositoryModel> urlModels = UrlDaoFactory
					.createUrlRepository().getInstanceByGroupUUID(groupUUID);
			if (urlModels != null && urlModels.size() > 0)
			{
				Iterator<Entry<String, UrlRepositoryModel>> iter = urlModels
						.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, UrlRepositoryModel> entry = iter.next();
					UrlRepositoryModel urlrepositoryMode = entry.getValue();
					if (urlrepositoryMode._groupuuid.equals(groupUUID))
					{
						jArray.add(this.getJson(urlrepositoryMode, pid));
					}
				}
			}
		}
		else
		{
			//filter
			Map<String, UrlRepositoryGroupModel> entities = DBSql.query("select * from " + UrlRepositoryGroupModel.DATABASE_ENTITY,
					new MapResultSetExtractor<String, UrlRepositoryGroupModel>(UrlDaoFactory.createUrlRepositoryGroup().rowMapper()));
			// entities holds every group row, mapped through the group DAO's row mapper; each
			// group's URLs are then loaded and searched.
			if (entities != null && entities.size() > 0)
			{
				Iterator<Entry<String, UrlRepositoryGroupModel>> iter = entities
						.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, UrlRepositoryGroupModel> entry = iter
							.next();
					UrlRepositoryGroupModel model = entry
							.getValue();
					if (model != null)
					{
						Map<String, UrlRepositoryModel> urlModels = UrlDaoFactory
								.createUrlRepository().getInstanceByGroupUUID(
										model._uuid);
						if (urlModels != null && urlModels.size() > 0)
						{
							/**
							 *全部url 
							 */
							Iterator<Entry<String, UrlRepositoryModel>> urlIter = urlModels
									.entrySet().iterator();
							while (urlIter.hasNext())
							{
								Map.Entry<String, UrlRepositoryModel> urlEntry = urlIter
										.next();
								UrlRepositoryModel urlrepositoryMode = urlEntry
										.getValue();
								// Case-sensitive substring match on either the address or the
								// display name; for example, filter "rep" matches the URL
								// "/report/list".
								if (urlrepositoryMode._url.indexOf(filter) != -1
										|| urlrepositoryMode._urlname
												.indexOf(filter) != -1)
								{
									/**
									*显示所有管理URL的表单
									 */
									jArray.add(this.getJson(urlrepositoryMode,
											pid));

								}
							}
						}
					}
				}
			}
		}

		// Every node in one response carries the same pid, so the client attaches them all under
		// one parent.
		return jArray.toString();
	}

	/**
	 * 获取group节点
	 */
	private JSONObject getGroupJson(UrlRepositoryGroupModel groupModel,
			String pid) {
		JSONObject jObject = new JSONObject();
		// The "Form_Group_" prefix keeps group ids apart from URL ids, which use "Form_".
		jObject.put("id", "Form_Group_" + groupModel._uuid);
		jObject.put("name", groupModel._groupname);
		jObject.put("icon",
				"../apps/_bpm.platform/img/model/process.form.group.gif");
		jObject.put("pid", pid);
		jObject.put("uuid", groupModel._uuid);
		jObject.put("open", false);
		jObject.put("parentUUID", groupModel._parentUUID);

		// draggable and leaf are sent as the strings "false", while open is sent as a boolean.
		jObject.put("draggable", "false");
		jObject.put("leaf", "false");
		return jObject;
	}

	/**
	 * 获取urlrepository节点
	 */
	private JSONObject getJson(UrlRepositoryModel model, String pid) {
		JSONObject jObject = new JSONObject();
		// This id uses the model's _id, but the uuid key below carries _uuid.
		jObject.put("id", "Form_" + model._id);
		jObject.put("name", model._urlname);
		jObject.put("icon", "../apps/_bpm.platform/img/model/url.gif");
		jObject.put("pid", pid);
		jObject.put("uuid", model._uuid);
		jObject.put("qtip", model._url);
		jObject.put("groupUUID", model._groupuuid);
		jObject.put("draggable", "false");

		return jObject;
	}

	/**
	 * Breadcrumb text that getLocation builds up; it starts empty and is only prepended to, never
	 * cleared.
	 */
	public String location = "";

	/**
	 * Prepends each ancestor's name, so for C under B under A with an empty field the value
	 * becomes "C", then "B->C", then "A->B->C".
	 */
	public void getLocation(String groupUUID) {
		UrlRepositoryGroupModel groupModel = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(groupUUID);
		if (groupModel != null) {
			if (this.location.trim().length() > 0) {
				this.location = groupModel._groupname + "->" + this.location;
			} else {
				this.location = groupModel._groupname;
			}
			// Recursion stops at a null or blank parent UUID; a UUID with no stored group also
			// ends the walk, because getModel then returns null.
			if (groupModel._parentUUID != null && groupModel._parentUUID.trim().length() > 0) {
				this.getLocation(groupModel._parentUUID);
			} else {
				return;
			}
		}
	}

	/**
	 * Super masters always pass; everyone else must appear in the group's space-separated
	 * _urlmaster list.
	 */
	public boolean checkAc(UserContext user, UrlRepositoryGroupModel groupModel) {
		boolean isMaster = GradeSecurityUtil.isSuperMaster(user.getUID());
		if (isMaster) {
			return true; //超级管理员
		} else {
			String urlMasters = groupModel._urlmaster;
			UtilString urls = new UtilString(urlMasters);

			// Splits on single spaces, so doubled spaces give empty tokens, which the length check
			// below skips.
			List<String> v = urls.split(" ");
			for (int i = 0; i < v.size(); i++) {
				String urlMaster = v.get(i).toString();

				if (urlMaster.trim().length() != 0) {
					// Each token goes through the organization API's getUserId, and the result is
					// compared with the current user's UID.
					urlMaster = SDK.getORGAPI().getUserId(urlMaster);

					if (urlMaster.equals(user.getUID())) {
						return true;
					}
				}
			}

		}
		return false;
	}
}
