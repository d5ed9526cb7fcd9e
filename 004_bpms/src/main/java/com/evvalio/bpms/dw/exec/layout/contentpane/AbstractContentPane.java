/*
 * Base state for layout panes; each subclass renders its pane of a DataView as an HTML fragment
 * for the given user.
 */
package com.evvalio.bpms.dw.exec.layout.contentpane;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

public abstract class AbstractContentPane {
	protected DataView view = null;
	protected String title = "";
	protected String region = "";
	protected String style = "";
	protected boolean splitter = false;
	/**
	 * Starts true; among the panes shown, only Center changes or reads it.
	 */
	protected boolean isShowTab = true;

	public AbstractContentPane(DataView view) {
		this.view = view;
	}

	public abstract String toString(UserContext me);
}
