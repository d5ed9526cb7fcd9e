/*
 * Base for database-specific index adapters. Subclasses issue the DDL in createIndex and
 * dropIndex. create clones the cached model, runs the DDL, assigns an id if it is empty, adds the
 * index to the clone and stores it through the matching BO DAO.
 */
package com.evvalio.bpms.bo.design.dao;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

public abstract class BOIndex {

	protected void setIndexName(BOIndexModel index) {
		// Only unnamed indexes get a name. For a UUID ending in -1a2b3c, an INDEX gets its prefix
		// followed by 1A2B3C.
		if (UtilString.isEmpty(index.getName())) {
			String prefix = null;
			if (index.getType().equals("INDEX")) {
				prefix = "AWS_IN_";
			} else if (index.getType().equals("UNIQUE")) {
				prefix = "AWS_UN_";
			}
			
			// 取UUID最后一段作为索引名后缀
			String uuid = UUIDGener.getUUID();
			int cursor = uuid.lastIndexOf('-');
			uuid = uuid.substring(cursor+1);

			index.setName(prefix + new UtilString(uuid).replace("-", "").toUpperCase());
		}
	}

	public void create(BOIndexModel index) {
		BOModel m = BOCache.getInstance().getModel(index.getBoModelId());
		m = BOUtil.cloneBOModel(m);
		createIndex(m, index);
		// If createIndex throws, no id is assigned and nothing is stored.
		if (index.getId().equals("")) {
			index.setId(XDaoUtil.uuid());
		}
		m.addBoIndex(index);
		XBO dao = BODaoFactory.createBO(m);
		dao.store(m);
	}

	public abstract void createIndex(BOModel m, BOIndexModel index);

	public abstract void dropIndex(BOModel m, BOIndexModel index);
}
