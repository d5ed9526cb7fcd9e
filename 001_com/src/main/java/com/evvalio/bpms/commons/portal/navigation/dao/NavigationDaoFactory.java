/*
 * Creates the navigation DAOs: the system and directory DAOs are built directly, while the
 * function DAO comes from the inherited create method.
 */
package com.evvalio.bpms.commons.portal.navigation.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class NavigationDaoFactory extends DaoFactory {

	public static NavigationSystem createNavigationSystem() {
		return new NavigationSystem();
	}

	public static NavigationFunction createNavigationFunction() {
		return (NavigationFunction) create(NavigationFunction.class);
	}

	public static NavigationDirectory createNavigationDirectory() {
		return new NavigationDirectory();
	}

}
