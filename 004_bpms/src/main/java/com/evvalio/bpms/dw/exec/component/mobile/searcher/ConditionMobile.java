/*
 * Mobile searcher condition whose constructor and toString delegate unchanged to Condition, so it
 * renders exactly as the parent does.
 */
package com.evvalio.bpms.dw.exec.component.mobile.searcher;

import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.server.UserContext;

public class ConditionMobile extends Condition {

	public ConditionMobile(UserContext me) {
		super(me);
	}
	@Override
	public String toString() {
		return super.toString();
	}
}
