/*
 * Mobile fuzzy-search condition that keeps LikeCondition's construction and rendering as they are;
 * toString simply returns the parent's output.
 */
package com.evvalio.bpms.dw.exec.component.mobile.searcher;

import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;

/**
 * 模糊搜索组件
 */
public class LikeConditionMobile extends LikeCondition {

	public LikeConditionMobile(UserContext me) {
		super(me);
	}
	
	@Override
	public String toString() {			
		return super.toString();
	}	
}
