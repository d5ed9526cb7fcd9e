/*
 * Hook that runs before a data view loads, given the user context and the data view.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

public interface DataWindowBeforeLoadEventInterface {
	public boolean excute(UserContext userContext,DataView dataview);
}
