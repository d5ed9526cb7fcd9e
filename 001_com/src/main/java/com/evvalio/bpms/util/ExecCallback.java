/*
 * Work run by ClassReflect.execInAppContext, which returns its result unchanged.
 */
package com.evvalio.bpms.util;

public interface ExecCallback {

	Object act();
}
