/*
 * Wraps one ProcessDefinition, created when the object is built, so getProcessDef returns null
 * only after setProcessDef has been given null.
 */
package com.evvalio.bpms.bpmn.modeler.model.extension.aws;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;

/**
 * AWS BPMN XML 流程数据扩展
 */
public class ProcessExtensionModel {

    /**
     * 流程数据
     */
    private ProcessDefinition processDef = new ProcessDefinition();

    public ProcessDefinition getProcessDef() {
        return processDef;
    }

    public void setProcessDef(ProcessDefinition processDef) {
        this.processDef = processDef;
    }
}
