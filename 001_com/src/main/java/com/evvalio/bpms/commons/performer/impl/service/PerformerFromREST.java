/*
 * Gets the performers of a user task from an HTTP service bound by the serviceId parameter. The
 * resolved serviceParams text is appended to the service's query string, the request is sent, and
 * the participants field of the JSON reply is returned. Each failure path, from a missing service
 * to a non-200 status or a malformed reply, returns null.
 */
package com.evvalio.bpms.commons.performer.impl.service;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

/**
 * 根据动态参数处理人
 */
public class PerformerFromREST extends HumanPerformerAbst implements HumanPerformerInterface {

  public String getSetting(UserContext user, Map<String, Object> params) {
    return null;
  }

  /**
   * 返回人员id,分隔符为一个空格
   */
  @Override
  public String getHumanPerformer(UserContext user, ProcessInstance processInst,
      TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params)
      throws AWSIllegalArgumentException, AWSObjectNotFindException, AWSException {

    String userjson = "";
    String serviceId = (String) params.get("serviceId");
    if (serviceId == null || "".equals(serviceId)) {
      System.out.println("服务id为空");
      return null;
    }
    Adapter.HTTP http = Adapter.HTTP.binding(serviceId);
    if (http == null) {
      System.out.println("不存在此服务对象");
      return null;
    }

    String fp = (String) params.get("serviceParams");
    // The inherited convertAtAndTrim resolves the parameter text against the user, process, task
    // and task model before it is sent.
    fp = convertAtAndTrim(fp, user, processInst, taskInst, userTaskDefModel);
    HttpMethod method = http.getMethod();

    // The text is joined to the existing query with "&": an existing "a=1" and text "b=2" become
    // "a=1&b=2", and an empty text adds nothing.
    if (!"".equals(fp) && !fp.startsWith("&")) {
      fp = "&" + fp;
    }
    method.setQueryString(method.getQueryString() + fp);

    try {
      int state = http.executeMethod(method);
      if (HttpStatus.SC_OK != state) {
        System.out.println("url请求失败");
        return null;
      }
      userjson = method.getResponseBodyAsString();
    } catch (HttpException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    if ("".equals(userjson)) { // 返回内容为空
      return null;
    }

    // result->data->participants->uids
    try {
      JSONObject jo = JSONObject.parseObject(userjson);
      String success = jo.getString("result");
      // Only a top-level result of "ok" is accepted; data.participants is returned as the raw
      // string, which is used as the space-separated performer ids.
      if (!"ok".equals(success)) {
        return null;
      }
      String useruids = jo.getJSONObject("data").getString("participants");
      return useruids;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }

}
