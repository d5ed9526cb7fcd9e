/*
 * Hook that receives a data-window component so that custom code can adjust it.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.exec.component.AbstractComponent;

public interface DataWindowCustomizeComponentEventInterface {
	/**
	 * 调用方法
	 * ${#c.customizeComponent}
	 * @param component
	 */
	public void customizeComponent(AbstractComponent component);

}
