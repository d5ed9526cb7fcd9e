/*
 * Builds the database-specific DAO implementations for BO models, fields, indexes and relations.
 * Each kind has three entries. The no-argument entry uses the server's configured database
 * provider, and the BOModel entry takes its supply from BOUtil.getSupply. Both pass the supply to
 * a private entry, which builds the class name, hands it to DaoFactory.create and casts the result
 * to the abstract type.
 */
package com.evvalio.bpms.bo.design.dao;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;

/**
 * Resolves database-specific adapters by class name. DAO_CLASSPATH, the supply and the adapter
 * name are joined with dots. With supply "db2", createBOItem loads
 * com.evvalio.bpms.bo.design.dao.db2.BOItemAdapter.
 */
public class BODaoFactory extends DaoFactory {

	/**
	 * Each supply must match a subpackage under this root that holds BOAdapter, BOItemAdapter,
	 * BOIndexAdapter and BORelationAdapter, because the classes are loaded by name.
	 */
	public static final String DAO_CLASSPATH = "com.evvalio.bpms.bo.design.dao";

	@SuppressWarnings("rawtypes")
	public static XBO createBO() {
		return createBO(AWSServerConf.getDatabaseProvider());
	}

	@SuppressWarnings("rawtypes")
	public static XBO createBO(BOModel model) {
		// The adapter follows the supply derived from this model rather than the server-wide
		// provider.
		String supply = BOUtil.getSupply(model);
		return createBO(supply);
	}

	@SuppressWarnings("rawtypes")
	private static XBO createBO(String supply) {
		StringBuilder daoId = new StringBuilder(DAO_CLASSPATH);
		daoId.append(".").append(supply).append(".").append("BOAdapter");
		// If the loaded class is not an XBO, this cast throws ClassCastException; the other three
		// private builders behave the same way.
		return (XBO) DaoFactory.create(daoId.toString());
	}


	public static BOItem createBOItem() {
		return createBOItem(AWSServerConf.getDatabaseProvider());
	}

	public static BOItem createBOItem(BOModel model) {
		String supply = BOUtil.getSupply(model);
		return createBOItem(supply);
	}

	private static BOItem createBOItem(String supply) {
		StringBuilder daoId = new StringBuilder(DAO_CLASSPATH);
		daoId.append(".").append(supply).append(".").append("BOItemAdapter");
		return (BOItem) DaoFactory.create(daoId.toString());
	}

	public static BOIndex createBOIndex() {
		return createBOIndex(AWSServerConf.getDatabaseProvider());
	}

	public static BOIndex createBOIndex(BOModel model) {
		String supply = BOUtil.getSupply(model);
		return createBOIndex(supply);
	}

	private static BOIndex createBOIndex(String supply) {
		StringBuilder daoId = new StringBuilder(DAO_CLASSPATH);
		daoId.append(".").append(supply).append(".").append("BOIndexAdapter");
		return (BOIndex) DaoFactory.create(daoId.toString());
	}

	public static BORelation createBORelation() {
		return createBORelation(AWSServerConf.getDatabaseProvider());
	}

	public static BORelation createBORelation(BOModel model) {
		String supply = BOUtil.getSupply(model);
		return createBORelation(supply);
	}

	private static BORelation createBORelation(String supply) {
		StringBuilder daoId = new StringBuilder(DAO_CLASSPATH);
		daoId.append(".").append(supply).append(".").append("BORelationAdapter");
		return (BORelation) DaoFactory.create(daoId.toString());
	}
}
