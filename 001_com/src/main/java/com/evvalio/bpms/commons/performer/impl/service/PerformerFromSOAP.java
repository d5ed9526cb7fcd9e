/*
 * Gets the performers of a user task from a SOAP service bound by the serviceId parameter. The
 * resolved serviceParams text is passed as the value of every dynamic parameter the service
 * declares, the service is invoked, and getUserId pulls the first text node out of the reply body.
 * A null params map yields an empty string, while the other failures yield null.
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

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 根据动态参数处理人
 */
public class PerformerFromSOAP extends HumanPerformerAbst implements HumanPerformerInterface {

  public String getSetting(UserContext user, Map<String, Object> params) {
    return null;
  }

  /**
   * 返回人员id,分隔符为一个空格
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public String getHumanPerformer(UserContext user, ProcessInstance processInst,
      TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params)
      throws AWSIllegalArgumentException, AWSObjectNotFindException, AWSException {

    if (params == null) {
      return "";
    }

    String serviceId = (String) params.get("serviceId");
    if (serviceId == null || "".equals(serviceId)) {
      System.out.println("服务id为空");
      return null;
    }

    Adapter.WS ws = Adapter.WS.binding(serviceId);
    if (ws == null) {
      System.out.println("不存在此服务对象");
      return null;
    }

    Hashtable functionparam = new Hashtable();

    String fp = (String) params.get("serviceParams");
    fp = convertAtAndTrim(fp, user, processInst, taskInst, userTaskDefModel);
    // 每个动态参数都传入fp
    Set set = ws.getDynamicParameters();
    Iterator<String> it = set.iterator();
    String paramName;
    while (it.hasNext()) {
      paramName = it.next().toString();
      functionparam.put(paramName, fp);
    }

    SOAPMessage sm = null;
    try {
      // 调用服务
      sm = ws.invoke(functionparam);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    String users = "";
    Element xml;
    try {
      xml = sm.getSOAPBody();
      // 返回结果
      users = getUserId(xml.getFirstChild());

    } catch (SOAPException e) {
      e.printStackTrace();
      return null;
    }
    return users;
  }

  // 递归取得第一个文本节点的值
  public String getUserId(Node node) {
    if (node == null) {
      return null;
    }
    // Node type 3 is the DOM TEXT_NODE constant. Only first children are followed, so for
    // <r><uid>u1 u2</uid></r> the result is "u1 u2", and a chain that ends without text gives
    // null.
    if (node != null && node.getNodeType() == 3) {
      return node.getNodeValue();
    } else {
      return getUserId(node.getFirstChild());
    }
  }
}
