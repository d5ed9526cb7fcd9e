/*
 * Builds the PC version of a form page by filling a map of template macros that the page template
 * later expands. For UI-mode forms it walks the BO model's items that appear in the template,
 * creates a UI component for each, and stores that field's HTML under the field name, while
 * gathering each component's init and validation JavaScript into two script blocks. It then adds
 * hidden fields, the data version, the current-task comment box and history opinions to one shared
 * tag buffer, and passes a freshly built context to buildGrid. URL-mode forms only fill that
 * buffer through getURLEvvalioTag, and both paths end by wrapping the buffer into the "Evvalio"
 * entry.
 */
package com.evvalio.bpms.form.engine.buildform.pc;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.commons.editPermissions.AWSEditPermission;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineContextHelper;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.AbstractBuildFormPage;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.List;
import java.util.Map;

/**
 * 适应PC端的表单页面构建
 */
public class ConcreteStrategyPCForm extends AbstractBuildFormPage {

  /**
   * Fills macroLibraries with one HTML entry per template field plus an "Evvalio" entry holding
   * scripts, hidden fields and opinions. URL forms get only the "Evvalio" entry from this
   * method.
   */
  @Override
  public void buildFormPage(FormEngineContext context, int currentPage, 
      Map<String, Object> macroLibraries) {
    FormModel formModel = context.getFormModel();//表单语义模型
    List<String> tplFields = context.getMasterFormItemModel().getFormTplFields();
    // One buffer serves both branches and is turned into HTML only once, after the branch. In UI
    // mode it receives the validation script, the init script, hidden fields, the data version,
    // comments and opinions, in that order.
    StringBuilder evvalioTag = new StringBuilder();
    boolean isUrlForm = false;
      String behindURL = "";
      // Declared outside the branch because it is passed to getEvvalioTagHtml on both paths; on
      // the URL path it stays false.
      boolean readonly = false;
      //读取URL模式的表单地址
      behindURL =
          FormURLUtil.getURLFormByClient(formModel.getId(),
              context.getUserContext().getDeviceType());
      //如果为空，则表明不是URL表单，否则表示URL表单
      if (UtilString.isEmpty(behindURL)) {
            //UI模式表单
          //1获取表单的页面元素
          readonly =
              FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context,
              context.getFormModel(), context.getBoModel() != null ? context.getBoModel().getName() : "");//判断任务是否只读状态并获取任务所在环节的安全授权
          // Stored in the extend params before any per-field helper below is given the context.
          context.getExtendParams().put("readonly", readonly);
          FormItemModel formItemModel = context.getMasterFormItemModel();
          // The BO model comes from the cache by the master form item's BO model id, not from
          // context.getBoModel(). The loop below reads its items, so the cache must hold a model
          // for that id.
          BOModel boModel = BOCache.getInstance().getModel(
              formItemModel.getBoModelId());
          UserTaskModel userTaskModel = context.getUserTaskModel();
          boolean isEditPermission = false;
          boolean isEditSecurity = FormEngineHelper.getInstance().isEditSecurity(userTaskModel, formModel);
            AWSEditPermission awsep = null;
            // An edit-permission object is made only for a task with sequential value 1 that is
            // not a claim task and has edit security. Its key joins process instance id, task
            // model id and form id with "~", for example "P1~T1~F1".
            if (userTaskModel != null && userTaskModel.getSequential() == 1 && !userTaskModel.isClaimTask() && isEditSecurity) {//判断当前环节是否为编辑环节
                awsep =
          			new AWSEditPermission(context.getUserContext(), context.getProcessExecutionContext().getProcessInstance().getId() + "~" + userTaskModel.getId() + "~" + formModel.getId());
              // When no permission object is made, isEditPermission keeps its false value.
              isEditPermission = awsep.hasEditorPermissionst();//判断用户是否有编辑权限
			}          
          BO boData = context.getBoData();
          BO boDefaultValue = new BO();;
          StringBuilder validateJs = new StringBuilder();
          StringBuilder initUIJs = new StringBuilder();
          
          //初始化脚本标签内容--------------------- 开始---------------------
          initUIJs.append("\n<!--初始化UI组件-->\n<script>\n");
          // This goes at the top level of the script block, outside initFormUI, so the browser
          // runs it as soon as the block loads rather than when initFormUI is called.
          if (awsep != null) {
			initUIJs.append(awsep.getInitJavaScript(isEditPermission));//初始化编辑权限
		  }
          
          // initFormUI stays open until after the loop, and each field's init script is appended
          // inside its body.
          initUIJs.append("function initFormUI(){\n");
         
          validateJs.append("\n<!--表单校验-->\n<script>\n");
          validateJs.append("function validateForm() {\n");
          // cellvalue and record become locals of validateForm and are in scope for every field's
          // validation snippet appended below.
          validateJs.append("var cellvalue='',record='';\n");
          
          // This replaces the empty BO made above. Field values are read from this merged result
          // rather than from boData.
          boDefaultValue =
              FormEngineHelper.getInstance().getBOAndIncludeDefaultValue(
                  context.getMasterFormItemModel(), context, boModel, boData);
          context.getExtendParams().put("boDefaultValue", boDefaultValue);//设置默认值
          boolean isShow = true;
          int boItemSecurity = 0;
          int i = 0;
          long now = System.currentTimeMillis();
          long sum=0;
          // Fields are handled in BO model item order, not template order, so scripts and
          // validation run in that order.
          for (BOItemModel tmp : boModel.getBoItems()) {
              // Each item is set into a new BOItemModel, and customBoItemModel then works on that
              // new object, using the original item's id.
              BOItemModel boItemModel = new BOItemModel();
              boItemModel.setModel(tmp);
              // A BO item whose name is not in the template gets no HTML entry and no scripts.
              if(!tplFields.contains(boItemModel.getName())){
                  continue;
              }
              FormEngineHelper.getInstance().customBoItemModel(context, tmp.getId(), boItemModel);
              long startTime =  System.currentTimeMillis();
              // The cast throws ClassCastException if a stored value is not a String.
              String fieldValue = (String) boDefaultValue.get(boItemModel.getName());//模板字段值
              isShow =
                  FormEngineHelper.getInstance().isBOItemDisplayInForm(context.getUserContext(), userTaskModel, context.getMasterFormItemModel(), boItemModel,
                      context);
              StringBuilder html = new StringBuilder();
              // A missing BO record passes an empty string as the record id.
              UIContextImpl uiContext =
                  FormEngineHelper.getInstance().getUIContext(context,
                      context.getMasterFormItemModel(),
                      boItemModel, boData != null ? boData.getId() : "", fieldValue,
                      "");
              long formUiSt = System.currentTimeMillis();
              UIComponent ui = FormUIManager.getInstance(boItemModel, fieldValue, uiContext);
              if (ui != null) {
                boItemSecurity =
                    FormEngineHelper.getInstance().isBOItemSecurity(
                        readonly,
                        context.getUserContext(),
                        userTaskModel,
                        context.getMasterFormItemModel(),
                        boItemModel, context);
                // Only the value 1 makes the scripts read-only.
                boolean uiReadonly = boItemSecurity == 1 ? true : false;//1为只读
                // This override reaches only the init and validation scripts; getUIHtml below is
                // still given the raw boItemSecurity.
                if (isEditSecurity && awsep != null && !isEditPermission) {//如果是编辑环节，并且用户没有编辑权限
					uiReadonly = true;
				}
                
                String init = ui.getInitScript(uiContext, uiReadonly);
                //表单内容
                String uiHtml = FormEngineHelper.getInstance().getUIHtml(ui, uiContext, isShow, boItemSecurity);
                html.append(uiHtml).append("\n");
                //初始化脚本标签内容--------------------- 开始---------------------
                if (!UtilString.isEmpty(init)) {
                  // Each snippet gets its own try/catch, so a failing component logs to the
                  // console and later components still initialise.
                  initUIJs.append("try {\n");
                  // A newline is added only when the snippet lacks one, so every snippet ends on
                  // its own line.
                  initUIJs.append("  ").append(init).append(init.endsWith("\n") ? "" : "\n");
                  initUIJs.append("}catch(e){\n");
                  initUIJs.append("  if(window.console){console.log(e)};\n");
                  initUIJs.append("}\n");
                }
                //初始化脚本标签内容--------------------- 结束---------------------
                
                //验证脚本标签内容--------------------- 开始---------------------
                String validate = ui.getValidateScript(uiContext, uiReadonly);
                if (!UtilString.isEmpty(validate)) {
                  String vName = "validate" + boItemModel.getName();
                  // Each field's validation result goes into its own variable named after the
                  // field, e.g. field AMOUNT gives validateAMOUNT. A result of "break" makes
                  // validateForm return false before later fields are checked.
                  validateJs.append("try {\n");
                  validateJs.append("  var ").append(vName).append(" = ").append(validate).append(validate.endsWith("\n") ? "" : "\n");
                  validateJs.append("  if (").append(vName).append(" == \"break\" ) {\n");
                  validateJs.append("    return false;\n");
                  validateJs.append("  }\n");
                  validateJs.append("}catch(e){\n");
                  validateJs.append("  if(window.console){console.log(e)};\n");
                  validateJs.append("}\n");
                }
                //验证脚本标签内容--------------------- 结束---------------------
              }else{
                  // With no component, the field's entry holds only this fixed text and adds no
                  // init or validation script.
                  html.append("尚未实现的UI组件");
              }
              // Entries are keyed by BO item name; a later put under the same key replaces the
              // earlier one.
              macroLibraries.put(boItemModel.getName(), html);
              long time = System.currentTimeMillis() - startTime;
              sum += time;
          }
          //验证脚本完结
          validateJs.append("  return true;\n");
          validateJs.append("}//end of ValidateJS\n");
          validateJs.append("</script>\n");
          initUIJs.append("}//end of InitUIJS").append("\n");
          initUIJs.append("</script>\n\n");
          evvalioTag.append(validateJs).append(initUIJs);
          //隐藏域内容
          Map<String, Object> hidden =
              FormEngineHelper.getInstance().getFormHiddenTag(context, boDefaultValue,
                  readonly);
          // On this branch isUrlForm still holds its initial false.
          hidden.put("isURLForm", isUrlForm);
          evvalioTag.append(FormEngineHelper.getInstance().getHiddenHtml(hidden));
          evvalioTag.append(FormEngineHelper.getInstance().getFormDataVersion(context));
          // A missing key counts as false; a non-Boolean value would throw ClassCastException.
          boolean isInitTaskOpen =
                  context.getExtendParams().get("isInitTaskOpen") == null ? false : (Boolean) context.getExtendParams().get("isInitTaskOpen");
          long t1 = System.currentTimeMillis();
          String formPosition =
              FormEngineHelper.getInstance().getFormRuntimeParamVal("toolbarPosition");
          //追加即时意见
          if (userTaskModel != null
              && userTaskModel.getCommentPosition() == 0) {//意见显示在表单上
            boolean isParallelReceiveTask = FormEngineHelper.getInstance().isParallelReceiveTask(context.getProcessExecutionContext().getProcessInstance(), context.getProcessExecutionContext().getTaskInstance(), userTaskModel);
            boolean ifShowAdhocComment =
                    SDK.getAppAPI().getPropertyBooleanValue(
                            "_bpm.portal", "IfShowAdhocComment", false);//是否显示即时意见
            // The comment box is added only when all of these hold. For example, open state 11
            // with the portal property IfShowAdhocComment false skips it, while open state 1 never
            // depends on that property.
            if (!isParallelReceiveTask
                    && userTaskModel != null
                    && context.getProcessDefinition().getEngineType() == 0
                    && (context.getOpenState() == 1 ||
                    (context.getOpenState() == 11 && ifShowAdhocComment))) {
              // The claim check uses the runtime task instance, separate from the isClaimTask flag
              // on the task model used earlier.
              boolean isClaimTask =
                  TaskAPIManager.getInstance().isClaimTask(context.getProcessExecutionContext().getTaskInstance());
              if (!isClaimTask) {
                  if(awsep == null || (awsep != null)){
                      TaskCommentTempModel taskCommentTempModel =
                              ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(context.getProcessExecutionContext().getTaskInstance().getId());
                      evvalioTag.append(new UserTaskCommentWeb().getCommentHtml(context.getUserContext(),
                              context.getProcessExecutionContext().getTaskInstance(), taskCommentTempModel, userTaskModel.getId(),
                          (context.getOpenState() == 11 && !ifShowAdhocComment) ? true : false,
                              0,-1, isInitTaskOpen));
                  }
              }
            }
          }
          //是否历史意见显示在表单
          if (userTaskModel != null && userTaskModel.getSequential() != 1) {
            //决策任务
            if (userTaskModel.isTraceOpinion()
                && ProcessDefCache.getInstance().getEngineType(context.getProcessExecutionContext().getProcessInstance().getProcessGroupId())
                    == 0) {
              // When the task is opened in its initial state, the no-data variant of the opinion
              // HTML is used instead of the full history.
              if (isInitTaskOpen) {
                evvalioTag.append(FormAPIManager.getInstance().getNoDataHistoryOpinionHTML(
                        context.getProcessExecutionContext().getUserContext(),
                    context.getProcessExecutionContext().getProcessInstance()));
              } else {
                evvalioTag.append(FormAPIManager.getInstance().getHistoryOpinionHTML(
                		context.getProcessExecutionContext().getUserContext(),
                    context.getProcessExecutionContext().getProcessInstance()));
              }
            }
          } else if (userTaskModel != null && userTaskModel.getSequential() == 1
              && userTaskModel.isShareOpinion()) {
            //执行任务
			if (userTaskModel != null
					&& (userTaskModel.isTraceOpinion() || context.getOpenState() == 6)) {
				if (ProcessDefCache.getInstance().getEngineType(
						context.getProcessExecutionContext().getProcessInstance().getProcessGroupId()) == 0) {
					// Same choice as in the branch above: an initial task open gets the no-data
					// variant.
					if (isInitTaskOpen) {
						evvalioTag.append(FormAPIManager.getInstance()
								.getNoDataHistoryOpinionHTML(context.getProcessExecutionContext().getUserContext(),
										context.getProcessExecutionContext().getProcessInstance()));
					} else {
						evvalioTag.append(FormAPIManager.getInstance()
								.getHistoryOpinionHTML(context.getProcessExecutionContext().getUserContext(),
										context.getProcessExecutionContext().getProcessInstance()));
					}
				}
			}

          }
          // A fresh context is built from the process execution context, form id, open state,
          // page, master form item id and BO id, with false as the last argument. buildGrid
          // receives it with the same page number and the same macro map.
          FormEngineContext cc = FormEngineContextHelper.getInstance().initContext(context.getProcessExecutionContext(), context.getFormModel().getId(), context.getOpenState(),
                  currentPage, context.getMasterFormItemModel().getId(), context.getBoId(), false);

          buildGrid(cc,currentPage, macroLibraries);

      }else{
          // In URL mode no per-field entries are made and readonly stays false, so the map gains
          // only the "Evvalio" entry.
          getURLEvvalioTag(context, evvalioTag);
      }
      System.currentTimeMillis();
      // This runs for both branches, so "Evvalio" is always set.
      String evvalio =
              FormEngineHelper.getInstance().getEvvalioTagHtml(context, evvalioTag.toString(), readonly);
      // This put comes after all field entries, so it replaces any field entry whose BO item is
      // named "Evvalio".
      macroLibraries.put("Evvalio", evvalio);

  }

}
