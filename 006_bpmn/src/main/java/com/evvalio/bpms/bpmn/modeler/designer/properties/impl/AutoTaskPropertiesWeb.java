/*
 * Renders the error-handling section shared by automatic-task property panels as HTML.
 * getAutoTaskPropertiesPage builds the error-strategy markup from the task's strategy settings and
 * the process's task list. It then merges that markup with the session flag and process definition
 * id into a page template. Strategy codes 1 to 5 decide which radio is checked, which illustration
 * and caption appear, and whether the rollback-target list is visible (only for code 5). The class
 * is abstract, so it is used through subclasses.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.AutoTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AutoTaskPropertiesWeb extends BasePropertiesWeb {
	/**
	 * Has the same value as the template key under which getAutoTaskPropertiesPage stores the
	 * strategy markup.
	 */
	private static final String AUTOTASK_TAG = "errorStrategy";
	
	public AutoTaskPropertiesWeb(UserContext me) {
		super(me);
	}

	public String getAutoTaskHtmlTAG(){
		return AUTOTASK_TAG;
	}
	
	/**
	 * pd must be non-null, because building the rollback list reads its task list; autoTaskModel
	 * is handed straight to getErrorStrategy.
	 */
	public String getAutoTaskPropertiesPage(String processDefId, ProcessDefinition pd, AutoTaskModel autoTaskModel) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("errorStrategy", getErrorStrategy(pd, autoTaskModel));
		return HtmlPageTemplate.merge("_bpm.platform","console.m.process.design.autotask.properties.htm", macroLibraries);
	}

	/**
	 * The output is a table with four rows: five strategy radios plus the rollback select, a
	 * hidden retry row, a spacer row, and an illustration row. The first two rows read
	 * autoTaskModel's error strategy before any null check, so the model must be non-null here.
	 */
	private String getErrorStrategy(ProcessDefinition processDefModel, AutoTaskModel autoTaskModel) {
		StringBuilder s = new StringBuilder();
		s.append("<tr><td width='100%'><table width='100%' id='errorStrategyTB'>");
		// Radios appear in this order: wait for manual intervention (4), ignore (3), single-step
		// rollback (1), rollback to last manual task (2), rollback by path (5). Each submits its
		// strategy code under the name strategyType.
		s.append("<tr><td align='left' style='height: 30px;'>"
				+ "<input id='strategyType1' type='radio' name='strategyType' class='awsui-radio' value='4'" + getChecked(autoTaskModel, 4) + "><label class='serviceLable' for='strategyType1'>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "等待人工干预"))+"</label>");
		s.append("<input id='strategyType2' class='awsui-radio' type='radio' name='strategyType'  value='3'" + getChecked(autoTaskModel, 3) + "><label class='serviceLable' for='strategyType2'>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "忽略"))+"</label>");
		s.append("<input id='strategyType3' class='awsui-radio' type='radio' name='strategyType'  value='1'" + getChecked(autoTaskModel, 1) + "><label class='serviceLable' for='strategyType3'>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "单步回退"))+"</label>");
		s.append("<input id='strategyType4' class='awsui-radio' type='radio' name='strategyType'  value='2'" + getChecked(autoTaskModel, 2) + "><label class='serviceLable' for='strategyType4'>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "回退到上个人工任务"))+"</label>");
		s.append("<input id='strategyType5' class='awsui-radio' type='radio' name='strategyType'  value='5'" + getChecked(autoTaskModel, 5) + "><label class='serviceLable' style='padding-right:10px' for='strategyType5'>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "按路径回退"))+"</label>"
				+ this.selectRollbackActivity(processDefModel, autoTaskModel)+"</td></tr>");

		// 重试
		s.append("<tr style='display:none'><td align='right' style='padding-right:6px'><label for='retrytimes'>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "重试"))+"</label></td><td><table><tr><td>"
		          + this.getRetrytimes(10, autoTaskModel )
				+"</td><td id='retryPeriodDiv' style='float:right;'><label for='retryPeriod'>&nbsp;"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "间隔"))+"&nbsp;</label><input style='width:35px;vertical-align: middle;' class='awsui-textbox' id='retryPeriod' name='retryPeriod' type='text' value='"+autoTaskModel.getErrorStrategyModel().getRetryPeriod()+"'> "+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "毫秒"))+"</td></tr></table></td></tr>");
		s.append("</table></td></tr><tr style='height: 30px;'></tr>");

		// Both stay empty for a null model or a code outside 1 to 5, leaving the image without
		// caption or tip text.
		String imgContent = "";
		String imgtip = "";
		if (autoTaskModel != null) {
			int strategy = autoTaskModel.getErrorStrategyModel().getStrategyType();
			switch (strategy) {
			case 1:
				imgContent = "<span class='stragetxt' style='left: -232px;top: 68px;'>"+I18nRes.findValue("_bpm.platform","按历史路径回退至上一节点")+"</span>";
				imgtip ="单步回退";
				break;
			case 2:
				imgContent = "<span class='stragetxt strage_error_txt2' style='left: 424px;top: -28px;display: inherit;'>"+I18nRes.findValue("_bpm.platform","按历史路径回退至上一人工节点")+"</span>";
				imgtip ="回退到上个人工任务";
				break;
			case 3:
				imgContent = "<span class='stragetxt strage_error_txt3'>"+I18nRes.findValue("_bpm.platform","继续")+"</span>";
				imgtip ="忽略";
				break;
			case 4:
				String sty = "";
				// The caption is moved with inline offsets for every language except "en", which
				// keeps the stylesheet position; getLanguage must not return null.
				if(!getContext().getLanguage().equals("en"))
					sty = "left:-183px;top:-47px";
				imgContent = "<span class='stragetxt strage_error_txt4' style='"+sty+"'>"+I18nRes.findValue("_bpm.platform","运维人员处理")+"</span>";
				imgtip ="等待人工干预";
				break;
			case 5:
				imgContent = "<span class='stragetxt strage_error_txt5' style='display:inherit; left: 505px; top: -28px;'>"+I18nRes.findValue("_bpm.platform","回退至指定节点")+"</span>";
				imgtip ="按路径回退";
				break;
			}
		}
		// The image file name ends with the strategy code, so code 2 loads
		// process.serviceTask.error2.png. A null model falls back to 4, the same default that
		// isStrategyChecked uses.
		s.append("<tr><td style='text-align: center;padding-top:30px;'><div id='error_bg'><img id='StrategyIMG' src='../apps/_bpm.platform/img/model/process.serviceTask.error"
				+ ((autoTaskModel == null) ? 4 : autoTaskModel.getErrorStrategyModel().getStrategyType()) + ".png'>"
				+ imgContent + "<p id='errImgtip'>" + imgtip + "</p></div></td></tr>");
		return s.toString();
	}

	private String selectRollbackActivity(ProcessDefinition processDefModel, AutoTaskModel autoTaskModel) {
		StringBuilder s = new StringBuilder();
		// The select is always emitted but carries display:none unless the stored strategy is 5,
		// rollback by path.
		boolean isShow = autoTaskModel.getErrorStrategyModel().getStrategyType() == 5;
		s.append("<select  id='rollbackId' name='rollbackId' " + (!isShow ? "style='display:none'": "") + ">");
		s.append("<option value=''>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "选择目标节点"))+"</option>");
		List<ActivityModel> tasks = processDefModel.getTaskList();
		// When the task list is null, only the opening select tag and the placeholder option are
		// returned.
		if(tasks != null){
			for (ActivityModel activityModel : tasks) {
				// Compensation activities and the task itself are left out, so the task can never
				// be offered as its own rollback target.
				if (!activityModel.getIsForCompensation()&& !activityModel.getId().equals(autoTaskModel.getId())) {
					// An option is marked only when its id equals the stored rollbackId; for
					// example, stored "t3" selects the option whose value is 't3', and an activity
					// with a null id is never selected.
					boolean selected = (activityModel.getId() != null) && activityModel.getId().equals(autoTaskModel.getErrorStrategyModel().getRollbackId());
					// The activity name is used as an I18nRes lookup key, so a translated label
					// shows when one exists.
					s.append("<option  value='" + activityModel.getId() + "'" + (selected ? " SELECTED" : "") + ">"+I18nRes.findValue("_bpm.platform", activityModel.getName())+"</option>");
				}
			}
			s.append("</select>");
		}
		return s.toString();
	}
		
	/**
	 * A null model counts as strategy 4, which makes "wait for manual intervention" the default
	 * checked radio.
	 */
	private boolean isStrategyChecked(AutoTaskModel autoTaskModel, int current) {
		if (autoTaskModel == null) {
			return 4 == current;
		} else {
			return autoTaskModel.getErrorStrategyModel().getStrategyType() == current;
		}
	}
	
	/**
	 * Produces a "no retry" option with value 0, then options 1 through num. With num 10 and a
	 * stored count of 3, option '3' is marked selected. A stored 0 or anything above num marks
	 * none, so the browser shows the first option.
	 */
	private String getRetrytimes(int num,AutoTaskModel autoTaskModel) {
		StringBuilder times = new StringBuilder();
		times.append("<select  name='retrytimes'  id='retrytimes'>");
		times.append("<option value=0>"+I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "不重试"))+"</option>");
		for (int i = 0; i < num; i++) {
			times.append("<option value='" + (i + 1) + "' "+((autoTaskModel.getErrorStrategyModel().getRetrytimes() == i + 1)?"selected":"")+">" + (i + 1) + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "次"))+"</option>");
		}
		times.append("</option>");
		times.append("</select>");
		return times.toString();
	}
	
	/**
	 * Returns the attribute with a leading space so it can be appended straight after the value
	 * attribute, as in value='4' checked.
	 */
	private String getChecked(AutoTaskModel serviceTaskModel, int current) {
		if (isStrategyChecked(serviceTaskModel, current)) {
			return " checked";
		} else {
			return "";
		}
	}
}
