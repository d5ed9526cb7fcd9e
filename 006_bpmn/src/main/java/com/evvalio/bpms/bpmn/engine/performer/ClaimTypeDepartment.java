package com.evvalio.bpms.bpmn.engine.performer;

/**
 * 标记接口：参与者规则给出的是一个可签收的部门，任务进入任务池由其成员签收
 */
public interface ClaimTypeDepartment {
}
