package com.evvalio.bpms.bpmn.modeler.model.node;

/**
 * 子流程节点
 * 
 *
 */
public class CallActivity extends Activity {

}
