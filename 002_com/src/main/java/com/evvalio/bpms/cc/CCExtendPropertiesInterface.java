/*
 * Contract for types that render extra HTML for a given connection model.
 */
package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.model.CCModel;

/**
 * 自定义Category扩展属性接口
 *
 */
public interface CCExtendPropertiesInterface {
	
	public String getHtml(CCModel cc);
}
