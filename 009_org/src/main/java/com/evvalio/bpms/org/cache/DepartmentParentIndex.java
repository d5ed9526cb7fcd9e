/*
 * Indexes departments by parent department id, so one lookup returns a department's direct
 * children.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.org.model.DepartmentModel;

public class DepartmentParentIndex extends ListValueIndex<String, DepartmentModel> {

	@Override
	public String key(DepartmentModel t) {
		return t.getParentDepartmentId();
	}
}
