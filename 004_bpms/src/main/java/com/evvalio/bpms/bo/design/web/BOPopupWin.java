/*
 * Builds a short HTML summary of a business-object model: its storage type, the physical row count
 * for TABLE models, and the forms bound to the model, listed by title and id. A null model yields
 * an empty string. Form titles and ids are entity-escaped with the local escapeHtml before they
 * are written.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;

import java.util.Map;

public class BOPopupWin
{
  public String getBOInfo(BOModel model)
  {
    StringBuilder sb = new StringBuilder();
    if (model != null) {
      sb.append("Business Info:<br>");
      sb.append("<br>存储模型类型:").append(BOModel.getBOTypeName(model.getEntityType()));
      if (model.getEntityType().equals("TABLE")) {
        sb.append("<br>物理存储记录数:").append(BOUtil.getBORecord(model)).append("行");
      }
      sb.append("<br>已被依赖的对象:");

      Map<String, FormModel> forms = FormCache.getInstance().getListByBoModelId(model.getId());
      if (forms.size() > 0) {
        int i = 0;
        for (FormModel formModel : forms.values()) {
          sb.append("<img src=../apps/_bpm.platform/img/model/object1.gif>").append(escapeHtml(formModel.getTitle())).append("[OID:").append(escapeHtml(formModel.getId())).append("]");
          // The check runs after each form is appended, so the loop stops after the 12th form,
          // when i reaches 11. In that case the truncation marker is added even if there are
          // exactly 12 forms.
          if (i > 10) {
            sb.append("省略...");
            break;
          }
          i++;
        }
      } else {
        sb.append("<div> 没有发现!</div>");
      }
    }
    return sb.toString();
  }

  private static String escapeHtml(Object value) {
    if (value == null) {
      return null;
    }
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
