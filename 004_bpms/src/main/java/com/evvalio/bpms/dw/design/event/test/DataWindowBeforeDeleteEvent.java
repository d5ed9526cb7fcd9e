/*
 * Before-delete hook that returns false for every call, without reading the user, ids, bindids or
 * BO name.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.DataWindowBeforeDeleteInterface;
import com.evvalio.bpms.server.UserContext;

public class DataWindowBeforeDeleteEvent implements DataWindowBeforeDeleteInterface {

	@Override
	public boolean excute(UserContext me, String ids, String bindids, String boName) {
		return false;
	}

}
