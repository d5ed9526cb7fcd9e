/*
 * Renders one cell of a process flow-tracking view as an HTML fragment, built from node data that
 * callers fill in through the setters. A caller sets the position and flags and then calls
 * toString. toString picks left, center or right rendering, or the sub-process variants when isSub
 * is set. The layout flags (the vline, hline and convergence booleans) only add connector divs and
 * arrow images. User names come from the SDK organization API on every render. Labels come from
 * I18nRes in the language of the stored UserContext, so the context must be set before center or
 * sub-process rendering.
 */
package com.evvalio.bpms.client.process.track.main.model;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.process.track.main.TrackStyleDefaultHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;

/**
 * 流转轨迹节点一个TD的model
 */
public class DetailTrackNodeModel {
	
	// 任务实例ID
	private String taskInstId="";
	
	// 父任务实例ID
	private String parentTaskInstId="";
	
	// 图片路径
	private String urlPhoto = "";

	// 名称
	private String nodeName = "";

	/**
	 * Feeds both the userid attribute, through getPartTimeInfo, and the displayed name, through
	 * getUserName.
	 */
	private String userId = "";

	/**
	 * Whether this is empty decides if getPartTimeInfo emits the bare user ID or the pipe-joined
	 * form.
	 */
	private String roleId = "";

	private String deptId = "";

	private String companyId = "";

	// 时间
	private String time = "";

	/**
	 * Shown as the right cell's title only when time is null. Because time starts as "", this
	 * needs an explicit setTime(null).
	 */
	private String topMsg;
	
	// 是否为Null的节点
	private boolean isNull;
	// 任务状态
	private int taskState = -1;
	// 任务控制状态
	private String controlState = "";
	// 边框样式
	private String borderStyle = "";
	/**
	 * Connector flags read by getCenterNode; isrightHline is also read by getCenterNodeForSub. The
	 * right-side flags also put a down or right arrow image into the node title.
	 */
	private boolean isleftVline = false;
	private boolean isrightVline = false;
	private boolean isrightHline = false;
	
	/**
	 * HLine adds a conhline div plus a right arrow, and VLine adds a convline div. Last only adds
	 * the conLast class to the hline div, and only when isrightHline is also set.
	 */
	private boolean convergenceHLine = false;
	private boolean convergenceVLine = false;
	private boolean convergenceLast = false;
	
	
	/**
	 * When false, getCenterNode skips the whole node box and emits only the connector divs.
	 */
	private boolean isNode =  true;

	/**
	 * Read only when isleftVline is set; it adds a timeNode dot inside the left vertical line.
	 */
	private boolean isLeftTimeNode = true;

	// 流程标题
	private String processTitle = "";
	// 流程名称
	private String processName = "";

	// 位置 left center right
	private String position = "";
	
	/**
	 * Makes toString use getCenterNodeForSub and getRightNodeForSub instead of the plain center
	 * and right renderers.
	 */
	private boolean isSub = false;

	// 用户上下文
	private UserContext context = null;
	
	// 点击事件
	private String click = "";
	
	/**
	 * In the center cells this replaces the profile span with plain text, and the plain center
	 * cell also shows msg instead of the state text.
	 */
	private boolean onlyMsg = false;
	
	private String msg = null;

	/**
	 * getCenterNode reads "delegateUser" from this map and casts it to String, so that key must
	 * hold a String or be absent, and the map must not be replaced by null.
	 */
	private Map<String, Object> extendParam = new HashMap<String, Object>();

	/**
	 * A position left as "" is later taken from the argument of toString.
	 */
	public DetailTrackNodeModel(UserContext me) {
		super();
		this.context = me;
	}

	public DetailTrackNodeModel(UserContext me, String position) {
		super();
		this.context = me;
		this.position = position;
	}

	public DetailTrackNodeModel(UserContext me, String position, boolean isSub) {
		super();
		this.context = me;
		this.position = position;
		this.isSub = isSub;
	}

	public int getTaskState() {
		return taskState;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}

	public String getUrlPhoto() {
		return urlPhoto;
	}

	public void setUrlPhoto(String urlPhoto) {
		this.urlPhoto = urlPhoto;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Makes two organization lookups. If getUserNames finds nothing, the raw ID is shown;
	 * otherwise the localized name of the user object is returned.
	 */
	private String getUserName() {
		String username = SDK.getORGAPI().getUserNames(userId);
		if (UtilString.isEmpty(username)) {
			// 查不到用户名时直接显示用户ID
			return userId;
		} else {
			return SDK.getORGAPI().getUser(userId).getUserNameI18N();
		}
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public String getControlState() {
		return controlState;
	}

	public void setControlState(String controlState) {
		this.controlState = controlState;
	}

	public String getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(String borderStyle) {
		this.borderStyle = borderStyle;
	}

	public boolean isIsleftVline() {
		return isleftVline;
	}

	public void setIsleftVline(boolean isleftVline) {
		this.isleftVline = isleftVline;
	}

	public boolean isIsrightVline() {
		return isrightVline;
	}

	public void setIsrightVline(boolean isrightVline) {
		this.isrightVline = isrightVline;
	}

	public boolean isIsrightHline() {
		return isrightHline;
	}

	public void setIsrightHline(boolean isrightHline) {
		this.isrightHline = isrightHline;
	}

	public String getProcessTitle() {
		return processTitle;
	}

	public void setProcessTitle(String processTitle) {
		this.processTitle = processTitle;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean isSub() {
		return isSub;
	}

	public void setSub(boolean isSub) {
		this.isSub = isSub;
	}

	public UserContext getContext() {
		return context;
	}

	public void setContext(UserContext context) {
		this.context = context;
	}

	public String getTaskInstId() {
		return taskInstId;
	}

	public void setTaskInstId(String taskInstId) {
		this.taskInstId = taskInstId;
	}

	public String getParentTaskInstId() {
		return parentTaskInstId;
	}

	public void setParentTaskInstId(String parentTaskInstId) {
		this.parentTaskInstId = parentTaskInstId;
	}

	public boolean isConvergenceHLine() {
		return convergenceHLine;
	}

	public void setConvergenceHLine(boolean convergenceHLine) {
		this.convergenceHLine = convergenceHLine;
	}

	public boolean isConvergenceVLine() {
		return convergenceVLine;
	}

	public void setConvergenceVLine(boolean convergenceVLine) {
		this.convergenceVLine = convergenceVLine;
	}

	public boolean isConvergenceLast() {
		return convergenceLast;
	}

	public void setConvergenceLast(boolean convergenceLast) {
		this.convergenceLast = convergenceLast;
	}

	public boolean isNode() {
		return isNode;
	}

	public void setNode(boolean isNode) {
		this.isNode = isNode;
	}

	public boolean isLeftTimeNode() {
		return isLeftTimeNode;
	}

	public void setLeftTimeNode(boolean isLeftTimeNode) {
		this.isLeftTimeNode = isLeftTimeNode;
	}

	public Map<String, Object> getExtendParam() {
		return extendParam;
	}

	public void setExtendParam(Map<String, Object> extendParam) {
		this.extendParam = extendParam;
	}

	public boolean isOnlyMsg() {
		return onlyMsg;
	}

	public void setOnlyMsg(boolean onlyMsg) {
		this.onlyMsg = onlyMsg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTopMsg() {
		return topMsg;
	}

	public void setTopMsg(String topMsg) {
		this.topMsg = topMsg;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	/**
	 * A null task instance leaves the previous role, department and company IDs unchanged.
	 */
	public void setPartTimeInfo(TaskInstance taskInstance) {
		if (taskInstance != null) {
			this.roleId = taskInstance.getTargetRoleId();
			this.deptId = taskInstance.getTargetDepartmentId();
			this.companyId = taskInstance.getTargetCompanyId();
		}
	}

	/**
	 * For example, userId "u1", companyId "c", deptId "d" and roleId "r" give "u1|c|d|r"; an empty
	 * roleId gives just "u1".
	 */
	private String getPartTimeInfo() {
		if (UtilString.isEmpty(roleId)) {
			return getUserId();
		} else {
			return new StringBuilder().append(getUserId()).append("|").append(companyId).append("|").append(deptId).append("|").append(roleId).toString();
		}
	}

	/**
	 * The time is always rendered as the title. The photo, profile span and escaped node name
	 * appear only if at least one of nodeName, userId or urlPhoto is non-empty.
	 */
	public StringBuilder getLeftNode() {
		StringBuilder sb = new StringBuilder();
		if (isNull) {
			sb.append(getNullNode("left"));
			return sb;
		}
		sb.append("<div class=\"nodeArea\">");
		sb.append("<div class=\"nodeDiv\">");
		sb.append("<div class=\"nodeTitle\">").append(time).append("</div>");

		if (!UtilString.isEmpty(nodeName) || !UtilString.isEmpty(userId) || !UtilString.isEmpty(urlPhoto)) {
			sb.append("<div class=\"userDiv\">");
			sb.append("<div class=\"userPhoto\">");
			sb.append("<img src=\"").append(urlPhoto).append("\"/>");
			sb.append("</div>");
			sb.append("<div class=\"userText\">");
			sb.append("<span><span userid=\"").append(getPartTimeInfo()).append("\" class=\"awsui-user-profile owner\">").append(getUserName()).append("</span></span>");
			sb.append("<span class=\"two\">").append(escapeHtml(nodeName)).append("</span>");
			sb.append("</div>");
			sb.append("</div>");
		}

		sb.append("</div>");
		sb.append("</div>");

		return sb;
	}

	/**
	 * Any value other than "left" or "center" gets the right-cell class, matching the default
	 * branch of toString.
	 */
	public static String getNullNode(String pos) {
		switch (pos) {
			case "left":
				return "<div class=\"nodeArea\"></div>";
			case "center":
				return "<div class=\"nodeArea midTD\"></div>";
			default:
				return "<div class=\"nodeArea rightTD\"></div>";
		}
	}

	/**
	 * Builds the main track cell: an optional left line, the clickable node box with photo, name
	 * and state text, then trailing connector divs. multrun marks the downward line as running.
	 */
	public StringBuilder getCenterNode() {
		StringBuilder sb = new StringBuilder();
		if (isNull) {
			sb.append(getNullNode("center"));
			return sb;
		}
		sb.append("<div  class=\"nodeArea midTD ").append(borderStyle).append("\">");
		if (isleftVline) {
			sb.append("<div class=\"vline\">");
			if (isLeftTimeNode) {
				sb.append("<div class=\"timeNode\"></div>");
			}
			sb.append("</div>");
		}
		String multrun = "";
		if (isNode) {
			String onclick = "";
			// click must not be null, since equals is called on it; an empty string means no
			// pointer style and no handler.
			if (!click.equals("")) {
				onclick = new StringBuilder().append("style=\"cursor: pointer;\" onclick=\"").append(click).append(";\"").toString();
			}
			// Default state text comes from the helper, using the control state and the optional
			// delegate user.
			String stateStr = TrackStyleDefaultHelper.getInstance().getTaskControlState(controlState, (String) extendParam.get("delegateUser"), getContext());
			// Task state 4 replaces the helper text with a localized waiting label and icon, and
			// marks the line as running.
			if (taskState == 4) {
				stateStr = new StringBuilder().append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "正在等待")).append("...").append("<img src='../commons/img/worklist/flowTracing/waiting.png' align='absmiddle'/>").toString();
				multrun = "run";
			}

			// Control states "0", "1" and "active" also mark the line as running, whatever the
			// task state.
			if ("0".equals(controlState)) {
				multrun = "run";
			} else if ("1".equals(controlState)) {
				multrun = "run";
			} else if ("active".equals(controlState)) {
				multrun = "run";
			}

			sb.append("<div class=\"nodeDiv\" ").append(onclick).append(">");
			sb.append("<div class=\"nodeTitle\">").append(time).append("<span class=\"point\">");
			if (isrightVline) {
				sb.append("<img src=\"../commons/img/worklist/flowTracing/down.png\"/>");
			}
			if (isrightHline || convergenceHLine) {
				sb.append("<img src=\"../commons/img/worklist/flowTracing/right.png\"/>");
			}
			sb.append("</span></div>");
			sb.append("<div class=\"userDiv\">");
			sb.append("<div class=\"userPhoto\">");
			sb.append("<img src=\"").append(urlPhoto).append("\"/>");
			// Only the exact border style "mult" adds the multi-user overlay icon on the photo;
			// any other value only becomes an extra CSS class on the outer div.
			if ("mult".equals(borderStyle)) {
				sb.append("<div class=\"multiusercoord\"><img src=\"../commons/img/worklist/flowTracing/multiusercoord.png\"/></div>");
			}
			sb.append("</div>");
			sb.append("<div class=\"userText\">");

			sb.append("<span class=\"mid\">");
			if (isOnlyMsg()) {
				sb.append(getUserId());
			} else {
				sb.append("<span userid=\"").append(getPartTimeInfo()).append("\" class=\"awsui-user-profile owner\">").append(getUserName()).append("</span>");
			}
			sb.append("</span>");
			// In onlyMsg mode this shows msg even when it is null; otherwise it shows the computed
			// state text.
			sb.append("<span class=\"two\">").append((isOnlyMsg() ? getMsg() : stateStr)).append("</span>");
			sb.append("</div>");
			sb.append("</div>");
			sb.append("</div>");
		}
		if (convergenceHLine) {
			sb.append("<div class=\"conhline\"> </div>");
		}
		if (convergenceVLine) {
			sb.append("<div class=\"convline\"> </div>");
		}
		// convergenceLast changes only this div, so it has no effect when isrightHline is false.
		if (isrightHline) {
			sb.append("<div class=\"hline");
			if (convergenceLast) {
				sb.append(" conLast");
			}
			sb.append("\"><div class=\"timeNode\"></div> </div>");
		}
		// The running class from multrun reaches the page only through this vertical line.
		if (isrightVline) {
			sb.append("<div class=\"cqvline ").append(multrun).append("\"></div>");
		}
		sb.append("</div>");
		return sb;
	}

	/**
	 * Sub-process variant of the center cell. It always draws a left line with a time dot, and
	 * shows the escaped process title and process name with localized labels instead of photo and
	 * task state.
	 */
	public StringBuilder getCenterNodeForSub() {
		StringBuilder sb = new StringBuilder();
		if (isNull) {
			sb.append(getNullNode("center"));
			return sb;
		}

		String onclick = "";
		if (!click.equals("")) {
			onclick = new StringBuilder().append("style=\"cursor: pointer;\" onclick=\"").append(click).append(";\"").toString();
		}
		// Here the state comes from getProcessState rather than getTaskControlState, and it is
		// placed in a separate bottom div.
		String stateStr = TrackStyleDefaultHelper.getInstance().getProcessState(controlState, getContext());
		sb.append("<div  class=\"nodeArea midTD sub\">");

		sb.append("<div class=\"vline\"><div class=\"timeNode\"></div> </div>");
		sb.append("<div class=\"nodeDiv\" ").append(onclick).append(">");
		sb.append("<div class=\"nodeTitle\" title=\"").append(escapeHtml(processTitle)).append("\">").append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "流程标题")).append("：").append(escapeHtml(processTitle)).append("</div>");
		sb.append("<div class=\"userDiv\">");
		sb.append("<div class=\"userText\" style=\"left: 0px;width: 213px;\">");

		sb.append("<span class=\"mid\" >").append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "来自")).append("：");
		// Unlike getCenterNode, onlyMsg here still shows the looked-up user name rather than the
		// raw ID.
		if (isOnlyMsg()) {
			sb.append(getUserName());
		} else {
			sb.append("<span userid=\"").append(getPartTimeInfo()).append("\" class=\"awsui-user-profile owner\">").append(getUserName()).append("</span>");
		}
		sb.append("</span>");
		sb.append("<span class=\"two\" title=\"").append(escapeHtml(processName)).append("\">").append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "流程名")).append("：").append(escapeHtml(processName)).append("</span>");
		sb.append("</div>");
		sb.append("</div>");
		sb.append("</div>");

		sb.append("<div class=\"bottomDiv\">").append(stateStr).append("</div>");

		if (isrightHline) {
			sb.append("<div class=\"hline\"><div class=\"timeNode\"></div> </div>");
		}
		sb.append("</div>");
		return sb;
	}

	/**
	 * The title is the time if non-null, otherwise the escaped topMsg, otherwise no title at all.
	 */
	public StringBuilder getRightNode() {
		StringBuilder sb = new StringBuilder();
		if (isNull) {
			sb.append(getNullNode("right"));
			return sb;
		}
		
		sb.append(" <div class=\"nodeArea rightTD\">");
		sb.append(" <div class=\"nodeDiv\">");
		if (time != null) {
			sb.append(" <div class=\"nodeTitle\">").append(time).append("</div>");
		} else if (topMsg != null) {
			sb.append(" <div class=\"nodeTitle titleEllipsis\" title=\"").append(escapeHtml(topMsg)).append("\">").append(escapeHtml(topMsg)).append("</div>");
		}
		sb.append(" <div class=\"userDiv\">");
		sb.append(" <div class=\"userPhoto\">");
		String nodeText = escapeHtml(nodeName);
		// Without a photo, the node name is wrapped in a span positioned into the photo area. With
		// a photo, the name stays plain.
		if (UtilString.isEmpty(urlPhoto)) {
			nodeText = buildNoPhotoText(nodeText);
		} else {
			sb.append(" <img src=\"").append(urlPhoto).append("\"/>");
		}
		sb.append(" </div>");
		sb.append(" <div class=\"userText\">");
		sb.append(" <span><span userid=\"").append(getPartTimeInfo()).append("\" class=\"awsui-user-profile owner\">").append(getUserName()).append("</span></span>");
		sb.append(" <span class=\"two\">").append(nodeText).append("</span>");
		sb.append(" </div>");
		sb.append(" </div>");
		sb.append(" </div>");
		sb.append(" </div>");
		return sb;
	}

	/**
	 * Only a localized completion-time label and the time, with no user or photo. The isNull check
	 * still applies first.
	 */
	public StringBuilder getRightNodeForSub() {
		StringBuilder sb = new StringBuilder();
		if (isNull) {
			sb.append(getNullNode("right"));
			return sb;
		}

		sb.append(" <div class=\"nodeArea rightTD rsub\">");
		sb.append(" <div class=\"nodeDiv\">");

		sb.append(" <div class=\"nodeTitle\">").append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "完成时间")).append("</div>");
		sb.append(" <div class=\"nodeTitle\">").append(time).append("</div>");

		sb.append(" </div>");
		sb.append(" </div>");
		return sb;
	}

	/**
	 * Dispatches on position and isSub. An unknown position falls back to the left renderer.
	 */
	public String toString(String pos) {
		StringBuilder sb = null;
		// The fallback is stored in the field, so later calls with a different pos keep the first
		// one.
		if ("".equals(position)) {
			position = pos;
		}

		switch (position) {
			case "left":
				sb = getLeftNode();
				break;
			case "center":
				if (!isSub) {
					sb = getCenterNode();
				} else {
					sb = getCenterNodeForSub();
				}
				break;
			case "right":
				if (!isSub) {
					sb = getRightNode();
				} else {
					sb = getRightNodeForSub();
				}
				break;
			default:
				sb = getLeftNode();
				break;
		}
		return sb.toString();
	}

	/**
	 * Expects text that has already been escaped by the caller, since it is inserted as is.
	 */
	private String buildNoPhotoText(String nodeName) {
		return new StringBuilder().append("<span style=").append("\" position: absolute; left: -46px; top: 3px; \"").append(">").append(nodeName).append("<span></span>").toString();
	}

	/**
	 * Replaces the five HTML-significant characters, so "a<b" becomes "a&lt;b". Null input gives
	 * null output.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				case '\'':
					out.append("&#39;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}
}
