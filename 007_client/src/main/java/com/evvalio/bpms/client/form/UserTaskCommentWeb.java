/*
 * Builds the HTML for the approval-comment area of a user task form, and relays calls to the
 * comments-library app. getCommentHtml, reached through getAuditWindow, returns one of three
 * things: toolbar markup built in place, a template-merged block for the form or batch view, or
 * hidden inputs from getEmptyCommentHtml. getMobileAuditWindow does the same job for mobile pages,
 * and getToolbarCommentHtml merges a toolbar template. Both main renderers first run
 * checkBackComment, which can replace the configured opinion list with one action taken from the
 * jump-back task's latest comment. The draft comment is a TaskCommentTempModel whose id keys the
 * comment-file lookup; when none exists, a fresh id is made and isCommentCreate is emitted as
 * true. The remaining methods send keyword queries and removals to the comments add-on over ASLP
 * and warn or throw when it is inactive or fails.
 */
package com.evvalio.bpms.client.form;

import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.process.exec.UserTaskHistoryOpinionWeb;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields and builds its collaborators (FormFileDao, UserTaskHistoryOpinionWeb) fresh
 * inside each call, so calls share no state through an instance.
 */
public class UserTaskCommentWeb {

	public String getAuditWindow(UserContext me, TaskInstance taskInst, TaskCommentTempModel taskCommentTempModel,
			String activityDefId, boolean isHiddenMenu, int positionOption, int num, boolean isInitTaskOpen) {
		// Passes every argument through unchanged, so both entry points render identical output.
		return getCommentHtml(me, taskInst, taskCommentTempModel, activityDefId, isHiddenMenu, positionOption, num,
				isInitTaskOpen);

	}

	/**
	 * Returns only hidden inputs unless the current user is the task target or a delegate and the
	 * task allows supplying comments. With positionOption 2 it builds toolbar markup into sb. Any
	 * other value returns an empty string for the mobile device type, or else a merged template.
	 * num -1 picks the in-form template; any other num picks the batch template and suffixes radio
	 * names and ids so several tasks can share one page.
	 */
	public String getCommentHtml(UserContext me, TaskInstance taskInst, TaskCommentTempModel taskCommentTempModel,
			String activityDefId, boolean isHiddenMenu, int positionOption, int num, boolean isInitTaskOpen) {
		String parentTaskInstId = taskInst.getParentTaskInstId();
		// Localised placeholder shown in every textarea this method builds.
		String commentOptionMsgPlaceholder = I18nRes.findValue("_bpm.portal", "意见留言");
		taskInst.getScopeId();
		String processDefId = taskInst.getProcessDefId();
		String taskInstId = taskInst.getId();
		// The process definition supplies the app id used to translate each action label below.
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processDefId);
		UserTaskModel usertask = UserTaskDefUtil.getModel(processDefId, activityDefId);
		// Feeds the rule that can leave one toolbar button out of the button group.
		boolean isDraftRemove = usertask.getProcessDefinition().isDraftRemove();
		boolean isCreate = false;
		// With no draft, a new model gets a fresh UUID. Nothing here stores it; its id is only
		// written into the page, and isCreate tells the client the record is new.
		if (taskCommentTempModel == null) {
			isCreate = true;
			taskCommentTempModel = new TaskCommentTempModel();
			taskCommentTempModel.setId(UUIDGener.getUUID());
		}

		// Only the task's target user or a delegate gets the interactive zone; everyone else gets
		// the hidden-input fallback at the end.
		boolean isOwner = me.getUID().equals(taskInst.getTarget());
		boolean isDelegateTask = FormEngineHelper.getInstance().isDelegateTask(me, taskInst);
		if (isOwner || isDelegateTask) {			
			// The comments-library button appears only when the add-on app is active and this user
			// task also enables it.
			boolean isCommentsLibAval = SDK.getAppAPI().isActive("com.evvalio.apps.addons.comments");
			if (isCommentsLibAval) {
				if (!usertask.isCommentsLib()) {
					isCommentsLibAval = false;
				}
			}
			// The copy means the clear and addAll inside checkBackComment act on this local list,
			// not on the list returned by getOpinionList.
			List<CommentModel> opinionList = new ArrayList<>(
					UserTaskDefUtil.getOpinionList(processDefId, usertask.getId()));
			boolean isShowCommentMenu = true;
			// Must run before any markup is built, because it may shrink the list to a single
			// default action.
			checkBackComment(taskInst, opinionList);
	
			// Opinion options 1, 5 and 6 wrap the comment text in a required span. required2
			// closes the span only when required1 is non-empty, which keeps the tags balanced.
			String required1 = usertask.getOpinionOption() == 1 || usertask.getOpinionOption() == 5
					|| usertask.getOpinionOption() == 6 ? "<span class='required'>" : "";
			String required2 = required1.length() > 0 ? "</span>" : "";
	
			// Only option 5 also marks the file attachment as required.
			String requiredFile1 = usertask.getOpinionOption() == 5 ? "<span class='required'>" : "";
			String requiredFile2 = requiredFile1.length() > 0 ? "</span>" : "";
	
			String opinionDisplay = "";
			String opinionFileDisplay = "";
			// Option 2 hides both the text and the file controls, and options 0 and 1 hide only
			// the file part. Every other value shows both. For example, option 1 leaves
			// opinionDisplay empty and sets opinionFileDisplay to "none".
			if (usertask.getOpinionOption() == 2) {
				opinionDisplay = "none";
				opinionFileDisplay = "none";
			}
	
			// 是否隐藏意见文件的展示
			if (usertask.getOpinionOption() == 1 || usertask.getOpinionOption() == 0) {
				opinionFileDisplay = "none";
			}
	
			StringBuilder sb = new StringBuilder();
			FormEngineHelper.getInstance().getFormRuntimeParamVal("toolbarPosition");
			if (usertask.isSupplyComment()) {				
				if (positionOption == 2) {
					if (isShowCommentMenu) {
						// 工具条
						sb.append("<span id='EvvalioFormToolbarCommentZone' class='align-right'>");
						// An empty opinionDisplay becomes inline-block; otherwise the wrapper gets
						// "none" and the comment button is hidden.
						sb.append("<span style='display: " + (opinionDisplay.equals("") ? "inline-block" : opinionDisplay)
								+ ";cursor: pointer;'>");
						sb.append(
								"<span class='button' style='display: inline-block;line-height: 18px;margin-right: 0px; margin-left: 10px;' onclick='showCommentMsgZone(this);return false;' title='"
										+ I18nRes.findValue("_bpm.portal", commentOptionMsgPlaceholder) + "'>");
						sb.append(required1);
						sb.append("<img src='../apps/_bpm.portal/img/worklist/comment_blue.png'>");
						sb.append(required2);
						sb.append("</span>");
						sb.append("<div id='popbox1' class='awsui-popbox'>");
						sb.append("<div style='margin:20px'>");
						sb.append(required1);
						// The popup textarea cmt_msg is prefilled with the encoded draft text and
						// sits inside the popbox opened by showCommentMsgZone.
						sb.append("<textarea name='cmt_msg' id='cmt_msg' placeholder='"
								+ I18nRes.findValue("_bpm.portal", commentOptionMsgPlaceholder) + "'"
								+ " style='width:450px;height:200px;border: solid 1px #cccccc !important;' class='txt awsui-textarea'>"
								+ Html.encodeForHTMLAttribute(taskCommentTempModel.getMsg()) + "</textarea>");
						sb.append(required2);
						// The character counter starts at 0 in the markup even when a draft text
						// is prefilled.
						sb.append("<p style='margin: 0px 0px 10px 0px;display: inline-block;'>"
								+ I18nRes.findValue("_bpm.portal", "已输入")
								+ "<span id='msgCountsTips' style='color:#f19949'>0</span>"
								+ I18nRes.findValue("_bpm.portal", "个字符") + "</p>");
						sb.append("</div>");
						// The library picker button is added only when isCommentsLibAval survived
						// both checks above.
						if (isCommentsLibAval) {
							sb.append("<div style='float: left;margin-top: -25px;margin-left: 20px;'>");
							sb.append("<button type='button' class='button blue' id='commentsLibBtnTB'>"
									+ I18nRes.findValue("_bpm.portal", "选择意见") + "</button>");
							sb.append("</div>");
						}
						sb.append("<div style='float:right;margin-top: -25px'>");
						sb.append("<button id='cmsg_cancle' class='button hide'>"
								+ I18nRes.findValue("_bpm.portal", "取消") + "</button>");
						sb.append("<button id='cmsg_ok' class='button blue'>"
								+ I18nRes.findValue("_bpm.portal", "确定") + "</button>");
						sb.append("</div>");
						sb.append("</div>");
						sb.append("</span>");
	
						// A second, hidden textarea named msg carries the same draft text outside
						// the popup.
						sb.append("<span style='display: none;'>");
						sb.append(required1);
						sb.append("<textarea name='msg' id='msg'>");
						sb.append(Html.encodeForHTMLAttribute(taskCommentTempModel.getMsg())).append("</textarea>");
						sb.append(required2);
						sb.append("</span>");
	
						// opinionFileDisplay is placed after an earlier display rule in the same
						// style, so "none" hides the attachment button for options 0, 1 and 2.
						sb.append("<span style='margin-left: -1px;display: inline-block;line-height: 30px;cursor: pointer; display: "
								+ opinionFileDisplay + ";'>");
						sb.append(
								"<span id='EvvalioFormToolbarCommentFilesBtn' name='EvvalioFormToolbarCommentFilesBtn' onclick='showCommentFilesZone(this);' class='button' style='line-height: 20px;padding: 2px 18px;margin: 0px;'>");
						sb.append(required1);
						sb.append("<img src='../apps/_bpm.portal/img/worklist/attatchment.png;'/>");
						sb.append(required2);
	
						sb.append("</span>");
						sb.append("</span>");
	
						// Picks the highlighted action. The draft's action name wins, then the
						// opinion marked default, then the first opinion; on repeated matches the
						// last one wins because the loop keeps overwriting. Example: for [A,
						// B(default), C] with draft action C, C is chosen; with no match, B; with
						// no default either, A.
						StringBuilder commentSelect = new StringBuilder();
						if (opinionList.size() > 0 && !isHiddenMenu) {
							String id = "";
							String defaultId = "";
							String firstId = "";
							for (int i = 0; i < opinionList.size(); i++) {
								CommentModel commentModel = opinionList.get(i);
								if (i == 0) {
									firstId = commentModel.getId();
								}
								if (commentModel.isDefault()) {
									defaultId = commentModel.getId();
								}
								if (taskCommentTempModel.getActionName().equals(commentModel.getActionName())) {
									id = commentModel.getId();
								}
							}
							if (UtilString.isEmpty(id)) {
								id = defaultId;
							}
							if (UtilString.isEmpty(id)) {
								id = firstId;
							}
							// A hidden select lists the same actions, each with the action name as
							// value and the chosen id marked selected.
							commentSelect.append("<span style='display:none;'>");
							StringBuilder option = new StringBuilder();
							boolean hasDefault = false;
							for (int i = 0; i < opinionList.size(); i++) {
								CommentModel commentModel = opinionList.get(i);
								option.append("<option value='" + commentModel.getActionName() + "'"
										+ (commentModel.getId().equals(id) ? " selected" : ""));
								option.append(" isValidateForm='" + commentModel.isValidateForm() + "'");
								option.append(">"
										+ commentModel.getActionNameI18N(processDefinition.getAppId(),
												usertask.getProcessDefinition().getVersionId(), usertask.getId())
										+ "</option>");
							}
							commentSelect
									.append("<select class='awsui-select' id='commentOption' name='commentOption'  style='display:none;'>");
							if (hasDefault) {
								commentSelect.append(option.toString());
							} else {
								commentSelect.append("<option value=''>"
										+ I18nRes.findValue("_bpm.portal", "请选择") + "...</option>");
								commentSelect.append(option.toString());
							}
							commentSelect.append("</select>");
							commentSelect.append("</span>");
	
							// Visible button group. Each button carries actionName, isValidateForm
							// and the COMMENTBTN class, and the chosen one gets "button blue". Ids
							// use the list index, so a skipped button leaves a gap in the
							// COMMENT_BTN_ numbering.
							commentSelect.append("<span class='button-group'>");
							for (int i = 0; i < opinionList.size(); i++) {
								CommentModel commentModel = opinionList.get(i);
								String actionName = commentModel.getActionName();
								String cls = "button";
								if (id.equals(commentModel.getId())) {
									cls = "button blue";
								}
								// A button is left out only when all three hold: the parent task
								// id equals this constant, the action name equals this literal,
								// and draft-remove is set on the process definition.
								if (!parentTaskInstId.equals("00000000-0000-0000-0000-000000000000")
										|| !actionName.equals("作废") || !isDraftRemove) {
									String actionNameI18N = commentModel.getActionNameI18N(processDefinition.getAppId(),
											usertask.getProcessDefinition().getVersionId(), usertask.getId());
									commentSelect.append("<button type='button'").append(" id='"
											+ ("COMMENT_BTN_" + i) + "'");
									commentSelect.append(
											" name='" + ("COMMENT_BTN_" + i) + "'");
									commentSelect.append(" actionName='").append(actionName)
											.append("'");
									commentSelect.append(" isValidateForm='" + commentModel.isValidateForm() + "'");
									commentSelect.append(" class='").append(cls).append(" COMMENTBTN'>")
											.append(actionNameI18N).append("</button>");
								}
							}
							commentSelect.append("</span>");
						}
						sb.append(commentSelect.toString());
						sb.append("</span>");
					}
				} else {
					// The property falls back to "normal". Only "wrap", compared
					// case-insensitively, adds a line break after each radio.
					String pcCommentStyle = SDK.getAppAPI().getProperty("_bpm.portal", "pcCommentStyle");
					if (UtilString.isEmpty(pcCommentStyle)) {
						pcCommentStyle = "normal";
					}
					// The mobile device type gets an empty string here; mobile markup comes from
					// getMobileAuditWindow.
					if (me.getDeviceType().equals("mobile")) {
						return "";
					} else {
						Map<String, Object> macroLibraries = new HashMap<String, Object>();
						StringBuilder commentList = new StringBuilder();
						// The suffix keeps batch rows apart. num 3 gives radio name commentOption3
						// and id <commentId>3, while num -1 leaves both unsuffixed.
						String numStr = "";
						if (num > -1) {
							numStr = num + "";
						}
						if (!(opinionList.size() == 0 || isHiddenMenu)) {// 判断是否显示意见列表
							for (int i = 0; i < opinionList.size(); i++) {
								CommentModel commentModel = opinionList.get(i);
								commentList.append(
										"<input type='radio' name='commentOption" + numStr + "' class='awsui-radio'");
								commentList.append(" id='").append(commentModel.getId()).append(numStr).append("'");
								commentList.append(" value='").append(commentModel.getActionName()).append("'");
								commentList.append(" isValidateForm='" + commentModel.isValidateForm() + "'");
								// A radio is checked when the draft has no task instance id and
								// the opinion is default, or when the draft's action name equals
								// this one. Several radios can carry checked, and in one radio
								// group the browser keeps the last.
								if ( (UtilString.isEmpty(taskCommentTempModel.getTaskInstId())
										&& commentModel.isDefault())
										|| taskCommentTempModel.getActionName().equals(commentModel.getActionName())) {
									commentList.append(" checked='checked'");
								}
								// When an opinion has a default message, it travels HTML-encoded
								// in a msg attribute on its radio.
								if (UtilString.isNotEmpty(commentModel.getDefaultMsg())) {
									commentList.append(" msg='"
											+ Html.encodeForHTMLAttribute(commentModel.getDefaultMsg()) + "'");
								}
								commentList.append(">");
								commentList.append("<label class='awsui-radio-label' for='").append(commentModel.getId())
										.append(numStr).append("'>"
												+ commentModel.getActionNameI18N(processDefinition.getAppId(),
														usertask.getProcessDefinition().getVersionId(), usertask.getId())
												+ "</label>\n");
								if (pcCommentStyle.equalsIgnoreCase("wrap")) {// 普通模式意见换行
									commentList.append("<br/>");
								}
							}
						}
						macroLibraries.put("commentId", taskCommentTempModel.getId());
						macroLibraries.put("isCommentCreate", isCreate);
						// commentDisplay "none" hides the list when the menu is hidden or there
						// are no opinions.
						macroLibraries.put("commentDisplay",
								(!isHiddenMenu && opinionList.size() != 0) ? "" : "none");
						macroLibraries.put("commentList", commentList.toString());
	
						// 意见和意见文件字段
						macroLibraries.put("opinionDisplay", opinionDisplay);
						macroLibraries.put("opinionFileDisplay", opinionFileDisplay);
						macroLibraries.put("opinionRequired1", required1);
						macroLibraries.put("opinionRequired2", required2);
						macroLibraries.put("opinionRequiredFile1", requiredFile1);
						macroLibraries.put("opinionRequiredFile2", requiredFile2);
	
						// The draft text is encoded once, then wrapped in a textarea styled by
						// isMobileDevice, which is a separate check from getDeviceType above.
						String msg = Html.encodeForHTMLAttribute(taskCommentTempModel.getMsg());
						boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(me);
						if (isMobile) {
							msg = "<textarea class='mui-input-clear' placeholder='"
									+ I18nRes.findValue("_bpm.portal", commentOptionMsgPlaceholder)
									+ "' id='msg' name='msg' style='height: 100px;width:100%;'>" + msg
									+ "</textarea>";
						} else {
							msg = "<textarea class='awsui-textarea' placeholder='"
									+ I18nRes.findValue("_bpm.portal", commentOptionMsgPlaceholder)
									+ "' id='msg' name='msg'>" + msg + "</textarea>";
						}
						macroLibraries.put("msg", msg);
	
						// On a first open of the task (isInitTaskOpen) the lookup is skipped and
						// an empty list is used. Otherwise the files stored under the draft id
						// with field name commentFiles are loaded. The same list feeds both the
						// hidden value and the file HTML.
						FormFileDao dao = new FormFileDao();
						List<FormFile> list = null;
						if (isInitTaskOpen) {
							list = new ArrayList<FormFile>();
						} else {
							list = dao.queryByBoFieldName(taskCommentTempModel.getId(), "commentFiles");
						}
						macroLibraries.put("commentFiles",
								new UserTaskHistoryOpinionWeb().getCommentFilesInputValue(me, list));
						macroLibraries.put("files",
								new UserTaskHistoryOpinionWeb().getCommentFilesHtml(me, list, num));
						// The configured upload size limit goes to the template as is, for
						// client-side checks.
						macroLibraries.put("fileSizeMax", AWSServerConf.getProperty("filesize.max"));
						macroLibraries.put("isMobile", isMobile);
	
						String comment = "";
						if (isCommentsLibAval) {
							macroLibraries.put("commentsBtn", "");
						} else {
							macroLibraries.put("commentsBtn", "");
						}
						// -1代表在表单内，否则在批量审批内
						if (num == -1) {
							macroLibraries.put("isCommentsLibAval", isCommentsLibAval);
							comment = HtmlPageTemplate.merge("_bpm.portal",
									"client.bpm.form.page.comment.in.form.htm", macroLibraries);
						} else {
							// The batch template also needs the process instance, task instance,
							// state and app id, because several tasks share one page.
							macroLibraries.put("processInstId", taskInst.getProcessInstId());
							macroLibraries.put("taskInstId", taskInstId);
							macroLibraries.put("taskState", taskInst.getState());
							macroLibraries.put("appId", ProcessDefCache.getInstance().get(processDefId).getAppId());
							comment = HtmlPageTemplate.merge("_bpm.portal",
									"client.bpm.form.page.comment.in.form.batch.htm", macroLibraries);
						}
						return comment;
					}
				}
			} else {
				// A task that does not allow supplying comments still emits the hidden ids, so the
				// posted form carries commentId and the file list.
				return getEmptyCommentHtml(me, taskInst, taskCommentTempModel, isInitTaskOpen, taskInstId, isCreate);
			}
			// Only positionOption 2 reaches here, returning the toolbar markup built above.
			return sb.toString();
		}else{
			return getEmptyCommentHtml(me, taskInst, taskCommentTempModel, isInitTaskOpen, taskInstId, isCreate);
		}
	}

	/**
	 * Emits six hidden inputs and no visible control: commentId, isCommentCreate, commentFiles,
	 * processInstId, taskInstId and taskState. It uses the same first-open rule for the file
	 * lookup as the visible renderers.
	 */
	private String getEmptyCommentHtml(UserContext me, TaskInstance taskInst,
			TaskCommentTempModel taskCommentTempModel, boolean isInitTaskOpen, String taskInstId, boolean isCreate) {
		StringBuilder sb = new StringBuilder();
		sb.append("<input type=\"hidden\" id=\"commentId\" name=\"commentId\" value=\"")
				.append(taskCommentTempModel.getId()).append("\" />\n");
		sb.append("<input type=\"hidden\" id=\"isCommentCreate\" name=\"isCommentCreate\" value=\"").append(isCreate)
				.append("\" />\n");
		FormFileDao dao = new FormFileDao();
		List<FormFile> list = null;
		if (isInitTaskOpen) {
			list = new ArrayList<FormFile>();
		} else {
			list = dao.queryByBoFieldName(taskCommentTempModel.getId(), "commentFiles");
		}
		sb.append("<input type=\"hidden\" id=\"commentFiles\" name=\"commentFiles\" value=\"")
				.append(new UserTaskHistoryOpinionWeb().getCommentFilesInputValue(me, list)).append("\" />\n");
		sb.append("<input type=\"hidden\" id=\"processInstId\" name=\"processInstId\" value=\"")
				.append(taskInst.getProcessInstId()).append("\" />\n");
		sb.append("<input type=\"hidden\" id=\"taskInstId\" name=\"taskInstId\" value=\"").append(taskInstId)
				.append("\" />\n");
		sb.append("<input type=\"hidden\" id=\"taskState\" name=\"taskState\" value=\"").append(taskInst.getState()).append("\" />\n");
		return sb.toString();
	}

	/**
	 * Loads the draft itself through getInstanceByTask(taskInstId) instead of taking it as a
	 * parameter. It then builds the mobile comment zone: textarea, radio table, optional
	 * common-comments block, optional file upload and the hidden ids.
	 */
	public String getMobileAuditWindow(UserContext me, TaskInstance taskInst, String processDefId, String activityDefId,
			String taskInstId, boolean isHiddenMenu, int positionOption, boolean isInitTaskOpen) {
		StringBuilder check = new StringBuilder();
		// If this portal property is the string "true", the radio table is hidden and flag stays
		// false, which also suppresses the common-comments block further down.
		String transactSingleTap = SDK.getAppAPI().getProperty("_bpm.portal", "transactSingleTap");
		String commentOptionMsgPlaceholder = I18nRes.findValue("_bpm.portal", "意见留言");
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processDefId);
		UserTaskModel usertask = UserTaskDefUtil.getModel(processDefId, activityDefId);
		boolean isDraftRemove = usertask.getProcessDefinition().isDraftRemove();
		List<CommentModel> opinionList = new ArrayList<>(
				UserTaskDefUtil.getOpinionList(processDefId, usertask.getId()));
		taskInst.getScopeId();
		checkBackComment(taskInst, opinionList);

		TaskCommentTempModel model = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		boolean isCreate = false;
		if (model == null) {
			isCreate = true;
			model = new TaskCommentTempModel();
			model.setId(UUIDGener.getUUID());
		}

		// The same options 1, 5 and 6 mark the text required, using the mobile-specific
		// requiredMobile class.
		String required1 = usertask.getOpinionOption() == 1 || usertask.getOpinionOption() == 5
				|| usertask.getOpinionOption() == 6 ? "<span class='requiredMobile'>" : "";
		String required2 = required1.length() > 0 ? "</span>" : "";

		if (usertask != null) {
			if (usertask.isSupplyComment()) {
				String msg = Html.encodeForHTMLAttribute(model.getMsg());
				check.append("<div class='form-grid-mobile-separator'></div>");
				check.append("<div style='width:100%;' id='EvvalioCommentZone'>");
				String msgDisplay = "";
				// Option 2 hides the textarea with an inline style, but the textarea stays in the
				// markup with its prefilled draft.
				if (usertask.getOpinionOption() == 2) {
					msgDisplay = "display:none;";
				}
				msg = required1 + "<textarea class='mui-input-clear' placeholder='"
						+ I18nRes.findValue("_bpm.portal", commentOptionMsgPlaceholder)
						+ "' id='msg' name='msg' style='height: 100px;width:100%;padding:12px;" + msgDisplay
						+ "'>" + msg + "</textarea>" + required2;
				check.append(msg);

				// Forcing this to false means only an empty opinion list can drop the radio table.
				isHiddenMenu = false;
				// flag records that the table is visible, and opRadioSize counts the radios
				// actually emitted; the common-comments block below needs both.
				boolean flag = false;
				int opRadioSize = 0;
				if (!(opinionList.size() == 0 || isHiddenMenu)) {// 判断是否显示意见列表
					String display = "";
					if ("true".equals(transactSingleTap)) {
						display = "display:none;";
					} else {
						display = "";
						flag = true;
					}
					check.append("<table id='auditMenuTable' class='required' style='width:100%;margin-left:10px;"
							+ display + "'>");
					check.append("<tr>");
					check.append("<td style='width:50%;'>");
					for (int i = 0; i < opinionList.size(); i++) {
						CommentModel commentModel = opinionList.get(i);
						// A radio is skipped only when the transactSingleTap property reads as
						// boolean true, the action equals this literal, and draft-remove is set.
						// This reads the property as a boolean, while the table visibility above
						// compares its string to "true".
						if (!(SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "transactSingleTap", false)
								&& commentModel.getActionName().equals("作废") && isDraftRemove)) {
							check.append("<div style='float: left !important;display: inline;'>");
							check.append("<div class='mui-input-row mui-radio mui-left'>");
							check.append("<input type='radio' name='commentOption' ");
							check.append(" id='").append(commentModel.getId()).append("'");
							check.append(" value='").append(commentModel.getActionName()).append("'");
							check.append(" isValidateForm='" + commentModel.isValidateForm() + "'");
							// Same checked rule as the desktop radios: a default opinion on a
							// draft with no task instance id, or a matching action name.
							if ((	UtilString.isEmpty(model.getTaskInstId()) && commentModel.isDefault())
									|| model.getActionName().equals(commentModel.getActionName())) {
								check.append(" checked='checked'");
							}
							check.append(">");
							check.append("<label>"
									+ commentModel.getActionNameI18N(processDefinition.getAppId(),
											usertask.getProcessDefinition().getVersionId(), usertask.getId())
									+ "</label>");
							check.append("</div>");
							check.append("</div>");
							opRadioSize++;
						}
					}

					check.append("</td>");
					check.append("</tr>");
					check.append("</table>");
				}
	
				// Library availability needs the add-on active and the user task, fetched again
				// through the repository API, to enable it.
				boolean isCommentsLibAval = SDK.getAppAPI().isActive("com.evvalio.apps.addons.comments");
				if (isCommentsLibAval) {
					UserTaskModel userTaskModel = SDK.getRepositoryAPI()
							.getUserTaskModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
					if (!userTaskModel.isCommentsLib()) {
						isCommentsLibAval = false;
					}
				}
				String opinionFileDisplay = "";
				if (usertask.getOpinionOption() == 2) {
					opinionFileDisplay = "none";
				}
				if (usertask.getOpinionOption() == 1 || usertask.getOpinionOption() == 0) {
					opinionFileDisplay = "none";
				}
				// Common-comments controls need a visible table, at least one radio, an opinion
				// option other than 2, and an available library.
				if (flag && opRadioSize > 0 && usertask.getOpinionOption() != 2) {// transactSingleTap属性为true不显示此项
					if (isCommentsLibAval) {
						check.append("<div class=\"form-grid-mobile-separator \"></div>");
						check.append("<div  id='setCommentsBtn'" + "style='height:35px;line-height:35px;padding-left:12px;color:#666;'>");
						check.append("<div class='mui-input-row mui-checkbox mui-left' style='position:relative;top:-2px;'>");
						check.append("<input id=\"setCommen\" type=\"checkbox\" style='top:6px;'>"
								+ "<label class=\"awsui-checkbox-label\" for=\"setComment\">设为常用</label>");
						check.append("</div></div>");
						check.append("<div class=\"form-grid-mobile-separator \"></div>");
						check.append("<div  id='commentsDatasBtn' class='mobileComment' style='height:35px;line-height:35px;padding-left:12px;color:#666;'>常用意见"
								+ "<span style='float:right;margin-right:20px;' class='awsui-iconfont'>&#xe717;</span>" + "</div>");
						check.append("<div class=\"form-grid-mobile-separator mobileComment\"></div>");
					}
				}
				// 意见文件
				FormFileDao dao = new FormFileDao();
				List<FormFile> list = null;
				if (isInitTaskOpen) {
					list = new ArrayList<FormFile>();
				} else {
					list = dao.queryByBoFieldName(model.getId(), "commentFiles");
				}
				String requiredFile1 = usertask.getOpinionOption() == 5 ? "<span class='requiredMobile'>" : "";
				String requiredFile2 = requiredFile1.length() > 0 ? "</span>" : "";
	
				// The upload button, inline script variables and the comment script load only when
				// the file part is shown, which happens for any option other than 0, 1 and 2.
				if (!"none".equals(opinionFileDisplay)) {// 意见文件展示
					check.append("\n<script type=\"text/javascript\">var isCommentsLibAval = " + isCommentsLibAval
							+ ",fileSizeMax = " + AWSServerConf.getProperty("filesize.max") + ";</script>");
					check.append(
							"\n<script type=\"text/javascript\" src=\"../apps/_bpm.portal/js/client.bpm.form.page.comment.js\"></script>");
					check.append(
							requiredFile1 + (" <div style=\"width:100%;text-align:center;border-top: 1px solid #42A5F5;padding-top: 8px;\"><a id=\"commentFilesBtn\" class=\"mui-btn mui-btn-primary\" style=\"width: 50%;color:#fff !important;\">"
									+ I18nRes.findValue("_bpm.portal", "上传") + "</a></div>") + requiredFile2);
					check.append(new UserTaskHistoryOpinionWeb().getCommentFilesHtml(me, list, -1));
				}
	
				// The hidden ids always close the zone, so the mobile submit carries the draft id
				// and create flag.
				check.append("<input type=\"hidden\" id=\"commentId\" name=\"commentId\" value=\"" + model.getId()
						+ "\" />");
				check.append("<input type=\"hidden\" id=\"isCommentCreate\" name=\"isCommentCreate\" value=\""
						+ isCreate + "\" />");
				check.append(
						"<input type=\"hidden\" id=\"commentFiles\" name=\"commentFiles\" value=\""
								+ new UserTaskHistoryOpinionWeb().getCommentFilesInputValue(me, list) + "\" />");
				check.append("</div>");

			} else {
				return getEmptyCommentHtml(me, taskInst, model, isInitTaskOpen, taskInstId, isCreate);
			}
		} else {
			return getEmptyCommentHtml(me, taskInst, model, isInitTaskOpen, taskInstId, isCreate);
		}
		return check.toString();
	}


	/**
	 * Looks for a jump-back source task. If one exists and its definition resolves, it reads that
	 * process instance's newest WFC_COMMENT row for the source activity's name. If that row's
	 * action is neither "-" nor the second literal, the list is replaced in place by one default
	 * opinion with that action; otherwise the list is left unchanged. Example: configured [Agree,
	 * Reject] with a last back comment of Reject becomes [Reject(default)].
	 */
	public void checkBackComment(TaskInstance taskInst, List<CommentModel> opinionList) {
		TaskInstance backTaskInst = TaskAPIManager.getInstance().getJumpBackTask(taskInst);
		if (backTaskInst != null) {
			UserTaskModel model = UserTaskDefUtil.getModel(backTaskInst.getProcessDefId(),
					backTaskInst.getActivityDefId());
			if (model == null) {
				return;
			}
			// The match is on activity name rather than id, so activities that share a name share
			// comments; the DESC order puts the newest first.
			String sql = "SELECT * FROM WFC_COMMENT WHERE PROCESSINSTID=? AND ACTIVITYNAME=? ORDER BY CREATEDATE DESC";
			TaskCommentModel taskCommentModel = DBSql.getObject(sql,
					ProcessRuntimeDaoFactory.createTaskComment().rowMapper(),
					new Object[] { backTaskInst.getProcessInstId(), model.getName() });
			List<CommentModel> backOpinionList = new ArrayList<CommentModel>();
			if (taskCommentModel != null) {
				String actionName = taskCommentModel.getActionName();
				if (!actionName.equals("-") && !actionName.equals("传阅")) {
					CommentModel m = new CommentModel();
					m.setActionName(actionName);
					m.setDefault(true);
					backOpinionList.add(m);
				}
			}
			// Clearing only when a replacement exists keeps the configured opinions when the back
			// comment is missing or excluded.
			if (backOpinionList.size() > 0) {
				opinionList.clear();
				opinionList.addAll(backOpinionList);
			}
		}
	}

	public String getToolbarCommentHtml(UserContext me, String processDefId, String activityDefId,
			TaskCommentTempModel model, boolean isHiddenMenu, int positionOption, boolean isInitTaskOpen) {
		// 工具条
		FormEngineHelper.getInstance().getFormRuntimeParamVal("toolbarPosition");
		// Same draft rule as getCommentHtml: a missing model gets a fresh UUID and isCreate true.
		boolean isCreate = false;
		if (model == null) {
			isCreate = true;
			model = new TaskCommentTempModel();
			model.setId(UUIDGener.getUUID());
		}

		UserTaskModel usertask = UserTaskDefUtil.getModel(processDefId, activityDefId);

		// Unlike the other renderers, only options 1 and 5 mark the text required here; option 6
		// does not. There is no owner check and no opinion list.
		String required1 = usertask.getOpinionOption() == 1 || usertask.getOpinionOption() == 5 ? "<span class='required'>"
				: "";
		String required2 = required1.length() > 0 ? "</span>" : "";
		String requiredFile1 = usertask.getOpinionOption() == 5 ? "<span class='required'>" : "";
		String requiredFile2 = requiredFile1.length() > 0 ? "</span>" : "";

		// The toolbar template receives only ids, the required spans, the file data and the size
		// limit. It gets no display flags.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("commentId", model.getId());
		macroLibraries.put("isCommentCreate", isCreate);

		// 意见和意见文件字段
		macroLibraries.put("opinionRequired1", required1);
		macroLibraries.put("opinionRequired2", required2);
		macroLibraries.put("opinionRequiredFile1", requiredFile1);
		macroLibraries.put("opinionRequiredFile2", requiredFile2);

		FormFileDao dao = new FormFileDao();
		List<FormFile> list = null;
		// Same first-open rule: a new task shows no stored comment files.
		if (isInitTaskOpen) {
			list = new ArrayList<FormFile>();
		} else {
			list = dao.queryByBoFieldName(model.getId(), "commentFiles");
		}
		macroLibraries.put("commentFiles", new UserTaskHistoryOpinionWeb().getCommentFilesInputValue(me, list));
		macroLibraries.put("files", new UserTaskHistoryOpinionWeb().getCommentFilesHtml(me, list, -1));
		macroLibraries.put("fileSizeMax", AWSServerConf.getProperty("filesize.max"));

		String comment = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.comment.in.toolbar.htm",
				macroLibraries);
		return comment;
	}

	/**
	 * 查询审批意见库，type为newComments时按分类整理为树形数据
	 */
	@SuppressWarnings("unchecked")
	public String getCommentsLib(UserContext me, String taskInstId, String keyWord, String type) {
		// Returns a JSON response string and never throws for the shown failures. An inactive
		// add-on, a missing task or a failed ASLP call each become a warning response.
		ResponseObject result = null;
		boolean isCommentsAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.comments");
		if (isCommentsAppActive) {
			String queryCommentsLibAslp = "aslp://com.evvalio.apps.addons.comments/queryCommentsLib";
			// The newComments type switches to the sorted endpoint, whose data is reshaped into a
			// tree below.
			if ("newComments".equals(type)) {
				queryCommentsLibAslp = "aslp://com.evvalio.apps.addons.comments/queryCommentsLibBySort";
			}
			Map<String, Object> params = new HashMap<String, Object>();
			TaskInstance instance = SDK.getTaskQueryAPI().detailById(taskInstId);
			// A missing task instance yields a warning before any ASLP call is made.
			if (instance == null) {
				result = ResponseObject.newWarnResponse(I18nRes.findValue("_bpm.portal", "任务实例不存在"));
				return result.toString();
			}
			UserTaskModel model = SDK.getRepositoryAPI().getUserTaskModel(instance.getProcessDefId(),
					instance.getActivityDefId());
			// The category filter comes from the task's user task definition, and createUser is
			// the current user.
			params.put("categorys", model.getCommentsLibFilter());
			params.put("keyWord", keyWord);
			params.put("createUser", me.getUID());
			ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"),
					queryCommentsLibAslp, params);
			if (responseObject.isOk()) {
				result = ResponseObject.newOkResponse();
				if ("newComments".equals(type)) {
					JSONArray oldDataArr = (JSONArray) responseObject.getData();
					JSONArray parentArr = new JSONArray();
					// Each category becomes {text, children}. A child's id joins menus, "-00-" and
					// msg, and indx is its position within the category. Example: category General
					// with lib [{menus:m1, msg:OK}] gives {text:General, children:[{id:m1-00-OK,
					// text:OK, indx:0, category:General}]}.
					for (int m = 0; m < oldDataArr.size(); m++) {
						JSONObject childrenObj = new JSONObject();
						JSONObject obj = oldDataArr.getJSONObject(m);
						JSONArray arr = obj.getJSONArray("lib");
						childrenObj.put("text", obj.getString("name"));
						JSONArray childrenData = new JSONArray();
						for (int i = 0; i < arr.size(); i++) {
							JSONObject item = arr.getJSONObject(i);
							JSONObject citem = new JSONObject();
							citem.put("id", item.getString("menus") + "-00-" + item.getString("msg"));
							citem.put("menus", item.getString("menus"));
							citem.put("text", item.getString("msg"));
							citem.put("indx", i);
							citem.put("category", obj.getString("name"));
							citem.put("boId", item.getString("boId"));
							citem.put("isAdmin", item.getString("isAdmin"));
							citem.put("createUser", item.getString("createUser"));
							childrenData.add(citem);
						}
						childrenObj.put("children", childrenData);
						parentArr.add(childrenObj);
					}
					result.put("commentsData", parentArr);
				} else {
					// Other types pass the add-on's data string through unchanged.
					result.setData(responseObject.toDataString());
				}
			} else {
				result = ResponseObject.newWarnResponse(I18nRes.findValue("_bpm.portal", "调用审批意见库出错"));
			}
		} else {
			result = ResponseObject.newWarnResponse(I18nRes.findValue("_bpm.portal", "审批意见库不可用"));
		}
		return result.toString();
	}

	/**
	 * 打开常用意见的页面在移动端
	 */
	public String openMobileCommentsLib(UserContext me, String taskInstId, String keyWord) {
		// Fetches the sorted library as a JSON array string and merges it into the mobile template
		// with session id, uid and keyword. AWSException from commonGetCommentsLib propagates to
		// the caller.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String responseObject = commonGetCommentsLib(me.getUID(), taskInstId, keyWord, "html");
		macroLibraries.put("list", responseObject);
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());
		macroLibraries.put("keyWord", keyWord);
		return HtmlPageTemplate.merge("_bpm.portal", "client.m.form.runtime.comments.mobile.htm", macroLibraries);
	}

	/**
	 * Always uses the sorted endpoint with the given createUser. The html type returns the data
	 * array as JSON text, and other types return toDataString. It throws AWSException, instead of
	 * returning a warning, when the add-on is inactive or the call fails.
	 */
	public String commonGetCommentsLib(String createUser, String taskInstId, String keyWord, String type) {
		boolean isCommentsAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.comments");
		if (isCommentsAppActive) {
			String queryCommentsLibAslp = "aslp://com.evvalio.apps.addons.comments/queryCommentsLibBySort";
			Map<String, Object> params = new HashMap<String, Object>();
			TaskInstance instance = SDK.getTaskQueryAPI().detailById(taskInstId);

			UserTaskModel model = SDK.getRepositoryAPI().getUserTaskModel(instance.getProcessDefId(),
					instance.getActivityDefId());
			params.put("categorys", model.getCommentsLibFilter());
			params.put("keyWord", keyWord);
			params.put("createUser", createUser);
			ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"),
					queryCommentsLibAslp, params);
			if (responseObject.isOk()) {
				if ("html".equals(type)) {
					@SuppressWarnings("unchecked")
					JSONArray oldDataArr = (JSONArray) responseObject.getData();
					return oldDataArr.toJSONString();
				} else {
					return responseObject.toDataString();
				}
			} else {
				throw new AWSException(I18nRes.findValue("_bpm.portal", "调用审批意见库出错"));
			}
		} else {
			throw new AWSException(I18nRes.findValue("_bpm.portal", "审批意见库不可用"));
		}
	}

	/**
	 * 删除审批意见库的意见
	 */
	public String removeCommentsByBoId(String boId) {
		// Any exception inside the try, including the AWSException for a non-ok response, is
		// rethrown as a new AWSException with the same message. Callers therefore see one error
		// text and lose the cause. On success the whole response is returned as a string.
		boolean isCommentsAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.comments");
		if (isCommentsAppActive) {
			try {
				String removeCommentsByIdAslp = "aslp://com.evvalio.apps.addons.comments/removeCommentsById";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("boId", boId);
				ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"),
						removeCommentsByIdAslp, params);
				if (!responseObject.isOk()) {
					throw new AWSException(I18nRes.findValue("_bpm.portal", "调用审批意见库出错"));
				}
				return responseObject.toString();
			} catch (Exception e) {
				throw new AWSException(I18nRes.findValue("_bpm.portal", "调用审批意见库出错"));
			}
		} else {
			throw new AWSException(I18nRes.findValue("_bpm.portal", "审批意见库不可用"));
		}
	}

}
