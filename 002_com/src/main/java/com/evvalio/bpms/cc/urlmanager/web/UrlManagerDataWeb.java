/*
 * Builds the data behind a URL-library management screen: tree nodes for URL groups, an XML grid
 * page listing the URLs of one group, and the save, move and delete actions on groups and URLs.
 * Every read and write goes through a DAO that UrlDaoFactory creates afresh at each call. The
 * session user passed to the constructor is kept in _user. It decides which groups are shown,
 * whether nodes carry the super-master flag, and which session id is appended to preview links.
 * Tree text and grid cells are hand-assembled strings, so user-entered names and URLs pass through
 * the two private escapers at the end before being spliced into quoted JavaScript or HTML.
 */
package com.evvalio.bpms.cc.urlmanager.web;

import com.evvalio.bpms.cc.urlmanager.dao.UrlDaoFactory;
import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryGroupModel;
import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryModel;
import com.evvalio.bpms.cc.urlmanager.util.UrlRepositoryUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.AjaxUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UrlManagerDataWeb extends ActionWeb {

	/**
	 * Session user for this object, set once by the constructor and read by the access checks, the
	 * master flag and getUrl.
	 */
	UserContext _user = null;
	/**
	 * Markup for a hidden input named sid whose value is the session id, built once in the
	 * constructor.
	 */
	String _sid = "";

	public UrlManagerDataWeb(UserContext me) {
		super(me);
		_user = me;
		_sid = new StringBuilder("<input type=hidden name=sid id=sid value='").append(_user.getSessionId()).append("'>").toString();
	}

	/**
	 * Returns one level of the group tree as a JavaScript-style array literal with unquoted keys
	 * and single-quoted values, not strict JSON. requestType 'UrlManagerRoot' lists top-level
	 * groups, and 'UrlManagerGroup' lists the children of the group whose uuid is param1. Any
	 * other requestType yields only the optional root node or an empty array.
	 */
	public String getUrlManagerTreeJsonData(String requestType, String param1,
			String param2, String param3, String pid) {

		StringBuilder jsonStr = new StringBuilder("[");
		// A param1 of '0' prepends a synthetic node with id 'root', so the first expansion shows
		// the library root above the top-level groups.
		if ("0".equals(param1)) {
			jsonStr.append("{id:'root',name:'URL库',open:true,icon:'../apps/_bpm.platform/img/model/i.url.web.gif'},");
		}
		// Root requests query with an empty parent and other requests with param1 as the parent
		// uuid; the resulting map is filtered again below by parent uuid.
		Map models = UrlDaoFactory.createUrlRepositoryGroup().getListBySub(requestType.equals("UrlManagerRoot") ? "" : param1);
		UrlRepositoryUtil util = new UrlRepositoryUtil();
		// 根节点请求时获取所有顶级分组
		if (requestType.equals("UrlManagerRoot")) {
			if (models != null && models.size() > 0) {
				Iterator iterator = models.entrySet()
						.iterator();

				// Each entry value is a group. Only groups whose parent uuid is blank after
				// trimming, and which pass UrlRepositoryUtil.checkAc for the current user, become
				// nodes, built with isLeayer_first set to true.
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator
							.next();
					UrlRepositoryGroupModel groupModel = (UrlRepositoryGroupModel) entry
							.getValue();
					// 只处理顶级分组
					if (groupModel._parentUUID.trim().length() == 0) {
						// 如果在当前用户权限下则显示
						if (util.checkAc(_user, groupModel)) {
							jsonStr.append(
									getUrlManagerGroupJson(groupModel, true, pid))
									.append(',');
						}
					}
				}
			}
		} else if (requestType.equals("UrlManagerGroup")) {
			// 获取param1所指分组下的所有子分组
			if (models != null && models.size() > 0) {
				// Values are read by integer position 0 to size-1 rather than by iterating
				// entries. Each one must have a parent uuid exactly equal to param1 and pass the
				// same access check.
				for (int i = 0; models != null && i < models.size(); i++) {
					UrlRepositoryGroupModel groupModel = (UrlRepositoryGroupModel) models
							.get(i);
					if (groupModel._parentUUID.equals(param1)) {
						// 如果在当前用户权限下则显示
						if (util.checkAc(_user, groupModel)) {
							jsonStr.append(
									getUrlManagerGroupJson(
											groupModel, false, pid)).append(',');
						}
					}
				}
			}
		}
		// 如果存在最后逗号则移除
		if (jsonStr.toString().lastIndexOf(",") > -1) {
			// Every appended node is followed by a comma, so dropping the last character removes
			// the trailing one. For example, two nodes give '[{..},{..},', which becomes
			// '[{..},{..}' before ']' is added. The check finds any comma, not only a trailing
			// one, but every non-empty buffer here ends with a separator comma; a bare '[' has
			// none and is left as is.
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');
		return jsonStr.toString();
	}

	/**
	 * Builds one expandable tree node for a group. The node id is the group's numeric id with a
	 * fixed prefix. param1 and requestType are set so that expanding the node calls
	 * getUrlManagerTreeJsonData for that group's children.
	 */
	private String getUrlManagerGroupJson(UrlRepositoryGroupModel model,
			boolean isLeayer_first, String pid) {

		// Super-master status is written into every node as isMaster for the client to read.
		boolean isMaster = GradeSecurityUtil.isSuperMaster(_user
				.getUID());
		String parentNodeId = "";
		UrlRepositoryGroupModel parentGroupModel = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(model._parentUUID);
		Map urlList = UrlDaoFactory.createUrlRepository()
				.getInstanceByGroupUUID(model._uuid);

		if (parentGroupModel != null) {
			parentNodeId = new StringBuilder(
					"AWS_NODE_OC_ID_").append(
					parentGroupModel._id).toString();
		} else {
			parentNodeId = "AWS_NODE_RT_ID_0";
		}

		StringBuilder jsonStr = new StringBuilder("{");
		String text = model._groupname;

		jsonStr.append("id:'");
		jsonStr.append("AWS_NODE_OC_ID_" + model._id);
		jsonStr.append("',name:\"");
		// name sits inside double quotes while groupName below sits inside single quotes; escapeJs
		// escapes both quote kinds, so one helper serves both.
		jsonStr.append(escapeJs(text));
		// For a group named Docs holding 3 URLs, name becomes Docs(3), while groupName keeps plain
		// Docs and urlNum is '3'.
		if (urlList != null && urlList.size() > 0) {
			jsonStr.append('(').append(urlList.size()).append(')');
		}
		jsonStr.append("\",type:'UrlManagerGroup',");
		jsonStr.append("isMaster:").append(isMaster)
				.append(',');
		jsonStr.append("uuid:'").append(model._uuid).append("',");
		jsonStr.append(new StringBuilder("param1:'").append(model._uuid).append("',")
				.toString());
		jsonStr.append("param2:'',");
		jsonStr.append("param3:'',");
		jsonStr.append("requestType:'UrlManagerGroup',");
		jsonStr.append(new StringBuilder("pid:'").append(pid).append("',").toString());
		jsonStr.append("icon:'../apps/_bpm.platform/img/model/process.form.group.gif',");
		jsonStr.append("open:false,");
		jsonStr.append("urlNum:'").append(urlList != null && urlList.size() > 0? urlList.size() : 0).append("',");
		jsonStr.append("groupName:'").append(escapeJs(text)).append("'");

		jsonStr.append('}');
		return jsonStr.toString();
	}

	/**
	 * Creates a group when status parses to 0 and otherwise updates the group whose uuid is
	 * groupUUID. urlMaster is resolved to user ids through the organisation API before either path
	 * runs. A non-numeric status makes Integer.parseInt throw NumberFormatException.
	 */
	public String saveGroup(String groupUUID, String status, String groupName,
			String urlMaster, String pid) {

		UrlRepositoryGroupModel model = new UrlRepositoryGroupModel();
		model._urlmaster = SDK.getORGAPI().getUserIds(
				urlMaster);

		model._groupname = groupName;

		model._updateuser = _user.getUID();

		if (Integer.parseInt(status) == 0) {
			// The literal text 'undefined' for groupUUID is turned into an empty parent uuid,
			// which makes the new group top-level.
			if ("undefined".equals(groupUUID)) {
				groupUUID = "";
			}
			model._parentUUID = groupUUID;
			model._createuser = _user.getUID();
			int flag = 0;

			flag = UrlDaoFactory.createUrlRepositoryGroup().insert(
					model);
			// The insert counts as done when it returns a positive count. The group is then
			// re-read by model._uuid so the returned node reflects stored values such as the
			// numeric id; a count of zero or less yields an empty string.
			if (flag > 0) {
				UrlRepositoryGroupModel fatherGroupModel = UrlDaoFactory
						.createUrlRepositoryGroup().getModel(groupUUID);
				UrlRepositoryGroupModel groupModel = UrlDaoFactory
						.createUrlRepositoryGroup().getModel(model._uuid);
				// Both branches build the same node, so the parent lookup does not change the
				// result.
				if (fatherGroupModel != null) {
					return getUrlGroupNodeObject(groupModel, true,
							this._user.getSessionId(), pid);
				} else {
					return getUrlGroupNodeObject(groupModel, true,
							this._user.getSessionId(), pid);
				}
			} else {
				return "";
			}
		} else {
			// For updates the parent uuid is copied from the stored group, so editing the name or
			// master keeps the group under its current parent.
			model._uuid = groupUUID;
			// 获取原先的父节点
			UrlRepositoryGroupModel oldModel = UrlDaoFactory
					.createUrlRepositoryGroup().getModel(model._uuid);
			if (oldModel != null)
				model._parentUUID = oldModel._parentUUID;

			// 执行更新数据库的操作
			int flag = 0;
			flag = UrlDaoFactory.createUrlRepositoryGroup().update(model);

			// 如果更新了管理员,修正树目录下的所有子目录的上级管理员
			if (oldModel != null && !model._urlmaster.equals(oldModel._urlmaster)) {
				updateUrlGroupMaster(groupUUID, model._urlmaster);
			}
			return "数据保存成功";

		}
	}

	/**
	 * Walks the subtree under groupUUID depth-first, setting master on each direct child and
	 * recursing into a child only after its update returns a positive count. A null entry or a
	 * failed update returns at once, leaving later siblings and deeper groups with their old
	 * master. Recursion depth equals the subtree depth.
	 */
	private void updateUrlGroupMaster(String groupUUID, String master) {
		Map models = UrlDaoFactory.createUrlRepositoryGroup().getListBySub(groupUUID);
		if (models != null && models.size() > 0) {
			Iterator iterator = models.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator
						.next();
				UrlRepositoryGroupModel groupModel = (UrlRepositoryGroupModel) entry
						.getValue();
				if (groupModel == null) {
					return;
				}
				// Only groups whose parent uuid equals groupUUID are changed, whatever
				// getListBySub returned.
				if (groupUUID.equals(groupModel._parentUUID)) {
					groupModel._urlmaster = master;
					int flag = UrlDaoFactory.createUrlRepositoryGroup().update(
							groupModel);
					if (flag > 0) {
						updateUrlGroupMaster(groupModel._uuid, master);
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * Builds the node returned right after a group is created. It uses the same id scheme as
	 * getUrlManagerGroupJson but starts open and draggable, and it has urlNum '0' because a new
	 * group holds no URLs. It carries no param1 or requestType.
	 */
	private String getUrlGroupNodeObject(UrlRepositoryGroupModel model,
			boolean isAsync, String sid, String pid) {
		boolean isMaster = GradeSecurityUtil.isSuperMaster(_user
				.getUID());

		UrlDaoFactory.createUrlRepositoryGroup().getModel(model._parentUUID);
		String parentNodeId = "";
		StringBuilder node = new StringBuilder();
		node.append("{id:'AWS_NODE_OC_ID_");
		node.append(model._id);
		node.append("',name:'").append(escapeJs(model._groupname));
		node.append("',type:'UrlManagerGroup',");
		node.append("isMaster:").append(isMaster)
				.append(',');
		node.append("uuid:'").append(model._uuid).append("',");
		node.append("draggable:true,");
		node.append("open:true,");
		node.append("icon:'../apps/_bpm.platform/img/model/process.form.group.gif',");
		node.append("urlNum:'0',");
		node.append("groupName:'").append(escapeJs(model._groupname)).append("',");
		node.append("pid:'").append(pid).append("'");
		node.append("}");

		return node.toString();
	}

	/**
	 * Builds a leaf node for one URL. Super masters see the escaped name and a drag hint, while
	 * other users see the name wrapped in a gray font tag with a no-access title. The text is
	 * HTML-escaped first and then JS-escaped as a whole, so the wrapper's quotes and angle
	 * brackets are also escaped inside the double-quoted text value.
	 */
	private String getUrlManagerJson(UrlRepositoryModel model) {

		String qtip = "";
		String text = "";
		boolean isMaster = GradeSecurityUtil.isSuperMaster(_user
				.getUID());
		if (isMaster) {
			qtip = "可直接拖动到其它分类";
			text = escapeHtml(model._urlname);
		} else {
			qtip = "";
			text = new StringBuilder("<font color='gray' title='").append("当前账户无权访问").append("'>")
					.append(escapeHtml(model._urlname)).append("</font>")
					.toString();
		}

		StringBuilder jsonStr = new StringBuilder("{");
		// A URL without an id gets a freshly generated UUID, so its node id differs on every call.
		jsonStr.append(new StringBuilder("id:'AWS_NODE_OD_ID_").append(
				(UtilString.isEmpty(model._id) ? UUIDGener.getUUID()
						: new StringBuilder(model._id + "")
								.toString()))
				.append("',").toString());

		jsonStr.append("text:\"").append(escapeJs(text)).append("\",");
		jsonStr.append("cls:'treeNode',");
		jsonStr.append("leaf:true,");
		jsonStr.append(new StringBuilder("qtip:'").append(qtip).append("',")
				.toString());
		jsonStr.append(new StringBuilder("isMaster:").append(isMaster)
				.append(",").toString());
		jsonStr.append("draggable:true,");
		jsonStr.append("'type':'urlManager'");
		jsonStr.append('}');
		return jsonStr.toString();
	}

	/**
	 * 将分组拖动到目标分组下
	 * 
	 * @param sourceId
	 * @param targetId
	 * @return
	 */
	public String dragGroupMove(int sourceId, int targetId) {

		// sourceId and targetId are numeric group ids. When both groups exist, the source takes
		// the target as parent and inherits its master; when the target is missing, the source
		// becomes top-level. The master is then cascaded below the moved group, so the whole moved
		// subtree ends up with the target's master.
		UrlRepositoryGroupModel model = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(sourceId);

		UrlRepositoryGroupModel targetModel = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(targetId);

		if (model != null && targetModel != null) {
			model._parentUUID = targetModel._uuid;
			model._urlmaster = targetModel._urlmaster;
		} else if (targetModel == null) {
			model._parentUUID = "";
		}

		model._updateuser = _user.getUID();

		UrlDaoFactory.createUrlRepositoryGroup().update(model);

		if (targetModel != null) {
			updateUrlGroupMaster(model._uuid, targetModel._urlmaster);
		}

		return "";
	}

	/**
	 * 将URL拖动到目标分组下
	 * 
	 * @param sourceId
	 * @param targetId
	 * @return
	 */
	public String dragMove(int sourceId, int targetId) {

		// Moves a URL by pointing its group uuid at the target group; a missing target leaves the
		// URL with an empty group uuid.
		UrlRepositoryModel model = UrlDaoFactory.createUrlRepository()
				.getModel(sourceId);

		UrlRepositoryGroupModel targetModel = UrlDaoFactory
				.createUrlRepositoryGroup().getModel(targetId);

		if (model != null && targetModel != null) {
			model._groupuuid = targetModel._uuid;
		} else if (targetModel == null) {
			model._groupuuid = "";
		}

		model._updateuser = _user.getUID();

		UrlDaoFactory.createUrlRepository().update(model);

		return "";
	}

	/**
	 * idLists is normalised by OrgUtil.formatSelectedKeys and split on single spaces. Blank pieces
	 * are skipped, and every other piece must be an integer id; otherwise parseInt throws, and ids
	 * before it stay deleted. '1' is returned whenever the loop finishes.
	 */
	public String removeUrlManager(String idLists) {
		idLists = OrgUtil.formatSelectedKeys(idLists);
		UtilString util = new UtilString(idLists);
		List<String> ids = util.split(" ");
		for (int i = 0; i < ids.size(); i++) {
			String id = ((ids.get(i)).toString());
			if (id != null && id.trim().length() > 0) {
				UrlDaoFactory.createUrlRepository().delete(
						Integer.parseInt(id));
			}

		}
		return "1";
	}

	/**
	 * Returns one page of the grid for a group. Every URL row is built first; listToXML then keeps
	 * rows start to start+limit-1, while Results reports the full row total so the client can
	 * page.
	 */
	public String getUrlManagerListAjaxSheetXML(String groupUUID, int start,
			int limit) {

		Map xmlList = getUrlManagerListAjaxSheetXMLList(groupUUID,
				start, limit);

		return listToXML(xmlList, start, limit);

	}

	private String listToXML(Map xmlList, int start, int limit) {

		StringBuilder xml = new StringBuilder();

		xml.append(AjaxUtil.getXDataDocumentHead(new String("AWS URLData Service")));

		xml.append(new StringBuilder("<Results>").append(
				(xmlList == null ? 0 : xmlList.size()))
				.append("</Results>\n").toString());
		xml.append("<Items>\n");

		// end is clamped to the row count. For example, 25 rows with start 20 and limit 10 give
		// end 25 and output rows 20 to 24, while a start at or past the count outputs no Item.
		for (int i = start, end = ((start + limit) > xmlList
				.size() ? xmlList.size() : (start + limit)); (xmlList != null)
				& (i < end); i++) {

			// Rows are looked up by Integer key, matching the 0-based keys used when the rows were
			// stored.
			xml.append(xmlList.get(i).toString());

		}

		xml.append("</Items>\n");
		xml.append("</GridResponse>\n");
		return xml.toString();
	}

	/**
	 * Builds every URL row of the group as an XML Item string, held in a map keyed 0, 1, 2 in the
	 * iteration order of the DAO map.
	 */
	private Map getUrlManagerListAjaxSheetXMLList(String groupUUID,
			int start, int limit) {

		Map xmlList = new HashMap();
		StringBuilder xml = new StringBuilder();

		xml.append(AjaxUtil.getXDataDocumentHead(new String("AWS URLData Service")));

		Map models = UrlDaoFactory.createUrlRepository()
				.getInstanceByGroupUUID(groupUUID);

		if (models != null && models.size() > 0) {
			xml.append("<Items>\n");
			Iterator iterator = models.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator
						.next();
				UrlRepositoryModel model = (UrlRepositoryModel) entry
						.getValue();
				if (model == null) {
					continue;
				}
				StringBuilder statusBuffer = new StringBuilder();
				// Status 0 shows a green ball whose click requests status 1, and any other status
				// shows a red ball requesting 0, so the icon toggles the stored status.
				if (model._status == 0) {
					statusBuffer
							.append("<img border=0 src='../apps/_bpm.platform/img/model/green.ball.gif' style='cursor:pointer' onclick=execUpdateStatus('")
							.append(model._uuid)
							.append("','")
							.append(1)
							.append("');return false; title='点击暂停'>");
				} else {
					statusBuffer
							.append("<img border=0 src='../apps/_bpm.platform/img/iae/red.ball.gif' style='cursor:pointer' onclick=execUpdateStatus('")
							.append(model._uuid)
							.append("','")
							.append(0)
							.append("');return false; title='点击启用'>");
				}
				StringBuilder displayBuffer = new StringBuilder();
				displayBuffer
						.append("<img border=0 src='../apps/_bpm.platform/img/iae/zoomInBtn.gif' style='cursor:pointer' onclick=\"display('")
						.append(model._status)
						.append("','")
						.append(escapeHtml(escapeJs(getUrl(model))))
						.append("','")
						.append(escapeHtml(escapeJs(model._urlname)))
						.append("');return false;\" title='点击预览'>");
				StringBuilder refersBuffer = new StringBuilder();
				refersBuffer
						.append("<img border=0 src='../apps/_bpm.platform/img/iae/green_yes.gif' style='cursor:pointer' onclick=refers('")
						.append(model._uuid)
						.append("');return false; title='点击查看引用'>");
				StringBuilder itemXml = new StringBuilder();
				itemXml.append("<Item>\n");
				itemXml.append("<ID>");
				itemXml.append(model._id);
				itemXml.append("</ID>\n");
				itemXml.append("<ItemAttributes>\n");
				// Cell HTML is placed in CDATA sections so its tags pass through the XML unparsed;
				// the name and URL values inside are HTML-escaped.
				itemXml.append(new StringBuilder("<name><![CDATA[<span onclick='modifyHandle();return false;' ")
						.append("style='cursor:pointer' title='").append("点击修改'><img src='../apps/_bpm.platform/img/iae/url.gif' border=0>").append("<font ")
						.append("color='#5370A6' style='font-weight:bold'>")
						.append(escapeHtml(model._urlname)).append("</font></span>]]></name>\n")
						.toString());
				itemXml.append(new StringBuilder("<url><![CDATA[").append(escapeHtml(model._url))
						.append("]]></url>\n").toString());
				itemXml.append("<status><![CDATA[")
						.append(statusBuffer.toString()).append("]]></status>\n");
				itemXml.append("<display><![CDATA[")
						.append(displayBuffer.toString())
						.append("]]></display>\n");
				itemXml.append("<refers><![CDATA[")
						.append(refersBuffer.toString())
						.append("]]></refers>\n");
				itemXml.append("<uuid><![CDATA[").append(model._uuid)
						.append("]]></uuid>\n");

				itemXml.append("</ItemAttributes>\n");
				itemXml.append("</Item>\n");

				// Using the current size as the key numbers rows 0, 1, 2 in order, which are the
				// keys listToXML reads back.
				xmlList.put(xmlList.size(), itemXml.toString());

				xml.append("</Items>\n");
			}
		}
		xml.append("</GridResponse>\n");

		return xmlList;
	}

	/**
	 * Expands macros in the stored URL through FormEngine for the current user. It then appends
	 * the engine marker parameter with '?' or '&', depending on whether a query string already
	 * exists, followed by the session id and fixed placeholder values for pid, tid and status. For
	 * example, 'a.jsp' gets '?BPMEngine=...', while 'a.jsp?x=1' gets '&BPMEngine=...'.
	 */
	public String getUrl(UrlRepositoryModel model) {
		FormEngine runtime = new FormEngine(_user);
		String bindUrl = model._url;

		StringBuilder urlBuffer = new StringBuilder();
		bindUrl = runtime.convertMacrosValue(bindUrl);

		urlBuffer.append(bindUrl);
		if (bindUrl.indexOf("?") == -1) {
			urlBuffer.append("?BPMEngine=AWS");
		} else {
			urlBuffer.append("&BPMEngine=AWS");
		}
		urlBuffer.append("&").append("sid=").append(_user.getSessionId());
		urlBuffer.append("&").append("pid=").append("运行时刻数据");
		urlBuffer.append("&").append("tid=").append("运行时刻数据");
		urlBuffer.append("&").append("status=").append("运行时刻数据");

		return urlBuffer.toString();
	}

	// 导出功能尚未实现，仅返回提示文字
	public String getDownloadXMLDialog(String uuidLists) {
		return "导入导出重新实现";
	}

	@SuppressWarnings("unused")
	private void exportSubUrl(StringBuilder listHtml, String storeDir,
			UrlRepositoryGroupModel model) {
	}

	// 导入功能尚未实现，仅返回提示文字
	public String installUploadXML(String groupUUID) {
		return "导入导出重新实现";
	}

	/**
	 * Replaces the five HTML-significant characters with entities, and null passes through as
	 * null. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
