/*
 * Decides whether a call may go ahead. It stores the model in the dispatcher request context, can
 * check the caller IP for the method, and then passes each annotation of each non-empty argument
 * to PermValidator together with the list that ResourceUtil.getRequire returns for the model.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.ResourceUtil;
import com.evvalio.bpms.cc.api.PermValidator;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.alibaba.fastjson.JSONArray;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

public class InvokeUtil {

  public static void accessControl(CCModel ccModel, Method method, List<Object> params) {
    // This three-argument form always includes the IP check.
    accessControl(ccModel, method, params, true);
  }

  public static void accessControl(CCModel ccModel, Method method, List<Object> params, boolean checkIp) {
    DispatcherRequest.getContext().setParam("cc.ctx#ac", ccModel);
    if (checkIp) {
      CCUtil.checkAccessControlIp(ccModel, method.getName());
    }
    if ((params != null) && (params.size() > 0)) {
      JSONArray require = ResourceUtil.getRequire(ccModel);
      // If there is no list, argument validation is skipped, but the IP check above has already
      // run.
      if (require == null) {
        return;
      }
      Object value = null;
      Annotation[][] paramAnnotations = method.getParameterAnnotations();
      if (paramAnnotations != null) {
        for (int i = 0; i < paramAnnotations.length; i++) {
          // Arguments are matched to parameter annotations by position, so params needs at least
          // as many entries as the method has parameters. Example: for m(@A String x, int y) with
          // params ["", 5], x is skipped as empty and y is checked against its annotations.
          value = params.get(i);
          if ((value == null) || ("".equals(value))) {
            continue;
          }
          Annotation[] annotations = paramAnnotations[i];
          if (annotations != null) {
            for (Annotation annotation : annotations) {
              PermValidator.validate(require, value, annotation.annotationType());
            }
          }
        }
      }
    }
  }
}
