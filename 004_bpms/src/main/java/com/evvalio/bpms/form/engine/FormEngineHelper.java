/*
 * Serves the form engine through one shared instance, turning BO metadata, process state and each
 * user task's authorization settings into the HTML, hidden inputs and JSON a form page needs, and
 * turning posted JSON rows back into BO records. Posted rows pass through convertJSONDataToBO,
 * which recomputes live defaults and sequences and parses dates and numbers before saving. A
 * field's visibility and read-only state come from the task's field settings, access control,
 * permission checks and before-load security rules. Those rules sit in the engine context's extend
 * params or in the execution context's parameters, and initFormBeforeLoadSecurity copies them
 * across. Authorization text is read either as a JSON array or as a legacy semicolon-delimited
 * string through getOPA and matchValue. Toolbars, multi-form tabs, import blocks and the status
 * badge are built by merging _bpm.portal templates with maps assembled here.
 */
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
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import jodd.util.StringUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.core.helper.FormPrintHelper;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.at.AtEngineHelper;
import com.evvalio.bpms.commons.at.ExpressionContextImpl;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.ui.common.currency.FormUIComponentCurrencyImpl;
import com.evvalio.bpms.ui.common.number.FormUIComponentNumberImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import java.util.Iterator;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.ui.adv.xcode.FormUIComponentXcodeImpl;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import java.sql.SQLException;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.client.worklist.web.WorkListWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormExtendToolbar;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormToolbar;
import com.evvalio.bpms.form.engine.plugin.FormToolbarActionExtendsManager;
import com.evvalio.bpms.form.engine.plugin.FormToolbarActionExtendsPluginProfile;
import com.evvalio.bpms.server.Quota;
import java.util.Collections;
import java.util.Comparator;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.commons.security.ac.model.FormBOACCM;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bpmn.engine.model.run.FormSnapshotModel;
import com.evvalio.bpms.commons.at.ConfigExpressionModel;
import com.evvalio.bpms.commons.at.ExpressionManager;
import com.evvalio.bpms.commons.editPermissions.AWSEditPermission;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.commons.security.delegation.DelegationAPIManager;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilFile;
import java.io.IOException;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorHelper;
import com.evvalio.sdk.local.api.AppAPI;

/**
 * 表单引擎的帮助类（动态表单引擎助手）
 * Builds form-engine markup and JSON: the multi-form menu and tabs, recomputed field values,
 * sub-sheet lookup, UI contexts, field rendering and the toolbar.
 */
public class FormEngineHelper {
	/**
	 * Created once in the static block and returned by getInstance; the class keeps no per-request
	 * fields, so every caller shares this instance.
	 */
	private static FormEngineHelper helper;
	/**
	 * Matches an image file extension anywhere in a file name; operateAuditLog uses it to skip
	 * audit records for ordinary-level images.
	 */
	private static Pattern IMG;

	/**
	 * Private, so the instance built in the static block is the only one.
	 */
	private FormEngineHelper() {
	}

	static {
		helper = new FormEngineHelper();
		// Flag 2 is Pattern.CASE_INSENSITIVE, so "PHOTO.JPG" matches as well as "photo.jpg";
		// find() is used later, so the extension may sit anywhere in the name.
		IMG = Pattern.compile("(\\.)(jpg|png|bmp|jpeg|gif)", 2);
	}

	public static FormEngineHelper getInstance() {
		return helper;
	}


	/**
	 * Decides whether the current user may see this form's data. A valid delegate of the task's
	 * assignee is admitted before any other check. Otherwise the inner check decides, and a
	 * refusal is written to the unauthorized-access log with the process instance id and title,
	 * both left empty when there is no instance.
	 */
	public boolean checkAccessSecurity(FormEngineContext fec) {
		TaskInstance taskInst = fec.getProcessExecutionContext().getTaskInstance();
		// A null task instance counts as no delegation, so opening without a task always goes
		// through the full check.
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
	 * Without a process definition the answer is always false, and with an access security type
	 * other than 1 it is always true. For type 1, an engine type 1 definition admits the instance
	 * creator. Any other engine type admits a claim-task user matching the claim resource, or
	 * anyone who has a history task in the instance. Every user not admitted this way needs the
	 * VISIT permission on the process definition.
	 */
	private boolean checkAccessSecurityInner(FormEngineContext fec) {
		/**
		 * [安全校验]
		 */
		if (fec.getProcessDefinition() != null) {
			if (fec.getProcessDefinition().getAccessSecurityType() == 1) {
				// 对于流程实例正显示的表单或者查看，必须验证是否具备访问权限
				String uid = fec.getUserContext().getUID();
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
					if (taskInstance != null && TaskAPIManager.getInstance().isClaimTask(taskInstance)) {
						int claimType = taskInstance.getClaimType();
						String claimResourceId = taskInstance.getClaimResourceId();
						List<UserMapModel> mapListOfUser = UserMapCache.getMapListOfUser(uid);
						// Claim type 1 names a department: the user's primary department is
						// compared exactly, while departments from extra user mappings are
						// compared ignoring case, and mappings to unknown departments are skipped.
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
							// Claim type 2 names a role, compared the same way: primary role
							// exactly, mapped roles ignoring case.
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
							// Claim type 3 names a team; every team of the user is compared by
							// exact id.
							for (TeamModel teamModel : listByUser) {
								if (claimResourceId.equals(teamModel.getId())) {
									return true;
								}
							}
						}
					}

					// Reached whenever no claim rule admitted the user, including non-claim tasks:
					// any history task of this instance targeting the user proves earlier
					// participation. This needs a process instance in the context.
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

	private static Pattern p = Pattern
			.compile(".*@sequence\\(.*\\)|@sequenceYear\\(.*\\)|@sequenceMonth\\(.*\\).*");

	/**
	 * Text shown in a new record's sequence field instead of a real number. convertJSONDataToBO
	 * recognizes exactly this text on create and replaces it with a generated value, so both
	 * places depend on it staying the same.
	 */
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
		// Runs the sequence expression with the form engine context as its expression context; in
		// this class it is only called on create, or for XCode fields marked for real-time
		// calculation.
		return SDK.getRuleAPI().executeAtScript(expression, fec);
	}

	public boolean isSequenceExp(String expression) {
		return expression.contains("@seq") && p.matcher(expression).find();
	}

	/**
	 * Builds a BO from one JSON row posted by the form by walking every item of the form item's BO
	 * model. Each value is taken from the row or recomputed (live "!@" defaults, sequences, XCode
	 * codes), reset on copy when the field is not copyable, then parsed by column type. Afterwards
	 * the record's bindId, process definition, timestamps and creator or updater are filled in.
	 */
	protected BO convertJSONDataToBO(FormEngineContext context, JSONObject jsonBoData, FormItemModel formItemModel,
			boolean isCopy, boolean isCreate, boolean isGrid) {
		BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		BO recordData = new BO();
		// A row without an ID key gives the BO a null id.
		recordData.setId(jsonBoData.getString("ID"));
		List<BOItemModel> mapList = BOCache.getInstance().getBOItemList(metaDataModel);
		for (BOItemModel boItemModel : mapList) {
			String name = boItemModel.getName();
			// Missing keys become "" here, but the containsKey check below still drops them unless
			// one of the computing branches produced a value.
			String fieldValue = jsonBoData.getString(boItemModel.getName()) == null ? "" : jsonBoData
					.getString(boItemModel.getName());
			// A default containing "!@" is recomputed on every save by turning it into an ordinary
			// @ expression, so the value sent by the client is ignored for that field.
			if (boItemModel.getDefaultValue().toLowerCase().indexOf("!@") > -1) {
				// 实时计算默认值
				String macro = SDK.getRuleAPI().executeAtScript(
						new UtilString(boItemModel.getDefaultValue()).replace("!@", "@"), context);
				fieldValue = macro;
			} else if (isCreate && getSequencePlaceholder().equals(fieldValue)
					&& isSequenceExp(boItemModel.getDefaultValue())) {
				// 流水号
				String macro = generateSequence(boItemModel.getDefaultValue(), context);
				// A sequence is generated only on create and only when the client echoed the
				// placeholder text back; a value the user typed, or any value on update, is kept
				// as sent.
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
				// Within this branch the priority is: a sequence default first, then any other
				// default expression, and only then the component's own codeInfo expression.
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
				// Fields the client did not send and no branch recomputed are skipped, so the BO
				// receives no key for them at all.
				continue;
			}
			// When copying, a field marked not copyable is reset to its evaluated default
			// expression if it has one, or to "" otherwise; copyable fields keep the copied value.
			// The default is evaluated with a null BO, so it behaves as for a new record.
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
			// DATE columns are only set for Date and DateTime components; each first tries the
			// component's display format and then epoch milliseconds, so "1700000000000" fails a
			// yyyy-MM-dd parse and is taken as that instant. A DATE column with another component
			// gets no value in the BO.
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
							// Fallback for values sent as epoch milliseconds; anything that fails
							// both parses raises an AWSException naming the field's title and
							// name.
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
				// Empty numbers become "0" and thousands separators are stripped (44 is the char
				// code of ','), so "1,234.5" becomes "1234.5" before parsing.
				fieldValue = fieldValue.length() == 0 ? "0" : fieldValue;
				if (fieldValue.indexOf(44) > -1) {
					fieldValue = fieldValue.replaceAll(",", "");
				}
				// The column length reads "precision,scale" when decimals are allowed: "10,2"
				// gives scale 2 and the value is fixed to two places. A length without a comma
				// truncates everything from the first '.' and parses a long, so "12.9" is stored
				// as 12, not rounded.
				String length = boItemModel.getLength();
				try {
					// 有小数位时按小数位数处理
					if (length.indexOf(',') > -1) {
						String scale = length.split(",")[1];
						recordData.set(name, UtilNumber.fixPoint(fieldValue, Integer.parseInt(scale)));
					} else {
						recordData.set(name, Long.parseLong(fieldValue.replaceAll("\\..*$", "")));
					}
				} catch (Exception e) {
					// Any parse failure, such as letters in the value or a scale that is not an
					// integer, is reported as a non-numeric field error naming the field.
					throw new AWSException("字段["
							+ getInstance().getFieldTitle(context, boItemModel)
							+ "("
							+ boItemModel.getName()
							+ ")]不是数值类型的数据");
				}
			} else {
				// Every other column type stores the string exactly as it stands after the steps
				// above.
				recordData.set(name, fieldValue);
			}
		}
		// A field-table row binds to its parent record instead of the process instance. Grid rows
		// take fieldTableBindId whenever it is present; a sub form takes it only when
		// prevFormItemDefId is also present and is not the "|" value.
		String fieldTableBindId = "";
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
			// Without a field-table id the row binds to the process instance id, so the context
			// must hold an instance at this point.
			bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		}
		recordData.setBindId(bindId);
		recordData.setProcessDefId(context.getProcessDefinition().getId());
		// A posted CREATEDATE is kept and, when the row carries no UPDATEDATE, reused as the
		// update time.
		if (jsonBoData.containsKey("CREATEDATE")) {
			String time = jsonBoData.getString("CREATEDATE");
			Timestamp createtime = UtilDate.parseTsFromDateTime(time);
			recordData.setCreateDate(createtime);
			if (!jsonBoData.containsKey("UPDATEDATE")) {
				recordData.setUpdateDate(createtime);
			}
		}
		// CREATEUSER和UPDATEUSER
		if (isCreate) {
			// Only one user column is set: the creator on create, the updater otherwise, so an
			// update never overwrites the creator.
			recordData.setCreateUser(context.getUserContext().getUID());
		} else {
			recordData.setUpdateUser(context.getUserContext().getUID());
		}
		return recordData;
	}

	/**
	 * Evaluates the item's default after turning "!@" into "@", in an expression context built
	 * from the user, process and task, with the context's BO id set to the item's BO model id and
	 * the form item id added when one is given.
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
		// Assembles the markup placed around the user's form HTML, in a fixed order: the import
		// script template, the format-validation script, the action dialog (desktop only), the
		// multi-form menu when there is a process definition, the form HTML itself, and last an
		// optional fixed status badge.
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

		// The multi-form menu needs both the definition and the current instance id, which it uses
		// to count each form's rows.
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
		if(fec.getOpenState()==1 || fec.getOpenState()==11){
			showProcessLogo = false;
		}
		/**
		 * 获取请求对象，取是否是打印的标记
		 */
		if(DispatcherRequest.getContext() != null && DispatcherRequest.getContext().getExchange() != null) {
			// The print command also hides the badge, so a printed form never carries it, whatever
			// the open state.
			String cmd = DispatcherRequest.getContext().getExchange().getCmd();
			if("CLIENT_BPM_FORM_PAGE_PRINT".equals(cmd)) {
				showProcessLogo = false;
			}
		}
		// The badge is configured by the portal property processFormStateLogoCSS, a JSON object;
		// nothing is emitted unless its showProcessLogo is true and the task instance exists.
		if(showProcessLogo){
			// 流程实例表单动作状态角标显示实现(active是默认的)
			String processFormStateLogoCSS = SDK.getAppAPI().getProperty("_bpm.portal", "processFormStateLogoCSS");
			if(!UtilString.isEmpty(processFormStateLogoCSS)){
				JSONObject processFormStateLogoCSSObj = JSONObject.parseObject(processFormStateLogoCSS);
				if(processFormStateLogoCSSObj.containsKey("showProcessLogo") && processFormStateLogoCSSObj.getBooleanValue("showProcessLogo")){    
					// The task is reloaded by id from the runtime store rather than taken from the
					// execution context; an unknown id means no badge.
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
							// Missing coordinates default to 0px, and bare numbers get "px", so
							// "20" becomes "20px" while "10%" is kept.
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
							// The four sign cases choose the CSS properties, with every '-'
							// removed by replace: x "-20", y "30" gives bottom:30px;left:20px; x
							// "20", y "-30" gives top:30px;right:20px; both negative gives bottom
							// and right; neither gives top and left.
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
						// The built-in badge image carries a language suffix: _en for "en", _big5
						// for "big5", otherwise _cn.
						String imgI18N = "_cn";
						if("en".equals(fec.getUserContext().getLanguage())){
							imgI18N = "_en";
						}else if("big5".equals(fec.getUserContext().getLanguage())){   //繁体
							imgI18N = "_big5";
						}
						if(processFormStateLogoCSSObj.containsKey("stateCss")){
							stateCssObj = processFormStateLogoCSSObj.getJSONObject("stateCss");
						}
						// The instance control state picks the badge class and image: suspend,
						// cancel, end and terminate have their own, and anything else, including
						// no instance where the state stays "", uses the active badge. A non-empty
						// imgSrc under stateCss for that state replaces the built-in image.
						String logoClass = "state_active";
						String imgSrc = "../apps/_bpm.portal/img/process/process_active"+imgI18N+".png";
						ProcessInstance processInst = fec.getProcessExecutionContext().getProcessInstance();
						String processControlState = "";
						if (processInst != null) {
							processControlState = processInst.getControlState();
						}
						if (processControlState.equals("suspend")) {
							logoClass = "state_suspend";
							imgSrc = "../apps/_bpm.portal/img/process/process_suspend"+imgI18N+".png";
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
						// Only width and height that are non-empty and not negative are applied; a
						// bare number gets "px", so width "80" becomes width:80px;.
						if(processFormStateLogoCSSObj.containsKey("logoStyle")){
							JSONObject logoStyleObj = processFormStateLogoCSSObj.getJSONObject("logoStyle");
							if(logoStyleObj.containsKey("width")){
								String width = logoStyleObj.getString("width");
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
						// The badge is a fixed-position span; the process_log rule above places
						// it, and the state class is added next to it.
						evvalio.append("<span style='position:fixed;margin-top:40px;z-index:666;' id='FORM_STATE_LOGO' class='process_log "+logoClass+"'>");
						evvalio.append("<img style='max-width:120px;max-height:120px;opacity:0.6;"+imgStyle+"' src='" + imgSrc + "'>");
						evvalio.append("</span>");
					}
				}
			}
		}
		return evvalio.toString();
	}


	public void getAWSUIImportLibraries(final UserContext uc, Map<String, Object> macroLibraries, final FormEngineContext context,
			FormItemModel formItemModel) {
		// Fills macroLibraries with the page's import blocks: component join scripts for the BO
		// fields, grid and edit-grid scripts, CSS, mobile and weixin scripts, rule-control JSON,
		// calculation rules and the toolbar. It consumes the beforeLoadEventErrorMsg,
		// afterLoadEventErrorMsg and bannerMsg entries callers put in the map, removes them, and
		// writes AWSImport, AWSImportJS, AWSUIImport and AWSToolbar.
		boolean findEditGrid = false;
		boolean findOtherGrid = false;
		boolean isMobile = isMobileDevice(uc);
		boolean isFieldTable = false;
		StringBuilder uiImport = new StringBuilder();
		JSONArray jsApiList = new JSONArray();// 微信的
		// Component scripts are collected in a map keyed by component id, so each component type's
		// script is imported once however many fields use it; the given form item is scanned
		// first, then every other item of the same form.
		if (formItemModel != null) {
			Map<String, String> map = new HashMap<String, String>();
			Map<String, Object> mapWeixin = new HashMap<String, Object>();
			// 为微信脚本作准备
			FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			if (boModel != null) {
				initBoItemScript(uc, context, formItemModel, map, mapWeixin, formModel, boModel);
				// 找出所有其他的boItem
				List<FormItemModel> formItems = formModel.getFormItems();
				for (FormItemModel formItem : formItems) {
					if (formItem.getId().equals(formItemModel.getId())) {
						continue;
					}
					BOModel model = BOCache.getInstance().getModel(formItem.getBoModelId());
					// 脚本
					if (model != null) {
						initBoItemScript(uc, context, formItem, map, mapWeixin, formModel, model);
					}
				}
				if (map.size() > 0) {
					for (String key : map.keySet()) {
						uiImport.append(map.get(key).toString()).append("\n");
					}
				}
				// 排重微信引入
				if (mapWeixin.size() > 0) {
					// Weixin API names from all components are flattened into one array, since a
					// component may report either a single name or a JSON array of names.
					for (Map.Entry<String, Object> entry : mapWeixin.entrySet()) {
						if (entry.getValue() instanceof JSONArray) {
							JSONArray array = (JSONArray) entry.getValue();
							for (Object apiItem : array) {
								jsApiList.add(apiItem);
							}
						} else {
							jsApiList.add(entry.getValue());
						}
					}
				}
			}
		}
		// Scans the context's form for grid items: an edit grid (setting type "grid") sets
		// findEditGrid, any other grid type sets findOtherGrid, and a FieldTable field in any
		// grid's BO sets isFieldTable.
		if (context != null && context.getFormModel() != null) {
			FormModel formModel = context.getFormModel();
			for (FormItemModel iModel : formModel.getFormItems()) {
				if (iModel.isGrid()) {
					BOModel boModel = BOCache.getInstance().getModel(iModel.getBoModelId());
					if (boModel != null) {
						for (BOItemModel boItemModel : boModel.getBoItems()) {
							if (boItemModel.getComponentId().equals("AWSUI.FieldTable")) {
								isFieldTable = true;
								break;
							}
						}
					}
					if (FormGridHelper.getInstance().getFormItemSettingType(iModel).equals("grid")) {
						findEditGrid = true;
					} else {
						findOtherGrid = true;
					}
				}
			}
		}
		// There is no edit-grid script on mobile, so a mobile form with only edit grids loads the
		// common grid script instead.
		if (isMobile && findEditGrid && !findOtherGrid) {
			findOtherGrid = true;
			findEditGrid = false;
		}
		// An edit grid combined with a field table also loads the common grid script for the
		// nested table.
		if (findEditGrid && isFieldTable) {
			findOtherGrid = true;
		}
		String AWS_Import_Grid_JavaScript = findOtherGrid ? getHtmlContent("client.bpm.form.page.import.grid.htm") : "";
		if (!findOtherGrid) {
			// A page opened by BO URL still loads the common grid script when the openByBOUrl flag
			// is true; the flag must be a Boolean, since it is cast directly.
			if (context != null && context.getExtendParams().containsKey("openByBOUrl")) {
				boolean openByBOUrl = (boolean) context.getExtendParams().get("openByBOUrl");
				if (openByBOUrl) {
					AWS_Import_Grid_JavaScript = getHtmlContent("client.bpm.form.page.import.grid.htm");
				}
			}
		}
		String AWS_Import_EditGrid_JavaScript = (findEditGrid && !isMobile) ? getHtmlContent("client.bpm.form.page.import.editgrid.htm") : "";
		// 引入UI的样式
		String AWS_Import_AWSUI_CSS = isMobile ? getHtmlContent("client.bpm.form.page.import.css.mobile.htm") : getHtmlContent("client.bpm.form.page.import.css.pc.htm");

		// 从表列表的分页js

		String AWS_Import_CommonGrid_Pagination_JavaScript = isMobile ? "" : getHtmlContent("client.bpm.form.page.import.pagination.htm");

		// 如果走新版PQGRID
		if ((!isMobile) && isNewGrid()) {
			// Unless the isOldGrid portal property is true, desktop edit grids use the inline
			// PQGrid scripts from getPQGridJS instead of the editgrid template.
			AWS_Import_EditGrid_JavaScript = getPQGridJS();
		}
		// 移动端路径
		Map<String, Object> mobileJs = new HashMap<String, Object>();
		mobileJs.put("iScroll", formItemModel != null && formItemModel.isGrid() ? "" : "");
		// 微信脚本
		if (uc.getDeviceType().equals("weixin")) {
			// For the weixin device type, hideMenuItems is always requested along with the
			// component APIs, and the jsapi ticket is fetched into mobileJs before the weixin
			// template is merged.
			jsApiList.add("hideMenuItems");
			mobileJs.put("jsApiList", jsApiList.toString());
			initWeixinTicket(uc, mobileJs);
			mobileJs.put("jweixin", HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.js.weixin.htm", mobileJs));
		} else {
			mobileJs.put("jweixin", "");
		}
		String AWS_Import_MobileJS = isMobile ? HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.js.mobile.htm", mobileJs) : "";
		Map<String, Object> lib = new HashMap<String, Object>();
		lib.put("isMobile", isMobile);
		lib.put("AWS_Import_Grid_JavaScript", AWS_Import_Grid_JavaScript);
		lib.put("AWS_Import_EditGrid_JavaScript", AWS_Import_EditGrid_JavaScript);
		lib.put("AWS_Import_CommonGrid_Pagination_JavaScript", AWS_Import_CommonGrid_Pagination_JavaScript);
		lib.put("AWS_Import_AWSUI_CSS", AWS_Import_AWSUI_CSS);
		lib.put("AWS_Import_MobileJS", AWS_Import_MobileJS);
		lib.put("formRuntimeParam", getFormRuntimeParam());
		// The load-event messages default to the text '' (two quote characters), the same empty
		// value bannerMsg uses below.
		lib.put("beforeLoadEventErrorMsg", macroLibraries.containsKey("beforeLoadEventErrorMsg") ? macroLibraries.get("beforeLoadEventErrorMsg") : "''");
		lib.put("afterLoadEventErrorMsg", macroLibraries.containsKey("afterLoadEventErrorMsg") ? macroLibraries.get("afterLoadEventErrorMsg") : "''");
		boolean transactDialogDisplayTitle = true;
		// Both dialog flags default to true; only the property text "false", in any letter case,
		// turns one off.
		if (SDK.getAppAPI().getProperty("_bpm.portal", "transactDialogDisplayTitle").equalsIgnoreCase("false")) {
			transactDialogDisplayTitle = false;
		}
		boolean transactDialogDisplayPriority = true;
		if (SDK.getAppAPI().getProperty("_bpm.portal", "transactDialogDisplayPriority").equalsIgnoreCase("false")) {
			transactDialogDisplayPriority = false;
		}
		lib.put("transactDialogDisplayTitle", transactDialogDisplayTitle);
		lib.put("transactDialogDisplayPriority", transactDialogDisplayPriority);
		if (context != null && context.getUserTaskModel() != null) {
			lib.put("commentPosition", context.getUserTaskModel().getCommentPosition());
		} else {
			lib.put("commentPosition", 0);
		}
		// The consumed error messages are removed so later merges of macroLibraries do not see
		// them again.
		macroLibraries.remove("beforeLoadEventErrorMsg");
		macroLibraries.remove("afterLoadEventErrorMsg");
		String msg = "";
		if (macroLibraries.containsKey("bannerMsg")) {
			msg = macroLibraries.get("bannerMsg").toString();
		}
		if (UtilString.isEmpty(msg)) {
			msg = "''";
		}
		lib.put("bannerMsg", msg);
		// The item's rule control JSON is emitted twice: ruleControl only localizes "tip" values,
		// while parsedRuleControl also evaluates on the server every "expression" or "value"
		// string that contains "@", with the process and task when a context exists.
		if (formItemModel != null) {
			FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
			JSONObject ruleControl = JSONObject.parseObject(formItemModel.getRuleControl());
			lib.put("ruleControl", JSONObject.toJSONString(ruleControl, new ValueFilter() {
				@Override
				public Object process(Object object, String propertyName, Object propertyValue) {
					if ("tip".equals(propertyName)) {
						return I18nRes.findValue(formModel.getAppId(), propertyValue.toString());
					}
					return propertyValue;
				}
			}, new SerializerFeature[0]));
			lib.put("parsedRuleControl", JSONObject.toJSONString(ruleControl, new ValueFilter() {
				@Override
				public Object process(Object object, String propertyName, Object propertyValue) {
					if ("tip".equals(propertyName)) {
						return I18nRes.findValue(formModel.getAppId(), propertyValue.toString());
					}

					if (("expression".equals(propertyName) || "value".equals(propertyName)) && propertyValue instanceof String) {
						String propertyValueStr = (String) propertyValue;
						if (propertyValueStr.contains("@")) {
							if (context == null) {
								return SDK.getRuleAPI().executeAtScript(propertyValueStr, uc);
							} else {
								return SDK.getRuleAPI().executeAtScript(propertyValueStr, uc, context.getProcessExecutionContext().getProcessInstance().getId(), context.getTaskInstanceId(), null);
							}
						}
					}
					return propertyValue;
				}
			}, new SerializerFeature[0]));
		} else {
			lib.put("ruleControl", "undefined");
			lib.put("parsedRuleControl", "undefined");
		}

		boolean hasCalcRule = false;
		if (context == null || context.getFormModel() == null || !UtilString.isEmpty(FormURLUtil.getURLFormByClient(context.getFormModel().getId(), context.getUserContext().getDeviceType()))) {
			//不是表单引擎输出 或者 是开发者自定义表单 ，都不走当前的自动计算
			lib.put("calcRules", "undefined");
		} else {
			// Builds one entry per form item that has a BO model, holding its calcRule array, a
			// targetFormat for each rule, whether it is a grid, its id, and the BO.FIELD names its
			// formulas reference.
			FormModel formModel = context.getFormModel();
			JSONArray calcRules = new JSONArray();
			List<FormItemModel> formItemModels = formModel.getFormItems();
			for (FormItemModel formItem : formItemModels) {
				BOModel boModel = BOCache.getInstance().getModel(formItem.getBoModelId());
				if (boModel == null) {
					continue;
				}
				JSONObject calcRule = new JSONObject();
				calcRule.put("boDefName", boModel.getName());
				JSONArray calcRuleObj = new JSONArray();
				String ruleControl = formItem.getRuleControl();
				if (StringUtil.isNotEmpty(ruleControl) && !"null".equals(ruleControl)) {
					JSONObject ruleControlObj = JSONObject.parseObject(ruleControl);
					if (ruleControlObj.containsKey("calcRule")) {
						calcRuleObj = ruleControlObj.getJSONArray("calcRule");
						if (calcRuleObj.size() > 0) {
							hasCalcRule = true;
						}
					}
				}
				for (int j = 0; j < calcRuleObj.size(); j++) {
					JSONObject calc = (JSONObject) calcRuleObj.get(j);
					String targetField = calc.getString("targetField");
					String targetFormat = "";
					if (StringUtil.isNotEmpty(targetField)) {
						// targetField must read "BO.FIELD"; only the part after the dot names the
						// item. A NUMBER target adds its column length as targetFormat, for
						// example "10,2", and other types get "".
						BOItemModel item = BOCache.getInstance().getBOItemModelByBOName(boModel.getName(), targetField.split("\\.")[1]);
						if (item != null) {
							if (item.getColumnType().equals("NUMBER")) {
								targetFormat = item.getLength();
							}
						}
					}
					calc.put("targetFormat", targetFormat);
				}
				calcRule.put("calcRule", calcRuleObj);
				calcRule.put("isGrid", formItem.isGrid());
				calcRule.put("formItemModelId", formItem.getId());
				JSONObject calcField = new JSONObject();
				List<String> field = new ArrayList<String>();
				// Every field of every form item is tested against each formula by plain substring
				// search for "BO.FIELD"; matches go both into calcField as keys and into the field
				// list.
				for (FormItemModel innerFormItem : formItemModels) {
					BOModel boModelInner = BOCache.getInstance().getModel(innerFormItem.getBoModelId());
					List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModelInner);
					for (Object calcRuleItem : calcRuleObj) {
						JSONObject calcR = (JSONObject) calcRuleItem;
						String formula = calcR.getString("formula");
						if (StringUtil.isNotEmpty(formula)) {
							int size = boItemList.size();
							for (int i = 0; i < size; i++) {
								BOItemModel boItem = boItemList.get(i);
								if (formula.contains(boModelInner.getName() + "." + boItem.getName())) {
									calcField.put(boModelInner.getName() + "." + boItem.getName(), "");
									field.add(boModelInner.getName() + "." + boItem.getName());
								}
							}
						}
					}
				}
				calcRule.put("calcField", calcField);
				calcRule.put("field", field);
				calcRules.add(calcRule);
			}
			lib.put("calcRules", calcRules.toJSONString());
		}
		// hasCalcRules is true as soon as any form item has a non-empty calcRule array.
		lib.put("hasCalcRules", hasCalcRule);
		macroLibraries.remove("bannerMsg");

		StringBuilder formImport = new StringBuilder();
		StringBuilder formImportJS = new StringBuilder();
		// All collected values are merged into three templates: the variable and CSS templates
		// together form AWSImport, and the JS template forms AWSImportJS.
		formImport.append(HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.variable.htm", lib));
		formImport.append(HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.css.htm", lib));
		formImportJS.append(HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.js.htm", lib));
		macroLibraries.put("AWSImport", formImport.toString());
		macroLibraries.put("AWSImportJS", formImportJS.toString());
		macroLibraries.put("AWSUIImport", uiImport.toString());
		macroLibraries.put("AWSToolbar", getAWSToolbarHtml(context));
	}

	/**
	 * Gathers the join script and weixin API list of every field of one BO whose component exists,
	 * but only for fields placed in the form template, or for all fields when the item is an edit
	 * grid (setting type "grid"). A component whose script throws is printed and skipped.
	 */
	private void initBoItemScript(UserContext uc, FormEngineContext context, FormItemModel formItemModel, Map<String, String> map, Map<String, Object> mapWeixin, FormModel formModel,
			BOModel boModel) {
		List<String> tplFields = formItemModel.getFormTplFields();
		boolean isSubAjaxGrid = false;
		if (formItemModel.isGrid()) {
			isSubAjaxGrid = "grid".equals(FormGridHelper.getInstance().getFormItemSettingType(formItemModel));
		}
		for (BOItemModel boItemModel : boModel.getBoItems()) {
			UIContextImpl uiContext = new UIContextImpl();
			uiContext.setBoItemModel(boItemModel);
			uiContext.setContainerId("");
			uiContext.setDeviceType(uc.getDeviceType());
			uiContext.setFormModel(formModel);
			uiContext.setMasterFormItemModel(formItemModel);
			uiContext.setUserContext(uc);
			if (context != null) {
				uiContext.setProcessInstance(context.getProcessExecutionContext().getProcessInstance());
			}
			UIComponent ui = FormUIManager.getInstance(boItemModel, "");
			if (ui != null) {
				if (tplFields.contains(boItemModel.getName()) || isSubAjaxGrid) {
					String script = null;
					JSONObject weixinJSApiList = null;
					try {
						script = ui.getCustomUIJoinScript(uiContext);
						weixinJSApiList = ui.getWeixinJSApiList();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!UtilString.isEmpty(script)) {
						// 附件比较特殊，有可能重复出现相同的组件
						if ("AWSUI.File".equals(boItemModel.getComponentId()) && map.containsKey("AWSUI.File")) {
							// For repeated File components a script with cameraType wins: an
							// earlier script without cameraType is always replaced, while one with
							// cameraType is only replaced by another that also has it.
							if (!map.get("AWSUI.File").contains("cameraType") || script.contains("cameraType")) {
								map.put(boItemModel.getComponentId(), script);
							}
						} else {
							map.put(boItemModel.getComponentId(), script);
						}
					}
					if (weixinJSApiList != null) {
						mapWeixin.put(boItemModel.getComponentId(), weixinJSApiList.get("winxinapi"));
					}
				}
			}
		}
	}

	/**
	 * Merges a _bpm.portal template with an empty variable map.
	 */
	private String getHtmlContent(String htmlFile) {
		Map<String, Object> variable = new HashMap<String, Object>();
		return HtmlPageTemplate.merge("_bpm.portal", htmlFile, variable);
	}

	/**
	 * Returns a new BO holding one computed value per item of the model. With a null boData every
	 * item gets its evaluated default; with a BO, existing string values are kept unless a "!@" or
	 * VIRTUAL default recomputes them.
	 */
	public BO getBOAndIncludeDefaultValue(FormItemModel fm, FormEngineContext context, BOModel boModel, BO boData) {
		BO boDefaultValue = new BO();

		for (BOItemModel boItemModel : boModel.getBoItems()) {

			String fieldValue = "";
			/* 解析并获得默认值 */
			fieldValue = getBoItemDefaultValue(fm, boData, boItemModel, context, fieldValue);
			boDefaultValue.set(boItemModel.getName(), fieldValue);
		}
		return boDefaultValue;
	}

	public String getBODataValue(FormItemModel formItemModel, BO boData) {
		JSONObject json = new JSONObject();
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		for (BOItemModel boItemModel : boModel.getBoItems()) {
			json.put(boItemModel.getName(), boData.get(boItemModel.getName()));
		}
		return "";
	}

	/**
	 * 获取boItem的align值
	 */
	public String getBOItemAlign(BOItemModel boItemModel) {
		// DateTime, Date, HTMLEditor, Time, BOAC and XCode are centered, Currency and Number are
		// right-aligned, and every other component is left-aligned.
		if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.Date")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.HTMLEditor")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.Time")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.BOAC")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.XCode")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.Currency")) {
			return "right";
		} else if (boItemModel.getComponentId().equals("AWSUI.Number")) {
			return "right";
		} else {
			return "left";
		}

	}

	public String getBoItemDefaultValue(FormItemModel fm, BO boData, BOItemModel boItemModel, FormEngineContext context, String fieldValue) {
		TaskInstance taskInst = null;
		if (context.getProcessExecutionContext().getTaskInstance() != null) {
			taskInst = context.getProcessExecutionContext().getTaskInstance();
		}
		boolean skip = true;
		// Sequence placeholders are used for new records in every case except a Number field
		// during the edit-grid default-row command, where the expression is evaluated instead. The
		// Number case needs a dispatcher request context.
		if ("AWSUI.Number".equals(boItemModel.getComponentId()) && "CLIENT_BPM_FORM_EDITGRID_GET_DEFAULT_ROWDATA".equals(DispatcherRequest.getContext().getExchange().getCmd())) {
			skip = false;
		}
		return getBoItemDefaultValue(fm, boData, boItemModel, context.getUserContext(), context.getProcessExecutionContext().getProcessInstance(), taskInst, skip);
	}

	/**
	 * Variant without a form engine context: sequence defaults are always evaluated, never
	 * replaced by the placeholder.
	 */
	public String getBoItemDefaultValue(FormItemModel fm, BO boData, BOItemModel boItemModel, UserContext userContext, ProcessInstance processInst, TaskInstance taskInst) {
		return getBoItemDefaultValue(fm, boData, boItemModel, userContext, processInst, taskInst, false);
	}

	private String getBoItemDefaultValue(FormItemModel fm, BO boData, BOItemModel boItemModel, UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, boolean skipSequence) {
		String fieldValue = "";

		if (boData != null) {
			Object o = boData.get(boItemModel.getName());
			// Values that are not strings, such as numbers or dates, are not copied, so the value
			// stays "" unless a default recomputes it.
			if (o instanceof String) {
				fieldValue = (String) o;
				if (fieldValue == null) {
					fieldValue = "";
				}
			}
			if (!UtilString.isEmpty(boItemModel.getDefaultValue()) && boItemModel.getDefaultValue().indexOf("!@") > -1) {
				fieldValue = executeAtScript(fm, boData, boItemModel, userContext, processInst, taskInst);
			}

			// The VIRTUAL rule runs after the "!@" rule and replaces its result, so a VIRTUAL
			// field always reflects its own default.
			if (boItemModel.getPersistenceType().equals("VIRTUAL") && boItemModel.getDefaultValue().indexOf("@linkForeignKey") < 0) {

				fieldValue = boItemModel.getDefaultValue();
				if (!UtilString.isEmpty(fieldValue) && boItemModel.getDefaultValue().indexOf("@") > -1) {
					fieldValue = executeAtScript(fm, boData, boItemModel, userContext, processInst, taskInst);
				}
			}
		} else {
			fieldValue = boItemModel.getDefaultValue();
			if (!UtilString.isEmpty(fieldValue) && boItemModel.getDefaultValue().indexOf("@") > -1) {
				// 如果是新建状态下并且是流水号标准或者复杂规则则构造占位符
				// 对于非编辑框的流水号输入框，直接为空值
				if (skipSequence && (boData == null || boData.isNew()) && isSequenceExp(fieldValue)) {
					if ("AWSUI.XCode".equals(boItemModel.getComponentId())) {
						fieldValue = "";
					} else {
						fieldValue = getSequencePlaceholder();
					}
				} else {
					fieldValue = executeAtScript(fm, boData, boItemModel, userContext, processInst, taskInst);
				}
			}
		}
		// Formatting runs on every path, so computed defaults get the same number, currency and
		// date display as stored values.
		fieldValue = getBOItemValueByComponent(boItemModel, fieldValue, userContext, processInst, taskInst);
		return fieldValue;
	}

	/**
	 * Only fields with a display rule are translated: the rule JSON goes to ShowRule for this
	 * column, and its result is then looked up as a _bpm.platform i18n key. Without a rule the
	 * value is returned unchanged.
	 */
	public String getBoItemDisplayValue(UserContext userContext, String appId, BOItemModel boItemModel, String value, boolean isExpData) {
		// 处理展示規則的值
		String displayRule = boItemModel.getDisplayRule();
		if (false == UtilString.isEmpty(displayRule)) {
			JSONObject ruleJson = JSONObject.parseObject(displayRule);
			ShowRule rule = new ShowRule(userContext, appId);
			rule.setExpData(isExpData);
			value = rule.getColumnShowRuleValue(userContext, ruleJson, boItemModel.getName(), value, null);
			// 国际化处理
			value = I18nRes.findValue("_bpm.platform", value);
		}
		return value;
	}

	/**
	 * Shorthand that passes isExpData as true.
	 */
	public String getBoItemDisplayValue(UserContext userContext, String appId, BOItemModel boItemModel, String value) {
		return getBoItemDisplayValue(userContext, appId, boItemModel, value, true);
	}

	/**
	 * Semicolon-terminated list of item names, for example "A;B;"; a null model gives "".
	 */
	public String getBOItemList(BOModel boModel) {
		if (boModel == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (BOItemModel boItemModel : boModel.getBoItems()) {
			String name = boItemModel.getName();
			sb.append(name).append(";");
		}
		return sb.toString();
	}

	/**
	 * Passes "" as the condition, because addCondition trims it and must not receive null.
	 */
	public List<BO> getBOQueryData(String boName,String bindId, String orderBy, int start,int limit) {
		return getBOQueryData(boName,bindId, orderBy, start,limit,"");
	}
	
	/**
	 * Lists one BO's rows bound to bindId and filtered by the JSON condition. orderBy is a comma
	 * list of "FIELD [asc|desc]" with ascending as the default, so "A desc,B" sorts A descending
	 * and then B ascending; an empty orderBy sorts by creation time.
	 */
	public List<BO> getBOQueryData(String boName,String bindId, String orderBy, int start,int limit,String condition) {
		List<BO> list = new ArrayList<BO>();

		BOQueryAPI query = SDK.getBOAPI().query(boName, true);
		query.bindId(bindId);

		addCondition(condition, query);

		if(UtilString.isEmpty(orderBy)) {
			query.orderByCreated().asc();
		}else {
			// Each comma part is split once at the first space into field and direction; a part
			// without a space is a field sorted ascending.
			String[] arr = orderBy.split(",");
			for(int i=0;i<arr.length;i++ ) {
				String each = arr[i];
				String field = "";
				String order = "asc";
				
				if(each.indexOf(" ") > -1) {
					field = each.split(" ")[0];
					order = each.split(" ")[1];
				}else {
					field = each;
				}
				
				if(order.equalsIgnoreCase("desc")) {
					query.orderBy(field).desc();
				}else {
					query.orderBy(field).asc();
				}
			}
		}

		// start and limit both 0 return every row; any other pair returns that page from listPage.
		if (start == 0 && limit == 0) {
			list = query.list();
		} else {
			list = query.listPage(start, limit);
		}
		return list;
	}

	/**
	 * Counts rows bound to bindId that match the same condition format, without ordering or
	 * paging.
	 */
	public long getBOQueryDataCount(String boName,String bindId,String condition) {

		BOQueryAPI query = SDK.getBOAPI().query(boName, false);
		query.bindId(bindId);

		addCondition(condition, query);

		return query.count();
	}
	/**
	 * condition is a JSON array of objects with F (field), V (value), T (type, where "date" parses
	 * the value as a date) and C (comparison, "=" by default). Entries with an empty value are
	 * skipped. A single value becomes one query clause with the value passed separately; several
	 * values become one OR group.
	 */
	private void addCondition(String condition, BOQueryAPI query) {
		if (StringUtil.isNotEmpty(condition.trim())) {
			JSONArray conditionJ = JSONArray.parseArray(condition);
			for (Object con : conditionJ) {
				JSONObject conJ = (JSONObject) con;
				boolean isDate = false;
			
				String fieldName = conJ.getString("F");
				String value = conJ.getString("V");
				String type = conJ.getString("T");
				if(UtilString.isEmpty(value)) {
					continue;
				}
				
				if (UtilString.isNotEmpty(type) && "date".equals(type)) {
					isDate = true;
				}
				
				// The value is split on commas, else on "|", else on spaces: "a|b c" has no comma
				// but has "|", so it splits into "a" and "b c".
				String sep = ",";
				if(!value.contains(",")) {
					if(value.contains("|")) {
						sep = "\\|";
					}else if(value.contains(" ")) {
						sep = " ";
					}
				}
				String values[] = value.split(sep);
			
				if(values.length==1) {
					
					String compare = conJ.getString("C");
					if(StringUtil.isEmpty(compare)) {
						compare="=";						
					}
					
					// A "like" comparison wraps the value in %, so "ab" becomes "%ab%" and matches
					// anywhere in the column.
					if(compare.equals("like")) {
						value = "%"+value+"%";
					}
				
					if (isDate) {
						query.addQuery(fieldName + " " + compare + " ", UtilDate.parse(value));
					} else {
						query.addQuery(fieldName + " " + compare + " ", value);
					}
					
				}else {
					// Several values become text such as "(F = 'a' OR F = 'b' )", with empty parts
					// skipped; the group is added with a null value argument.
					String queryv = "(";
					for(String v:values) {
						
						if(UtilString.isEmpty(v)){							
							continue;
						}
					
						String compare = conJ.getString("C");
						
						if(StringUtil.isEmpty(compare)) {							
							compare="=";
						}
						
						// 值直接拼入SQL字面量,需转义单引号
						v = v.replace("'", "''");
						
						if(compare.equals("like")) {
							v = "%"+v+"%";
						}
						
						queryv+=fieldName+" "+compare+" '"+v+"' OR ";
					}
					
					// Dropping the last three characters removes the trailing "OR " and leaves a
					// space before the closing parenthesis.
					queryv = queryv.substring(0,queryv.length()-3);
					queryv+=")";
			
					query.addQuery(queryv,null);
				}
			}
		}

	}
	
	/**
	 * Lists the names of grid columns to show, deciding each item with isBOItemDisplayInGrid.
	 */
	public List<String> getDisplayPolicy(FormEngineContext context,FormItemModel formItemModel,List<BOItemModel> boItemList) {

		List<String> displayPolicy = new ArrayList<>();

		for (BOItemModel itemModel : boItemList) {
			if (FormEngineHelper.getInstance().isBOItemDisplayInGrid(context.getUserContext(), context.getUserTaskModel(), formItemModel, itemModel,context)) {
				displayPolicy.add(itemModel.getName());
			}
		}

		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		if (context!=null && context.getProcessExecutionContext() != null) {
			// A $FORM_GRID_COLUMN_POLICY map in the execution context, keyed by BO name, replaces
			// the whole computed list for this BO when it has an entry; a BO without an entry
			// keeps the computed list.
			if (context.getProcessExecutionContext().getParameter("$FORM_GRID_COLUMN_POLICY") != null) {
				Object columnPolicy = context.getProcessExecutionContext().getParameter("$FORM_GRID_COLUMN_POLICY");
				if (columnPolicy instanceof Map) {
					Map<String, List<String>> map = (Map<String, List<String>>) columnPolicy;
					List<String> eventDisplayPolicy = map.get(boModel.getName());

					if (eventDisplayPolicy != null) {
						displayPolicy.clear();
						displayPolicy.addAll(eventDisplayPolicy);
					}
				}
			}
		}
		return displayPolicy;
	}

	/**
	 * The AtEngineHelper context is cast to ExpressionContextImpl so that the BO id and, when
	 * given, the form item id can be set on it.
	 */
	private ExpressionContext getExpressionContext(FormItemModel fm, BO boData, BOItemModel boItemModel, UserContext userContext, ProcessInstance processInst, TaskInstance taskInst) {
		ExpressionContextImpl ec = (ExpressionContextImpl) AtEngineHelper.getInstance().processInst2Context(userContext, processInst, taskInst, null);
		ec.setBoId(boItemModel.getBoModelId());
		if (fm != null) {
			ec.setFormItemDefId(fm.getId());
		}
		return ec;
	}

	/**
	 * Returns a field's display title: a leading "**" is stripped, a before-load rule
	 * "BO-FIELD-title-TEXT" replaces the title with TEXT, and the result goes to I18nMetadataUtil
	 * as the last argument of the BO_ITEM_NAME_ lookup for "BO_FIELD" in the user's language.
	 */
	public String getFieldTitle(FormEngineContext context, BOItemModel model) {
		if(model == null) {
			return "";
		}
		BOModel boModel = BOCache.getInstance().getModel(model.getBoModelId());
		boModel.getAppId();

		String title = model.getTitle();

		// indexOf 0 means the title starts with "**", so "**Amount" becomes "Amount".
		if(title.indexOf("**")==0) {
			title = title.substring(2);
		}
		List<String> formPolicy = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		if(formPolicy != null) {
			int size = formPolicy.size();
			String policyKey = boModel.getName() + "-" + model.getName() + "-" + "title" + "-";
			for (int i = 0; i < size; i++) {
				String policy = formPolicy.get(i);
				// Only the first rule starting with the key is used; for example
				// "ORDERS-AMOUNT-title-Total" yields "Total". The key is applied with replaceAll,
				// so it is read as a regex.
				if (policy.indexOf(policyKey) == 0) {
					title = policy.replaceAll(policyKey, "");
					break;
				}
			}
		}
		return I18nMetadataUtil.findValue(boModel.getAppId(), "BO_ITEM_NAME_", boModel.getName() + "_" + model.getName(), context.getUserContext().getLanguage(), title);
	}

	/**
	 * Returns the before-load rules stored in extend params as a map, or null when they are absent
	 * or stored as a list. Keys are BO names or "BO-FIELD"; in isBOItemSecurity a true value makes
	 * the table or field read-only.
	 */
	public Map<String, Boolean> getFormBeforeLoadSecurity(FormEngineContext context) {

		Map<String, Boolean> formBeforeLoadSecurity = null;
		if (context != null && context.getExtendParams() != null && context.getExtendParams().containsKey("$FORM_BEFORE_LOAD_SECURITY")) {
			Object security = context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
			if (security instanceof Map) {
				Map<String, Boolean> map = (Map<String, Boolean>) context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
				formBeforeLoadSecurity = map;
			}
		}
		return formBeforeLoadSecurity;
	}

	/**
	 * List form of the before-load rules, with entries such as "BO-true", "BO-FIELD-false",
	 * "BO-FIELD-hidden" or "BO-FIELD-title-TEXT".
	 */
	public List<String> getFormBeforeLoadSecurityList(FormEngineContext context) {

		List<String> formBeforeLoadSecurity = null;
		if (context != null && context.getExtendParams() != null && context.getExtendParams().containsKey("$FORM_BEFORE_LOAD_SECURITY")) {
			Object security = context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
			if (security instanceof List) {
				List<String> list = (List<String>) context.getExtendParams().get("$FORM_BEFORE_LOAD_SECURITY");
				formBeforeLoadSecurity = list;
			}
		}

		// A $FORM_BEFORE_LOAD_SECURITY parameter in the execution context overrides the
		// extend-params value and must then be a List.
		if (context != null && context.getProcessExecutionContext() != null && context.getProcessExecutionContext().getParameters().containsKey("$FORM_BEFORE_LOAD_SECURITY")) {
			List<String> list = (List<String>) context.getProcessExecutionContext().getParameter("$FORM_BEFORE_LOAD_SECURITY");
			formBeforeLoadSecurity = list;
		}
		return formBeforeLoadSecurity;
	}

	/**
	 * Null when the context has no extend params or the key is absent.
	 */
	public Object getFormEngineContextExtendParams(FormEngineContext context,String key) {

		if (context.getExtendParams() != null) {
			Map<String, Object> params = context.getExtendParams();
			return params.get(key);
		}

		return null;
	}

	/**
	 * Stores the BO name, form item and engine context as $BONAME, $FORMITEMMODEL and
	 * $FORMENGINECONTEXT on the execution context before the event bus creates the grid filter, so
	 * they are in place when it runs. The execution context must be a TaskBehaviorContext.
	 */
	public FormGridFilterListener getFormGridBuildEvent(FormEngineContext context,BOModel boModel, FormItemModel formItemModel) {
		TaskBehaviorContext tbContext = (TaskBehaviorContext) context.getProcessExecutionContext();
		tbContext.setParameter("$BONAME", boModel.getName());
		tbContext.setParameter("$FORMITEMMODEL", formItemModel);
		tbContext.setParameter("$FORMENGINECONTEXT", context);

		FormGridFilterListener filterAdapter = EventBus.getInstance().createFormGridFilter(tbContext, context);

		return filterAdapter;
	}

	/**
	 * Collects the main form's hidden fields: record and BO identity, the defaults as oldFormData,
	 * user task settings, process and task states and extension columns, device flags and any
	 * extParam JSON. extParam keys are applied last before initCommonHiddenTag, so they override
	 * every earlier key except the common ones written there.
	 */
	public Map<String, Object> getFormHiddenTag(FormEngineContext context, BO boDefaultValue,boolean readonly) {
		// A missing BO, or one with an empty id, counts as a new record.
		boolean isCreate = context.getBoData() == null;

		if (context.getBoData() != null) {
			if (UtilString.isEmpty(context.getBoData().getId())) {
				isCreate = true;
			}
		}

		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		ProcessDefinition pd = null;
		if(processInst!=null) {
			pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		}
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		UserTaskModel userTaskDefModel = context.getUserTaskModel();
		int openState = context.getOpenState();
		
		Map<String, Object> hidden = new HashMap<String, Object>();
		
		hidden.put("isSaveRequired", FormEngineHelper.getInstance().isSaveRequired(userTaskDefModel, context.getFormModel()));
		hidden.put("isCreate", isCreate);
		hidden.put("boDefName", context.getBoModel() != null ? context.getBoModel().getName() : "");
		hidden.put("boDefTitle", context.getBoModel() != null ? context.getBoModel().getTitleI18N() : "");
		hidden.put("boItemList", FormEngineHelper.getInstance().getBOItemList(context.getBoModel()));
		hidden.put("formData", "");
		hidden.put("boDefId", context.getBoModel() != null ? context.getBoModel().getId() : "");
		// oldFormData holds the defaults as JSON encoded for an HTML attribute, while formData
		// starts empty.
		hidden.put("oldFormData", Html.encodeForHTMLAttribute(FormEngineHelper.getInstance().getJSONBoDataByBO(context, context.getMasterFormItemModel(), boDefaultValue).toString()));
		hidden.put("formItemDefId", context.getMasterFormItemModel() != null ? context.getMasterFormItemModel().getId() : "");
		if(userTaskDefModel != null) {
			hidden.put("userTaskDefId", context.getUserTaskModel().getId());
			hidden.put("userTaskDefName", context.getUserTaskModel().getName());
			hidden.put("commentPositionType", context.getUserTaskModel().getCommentPosition());
			int opinionOption = context.getUserTaskModel().getOpinionOption();										
			hidden.put("commentSize", context.getUserTaskModel().isSupplyComment() ? context.getUserTaskModel().getCommentModels().size() : 0);
			hidden.put("isSupplyComment", context.getUserTaskModel().isSupplyComment());
			// Opinion options 1, 5 and 6 set opinionOptionRequired, option 5 also sets
			// opinionFileRequired, and options 0 and 1 set opinionFileHidden.
			hidden.put("opinionOptionRequired", opinionOption == 1 || opinionOption == 5 || opinionOption == 6);
			hidden.put("opinionFileRequired", opinionOption == 5);// 附件必填,现在这个选项只针对意见和附件全部必填
			hidden.put("opinionFileHidden", opinionOption == 0 || opinionOption == 1);
			hidden.put("userTaskCustomUniqueId", context.getUserTaskModel().getCustomUniqueId());
			hidden.put("printTemplateFormDefId", UserTaskDefUtil.getPrintTemplateFormDefId(userTaskDefModel));
			
			// The print count is only queried when the task sets a maximum print count; otherwise
			// 0 is sent.
			if (userTaskDefModel.getPrintFormMaxTimes() > 0) {
				int printTimes = FormPrintHelper.getInstance().getPrintTimes(context.getProcessExecutionContext().getProcessInstance().getId(), context.getTaskInstanceId());
				hidden.put("printTimes", printTimes);
			} else {
				hidden.put("printTimes", 0);
			}
			
			hidden.put("dynamicBehaviorType", userTaskDefModel.getDynamicBehaviorType());
		}

		hidden.put("securityLevel", processInst!=null?processInst.getSecurityLayer():"0");
		hidden.put("mobileCommentOpenDialog", SDK.getAppAPI().getProperty("_bpm.portal","mobileCommentOpenDialog"));
		hidden.put("isHighSecurity", HighSecurity.isON());
		hidden.put("readonly", readonly);
		hidden.put("isMainForm", true);
		hidden.put("sequential", userTaskDefModel==null?"":userTaskDefModel.getSequential());
		// isCCTask is true for a task with no dispatch id in state 2; without a task the string
		// "false" is sent instead of a boolean.
		hidden.put("isCCTask", taskInst!=null ? UtilString.isEmpty(taskInst.getDispatchId()) && taskInst.getState()==2 : "false");
		hidden.put("claimType", taskInst!=null ? taskInst.getClaimType() : "");
		hidden.put("claimResourceId", taskInst!=null ? taskInst.getClaimResourceId() : "");
		hidden.put("circulatedType", "");
		hidden.put("fieldTableBindId", "");
		hidden.put("prevFormItemDefId", "");
		hidden.put("fieldTableBoItemNames", "");
		hidden.put("prevBoId", "");
		hidden.put("isDetail", "");
		hidden.put("detailIDs", "");
		hidden.put("processInstControlState", processInst!=null ? processInst.getControlState() : "");
		hidden.put("processInstIsEnd", processInst!=null ? processInst.isEnd() : "");
		hidden.put("taskInstControlState", taskInst!=null ? taskInst.getControlState() : "");
		
		hidden.put("lang", context.getUserContext().getLanguage());
		// 特定的环节实例是否为并行任务
		if (userTaskDefModel != null && context.getFormModel() != null && userTaskDefModel.getSequential() == 1 && ! userTaskDefModel.isClaimTask() && openState == 1) {
			// isParallelTask is true only for a sequential (1), non-claim task opened in state 1
			// when more than one active (state 1) task of the same activity exists in the
			// instance.
			long taskCount = SDK.getTaskQueryAPI().processInstId(processInst.getId()).activityDefId(userTaskDefModel.getId()).taskState(1).count();
			if (taskCount > 1) {
				hidden.put("isParallelTask", true);
			} else {
				hidden.put("isParallelTask", false);
			}
		} else {
			hidden.put("isParallelTask", false);
		}
		hidden.put("currentOpUser", context.getUserContext().getUID());
		hidden.put("currentOpUserName", context.getUserContext().getUserName());

		hidden.put("notOp", false);

		// The html2pdf extend param is cast, so it must be a String; otherwise "false" is sent.
		if( context.getExtendParams().containsKey("html2pdf") ){
			hidden.put("html2pdf",(String) context.getExtendParams().get("html2pdf"));
		} else {
			hidden.put("html2pdf","false");
		}

		boolean processIsSuspend = false;
		boolean processIsCancel = false;

		boolean taskIsSuspend = false;
		boolean taskIsCancel = false;

		if(processInst != null) {
			processIsSuspend = processInst.getControlState().equals("suspend");
			processIsCancel = processInst.getControlState().equals("cancel");
		}

		if(taskInst != null) {
			taskIsSuspend = taskInst.getControlState().equals("suspend");
			taskIsCancel = taskInst.getControlState().equals("cancel");
		}

		// notOp is true when either the process or the task is suspended or cancelled.
		if (processIsSuspend || processIsCancel) {
			hidden.put("notOp", true);
		}

		if (taskIsSuspend || taskIsCancel) {
			hidden.put("notOp", true);
		}
		
		hidden.put("parentProcessInstId", processInst!=null ? processInst.getParentProcessInstId() : "");
		hidden.put("parentTaskInstId", taskInst!=null ? taskInst.getParentTaskInstId() : "");

		if( context.getExtendParams().containsKey("firstOpen") ) {//第一次打开标识
			hidden.put("firstOpen",context.getExtendParams().get("firstOpen"));
		}

		// hiddenUIFields is filled by getUIHtml as fields are rendered hidden, so this joined
		// list, for example "A,B", only contains fields rendered before this call.
		if(context.getExtendParams().containsKey("hiddenUIFields")){
			List<String> hiddenFields = (List<String>)context.getExtendParams().get("hiddenUIFields");
			hidden.put("hiddenUIFields",StringUtil.join(hiddenFields.toArray(),","));
		}else{
			hidden.put("hiddenUIFields","");
		}

		if (processInst != null) {
			hidden.put("processIOBD", processInst.getIOBD());
			hidden.put("processIOC", processInst.getIOC());
			hidden.put("processIOR", processInst.getIOR());
			hidden.put("processIOS", processInst.getIOS());
			hidden.put("processExt1", processInst.getExt1());
			hidden.put("processExt2", processInst.getExt2());
			hidden.put("processExt3", processInst.getExt3());
			hidden.put("processExt4", processInst.getExt4());
			hidden.put("processExt5", processInst.getExt5());
			hidden.put("processExt6", processInst.getExt6());
			hidden.put("processExt7", processInst.getExt7());
			hidden.put("processExt8", processInst.getExt8());
		}

		if (taskInst != null) {
			hidden.put("taskIOBD", taskInst.getIOBD());
			hidden.put("taskIOC", taskInst.getIOC());
			hidden.put("taskIOR", taskInst.getIOR());
			hidden.put("taskIOS", taskInst.getIOS());
			hidden.put("taskExt2", taskInst.getExt2());
			hidden.put("taskExt3", taskInst.getExt3());
			hidden.put("taskExt4", taskInst.getExt4());
			hidden.put("taskExt5", taskInst.getExt5());
			hidden.put("taskExt6", taskInst.getExt6());
			hidden.put("taskExt7", taskInst.getExt7());
			hidden.put("taskExt8", taskInst.getExt8());
		}
		Map<String, Object> extendParams = context.getExtendParams();
		// An extParam that looks like JSON has all its keys copied into the hidden fields.
		if (extendParams.containsKey("extParam")) {
			String extParam = (String)extendParams.get("extParam");
			if (UtilJson.mayBeJSON(extParam)) {
				JSONObject jsonObject = JSON.parseObject(extParam);
				hidden.putAll(jsonObject);
			}
		}

		// Runs last so the common keys cannot be replaced by extParam values.
		initCommonHiddenTag(hidden, context);

		return hidden;
	}
	
	/**
	 * Turns a raw value into the text its component shows: Number and Currency use their
	 * show-value formatters, Rating and Slider turn "" into "0", and a SwitchButton turns "" into
	 * "0" or "false" depending on its storeFlag setting.
	 */
	private String getBOItemValueByComponent(BOItemModel boItemModel,String value,UserContext userContext,ProcessInstance processInst,TaskInstance taskInst) {
		if (boItemModel.getComponentId().equals("AWSUI.Number")) {
			value = FormUIComponentNumberImpl.getShowValue(boItemModel, value);
		} else if(boItemModel.getComponentId().equals("AWSUI.Currency")) {
			value = FormUIComponentCurrencyImpl.getShowValue(boItemModel, value, false);
		}else if(boItemModel.getComponentId().equals("AWSUI.Rating") || boItemModel.getComponentId().equals("AWSUI.Slider")) {
			if(UtilString.isEmpty(value)) {
				value = "0";
			}
		}else if(boItemModel.getComponentId().equals("AWSUI.SwitchButton")) {
			// storeFlag "0" gives "0"; any other storeFlag gives "false". The setting must contain
			// storeFlag.
			com.alibaba.fastjson.JSONObject config = UtilSerialize.parseObject(boItemModel.getComponentSetting());
			String storetype = config.getString("storeFlag");
			
			if(UtilString.isEmpty(value)) {
				if(storetype.equals("0")) {
					value="0";
				}
				else {
					value="false";
				}
			}
		}
		else if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
			
			if (DispatcherRequest.getContext() != null) {
				String ua = DispatcherRequest.getContext().getUserAgent();

				// DateTime values are reparsed and reformatted with the field's format, except
				// when there is no request context, no user agent, or an iPhone user agent; a
				// value that fails to parse is returned unchanged.
				if (ua != null && ua.toLowerCase().indexOf("iphone") == -1) {
					try {
						String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, userContext, processInst, taskInst);
						Date date = UtilDate.parse(value, fmt);
						value = UtilDate.datetimeFormat(date,fmt);
					} catch (Exception e) {
					}
				}
			}
		}
		return value;
	}



	/**
	 * Hidden fields shared by main and sub forms: session, process, task, open state, page, BO id,
	 * app and form ids, file security and device flags. Both callers run it last, so these keys
	 * override any earlier value.
	 */
	private void initCommonHiddenTag(Map<String, Object> hidden, FormEngineContext context) {
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		ProcessDefinition pd = null;
		if (processInst != null) {
			pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		}
		hidden.put("sid", context.getUserContext().getSessionId()); //Session ID 增加此参数
		hidden.put("processInstId", (processInst != null) ? processInst.getId() : "");
		hidden.put("processDefId", (processInst != null) ? processInst.getProcessDefId() : "");
		hidden.put("processGroupId", (processInst != null) ? processInst.getProcessGroupId() : "");
		hidden.put("engineType", pd != null ? pd.getEngineType() : "");
		hidden.put("taskInstId", context.getTaskInstanceId());
		hidden.put("openState", context.getOpenState());
		hidden.put("currentPage", context.getCurrentPage());
		hidden.put("boId", context.getBoId());
		hidden.put("appId", (context.getProcessDefinition() != null) ? context.getProcessDefinition().getAppId() : "");
		hidden.put("formDefId", (context.getFormModel() != null) ? context.getFormModel().getId() : "");

		//file --begin
		hidden.put("formFileSecurityCheck", HighSecurityModel.getProperty("form.file.security.check"));
		hidden.put("isYijingCloud", "dingtalk".equals(AppPlatformConfig.getAppsFilter()));   //是否易经云  easyBusiness（AWS自建云）  dingtalk（钉钉易经云）
		//file --end

		hidden.put("cmd", "");

		UserContext uc = context.getUserContext();
		// isMobile follows the user context's mobile-client flag here, not the extParam device
		// override used by isMobileDevice.
		boolean isMobileForm = (uc.isMobileClient());
		boolean isTablet = (uc.getDeviceType().equals("tablet"));
		hidden.put("isMobile", isMobileForm);
		hidden.put("isTablet", isTablet);
		hidden.put("deviceType", uc.getDeviceType());
	}

	/**
	 * Hidden fields for one sub form row. A new row (boData null) gets a freshly generated
	 * rowBoId, and formData and oldFormData both hold the defaults as JSON.
	 */
	public Map<String, Object> getSubFormHiddenTag(FormEngineContext context,
                                                   String rowBoId, FormItemModel formItemModel, String fieldTableBindId,
                                                   String prevFormItemDefId, String prevBoId, boolean isDetail,
                                                   BOModel boModel, FormModel formModel, BO boData, BO boDefaultValue, boolean readonly, String prevId, String nextId) {
		Map<String, Object> hidden = new HashMap<String, Object>();
		hidden.put("mobileNextId", nextId);
		hidden.put("mobilePrevId", prevId);
		hidden.put("isCreate", (boData == null));
		hidden.put("boDefName", boModel.getName());
		hidden.put("boDefId", boModel.getId());
		hidden.put("boDefTitle", BOCache.getInstance().getModel(formItemModel.getBoModelId()).getTitleI18N());
		hidden.put("boItemList", FormEngineHelper.getInstance().getBOItemList(
				BOCache.getInstance().getModel(formItemModel.getBoModelId())));
		hidden.put("rowBoId", (boData == null) ? UUIDGener.getUUID() : rowBoId);
		JSONObject formData = FormEngineHelper.getInstance().getJSONBoDataByBO(context, formItemModel, boDefaultValue);
		hidden.put("formData", formData);
		hidden.put("oldFormData", formData);
		hidden.put("formItemDefId", formItemModel.getId());


		/*
		 * “”:表示第一级子表单
		 */
		if (!"".equals(prevBoId) && !"|".equals(prevBoId)) {
			// Below the first level, meaning prevBoId is neither "" nor "|", the passed rowBoId
			// becomes fieldTableBindId, so nested tables bind to that row.
			fieldTableBindId = rowBoId;
		}

		hidden.put("fieldTableBindId", fieldTableBindId);
		hidden.put("prevFormItemDefId", prevFormItemDefId);
		hidden.put("prevBoId", prevBoId);
		hidden.put("isDetail", isDetail);
		hidden.put("boName", boModel.getName());
		hidden.put("readonly", readonly);
		hidden.put("isMainForm", false);


		// 复制按钮
		UserTaskModel userTaskModel = context.getUserTaskModel();
		// isShowCopyBtn is only set when adding is allowed for this form item, the open state is
		// neither 2 nor 8, and the context has a BO id; it is then true only with a Copy/Record
		// import-export rule and a copyable BO model.
		if (FormEngineHelper.getInstance().isFormItemDataAdd(userTaskModel, formModel, formItemModel.getId())
				&& context.getOpenState() != 2
				&& context.getOpenState() != 8
				&& context.getOpenState() != 2
				&& !UtilString.isEmpty(context.getBoId())) {

			if (UserTaskDefUtil.checkImpExp(context.getProcessDefinition().getId(), context.getUserTaskModel().getId(), formItemModel.getId(), "Copy", "Record") && BOUtil.hasCopyBOModel(formItemModel.getBoModelId())) {
				hidden.put("isShowCopyBtn", true);
			} else {
				hidden.put("isShowCopyBtn", false);
			}
		}

		// mainFormData is JavaScript-escaped when it contains "{" and passed unchanged otherwise;
		// it may be null.
		String mainFormData = (String) context.getExtendParams().get("mainFormData");
		if (mainFormData != null && mainFormData.indexOf("{") > -1) {
			mainFormData = JavascriptEscape.escape(mainFormData);
		}

		hidden.put("mainFormData", mainFormData);
		this.initCommonHiddenTag(hidden, context);
		return hidden;
	}


	/**
	 * 获取表单被他人签出的状态
	 *
	 * @param userContext
	 * @param formModel
	 * @param processInstId
	 * @param userTaskDefId
	 * @return
	 */
	public CheckoutModel getFormPageOthersCheckOutState(UserContext userContext, FormModel formModel, String processInstId, String userTaskDefId) {
		if (formModel == null) {
			return null;
		}
		// Checkout entries are keyed "processInstId~userTaskDefId~formDefId"; the entry is
		// returned only when its state is CHECKOUT and another user holds it, and null otherwise.
		CheckoutModel checkoutModel = CheckoutCache.getValue(processInstId + "~" + userTaskDefId + "~"
				+ formModel.getId());
		if ((checkoutModel != null) && (!checkoutModel.getState().equals(""))
				&& (checkoutModel.getState().equals("CHECKOUT"))
				&& (!checkoutModel.getUser().equals(userContext.getUID()))) {
			return checkoutModel;
		}
		return null;
	}

	/**
	 * 获取表单被他人签出的状态（只检查第一个表单）
	 *
	 * @param userContext
	 * @param userTaskModel
	 * @param processInstId
	 * @return
	 */
	public CheckoutModel getFormPageOthersCheckOutState(UserContext userContext, UserTaskModel userTaskModel,
                                                        String processInstId) {
		// Only the first form set is examined, because the loop returns on its first pass; a task
		// with no form sets gives null.
		List<FormSetModel> formSets = userTaskModel.getFormSets();
		for (Iterator<FormSetModel> iterator = formSets.iterator(); iterator.hasNext(); ) {
			FormSetModel formSetModel = iterator.next();
			FormModel formModel = FormCache.getInstance().getModel(formSetModel.getFormId());
			CheckoutModel checkoutModel = this
					.getFormPageOthersCheckOutState(userContext, formModel, processInstId, userTaskModel.getId());
			return checkoutModel;
		}
		return null;
	}

	/**
	 * 获取自己表单签出状态
	 *
	 * @param userContext
	 * @param formModel
	 * @param processInstId
	 * @param userTaskDefId
	 * @return
	 */
	public CheckoutModel getFormPageSelfCheckOutState(UserContext userContext, FormModel formModel, String processInstId, String userTaskDefId) {
		if (formModel == null) {
			return null;
		}
		// Same key as the others check, but the entry is returned only when the current user holds
		// the CHECKOUT.
		CheckoutModel checkoutModel = CheckoutCache.getValue(processInstId + "~" + userTaskDefId + "~"
				+ formModel.getId());
		if ((checkoutModel != null) && (!checkoutModel.getState().equals(""))
				&& (checkoutModel.getState().equals("CHECKOUT"))
				&& (checkoutModel.getUser().equals(userContext.getUID()))) {
			return checkoutModel;
		}
		return null;
	}

	/**
	 * 获取自己表单签出状态（只检查第一个表单）
	 *
	 * @param userContext
	 * @param userTaskModel
	 * @param processInstId
	 * @return
	 */
	public CheckoutModel getFormPageSelfCheckOutState(UserContext userContext, UserTaskModel userTaskModel,
                                                      String processInstId) {
		// As in the others variant, only the first form set is examined.
		List<FormSetModel> formSets = userTaskModel.getFormSets();
		for (Iterator<FormSetModel> iterator = formSets.iterator(); iterator.hasNext(); ) {
			FormSetModel formSetModel = iterator.next();
			FormModel formModel = FormCache.getInstance().getModel(formSetModel.getFormId());
			CheckoutModel checkoutModel = this.getFormPageSelfCheckOutState(userContext, formModel, processInstId, userTaskModel.getId());
			return checkoutModel;
		}
		return null;
	}

	/**
	 * Renders each hidden entry; null or empty values become "".
	 */
	public String getHiddenHtml(Map<String, Object> hidden) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> iterator = hidden.keySet().iterator(); iterator.hasNext(); ) {
			String obj = iterator.next();
			Object value = hidden.get(obj);


			value = UtilString.isEmpty(value) ? "" : value;
			// oldFormData, formData and keys ending in EventErrorMsg go into hidden textareas with
			// JSON encoding; every other key becomes a hidden input whose name and value are
			// attribute-escaped.
			if (obj.equals("oldFormData") || obj.equals("formData") || obj.endsWith("EventErrorMsg")) {
				sb.append("<textarea style='display:none;' id=\"").append(encodeAttributeValue(obj)).append("\" name=\"").append(encodeAttributeValue(obj))
						.append("\">").append(Html.encodeForJSON(value.toString())).append("</textarea>\n");
			} else {
				sb.append("<input type=\"hidden\" id=\"").append(encodeAttributeValue(obj)).append("\" name=\"").append(encodeAttributeValue(obj))
						.append("\" value=\"").append(encodeAttributeValue(value.toString())).append("\"/>\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes &, <, >, " and '; for example a"b becomes a&quot;b. Ampersands are always escaped,
	 * so an existing &amp; becomes &amp;amp;.
	 */
	private static String encodeAttributeValue(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Returns {} when the form item or BO is missing; otherwise marks the row as not created and
	 * converts it.
	 */
	public JSONObject getJSONBoDataByBO(FormEngineContext formEngineContext, FormItemModel formItemModel, BO bo) {
		JSONObject attr = new JSONObject();
		if (formItemModel == null || bo == null) {
			return attr;
		}
		attr.put("isCreate", false);
		return getJSONBoDataByBO(formEngineContext, formItemModel, bo, attr);
	}

	/**
	 * Converts a BO to the JSON row used by the form and edit grid: system columns first, then the
	 * attr map under FORM_EDITGRID_DATA_ATTR_COLUMN with style keys lifted out, then every item of
	 * the model as display-ready text with an optional NAME_DISPLAYVALUE.
	 */
	public JSONObject getJSONBoDataByBO(FormEngineContext formEngineContext, FormItemModel formItemModel, BO bo, Map<String, Object> attr) {
		JSONObject boData = new JSONObject();

		//System
		if (bo != null) {
			if (bo.getId() != null)
				boData.put("ID", bo.getId());
			if (bo.getOrgId() != null)
				boData.put("ORGID", bo.getOrgId());
			if (bo.getBindId() != null)
				boData.put("BINDID", bo.getBindId());
			if (bo.getCreateDate() != null)
				boData.put("CREATEDATE", UtilDate.datetimeFormat(bo.getCreateDate()));
			if (bo.getCreateUser() != null)
				boData.put("CREATEUSER", bo.getCreateUser());
			if (bo.getUpdateDate() != null)
				boData.put("UPDATEDATE", UtilDate.datetimeFormat(bo.getUpdateDate()));
			if (bo.getUpdateUser() != null)
				boData.put("UPDATEUSER", bo.getUpdateUser());
			if (bo.getProcessDefId() != null)
				boData.put("PROCESSDEFID", bo.getProcessDefId());
			if (bo.containsKey("ISEND")) {
				boData.put("ISEND", bo.isEnd());
			}
		}

		//Extend
		boData.put("FORM_EDITGRID_DATA_ATTR_COLUMN", attr); //用于editGrid记录附加属性

		//1.需要先处理特殊属性
		// "插行与删行控制"：增加 "AWS_Grid_noCheckbox" 标记信息
		if (attr.get("remove") != null && (!(boolean) attr.get("remove"))) {
			// Only remove set explicitly to false adds AWS_Grid_noCheckbox; a missing remove key
			// leaves the checkbox.
			boData.put("AWS_Grid_noCheckbox", true); //用于控制隐藏
		}
		/*
		 * 行样式
		 */
		if (attr.get("rowStyle") != null) {
			// rowStyle becomes a pq_cellattr applying that style to all cells, and an explicit
			// pq_cellattr below replaces it. The style is placed inside JSON text as is, so it
			// must not contain a double quote.
			boData.put("pq_cellattr", JSONObject.parseObject("{\"allCell_Set\":{\"style\":\"" + attr.get("rowStyle") + "\"}}"));
		}
		/* 
		 * 处理自定义行样式 
		 */
		if (attr.get("pq_rowattr") != null) {
			boData.put("pq_rowattr", attr.get("pq_rowattr"));
			attr.remove("pq_rowattr");
		}
		if (attr.get("pq_rowcls") != null) {
			boData.put("pq_rowcls", attr.get("pq_rowcls"));
			attr.remove("pq_rowcls");
		}
		if (attr.get("pq_cellattr") != null) {
			boData.put("pq_cellattr", attr.get("pq_cellattr"));
			attr.remove("pq_cellattr");
		}
		if (attr.get("pq_cellcls") != null) {
			boData.put("pq_cellcls", attr.get("pq_cellcls"));
			attr.remove("pq_cellcls");
		}

		//2.业务数据
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

		if (boModel != null) {
			for (BOItemModel boItemModel : boModel.getBoItems()) {
				String name = boItemModel.getName();
				String value = "";

				// ENTITY columns show the stored value formatted for the component; other
				// persistence types go through getBoItemDefaultValue, which can recompute them.
				if (boItemModel.getPersistenceType().equals("ENTITY")) {
					value = bo != null ? bo.getString(name) : "";
					value = getBOItemValueByComponent(boItemModel, value, formEngineContext.getUserContext(),
							formEngineContext.getProcessExecutionContext().getProcessInstance(),
							formEngineContext.getProcessExecutionContext().getTaskInstance());
				} else {
					value = getBoItemDefaultValue(formItemModel, bo,
							boItemModel, formEngineContext.getUserContext(),
							formEngineContext.getProcessExecutionContext().getProcessInstance(),
							formEngineContext.getProcessExecutionContext().getTaskInstance());
				}

				// 空
				if (UtilString.isEmpty(value)) {
					value = "";
				}

				//不为空进行翻译
				if (false == UtilString.isEmpty(boItemModel.getDisplayRule())) {
					// The display rule has priority; only fields without one use the ComboBox
					// label or the component's edit-grid value below. A translation equal to the
					// raw value is not stored.
					String newValue = getBoItemDisplayValue(formEngineContext.getUserContext(), formEngineContext.getFormModel().getAppId(), boItemModel, value);
					if (!value.equals(newValue)) {
						boData.put(name + "_DISPLAYVALUE", newValue);
					}
				} else {
					if (boItemModel.getComponentId().equals("AWSUI.ComboBox")) {
						//获取最新的 完整setting配置，以支持脚本动态获取
						String componentSetting = boItemModel.getComponentSetting();
						try {
							componentSetting = SDK.getRuleAPI().executeAtScript(componentSetting, formEngineContext);
						} catch (Exception ecx) {
							//不处理异常，解析失败将按原配置解析
						}
						JSONObject config = UtilSerialize.parseObject(componentSetting);
						Map<String, Object> mso = new HashMap<String, Object>();
						mso.put("mainFormData", formEngineContext.getExtendParams().get("mainFormData"));
						// The setting is first evaluated as an @ expression so scripted sources
						// resolve, falling back to the raw setting on failure. Each selected
						// option becomes a localized <label>, with a title from its matching
						// _select2_title_show entry, followed by the setting's separator, "," by
						// default.
						Map<String, Object> map = FormUIComponentComboBoxImpl.getComboboxSourceByValue(bo, boItemModel, config, value, mso);
						String separator = config.getString("separator") == null ? "," : config.getString("separator");
						StringBuilder label = new StringBuilder();
						for (Map.Entry<String, Object> entry : map.entrySet()) {
							if (!entry.getKey().endsWith("_select2_title_show")) {
								label.append("<label");
								if (map.containsKey(entry.getKey() + "_select2_title_show")) {
									label.append(" title=\"").append(I18nRes.findValue(boModel.getAppId(), (String) map.get(entry.getKey() + "_select2_title_show"))).append("\"");
								}
								label.append(">").append(I18nRes.findValue(boModel.getAppId(), (String) entry.getValue())).append(separator);
							}
						}
						// The last character is dropped and </label> appended, so options A and B
						// with "," give <label>A,<label>B</label>.
						if (label.length() > 0) {
							label.deleteCharAt(label.length() - 1);
							label.append("</label>");
						}
						boData.put(name + "_DISPLAYVALUE", label);
					} else {
						/*
						 * 对于 EditGrid 翻译，尝试调用翻译方法
						 */
						UIComponent ui = FormUIManager.getInstance(boItemModel, value);
						// Other components supply an edit-grid display value, kept only when it is
						// non-empty and differs from the raw value.
						if (ui != null) {
							String displayVal = ui.getEditGridDisplayValue(formEngineContext);
							if (UtilString.isNotEmpty(displayVal) && (!value.equals(displayVal))) {
								boData.put(name + "_DISPLAYVALUE", displayVal);
							}
						}
					}
				}

				// A NAME_DISPLAYVALUE already carried by the BO overrides any translation computed
				// above.
				if(bo != null && bo.containsKey(name+"_DISPLAYVALUE")){
					boData.put(name+"_DISPLAYVALUE", bo.get(name+"_DISPLAYVALUE"));
				}
				
				// The value written last for every item is the display-ready text, "" when empty.
				boData.put(name, value);
			}
		}

		return boData;
	}

	/**
	 * Builds the multi-form switcher for a task whose user may open more than one form: a hidden
	 * menu, a tab strip and sub-tab panels for groups. Open state 6, no user task, or exactly one
	 * accessible form give "".
	 */
	public String getMultiFormList(UserContext uc, String processDefId,UserTaskModel userTaskModel,FormModel formModel,String processInstId,int openState) {
		
		StringBuilder multiForm = new StringBuilder();
		Map<Integer,FormSetModel> subFormList = new HashMap<Integer, FormSetModel>();
		if(userTaskModel!=null) {
			subFormList = UserTaskDefUtil.getAccessFormList(processDefId, userTaskModel.getId(), uc);
		}
		
		// With no accessible forms this branch is entered but builds nothing, since the size check
		// below fails.
		if(userTaskModel!=null && subFormList.size()!=1 && openState  != 6) {
			JSONArray multiFormArray = new JSONArray();
			if(subFormList.size()>1) {
				multiForm.append("\n\n").append(getHtmlContent("client.bpm.form.page.import.multiform.htm"));

				StringBuilder multiFormTab = new StringBuilder();
				StringBuilder multiFormTabSub = new StringBuilder();
				try {
					multiForm.append("<div id='multiFormZone' class='Noprint'>\n");
					multiForm.append("<ul id='multiFormZoneMenuBar' style='display:none;'>\n");
					// On mobile the tab strip is rendered with display:none.
					if(uc.getDeviceType().equals("mobile")) {
						multiFormTab.append("<div id=\"multiFormZoneTab\" class=\"multiFormZoneTab\" style=\"display:none\">\n");
					}else {
						multiFormTab.append("<div id=\"multiFormZoneTab\" class=\"multiFormZoneTab\">\n");
					}
					multiFormTab.append("<div class=\"awsui-simple-tab\" border=\"0\" contentid=\"multiFormTabsPanel\">");
					multiFormTabSub.append("<div id=\"multiFormZoneTabSub\">");
					String preGroupName = "";
					String lastGroupName = "";
					Map<String,JSONArray> groupMap = new HashMap<>();
					int groupCount = 0;
					for (Iterator<FormSetModel> it = subFormList.values().iterator(); it.hasNext();) {
						
						FormSetModel formSetModel = it.next();
						StringBuilder css = new StringBuilder();
						JSONObject subFormObj = new JSONObject();
		
						if (null != formModel && formSetModel.getFormId().equals(formModel.getId())) {
							css.append("selected ");
							subFormObj.put("selectForm", true);// 当前子表单要打开用于被选中
					
						}else {
							subFormObj.put("selectForm", false);
						}
					
						FormModel fm = FormCache.getInstance().getModel(formSetModel.getFormId());
						if(fm != null) {
							FormItemModel mastModel = FormCache.getInstance().getMastFormItemModel(fm.getId());
							if(mastModel != null) {
								
								// On mobile, forms without a mobile template are left out of both
								// the menu and the JSON array.
								if(uc.getDeviceType().equals("mobile")) {
									boolean hasTemplateFile = FormDesignUtil.hasTemplateFile(mastModel,"mobile");
									if(!hasTemplateFile) {
										
										continue;
									}
								}
								
								BOModel boModel = BOCache.getInstance().getModel(mastModel.getBoModelId());
								if(boModel != null) {
									// BOUtil.execute runs the count through DBSql or the RDSAPI
									// callback as the model requires; the BO name is placed into
									// the SQL text and the instance id is bound as :bindid.
									final String sql="SELECT COUNT(*) AS C FROM "+ boModel.getName()+" WHERE BINDID=:bindid";
									int count = 0;
									try {
										count = BOUtil.execute(boModel,new ModelCallback<Integer>() {
											@Override
											public Integer doInDBsql() throws SQLException {									
												return DBSql.getInt(sql,new Object[] { processInstId});
											}
											@Override
											public Integer doInRDSAPI(RDSAPI api) throws SQLException {
												return api.getInt(sql,new Object[] { processInstId});
											}
										});
									}catch (Exception e) {
										count = 0;  //这里有可能出现执行sql异常，如sql错误，字段被删除等情况
									}
									// A form whose master BO has no row for this instance gets the
									// icon-no-record class.
									if(count==0) {
										css.append("icon-no-record ");
									}
									for(BOItemModel boItem:boModel.getBoItems()) {

										// The first non-nullable field adds is-not-null once;
										// break keeps the class from being repeated.
										if(!boItem.isNullable()) {
											css.append("is-not-null");
											break;
										}
									}
									subFormObj.put("count", count);              		
								}
							}

							String formTitle = fm.getTitle();
							String formGroup = "";
							// The group is the text before the first "_": "Finance_Invoice" gives
							// group "Finance" and title "Invoice", while a title without "_" is
							// ungrouped.
							if(formTitle.indexOf("_")>-1 && formTitle.length()>formTitle.indexOf("_")) {
								formGroup = formTitle.substring(0,formTitle.indexOf("_"));
								formTitle = formTitle.substring(formTitle.indexOf("_")+1);
							}else {
								
								preGroupName = "";
							}
							subFormObj.put("formGroup", formGroup);
							subFormObj.put("formTitle", formTitle);
							// A change of group closes the open submenu with </ul></li>, except
							// before the first group.
							if(!lastGroupName.equals(formGroup) ) { //当前名字和上一次名字不等
								if(!lastGroupName.equals("")) { //不是第一次
									
									multiForm.append("</ul>\n");
									multiForm.append("</li>\n");
								}
								
							}
							lastGroupName = formGroup;						
							subFormObj.put("formId", fm.getId());
							String href = "event='click'";			
							// Ungrouped forms become a top-level menu item and a first-layer tab,
							// and the selected form's tab also gets active.
							if(formGroup.equals("")) {

								multiForm.append("<li>\n");  //有顶级菜单
								multiForm.append("<div ").append("class='").append(css).append("' ").append("formId='").append(fm.getId()).append("' ").append(href).append(">").append(formTitle).append("</div>\n");
								multiForm.append("</li>\n");
								if(css.toString().contains("selected")) {
									css.append(" active");
								}
								multiFormTab.append("<a layer='first' formtitle='"+formTitle+"'  border=\"0\" tit=\"tab1\" ").append("class='formTab ").append(css).append("' ").append("formId='").append(fm.getId()).append("' ").append(href).append(">").append(formTitle).append("</a>\n");						
							}else{
								
								// A group name different from the previous one opens a submenu and
								// a group tab numbered formGroup1, formGroup2 and so on; the same
								// name appearing again later, after another group, opens a new
								// number.
								if(!preGroupName.equals(formGroup)){
									
									groupCount++;   //新子菜单						
									multiForm.append("<li>\n");  //子菜单
									multiForm.append("<div>"+formGroup+"</div>\n");
									multiForm.append("<ul>\n");
			                        multiFormTab.append("<a  layer='first' formtitle='"+formGroup+"' groupid= \"formGroup"+groupCount+"\" border=\"0\" tit=\"tab1\">").append(formGroup).append("</a>");
			                        preGroupName = formGroup;
			                        JSONArray groupItems = new JSONArray();
			                        groupMap.put("formGroup"+groupCount,groupItems);                        			                        
								}
								
								// Each grouped form is recorded under its group number for the
								// second-layer panel and also added to the submenu.
								if(groupMap.containsKey("formGroup"+groupCount)){
                        				                        	
                                  JSONArray groupArray = groupMap.get("formGroup"+groupCount);
                                  JSONObject groupItemObj = new JSONObject();
                                  groupItemObj.put("class", css);
                                  groupItemObj.put("formId", fm.getId());
                                  groupItemObj.put("formTitle", formTitle);
                                  groupItemObj.put("href", href);
                                  groupArray.add(groupItemObj);
                                  groupMap.put("formGroup"+groupCount, groupArray);                        				                        	
                                 
									
								}
								
                        		multiForm.append("<li><div style='padding-left:8px;' ").append("class='formTab ").append(css).append(" group' ").append("formId='").append(fm.getId()).append("' ").append(href).append(">").append(formTitle).append("</div></li>\n");

							}

						}
						multiFormArray.add(subFormObj);
					}
					
					//创建sub标签
					for(String key:groupMap.keySet()){
						// Each group's collected forms become one second-layer panel carrying its
						// groupid; panels follow the iteration order of the HashMap.
						StringBuilder multiFormGroupItem = new StringBuilder();
						multiFormGroupItem.append("<div class='formlist-show' groupid='"+key+"' style=\"z-index: 5\"><ul>");
						JSONArray groupItems = groupMap.get(key);
						if(groupItems!=null)
                        {                        	
							for(int i=0;i<groupItems.size();i++)
							{	
								multiFormGroupItem.append("<li class=\"hoverf\">");
								JSONObject item = groupItems.getJSONObject(i);
								String css = item.getString("class");
								multiFormGroupItem.append("<span layer='second' style='border-bottom: #3080D9 0px solid;' border=\"0\" ").append("class='formTab ").append(css).append("' ").append("formId='").append(item.getString("formId")).append("' ").append(item.getString("href")).append(">").append(item.getString("formTitle")).append("</span>");						
								multiFormGroupItem.append("</li>");
						    }
                        } 
						multiFormGroupItem.append("</ul></div>");						
						multiFormTabSub.append(multiFormGroupItem);
					}
					// Closes a submenu still open from the last grouped form.
					if(!lastGroupName.equals("")) { //不是第一次
						multiForm.append("</ul>\n");
					}

					multiForm.append("</ul>\n");
					multiForm.append("</div>");
					multiFormTab.append("</div>");
					multiFormTabSub.append("</div>");
					multiFormTab.append(multiFormTabSub);
					multiFormTab.append("</div>");
				}catch (Exception e) {

					// Any error is printed, and the markup built so far is still returned.
					e.printStackTrace(System.err);
				}
				multiForm.append(multiFormTab);
			}
			return multiForm.toString();

		}else {
			return multiForm.toString();

		}

	}

	/**
	 * Collects the values the client must refresh. Every item whose default has "!@" is evaluated
	 * again unless a calcRule of the form item targets it. When $isCreate is in extend params,
	 * sequence fields echo their current value, and XCode fields also return XCode_Val_ and
	 * rendered XCode_Html_ entries.
	 */
	protected JSONObject getMustCalcData(FormEngineContext context,BO boData,FormItemModel formItemModel,boolean isCopy) {
		
		JSONObject json = new JSONObject();
		BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		List<BOItemModel> mapList = BOCache.getInstance().getBOItemList(metaDataModel);
		outer: for(BOItemModel boItemModel : mapList){
			String name = boItemModel.getName();
			// Current value as text, converted by TypeUtil for the item.
			String value = TypeUtil.convert(boItemModel, boData.get(name));
			if(boItemModel.getDefaultValue().toLowerCase().indexOf("!@")>-1) {
				
				String ruleControl = formItemModel.getRuleControl();
				if(StringUtil.isNotEmpty(ruleControl) && !"null".equals(ruleControl)) {
					
					JSONObject ruleControlObj =JSONObject.parseObject(ruleControl);
					if(ruleControlObj.containsKey("calcRule")) {
						
						JSONArray calcRuleObj = ruleControlObj.getJSONArray("calcRule");
						for(int j=0;j<calcRuleObj.size();j++){
							JSONObject calc = (JSONObject)calcRuleObj.get(j);
							String targetField = calc.getString("targetField");
							
							// A calcRule targetField is read as "TABLE.FIELD" and only the part
							// after the dot is compared, so it must contain a dot. On a match this
							// field is left out of the result and the remaining fields are still
							// processed.
							if(StringUtil.isNotEmpty(targetField) && name.equals(targetField.split("\\.")[1])) continue outer;
							
						}						
					}				
				}	
				
				// The default is evaluated as an ordinary @ expression and always overwrites the
				// current value in the result.
				value = SDK.getRuleAPI().executeAtScript(boItemModel.getDefaultValue().replace("!@", "@"), context);
				json.put(name, value);  //计算型字段重新计算
				
				
			}else {
				
				boolean create = false;
				// Any non-null $isCreate value, even false, counts as create.
				if(context.getExtendParams()!=null && context.getExtendParams().get("$isCreate")!=null) {
					
					create = true;
				}
				
				if(create) {
					// Sequence fields return their current value unchanged, so a generated number
					// is not recomputed here.
					if(isSequenceExp(boItemModel.getDefaultValue())) {
						json.put(name, value);
						continue;
					}				
					// The XCode component is rendered with a UI context carrying the current value
					// and the master form item.
					if("AWSUI.XCode".equals(boItemModel.getComponentId())) {
						json.put(name, value);
						json.put("XCode_Val_"+name, value);				
						UIContextImpl uiContext = getInstance()
								.getUIContext(context,context.getMasterFormItemModel(),boItemModel,boData!=null?boData.getId():"",value,"");
						FormUIComponentXcodeImpl ui =  (FormUIComponentXcodeImpl) FormUIManager.getInstance(boItemModel, value, uiContext);
						json.put("XCode_Html_"+name, ui.getXCodeHtml(uiContext));
					}
				}			
			
			}
			
		}	
		return json;
	}
	/**
	 * Resolves the form item a field references. A setting "subreportN" or "memo:N" picks the N-th
	 * entry of subSheetList, counting from 1, so "subreport2" is the second. Otherwise the setting
	 * is parsed as JSON and its formItemId looked up in the form cache, and a parse failure gives
	 * null.
	 */
	public  FormItemModel getRefSheet(BOItemModel boItemModel,List<FormItemModel> subSheetList){
		FormItemModel iModel = null;
		if (boItemModel.getComponentSetting().toLowerCase().startsWith("subreport")){
			String subIndex = boItemModel.getComponentSetting().substring("subreport".length());
			iModel = subSheetList.get(Integer.parseInt(subIndex) - 1);
		}
		else if (boItemModel.getComponentSetting().toLowerCase().startsWith("memo:")){
			String subIndex = boItemModel.getComponentSetting()
					.substring("memo:".length());
			iModel = subSheetList.get(Integer.parseInt(subIndex) - 1);
		}

		if (iModel == null){
			try {
				
				String formItemId = UtilSerialize.parseObject(boItemModel.getComponentSetting()).getString("formItemId");
				if(formItemId == null) formItemId = "";
				iModel = FormCache.getInstance().getItemModel(formItemId);
			} catch (Exception e) {

			}
		}
		return iModel;
	}
		
	/**
	 * Builds a form engine around a task context made from the user, process and task, then
	 * delegates with an empty container id.
	 */
	public UIContextImpl getUIContext(UserContext uc,ProcessInstance processInst,TaskInstance taskInst,FormItemModel formItemModel,BOItemModel boItemModel,String boId,String fieldValue ) {
		
		TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(uc, processInst, taskInst, null);
		FormEngine formEngine = new FormEngine(taskContext);
		return getUIContext(formEngine.getContext(),formItemModel,boItemModel,boId,fieldValue,"");

	}
	
	/**
	 * Copies the engine context's device, form, master item, process, task, user, task model and
	 * extend params into a new UI context; with a null context only the field, id, container, form
	 * item and value are set.
	 */
	public UIContextImpl getUIContext(FormEngineContext context,FormItemModel formItemModel,BOItemModel boItemModel,String boId,String fieldValue,String containerId) {
		UIContextImpl uiContext = new UIContextImpl();
		uiContext.setBoItemModel(boItemModel);
		uiContext.setContainerId(containerId);
		uiContext.setFormEngineContext(context);
		uiContext.setId(boId);
		uiContext.setFormItemModel(formItemModel);
		if(context!=null) {
			uiContext.setDeviceType(context.getUserContext().getDeviceType());
			uiContext.setFormModel(context.getFormModel());
			uiContext.setMasterFormItemModel(context.getMasterFormItemModel());
			uiContext.setProcessInstance(context.getProcessExecutionContext().getProcessInstance());
			uiContext.setTaskInstance(context.getProcessExecutionContext().getTaskInstance());
			uiContext.setUserContext(context.getUserContext());
			uiContext.setUserTaskModel(context.getUserTaskModel());
			uiContext.setExtendParams(context.getExtendParams());
		}
		uiContext.setValue(fieldValue);
		return uiContext;
	}

	/**
	 * Renders one field. boItemSecurity 1 means read-only and -1 hidden, as returned by
	 * isBOItemSecurity. Before-load rules then adjust the result, hidden fields are recorded in
	 * hiddenUIFields, and hidden fields use the component's hidden markup.
	 */
	public String getUIHtml(UIComponent ui,UIContext uiContext,boolean isShow,int boItemSecurity) {
		
		boolean uiReadonly = boItemSecurity == 1?true:false;
		// A -1 state hides the field, although the display rules below can show it again.
		if(boItemSecurity == -1) isShow = false;
		
		Map<String, Boolean> formBeforeLoadSecurity = getInstance().getFormBeforeLoadSecurity(uiContext.getFormEngineContext());
		List<String> formBeforeLoadSecurityList = getInstance().getFormBeforeLoadSecurityList(uiContext.getFormEngineContext());
		boolean eventCheck = false;
		boolean eventControl = false;
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		// A map entry "BO-FIELD" does not change uiReadonly: a true value has no effect here,
		// while a false value strips read-only and disabled attributes from the rendered HTML
		// afterwards.
		if(formBeforeLoadSecurity!=null && formBeforeLoadSecurity.containsKey(boModel.getName()+"-"+boItemModel.getName())) {
				
			eventCheck = true;
			eventControl = formBeforeLoadSecurity.get(boModel.getName()+"-"+boItemModel.getName());
		}
		// A list entry "BO-FIELD-true" renders the field read-only.
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+true)) {
			
			eventCheck = true;
			eventControl = true;
			uiReadonly = true;
		}
		// A list entry "BO-FIELD-false" renders it editable and also strips the attributes
		// afterwards; when both true and false entries exist, false wins because it is checked
		// later.
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+false)) {
			
			eventCheck = true;
			eventControl = false;
			uiReadonly = false;
		}
		// "display" and "hidden" entries set visibility, and hidden wins when both exist.
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"display")) {
			
			isShow = true;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"hidden")) {
			
			isShow = false;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"notnull")) {
			
			// "notnull" and "nullable" swap in a new BOItemModel filled from the original through
			// setModel with changed nullability, and the UI context is switched to it; nullable
			// wins when both exist.
			BOItemModel newBoItemModel = new BOItemModel();		
			newBoItemModel.setModel(boItemModel);
			newBoItemModel.setNullable(false);
			UIContextImpl uiContextModel =(UIContextImpl)uiContext;
			uiContextModel.setBoItemModel(newBoItemModel);
			uiContext = (UIContext)uiContextModel;
		}
		if(formBeforeLoadSecurityList!=null && formBeforeLoadSecurityList.contains(boModel.getName()+"-"+boItemModel.getName()+"-"+"nullable")) {
			
			BOItemModel newBoItemModel = new BOItemModel();		
			newBoItemModel.setModel(boItemModel);
			newBoItemModel.setNullable(true);
			UIContextImpl uiContextModel =(UIContextImpl)uiContext;
			uiContextModel.setBoItemModel(newBoItemModel);
			uiContext = (UIContext)uiContextModel;
		}
		
		String uiHtml = "";
		if(ui != null) {
	
			try {
				uiHtml = ui.getUI(uiContext,uiReadonly);
			}catch (Exception e) {

				// A component failure renders a localized error text instead, and the stripping
				// and hiding steps are skipped.
				uiHtml = I18nRes.findValue("_bpm.portal","UI组件出现问题" );
				e.printStackTrace();
				return uiHtml;
			}
			
			// Removes the usual quoted readonly and disabled attributes, then every remaining
			// "disabled", "readonly" and "disable" text in the markup.
			if(eventCheck && !eventControl) {

				uiHtml = uiHtml.replaceAll("disabled='disabled'", "").replaceAll("readonly='readonly'", "");
				uiHtml = uiHtml.replaceAll("disabled=\"disabled\"", "").replaceAll("readonly=\"readonly\"", "");
				uiHtml = uiHtml.replaceAll("disabled='true'", "").replaceAll("readonly='true'", "");
				uiHtml = uiHtml.replaceAll("disabled=\"true\"", "").replaceAll("readonly=\"true\"", "");
				uiHtml = uiHtml.replaceAll("disabled","").replaceAll("readonly","");
				uiHtml = uiHtml.replaceAll("disable","");
			}
			if(!isShow) {
				//将hidden的组件，保存在fec极其扩展参数中
				FormEngineContext formEngineContext=uiContext.getFormEngineContext();
				// The hidden-field list is kept in the engine context's extend params, where
				// getFormHiddenTag later joins it.
				Object hiddenFieldsO=formEngineContext.getExtendParams().get("hiddenUIFields");
				if(hiddenFieldsO == null){
					List<String> hiddenFields = new  ArrayList<>();
					hiddenFields.add(boItemModel.getName());
					formEngineContext.getExtendParams().put("hiddenUIFields", hiddenFields);
				}else{
					List<String> hiddenFields= (List<String>)hiddenFieldsO;
					hiddenFields.add(boItemModel.getName());
					formEngineContext.getExtendParams().put("hiddenUIFields", hiddenFields);
				}
				uiHtml = ui.getHiddenUI(uiContext);
			}
		}else {
			// Without a component for the field, a localized placeholder text from the form's app
			// is shown.
			uiHtml = I18nRes.findValue(uiContext.getFormModel().getAppId(),"尚未实现的UI组件");
		}

		return uiHtml;
	}
	/**
	 * Returns "" without a context, or when the isDisplayToolbar extend param reads "false";
	 * otherwise the mobile or PC toolbar, chosen by the client's mobile flag.
	 */
	public String getAWSToolbarHtml(FormEngineContext context) {

		boolean isDisplayToolbar = true;
		String toolbar="";
		if(context == null) return toolbar;
		
		// The extend param is compared through its text, so a String "false" and a Boolean false
		// both hide the toolbar.
		if(context.getExtendParams().containsKey("isDisplayToolbar")) {
			isDisplayToolbar = Boolean.valueOf(context.getExtendParams().get("isDisplayToolbar").toString());
		}

		if(isDisplayToolbar) {	
			
			if(context.getUserContext().isMobileClient()) {
				toolbar = getMobileToolbarHtml(context,true);
			}else {	
				
				toolbar = getPCToolbarHtml(context,true);
			}	
		}
		return toolbar;		
	}

	/**
	 * Assembles the desktop toolbar: an inline comment box when comments sit in the toolbar
	 * (position 2), system buttons, extended and security buttons for the more menu, PDF export
	 * buttons, the task title and extra menu actions, all merged into the PC toolbar template.
	 */
	private String getPCToolbarHtml(FormEngineContext context, boolean formReadonly) {
		StringBuilder toolbarHtml = new StringBuilder();
		StringBuilder tbComment = new StringBuilder();
		
		UserContext uc = context.getUserContext();
		ProcessDefinition processDefModel = context.getProcessDefinition();
		processDefModel.getProcessGroupId();
		UserTaskModel userTaskDefModel = context.getUserTaskModel();
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		String taskInstId = context.getTaskInstanceId();
		int openState = context.getOpenState();
		boolean isMobileForm = FormEngineHelper.getInstance().isMobileDevice(uc);
		
		StringBuilder systemCoreToolbar = new StringBuilder();
		StringBuilder extendButtons = new StringBuilder();

		// isInitTaskOpen must be a Boolean when present.
		boolean isInitTaskOpen = context.getExtendParams().get("isInitTaskOpen") == null ? false : (boolean) context
				.getExtendParams().get("isInitTaskOpen");
		String auditWindow = null;
		TaskCommentTempModel taskCommentTempModel = null;
		boolean isAuditQueried = false;

		FormToolbar toolbar = null;
		FormExtendToolbar extendToolbar = null;
		if (processInst != null) {
			toolbar = new FormToolbar(uc, processInst, taskInst, userTaskDefModel, context.getExtendParams());
			if (!isMobileForm) {//首先判断是不是PC端表单
				boolean isComment = true;
				// Parallel claim tasks and claim tasks get no inline comment box.
				if (toolbar.isParallelReceiveTask()) {
					isComment = false;
				} else if (taskInst != null && SDK.getTaskAPI().isClaimTask(taskInst)) {
					isComment = false;
				}
				//非会签和抢占任务可查看与填写审批框
				if (isComment && userTaskDefModel != null && userTaskDefModel.getCommentPosition() == 2
						&& processDefModel != null && processDefModel.getEngineType() == 0
						&& (openState == 1 || context.getOpenState() == 11 && SDK.getAppAPI()
								.getPropertyBooleanValue("_bpm.portal", "IfShowAdhocComment", false))) {
					// The box is only built for engine type 0 definitions opened in state 1, or in
					// state 11 when IfShowAdhocComment is true, and it is filled from the task's
					// temporary comment record.
					taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(
							taskInstId);
					auditWindow = new UserTaskCommentWeb().getCommentHtml(uc, taskInst, taskCommentTempModel,
							userTaskDefModel.getId(), false, 2, -1, isInitTaskOpen);
					// isAuditQueried lets the toolbar comment zone below reuse this HTML instead
					// of loading it a second time.
					isAuditQueried = true;
					tbComment.append(auditWindow);
				}
				// Add 审批框
				systemCoreToolbar.append(tbComment.toString());
			}
			
			/**
			 * 扩展按钮集成在“更多”菜单中
			 */
			extendToolbar = new FormExtendToolbar();
			// Extended buttons go into the more area, and security-level options join them when
			// the definition uses a security layer.
			if (processDefModel != null) {
				extendButtons.append(extendToolbar.getExtendButtonsHtml(uc, processInst, taskInst, userTaskDefModel,
						openState));
			}
			// Add 工具栏按钮
			systemCoreToolbar.append(toolbar.getButtonsHtml(uc, processInst, taskInst, userTaskDefModel, openState));
			if(processDefModel.isSecurityLayer()){
				extendButtons.append(toolbar.getSecurityOption(uc, processInst, taskInst, openState,processDefModel));
			}
		}
		
		toolbarHtml.append(systemCoreToolbar);
		// "更多"按钮的工具条区域
		toolbarHtml.append(extendButtons);
		// With the htmltopdf app active, each exportPDF rule of type PDF whose source is the
		// current form adds a direct export button outside the more menu.
		if (userTaskDefModel != null && SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			List<FormImpExpModel> formImpExps = userTaskDefModel.getFormImpExps();
			for (int i = 0; i < formImpExps.size(); i++) {
				FormImpExpModel formImpExpModel = formImpExps.get(i);
				FormModel fromModelTmp = FormCache.getInstance().getModel(formImpExpModel.getSourceId());
				if (fromModelTmp != null && formImpExpModel.getActionType().equals("exportPDF")
						&& formImpExpModel.getExchangeType().equals("PDF") && context.getFormModel() != null
						&& fromModelTmp.getId().equals(context.getFormModel().getId())) {
					// 不放进更多按钮
					toolbarHtml.append("<button type=\"button\" id=\"BTN_EXPORT_PDF_MAIN\" formid=\""
							+ formImpExpModel.getSourceId()
							+ "\" name=\"BTN_EXPORT_PDF_MAIN\" class=\"button align-right\">导出PDF</button>");
				}
			}
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		// 工具栏审批框区域
		if (!isMobileForm && userTaskDefModel != null && userTaskDefModel.getCommentPosition() == 2
				&& processDefModel.getEngineType() == 0 && (openState == 1 || context.getOpenState() == 11 && SDK.getAppAPI()
						.getPropertyBooleanValue("_bpm.portal", "IfShowAdhocComment", false))) {
			// Same comment condition as above, without the claim-task exclusions; the comment is
			// loaded here only if it was not loaded already.
			if (!isAuditQueried) {
				taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
				auditWindow = new UserTaskCommentWeb().getCommentHtml(uc, taskInst, taskCommentTempModel,
						userTaskDefModel.getId(), taskInst.getState() == 11, 2, -1, isInitTaskOpen);
			}
			tbComment.append(auditWindow);
			macroLibraries.put("EvvalioFormToolbarCommentFilesZone", new UserTaskCommentWeb()
					.getToolbarCommentHtml(uc, userTaskDefModel.getProcessDefinition().getId(),
							userTaskDefModel.getId(), taskCommentTempModel, taskInst.getState() == 11, 2,
							isInitTaskOpen));
		} else {
			macroLibraries.put("EvvalioFormToolbarCommentFilesZone", "");
		}

		macroLibraries.put("taskTitle", this.getTaskTitle(taskInst));
		macroLibraries.put("toolbar", toolbarHtml.toString());
		// toolbarPosition from the runtime params puts the toolbar at the top, the default, or at
		// the bottom through its CSS class.
		String toolbarPosition = this.getFormRuntimeParamVal("toolbarPosition");
		if(UtilString.isEmpty(toolbarPosition)){
			toolbarPosition="top";
		}
		macroLibraries.put("aws-form-main-toolbar",toolbarPosition.equals("top")?"aws-form-main-toolbar":"aws-form-main-toolbar-bottom");

		this.initFormToolbarActionExtends(macroLibraries, processDefModel.getAppId(), context);
		String formRuntimeParam=FormEngineHelper.getInstance().getFormRuntimeParam();
		JSONObject param= UtilSerialize.parseObject(formRuntimeParam);
		//没有底部控制工具栏，默认正常模式。
		macroLibraries.put("marginTop","55px");
		// A bottom toolbar leaves a smaller top margin: 35px instead of 55px.
		if(param.containsKey("toolbarPosition") && "bottom".equals(param.getString("toolbarPosition"))){
			macroLibraries.put("marginTop","35px");
		}

		//主表沒有按钮，也无系统和扩展按钮时，不展现工具栏
		macroLibraries.put("hideToolbar","");
		// An engine type 1 definition with neither system nor extended buttons hides the toolbar
		// and removes its margin.
		if(context.getProcessDefinition().getEngineType()==1 && toolbar!=null&&toolbar.getSystemBtnCount()==0&&extendToolbar!=null&&extendToolbar.getExtendButtonCount()==0){
			macroLibraries.put("marginTop","0");
			macroLibraries.put("hideToolbar","display:none;");
		}
		String html = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.toolbar.pc.htm",
				macroLibraries);

		return html;
	}

	/**
	 * Builds the more menu entries as JSON, plus the JavaScript they need: track, process heat
	 * map, test case generation, favorite, help document, plugin actions and the QR code. Each
	 * entry has an orderIndex, and the list is sorted by it at the end.
	 */
	private void initFormToolbarActionExtends(Map<String, Object> macroLibraries, String appId,
			FormEngineContext context) {
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		ProcessDefinition processDefModel = context.getProcessDefinition();
		StringBuilder js = new StringBuilder();
		JSONArray jsonArray = new JSONArray();
		if (taskInst != null) {
			boolean supportTrack = true;
			String trackLabel = I18nRes.findValue("_bpm.portal", "跟踪");
			// Track is offered only with a task, a non-empty track label, a track diagram type
			// other than "-1", and engine type 0.
			if (UtilString.isEmpty(trackLabel) || processDefModel.getTrackDiagramType().equals("-1")) {
				supportTrack = false;
			}
			if (supportTrack && processDefModel.getEngineType() == 0) {
				jsonArray.add(JSON
						.parseObject("{\"text\":\"<i18n#跟踪>\", \"tit\":\"track\","
								+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.track.png\", "
								+ "\"method\":\"AWSFormEvent.gotoTrackPage()\",\"orderIndex\":10}"));
			}
		}
		// The track open style is sent whether or not the track entry exists.
		macroLibraries.put("trackOpenStyle", SDK.getAppAPI().getProperty("_bpm.portal", "trackOpenStyle"));
		// 流程热力图
		if (processDefModel.getEngineType() == 0) {
			// The heat map entry needs engine type 0 and the heat map app to be active.
			if (SDK.getAppAPI().isActive("com.evvalio.apps.processheatmap")) {
				jsonArray.add(JSON
						.parseObject("{\"text\":\"<i18n#流程热力图>\", \"tit\":\"processHeatMap\","
								+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.processheatmap.png\", "
								+ "\"method\":\"AWSFormEvent.gotoProcessHeatMapPage()\",\"orderIndex\":20}"));
			}
		}

		// 生成测试用例
		if (processDefModel.getEngineType() == 0
				&& SDK.getAppAPI().isActive("com.evvalio.apps.addons.pat")
				&& (Quota.isDEV() || Quota.isQAS())
				&& "true".equals(SDK.getAppAPI().getProperty("com.evvalio.apps.addons.pat",
						"isShowFormToolbarButton"))) {
			// Test case generation needs engine type 0, the pat add-on active, a DEV or QAS quota,
			// and its isShowFormToolbarButton property set to exactly "true".
			jsonArray.add(JSON
					.parseObject("{\"text\":\"<i18n#生成测试用例>\", \"tit\":\"pat\","
							+ "\"icon\":\"../apps/_bpm.platform/js/designer/extend/images/test.png\", "
							+ "\"method\":\"AWSFormEvent.genTestCase()\",\"orderIndex\":30}"));
		}

		// 【收藏】
		AppContext favoriteApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite");
		// The favorite state comes from a call to the favorite app keyed by instance, task, form
		// and language; the entry offers either add or cancel. Any failure during the call simply
		// omits the entry.
		if (favoriteApp != null && SDK.getAppAPI().isInstalled(favoriteApp)
				&& SDK.getAppAPI().isActive(favoriteApp)
				&& processInst != null) {
			AppContext sourceApp = SDK.getAppAPI().getAppContext("_bpm.platform");
			String aslp = "aslp://com.evvalio.apps.favorite/isfavorite";
			Map<String, Object> params = new HashMap<String, Object>();
			try {

				JSONObject obj = new JSONObject();
				obj.put("processInstId", processInst.getId());
				obj.put("taskInstId", taskInst.getId());
				obj.put("formDefId", context.getFormModel()==null?"":context.getFormModel().getId());
				obj.put("lang", context.getUserContext().getLanguage());
				params.put("favoriteId", obj.toString());
				params.put("appId", "_bpm.platform");

				ResponseObject result = SDK.getAppAPI().callASLP(sourceApp, aslp, params);
				if (result.isOk()) {
					if (Boolean.valueOf(result.get("isFavorite").toString())) {
						jsonArray.add(JSON
								.parseObject("{\"text\":\"<i18n#取消收藏>\", \"tit\":\"formFavorite\","
										+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.cancel.favorite.png\", "
										+ "\"method\":\"AWSFormEvent.gotoFavorite(true)\",\"orderIndex\":40}"));
					} else {
						jsonArray.add(JSON
								.parseObject("{\"text\":\"<i18n#收藏>\", \"tit\":\"formFavorite\","
										+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.favorite.png\", "
										+ "\"method\":\"AWSFormEvent.gotoFavorite(false)\",\"orderIndex\":40}"));
					}
				}
			} catch (Exception e) {
			}
		}

		// 业务帮助说明
		WorkListWeb worklist = new WorkListWeb();
		JSONObject ro = UtilSerialize.parseObject(worklist
				.getProcessGroupDocument(context.getUserContext(), context.getProcessDefinition().getProcessGroupId()));

		// the answer holds a list of documents under data; a group without documents answers an
		// empty object there
		if (ro.get("data") instanceof JSONArray) {
			// The entry appears only when data is a non-empty array of documents.
			JSONArray doc = ro.getJSONArray("data");
			if (doc.size() > 0) {
				jsonArray
						.add(JSON
								.parseObject("{\"text\":\"<i18n#帮助说明>\", \"tit\":\"processDoc\","
										+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.doc.png\", "
										+ "\"method\":\"AWSFormEvent.openProcessDoc()\",\"orderIndex\":60}"));
			}
		}

		// 自定义更多菜单
		List<FormToolbarActionExtendsPluginProfile> list = FormToolbarActionExtendsManager.getList();
		// Plugin profiles are serialized to JSON, given tit from id and localized text and title,
		// and stripped of fields the client cannot show. A plugin without JavaScript is skipped.
		for (FormToolbarActionExtendsPluginProfile formToolbarActionExtendsPluginProfile : list) {
			Object profileJson = JSON.toJSON(formToolbarActionExtendsPluginProfile);
			JSONObject jsonObject = null;
			if (profileJson instanceof JSONObject) {
				jsonObject = (JSONObject) profileJson;
				jsonObject.put("tit", jsonObject.getString("id"));
				jsonObject.put("text", I18nRes.findValue(appId, jsonObject.getString("text")));
				jsonObject.put("title", I18nRes.findValue(appId, jsonObject.getString("title")));
				// 清除无法显示的对象
				jsonObject.remove("common");
				jsonObject.remove("appContext");
				jsonObject.remove("desc");
			}
			String formToolbarActionExtendJavaScript = FormToolbarActionExtendsManager
					.getFormToolbarActionExtendJavaScript(formToolbarActionExtendsPluginProfile.getClazzName());
			if (UtilString.isEmpty(FormToolbarActionExtendsManager
					.getFormToolbarActionExtendJavaScript(formToolbarActionExtendsPluginProfile.getClazzName()))) {
				continue;
			}
			int scope = formToolbarActionExtendsPluginProfile.getScope();
			// Scope -1 shows the plugin for every definition; any other scope must equal the
			// definition's engine type.
			if (scope == -1) {
				jsonArray.add(jsonObject);
				js.append(formToolbarActionExtendJavaScript).append("\n");
				continue;
			}
			if (scope == context.getProcessDefinition().getEngineType()) {
				jsonArray.add(jsonObject);
				js.append(formToolbarActionExtendJavaScript).append("\n");
			}
		}

		// 二维码
		String qrCodeDisplay = "display:none;";
		// The QR code entry needs a mobile-start definition and the formToolbarQRCode property
		// (true by default), plus a mobile template for the master item when one exists.
		if (processDefModel.isMobileStart())
			if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "formToolbarQRCode", true)) {
				FormItemModel masterFormItemModel = context.getMasterFormItemModel();
				if (masterFormItemModel != null) {
					boolean hasTemplateFile = FormDesignUtil.hasTemplateFile(masterFormItemModel, "mobile");
					if (hasTemplateFile) {
						qrCodeDisplay = "";
					}
				} else {
					qrCodeDisplay = "";
				}
				// The same apps filter value that initCommonHiddenTag checks always hides the QR
				// code.
				if ("dingtalk".equals(AppPlatformConfig.getAppsFilter())) {
					qrCodeDisplay = "display:none;";
				}
			}

		if (UtilString.isEmpty(qrCodeDisplay)) {
			jsonArray
					.add(JSON
							.parseObject("{\"text\":\"<span>"
									+ I18nRes.findValue("_bpm.portal", "扫码或点击调试移动表单")
									+ "</span>\", \"tit\":\"qrCode\", "
									+ "\"method\":\"AWSFormEvent.getQRCode(this)\",\"orderIndex\":9999}"));
		}

		try {
			// The comparator subtracts orderIndex values, and a missing index counts as 0, so such
			// entries sort first; sorting errors are ignored and the built order is kept.
			Collections.sort(jsonArray, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					JSONObject j1 = (JSONObject) o1;
					JSONObject j2 = (JSONObject) o2;
					if (j1 != null && j2 != null) {
						return j1.getIntValue("orderIndex") - j2.getIntValue("orderIndex");
					}
					return 0;
				}
			});
		} catch (Exception e) {
		}

		macroLibraries.put("formToolbarActionExtends", jsonArray.toString());
		macroLibraries.put("formToolbarActionExtendsJavaScript", js.toString());
	}

	/**
	 * Returns "" without a task, otherwise the task title localized for the process and encoded
	 * for an HTML attribute.
	 */
	public String getTaskTitle(TaskInstance taskInst) {
		if (taskInst == null) {
			return "";
		}
		// When the quota's company name contains a fixed marker text, the raw title is returned
		// with ASCII double quotes turned into ” and no localization or encoding.
		if (Quota.getCompanyName().contains("示例集团")) {
			return taskInst.getTitle().replaceAll("\"", "”");
		}
		String title = I18nRes.findValueByProcessTitle(I18nRes.getUserLanguage(),
				taskInst.getTitle(), taskInst.getProcessDefId());
		// "&lt;" is turned back into "<" before encoding so it is escaped only once: "a &lt; b"
		// becomes "a < b", then is encoded again a single time.
		if (title.contains("&lt;")) {
			title = title.replace("&lt;", "<");
		}
		return Html.encodeForHTMLAttribute(title);
	}

	/**
	 * 取得移动端表单工具栏的HTML
	 */
	private String getMobileToolbarHtml(FormEngineContext context, boolean formReadonly) {
		// Builds the mobile toolbar: top and bottom button bars, a security option, extended
		// buttons, PDF export buttons in the bottom bar, group chat and single-tap settings, and a
		// track link.
		StringBuilder toolbarHtml = new StringBuilder();

		UserContext uc = context.getUserContext();
		ProcessDefinition processDefModel = context.getProcessDefinition();
		UserTaskModel userTaskDefModel = context.getUserTaskModel();
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		int openState = context.getOpenState();

		boolean isMobileForm = FormEngineHelper.getInstance().isMobileDevice(uc);

		StringBuilder mobileComment = new StringBuilder();
		StringBuilder extendButtons = new StringBuilder();

		StringBuilder systemCoreToolbar = new StringBuilder();

		StringBuilder systemCoreMobileBottomToolbar = new StringBuilder();
		StringBuilder systemCoreMobileTopToolbar = new StringBuilder();
		String mobileSecurityHtml = "";
		if (processInst != null) {
			FormToolbar toolbar = new FormToolbar(uc, processInst, taskInst, userTaskDefModel,
					context.getExtendParams());

			// Mobile devices get the separate top and bottom bars; other clients on this path get
			// the regular button HTML.
			if (isMobileForm) {
				systemCoreMobileTopToolbar.append(toolbar.getMobileTopButtonsHtml(uc, processInst, taskInst,
						userTaskDefModel, openState));
				systemCoreMobileBottomToolbar.append(toolbar.getMobileBottomButtonsHtml(uc, processInst, taskInst,
						userTaskDefModel, openState));
			} else {
				systemCoreToolbar.append(toolbar.getButtonsHtml(uc, processInst, taskInst, userTaskDefModel, openState));
			}

			// The security option is sent separately as mobileSecurityHtml rather than placed in a
			// bar.
			if (processDefModel.isSecurityLayer()) {
				mobileSecurityHtml = toolbar.getSecurityOption(uc, processInst, taskInst, openState, processDefModel);
			}
			FormExtendToolbar extendToolbar = new FormExtendToolbar();
			if (processDefModel != null) {

				extendButtons.append(extendToolbar.getExtendButtonsHtml(uc, processInst, taskInst, userTaskDefModel,
						openState));
			}
		}
		// 填充PC端的toolbar
		toolbarHtml.append(systemCoreToolbar);
		toolbarHtml.append(extendButtons); // 并入扩展按钮
		// Unlike the PC toolbar, PDF export buttons go into the mobile bottom bar, and the same
		// exportPDF/PDF/current-form rules apply.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			List<FormImpExpModel> formImpExps = userTaskDefModel.getFormImpExps();
			for (int i = 0; i < formImpExps.size(); i++) {
				FormImpExpModel formImpExpModel = formImpExps.get(i);
				FormModel fromModelTmp = FormCache.getInstance().getModel(formImpExpModel.getSourceId());
				if (UtilString.isEmpty(fromModelTmp)) {
					continue;
				}
				if (!formImpExpModel.getActionType().equals("exportPDF")) {// 非导出PDF
					continue;
				}
				if (!formImpExpModel.getExchangeType().equals("PDF")) {
					continue;
				}
				if (fromModelTmp.getId().equals(context.getFormModel().getId())) {
					systemCoreMobileBottomToolbar.append("<div class=\"mui-tab-item\"><button class=\"mobile-button\" type=\"button\" id=\"BTN_EXPORT_PDF_MAIN\" formid=\""
							+ formImpExpModel.getSourceId() + "\" name=\"BTN_EXPORT_PDF_MAIN\" class=\"button align-right\">"+ "导出PDF" +"</button></div>");
				}
			}
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("EvvalioFormToolbarCommentFilesZone", "");
		// 安全策略
		macroLibraries.put("mobileSecurityHtml", mobileSecurityHtml);

		macroLibraries.put("taskTitle", getTaskTitle(taskInst));
		macroLibraries.put("toolbar", toolbarHtml.toString());
		// Extended buttons appear both in toolbar and in the top bar string.
		String buttonToolbar = systemCoreMobileTopToolbar.toString() + extendButtons.toString();
		macroLibraries.put("buttonToolTopbarMobile", buttonToolbar);
		macroLibraries.put("buttonToolBottombarMobile", systemCoreMobileBottomToolbar.toString());
		macroLibraries.put("mobileComment", mobileComment.toString());

		String transactSingleTap = SDK.getAppAPI().getProperty("_bpm.portal", "transactSingleTap");
		String isShowGroupchat = SDK.getAppAPI().getProperty("_bpm.portal", "isShowGroupchat");
		String moreButtonDisplay = "none";
		// The more button is displayed unless isShowGroupchat is exactly "true".
		if (!"true".equals(isShowGroupchat)) {
			moreButtonDisplay = "block";
		}
		macroLibraries.put("isShowGroupchat", isShowGroupchat);
		macroLibraries.put("moreButtonDisplay", moreButtonDisplay);
		macroLibraries.put("transactSingleTap", transactSingleTap);

		String display = "display:none;";
		if (taskInst != null) {
			boolean supportTrack = true;
			String trackLabel = I18nRes.findValue("_bpm.portal", "跟踪");
			if (UtilString.isEmpty(trackLabel) || processDefModel.getTrackDiagramType().equals("-1")) {
				supportTrack = false;
			}

			// The track link shows for engine type 0 tasks not in state 2 or 9, under the same
			// label and diagram type rules as the PC menu.
			if (supportTrack && processDefModel.getEngineType() == 0
					&& (taskInst.getState() != 2
							&& taskInst.getState() != 9)) {
				display = "";
			}
		}

		macroLibraries.put("trackDisplay", display);
		String html = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.toolbar.mobile.htm",
				macroLibraries);
		return html;
	}

	/**
	 * 取得表单中用到的模态操作面板框
	 */
	public String getActionDialogHtml(FormEngineContext context) {
		// Merges the PC action dialog template with an empty variable map.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String html = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.action.dialog.pc.htm",
				macroLibraries);
		return html;
	}

	public void initFormBeforeLoadSecurity(FormEngineContext context) {
		// Copies the $FORM_BEFORE_LOAD_SECURITY parameter into extend params under the same key
		// when it is a Map or a List; any other type, or null, leaves extend params untouched.
		// getFormBeforeLoadSecurity reads the map form only from there.
		Object security = context.getProcessExecutionContext().getParameter("$FORM_BEFORE_LOAD_SECURITY");
		Map<String, Boolean> formBeforeLoadSecurity = null;
		List<String> formBeforeLoadSecurityList = null;
		if (security instanceof Map) {
			formBeforeLoadSecurity = (Map<String, Boolean>) security;
			context.getExtendParams().put("$FORM_BEFORE_LOAD_SECURITY", formBeforeLoadSecurity);
		}
		if (security instanceof List) {
			formBeforeLoadSecurityList = (List<String>) security;
			context.getExtendParams().put("$FORM_BEFORE_LOAD_SECURITY", formBeforeLoadSecurityList);
		}

	}

	public void initFormPageCheckOutState(UserContext userContext, UserTaskModel userTaskModel, FormModel formModel,
			String processInstId) {
		// For sequential (1), non-claim tasks, claims the form for the current user when its
		// checkout entry is missing, has an empty state, or is IDLE.
		if (userTaskModel.getSequential() == 1) {
			if (!userTaskModel.isClaimTask()) {
				String userTaskDefId = userTaskModel.getId();
				String checkoutstate = "IDLE";
				CheckoutModel checkoutModel = CheckoutCache
						.getValue((new StringBuilder(processInstId)).append("~").append(userTaskDefId).append("~")
								.append(formModel.getId()).toString());
				if (checkoutModel != null && !checkoutModel.getState().equals(""))
					checkoutstate = checkoutModel.getState();
				// The new CHECKOUT entry records the user, IP, device type and current time under
				// processInstId~userTaskDefId~formDefId; an existing CHECKOUT, even by another
				// user, is left as it is.
				if (checkoutstate.equals("IDLE")) {
					CheckoutModel checkOutModel = new CheckoutModel();
					checkOutModel.setId((new StringBuilder(processInstId)).append("~").append(userTaskDefId).append("~")
							.append(formModel.getId()).toString());
					checkOutModel.setAppId(formModel.getAppId());
					checkOutModel.setUser(userContext.getUID());
					checkOutModel.setIp(userContext.getClientIP());
					checkOutModel.setState("CHECKOUT");
					checkOutModel.setClientType(userContext.getDeviceType());
					checkOutModel.setTime(new Timestamp(System.currentTimeMillis()));
					CheckoutCache.putValue(checkOutModel.getId(), checkOutModel);
				}
			}
		}
	}

	/**
	 * 判断BO字段在表单中是否显示<br>
	 * 依次考虑节点字段设置、访问控制、表单加载前的安全设置及移动端显示设置
	 */
	public boolean isBOItemDisplayInForm(UserContext me, UserTaskModel userTaskModel, FormItemModel formItemModel,
			BOItemModel boItemModel, FormEngineContext context) {
		// The early HIDE return bypasses every later rule, while the other checks below each
		// override the result of the previous one.
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		boolean stepDisplay = true;
		if (userTaskModel != null) {
			FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());

			String processModelId = userTaskModel.getProcessDefinition().getId();

			BOPropertyModel boPropertyModel = UserTaskDefUtil.getBoPropertyModel(processModelId, userTaskModel.getId(),
					formModel.getId(), boItemModel.getBoModelId(), boItemModel.getName());

			// Access control is only consulted when the task shows the field; a HIDE grant then
			// hides it regardless of before-load display rules.
			stepDisplay = boPropertyModel.isDisplay();// 节点中的字段是否显示
			if (stepDisplay) {
				if (AccessControlAPI.getInstance().havingPermission(me, FormBOACCM.resourceType,
						boPropertyModel.getId(), FormBOACCM.HIDE.getType())) {
					return false;
				}
			}
		}
		boolean isDisplay = true;

		isDisplay = boItemModel.isDisplay() && stepDisplay;
		List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);

		// Later rules win, so a list holding both display and hidden entries for the field ends
		// hidden.
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList.contains(boModel.getName() + "-"
				+ boItemModel.getName() + "-" + "display")) {
			isDisplay = true;
		}

		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList.contains(
				boModel.getName() + "-" + boItemModel.getName() + "-" + "hidden")) {
			isDisplay = false;
		}
		// Grid items also honour the gridfileddisplay and gridfiledhidden entries, which override
		// display and hidden.
		if (formItemModel.isGrid()) {
			if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfileddisplay")) {
				isDisplay = true;
			}
			if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfiledhidden")) {
				isDisplay = false;
			}
		}
		// The mobile display setting can only hide a field that is still shown, and no setting
		// counts as shown.
		if (isDisplay && me.isMobileClient()) {
			FormItemDisplayModel formItemDisplayModel = FormCache.getInstance()
					.getSheetDisplayByFieldName(formItemModel.getId(), boItemModel.getName());
			isDisplay = formItemDisplayModel == null ? true
					: formItemDisplayModel.isDisplay();
		}
		return isDisplay;
	}

	/**
	 * 判断子表单实例字段是否显示
	 */
	public boolean isBOItemDisplayInGrid(UserContext me, UserTaskModel userTaskModel, FormItemModel formItemModel,
			BOItemModel boItemModel, FormEngineContext context) {
		// A grid column is shown when the form-level check passes, its sheet display setting is
		// absent or true, and the FH permission allows it.
		FormItemDisplayModel formItemDisplayModel = FormCache.getInstance()
				.getSheetDisplayByFieldName(formItemModel.getId(), boItemModel.getName());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		boolean isShow = (isBOItemDisplayInForm(me, userTaskModel, formItemModel, boItemModel, context)
				&& (formItemDisplayModel != null && formItemDisplayModel.isDisplay()
				|| formItemDisplayModel == null));
		if (isShow) {// 权限过滤判断
			// perBufferData is a map created once per context on first use and handed to every FH
			// and FR permission check in this class.
			if (context.getExtendParams().get("perBufferData") == null) {
				context.getExtendParams().put("perBufferData", new HashMap<>());
			}
			isShow = SDK.getPermAPI().havingBoItemModelPermission(context.getUserContext(), boModel.getId(),
					boItemModel.getId(), "FH",
					context.getProcessExecutionContext().getProcessInstance(),
					context.getProcessExecutionContext().getTaskInstance(),
					(HashMap) context.getExtendParams().get("perBufferData"));
		}

		// Before-load display, hidden, gridfileddisplay and gridfiledhidden entries are applied in
		// that order after the permission check, the last matching one winning, so they can show a
		// column the permission denied.
		List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList.contains(boModel.getName() + "-"
				+ boItemModel.getName() + "-" + "display")) {
			isShow = true;
		}

		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList.contains(
				boModel.getName() + "-" + boItemModel.getName() + "-" + "hidden")) {
			isShow = false;
		}
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfileddisplay")) {
			isShow = true;
		}
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfiledhidden")) {
			isShow = false;
		}

		return isShow;
	}

	/**
	 * 判断BO字段是否只读<br>
	 * 依次考虑调用参数、字段及节点的修改设置、访问控制、字段权限及表单加载前的安全设置
	 *
	 * @return -1表示不显示 0表示可编辑 1表示只读
	 */
	public int isBOItemSecurity(boolean readonly, UserContext me, UserTaskModel userTaskModel,
			FormItemModel formItemModel, BOItemModel boItemModel, FormEngineContext context) {
		// Computes a field's state: -1 hidden, 0 editable, 1 read-only. Task-based checks run only
		// when there is a user task, and the before-load rules run last, each overriding the
		// previous result.
		Map<String, Boolean> formBeforeLoadSecurity = FormEngineHelper.getInstance().getFormBeforeLoadSecurity(context);
		List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());

		boolean uiReadonly = readonly;
		// A field that does not allow modification is read-only whatever readonly says.
		uiReadonly = boItemModel.isModify() ? readonly : true;
		if (userTaskModel != null) {
			BOPropertyModel boPropertyModel = UserTaskDefUtil.getBoPropertyModel(
					userTaskModel.getProcessDefinition().getId(), userTaskModel.getId(), formItemModel.getFormId(),
					boItemModel.getBoModelId(), boItemModel.getName());
			// The task's field setting and an R access grant can each force read-only.
			boolean boPropertyModify = boPropertyModel.isModify();

			if (!boPropertyModify) {
				uiReadonly = true;
			}

			if (AccessControlAPI.getInstance().havingPermission(me, FormBOACCM.resourceType, boPropertyModel.getId(),
					FormBOACCM.R.getType()))
				uiReadonly = true;
			// The FH check runs for non-grid items, and for grid items only when isFormOpen is in
			// extend params; failing it hides the field outright.
			if (!formItemModel.isGrid() || (formItemModel.isGrid()
					&& (context.getExtendParams().containsKey("isFormOpen")))) {
				// 字段权限过滤
				if (context.getExtendParams().get("perBufferData") == null) {
					context.getExtendParams().put("perBufferData", new HashMap<>());
				}
				boolean permDataShowSecurity = SDK.getPermAPI().havingBoItemModelPermission(me, boModel.getId(),
						boItemModel.getId(), "FH",
						context.getProcessExecutionContext().getProcessInstance(),
						context.getProcessExecutionContext().getTaskInstance(),
						(HashMap) context.getExtendParams().get("perBufferData"));
				if (!permDataShowSecurity) {
					return -1;
				}
			}

			// The FR check only runs while the field is still editable and can only make it
			// read-only.
			if (!uiReadonly) {
				if (context.getExtendParams().get("perBufferData") == null) {
					context.getExtendParams().put("perBufferData", new HashMap<>());
				}

				boolean permDataSecurity = SDK.getPermAPI().havingBoItemModelPermission(me, boModel.getId(),
						boItemModel.getId(), "FR",
						context.getProcessExecutionContext().getProcessInstance(),
						context.getProcessExecutionContext().getTaskInstance(),
						(HashMap) context.getExtendParams().get("perBufferData"));// 权限过滤判断
				if (!permDataSecurity) {
					uiReadonly = true;
				}
			}
		}
		// The table-level map entry runs before field-level entries; a false value in either can
		// make the field editable again even after the checks above made it read-only, and list
		// entries override map entries at the same level.
		if (formBeforeLoadSecurity != null && formBeforeLoadSecurity.containsKey(boModel.getName())) {
			boolean tableReadonly = formBeforeLoadSecurity.get(boModel.getName()).booleanValue();
			uiReadonly = tableReadonly;
		}
		if (formBeforeLoadSecurityList != null
				&& formBeforeLoadSecurityList.contains(boModel.getName() + "-" + true)) {
			uiReadonly = true;
		}
		if (formBeforeLoadSecurityList != null
				&& formBeforeLoadSecurityList.contains(boModel.getName() + "-" + false)) {
			uiReadonly = false;
		}
		// Field-level "BO-FIELD" map entries, then "BO-FIELD-true" and "BO-FIELD-false" list
		// entries, are applied last, and false wins when both list entries exist.
		if (formBeforeLoadSecurity != null
				&& formBeforeLoadSecurity.containsKey(boModel.getName() + "-" + boItemModel.getName())) {
			boolean fieldReadonly = formBeforeLoadSecurity.get(boModel.getName() + "-" + boItemModel.getName())
					.booleanValue();
			uiReadonly = fieldReadonly;
		}

		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + true)) {
			uiReadonly = true;
		}
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + false)) {
			uiReadonly = false;
		}
		return uiReadonly ? 1 : 0;
	}

	/**
	 * 判断该表单项是否被其他子表中的字段子表组件引用
	 */
	public boolean isFieldSubSheet(FormItemModel formItemModel) {
		// True when another grid item of the same form has a FieldTable field whose setting's
		// formItemId is this item's id, so this item is shown inside that table's field.
		List<FormItemModel> formItemModels = FormCache.getInstance().getFormItemList(formItemModel.getFormId());
		for (FormItemModel f : formItemModels) {
			if (!f.isGrid()) {
				continue;
			}
			if (f.getId().equals(formItemModel.getId())) {
				continue;
			}
			BOModel boModel = BOCache.getInstance().getModel(f.getBoModelId());
			List<BOItemModel> boItemModels = boModel.getBoItems();
			for (BOItemModel mapModel : boItemModels) {
				if ("AWSUI.FieldTable".equals(mapModel.getComponentId())) {
					String componentSettingStr = mapModel.getComponentSetting();
					if (UtilString.isNotEmpty(componentSettingStr)) {
						if (formItemModel.getId()
								.equals(JSONObject.parseObject(componentSettingStr).getString("formItemId"))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 按表单项ID判断是否被字段子表组件引用
	 */
	public boolean isFieldSubSheet(String formItemDefId) {
		// Looks the item up by id first.
		return isFieldSubSheet(FormCache.getInstance().getItemModel(formItemDefId));
	}

	/**
	 * 表单权限判断，属性字符串中是否有此权限属性
	 */
	public boolean getOPAByForm(String opa, String formDefId, String param) {
		// Tells whether the authorization mentions param for this form. Any JSON array, even [],
		// returns true whatever param is; otherwise the form's "formDefId:ID," segment up to ";"
		// is searched for param as plain text. isSaveRequired and isEditSecurity use it to see
		// whether their flag is present at all.
		if (UtilString.isEmpty(opa))
			return false;
		JSONArray ja = null;
		try {
			ja = UtilSerialize.parseArray(opa);
		} catch (Exception e) {
		}
		if (ja != null) {// JSON数组格式
			return true;
		}
		String formOpa = matchValue(opa, "formDefId:" + formDefId + ",", ";");
		return formOpa.indexOf(param) > -1;
	}

	/**
	 * 表单权限判断
	 */
	private boolean getOPA(String opa, String formDefId, String propertyName) {
		// Reads a form-level flag. In JSON form, [] grants everything, and the first element keyed
		// by the form id decides, an unset flag counting as granted; if no element has that key,
		// the text parse below runs on the JSON text.
		JSONArray ja = null;
		try {
			ja = UtilSerialize.parseArray(opa);
		} catch (Exception e) {
		}
		if (ja != null) {// JSON数组格式
			if (ja.size() == 0)// 空代表全部权限
				return true;
			int si = ja.size();
			for (int i = 0; i < si; i++) {
				JSONObject formOpa = ja.getJSONObject(i);
				JSONObject formOpaParams = formOpa.getJSONObject(formDefId);
				if (formOpaParams != null) {
					// 未设置的属性默认有权限
					return formOpaParams.getBoolean(propertyName) == null ? true
							: formOpaParams.getBoolean(propertyName).booleanValue();
				}
			}
		}
		// Legacy text is cut at the first "~", where item-level parts begin:
		// "formDefId:F1,isFormDataModify:false,~..." gives the segment "isFormDataModify:false,"
		// and so false. A flag missing from the text is false.
		String formOpa = matchValue(opa, "formDefId:" + formDefId + ",", ";") + ",";
		if (formOpa.indexOf("~") > -1) {
			String[] formOpas = formOpa.split("~");
			formOpa = formOpas[0];
		}
		String pV = matchValue(formOpa, propertyName + ":", ",");
		if (pV.length() > 0) {
			return Boolean.parseBoolean(pV);
		}
		return false;
	}

	/**
	 * 表单字段权限判断
	 */
	private boolean getOPA(String opa, String formDefId, String propertyName, String formItemDefId) {
		// Item-level flag. In JSON form, [] grants all, and the first element keyed by the form
		// item id decides, where a flag it lacks is false; with no such element, add and remove
		// default to granted.
		JSONArray ja = null;
		try {
			ja = UtilSerialize.parseArray(opa);
		} catch (Exception e) {
		}
		if (ja != null) {// JSON数组格式
			if (ja.size() == 0) {// 空代表全部权限
				return true;
			}
			int si = ja.size();
			for (int i = 0; i < si; i++) {
				JSONObject formOpa = ja.getJSONObject(i);
				JSONObject formOpaParams = formOpa.getJSONObject(formItemDefId);
				if (formOpaParams != null) {
					return formOpaParams.containsKey(propertyName) ? formOpaParams.getBoolean(propertyName).booleanValue()
							: false;
				}
			}
			if (propertyName.equals("isFormDataAdd") || propertyName.equals("isFormDataRemove")) {
				return true;
			}
		}
		// Legacy text: a form segment such as "x~formItemDefId:I1,isFormDataAdd:false," is split
		// on "~", the first part containing I1 is used, and its "formItemDefId:I1," section yields
		// "false". Without "~" the flag is read from the whole form segment.
		String formOpa = matchValue(opa, "formDefId:" + formDefId + ",", ";");
		String pV = "";
		if (formOpa.indexOf("~") > -1) {// 区分表单字段
			String[] formOpas = formOpa.split("~");
			for (int i = 0; i < formOpas.length; i++) {
				if (formOpas[i].indexOf(formItemDefId) > -1) {
					formOpa = formOpas[i] + ";";
					break;
				}
			}
			String formItemOpa = matchValue(formOpa, "formItemDefId:" + formItemDefId + ",", ";") + ",";
			pV = matchValue(formItemOpa, propertyName + ":", ",");
		} else {
			pV = matchValue(formOpa, propertyName + ":", ",");
		}
		if (pV.length() > 0) {
			return Boolean.parseBoolean(pV);
		}
		// A flag missing from the text is false, except add and remove, which default to true.
		if (propertyName.equals("isFormDataAdd") || propertyName.equals("isFormDataRemove")) {
			return true;
		}
		return false;
	}

	/**
	 * 判断某个表单在指定活动中是否允许新增数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	@Deprecated
	public boolean isFormDataAdd(UserTaskModel userTaskModel, FormModel formModel) {
		// An empty authorization allows adding; otherwise the form-level flag decides, which is
		// false when absent from legacy text.
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFormDataAdd");
		}
		return isFormDataAdd;
	}

	/**
	 * 判断某个表单在指定活动中，某个表单组件是否允许新增数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @param formItemDefId
	 * @return
	 */
	public boolean isFormItemDataAdd(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		// An empty authorization allows adding; otherwise the item-level flag decides, and add
		// defaults to allowed when unset. The task model must not be null.
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFormDataAdd", formItemDefId);
		}
		return isFormDataAdd;
	}

	public boolean isFormItemSaveMainWhenAdded(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			// An authorization that never mentions the form id gives false here, unlike the add
			// check; otherwise the item-level isFISaveMainWhenAdded flag decides.
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFISaveMainWhenAdded", formItemDefId);
		}
		return isFormDataAdd;

	}

	public boolean isFormItemRefBtn(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			// Same rules as isFormItemSaveMainWhenAdded, for the isFIRefBtn flag.
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFIRefBtn", formItemDefId);
		}
		return isFormDataAdd;

	}

	/**
	 * 判断某个表单在指定活动中是否允许新增数据
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	@Deprecated
	public boolean isFormDataAdd(UserTaskModel userTaskModel, UserContext userContext) {
		// Checks the default form the user may access for this task.
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataAdd(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否允许修改数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isFormDataModify(UserTaskModel userTaskModel, FormModel formModel) {
		// A null task or form is never modifiable.
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		if ("[]".equals(opa)) {
			// 未配置任何表单权限时允许修改
			return true;
		}

		boolean isFormDataModify = true;
		if (!UtilString.isEmpty(opa)) {
			// A non-empty authorization that never mentions the form id forbids modification;
			// otherwise the form-level flag decides, and an empty authorization allows it.
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataModify = this.getOPA(opa, formModel.getId(), "isFormDataModify");
		}
		return isFormDataModify;
	}

	public boolean isFormDataModify(UserTaskModel userTaskModel, UserContext userContext) {
		// Checks the default form the user may access for this task.
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataModify(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否允许删除数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	@Deprecated
	public boolean isFormDataRemove(UserTaskModel userTaskModel, FormModel formModel) {
		// Null inputs forbid removal, an empty authorization allows it, a form not mentioned
		// forbids it, and otherwise the form-level flag decides.
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataRemove = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataRemove = this.getOPA(opa, formModel.getId(), "isFormDataRemove");
		}
		return isFormDataRemove;
	}

	/**
	 * 判断某个表单组件在指定活动中是否允许删除数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @param formItemDefId
	 * @return
	 */
	public boolean isFormItemDataRemove(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		// An empty authorization allows removal; otherwise the item-level flag decides, defaulting
		// to allowed when unset.
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataRemove = true;
		if (!UtilString.isEmpty(opa)) {
			isFormDataRemove = this.getOPA(opa, formModel.getId(), "isFormDataRemove", formItemDefId);
		}
		return isFormDataRemove;
	}

	/**
	 * 判断某个表单在指定活动中是否允许删除数据
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	@Deprecated
	public boolean isFormDataRemove(UserTaskModel userTaskModel, UserContext userContext) {
		// Checks the default form the user may access for this task.
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataRemove(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存快照功能
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isFormDataSnapshot(UserTaskModel userTaskModel, FormModel formModel) {
		// Snapshots are off by default: null inputs, an empty authorization or a form not
		// mentioned all give false, and only the flag can turn them on.
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataSnapshot = false;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataSnapshot = this.getOPA(opa, formModel.getId(), "isFormDataSnapshot");
		}
		return isFormDataSnapshot;
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存快照功能
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	public boolean isFormDataSnapshot(UserTaskModel userTaskModel, UserContext userContext) {
		// Checks the default form the user may access for this task.
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataSnapshot(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存和版本查看功能
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isFormDataSnapshotList(UserTaskModel userTaskModel, FormModel formModel) {
		// Same defaults as isFormDataSnapshot, for the version list flag.
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataSnapshotList = false;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataSnapshotList = this.getOPA(opa, formModel.getId(), "isFormDataSnapshotList");
		}
		return isFormDataSnapshotList;
	}

	/**
	 * 判断某个表单在指定活动中提交时是否检查必填字段
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isSaveRequired(UserTaskModel userTaskModel, FormModel formModel) {
		// Required-field checks default to on: null inputs, an empty authorization, a form not
		// mentioned, or no isSaveRequired text for the form all give true.
		if (userTaskModel == null) {
			return true;
		}
		if (formModel == null) {
			return true;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isSaveRequired = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return true;
			}
			// Only when the flag text is present, or the authorization is a JSON array, is the
			// form-level flag read.
			boolean isNew = this.getOPAByForm(opa, formModel.getId(), "isSaveRequired");
			if (!isNew) {
				return true;
			}
			isSaveRequired = this.getOPA(opa, formModel.getId(), "isSaveRequired");
		}

		return isSaveRequired;
	}

	/**
	 * 判断某个表单在指定活动中是否启用“编辑保护”（占用表单编辑权）
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isEditSecurity(UserTaskModel userTaskModel, FormModel formModel) {
		// Same defaults and steps as isSaveRequired, for the isEditSecurity flag.
		if (userTaskModel == null) {
			return true;
		}
		if (formModel == null) {
			return true;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isSaveRequired = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return true;
			}
			boolean isNew = this.getOPAByForm(opa, formModel.getId(), "isEditSecurity");

			if (!isNew) {
				return true;
			}
			isSaveRequired = this.getOPA(opa, formModel.getId(), "isEditSecurity");
		}
		return isSaveRequired;
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存和版本查看功能
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	public boolean isFormDataSnapshotList(UserTaskModel userTaskModel, UserContext userContext) {
		// Checks the default form the user may access for this task.
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataSnapshotList(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断当前用户是否是移动终端设备
	 * 
	 * @param uc
	 * @return
	 */
	public boolean isMobileDevice(UserContext uc) {
		// A request parameter extParam holding JSON with device "mobile" returns true at once, and
		// device "pc" forces false, both ignoring case; malformed JSON is ignored. Otherwise the
		// user context's mobile-client flag decides, and a null context gives false.
		boolean isPc = false;
		if (DispatcherRequest.getContext() != null && DispatcherRequest.getContext().getExchange() != null) {
			Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
			if (parameters.containsKey("extParam")) {
				String extParam = parameters.get("extParam");
				if (UtilString.isNotEmpty(extParam)) {
					try {
						JSONObject jsonObject = JSON.parseObject(extParam);
						if (jsonObject.containsKey("device") && "pc".equalsIgnoreCase(jsonObject.getString("device"))) {
							isPc = true;
						}
						if (jsonObject.containsKey("device")
								&& "mobile".equalsIgnoreCase(jsonObject.getString("device"))) {
							return true;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		if (isPc) {
			return false;
		}
		boolean isMobileForm = uc != null && uc.isMobileClient();
		return isMobileForm;
	}

	public boolean isRecount(String fieldDefault) {
		// True when the default contains "!@" followed by the id of any registered @ expression,
		// compared ignoring case; for a registered id X, a default "!@X(...)" counts.
		boolean isRecount = false;
		Map<String, ConfigExpressionModel> ruleList = ExpressionManager.getAtList();
		if (ruleList != null && ruleList.size() > 0) {
			Iterator<ConfigExpressionModel> iterator = ruleList.values().iterator();
			while (iterator.hasNext()) {
				ConfigExpressionModel configExpressionModel = iterator.next();
				String id = configExpressionModel.getId();
				String str = "!@" + id;
				if (fieldDefault.toLowerCase().indexOf(str.toLowerCase()) > -1) {
					isRecount = true;
					break;
				}
			}
		}
		return isRecount;
	}

	/**
	 * 判断存储模型是否是子表模型
	 * 
	 * @param boItemModel
	 *            存储模型
	 * @return
	 */
	public boolean isRefMapModel(BOItemModel boItemModel) {
		// A field using the FieldTable component stores its rows in another table.
		return "AWSUI.FieldTable".equals(boItemModel.getComponentId());
	}

	public boolean isTaskReadonlyState(FormEngineContext context, FormModel formModel) {
		// Same check without a form item, so the add exception for items never applies.
		return isTaskReadonlyState(context, formModel, null);
	}

	/**
	 * 判断表单所在的人工任务实例是否存在只读状态。
	 * 
	 * @param context
	 * @param formModel
	 * @param formItemModel
	 * @return true, 存在只读状态；false, 不存在只读状态；
	 */
	public boolean isTaskReadonlyState(FormEngineContext context, FormModel formModel, FormItemModel formItemModel) {
		// Decides read-only, first match winning: no context is read-only; no process instance is
		// editable; a suspended or cancelled instance, or such a task under engine type 0, is
		// read-only. Later steps cover edit security, claimed tasks, modify permission, open
		// states and task ownership, and anything left over is read-only.
		if (context == null) {
			return true;
		}
		int taskState = context.getOpenState();
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		if (processInst == null) {
			return false;
		}
		if (processInst.getControlState().equals("suspend") || processInst.getControlState().equals("cancel")) {
			// 实例已挂起或已取消
			return true;
		}
		if (context.getProcessDefinition().getEngineType() == 0 && taskInst != null
				&& (taskInst.getControlState().equals("suspend") || taskInst.getControlState().equals("cancel"))) {
			// 任务节点已挂起或已取消
			return true;
		}
		// A sequential, non-claim task with edit security enabled is read-only until the user
		// holds the edit permission for "processInstId~userTaskDefId~formDefId".
		if (context.getUserTaskModel() != null && context.getUserTaskModel().getSequential() == 1
				&& !context.getUserTaskModel().isClaimTask() && formModel != null
				&& this.getInstance().isEditSecurity(context.getUserTaskModel(), context.getFormModel())) {
			// 启用编辑保护的串行任务，未取得编辑权时强制只读
			AWSEditPermission awsep = new AWSEditPermission(context.getUserContext(),
					processInst.getId() + "~" + context.getUserTaskModel().getId() + "~" + formModel.getId());
			if (!awsep.hasEditorPermissionst()) {
				return true;
			}
		}
		// A sequential claim task opened in state 1 is read-only when more than one active task of
		// that activity exists in the instance.
		if (taskState == 1 && context.getUserTaskModel() != null
				&& context.getUserTaskModel().getSequential() == 1
				&& context.getUserTaskModel().isClaimTask()) {
			// 串行任务
			long taskCount = SDK.getTaskQueryAPI().processInstId(processInst.getId()).taskState(1)
					.activityDefId(context.getUserTaskModel().getId()).count();
			if (taskCount > 1) {
				// 当前串行任务已被其他人签收
				return true;
			}
		}
		// When the task forbids modifying the form, the form is read-only, except for a form item
		// that may still add rows.
		if (context.getUserTaskModel() != null
				&& !this.getInstance().isFormDataModify(context.getUserTaskModel(), formModel)) {
			if (formItemModel != null) {
				// getOPAByForm with "~" checks whether the form's authorization has item-level
				// parts; only then can an item with add permission stay editable.
				boolean isNew = this.getInstance().getOPAByForm(context.getUserTaskModel().getOperatingAuthorization(),
						formModel.getId(), "~");
				if (isNew) {
					boolean isAdd = this.getInstance().isFormItemDataAdd(context.getUserTaskModel(), formModel,
							formItemModel.getId());
					if (isAdd) {
						return false;
					}
				}
			}

			// 不允许修改表单，则强制表单为只读状态
			return true;
		}
		// Engine type 0 opened in state 0 is editable.
		if (context.getProcessDefinition().getEngineType() == 0 && taskState == 0) {
			// 默认任务节点，在实例不存在只读状态的情况下，填写数据是许可的
			return false;
		}

		boolean isAdHocModify = false;// 是否协同
		// Open state 11 with modify permission is editable only when the task title starts with
		// "(协同)", and read-only otherwise.
		if (taskState == 11 && context.getUserTaskModel() != null
				&& this.getInstance().isFormDataModify(context.getUserTaskModel(), formModel)) { // 协同任务如果有编辑权限，则放行
			String taskTitle = taskInst.getTitle();
			isAdHocModify = taskTitle != null && taskTitle.indexOf("(协同)") == 0;
			return !isAdHocModify;
		}

		// A draft is an instance not yet started, opened in a state other than 2, 6 or 8.
		boolean draft = processInst != null && !processInst.isStart() && taskState != 2
				&& taskState != 6 && taskState != 8
				&& taskState != 2; // 草稿
		if (draft || taskState == 1) {
			// 在实例/任务节点不存在只读状态的情况下，草稿或已打开的任务，填写数据是许可的
			if (taskInst != null && !taskInst.getTarget().equals(context.getUserContext().getUID())
					&& taskState != 0) {
				/*
				 * 效验是否是委托任务 如果是：false表示不只读 否则：true 表示只读
				 */
				boolean isDelegateTask = this.isDelegateTask(context.getUserContext(), taskInst);
				// Another user's task stays read-only unless the viewer is a valid delegate of its
				// target; open state 0 skips this ownership check.
				if (isDelegateTask) {
					return false;
				}
				return true;
			}
			return false;
		}
		// 其他状态
		return true;
	}

	/**
	 * 是否是协同任务的可编辑状态（从isTaskReadonlyState的判断中提取出来）
	 * 
	 * @param context
	 * @return
	 */
	public boolean isAdHocModify(FormEngineContext context) {
		// Same state 11 and title-prefix test as isTaskReadonlyState, usable on its own; a missing
		// task gives false.
		boolean isAdHocModify = false;
		FormModel formModel = context.getFormModel();
		if (11 == context.getOpenState() && context.getUserTaskModel() != null
				&& this.getInstance().isFormDataModify(context.getUserTaskModel(), formModel)) {
			String taskTitle = context.getProcessExecutionContext().getTaskInstance() != null
					? context.getProcessExecutionContext().getTaskInstance().getTitle() : "";
			isAdHocModify = UtilString.isNotEmpty(taskTitle) && taskTitle.indexOf("(协同)") == 0;
		}

		return isAdHocModify;
	}

	/**
	 * 判断表单只读状态，并应用开发者在加载前事件中设置的只读状态。
	 * 
	 * @param context
	 * @param formModel
	 * @param securityKey
	 * @return
	 */
	public boolean isTaskReadonlyStateAndBeforeLoadSecurity(FormEngineContext context, FormModel formModel,
			String securityKey) {
		// Passes no form item, so the add exception is not applied.
		return this.isTaskReadonlyStateAndBeforeLoadSecurity(context, formModel, null, securityKey);
	}

	/**
	 * 带表单组件的只读状态判断
	 * 
	 * @param context
	 * @param formModel
	 * @param formItemModel
	 * @param securityKey
	 * @return
	 */
	public boolean isTaskReadonlyStateAndBeforeLoadSecurity(FormEngineContext context, FormModel formModel,
			FormItemModel formItemModel, String securityKey) {
		// Starts from isTaskReadonlyState on the context's form; a before-load map entry for
		// securityKey then replaces the result.
		boolean readonly = this.isTaskReadonlyState(context, context.getFormModel(), formItemModel);
		Map<String, Boolean> formBeforeLoadSecurity = this.getInstance().getFormBeforeLoadSecurity(context);
		if (formBeforeLoadSecurity != null && formBeforeLoadSecurity.containsKey(securityKey)) {
			// 开发者自定义设置了表单的只读状态
			readonly = formBeforeLoadSecurity.get(securityKey);
		}

		// With a rule list present, securityKey must be the entity name of a BO; "BO-true" and
		// "BO-false" entries then override the result, false winning when both exist.
		List<String> formBeforeLoadSecurityList = this.getInstance().getFormBeforeLoadSecurityList(context);
		if (formBeforeLoadSecurityList != null) {
			BOModel boModel = BOCache.getInstance().getModelByEntityName(securityKey);
			if (formBeforeLoadSecurityList.contains(boModel.getName() + "-" + true)) {
				readonly = true;
			}
			if (formBeforeLoadSecurityList.contains(boModel.getName() + "-" + false)) {
				readonly = false;
			}
		}

		return readonly;
	}

	/**
	 * Returns the text between the first strBegin and the first strEnd found from that point on,
	 * or "" if either is missing. Example: source "a[x]b", strBegin "[", strEnd "]". Here begin=1,
	 * fromBegin="[x]b", end=2, and the result is substring(1,2)="x". The search for strEnd starts at
	 * strBegin itself, not after it.
	 */
	private String matchValue(String source, String strBegin, String strEnd) {
		String str = source;
		String result = "";
		int begin = str.indexOf(strBegin);
		String fromBegin = "";
		if (begin > -1) {
			fromBegin = str.substring(begin, str.length());
		}
		int end = fromBegin.indexOf(strEnd);
		if (begin > -1 && end > -1) {
			result = fromBegin.substring(strBegin.length(), end);
		}
		return result;
	}

	/**
	 * 展示友好的SQL异常信息
	 * 
	 * @param e
	 * @param entityName
	 * @return
	 */
	public String showFriendlyConstraintException(Exception e, String entityName) {
		// For an SQLException on a BO that takes part in a relation, a foreign key violation
		// recognized from the database's message text gets a prefix naming the entity; every other
		// error returns its message, and a null exception or message gives "".
		if (e != null && e.getMessage() != null) {
			if (e instanceof SQLException) {
				boolean setRelation = false;
				BOModel boModel = BOCache.getInstance().getModelByEntityName(entityName);
				List<BORelationModel> relations = BOCache.getInstance().getBORelationList(boModel);
				for (BORelationModel rm : relations) {
					if (rm.getPtable().equals(entityName) || rm.getFtable().equals(entityName)) {
						setRelation = true;
						break;
					}
				}
				if (setRelation) {
					String msg = e.getMessage();
					boolean ce = false;
					// Oracle is recognized by ORA-02291 or ORA-02292, SQL Server by REFERENCE or
					// FOREIGN KEY, and MySQL by "a foreign key constraint fails"; other databases
					// never get the prefix.
					if (AWSServerConf.isOracle()) {
						ce = msg.indexOf("ORA-02291") != -1 || msg.indexOf("ORA-02292") != -1;
					} else if (AWSServerConf.isSQLServer()) {
						ce = msg.indexOf("REFERENCE") != -1 || msg.indexOf("FOREIGN KEY") != -1;
					} else if (AWSServerConf.isMySQL()) {
						ce = msg.indexOf("a foreign key constraint fails") != -1;
					}
					if (ce) {
						return "可能违反【存储模型" + entityName + "】【关系】中相关的物理约束，详细：" + msg;
					}
				}
			}
			return e.getMessage();
		}
		return "";
	}

	/**
	 * 获取表单控件脚本
	 * 
	 * @param context
	 * @return
	 */
	public String getFormControlHtml(FormEngineContext context) {
		// Uses the master form item.
		return getFormControlHtml(context, null);
	}

	/**
	 * 获取表单控件脚本
	 * 
	 * @param context
	 * @param currentFormItemModel
	 * @return
	 */
	public String getFormControlHtml(FormEngineContext context, FormItemModel currentFormItemModel) {
		// Emits a script assigning the given item's format-validation rule, or the master item's,
		// to formValidateRule.formMain; no item or no rule gives "".
		FormItemModel formItemModel = currentFormItemModel != null ? currentFormItemModel
				: context.getMasterFormItemModel();
		if (formItemModel == null) {
			return "";
		}
		StringBuilder control = new StringBuilder();

		if (!UtilString.isEmpty(formItemModel.getFormatValidate())) {
			// 格式验证
			control.append("\n\n");
			control.append("<script>\n");
			// The rule is evaluated as an @ expression and inserted as script source, so its
			// result must be valid JavaScript.
			String validateAt = SDK.getRuleAPI().executeAtScript(formItemModel.getFormatValidate(),
					context.getProcessExecutionContext());
			control.append("formValidateRule.formMain = ").append(validateAt).append("\n");
			control.append("</script>\n\n");
		}

		return control.toString();
	}

	/**
	 * 获取表单快照版本列表的HTML
	 * 
	 * @param rfm
	 * @return
	 */
	public String getFormDataVersion(FormEngineContext rfm) {
		// Renders the snapshot list template when version viewing is enabled for the task and
		// form, and "" otherwise.
		new StringBuilder();
		if (rfm.getUserTaskModel() != null
				&& this.isFormDataSnapshotList(rfm.getUserTaskModel(), rfm.getFormModel())) {
			Map<String, Object> macroLibraries = new HashMap<String, Object>();
			macroLibraries.put("snapshotList", this.getFormDataVersionJSON(rfm));
			String opinionHtml = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.snapshot.list.htm",
					macroLibraries);
			return opinionHtml;
		}

		return "";
	}

	/**
	 * 版本数据的JSON格式
	 * 
	 * @param rfm
	 * @return
	 */
	public String getFormDataVersionJSON(FormEngineContext rfm) {
		// Lists snapshots of the task's default form for this instance, keeping those of the
		// current form. Returns "[]" with no snapshots and "" when version viewing is off.
		if (rfm.getUserTaskModel() != null
				&& this.isFormDataSnapshotList(rfm.getUserTaskModel(), rfm.getFormModel())) {
			String processDefId = rfm.getProcessDefinition().getId();
			String defaultFormDefId = UserTaskDefUtil.getUserTaskDefaultFormId(processDefId,
					rfm.getUserTaskModel().getId());
			Map<Integer, FormSnapshotModel> snapshots = ProcessRuntimeDaoFactory.createFormSnapshot()
					.getSnapshotListOfFormByProcess(defaultFormDefId,
							rfm.getProcessExecutionContext().getProcessInstance().getId());
			if (snapshots.size() > 0) {
				JSONArray array = new JSONArray();
				int ver = 1;
				// Keys are read from size-1 down to 0, so the map must be keyed by those integers.
				// recordTime is epoch milliseconds turned into date-time text, and version labels
				// count 1, 2 and so on in this order.
				for (int i = snapshots.size() - 1; i >= 0; i--) {
					FormSnapshotModel model = snapshots.get(i);
					if (model.getFormId().equals(rfm.getFormModel().getId())) {
						JSONObject json = UtilSerialize.parseObject(JSON.toJSONString(model));
						String recordTime = json.getString("recordTime");
						String fmt = UtilDate.datetimeFormat(new Timestamp(Long.parseLong(recordTime)));
						json.put("recordTime", fmt);
						json.put("authorName", SDK.getORGAPI().getUserNames(model.getAuthorUID()));
						json.put("versionName",
								I18nRes.findValue("_bpm.portal", rfm.getUserContext().getLanguage(), "表单快照版本",
										String.valueOf(ver)));
						array.add(json);
						if (model.getFormId().equals(rfm.getFormModel().getId())) {
							ver++;
						}
					}
				}
				return array.toString();
			}
			return "[]";
		}
		return "";
	}

	/**
	 * 是否是委托的任务
	 * 
	 * @param uc
	 * @param taskInst
	 * @return
	 */
	public boolean isDelegateTask(UserContext uc, TaskInstance taskInst) {
		// True when getDelegateTaskUser finds at least one matching delegate.
		return getDelegateTaskUser(uc, taskInst).size() > 0;

	}
	
	public List<String> getDelegateTaskUser(UserContext uc, TaskInstance taskInst) {
		// Returns the distinct delegates of the task's target whose delegation covers this task;
		// when a user context is given, only that user can match. A null task gives an empty list.
		List<String> users = new ArrayList<String>();
		if (taskInst == null) {
			return users;
		}
		List<DelegationModel> delegations = SDK.getDelegationAPI().getListByApplicantUser(taskInst.getTarget());
		if (delegations != null && !delegations.isEmpty()) {
			// 获取该任务的属性
			String target = taskInst.getTarget();
			String processDefId = taskInst.getProcessDefVerId();
			String ownerDeptId = taskInst.getOwnerDepartmentId();
			Timestamp beginTime = taskInst.getBeginTime();
			String targetRoleId = taskInst.getTargetRoleId();
			String activityDefId = taskInst.getActivityDefId();
			String targetCompanyId = taskInst.getTargetCompanyId();
			String targetDeptId = taskInst.getTargetDepartmentId();
			for (DelegationModel delegationModel : delegations) {
				// A delegation counts only when the delegate is not the target, the task began
				// within its begin and end time inclusive, the applicant identity fits, the
				// delegate's identity still checks out, and the scope matches.
				if (delegationModel.getDelegateUser().equals(taskInst.getTarget())) {// 代理人是任务办理人自己
					continue;
				}
				if (uc != null && !delegationModel.getDelegateUser().equals(uc.getUID())) {// 给定了执行人，代理人与其不匹配
					continue;
				}
				if (delegationModel.getScopeType().equals("0")) {// 流程设置了指定委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					// Scope 0 covers every task of the applicant. If the applicant role, company
					// or department is empty, identity is not compared; otherwise all three must
					// equal the task target's values.
					if (delegationModel.getApplicantUser().equals(target)
							&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()
							&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
							&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
							&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				} else if (delegationModel.getScopeType().equals("1")) {// 流程设置了按流程委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					List<DelegationScopeModel> scopeList = delegationModel.getScope();
					boolean findProcessDefId = false;
					for (DelegationScopeModel delegationScopeModel : scopeList) {// 判断任务所属流程是否在代理范围内，找到即跳出
						String itemKey = delegationScopeModel.getResourceId();
						if (itemKey.equals(processDefId)) {
							findProcessDefId = true;
							break;
						}
					}
					if (delegationModel.getApplicantUser().equals(target) && findProcessDefId
							&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()// 该任务在委托时间内
							&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
							&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
							&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				} else if (delegationModel.getScopeType().equals("2")) {// 流程设置了按部门委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					List<DelegationScopeModel> scopeList = delegationModel.getScope();
					boolean findDeptId = false;
					for (DelegationScopeModel delegationScopeModel : scopeList) {
						DepartmentCache.getModel(delegationScopeModel.getResourceId());// 部门id
						String itemKey = delegationScopeModel.getResourceId();
						if (itemKey.equals(ownerDeptId)) {
							findDeptId = true;
						}
					}
					if (delegationModel.getApplicantUser().equals(target) && findDeptId
							&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()// 该任务在委托时间内
							&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
							&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
							&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				} else if (delegationModel.getScopeType().equals("3")) {// 流程设置了按环节委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					List<DelegationScopeModel> scopeList = delegationModel.getScope();
					boolean findTaskDefId = false;
					for (DelegationScopeModel delegationScopeModel : scopeList) {
						String itemKey = delegationScopeModel.getResourceId();
						// Activity scopes compare only the text after the first "|", so "P1|A2"
						// matches activity A2; resource ids without "|" never match.
						if (itemKey.contains("|")) {
							if(itemKey.split("\\|")[1].equals(activityDefId)) {
								findTaskDefId = true;
								break;
							}
						}
					}
					if (delegationModel.getApplicantUser().equals(target) && findTaskDefId
									&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()// 该任务在委托时间内
									&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
									&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
									&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				}
			}
		}
		return users;
	}
	
	/**
	 * Puts the execution context's alert message for the main BO into the response as a JSON array
	 * under bannerMsg. Nothing is added without a BO model, when the toolbar is hidden, or when
	 * there is no message; the message must be JSON array text.
	 */
	public void getBannerMsg(FormEngineContext context, ResponseObject ro) {
		if (context.getBoModel() == null) {
			return;
		}
		boolean isDisplayToolbar = true;
		if(context.getExtendParams().containsKey("isDisplayToolbar")){
			isDisplayToolbar = Boolean.valueOf(context.getExtendParams().get("isDisplayToolbar").toString());
		}
		if(!isDisplayToolbar){
			return;
		}
		ProcessExecutionContext ctx = context.getProcessExecutionContext();
		String bannerMsg = ctx.getAlertMessage(context.getBoModel().getName());
		JSONArray bannerArray = new JSONArray();
		if (!UtilString.isEmpty(bannerMsg)) {
			bannerArray = UtilSerialize.parseArray(bannerMsg);
			ro.put("bannerMsg", bannerArray);
		}
	}
	/**
	 * Parses the item's grid control JSON, or returns null when it is empty.
	 */
	public JSONObject getGridControl(FormItemModel formItemModel) {
		String gridControl = formItemModel.getGridControl();
		if (!UtilString.isEmpty(gridControl)) {
			return UtilSerialize.parseObject(gridControl);
		}
		return null;
	}

	/**
	 * Returns one grid control property as a string, or "" when the control or key is missing.
	 */
	public String getGridControlPropertyVal(FormItemModel formItemModel,
			String propertyKey) {
		String gridControl = formItemModel.getGridControl();
		if (!UtilString.isEmpty(gridControl)) {
			JSONObject json = UtilSerialize.parseObject(gridControl);
			if (json.containsKey(propertyKey)) {
				return json.getString(propertyKey);
			}
		}
		return "";
	}
	
	/**
	 * Parses the item's calculation formula JSON, or returns null when it is empty.
	 */
	public JSONObject getCalcFormula(FormItemModel formItemModel) {
		String calcFormula = formItemModel.getCalcFormula();
		if (!UtilString.isEmpty(calcFormula)) {
			return UtilSerialize.parseObject(calcFormula);
		}
		return null;
	}
	
	/**
	 * Parses the item's condition control JSON, or returns null when it is empty.
	 */
	public JSONObject getConditionControl(FormItemModel formItemModel) {
		String conditionControl = formItemModel.getConditionControl();
		if (!UtilString.isEmpty(conditionControl)) {
			return UtilSerialize.parseObject(conditionControl);
		}
		return null;
	}
	
	/**
	 * 判断是否为并行的抢占任务，且同一父任务下存在多个活动的待办
	 * 
	 * @param processInst
	 * @param taskInst
	 * @param userTaskModel
	 * @return
	 */
	public boolean isParallelReceiveTask(ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskModel) {
		// Only sequential claim tasks qualify: true when more than one active (state 1) task of
		// the same activity shares this task's parent. Without a task, a fixed parent id is used
		// in the query.
		if (userTaskModel != null && userTaskModel.getSequential() == 1 && userTaskModel.isClaimTask()) {
			String parent = taskInst != null ? taskInst.getParentTaskInstId() : "00000000-0000-0000-0000-000000000000";
			long taskCount = SDK.getTaskQueryAPI().processInstId(processInst.getId()).parentTaskInstId(parent)
					.taskState(1).activityDefId(userTaskModel.getId()).count();
			if (taskCount > 1) {
				return true;
			}
		}
		return false;
	}
	
	public String getFormRuntimeParamVal(String propertyName) {

		// Returns one key of the merged runtime parameters, or "" when it is missing or empty.
		String formRuntimeParam = getFormRuntimeParam();
		String val = UtilSerialize.parseObject(formRuntimeParam).getString(propertyName);
		if (UtilString.isNotEmpty(val)) {
			return val;
		} else {
			return "";
		}
		
	}
	
	public boolean isNewGrid() {
		// PQGrid is the default; only isOldGrid set to true turns it off.
		return !SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isOldGrid",false);
	}
	
	public String getFormRuntimeParam() {
		// Built-in client settings such as dialog sizes, comment length, toolbar position and
		// assorted flags.
		JSONObject json = new JSONObject();
		json.put("opDlgWidth", 800);
		json.put("opDlgHeight", 425);
		json.put("opDlgHeight_BTN_TRANSACT", 250);
		json.put("opDlgHeight_BTN_DELEGATE_TASK", 305);
		json.put("opDlgHeight_BTN_CIRCULATED", 200);
		json.put("opDlgHeight_BTN_TRANSACTION_URGE", 250);
		json.put("commentMaxLength", 1000);
		List<String> ids = new ArrayList<String>();
		json.put("notAlertProcessDefIdArray", ids.toArray());
		json.put("awsFormSideTopBGColor", "#FFFFFF");
		json.put("autoSendTime", 2);
		json.put("buttonAlignRight", true);
		json.put("toolbarPosition", "top");
		json.put("commentSettingInheritParent", true);
		json.put("userProfile", true);
		json.put("readonlyAllowImport", false);
		json.put("isAnimate", true);
		json.put("commentFilter", "");
		json.put("singleUserSelected", true);
		json.put("isCheckMultiForm", false);
		json.put("notFindUserManualSelect", true);
		json.put("formFileSecurityCheck", true);
		// The formRuntimeParam portal property is merged over the defaults, so its keys win;
		// {"toolbarPosition":"bottom"} changes only that key, and invalid JSON leaves the defaults
		// as they are.
		String formParam = SDK.getAppAPI().getProperty("_bpm.portal", "formRuntimeParam");
		if (UtilString.isEmpty(formParam)) {
			return json.toString();
		}

		JSONObject config = null;
		try {
			config = JSONObject.parseObject(formParam);
			json.putAll(config);
		} catch (Exception e) {
			config = json; 
		}
		return json.toString();
	}
	
	/**
	 * 根据form的id获取所有子表信息
	 * 
	 * 
	 * @param formDefId
	 *            form的id
	 * @return List<FormItemModel>
	 */
	public List<FormItemModel> getSubItemModelsByFromId(String formDefId) {
		// Delegates to FormDesignUtil for the form's grid items.
		return FormDesignUtil.getFiledGridByFormId(formDefId);
	}
	/**
	 * 流程实例完成后自动入库<br>
	 * 按照节点配置的入库规则，先保存为知识卡片，然后发布到知识库<br>
	 * 入库方式：
	 * 页面转换：将表单转换为pdf加入到知识卡片中
	 * 页面地址：记录页面的地址到知识卡片上
	 * 各方式下BO表单的附件都会加入到知识卡片中
	 * @param processInst 流程实例
	 * @param me 当前用户上下文
	 * @return 入库结果信息
	 */
	public String inKMRepository(ProcessInstance processInst,UserContext me) {
		// For each user task with a knowledge option other than "none" that has history in this
		// instance, creates a knowledge card as the configured creator, adds the form as a PDF or
		// a link, attaches files from the accessible forms, and publishes the card. Returns one
		// success note per published task, a message when the creator account is missing, and ""
		// on any error.
		String auditSubjectUID = "";
		try {
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			if (pd == null){
				return "";
			}
			
			String result = "";
			AppContext appContext = SDK.getAppAPI().getAppContext("_bpm.platform");
			List<UserTaskModel> list = pd.getUserTaskList();
			for(UserTaskModel userTaskModel : list){
				if (UtilString.isEmpty(userTaskModel.getFormToKMSOption())){
					continue;
				}
				JSONObject json = UtilSerialize.parseObject(userTaskModel.getFormToKMSOption());
				if (json.getString("option").equals("none")){
					continue;
				}
				List<HistoryTaskInstance> historyTaskInstances = SDK.getHistoryTaskQueryAPI().processInstId(processInst.getId()).activityDefId(userTaskModel.getId()).list();
				if(historyTaskInstances==null || historyTaskInstances.isEmpty()){
					continue;
				}
				String defaultFormId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, me);
				FormModel formModel = null;
				if(!UtilString.isEmpty(defaultFormId)){
					formModel = FormCache.getInstance().getModel(defaultFormId);
				}
				//先生成一张知识卡片
				if (formModel!=null){
					UserContext createUser = null;
					String uidOption = json.getString("cardCreateUser");
					// cardCreateUser is an @ expression evaluated to a user id; an unknown user
					// ends the whole method with a message, even after earlier tasks were
					// published.
					String uid = SDK.getRuleAPI().executeAtScript(uidOption, me);
					UserModel model = UserCache.getModel(uid);
					if (model == null){
						return "[知识创建人]配置的账户不存在";
					}
					createUser = UserContext.fromUID(model.getUID());
					String aslp = "aslp://com.evvalio.apps.kms/CreateKnwl";
					Map params = new HashMap();
					params.put("sid", me.getSessionId());
					params.put("createUser", createUser.getUID());
					auditSubjectUID = createUser.getUID();
					
					params.put("knwlName", SDK.getRuleAPI().executeAtScript(json.getString("cardName"), me, processInst,null,null));
					params.put("onlineLevel",Integer.valueOf(1));
					params.put("securityLevel",Integer.valueOf(0));
					params.put("isComment",Boolean.valueOf(true));
					params.put("isRate",Boolean.valueOf(true));
					ResponseObject ro = SDK.getAppAPI().callASLP(appContext, aslp, params);
					if (ro.isOk()){
						String cardId = ro.get("cardId").toString();
						//生成表单信息
						if (json.getString("option").equals("pdf")){
							//取得表单HTML的内容
							String formContent = SDK.getFormAPI().getFormPage(me, processInst, historyTaskInstances.get(0), 2, 1,null, null);
							// The pdf option writes the form HTML of the task's first history
							// record to a temporary .txt file, asks the jod app to convert it to a
							// second temporary .pdf path, and attaches the PDF only when the
							// conversion succeeds.
							DCContext tmpFormDC = new DCContext(me, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "tmp"), "com.evvalio.apps.kms","GV-" + UUIDGener.getUUID(),"FV-" + UUIDGener.getUUID(), formModel.getTitle() + ".txt");
							UtilFile utilFile = new UtilFile(tmpFormDC.getFilePath());
							try {
								utilFile.getParentFile().mkdirs();
								utilFile.createNewFile();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							utilFile.writeUTF8(formContent);
							aslp = "aslp://com.evvalio.apps.jod/file2Pdf";
							Map<String, Object> paramsForm = new HashMap();
							paramsForm.put("sid", me.getSessionId());
							paramsForm.put("srcFilePath", tmpFormDC.getFilePath());
							
							DCContext pdfFormDC = new DCContext(me, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "tmp"), "com.evvalio.apps.kms","GV-" + UUIDGener.getUUID(),"FV-" + UUIDGener.getUUID(), formModel.getTitle() + ".pdf");
							paramsForm.put("pdfFilePath", pdfFormDC.getFilePath());
							
							//转换成pdf格式
							ResponseObject roFile2Pdf = SDK.getAppAPI().callASLP(appContext, aslp, paramsForm);
							if (roFile2Pdf.isOk()){
								//把pdf放入到知识卡片
								aslp = "aslp://com.evvalio.apps.kms/CreateFile";
								Map paramsFile = new HashMap();
								paramsFile.put("sid", me.getSessionId());
								paramsFile.put("cardId", cardId);
								paramsFile.put("dc", pdfFormDC);
								SDK.getAppAPI().callASLP(appContext, aslp, paramsFile);
							}
							
						} else if (json.getString("option").equals("url")){
							// The url option attaches a form link built from the instance, the
							// first history task and the instance title.
							aslp = "aslp://com.evvalio.apps.kms/CreateFormLink";
							Map<String, Object> paramsForm = new HashMap();
							paramsForm.put("sid", me.getSessionId());
							paramsForm.put("cardId", cardId);
							JSONObject formJO = new JSONObject();
							formJO.put("processInstId", processInst.getId());
							formJO.put("taskInstId", historyTaskInstances.get(0).getId());
							formJO.put("formName", processInst.getTitle());
							paramsForm.put("formJSON", formJO.toString());
							paramsForm.put("createUser", createUser.getUID());
							SDK.getAppAPI().callASLP(appContext, aslp, paramsForm);
						} else if (json.getString("option").equals("attachment")){
							//附件在下方随BO表单一起入库
						}
						// Files are gathered from every form the creator may access for the task:
						// master rows bound to the instance, their sub rows, and rows of nested
						// field tables.
						Map<Integer, FormSetModel> formSets=UserTaskDefUtil.getAccessFormList(pd.getId(), userTaskModel.getId(), createUser);
						//得到所有可访问的BO表单
						for(FormSetModel formSet : formSets.values()){
							String formId=formSet.getFormId();
		
							FormItemModel mastFormItemModel=FormCache.getInstance().getMastFormItemModel(formId);
							BOModel boModel = BOCache.getInstance().getModel(mastFormItemModel.getBoModelId());// 主表模型
							BO bo = SDK.getBOAPI().query(boModel.getName()).detailByBindId(processInst.getId());
							for (BOItemModel boItemModel : boModel.getBoItems()) {
								boFilesToKMS(me, appContext, cardId, bo ,boItemModel);
							}
		
							List<FormItemModel> subFormItemList = getSubItemModelsByFromId(formId);
							for (FormItemModel subFormItemModel : subFormItemList) {
								BOModel subBoModel = BOCache.getInstance().getModel(subFormItemModel.getBoModelId());// 子表模型
								List<BO> subBoList = SDK.getBOAPI().query(subBoModel.getName()).bindId(processInst.getId()).list();
								for (BO subBo : subBoList) {
									for (BOItemModel boItemModel : subBoModel.getBoItems()) {
										boFilesToKMS(me, appContext, cardId, subBo, boItemModel);
									}
									fieldFormToKMS(me, appContext, cardId, subBoModel, subBo);
								}
							}
						}
						//执行完上面的处理，最后发布知识
						aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
						// The card is published to the dimensions from dimensionIdJsonArray once
						// all attachments have been requested.
						Map paramsPublish = new HashMap();
						paramsPublish.put("sid", me.getSessionId());
						JSONArray arr = new JSONArray();
						arr.add(cardId);
						paramsPublish.put("knwlIDArray", arr.toString());
						paramsPublish.put("dimensionIDArray", json.getString("dimensionIdJsonArray"));
						ro = SDK.getAppAPI().callASLP(appContext, aslp, paramsPublish);
						if (ro.isOk()){
							result += "节点 ["+userTaskModel.getName() + "] 入知识库库成功。";
						}
					}
					auditSubjectUID = "";
				}
			}
			return result;
		} catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Follows each FieldTable field of a row to the rows bound to that row in the referenced
	 * item's BO, attaches their files, and recurses for deeper tables.
	 */
	private void fieldFormToKMS(UserContext me, AppContext appContext, String cardId, BOModel subBoModel, BO subBo) {
		if (subBo == null) {
			return;
		}
		List<BOItemModel> fieldBoItemList = subBoModel.getBoItems();
		for (BOItemModel fieldBoItemModel : fieldBoItemList) {
			if (fieldBoItemModel.getComponentId().equals("AWSUI.FieldTable")) {

				String formItemId = UtilSerialize.parseObject(fieldBoItemModel.getComponentSetting())
						.getString("formItemId");

				if (!UtilString.isEmpty(formItemId)) {
					FormItemModel fieldFormItemModel = FormCache.getInstance().getItemModel(formItemId);
					BOModel fieldBoModel = BOCache.getInstance().getModel(fieldFormItemModel.getBoModelId());
					List<BO> fieldBoList = SDK.getBOAPI().query(fieldBoModel.getName()).bindId(subBo.getId()).list();
					for (BO fieldBo : fieldBoList) {
						for (BOItemModel boItemModel : fieldBoModel.getBoItems()) {
							this.boFilesToKMS(me, appContext, cardId, fieldBo, boItemModel);
						}
						this.fieldFormToKMS(me, appContext, cardId, fieldBoModel, fieldBo);
					}
				}
			}
		}
	}

	/**
	 * For File fields, sends each of the row's files to the card through the kms CreateFile
	 * service; other components add nothing.
	 */
	private void boFilesToKMS(UserContext me, AppContext appContext, String cardId, BO bo, BOItemModel boItemModel) {
		if (bo == null) {
			return;
		}
		if (boItemModel.getComponentId().equals("AWSUI.File")) {
			List<FormFile> files = SDK.getBOAPI().getFiles(bo.getId(), boItemModel.getName());
			for (FormFile file : files) {
				DCContext fileDCContext = SDK.getBOAPI().getFileDCContext(file);
				String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
				Map paramsFile = new HashMap();
				paramsFile.put("sid", me.getSessionId());
				paramsFile.put("cardId", cardId);
				paramsFile.put("dc", fileDCContext);
				SDK.getAppAPI().callASLP(appContext, aslp, paramsFile);
			}
		}
	}

	/**
	 * 拼接表单地址 根据表单地址进行拼接，最终，拼接生成的表单地址在请求地址的后方拼接在
	 * 
	 * @param url
	 *            表单地址
	 * @param processInst
	 *            自定义地址的拼接会从流程对象中取：1.流程实例id 2.流程定义id 3.版本号
	 * @param taskInstId
	 *            任务实例Id
	 * @param activityDefId
	 *            节点定义Id
	 * @param formReadonly
	 *            是否只读
	 * @return
	 */
	public String getURLFormRuntimeURL(String url, ProcessInstance processInst, String taskInstId, String activityDefId,
			boolean formReadonly) {

		// Appends the instance, task, activity and read-only parameters plus the definition id,
		// and the version number and status when the definition is cached. "?" starts the query
		// when the URL has none, otherwise "&" is used, so "form.jsp" becomes
		// "form.jsp?processInstId=...".
		String processDefId = processInst.getProcessDefId();

		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
		String processInstId = processInst.getId();
		StringBuilder param = new StringBuilder();
		param.append(
				"processInstId=" + processInstId + "&taskInstId=" + taskInstId + "&activityDefId=" + activityDefId + "&formReadonly=" + formReadonly);
		param.append("&processDefId=" + processDefId);
		if (model != null) {
			param.append("&versionNo=" + model.getVersionNo());
			param.append("&versionStatus=" + model.getVersionStatus());
		}
		if (url.indexOf("?") == -1) {
			url = url + "?" + param.toString();
		} else {
			url = url + "&" + param.toString();
		}
		return url;
	}

	/**
	 * 审计日志+日志存储器的记录
	 * 
	 * @param catalog
	 * @param context
	 * @param auditSubject
	 * @param op
	 * @param auditObject
	 * @param logInfo
	 * @param level
	 */
	public void operateAuditLog(String catalog, UserContext context, String auditSubject, String op,
			String auditObject, String logInfo, com.evvalio.bpms.commons.security.logging.model.Level level) {
		// Delete records need log info and all other records need an audit object, otherwise
		// nothing is logged; logging errors are ignored.
		if ("delete".equals(op)) {
			if (UtilString.isEmpty(logInfo)) {
				return;
			}
		} else {
			if (UtilString.isEmpty(auditObject)) {
				return;
			}
		}
		try {
			SDK.getLogAPI().auditClient(catalog, auditSubject, op, auditObject, logInfo, context.getClientIP(),
					level);
		} catch (Exception e) {
		}
	}

	/**
	 * 审计日志
	 * 
	 * @param context
	 *            附件上下文
	 * @param formFileModel
	 *            附件对象
	 * @param op
	 *            操作类型
	 */
	public void operateAuditLog(DCContext context, FormFile formFileModel, String op) {
		String auditObject = "";
		String info = context.getFilePath();
		String fileName = context.getFileName();
		// Files at security level 0 whose names contain an image extension are not logged.
		if (formFileModel != null && formFileModel.getSecurityLevel() == 0 && IMG.matcher(fileName).find()) {
			return;
		}
		// With a file model, the info text gives the level label, file name, instance and task;
		// without one it is the file path. Records are written under "client" for the session user
		// with an empty audit object.
		if (formFileModel != null) {
			HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
			List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();
			String fileLevelText = "普通";
			int fileLevel = formFileModel.getSecurityLevel();
			for (List listItem : formSecurityList) {
				// Level entries are [level, label] pairs, and only two-element entries are
				// compared; an unmatched level keeps the default label.
				if (listItem.size() == 2 && Integer.parseInt(listItem.get(0).toString()) == fileLevel) {
					fileLevelText = listItem.get(1).toString();
					break;
				}
			}
			info = "附件级别：" + fileLevelText + "，附件名称：" + formFileModel.getFileName() + "，流程实例："
					+ formFileModel.getProcessInstId() + "，任务实例：" + formFileModel.getTaskInstId();
		}
		try {
			SDK.getLogAPI().auditClient("client", context.getSession().getUID(), op, auditObject, info,
					context.getSession().getClientIP(), Level.INFO);
		} catch (Exception e) {
		}
	}

	/**
	 * <b>说明：</b><br/>
	 * 判断表单项是否配置了查询条件
	 * 
	 * @param formItemModel
	 *            表单项
	 * @return
	 */
	public boolean isFormItemDataSearch(FormItemModel formItemModel) {
		// True when the condition control JSON is non-empty; an empty string or {} gives false.
		boolean isFormDataSearch = true;
		String conditionControl = formItemModel.getConditionControl();
		if (StringUtil.isEmpty(conditionControl)) {
			isFormDataSearch = false;
		} else {
			JSONObject conditionControlJ = JSONObject.parseObject(conditionControl);
			if (conditionControlJ.isEmpty()) {
				isFormDataSearch = false;
			}
		}
		return isFormDataSearch;
	}

	/**
	 * <b>说明：</b><br/>
	 * 判断表单项是否需要进行求和
	 * 
	 * @param formItemModel
	 *            表单项
	 * @return
	 */
	public boolean isFormItemDataSummary(FormItemModel formItemModel, List<BOItemModel> colHiddenList) {
		// True when the summary control still names a column after hidden ones are removed.
		boolean isFormDataSummary = true;
		String summaryControl = formItemModel.getSummaryControl();
		if (StringUtil.isEmpty(summaryControl)) {
			isFormDataSummary = false;
		}
		if (summaryControl != null && colHiddenList != null && colHiddenList.size() > 0) {
			for (BOItemModel col : colHiddenList) {
				// Each hidden column's name and one optional following comma are removed: "A,B"
				// with A and B hidden becomes "" and gives false. Names act as regex patterns and
				// match anywhere in the text.
				summaryControl = summaryControl.replaceAll(col.getName() + ",{0,1}", "");
				if (summaryControl.equals("")) {
					break;
				}
			}
			if (summaryControl.equals("")) {
				isFormDataSummary = false;
			}
		}
		return isFormDataSummary;
	}

	/**
	 * <b>说明：</b><br/>
	 * 判断表单项是否需要进行求和
	 * 
	 * @param formItemModel
	 *            表单项
	 * @return
	 */
	public boolean isFormItemDataSummary(FormItemModel formItemModel) {
		return isFormItemDataSummary(formItemModel, null);
	}

	/**
	 * 自定义bo字段模型
	 */
	public void customBoItemModel(FormEngineContext context, String oldBoItemDefId, BOItemModel handle) {
		// Replaces the handle's settings with those of the $CUSTOM_BOITEMMODEL list entry whose id
		// equals oldBoItemDefId; no list or no match leaves the handle unchanged.
		List<BOItemModel> list = new ArrayList<BOItemModel>();
		Object parameter = context.getProcessExecutionContext().getParameter("$CUSTOM_BOITEMMODEL");
		if (parameter == null || !(parameter instanceof List)) {
			return;
		}
		list = (List<BOItemModel>) parameter;
		BOItemModel customBoItemModel = null;
		if (list != null) {
			for (BOItemModel item : list) {
				// The match is first copied into a new model, and that copy is applied to the
				// handle.
				if (item.getId().equals(oldBoItemDefId)) {
					customBoItemModel = new BOItemModel();
					customBoItemModel.setModel(item);
					break;
				}
			}

			if (customBoItemModel != null) {
				handle.setModel(customBoItemModel);
			}
		}
	}

	/**
	 * 检查某个字段，是否可编辑
	 * 
	 * @param context
	 *            表单上下文
	 * @param linkFormItemModel
	 *            检查的关联表单项对象
	 * @param readonly
	 *            表单是否只读
	 * @return
	 */
	public boolean checkFieldEditState(FormEngineContext context, FormItemModel linkFormItemModel, boolean readonly) {
		// Only a read-only form is examined, and an editable form always gives false. The result
		// is true when the before-load map holds false for the linked BO name, the list holds
		// "BO-false", or isBOItemSecurity returns 0 for any field of the linked BO.
		if (readonly) {

			// 关联表单对应的BOModel
			String boModelId = linkFormItemModel.getBoModelId();
			BOModel subModel = BOCache.getInstance().getModel(boModelId);

			// 如果某一个字段能编辑，则代表可以编辑
			String securityKey = subModel.getName();

			// 检查表格整体权限控制
			Map<String, Boolean> formBeforeLoadSecurity = FormEngineHelper.getInstance()
					.getFormBeforeLoadSecurity(context);
			if (formBeforeLoadSecurity != null && formBeforeLoadSecurity.containsKey(securityKey)) {
				Boolean securityAllowed = formBeforeLoadSecurity.get(securityKey);
				if (securityAllowed == false) {
					// 代表表格不能编辑
					return true;
				}
			}

			// 表格字段级权限控制
			List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance()
					.getFormBeforeLoadSecurityList(context);
			if (formBeforeLoadSecurityList != null
					&& formBeforeLoadSecurityList.contains(securityKey + "-" + Boolean.FALSE)) {

				return true;
			}

			// 遍历字段,根据权限获得某个子表字段是否可编辑
			for (BOItemModel boItemModel : subModel.getBoItems()) {

				// 获得Field组件内Grid字段的状态,同步Form上下文控制，与字段本身控制
				int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(readonly, context.getUserContext(),
						context.getUserTaskModel(), linkFormItemModel, boItemModel, context);
				// 1 表示只读
				boolean uiReadonly = boItemSecurity == 1;
				// The first field that is not read-only ends the scan with true; hidden fields
				// (-1) count as not read-only here too.
				if (uiReadonly == false) {
					// 若可编辑
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inline script declaring JavaScript variables named after each message, each holding an
	 * <I18N#...> placeholder, followed by the jQuery UI, PQGrid, PQGrid custom and edit-grid
	 * script tags in a fixed order.
	 */
	private String getPQGridJS() {
		StringBuilder js = new StringBuilder();
		js.append("<script>\n");
		js.append("//client.bpm.form.page.editgrid.js\n");
		js.append("var 请填写正确的数字 = \"<I18N#请填写正确的数字>\";\n");
		js.append("var 提示 = \"<I18N#提示>\";\n");
		js.append("var 保存成功 = \"<I18N#保存成功>\";\n");
		js.append("var 请选择要复制的数据 = \"<I18N#请选择要复制的数据>\";\n");
		js.append("var 详细信息 = \"<I18N#详细信息>\";\n");
		js.append("var 请保存子表数据 = \"<I18N#请保存子表数据>\";\n");
		js.append("var 保存 = \"<I18N#保存>\";\n");
		js.append("var 树形数据字典 = \"<I18N#树形数据字典>\";\n");
		js.append("var 并签任务未获取编辑权时不能新增数据 = \"<I18N#并签任务未获取编辑权时不能新增数据>\";\n");
		js.append("var 验证未通过 = \"<I18N#验证未通过>\";\n");
		js.append("var 附件 = \"<I18N#附件>\";\n");
		js.append("var 编辑 = \"<I18N#编辑>\";\n");
		js.append("var 分类选择 = \"<I18N#分类选择>\";\n");
		js.append("var 请选择一条数据 = \"<I18N#请选择一条数据>\";\n");
		js.append("var 表格对象未能初始化 = \"<I18N#表格对象未能初始化>\";\n");
		js.append("var 没有被修改的数据 = \"<I18N#没有被修改的数据>\";\n");
		js.append("var 查看附件 = \"<I18N#查看附件>\";\n");
		js.append("var 编辑附件 = \"<I18N#编辑附件>\";\n");
		js.append("var 添加附件 = \"<I18N#添加附件>\";\n");
		js.append("var 请选择记录 = \"<I18N#请选择记录>\";\n");
		js.append("var 确定 = \"<I18N#确定>\";\n");
		js.append("var 请先保存表单数据 = \"<I18N#请先保存表单数据>\";\n");
		js.append("var 附件上传 = \"<I18N#附件上传>\";\n");
		js.append("var 明细 = \"<I18N#明细>\";\n");
		js.append("var 数据已刷新 = \"<I18N#数据已刷新>\";\n");
		js.append("var 确定要删除吗 = \"<I18N#确定要删除吗>\";\n");
		js.append("var 请先保存数据 = \"<I18N#请先保存数据>\";\n");
		js.append("var 数值超出范围支持的最大数值为 = \"<I18N#数值超出范围支持的最大数值为>\";\n");
		js.append("var 操作失败 = \"<I18N#操作失败>\";\n");
		js.append("var 请选择要删除的记录 = \"<I18N#请选择要删除的记录>\";\n");
		js.append("var 自定义权限 = \"<I18N#自定义权限>\";\n");
		js.append("var 请输入要复制记录的条数 = \"<I18N#请输入要复制记录的条数>\";\n");
		js.append("var 请先保存子表数据 = \"<I18N#请先保存子表数据>\";\n");
		js.append("var 暂无数据 = \"<I18N#暂无数据>\";\n");
		js.append("var 关闭 = \"<I18N#关闭>\";\n");
		js.append("var 取消 = \"<I18N#取消>\";\n");
		js.append("var 展开 = \"<I18N#展开>\";\n");
		js.append("var 收起 = \"<I18N#收起>\";\n");
		js.append("var 最大化 = \"<I18N#最大化>\";\n");
		js.append("var 还原窗口 = \"<I18N#还原窗口>\";\n");
		js.append("</script>\n");
		js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/jQueryUI/jquery-ui.min.js'></script>\n");
		js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/aws.pqgrid.js'></script>\n");
		js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/aws.pqgrid.custom.js'></script>\n");
		js.append(
				"<script type='text/javascript' src='../apps/_bpm.portal/js/client.bpm.form.page.editgrid.js'></script>\n");
		return js.toString();
	}
	
	/**
	 * Evaluates a script for a process and task, and returns response JSON with the result under
	 * "script".
	 */
	public String executeAtScript(UserContext me, String processInstId, String taskInstId, String script) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			ro.put("script", SDK.getRuleAPI().executeAtScript(script, me, processInstId, taskInstId, null));
		} catch (AWSException e) {
			// An AWSException from the rule engine becomes an error response carrying its cause's
			// message.
			ro.err(e.getCause().getMessage());
		}
		return ro.toString();
	}
	
	private void initWeixinTicket(UserContext context, Map<String, Object> map) {
		// Puts jsapiTicket into the map, and also corpId and agentId when the ticket comes from
		// the workbench wechat service.
		String jsapiTicket = "";
		boolean isWechat = true;

		// 判断微信SaaS应用是否启用
		AppAPI appAPI = SDK.getAppAPI();
		// When the wechatsaas app is active and returns a non-empty ticket for the user, that
		// ticket is used and the second service is not called.
		if (appAPI.isActive("com.evvalio.apps.wechatsaas")) {
			String saasAslp = "aslp://com.evvalio.apps.wechatsaas/getCorpAccessTokenByUid";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uid", context.getUID());
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), saasAslp,
					params);
			if (ro.isOk() && ro.containsKey("jsapiTicket")) {
				jsapiTicket = (String) ro.get("jsapiTicket");
				if (UtilString.isNotEmpty(jsapiTicket)) {
					isWechat = false;
				}
			}
		}

		if (isWechat) {
			// Otherwise corpId and agentId come from the JSON in the Cookies header, falling back
			// to the first comma-separated value of the workbench properties; without that header
			// both stay empty.
			String cookies = DispatcherRequest.getContext().getExchange().getHeader().get("Cookies");
			String corpId = null, agentId = null;
			if (cookies != null) {
				JSONObject cookieJson = JSONObject.parseObject(cookies);
				corpId = cookieJson.getString("wechatCorpId");
				if (corpId == null || corpId.length() == 0) {
					corpId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "wx-corpid").split(",")[0];
				}
				agentId = cookieJson.getString("wechatAgentId");
				if (agentId == null || agentId.length() == 0) {
					agentId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "agentId").split(",")[0];
				}
			}

			String aslp = "aslp://com.evvalio.apps.wechat/getJsapiTicket";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("corpId", corpId);
			params.put("agentId", agentId);
			map.put("corpId", UtilString.isEmpty(corpId) ? "" : corpId);
			map.put("agentId", UtilString.isEmpty(agentId) ? "" : agentId);
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), aslp, params);
			if (ro.isOk() && ro.containsKey("jsapiTicket")) {
				jsapiTicket = (String) ro.get("jsapiTicket");
			}
		}
		map.put("jsapiTicket", jsapiTicket);
	}
	
	/**
	 * 验证数据hash (展示表单，验证完整性)
	 *
	 * @param boModel
	 * @param bo
	 * @return
	 */
	public boolean compareHash(BOModel boModel, BO bo) {
		// Checks a row against its stored _AWSHASH. Rows pass when the BO is null, the model lists
		// no hash fields, it has no _AWSHASH column, or no hash is produced.
		if(bo!=null){
			String HashFields = boModel.getHashFields();
			if(UtilString.isNotEmpty(HashFields) && ifHasHash(boModel)) {// 要求BO中存在_AWSHASH字段
				String data = "";
				// Values of the listed fields present in the row are concatenated in list order
				// without separators; for fields A,B holding "1" and "2" the hashed data is "12".
				for(String key : HashFields.split(",")) {
					if(bo.containsKey(key)) {
						data = data + bo.getString(key);
					}				
				}
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("data", data);
				String hash = SecurityProcessorHelper.fireCalculateHashcode(params);
				if(hash != null) {
					if(bo.getString("_AWSHASH").equals(hash)) {
						return true;
					}else {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * boModel是否有_AWSHASH字段
	 * @param boModel
	 * @return
	 */
	public boolean ifHasHash(BOModel boModel) {
		// Scans the model's items for a column named exactly _AWSHASH.
		List<BOItemModel> boItems = boModel.getBoItems();
		for (BOItemModel boItem : boItems) {
			if ("_AWSHASH".equals(boItem.getName())) {
				return true;
			}
		}
		return false;
	}
}
