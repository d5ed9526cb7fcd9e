/*
 * Builds the HTML and JavaScript fragments a process-tracking page uses to draw a process diagram:
 * state labels with status images, node style references, click handlers, user head icons, state
 * badges and hover tip texts. Most ...JS methods return lines that push a node id onto one array
 * (jsonIds, nodeActionIds, headIconJsonIds, stateJsonIds, tipInfoIds) and a value onto a partner
 * array, or declare a var named after the node, so the page can find each value by its id. Labels
 * are translated through I18nRes with the _bpm.portal resource set, and user, role and department
 * names come from the org caches and the SDK. Head icons go through a resize-and-round step on the
 * user's photo and are passed on as Base64 text. The list helpers at the end filter task,
 * transition and multi-instance lists by activity definition id, and the class keeps no per-call
 * state, so its single shared instance can serve every caller.
 */
package com.evvalio.bpms.client.process.track.main;

import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.bpmn.engine.model.run.TransitionInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.servicetask.util.ServiceTaskUtil;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * <p>流程跟踪默认样式辅助类</p>
 */
public class TrackStyleDefaultHelper {

	/**
	 * Created eagerly when the class loads; the class has no instance fields, so this one shared
	 * instance carries no state between calls.
	 */
	private static TrackStyleDefaultHelper helper = new TrackStyleDefaultHelper();

	public static TrackStyleDefaultHelper getInstance() {
		return helper;
	}

	/**
	 * 返回流程节点状态的描述
	 * 
	 * @param controlState
	 * @return
	 */
	@Deprecated
	public String getTaskControlState(String controlState) {
		/*
		 * controlState:
		 * complete 完成 
		 * active 执行中 
		 * suspend 挂起
		 * compensate 补偿 
		 * delete 删除 
		 * error 错误 
		 * cancel 取消
		 * terminate 终止
		 * 0 正在等待... 
		 * 1 执行中
		 */
		String state = "";
		// Text states are matched first, and anything else goes to Integer.parseInt. A non-numeric
		// unknown state such as pending throws NumberFormatException to the caller, while a number
		// other than 0 or 1 returns the empty string. Labels here are fixed Chinese text, not
		// translated.
		if (controlState.equals("complete")) {
			state = "完成：<img src='../commons/img/worklist/flowTracing/complete.png' align='absmiddle'/>";
		} else if (controlState.equals("active")) {
			state = "执行中：<img src='../commons/img/worklist/flowTracing/running.png' align='absmiddle'/>";
		} else if (controlState.equals("suspend")) {
			state = "挂起<img src='../commons/img/worklist/flowTracing/hang.png' align='absmiddle'/>";
		} else if (controlState.equals("compensate")) {
			state = "补偿<img src='../commons/img/worklist/flowTracing/compensate.png' align='absmiddle'/>";
		} else if (controlState.equals("delete")) {
			state = "删除<img src='../commons/img/worklist/flowTracing/delete.png' align='absmiddle'/>";
		} else if (controlState.equals("error")) {
			// The error state reuses the delete image.
			state = "错误<img src='../commons/img/worklist/flowTracing/delete.png' align='absmiddle'/>";
		} else if (controlState.equals("cancel")) {
			state = "取消<img src='../commons/img/worklist/flowTracing/cancel.png' align='absmiddle'/>";
		} else if (controlState.equals("terminate")) {
			state = "终止<img src='../commons/img/worklist/flowTracing/terminate.png' align='absmiddle'/>";
		} else if (Integer.parseInt(controlState) == 0) {
			state = "正在等待...<img src='../commons/img/worklist/flowTracing/waiting.png' align='absmiddle'/>";
		} else if (Integer.parseInt(controlState) == 1) {
			state = "执行中：<img src='../commons/img/worklist/flowTracing/running.png' align='absmiddle'/>";
		}
		return state;
	}

	/**
	 * 返回流程节点状态的描述
	 * 
	 * @param controlState
	 * @param delegateUser
	 * @param me
	 * @return
	 */
	public String getTaskControlState(String controlState, String delegateUser, UserContext me) {
		/*
		 * controlState:
		 * complete 完成 
		 * active 执行中 
		 * suspend 挂起
		 * compensate 补偿 
		 * delete 删除 
		 * error 错误 
		 * cancel 取消
		 * terminate 终止
		 * 0 正在等待... 
		 * 1 执行中
		 */
		String state = "";
		// 对于任务委托到别人处理，或者抢先接收的，显示单独的提示。
		if (UtilString.isEmpty(delegateUser)) {
			// flag is the text placed between the label and the image: a full-width colon for most
			// states, switched to an ellipsis only for the waiting state 0.
			String flag = "：";
			String img = "";
			String stateStr = "";
			if (controlState.equals("complete")) {
				stateStr = "完成";
				img = "<img src='../commons/img/worklist/flowTracing/complete.png' align='absmiddle'/>";
			} else if (controlState.equals("active")) {
				stateStr = "执行中";
				img = "<img src='../commons/img/worklist/flowTracing/running.png' align='absmiddle'/>";
			} else if (controlState.equals("suspend")) {
				stateStr = "挂起";
				img = "<img src='../commons/img/worklist/flowTracing/hang.png' align='absmiddle'/>";
			} else if (controlState.equals("compensate")) {
				stateStr = "补偿";
				img = "<img src='../commons/img/worklist/flowTracing/compensate.png' align='absmiddle'/>";
			} else if (controlState.equals("delete")) {
				stateStr = "删除";
				img = "<img src='../commons/img/worklist/flowTracing/delete.png' align='absmiddle'/>";
			} else if (controlState.equals("error")) {
				stateStr = "错误";
				img = "<img src='../commons/img/worklist/flowTracing/delete.png' align='absmiddle'/>";
			} else if (controlState.equals("cancel")) {
				stateStr = "取消";
				img = "<img src='../commons/img/worklist/flowTracing/cancel.png' align='absmiddle'/>";
			} else if (controlState.equals("terminate")) {
				stateStr = "终止";
				img = "<img src='../commons/img/worklist/flowTracing/terminate.png' align='absmiddle'/>";
			} else {
				// Only states not matched by name reach parseInt, and a parse failure is caught,
				// so this form does not throw for unknown text.
				try {
					if (Integer.parseInt(controlState) == 0) {
						stateStr = "正在等待";
						img = "<img src='../commons/img/worklist/flowTracing/waiting.png' align='absmiddle'/>";
						flag = "...";
					} else if (Integer.parseInt(controlState) == 1) {
						stateStr = "执行中";
						img = "<img src='../commons/img/worklist/flowTracing/running.png' align='absmiddle'/>";
					}
				} catch (Exception e) {
					state = "未知";
				}
			}
			// Used for every case without a delegate: the translated label in me's language, then
			// the flag, then the image. For complete the result is the translated 完成, then ：, then
			// the complete.png img tag.
			state = I18nRes.findValue("_bpm.portal", me.getLanguage(), stateStr) + flag + img;
		} else {
			String info = "";
			String user = "";
			String s = "";
			// The ##ParallelReceiveTask## prefix marks a task grabbed first by another user. The
			// user ids follow the prefix and are turned into display names; for example
			// ##ParallelReceiveTask##u1 gives the names for u1.
			if (delegateUser.startsWith("##ParallelReceiveTask##")) {
				s = "已被({0})抢先接收";
				user = SDK.getORGAPI().getUserNames(delegateUser.substring("##ParallelReceiveTask##".length()));
				info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), "该任务由 {0} 抢先接收", user);
			} else {
				// An ordinary delegate defaults to the proxy-handling wording. This is replaced by
				// the completed, deleted, cancelled or terminated wording when the control state
				// is one of those; every other state keeps the proxy wording.
				String langKey = "该任务由 {0} 代理办理";
				s = "已被({0})委托";
				if ("complete".equals(controlState)) {
					langKey = "该任务由 {0} 完成";
					s = "已被({0})完成";
				} else if ("delete".equals(controlState)) {
					langKey = "该任务由 {0} 删除";
					s = "已被({0})删除";
				} else if ("cancel".equals(controlState)) {
					langKey = "该任务由 {0} 取消";
					s = "已被({0})取消";
				} else if ("terminate".equals(controlState)) {
					langKey = "该任务由 {0} 终止";
					s = "已被({0})终止";
				}
				user = SDK.getORGAPI().getUserNames(delegateUser);
				info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), langKey, user);
			}
			// The tooltip info uses the language of the request's current user context, while the
			// visible text uses me's language. Both fill {0} with the resolved user names.
			state = "<span title=\"" + info + "\">" + I18nRes.findValue("_bpm.portal", me.getLanguage(), s, user) + "</span>";
		}
		return state;
	}

	/**
	 * 返回流程实例的状态的描述
	 * 
	 * @param controlState
	 * @return
	 */
	@Deprecated
	public String getProcessState(String controlState) {
		/**
		 * controlState:<br>
		 * end 结束(完成) <br>
		 * active 执行中 <br>
		 * suspend 挂起<br>
		 * cancel 取消<br>
		 * terminate 终止<br>
		 * 其它 返回空字符串
		 */
		String state = "";
		// Only end, active, suspend, cancel and terminate produce text; any other value returns
		// the empty string, and a null controlState throws NullPointerException from equals.
		if (controlState.equals("end")) {
			state = "完成：<img src='../commons/img/worklist/flowTracing/complete.png' align='absmiddle'/>";
		} else if (controlState.equals("active")) {
			state = "执行中：<img src='../commons/img/worklist/flowTracing/running.png' align='absmiddle'/>";
		} else if (controlState.equals("suspend")) {
			state = "挂起<img src='../commons/img/worklist/flowTracing/hang.png' align='absmiddle'/>";
		} else if (controlState.equals("cancel")) {
			state = "取消<img src='../commons/img/worklist/flowTracing/cancel.png' align='absmiddle'/>";
		} else if (controlState.equals("terminate")) {
			state = "终止<img src='../commons/img/worklist/flowTracing/terminate.png' align='absmiddle'/>";
		}
		return state;
	}

	/**
	 * Translated counterpart of the one-argument form: the label in me's language, two
	 * non-breaking spaces, then the status image. Unlisted states return the empty string.
	 */
	public String getProcessState(String controlState, UserContext me) {
		/**
		 * controlState:<br>
		 * end 结束(完成) <br>
		 * active 执行中 <br>
		 * suspend 挂起<br>
		 * cancel 取消<br>
		 * terminate 终止<br>
		 * 其它 返回空字符串
		 */
		String state = "";
		String space = "&nbsp;&nbsp;";
		if (controlState.equals("end")) {
			state = I18nRes.findValue("_bpm.portal", me.getLanguage(), "完成") + space + "<img src='../commons/img/worklist/flowTracing/complete.png' align='absmiddle'/>";
		} else if (controlState.equals("active")) {
			state = I18nRes.findValue("_bpm.portal", me.getLanguage(), "执行中") + space + "<img src='../commons/img/worklist/flowTracing/running.png' align='absmiddle'/>";
		} else if (controlState.equals("suspend")) {
			state = I18nRes.findValue("_bpm.portal", me.getLanguage(), "挂起") + space + "<img src='../commons/img/worklist/flowTracing/hang.png' align='absmiddle'/>";
		} else if (controlState.equals("cancel")) {
			state = I18nRes.findValue("_bpm.portal", me.getLanguage(), "取消") + space + "<img src='../commons/img/worklist/flowTracing/cancel.png' align='absmiddle'/>";
		} else if (controlState.equals("terminate")) {
			state = I18nRes.findValue("_bpm.portal", me.getLanguage(), "终止") + space + "<img src='../commons/img/worklist/flowTracing/terminate.png' align='absmiddle'/>";
		}
		return state;
	}

	/**
	 * Marks only abnormal states. Complete, active, end or any other unlisted value yields the
	 * empty string; a match is wrapped in a red font tag, so delete gives <font
	 * color='red'>(删除)</font>.
	 */
	public String getState2(String controlState) {
		String state = "";
		/**
		 * controlState:<br>
		 * suspend 挂起 <br>
		 * compensate 补偿 <br>
		 * delete 删除<br>
		 * error 错误<br>
		 * cancel 取消<br>
		 * terminate 终止<br>
		 * 其它 返回空字符串
		 */
		if (controlState.equals("suspend")) {
			state += "(挂起)";
		} else if (controlState.equals("compensate")) {
			state += "(补偿)";
		} else if (controlState.equals("delete")) {
			state += "(删除)";
		} else if (controlState.equals("error")) {
			state += "(错误)";
		} else if (controlState.equals("cancel")) {
			state += "(取消)";
		} else if (controlState.equals("terminate")) {
			state += "(终止)";
		}
		// The empty check keeps normal states from producing an empty red font tag.
		if ("".equals(state)) {
			return state;
		} else {
			return "<font color='red'>" + state + "</font>";
		}
	}

	/**
	 * 得到用户的图片
	 * 
	 * @param uc
	 * @param target
	 * @return
	 */
	public String getPhoto(UserContext uc, String target) {
		String photoURL = "../apps/_bpm.platform/img/model/userPhoto.jpg";
		// The returned URL is whatever the portal API gives for target as seen by uc; the literal
		// path above is replaced by it.
		photoURL = SDK.getPortalAPI().getUserPhoto(uc, target);
		return photoURL;
	}

	/**
	 * 在页面上写上该节点的style样式
	 * 
	 * @param state
	 * @param isEnd
	 *            true: 使用流程结束样式
	 * @param id
	 * @return
	 */
	public String getNodeStyleJS(String state, boolean isEnd, String id) {
		// Emits two lines: the id pushed onto jsonIds, and a style reference pushed onto json. The
		// reference is unquoted, so the page evaluates it as a JavaScript expression. Example:
		// state run, isEnd false and id n1 give jsonIds.push('n1'); and
		// json.push(processRunStyle.run);
		StringBuilder sb = new StringBuilder();
		sb.append("\t").append("jsonIds.push('").append(id).append("');\n");
		sb.append("\t").append("json.push(");
		sb.append(this.getNodeStyle(state, isEnd, id));
		sb.append(");\n");
		return sb.toString();
	}

	/**
	 * 在页面上写上该节点的点击事件
	 * 
	 * @param id
	 * @param type
	 * @param estimate
	 * @return
	 */
	public String getNodeAtcionJS(String id, String type, boolean estimate) {
		StringBuilder sb = new StringBuilder();
		// With estimate true an extra true argument is passed to openProcessTrackDetail, so id n1,
		// type userTask and estimate true store the string
		// parent.openProcessTrackDetail('n1','userTask' ,true). The call is pushed as text and is
		// not run here.
		String estimateStr = estimate ? ",true" : "";
		sb.append("\t").append("nodeActionIds.push('").append(id).append("');\n");
		sb.append("\t").append("nodeAction.push(\"" + "parent.openProcessTrackDetail('" + id + "','" + type + "' " + estimateStr + ")" + "\");\n");
		return sb.toString();
	}

	/**
	 * Every end-mode branch yields processEndStyle plus the state itself, so run_end gives
	 * processEndStyle.run_end. Run mode gives processRunStyle plus the state. The id argument is
	 * not read. A null state throws NullPointerException only in end mode.
	 */
	private String getNodeStyle(String state, boolean isEnd, String id) {
		String nodeStyle = "";
		if (isEnd) {
			if (state.equals("run") || state.equals("start") || state.equals("end")) {
				nodeStyle = "processEndStyle." + state;
				return nodeStyle;
			} else if (state.equals("notrun")) {
				nodeStyle = "processEndStyle.notrun";
				return nodeStyle;
			} else if (state.equals("run_end")) {
				nodeStyle = "processEndStyle.run_end";
				return nodeStyle;
			} else if (state.equals("notrun_end")) {
				nodeStyle = "processEndStyle.notrun_end";
				return nodeStyle;
			} else {
				nodeStyle = "processEndStyle." + state;
				return nodeStyle;
			}
		} else {
			nodeStyle = "processRunStyle." + state;
			return nodeStyle;
		}
	}

	public String getHeadIconJS(UserContext uc, int i, ActivityModel activity, TaskInstance taskInst) {
		// A task with no target user gets an empty string, so no head icon is pushed for it.
		if (UtilString.isEmpty(taskInst.getTarget())) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// The pushed id is the activity id, an underscore, the sanitized user id and the index i.
		// getHeadIcon builds the same id with i as position and passes it to the page function.
		// Example: activity a1, user u-7 not in the cache and i 1 give a1_u71.
		sb.append("\t").append("headIconJsonIds.push('" + activity.getId() + "_" + this.getJSUID(taskInst.getTarget()) + i + "')\n");
		sb.append("\t").append("headIconJson.push(");
		sb.append(this.getHeadIcon(uc, activity, taskInst, i));
		sb.append(");\n");
		return sb.toString();
	}

	public String getHeadIconJS(UserContext uc, int i, ActivityModel activity, TaskMIDModel taskMultiDispatchPointModel) {
		if (UtilString.isEmpty(taskMultiDispatchPointModel.getTarget())) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// This multi-instance form leaves i out of the pushed id, while getHeadIcon still appends
		// it to the id it passes to the page function.
		sb.append("\t").append("headIconJsonIds.push('" + activity.getId() + "_" + this.getJSUID(taskMultiDispatchPointModel.getTarget()) + "')\n");
		sb.append("\t").append("headIconJson.push(");
		sb.append(this.getHeadIcon(uc, activity, taskMultiDispatchPointModel, i));
		sb.append(");\n");
		return sb.toString();
	}

	/**
	 * 显示头像在节点上
	 * 
	 * @param activity
	 * @param taskInst
	 * @param index
	 * @return
	 */
	private String getHeadIcon(UserContext uc, ActivityModel activity, TaskInstance taskInst, int index) {
		if (taskInst instanceof HistoryTaskInstance) {
			@SuppressWarnings("unused")
			HistoryTaskInstance instance = (HistoryTaskInstance) taskInst;
		}
		// Active and history tasks are both reduced to their target user id before the shared icon
		// builder runs.
		String uid = taskInst.getTarget();
		return this.getHeadIcon(uc, activity, uid, index);
	}

	private String getHeadIcon(UserContext uc, ActivityModel activity, TaskMIDModel taskMultiDispatchPointModel, int index) {
		String uid = taskMultiDispatchPointModel.getTarget();
		return this.getHeadIcon(uc, activity, uid, index);
	}

	/**
	 * 获取节点上的头像图标
	 * 
	 * @param activity
	 * @param uid
	 * @param position
	 *            参考值：0 左<br>
	 *            1 中间<br>
	 *            2 右<br>
	 * @return
	 */
	private String getHeadIcon(UserContext uc, ActivityModel activity, String uid, int position) {
		String icon = "";
		// 大图标路径
		String bigPath = SDK.getPortalAPI().getUserPhoto(uc, uid);// 用户
		// 缩略图路径
		String smallPath = "";
		// The thumbnail is generated only when the big photo file exists and the small one does
		// not, so an existing thumbnail is reused rather than rebuilt.
		UtilFile bigIconfile = new UtilFile(bigPath);
		UtilFile smallIconfile = new UtilFile(smallPath);

		// 新增小图标
		if (bigIconfile.exists() && !smallIconfile.exists()) {
			// 执行裁剪函数
			this.cutPhoto(uid);
		}
		// For user tasks the icon is the Base64 text of the thumbnail file when that file exists,
		// and otherwise the embedded Base64 default image below.
		if (activity instanceof UserTaskModel) {
			if (smallIconfile.exists()) {
				icon = Base64Util.bytesToBase64EncodeString(smallIconfile.readBytes());
			} else {
				icon = "iVBORw0KGgoAAAANSUhEUgAAABwAAAAcCAYAAAByDd+UAAAACXBIWXMAAAsTAAALEwEAmpwYAAAKTWlDQ1BQaG90b3Nob3AgSUNDIHByb2ZpbGUAAHjanVN3WJP3Fj7f92UPVkLY8LGXbIEAIiOsCMgQWaIQkgBhhBASQMWFiApWFBURnEhVxILVCkidiOKgKLhnQYqIWotVXDjuH9yntX167+3t+9f7vOec5/zOec8PgBESJpHmomoAOVKFPDrYH49PSMTJvYACFUjgBCAQ5svCZwXFAADwA3l4fnSwP/wBr28AAgBw1S4kEsfh/4O6UCZXACCRAOAiEucLAZBSAMguVMgUAMgYALBTs2QKAJQAAGx5fEIiAKoNAOz0ST4FANipk9wXANiiHKkIAI0BAJkoRyQCQLsAYFWBUiwCwMIAoKxAIi4EwK4BgFm2MkcCgL0FAHaOWJAPQGAAgJlCLMwAIDgCAEMeE80DIEwDoDDSv+CpX3CFuEgBAMDLlc2XS9IzFLiV0Bp38vDg4iHiwmyxQmEXKRBmCeQinJebIxNI5wNMzgwAABr50cH+OD+Q5+bk4eZm52zv9MWi/mvwbyI+IfHf/ryMAgQAEE7P79pf5eXWA3DHAbB1v2upWwDaVgBo3/ldM9sJoFoK0Hr5i3k4/EAenqFQyDwdHAoLC+0lYqG9MOOLPv8z4W/gi372/EAe/tt68ABxmkCZrcCjg/1xYW52rlKO58sEQjFu9+cj/seFf/2OKdHiNLFcLBWK8ViJuFAiTcd5uVKRRCHJleIS6X8y8R+W/QmTdw0ArIZPwE62B7XLbMB+7gECiw5Y0nYAQH7zLYwaC5EAEGc0Mnn3AACTv/mPQCsBAM2XpOMAALzoGFyolBdMxggAAESggSqwQQcMwRSswA6cwR28wBcCYQZEQAwkwDwQQgbkgBwKoRiWQRlUwDrYBLWwAxqgEZrhELTBMTgN5+ASXIHrcBcGYBiewhi8hgkEQcgIE2EhOogRYo7YIs4IF5mOBCJhSDSSgKQg6YgUUSLFyHKkAqlCapFdSCPyLXIUOY1cQPqQ28ggMor8irxHMZSBslED1AJ1QLmoHxqKxqBz0XQ0D12AlqJr0Rq0Hj2AtqKn0UvodXQAfYqOY4DRMQ5mjNlhXIyHRWCJWBomxxZj5Vg1Vo81Yx1YN3YVG8CeYe8IJAKLgBPsCF6EEMJsgpCQR1hMWEOoJewjtBK6CFcJg4Qxwicik6hPtCV6EvnEeGI6sZBYRqwm7iEeIZ4lXicOE1+TSCQOyZLkTgohJZAySQtJa0jbSC2kU6Q+0hBpnEwm65Btyd7kCLKArCCXkbeQD5BPkvvJw+S3FDrFiOJMCaIkUqSUEko1ZT/lBKWfMkKZoKpRzame1AiqiDqfWkltoHZQL1OHqRM0dZolzZsWQ8ukLaPV0JppZ2n3aC/pdLoJ3YMeRZfQl9Jr6Afp5+mD9HcMDYYNg8dIYigZaxl7GacYtxkvmUymBdOXmchUMNcyG5lnmA+Yb1VYKvYqfBWRyhKVOpVWlX6V56pUVXNVP9V5qgtUq1UPq15WfaZGVbNQ46kJ1Bar1akdVbupNq7OUndSj1DPUV+jvl/9gvpjDbKGhUaghkijVGO3xhmNIRbGMmXxWELWclYD6yxrmE1iW7L57Ex2Bfsbdi97TFNDc6pmrGaRZp3mcc0BDsax4PA52ZxKziHODc57LQMtPy2x1mqtZq1+rTfaetq+2mLtcu0W7eva73VwnUCdLJ31Om0693UJuja6UbqFutt1z+o+02PreekJ9cr1Dund0Uf1bfSj9Rfq79bv0R83MDQINpAZbDE4Y/DMkGPoa5hpuNHwhOGoEctoupHEaKPRSaMnuCbuh2fjNXgXPmasbxxirDTeZdxrPGFiaTLbpMSkxeS+Kc2Ua5pmutG003TMzMgs3KzYrMnsjjnVnGueYb7ZvNv8jYWlRZzFSos2i8eW2pZ8ywWWTZb3rJhWPlZ5VvVW16xJ1lzrLOtt1ldsUBtXmwybOpvLtqitm63Edptt3xTiFI8p0in1U27aMez87ArsmuwG7Tn2YfYl9m32zx3MHBId1jt0O3xydHXMdmxwvOuk4TTDqcSpw+lXZxtnoXOd8zUXpkuQyxKXdpcXU22niqdun3rLleUa7rrStdP1o5u7m9yt2W3U3cw9xX2r+00umxvJXcM970H08PdY4nHM452nm6fC85DnL152Xlle+70eT7OcJp7WMG3I28Rb4L3Le2A6Pj1l+s7pAz7GPgKfep+Hvqa+It89viN+1n6Zfgf8nvs7+sv9j/i/4XnyFvFOBWABwQHlAb2BGoGzA2sDHwSZBKUHNQWNBbsGLww+FUIMCQ1ZH3KTb8AX8hv5YzPcZyya0RXKCJ0VWhv6MMwmTB7WEY6GzwjfEH5vpvlM6cy2CIjgR2yIuB9pGZkX+X0UKSoyqi7qUbRTdHF09yzWrORZ+2e9jvGPqYy5O9tqtnJ2Z6xqbFJsY+ybuIC4qriBeIf4RfGXEnQTJAntieTE2MQ9ieNzAudsmjOc5JpUlnRjruXcorkX5unOy553PFk1WZB8OIWYEpeyP+WDIEJQLxhP5aduTR0T8oSbhU9FvqKNolGxt7hKPJLmnVaV9jjdO31D+miGT0Z1xjMJT1IreZEZkrkj801WRNberM/ZcdktOZSclJyjUg1plrQr1zC3KLdPZisrkw3keeZtyhuTh8r35CP5c/PbFWyFTNGjtFKuUA4WTC+oK3hbGFt4uEi9SFrUM99m/ur5IwuCFny9kLBQuLCz2Lh4WfHgIr9FuxYji1MXdy4xXVK6ZHhp8NJ9y2jLspb9UOJYUlXyannc8o5Sg9KlpUMrglc0lamUycturvRauWMVYZVkVe9ql9VbVn8qF5VfrHCsqK74sEa45uJXTl/VfPV5bdra3kq3yu3rSOuk626s91m/r0q9akHV0IbwDa0b8Y3lG19tSt50oXpq9Y7NtM3KzQM1YTXtW8y2rNvyoTaj9nqdf13LVv2tq7e+2Sba1r/dd3vzDoMdFTve75TsvLUreFdrvUV99W7S7oLdjxpiG7q/5n7duEd3T8Wej3ulewf2Re/ranRvbNyvv7+yCW1SNo0eSDpw5ZuAb9qb7Zp3tXBaKg7CQeXBJ9+mfHvjUOihzsPcw83fmX+39QjrSHkr0jq/dawto22gPaG97+iMo50dXh1Hvrf/fu8x42N1xzWPV56gnSg98fnkgpPjp2Snnp1OPz3Umdx590z8mWtdUV29Z0PPnj8XdO5Mt1/3yfPe549d8Lxw9CL3Ytslt0utPa49R35w/eFIr1tv62X3y+1XPK509E3rO9Hv03/6asDVc9f41y5dn3m978bsG7duJt0cuCW69fh29u0XdwruTNxdeo94r/y+2v3qB/oP6n+0/rFlwG3g+GDAYM/DWQ/vDgmHnv6U/9OH4dJHzEfVI0YjjY+dHx8bDRq98mTOk+GnsqcTz8p+Vv9563Or59/94vtLz1j82PAL+YvPv655qfNy76uprzrHI8cfvM55PfGm/K3O233vuO+638e9H5ko/ED+UPPR+mPHp9BP9z7nfP78L/eE8/sl0p8zAAAAIGNIUk0AAHolAACAgwAA+f8AAIDpAAB1MAAA6mAAADqYAAAXb5JfxUYAAAMHSURBVHjatJZNb6s6EIYfG2NIQiht06o5qdKeVYX6/39Ctz3ddJHVXVQ9Qk2XSJhAzV0cGQH5vLc6IyGMx56Z92U8Y/H09PQL+AHU/F1RwG8F/ATO3GzTNAghaJrmqAW3TgixtXePLlBN0+TA2b6Fpzp1413vzjhXQM+y2zxE6Axba7HWAiClRErZ6k5gRagdUTAMQEpJXddUVYWUEt/3Ado53/dRSp3kVHXp2LVYCEFZlgghmM/nXF9fE4YhQgiMMazXa7IswxhDEATHM+cYQmMMo9GINE2J4xgpZasbj8ecn59zc3PDarUiz3PCMDyIUjoaunS4d1VVaK1J05QkSZBSMlwvhODs7Iw0TQnDkM1mcxChFELQfZwRlxx3d3ckSbIzkbpz0+mU+/v7LbacXTfei9Bay2g0YjabnXyyr66uGI/H1HXds9UdbyF0kVhriaKIMAz3ohui9H2f6XSKtXY/wn0GmqbB87yTC4ATz/MOBqj2KYQQVFWFtbaXmcdks9n0guza30mpe6SU5HlOURR7j8wwQYwx5HneVp+TKHUReZ5HWZZkWXYyuizLKIriICNy+N+6R8PzPN7f38my7GjSrNdr3t7eerV1Z5Z2aRlWea01xhheXl7Isqy3prvn4+OD5+dniqJAa71l62iWOmVRFCiluL29bY/HLgmCgMVigVIKY8xBNtTw33UTQGvNw8NDe/iHhtx3kiQkScLn5yer1YqyLHsBdilVu0qR2/D4+EgcxycdfCEEs9kMrTWvr6+UZUkQBG0RcGvkMArX81x3OOZsuD+OY9I0RUpJVVVbCSSHHb2qKpbL5cGCfcxpkiQsl0vqut5iTw4bbRRFLBaL/301c04XiwWTyQRjTO8i1Tq01vL19cV8Pm+vEP8F3VB832c+n1PXdXsHahG6uqm15uLiopcI30F5eXlJEAS9+ir/6P/0vziOGY1GR2vnqRIEAdPptNtvGwlELqLJZNJrL9+hFEApRRRFXcYiBfwD/Giapu7euro/+juitXY2VNM0v/8dAEBv9itHTt5vAAAAAElFTkSuQmCC";
			}
		}

		// Service tasks start from the embedded Base64 default and switch to the icon stream that
		// ServiceTaskUtil returns for this process definition and activity, when it returns one. A
		// read failure keeps the default. Other activity types leave icon empty.
		if (activity instanceof ServiceTaskModel) {
			icon = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAFIUlEQVRIib2VW0xUVxSG/3OfG8MwMDgBys0BwQtiRUXBaitYtTVSI9oSYxrTGFNrk1qNTRMSTR9oTPShVm360EQb2mostpIq0QIFuYhUBMYKyFUYZBjgzDA3Zs6cS1+IbQhgomn/ZL/svfb/Za+VtTbwH4uY6+CP1p7ojZkWx4PHtkQVx1QTJAFBCOW7fcEeAObcjGT7CwFuN3dq9Dr1ORXHvitJ0jGCwCJDmPYjiiTAT/rOaFTskJplSlzeqUtjk97Db6xIEeYD0DM3ujo76Ow1qwrUHKMyaMPOqlgaJEGAIAgYdeojkiRDVhRQFAquXL16+HkveAa4Wt2qMUXodk96fHYNS9N6NYeQKCEgiHB5p8BQJEwROjAUCSjAVCBEb3h907pdPcPxg6POH7bnLBXnBahVzNFwvfakOTIcHEPBFwyBIAAhJIKf9IKmSOi1HFiNCixDIUyrNq5MS6ymKBITbp8GwDfzAigCKymShCzLEBUSBAjcf9jt+vbChVv1lTfaGIalc/PfXnHsyMd5azNSdQatCk/H3dBpOahpcuXzUoXFqzZm1Lb3Sh1DDqXPzisVjVZPUtryzwEsBqCfXplLstaXtHcPBaeCIcU25lLq23s88SnLkuc1L6tpzWt4OFBab+1Xekd45YnDpXxy8syvAOJmCbeUnLtY4/T6leHxSeVex6Byr3PwwrXatuzZvEkAoCnqkMkYViSIIqaCAvhJH0bto3cAPJ3lzoDdbr/rcPrgcHoRkiSoWPagouC9OQFTgYBjKhAUgoIIrYqFQadGxvIMGYA8yx05dVEaKJIAQQCBYAi82xtwe72uOVNE0pxxdd4771+uvK/023mF9/iVu9bu6ohYCzszNq9gr6bB2mvtGhpTmjuHlCuVLcHUzJydICjdbN7POvn2vb+20TRTTtMUudwSC1lWMDQ6caq7t6945+bXBAC4XHFHk5qceFatUu0XRBHDDidEWfY7J7079m3N/n1eQFl1y82czJQtVX92Ye3SJMREhUNRFLj9gR4hJFVJskKLkpwXkuT4YEgE7/bBPjGJyAg9Rsec4wvjojsJgmjIXpxw/N+AZ31QfqumWMMQGY6RYXdlIJiWl5WGaKMeNE1bXN6AJSTKoCgSgenG67M5oOJYecLpwSumcEdyTGQuFKR1DY52kASxtdHaf3zftjUDM4ddnFofSd6sbmjqG5kwR4XrkBRrAkkQECUZvkAQtlEeHn8QHMcI5igDnWQ2kiqWxoTbjwUROug1HGRZwaMB+/VV6Qk7Zg47264Pi2M0HKN7K2cZym412h71DumNBr0eAMZ5J69Tc0JaSpK5f3hUCPj9vCgZzDVNrbYvvzjxiyU1Pfp0yckCkBRb19B4GQComUVpr6vwtfePVzlcfvb8qRNHk5IXPtiWl7sj0hCG69fKiq7/dLFUosMwYntyNj0tZZ2KY40/ln7/dUVZ6amOtubmV9fnrwsLN8QYo0xM9puFLXN+ONP1kbPyd0eZYuP3AoTc+aDpu/62Wi8AsrzeWm6ONGzRazmMjNjPfHDg4KdFewoN2wsKmt1TIQvLMKi731E4H2Benb702/4lSQuKJ3xS/KbV6QgIYp2kKDE2h8vSYu2yB/2ezo6+kT0vDADAAki8Udf6M+8NLg1JEiRJAccyGB4cKP7swO7zAHjyJQDChsJDffZxJ5+aYJabaqu/Grfbqjwej31wZPwxAP4lvP8RxWn1WZuLtgDQh0cnmPWm+DhMz7j/RX8D4VpH2KR/y60AAAAASUVORK5CYII=";
			InputStream is = ServiceTaskUtil.getIconOfCC(activity.getProcessDefId(), activity.getId());
			if (is != null) {
				try {
					byte[] bytes = UtilIO.readBytesFromStream(is);
					icon = Base64Util.bytesToBase64EncodeString(bytes);
				} catch (IOException e) {
				}
			}
		}

		// These entries override the defaults in getBusinessProperties: the icon becomes 28 by 28
		// pixels instead of 52 by 40, and the name is the raw uid.
		JSONObject param = new JSONObject();
		// 头像
		param.put("icon", icon);
		// 名字
		param.put("name", uid);
		// 头像位置
		param.put("showPosition", "0");
		// 头像宽度 单位像素
		param.put("width", "28");
		// 头像高度 单位像素
		param.put("height", "28");
		// position picks the horizontal offset in 31-pixel steps: 0 gives width-100, 1 gives
		// width-69 and 2 gives width-38, all with height-93. Any other value leaves both offsets
		// unset in param.
		if (position == 0) {
			param.put("horizontal", "width-100");
			param.put("vertical", "height-93");
		} else if (position == 1) {
			param.put("horizontal", "width-69");
			param.put("vertical", "height-93");
		} else if (position == 2) {
			param.put("horizontal", "width-38");
			param.put("vertical", "height-93");
		}
		// 名字是否显示
		param.put("showName", false);
		String otherValue = this.getBusinessProperties(param).toString();
		// The page function receives the JS id (activity id, underscore, sanitized uid, position),
		// the big photo path and the position.
		String fn = Html.toCallJS("getUserPhotoIconDataAttr", new Object[] { activity.getId() + "_" + this.getJSUID(uid) + position, bigPath, position });
		// The final character of the generated call text is dropped so the expression can sit
		// inside the headIconJson.push(...) that getHeadIconJS writes around it.
		return fn.substring(0, fn.length() - 1);
	}

	/**
	 * An empty or null uid gives an empty string. Otherwise hyphens, plus signs, asterisks and
	 * slashes are removed, and if the user cache knows the uid, its unique id with hyphens removed
	 * is used instead. The result goes into JavaScript ids and variable names; for example, the
	 * unknown uid a-b/c becomes abc.
	 */
	private String getJSUID(String uid) {
		if (UtilString.isEmpty(uid)) {
			return "";
		}
		UserModel um = UserCache.getModel(uid);
		// replaceAll takes regular expressions, so + and * are escaped; - and / need no escape.
		String userId = uid.replaceAll("-", "").replaceAll("\\+", "").replaceAll("\\*", "").replaceAll("/", "");
		if (um != null) {
			userId = um.getUniqueId().replace("-", "");
		}
		return userId;
	}

	/**
	 * 将用户头像裁剪为小图标并做圆角处理
	 * 
	 * @param uid
	 *            用户ID，作为小图标文件名
	 */
	private void cutPhoto(String uid) {
		// 剪切后图片的宽度大小px
		int cutW = 28;
		// 剪切后图片的高度大小px
		int cutH = 28;
		String fileName = uid;
		String srcImageFile = null;// 源切割图片的路径
		String targerImage = null;
		// Any failure while loading, scaling or writing is caught and ignored, so a missing
		// thumbnail falls back to the default icon in getHeadIcon.
		try {
			File targerImageDir = new File(targerImage);
			File file = new File(srcImageFile);
			// The thumbnail is named after the user id with a _small.jpg suffix inside the target
			// directory.
			File small = new File(targerImageDir + "/" + fileName + "_small.jpg");
			// 如果原图片不存在，则不裁剪
			if (file.exists()) {
				BufferedImage bi = ImageIO.read(file);
				// 原图片宽度大小px
				int srcWidth = bi.getWidth();
				// 原图片高度大小px
				int srcHeight = bi.getHeight();
				// 切割时X（横坐标 左上角已为原点）位置
				int x = 0;
				// 切割时Y（纵坐标 左上角已为原点）位置
				int y = 0;
				// 切图的宽度
				int w = srcWidth;
				// 切图的高度
				int h = srcHeight;
				// The crop rectangle spans the whole source (origin 0,0 with the source's own
				// width and height), so nothing is cut away. The shrink to 28 by 28 happens when
				// drawImage scales the image into tag.
				Image image = bi.getScaledInstance(srcWidth, srcHeight, Image.SCALE_DEFAULT);
				ImageFilter cropFilter = new CropImageFilter(x, y, w, h);
				Image img = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), cropFilter));
				// TYPE_INT_RGB has no alpha channel, which matches the JPEG output written below.
				BufferedImage tag = new BufferedImage(cutW, cutH, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2d = tag.createGraphics();
				image = g2d.getDeviceConfiguration().createCompatibleImage(cutW, cutH, Transparency.TRANSLUCENT);
				g2d.dispose();
				g2d = tag.createGraphics();
				g2d.drawImage(img, 0, 0, cutW, cutH, null);
				g2d.dispose();
				ImageIO.write(tag, "JPEG", small);
			}
			// Rounds the thumbnail with a corner arc of 50 and overwrites the same file.
			BufferedImage bi = this.makeRoundedCorner(ImageIO.read(small), 50);
			ImageIO.write(bi, "JPEG", small);
		} catch (Exception e) {
		}
	}

	/**
	 * 创建头像圆角图
	 * 
	 * @param image
	 * @param cornerRadius
	 * @return
	 */
	private BufferedImage makeRoundedCorner(BufferedImage image, int cornerRadius) {
		int w = image.getWidth();
		int h = image.getHeight();
		// The output has the same width and height as the input and no alpha channel.
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = output.createGraphics();
		g2d.setComposite(AlphaComposite.Src);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Color.WHITE);
		g2d.fill(new RoundRectangle2D.Float(0, 0, w, h, cornerRadius, cornerRadius));
		// A white rounded rectangle is painted first with Src, then the image is drawn with
		// SrcAtop so it is composited against that shape. The order of the two composites matters.
		g2d.setComposite(AlphaComposite.SrcAtop);
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return output;
	}

	/**
	 * 业务主题－标识当前状态
	 * 
	 * @param id
	 * @param state
	 * @param modelType
	 * @return
	 */
	public String getActivityStateJS(String id, String state, String modelType) {
		// Emits the node id onto stateJsonIds and wraps the call expression from getActivityState
		// in stateJson.push. The id only names the pushed entry; it is not passed to the page
		// function.
		StringBuilder sb = new StringBuilder();
		sb.append("\t").append("stateJsonIds.push('" + id + "')\n");
		sb.append("\t").append("stateJson.push(");
		sb.append(this.getActivityState(id, state, modelType));

		sb.append(");\n");
		return sb.toString();
	}

	private String getActivityState(String id, String state, String modelType) {
		JSONObject param = new JSONObject();
		// 水平位置
		param.put("horizontal", "width-40");
		// 垂直位置
		param.put("vertical", "height");

		// icon starts as the image folder and gets a file name and .png appended. Complete and end
		// share complete.png, 0 is waiting and suspend maps to hang.png. An unlisted state leaves
		// name empty and icon as the folder plus .png.
		String icon = "../commons/img/worklist/flowTracing/";
		// 状态名称
		String name = "";
		{
			if (state.equals("complete") || state.equals("end")) {
				// This two-argument lookup passes no language, unlike the user-context lookups
				// elsewhere in the class.
				name = I18nRes.findValue("_bpm.portal", "完成");
				icon += "complete";
			} else if (state.equals("active")) {
				name = I18nRes.findValue("_bpm.portal", "执行中");
				icon += "running";
			} else if (state.equals("0")) {
				name = I18nRes.findValue("_bpm.portal", "等待");
				icon += "waiting";
			} else if (state.equals("compensate")) {
				name = I18nRes.findValue("_bpm.portal", "补偿");
				icon += "compensate";
			} else if (state.equals("delete")) {
				name = I18nRes.findValue("_bpm.portal", "删除");
				icon += "delete";
			} else if (state.equals("error")) {
				name = I18nRes.findValue("_bpm.portal", "错误");
				// Here error uses error.png, while the text-label methods show delete.png for
				// error.
				icon += "error";
			} else if (state.equals("cancel")) {
				name = I18nRes.findValue("_bpm.portal", "取消");
				icon += "cancel";
			} else if (state.equals("suspend")) {
				name = I18nRes.findValue("_bpm.portal", "挂起");
				icon += "hang";
			} else if (state.equals("terminate")) {
				name = I18nRes.findValue("_bpm.portal", "终止");
				icon += "terminate";
			}
		}
		icon += ".png";
		// 头像位置
		param.put("showPosition", "0");
		// 名字是否显示
		param.put("showName", true);
		String otherValue = this.getBusinessProperties(param).toString();
		// Only the icon path, the translated name and modelType reach the page function; the
		// offsets and flags set above stay in param.
		String fn = Html.toCallJS("getStateDataAttr", new Object[] { icon, name, modelType });

		// As in getHeadIcon, the last character is dropped so the call fits inside
		// stateJson.push(...).
		return fn.substring(0, fn.length() - 1);
	}

	/**
	 * Starts from a full default property set, then copies every param entry over it, so the
	 * caller's values win key by key. Example: a head icon's width 28 replaces 52, while category
	 * stays custom and dataType stays String. Returns the JSON text.
	 */
	private String getBusinessProperties(JSONObject param) {
		JSONObject bp = new JSONObject();
		bp.put("icon", "");
		bp.put("name", "");
		bp.put("showPosition", "0");
		bp.put("showName", "");
		bp.put("width", "52");
		bp.put("height", "40");
		// 主题的必备参数
		// 是否显示
		bp.put("isShow", true);
		// 显示格式
		bp.put("showType", "Icon");
		// 水平位置
		bp.put("horizontal", "");
		// 垂直位置
		bp.put("vertical", "");
		// 页面属性分类
		bp.put("category", "custom");
		// 唯一关键字
		bp.put("uuid", "");
		// 属性值
		bp.put("value", "");
		// 附加信息
		bp.put("extend", "");
		// 字段类型
		bp.put("dataType", "String");

		// putAll must come after the defaults; in the reverse order the defaults would overwrite
		// the caller's values.
		bp.putAll(param);
		return bp.toString();
	}

	/**
	 * 流程开始节点的提示信息
	 * 
	 * @param start
	 * @param subProcessInst
	 * @return
	 */
	public String getStartEventTipInfo(StartEventModel start, ProcessInstance subProcessInst) {
		// Registers the start node id in tipInfoIds and declares a var named after that id. The
		// var holds a single-quoted HTML string: the ended or running status, then the start time
		// formatted by UtilDate.datetimeFormat.
		StringBuilder sb = new StringBuilder();
		sb.append("\t").append("tipInfoIds.push('" + start.getId() + "');\n");
		sb.append("\t").append("var " + start.getId() + " = '");
		// The status comes from subProcessInst.isEnd(), so the start node of a finished instance
		// shows the ended text.
		sb.append("<span>" + (subProcessInst.isEnd() ? I18nRes.findValue("_bpm.portal", "已结束") : I18nRes.findValue("_bpm.portal", "正在执行")) + "</span>").append("<br/>");
		sb.append(I18nRes.findValue("_bpm.portal", "启动时间")).append(':').append(UtilDate.datetimeFormat(subProcessInst.getStartTime())).append("<br/>");
		sb.append("';\n");
		return sb.toString();
	}

	/**
	 * 流程结束节点的提示信息
	 * 
	 * @param end
	 * @param subProcessInst
	 * @return
	 */
	public String getEndEventTipInfo(EndEventModel end, ProcessInstance subProcessInst) {
		StringBuilder sb = new StringBuilder();
		// Nothing is emitted until the instance has ended, so the end node of a running instance
		// gets no tip id or var.
		if (subProcessInst.isEnd()) {
			sb.append("\t").append("tipInfoIds.push('" + end.getId() + "');\n");
			sb.append("\t").append("var " + end.getId() + " = '");
			sb.append("<span>" + I18nRes.findValue("_bpm.portal", "已结束") + "</span>").append("<br/>");
			sb.append(I18nRes.findValue("_bpm.portal", "结束时间")).append(':').append(UtilDate.datetimeFormat(subProcessInst.getEndTime())).append("<br/>");
			sb.append("';\n");
		}
		return sb.toString();
	}

	/**
	 * 服务节点的提示信息
	 * 
	 * @param activity
	 * @param taskInst
	 * @return
	 */
	public String getServiceTipInfo(ActivityModel activity, TaskInstance taskInst) {
		ServiceTaskModel model = null;
		// Only ServiceTaskModel activities produce output; any other activity type returns the
		// empty string.
		if (activity instanceof ServiceTaskModel) {
			model = (ServiceTaskModel) activity;
		}
		if (model != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("\t").append("tipInfoIds.push('" + activity.getId() + "');\n");
			sb.append("\t").append("var " + activity.getId() + " = '");
			// The activity name is HTML-escaped before it goes into the single-quoted value.
			sb.append("<span>" + Html.escape(activity.getName()) + "</span>").append("<br/>");
			sb.append(I18nRes.findValue("_bpm.portal", "执行时间")).append(UtilDate.datetimeFormat(taskInst.getBeginTime())).append("<br/>");
			// Async service tasks show a fixed cannot-be-measured message instead of a duration.
			if (model.isAsync()) {
				sb.append(I18nRes.findValue("_bpm.portal", "耗　　时")).append(I18nRes.findValue("_bpm.portal", "异步模式，无法获取")).append("<br/>");
			} else {
				double hs = 0.0d;
				Timestamp endTime = null;
				if (taskInst instanceof HistoryTaskInstance) {
					endTime = ((HistoryTaskInstance) taskInst).getEndTime();
				}
				Timestamp startTime = taskInst.getBeginTime();
				if (endTime != null) {
					// The millisecond difference is divided by 1000 as a long before widening, so
					// the duration is whole seconds: 2500 ms gives 2.0 and the text 2.0秒. Active
					// tasks have no end time and show an empty duration.
					hs = ((endTime.getTime() - startTime.getTime()) / 1000);
				}
				sb.append(I18nRes.findValue("_bpm.portal", "耗　　时")).append(endTime == null ? "" : (hs + "秒")).append("<br/>");
			}
			// An empty control state adds the exception-info label line.
			if (taskInst.getControlState().equals("")) {
				sb.append(I18nRes.findValue("_bpm.portal", "异常信息")).append("<br/>");// 异常信息
			}
			sb.append("';\n");
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Convenience form with no index, so the generated var name gets no numeric suffix.
	 */
	public String getUserTipInfo(ActivityModel activity, TaskInstance taskInst, TaskMIDModel taskMultiDispatchPointModel, List<TaskCommentModel> taskCommentList) {
		return this.getUserTipInfo(activity, taskInst, taskMultiDispatchPointModel, taskCommentList, null);
	}

	/**
	 * Builds the hover text for the user of a user-task node. The user comes from taskInst, or
	 * from taskMultiDispatchPointModel when that is given, since it is read last. Department and
	 * role ids follow the same order, but the multi-instance record wins only when its state is
	 * not 1. When activity is non-null the text is wrapped in a var named after the activity and
	 * the sanitized user id; otherwise it is returned as bare HTML.
	 */
	public String getUserTipInfo(ActivityModel activity, TaskInstance taskInst, TaskMIDModel taskMultiDispatchPointModel, List<TaskCommentModel> taskCommentList, Integer index) {
		StringBuilder sb = new StringBuilder();
		String uid = "";
		String transferToDo = null;
		String otherTaskUserInfo = "";
		String opRoleName = "";
		String opDeptName = "";
		// 是否显示用户ID
		boolean showUid = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "trackShowUserId", false);

		// 历史任务的KEY
		if (taskInst != null) {
			// History tasks take their target directly; only active tasks can take the no-executor
			// early exit below.
			if (taskInst instanceof HistoryTaskInstance) {
				uid = taskInst.getTarget();
			} else {
				// 没有执行人时，只显示接收时间
				if (UtilString.isEmpty(taskInst.getTarget())) {
					// The no-executor label appears only for userTask activities, but every active
					// task without a target still gets its receive time. The method returns here
					// as bare HTML, without the var wrapper, comments or delegate info.
					if (taskInst.getActivityType().equals("userTask")) {
						sb.append("<span>").append(I18nRes.findValue("_bpm.portal", "无执行人")).append("<br/>");
					}
					sb.append(I18nRes.findValue("_bpm.portal", "接收时间")).append(": ").append(taskInst.getBeginTime() != null ? UtilDate.datetimeFormat(taskInst.getBeginTime()) : "");
					return sb.toString();
				} else {
					uid = taskInst.getTarget();
				}
			}
			// Only comments whose task instance id matches this task are read. Each match
			// overwrites the operator position and department names, so the last match wins unless
			// a transfer comment (转办) comes first, which stops the loop.
			for (TaskCommentModel taskCommentModel : taskCommentList) {
				if (!taskCommentModel.getTaskInstId().equals(taskInst.getId())) {
					continue;
				}
				opRoleName = taskCommentModel.getPositionName();
				opDeptName = taskCommentModel.getDepartmentName();
				if ("转办".equals(taskCommentModel.getActionName())) {
					// 增加角色
					RoleModel rm = RoleCache.getModel(taskInst.getTargetRoleId());
					// For a transfer, the role and department shown come from the task's current
					// target, with a not-found text when the cache has no entry.
					DepartmentModel dm = DepartmentCache.getModel(taskInst.getTargetDepartmentId());
					opRoleName = rm == null ? I18nRes.findValue("_bpm.portal", "未找到该角色信息") : rm.getName();
					opDeptName = dm == null ? I18nRes.findValue("_bpm.portal", "未找到该部门信息") : dm.getName();

					String first = SDK.getORGAPI().getUserNames(taskCommentModel.getCreateUser()) + (showUid ? ("<" + taskCommentModel.getCreateUser() + ">") : "");
					String second = SDK.getORGAPI().getUserNames(taskInst.getTarget()) + (showUid ? ("<" + taskInst.getTarget() + ">") : "");
					// The message names the comment's author as the one who transferred the task
					// and the task's target as the receiver. With trackShowUserId on, each name is
					// followed by its id in angle brackets.
					transferToDo = "<font color='yellow'>" + I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), "该任务由 {0} 转办给 {1} 处理", first, second) + "</font>";
					break;
				}
			}
			String delegateUser = taskInst.getDelegateUser();
			if (!UtilString.isEmpty(delegateUser)) {
				String info = "";
				String user = "";
				// Same delegate handling as getTaskControlState, except that the completed,
				// deleted, cancelled and terminated wordings apply only to history tasks; active
				// tasks keep the proxy wording.
				if (delegateUser.startsWith("##ParallelReceiveTask##")) {
					user = SDK.getORGAPI().getUserNames(delegateUser.substring("##ParallelReceiveTask##".length()));
					info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), "该任务由 {0} 抢先接收", user);
				} else {
					String langKey = "该任务由 {0} 代理办理";
					if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("complete")) {
						langKey = "该任务由 {0} 完成";
					} else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("delete")) {
						langKey = "该任务由 {0} 删除";
					} else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("cancel")) {
						langKey = "该任务由 {0} 取消";
					} else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("terminate")) {
						langKey = "该任务由 {0} 终止";
					}

					user = SDK.getORGAPI().getUserNames(delegateUser);
					info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), langKey, user);
				}
				otherTaskUserInfo = "<font color='yellow'>" + info + "</font><br/>";
			}
		}
		// 多实例任务的KEY
		if (taskMultiDispatchPointModel != null) {
			// A multi-instance record replaces the user taken from taskInst.
			uid = taskMultiDispatchPointModel.getTarget();
		}

		UserModel um = null;
		if (!UtilString.isEmpty(uid)) {
			um = UserCache.getModel(uid);
		}
		String deptId = "";
		String roleId = "";
		DepartmentModel dm = null;
		RoleModel rm = null;
		// company,dept,role
		if (roleId == null) {
			roleId = "";
		}
		DepartmentModel realDm = null;
		RoleModel realRm = null;
		if (taskInst != null) {
			@SuppressWarnings("unused")
			String companyId = taskInst.getTargetCompanyId();
			deptId = taskInst.getTargetDepartmentId();
			roleId = taskInst.getTargetRoleId();
		}

		// A multi-instance record in state 1 keeps the department and role from taskInst; any
		// other state takes them from the record.
		if (taskMultiDispatchPointModel != null && taskMultiDispatchPointModel.getState() != 1) {
			@SuppressWarnings("unused")
			String companyId = taskMultiDispatchPointModel.getTargetCompanyId();
			deptId = taskMultiDispatchPointModel.getTargetDepartmentId();
			roleId = taskMultiDispatchPointModel.getTargetRoleId();
		}
		// A null model from these caches leaves the default yellow 无 label in place for that
		// field.
		dm = DepartmentCache.getModel(deptId);
		rm = RoleCache.getModel(roleId);

		String name = "";
		String deptName = "<font color='yellow'>无</font>";
		String roleName = "<font color='yellow'>无</font>";
		// A closed user is shown by raw uid and keeps the 无 department and role labels; an unknown
		// uid is also shown as itself.
		if (um != null) {
			// 用户名或用户ID
			if (um.isClosed()) {
				name = uid;
			} else {
				name = um.getUserNameI18N();
			}
			if (dm != null && !um.isClosed()) {
				deptName = Html.escape(dm.getNameI18N());
			}
			if (rm != null && !um.isClosed()) {
				roleName = Html.escape(rm.getNameI18N());
			}

			if (dm != null && realDm != null && !um.isClosed()) {
				if (!dm.getId().equals(realDm.getId())) {
					deptName = "<font color='yellow'>" + Html.escape(dm.getNameI18N()) + "</font>";
				} else {
					deptName = Html.escape(dm.getNameI18N());
				}
			}

			if (rm != null && realRm != null && !um.isClosed()) {
				if (!UtilString.isEmpty(opRoleName) && !realRm.getName().equals(opRoleName)) {
					roleName = "<font color='yellow'>" + Html.escape(opRoleName) + "</font>";
				} else {
					roleName = Html.escape(rm.getNameI18N());
				}
			}

			// A department recorded on the task's comment overrides the cache name: a match keeps
			// the translated name, and a mismatch shows the recorded name in yellow.
			if (dm != null && !um.isClosed() && !UtilString.isEmpty(opDeptName)) {
				if (dm.getName().equals(opDeptName)) {
					deptName = Html.escape(dm.getNameI18N());
				} else {
					deptName = "<font color='yellow'>" + Html.escape(opDeptName) + "</font>";
				}
			}

			// A role recorded in a comment replaces the role name here; for users who are not
			// part-time, the block further down may replace it again.
			if (rm != null && !um.isClosed()) {
				// 有审批记录时，取记录中的角色
				roleName = Html.escape(rm.getNameI18N());
				if (!UtilString.isEmpty(opRoleName)) {
					roleName = Html.escape(opRoleName);
				}
			}

		} else {
			name = uid;
		}

		// 多实例需求
		if (activity != null) {
			// Example: activity act1, unknown uid u-9 and index 2 produce var act1_u92 = "
			// followed by the HTML, closed later with ";.
			sb.append("var " + activity.getId() + "_" + this.getJSUID(uid));
			if (index != null) {
				sb.append(index.intValue());
			}
			sb.append(" = \"");
		}

		if (!UtilString.isEmpty(uid)) {
			// &#60; and &#62; are the HTML entities for < and >, so with trackShowUserId on the
			// text reads like Name<u9>; only the name part is escaped.
			name = showUid ? (Html.escape(name) + "&#60;" + uid + "&#62;") : Html.escape(name);
			// isPartTime holds when there is a task and either the user is unknown or the user's
			// main role differs from the task's target role; it turns the department, and later
			// the role, yellow.
			boolean isPartTime = taskInst != null && (um == null || !um.getRoleId().equals(taskInst.getTargetRoleId()));
			sb.append("<span>").append(name + "(" + (isPartTime ? "<span style='color:yellow;'>" + deptName + "</span>" : deptName) + ")").append("</span>").append("<br/>");
			if (taskInst != null) {
				sb.append(I18nRes.findValue("_bpm.portal", "接收时间")).append(": ").append(taskInst.getBeginTime() != null ? UtilDate.datetimeFormat(taskInst.getBeginTime()) : "").append("<br/>");
				sb.append(I18nRes.findValue("_bpm.portal", "阅读时间")).append(": ").append(taskInst.getReadTime() != null ? UtilDate.datetimeFormat(taskInst.getReadTime()) : "").append("<br/>");

				if (taskInst instanceof HistoryTaskInstance) {
					HistoryTaskInstance taskInstanceHistoryModel = (HistoryTaskInstance) taskInst;
					sb.append(I18nRes.findValue("_bpm.portal", "处理时间")).append(": ").append(taskInstanceHistoryModel.getEndTime() != null ? UtilDate.datetimeFormat(taskInstanceHistoryModel.getEndTime()) : "").append("<br/>");
				} else {
					sb.append(I18nRes.findValue("_bpm.portal", "处理时间")).append(": ").append("<br/>");
				}
			}
			// A multi-instance record not in state 1 shows the receive time as waiting and leaves
			// the read and handle times empty.
			if (taskMultiDispatchPointModel != null && taskMultiDispatchPointModel.getState() != 1) {
				sb.append(I18nRes.findValue("_bpm.portal", "接收时间")).append(": ").append(I18nRes.findValue("_bpm.portal", "等待")).append("<br/>");
				sb.append(I18nRes.findValue("_bpm.portal", "阅读时间")).append(": ").append("<br/>");
				sb.append(I18nRes.findValue("_bpm.portal", "处理时间")).append(": ").append("<br/>");
			}
			// The role text is settled here. Part-time users keep the text chosen above, in
			// yellow. Others show their position name when pcCommentSignature is positionName (its
			// value when the property is empty) and a position is set; otherwise they show the
			// cache role name when one was found, or else keep the earlier text.
			if (isPartTime) {
				roleName = "<span style='color:yellow;'>" + roleName + "</span>";
			} else {
				String pcCommentSignature = SDK.getAppAPI().getProperty("_bpm.portal", "pcCommentSignature");
				if (UtilString.isEmpty(pcCommentSignature)) {
					pcCommentSignature = "positionName";
				}

				if ("positionName".equals(pcCommentSignature) && um != null && UtilString.isNotEmpty(um.getPositionName())) {
					roleName = Html.escape(um.getPositionName());
				} else if (rm != null) {
					roleName = Html.escape(rm.getNameI18N());
				}
			}
			sb.append(I18nRes.findValue("_bpm.portal", "角色")).append(": ").append(roleName).append("<br/>");
			// Delegate or grab information, when present, follows the role line.
			if (!UtilString.isEmpty(otherTaskUserInfo)) {
				sb.append(otherTaskUserInfo);
			}
		}

		// The transfer message is appended even when uid is empty.
		if (transferToDo != null) {
			sb.append(transferToDo);
		}
		if (activity != null) {
			sb.append("\";\n");
		}
		return sb.toString();
	}

	public TaskInstance getTaskInstanceById(List<TaskInstance> taskActive, List<HistoryTaskInstance> taskHistory, String taskInstId) {
		TaskInstance model = null;
		// When both lists are null the task is loaded through TaskAPIManager. Otherwise active
		// tasks are searched before history tasks and the first id match is returned, so in that
		// branch both lists must be non-null or the loop throws NullPointerException. No match
		// returns null.
		if (taskActive == null && taskHistory == null) {
			model = TaskAPIManager.getInstance().getInstance(taskInstId);
		} else {
			for (TaskInstance taskInstance : taskActive) {
				if (taskInstance.getId().equals(taskInstId)) {
					model = taskInstance;
					return model;
				}
			}
			for (HistoryTaskInstance historyTaskInstance : taskHistory) {
				if (historyTaskInstance.getId().equals(taskInstId)) {
					model = historyTaskInstance;
					return model;
				}
			}
		}
		return model;
	}

	/**
	 * Concatenates adhoc and then circulate; StringBuilder appends a null argument as the text
	 * null.
	 */
	public String getTitle(String adhoc, String circulate) {
		StringBuilder title = new StringBuilder();
		this.getTitleStr(adhoc, circulate, title);
		return title.toString();
	}

	private void getTitleStr(String adhoc, String circulate, StringBuilder title) {
		title.append(adhoc);
		title.append(circulate);
	}

	/**
	 * 在taskList中查找ActivityDefId == activityDefId 的任务实例
	 * 
	 * @param taskList
	 * @param activityDefId
	 * @return
	 */
	public List<TaskInstance> findTask(List<TaskInstance> taskList, String activityDefId) {
		// Returns a new list in input order and leaves the input unchanged. Each element's own id
		// is compared, so a null activityDefId argument matches nothing, while a null taskList
		// throws.
		List<TaskInstance> newList = new ArrayList<TaskInstance>();
		for (TaskInstance taskInstance : taskList) {
			if (taskInstance.getActivityDefId().equals(activityDefId)) {
				newList.add(taskInstance);
			}
		}
		return newList;
	}

	/**
	 * 在taskList中查找ActivityDefId == activityDefId 的历史任务实例
	 * 
	 * @param taskList
	 * @param activityDefId
	 * @return
	 */
	public List<HistoryTaskInstance> findHistoryTask(List<HistoryTaskInstance> taskList, String activityDefId) {
		// Same filtering as findTask, applied to history tasks.
		List<HistoryTaskInstance> newList = new ArrayList<HistoryTaskInstance>();
		for (HistoryTaskInstance taskInstance : taskList) {
			if (taskInstance.getActivityDefId().equals(activityDefId)) {
				newList.add(taskInstance);
			}
		}
		return newList;
	}

	/**
	 * 根据节点ActivityDefId ,返回流入的流程线
	 * 
	 * @param listAll
	 * @param activityDefId
	 * @return
	 */
	public List<TransitionInstanceModel> findIncomingByProcessNode(List<TransitionInstanceModel> listAll, String activityDefId) {
		List<TransitionInstanceModel> newList = new ArrayList<TransitionInstanceModel>();
		for (TransitionInstanceModel transitionInstanceModel : listAll) {
			// Incoming lines are those whose target is the given node.
			if (transitionInstanceModel.getTargetDefId().equals(activityDefId)) {
				newList.add(transitionInstanceModel);
			}
		}
		return newList;
	}

	/**
	 * 根据节点ActivityDefId ,返回流出的流程线
	 * 
	 * @param listAll
	 * @param activityDefId
	 * @return
	 */
	public List<TransitionInstanceModel> findSourceByProcessNode(List<TransitionInstanceModel> listAll, String activityDefId) {
		List<TransitionInstanceModel> newList = new ArrayList<TransitionInstanceModel>();
		for (TransitionInstanceModel transitionInstanceModel : listAll) {
			// Outgoing lines are those whose source is the given node.
			if (transitionInstanceModel.getSourceDefId().equals(activityDefId)) {
				newList.add(transitionInstanceModel);
			}
		}
		return newList;
	}

	/**
	 * 根据节点ActivityDefId ,返回指定活动状态的流入流程线
	 * 
	 * @param listAll
	 * @param activityDefId
	 * @param isActive
	 * @return
	 */
	public List<TransitionInstanceModel> findIncomingByProcessNode(List<TransitionInstanceModel> listAll, String activityDefId, boolean isActive) {
		List<TransitionInstanceModel> newList = new ArrayList<TransitionInstanceModel>();
		for (TransitionInstanceModel transitionInstanceModel : listAll) {
			// The line's active flag must also equal isActive, so passing false selects only
			// inactive incoming lines.
			if (transitionInstanceModel.getTargetDefId().equals(activityDefId) && transitionInstanceModel.isActive() == isActive) {
				newList.add(transitionInstanceModel);
			}
		}
		return newList;
	}

	/**
	 * 返回activityDefId节点状态为0或1的多实例
	 * 
	 * @param taskMIDList
	 * @param activityDefId
	 * @return
	 */
	public List<TaskMIDModel> findTaskMID(List<TaskMIDModel> taskMIDList, String activityDefId) {
		List<TaskMIDModel> newList = new ArrayList<TaskMIDModel>();
		for (TaskMIDModel taskMIDModel : taskMIDList) {
			if (taskMIDModel.getActivityDefId().equals(activityDefId)) {
				// Keeps only records in state 0 or 1 for this activity; records in any other state
				// are skipped.
				if (taskMIDModel.getState() == 0 || 1 == taskMIDModel.getState()) {
					newList.add(taskMIDModel);
				}
			}
		}
		return newList;
	}
}
