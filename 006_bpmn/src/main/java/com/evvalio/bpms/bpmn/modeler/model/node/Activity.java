/*
 * Adds to Node the gateway types used where flows join and where they split; both default to the
 * name of the Parallel constant.
 */
package com.evvalio.bpms.bpmn.modeler.model.node;

import com.evvalio.bpms.bpmn.modeler.model.node.task.GatewayType;

public class Activity extends Node {
	
	//默认聚合
	private String incomingGatewayType = GatewayType.Parallel.name();
	
	//默认分支
	private String branchGatewayType = GatewayType.Parallel.name();

    public String getIncomingGatewayType() {
        return incomingGatewayType;
    }

    /**
     * Stores the string as given; nothing checks that it names a GatewayType constant.
     */
    public void setIncomingGatewayType(String incomingGatewayType) {
        this.incomingGatewayType = incomingGatewayType;
    }

    public String getBranchGatewayType() {
        return branchGatewayType;
    }

    public void setBranchGatewayType(String branchGatewayType) {
        this.branchGatewayType = branchGatewayType;
    }
}
