/*
 * Relation constraints are not supported on DB2: both operations throw
 * UnsupportedOperationException and create or drop nothing.
 */
package com.evvalio.bpms.bo.design.dao.db2;

import com.evvalio.bpms.bo.design.dao.BORelation;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;

public class BORelationAdapter extends BORelation{

	@Override
	public boolean createConstraint(BOModel boModel, BORelationModel model) {
		throw new UnsupportedOperationException("不支持db2");
	}

	@Override
	public boolean dropConstraint(BOModel boModel, BORelationModel model) {
		throw new UnsupportedOperationException("不支持db2");
	}

}
