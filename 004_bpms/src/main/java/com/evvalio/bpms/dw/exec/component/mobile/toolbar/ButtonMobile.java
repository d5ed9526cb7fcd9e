/*
 * Mobile toolbar button that inherits all behaviour from Button, with toString returning the
 * parent's rendering.
 */
package com.evvalio.bpms.dw.exec.component.mobile.toolbar;

import com.evvalio.bpms.dw.exec.component.Button;
import com.evvalio.bpms.server.UserContext;

public class ButtonMobile extends Button {

	public ButtonMobile(UserContext me) {
		super(me);
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
