package com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data;

/**
 * 输出数据关联：服务的输出到流程数据
 */
public class OutAssociation extends AbstractDataAssociation {
}
