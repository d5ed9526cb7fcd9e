/*
 * Holds the system's directories in a list that starts empty and is returned itself, so
 * readSystems adds to it directly in file order.
 */
package com.evvalio.apps.resource.deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigation system (second level) an app deploys, with its directories.
 */
public class DeploymentSystem extends NavTpl {

	private List<DeploymentDirectory> deploymentDirectory = new ArrayList<DeploymentDirectory>();

	public DeploymentSystem() {
	}

	public List<DeploymentDirectory> getDeploymentDirectory() {
		return deploymentDirectory;
	}
}
