/*
 * Static factory methods that return a new link-group or link data-access object on each call.
 */
package com.evvalio.bpms.cc.urlmanager.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class UrlDaoFactory extends DaoFactory {

	public static UrlRepositoryGroup createUrlRepositoryGroup() {
		return new UrlRepositoryGroup();
	}

	public static UrlRepository createUrlRepository() {
		return new UrlRepository();
	}

}
