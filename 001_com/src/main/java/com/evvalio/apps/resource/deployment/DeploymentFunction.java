/*
 * Adds nothing to NavTpl; the type only marks the function level.
 */
package com.evvalio.apps.resource.deployment;

/**
 * A navigation function (fourth level, a menu entry) an app deploys.
 */
public class DeploymentFunction extends NavTpl {

	public DeploymentFunction() {
	}
}
