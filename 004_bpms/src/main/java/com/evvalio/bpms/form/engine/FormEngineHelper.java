package com.evvalio.bpms.form.engine;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.ProcessACCM;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.common.datetime.FormUIComponentDateTimeImpl;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 表单引擎的帮助类
 */
public class FormEngineHelper {
	private static FormEngineHelper helper;
	/**
	 * Flag 2 makes the match ignore case, so ".PNG" matches as well as ".png".
	 */
	private static Pattern IMG;

	private FormEngineHelper() {
	}

	static {
		helper = new FormEngineHelper();
		IMG = Pattern.compile("(\\.)(jpg|png|bmp|jpeg|gif)", 2);
	}

	public static FormEngineHelper getInstance() {
		return helper;
	}


	/**
	 * Delegated tasks skip every rule below. A refusal is logged with the process instance id and
	 * title, which stay empty when there is no instance.
	 */
	public boolean checkAccessSecurity(FormEngineContext fec) {
		TaskInstance taskInst = fec.getProcessExecutionContext().getTaskInstance();
		boolean isDelegateTask = taskInst != null ? getInstance().isDelegateTask(fec.getUserContext(), taskInst)
				: false;
		if (isDelegateTask) {
			/**
			 * 委托的任务直接放行
			 */
			return true;
		}
		boolean check = checkAccessSecurityInner(fec);
		if (!check) {
			String id = "";
			String title = "";
			if (fec.getProcessExecutionContext() != null
					&& fec.getProcessExecutionContext().getProcessInstance() != null) {
				id = fec.getProcessExecutionContext().getProcessInstance().getId();
				title = fec.getProcessExecutionContext().getProcessInstance().getTitle();
			}
			String msg = "越权访问流程实例[" + id + "]的[" + title + "]表单的数据时被拒绝";
			SDK.getLogAPI().unauthorizedAccess(fec.getUserContext(), msg);
		}
		return check;
	}

	/**
	 * Decides visibility of a process form. With no process definition access is refused. If the
	 * access security type is anything but 1, access is allowed. Otherwise the user must match one
	 * of the rules below, or else hold the VISIT permission on the process definition.
	 */
	private boolean checkAccessSecurityInner(FormEngineContext fec) {
		/**
		 * [安全校验]
		 */
		if (fec.getProcessDefinition() != null) {
			if (fec.getProcessDefinition().getAccessSecurityType() == 1) {
				// 对于流程实例正显示的表单或者查看，必须验证是否具备访问权限
				String uid = fec.getUserContext().getUID();
				// For engine type 1, only the process creator passes here. Everyone else falls
				// straight to the permission check.
				if (fec.getProcessDefinition().getEngineType() == 1) {
					// 判断是否流程的创建人
					if (fec.getProcessExecutionContext().getProcessInstance() != null
							&& uid.equals(fec.getProcessExecutionContext().getProcessInstance().getCreateUser())) {
						return true;
					}
				} else {
					/**
					 * 判断是否拿取或待办的环节责任人
					 */
					TaskInstance taskInstance = fec.getProcessExecutionContext().getTaskInstance();
					// A claimable task admits members of its claim resource: claim type 1 for a
					// department, 2 for a role, 3 for a team. Other claim types admit no one here.
					if (taskInstance != null && TaskAPIManager.getInstance().isClaimTask(taskInstance)) {
						int claimType = taskInstance.getClaimType();
						String claimResourceId = taskInstance.getClaimResourceId();
						List<UserMapModel> mapListOfUser = UserMapCache.getMapListOfUser(uid);
						if (claimType == 1) {
							/**
							 * 判断当前用户所在部门列表
							 */
							if (claimResourceId.equals(fec.getUserContext().getDepartmentModel().getId())) {
								return true;
							}
							for (UserMapModel userMapModel : mapListOfUser) {
								DepartmentModel d = DepartmentCache.getModel(userMapModel.getDepartmentId());
								if (d != null && d.getId().equalsIgnoreCase(claimResourceId)) {
									return true;
								}
							}
						} else if (claimType == 2) {
							/**
							 * 判断当前用户所拥有的角色列表
							 */
							if (claimResourceId.equals(fec.getUserContext().getRoleModel().getId())) {
								return true;
							}
							for (UserMapModel userMapModel : mapListOfUser) {
								RoleModel r = RoleCache.getModel(userMapModel.getRoleId());
								if (r != null && r.getId().equalsIgnoreCase(claimResourceId)) {
									return true;
								}
							}
						} else if (claimType == 3) {
							/**
							 * 根据人员id，查所在的小组
							 */
							List<TeamModel> listByUser = TeamCache.getListByUser(uid);
							for (TeamModel teamModel : listByUser) {
								if (claimResourceId.equals(teamModel.getId())) {
									return true;
								}
							}
						}
					}

					// Anyone who already holds a history task for this process instance may still
					// view the form.
					long count = SDK.getHistoryTaskQueryAPI().processInstId(
							fec.getProcessExecutionContext().getProcessInstance().getId()).target(uid).supportUnion()
							.count();
					if (count > 0) {
						return true;
					}
				}
				// 进行授权验证
				return AccessControlAPI.getInstance().havingPermission(fec.getUserContext(), ProcessACCM.resourceType,
						String.valueOf(fec.getProcessDefinition().getId()), ProcessACCM.VISIT.getType());
			}
			return true;
		}
		return false;
	}

	/**
	 * Used with find(), so any of the three calls anywhere in the expression counts as a sequence.
	 */
	private static Pattern p = Pattern
			.compile(".*@sequence\\(.*\\)|@sequenceYear\\(.*\\)|@sequenceMonth\\(.*\\).*");

	private String getSequencePlaceholder() {
		return "Auto Sequence";
	}

	/**
	 * 执行流水号表达式生成序列号
	 * 
	 * @param expression
	 * @param fec
	 * @return
	 */
	private String generateSequence(String expression, FormEngineContext fec) {
		return SDK.getRuleAPI().executeAtScript(expression, fec);
	}

	public boolean isSequenceExp(String expression) {
		// The plain contains check cheaply rules out most expressions before the regex runs.
		return expression.contains("@seq") && p.matcher(expression).find();
	}

	protected BO convertJSONDataToBO(FormEngineContext context, JSONObject jsonBoData, FormItemModel formItemModel,
			boolean isCopy, boolean isCreate, boolean isGrid) {
		BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		BO recordData = new BO();
		recordData.setId(jsonBoData.getString("ID"));
		List<BOItemModel> mapList = BOCache.getInstance().getBOItemList(metaDataModel);
		// The order of branches decides each value. A "!@" default is recomputed on every save,
		// whatever was submitted. Next come sequence and XCode generation. A field absent from the
		// JSON and not caught by those branches is skipped, so it is not set on the record at all.
		for (BOItemModel boItemModel : mapList) {
			String name = boItemModel.getName();
			String fieldValue = jsonBoData.getString(boItemModel.getName()) == null ? "" : jsonBoData
					.getString(boItemModel.getName());
			if (boItemModel.getDefaultValue().toLowerCase().indexOf("!@") > -1) {
				// 实时计算默认值
				String macro = SDK.getRuleAPI().executeAtScript(
						new UtilString(boItemModel.getDefaultValue()).replace("!@", "@"), context);
				fieldValue = macro;
			} else if (isCreate && getSequencePlaceholder().equals(fieldValue)
					&& isSequenceExp(boItemModel.getDefaultValue())) {
				// 流水号
				String macro = generateSequence(boItemModel.getDefaultValue(), context);
				fieldValue = macro;
			} else if ("AWSUI.XCode".equals(boItemModel.getComponentId())) {
				//序列号
				String setting = boItemModel.getComponentSetting();
				JSONObject configJson  = JSONObject.parseObject(setting);
				String codeInfo = configJson.getString("codeInfo");
				boolean realTimeComputationFlag = false;  //默认否
				if(codeInfo.toLowerCase().indexOf("!@")>-1){   //实时计算默认值
					realTimeComputationFlag = true;   //实时计算
				}
				// An XCode value is generated on create when the value is empty, or on every save
				// when codeInfo contains "!@". The source is chosen in order: a sequence default,
				// then any other default, then codeInfo.
				if((isCreate && UtilString.isEmpty(fieldValue)) || realTimeComputationFlag){
					if(isSequenceExp(boItemModel.getDefaultValue())){   //序列号字段，标准值支持流水号
						String macro = generateSequence(boItemModel.getDefaultValue(), context);
						fieldValue = macro;
					}else if(!UtilString.isEmpty(boItemModel.getDefaultValue())){   //序列号字段支持默认值表达式
						fieldValue = SDK.getRuleAPI().executeAtScript(boItemModel.getDefaultValue().replace("!@", "@"), context);
					}else{
						String macro = SDK.getRuleAPI().executeAtScript(
								new UtilString(codeInfo).replace("!@", "@"), context);
						fieldValue = macro;
					}
				}
			}else if (!jsonBoData.containsKey(name)) {
				continue;
			}
			// On copy, a non-copyable field with a default gets that default re-evaluated. Without
			// a default it is cleared. Copyable fields keep their value.
			if (isCopy) {
				if (boItemModel.getDefaultValue().length() > 0 && !boItemModel.isCopy()) {
					/* 执行复制的时候且字段不支持复制并且有设置字段默认表达式，执行该表达式 */
					fieldValue = getInstance().getBoItemDefaultValue(formItemModel, null, boItemModel, context,
							fieldValue);
				} else if (!boItemModel.isCopy()) {
					/* 执行复制的时候且字段不支持复制，置为空 */
					fieldValue = "";
				}
			}
			// A DATE column whose component is neither AWSUI.Date nor AWSUI.DateTime is not set on
			// the record.
			if (boItemModel.getColumnType().equals("DATE")) {
				String fmt = null;
				if (boItemModel.getComponentId().equals("AWSUI.Date")) {
					try {
						fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, context.getUserContext(), context
								.getProcessExecutionContext().getProcessInstance(), context
								.getProcessExecutionContext().getTaskInstance());
						recordData.set(name, UtilDate.parse(fieldValue, fmt));
					} catch (Exception e) {
						/*
						 * 再试一次long型的格式化
						 */
						try {
							recordData.set(name, new Date(Long.parseLong(fieldValue)));
						} catch (Exception e2) {
							throw new AWSException("字段["
									+ getInstance().getFieldTitle(context, boItemModel) + "("
									+ boItemModel.getName() + ")]值[" + fieldValue + "]不是日期yyyy-MM-dd类型的数据");
						}
					}
				}
				if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
					try {
						fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, context.getUserContext(), context
								.getProcessExecutionContext().getProcessInstance(), context
								.getProcessExecutionContext().getTaskInstance());
						recordData.set(name, UtilDate.parse(fieldValue, fmt));
					} catch (Exception e) {
						/*
						 * 再试一次long型的格式化
						 */
						try {
							recordData.set(name, new Date(Long.parseLong(fieldValue)));
						} catch (Exception e2) {
							throw new AWSException("字段["
									+ getInstance().getFieldTitle(context, boItemModel) + "("
									+ boItemModel.getName() + ")]值[" + fieldValue + "]不是日期时间" + fmt + "类型的数据");
						}
					}
				}
			} else if (boItemModel.getColumnType().equals("NUMBER")) {
				// Empty becomes 0 and thousands separators are removed (44 is ','). For example,
				// "1,234.5" becomes "1234.5".
				fieldValue = fieldValue.length() == 0 ? "0" : fieldValue;
				if (fieldValue.indexOf(44) > -1) {
					fieldValue = fieldValue.replaceAll(",", "");
				}
				String length = boItemModel.getLength();
				try {
					// 有小数位时按小数位数处理
					if (length.indexOf(',') > -1) {
						String len2 = length.split(",")[1];
						recordData.set(name, UtilNumber.fixPoint(fieldValue, Integer.parseInt(len2)));
					} else {
						recordData.set(name, Long.parseLong(fieldValue.replaceAll("\\..*$", "")));
					}
				} catch (Exception e) {
					throw new AWSException("字段["
							+ getInstance().getFieldTitle(context, boItemModel)
							+ "("
							+ boItemModel.getName()
							+ ")]不是数值类型的数据");
				}
			} else {
				recordData.set(name, fieldValue);
			}
		}
		String fieldTableBindId = "";
		// A grid row always takes fieldTableBindId when it is given. A non-grid form takes it only
		// when prevFormItemDefId is present and not "|". Otherwise the row binds to the process
		// instance.
		if (isGrid) {
			if (context.getExtendParams().containsKey("fieldTableBindId")) {
				fieldTableBindId = context.getExtendParams().get("fieldTableBindId").toString();
			}
		} else {
			if (context.getExtendParams().containsKey("fieldTableBindId")
					&& context.getExtendParams().containsKey("prevFormItemDefId")) {
				if (!"|".equals(context.getExtendParams().get("prevFormItemDefId").toString())) {
					fieldTableBindId = context.getExtendParams().get("fieldTableBindId").toString();
				}
			}
		}
		String bindId = "";
		if (!UtilString.isEmpty(fieldTableBindId)) {
			bindId = fieldTableBindId;
		} else {
			bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		}
		recordData.setBindId(bindId);
		recordData.setProcessDefId(context.getProcessDefinition().getId());
		if (jsonBoData.containsKey("CREATEDATE")) {
			String time = jsonBoData.getString("CREATEDATE");
			Timestamp createtime = UtilDate.parseTsFromDateTime(time);
			recordData.setCreateDate(createtime);
			// UPDATEDATE falls back to CREATEDATE only when the JSON does not carry its own.
			if (!jsonBoData.containsKey("UPDATEDATE")) {
				recordData.setUpdateDate(createtime);
			}
		}
		// CREATEUSER和UPDATEUSER
		if (isCreate) {
			recordData.setCreateUser(context.getUserContext().getUID());
		} else {
			recordData.setUpdateUser(context.getUserContext().getUID());
		}
		return recordData;
	}

	/**
	 * "!@" marks a deferred expression. It is turned into a normal "@" call so the rule engine
	 * evaluates it now.
	 */
	private String executeAtScript(FormItemModel formItemModel, BO boData, BOItemModel boItemModel,
			UserContext userContext, ProcessInstance processInst, TaskInstance taskInst) {
		UtilString utilString = new UtilString(boItemModel.getDefaultValue());
		ExpressionContext expressionContext = getExpressionContext(formItemModel, boData, boItemModel, userContext,
				processInst, taskInst);
		String fieldValue = SDK.getRuleAPI().executeAtScript(utilString.replace("!@", "@"), expressionContext);
		return fieldValue;
	}

	/**
	 * 获取AWS标签的HTML实例
	 * 
	 * @param fec
	 * @param html
	 * @param formReadonly
	 * @return
	 */
	public String getEvvalioTagHtml(FormEngineContext fec, String html, boolean formReadonly) {
		// Output order matters: import script, form control script, dialogs (desktop only), the
		// multi-form entry, the user HTML, and finally the state badge.
		boolean isMobile = isMobileDevice(fec.getUserContext());
		StringBuilder evvalio = new StringBuilder();
		// 解析表单插入的js对象
		evvalio
				.append("\n\n"
						+ HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.main.js.htm", null)
						+ "\n\n");
		// 生成表单所需JS
		evvalio.append(getFormControlHtml(fec));

		if (!isMobile) {
			// 非手机端生成弹窗
			evvalio.append(getActionDialogHtml(fec));
		}

		if (fec.getProcessDefinition() != null) {
			// 获取多表单的入口
			evvalio.append(getMultiFormList(fec.getUserContext(), fec.getProcessDefinition().getId(), fec
					.getUserTaskModel(), fec.getFormModel(), fec.getProcessExecutionContext().getProcessInstance()
					.getId(), fec.getOpenState()));
		}
		// 最后生成用户HTML
		evvalio.append(html);
		//打开状态为1或11时不显示state_logo
		boolean showProcessLogo = true;
		// Open states 1 and 11, and the print command, never show the state badge.
		if(fec.getOpenState()==1 || fec.getOpenState()==11){
			showProcessLogo = false;
		}
		/**
		 * 获取请求对象，取是否是打印的标记
		 */
		if(DispatcherRequest.getContext() != null && DispatcherRequest.getContext().getExchange() != null) {
			String cmd = DispatcherRequest.getContext().getExchange().getCmd();
			if("CLIENT_BPM_FORM_PAGE_PRINT".equals(cmd)) {
				showProcessLogo = false;
			}
		}
		if(showProcessLogo){
			// 流程实例表单动作状态角标显示实现(active是默认的)
			String processFormStateLogoCSS = SDK.getAppAPI().getProperty("_bpm.portal", "processFormStateLogoCSS");
			if(!UtilString.isEmpty(processFormStateLogoCSS)){
				JSONObject processFormStateLogoCSSObj = JSONObject.parseObject(processFormStateLogoCSS);
				// The badge appears only when the app property turns showProcessLogo on and the
				// task instance still exists.
				if(processFormStateLogoCSSObj.containsKey("showProcessLogo") && processFormStateLogoCSSObj.getBooleanValue("showProcessLogo")){    
					TaskInstance taskInstance = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(
							fec.getTaskInstanceId());
					if (taskInstance != null) {
						//获取css
						evvalio.append("<style> ");
						evvalio.append(".process_log");
						evvalio.append("{");
						if(processFormStateLogoCSSObj.containsKey("logoPosition")){   //页面logo位置
							JSONObject logoPosition = processFormStateLogoCSSObj.getJSONObject("logoPosition");
							String x = "";
							String y = "";
							if(logoPosition.containsKey("x")){
								x = logoPosition.getString("x");
							}
							if(logoPosition.containsKey("y")){
								y = logoPosition.getString("y");
							}
							// A missing coordinate becomes "0px" and a bare number gets "px"; "%"
							// and "px" are kept. A leading minus picks the opposite anchoring edge
							// and is stripped before output.
							if(UtilString.isEmpty(x)){
								x = "0px";
							}
							if(UtilString.isEmpty(y)){
								y = "0px";
							}
							if(!x.endsWith("%") && !x.endsWith("px")){
								x += "px";
							}
							if(!y.endsWith("%") && !y.endsWith("px")){
								y += "px";
							}
							if(x.startsWith("-") && y.startsWith("-")){   //bottom right
								evvalio.append("bottom:").append(y.replace("-", "")).append(";");
								evvalio.append("right:").append(x.replace("-", "")).append(";");
							} else if(!x.startsWith("-") && y.startsWith("-")){   //top right
								evvalio.append("top:").append(y.replace("-", "")).append(";");
								evvalio.append("right:").append(x).append(";");
							}else if(x.startsWith("-") && !y.startsWith("-")){  //bottom left
								evvalio.append("bottom:").append(y).append(";");
								evvalio.append("left:").append(x.replace("-", "")).append(";");
							}else if(!x.startsWith("-") && !y.startsWith("-")){    //top left
								evvalio.append("top:").append(y).append(";");
								evvalio.append("left:").append(x).append(";");
							}
						}
						evvalio.append("}");
						//角标显示
						JSONObject stateCssObj = null;  //自定义css样式项
						// The image suffix defaults to _cn. It becomes _en or _big5 only for those
						// exact language codes.
						String imgI18N = "_cn";
						if("en".equals(fec.getUserContext().getLanguage())){
							imgI18N = "_en";
						}else if("big5".equals(fec.getUserContext().getLanguage())){   //繁体
							imgI18N = "_big5";
						}
						if(processFormStateLogoCSSObj.containsKey("stateCss")){
							stateCssObj = processFormStateLogoCSSObj.getJSONObject("stateCss");
						}
						String logoClass = "state_active";
						String imgSrc = "../apps/_bpm.portal/img/process/process_active"+imgI18N+".png";
						ProcessInstance processInst = fec.getProcessExecutionContext().getProcessInstance();
						String processControlState = "";
						// With no process instance the state is empty, so the active badge is
						// shown.
						if (processInst != null) {
							processControlState = processInst.getControlState();
						}
						if (processControlState.equals("suspend")) {
							logoClass = "state_suspend";
							imgSrc = "../apps/_bpm.portal/img/process/process_suspend"+imgI18N+".png";
							// A custom imgSrc replaces the built-in image only when it is
							// non-empty. The CSS class stays tied to the state.
							if(stateCssObj!=null && stateCssObj.containsKey("suspend")){   //自定义配置项优先
								JSONObject activeObj = stateCssObj.getJSONObject("suspend");
								if(activeObj.containsKey("imgSrc") && (!UtilString.isEmpty(activeObj.getString("imgSrc")))){
									imgSrc = activeObj.getString("imgSrc");
								}
							}
						} else if (processControlState.equals("cancel")) {
							logoClass = "state_cancel";
							imgSrc = "../apps/_bpm.portal/img/process/process_cancel"+imgI18N+".png";
							if(stateCssObj!=null && stateCssObj.containsKey("cancel")){   //自定义配置项优先
								JSONObject activeObj = stateCssObj.getJSONObject("cancel");
								if(activeObj.containsKey("imgSrc") && (!UtilString.isEmpty(activeObj.getString("imgSrc")))){
									imgSrc = activeObj.getString("imgSrc");
								}
							}
						} else if (processControlState.equals("end")) {
							logoClass = "state_end";
							imgSrc = "../apps/_bpm.portal/img/process/process_end"+imgI18N+".png";
							if(stateCssObj!=null && stateCssObj.containsKey("end")){   //自定义配置项优先
								JSONObject activeObj = stateCssObj.getJSONObject("end");
								if(activeObj.containsKey("imgSrc") && (!UtilString.isEmpty(activeObj.getString("imgSrc")))){
									imgSrc = activeObj.getString("imgSrc");
								}
							}
						}else if (processControlState.equals("terminate")) {
							logoClass = "state_terminate";
							imgSrc = "../apps/_bpm.portal/img/process/process_terminate"+imgI18N+".png";
							if(stateCssObj!=null && stateCssObj.containsKey("terminate")){   //自定义配置项优先
								JSONObject activeObj = stateCssObj.getJSONObject("terminate");
								if(activeObj.containsKey("imgSrc") && (!UtilString.isEmpty(activeObj.getString("imgSrc")))){
									imgSrc = activeObj.getString("imgSrc");
								}
							}
						}else{
							if(stateCssObj!=null && stateCssObj.containsKey("active")){   //自定义配置项优先
								JSONObject activeObj = stateCssObj.getJSONObject("active");
								if(activeObj.containsKey("imgSrc") && (!UtilString.isEmpty(activeObj.getString("imgSrc")))){
									imgSrc = activeObj.getString("imgSrc");
								}
							}
						}
						//图片样式
						String imgStyle = "";
						if(processFormStateLogoCSSObj.containsKey("logoStyle")){
							JSONObject logoStyleObj = processFormStateLogoCSSObj.getJSONObject("logoStyle");
							if(logoStyleObj.containsKey("width")){
								String width = logoStyleObj.getString("width");
								// Empty or negative sizes are ignored. A bare number gets "px", so
								// "80" gives "width:80px;".
								if(!UtilString.isEmpty(width) && !width.startsWith("-")){
									imgStyle += "width:"+width+(!width.endsWith("%") && !width.endsWith("px")?"px;":";");
								}
							}
							if(logoStyleObj.containsKey("height")){
								String height = logoStyleObj.getString("height");
								if(!UtilString.isEmpty(height) && !height.startsWith("-")){
									imgStyle += "height:"+height+(!height.endsWith("%") && !height.endsWith("px")?"px;":";");
								}
							}
						}
						evvalio.append("</style>");
						// The fixed span sits above the page. The inline max size caps the image
						// at 120px unless logoStyle widens it.
						evvalio.append("<span style='position:fixed;margin-top:40px;z-index:666;' id='FORM_STATE_LOGO' class='process_log "+logoClass+"'>");
						evvalio.append("<img style='max-width:120px;max-height:120px;opacity:0.6;"+imgStyle+"' src='" + imgSrc + "'>");
						evvalio.append("</span>");
					}
				}
			}
		}
		return evvalio.toString();
	}
}
