package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.MonitoringModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserTaskPropertiesWeb extends BasePropertiesWeb {
  /*
   * Renders each monitoring rule as a table row followed by hidden inputs
   * holding the rule's settings for the client-side editor.
   */
  private StringBuilder getCostHtml(List<MonitoringModel> monitoringModelList, ProcessDefinition processDefModel) {
    StringBuilder listHtml = new StringBuilder();
    for (int i = 0; i < monitoringModelList.size(); i++) {
      int index = i + 1;
      MonitoringModel model = monitoringModelList.get(i);
      listHtml.append("<tr>");
      listHtml.append("<td style='width:300px'>");
      // calcType 0 to 3 each have a label. Any other value leaves the cell empty.
      if (model.getCalcType() == 0) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "从接收到任务后开始计算"));
      } else if (model.getCalcType() == 1) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "从阅读任务后开始计算"));
      } else if (model.getCalcType() == 2)
        listHtml.append(escapeHtml(model.getAdvanceDuration()));
      else if (model.getCalcType() == 3) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "固定的周期频率"));
      }
      listHtml.append("</td>");

      listHtml.append(
          "<td><div style=\"font-size:12px;color:#aaaaaa;line-height:20px\">如果&nbsp;");
      // Fixed-period rules (calcType 3) show their schedule in place of a duration.
      if (model.getCalcType() == 3) {
        listHtml.append(escapeHtml(getCostTextViewName(model.getTiggerCron())));
      } else if (model.getDuration().equals("-100")) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "超过合理时限"));
      } else if (model.getDuration().equals("-101")) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "超过宽延时限"));
      } else {
        listHtml.append(I18nRes.findValue("_bpm.platform", "超过") + "<font color=red>").append(escapeHtml(model
            .getDuration())).append("</font>" + I18nRes.findValue("_bpm.platform", "小时"));
      }
      if (UtilString.isNotEmpty(model.getAdvanceRule())) {
        listHtml.append("&nbsp;且&nbsp;").append(escapeHtml(model.getAdvanceRule()));
      }
      listHtml.append("</div>");
      listHtml.append(
          "<div style=\"font-size:12px;color:#aaaaaa;line-height:20px\">那么&nbsp;");
      if (model.getActionType() == -6) {
        String templateConfig = model.getMailTemplate();
        // A value containing both brackets is read as a JSON array of notify settings. Any other
        // value is treated as a mail template id.
        if ((templateConfig.contains("[")) && (templateConfig.contains("]"))) {
          JSONArray templateConfigArr = JSONArray.parseArray(templateConfig);
          String notifyType = "";
          // notifyType values that are not listed add nothing. If none match, the label shows
          // empty brackets.
          for (int j = 0; j < templateConfigArr.size(); j++) {
            JSONObject template = templateConfigArr.getJSONObject(j);
            if ("mail".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "邮件 ";
            } else if ("message".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "短信 ";
            } else if ("dingTalk".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "阿里钉钉 ";
            } else if ("enterpriseWechat".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "微信 ";
            } else if ("feishu".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "飞书 ";
            }
          }
          // Drops the trailing space left by the last name, so "邮件 短信 " becomes "邮件 短信".
          if (notifyType.length() > 0)
            notifyType = notifyType.substring(0, notifyType.length() - 1);
          listHtml.append(I18nRes.findValue("_bpm.platform", "给办理者发送超时提醒") + "，" + I18nRes
              .findValue("_bpm.platform", "提醒方式为") + "[" + notifyType + "]");
        } else {
          String templateUrl = "aslp://com.evvalio.apps.addons.mail/getTemplate";
          Map<String, Object> params = new HashMap<String, Object>();
          params.put("id", model.getMailTemplate());
          ResponseObject responseObject = SDK.getAppAPI().callASLP(
              SDK.getAppAPI().getAppContext("_bpm.platform"), templateUrl, params);
          JSONObject mailTemplateJO = new JSONObject();
          // On a non-OK response the object stays empty instead of being parsed.
          if (responseObject.isOk()) {
            mailTemplateJO = JSON.parseObject(responseObject.toDataString());
          }
          String templeteLink = "邮件";
          listHtml.append(I18nRes.findValue("_bpm.platform", "给办理者发送超时提醒") + "，" + I18nRes
              .findValue("_bpm.platform", "提醒方式为") + "[" + templeteLink + "]");
        }
      } else if (model.getActionType() == -1) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "自动向下执行"));
      } else if (model.getActionType() == -4) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "自动退回到上个节点"));
      } else if (model.getActionType() == -99) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "无动作只记录日志"));
      } else if (model.getActionType() == -100) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "触发一个自定义事件") + "："
            + escapeHtml(model.getAdvanceEventClazz()));
      } else if (model.getActionType() == -10) {
        // If the target node is not in this process, showName stays empty and only the action
        // label is shown.
        ActivityModel am = (ActivityModel) processDefModel.getTasks().get(model.getTaskNodeId());
        String showName = (am != null) ? "<span title='节点：" + escapeHtml(am.getNameI18N()) + "<br>节点ID：" +
            escapeHtml(model.getTaskNodeId()) + "<br>参与人：" + escapeHtml(model.getTaskTarget()) + "'>" + escapeHtml(am.getNameI18N()) +
            "</span>" : "";
        listHtml.append(I18nRes.findValue("_bpm.platform", "跳转指点节点") + "：" + showName);
      } else if (model.getActionType() == -15) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "结束流程"));
      } else if (model.getActionType() == -20) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "执行一个SQL语句") + "：<span title=\"" + escapeHtml(model
            .getExcuteSql()) + "\">" + escapeHtml(model.getExcuteSql()) + "</span>");
      }
      // A score of zero or less adds nothing to the text.
      if (model.getScore() > 0) {
        listHtml.append("&nbsp;扣绩效分" + model.getScore());
      }
      listHtml.append("</div></td>");
      // edit(i) passes the zero-based row position, while the hidden inputs below use index = i +
      // 1, so row i reads its settings from the tempX_(i+1) fields.
      listHtml.append(
          "<td  style='width:50px' align='center'><span class=\"awsui-iconfont datas_list_btn_edit\" style=\"cursor:pointer;margin-right:10px\"  onclick=\"monitoringRender.edit(" +
              i + ");return false;\">&#58934;</span><span class=\"awsui-iconfont datas_list_btn_del\" style=\"cursor:pointer;color:red\"  onclick=\"monitoringRender.remove(this,'" + escapeHtml(escapeJs(model
              .getId())) + "');return false;\">&#58918;</span></td>");
      listHtml.append("</tr>");
      listHtml.append("<input type='hidden' id='tempId_" + index + "' value='" + escapeHtml(model.getId()) + "'>"); 
      listHtml.append("<input type='hidden' id='tempCalcType_" + index + "' value='" + model.getCalcType() + "'>"); 
      listHtml.append("<input type='hidden' id='tempActionType_" + index + "' value='" + model.getActionType() + "'>"); 
      listHtml.append("<input type='hidden' id='tempAdvanceDuration_" + index + "' value='" + escapeHtml(model.getAdvanceDuration()) + "'>"); 
      listHtml.append("<input type='hidden' id='tempAdvanceEventClazz_" + index + "' value='" + escapeHtml(model.getAdvanceEventClazz()) + "'>"); 
      listHtml.append("<input type='hidden' id='tempAdvanceRule_" + index + "' value='" + escapeHtml(model.getAdvanceRule()) + "'>");
      listHtml.append("<input type='hidden' id='tempDuration_" + index + "' value='" + escapeHtml(model.getDuration()) + "'>");
      listHtml.append("<input type='hidden' id='tempMailTemplate_" + index + "' value='" + escapeHtml(model.getMailTemplate()) + "'>");
      listHtml.append("<input type='hidden' id='tempMailTo_" + index + "' value='" + escapeHtml(model.getMailTo()) + "'>");
      listHtml.append("<input type='hidden' id='tempScore_" + index + "' value='" + model.getScore() + "'>");
      listHtml.append("<input type='hidden' id='tempTaskNodeId_" + index + "' value='" + escapeHtml(model.getTaskNodeId()) + "'>");
      listHtml.append("<input type='hidden' id='tempTaskTarget_" + index + "' value='" + escapeHtml(model.getTaskTarget()) + "'>");
      // This value is double-quoted, unlike the others, but escapeHtml encodes both quote kinds.
      listHtml.append("<input type='hidden' id='tempExcuteSql_" + index + "' value=\"" + escapeHtml(model.getExcuteSql()) + "\">");
      listHtml.append("<input type='hidden' id='tempgetTiggerCron_" + index + "' value='" + escapeHtml(model.getTiggerCron()) + "'>");
    }
    return listHtml;
  }

  /*
   * Turns a colon-separated schedule (rule type first, hour and minute last)
   * into a readable label.
   */
  public String getCostTextViewName(String costText) {
    if ((costText == null) || (costText.trim().length() == 0)) {
      return "";
    }
    // The first part is the rule type and the last two are hour and minute. For example, "0:08:30"
    // is daily (08:30), "1:1,3:09:00" is weekly with days (1，3), and "3:2:15:10:00" is quarterly,
    // month 2, day 15. A non-numeric type or too few parts throws. An unknown type gives an empty
    // string.
    String[] cost = costText.split(":");
    int rule = Integer.parseInt(cost[0]);
    StringBuilder viewName = new StringBuilder();
    switch (rule) {
    case 0:
      String h = cost[1];
      String m = cost[2];
      viewName.append(I18nRes.findValue("_bpm.platform", "每日") + "，(" + h + ":" + m + ")");
      break;
    case 1:
      // h and m are declared in case 0 but their scope is the whole switch block, so the later
      // cases only assign them.
      h = cost[2];
      m = cost[3];
      viewName.append(I18nRes.findValue("_bpm.platform", "每周") + "，" + I18nRes.findValue("_bpm.platform", "星期") + "(" + 
          cost[1].replaceAll(",", "，") + ")，(" + h + ":" + m + ")");
      break;
    case 2:
      h = cost[2];
      m = cost[3];
      viewName.append(I18nRes.findValue("_bpm.platform", "每月") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + 
          cost[1].replaceAll(",", "，") + ")" + I18nRes.findValue("_bpm.platform", "天") + "，(" + h + ":" + m + ")");
      break;
    case 3:
      h = cost[3];
      m = cost[4];
      viewName.append(I18nRes.findValue("_bpm.platform", "每季度") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[1] + ")" + 
          I18nRes.findValue("_bpm.platform", "月") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[2] + ")" + 
          I18nRes.findValue("_bpm.platform", "天") + "，(" + h + ":" + m + ")");
      break;
    case 4:
      h = cost[3];
      m = cost[4];
      viewName.append(I18nRes.findValue("_bpm.platform", "每年") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[1] + ")" + 
          I18nRes.findValue("_bpm.platform", "月") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[2] + ")" + 
          I18nRes.findValue("_bpm.platform", "天") + "，(" + h + ":" + m + ")");
    }

    return viewName.toString();
  }

  /*
   * Builds a tree of business object columns for the forms listed in source,
   * optionally filtered by the "filterVal" of extend.
   */
  public static String getColumnInfoBySource(UserContext uc, String source, String extend) {
    ResponseObject result = ResponseObject.newOkResponse();
    try {
      String filterVal = null;
      boolean isFilter = false;
      // extend is optional JSON, and only its "filterVal" key is read.
      if (UtilString.isNotEmpty(extend)) {
        JSONObject extendobj = JSONObject.parseObject(extend);
        filterVal = extendobj.getString("filterVal");
        // A blank filterVal turns filtering off, which means the filterVal.toUpperCase() call
        // below is never reached with null.
        isFilter = !UtilString.isEmpty(filterVal);
      }

      if (UtilString.isNotEmpty(source)) {
        JSONArray formInfo = JSONArray.parseArray(source);
        JSONArray selectData = new JSONArray();
        // LinkedHashMap keeps business objects in first-seen order. Forms that share a business
        // object add to one node, whose text uses the first form's name.
        Map<String, JSONObject> boInfoMap = new LinkedHashMap<String, JSONObject>();
        int size = formInfo.size();
        for (int i = 0; i < size; i++) {
          JSONObject formObj = formInfo.getJSONObject(i);
          String formId = formObj.getString("formId");
          FormModel formModel = (FormModel) FormCache.getInstance().get(formId);
          List<FormItemModel> formItems = formModel.getFormItems();
          // The main business object comes from the first form item, so every form listed must
          // have at least one item.
          String mainBoId = formItems.get(0).getBoModelId();
          String formName = formModel.getTitleI18N();
          if (!UtilString.isEmpty(mainBoId)) {
            BOModel boModel = (BOModel) (Object) BOCache.getInstance().getModel(mainBoId);
            int boItemCount = boModel.getBoItems().size();
            for (int j = 0; j < boItemCount; j++) {
              BOItemModel boItem = (BOItemModel) boModel.getBoItems().get(j);
              String fieldName = boItem.getName();

              String boDefId = boModel.getId();
              JSONObject boInfo = null;
              if (boInfoMap.get(boDefId) != null) {
                boInfo = boInfoMap.get(boDefId);
              } else {
                boInfo = new JSONObject();
                String boLabel = boModel.getTitleI18N();
                String boName = boModel.getName();
                boInfo.put("text", formName + "-" + boLabel + "(" + boName + ")");
                boInfo.put("boDefId", boDefId);
                boInfo.put("boName", boName);
                boInfoMap.put(boDefId, boInfo);
              }
              JSONArray columns = null;
              if (boInfo.containsKey("children")) {
                columns = boInfo.getJSONArray("children");
              } else {
                columns = new JSONArray();
                boInfo.put("children", columns);
              }
              JSONObject column = new JSONObject();
              if (boItem != null) {
                column.put("text", boItem.getTitleI18N() + "(" + fieldName + ")");
                column.put("id", boInfo.getString("boName") + "." + fieldName);
                // The field name is matched against the upper-cased filter, and the title against
                // the filter as typed. Both matches are case-sensitive substring matches.
                if ((!isFilter) || 
                    (fieldName.indexOf(filterVal.toUpperCase()) > -1) || 
                    (boItem.getTitle().indexOf(filterVal) > -1)) {
                  columns.add(column);
                }
              }
            }
          }
        }
        // Business objects whose columns were all filtered out are left out of the result.
        for (Map.Entry<String, JSONObject> entry : boInfoMap.entrySet()) {
          if (entry.getValue().getJSONArray("children").size() > 0) {
            selectData.add(entry.getValue());
          }
        }
        result.put("selDatas", selectData);
      }
    } catch (Exception e) {
      // Any failure is only printed, and the response still reports OK, without selDatas.
      e.printStackTrace();
    }
    return result.toString();
  }

  /**
   * Encodes both quote kinds, so the result can sit inside a single- or double-quoted attribute as
   * well as in text. A null value becomes the text "null" through String.valueOf.
   */
  private static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&#34;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJs(Object value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
        .replace("\r", "\\r").replace("\n", "\\n");
  }
}
