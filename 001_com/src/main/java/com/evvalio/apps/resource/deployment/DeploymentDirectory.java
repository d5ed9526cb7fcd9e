/*
 * Holds the directory's functions in a list that starts empty and is returned itself, so
 * readSystems adds to it directly in file order.
 */
package com.evvalio.apps.resource.deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigation directory (third level) an app deploys, with its functions.
 */
public class DeploymentDirectory extends NavTpl {

	private List<DeploymentFunction> deploymentFunction = new ArrayList<DeploymentFunction>();

	public DeploymentDirectory() {
	}

	public List<DeploymentFunction> getDeploymentFunction() {
		return deploymentFunction;
	}
}
