package com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data;

/**
 * 输入数据关联：流程数据到服务的输入
 */
public class InAssociation extends AbstractDataAssociation {
}
