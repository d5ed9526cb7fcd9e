/*
 * Deprecated grid callback; the dispatcher discards its return and reads the passed Grid.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.exec.data.grid.Grid;
import com.evvalio.bpms.server.UserContext;

@Deprecated
public interface DataWindowFormatGridEventInterface {
	public Grid formatGrid(UserContext me, Grid grid);
}
