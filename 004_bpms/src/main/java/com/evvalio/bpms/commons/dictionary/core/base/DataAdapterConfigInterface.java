/*
 * Declares the client-side script and options markup that configure a data adapter.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import java.util.Map;

public abstract interface DataAdapterConfigInterface {

	public abstract String getDataAdapterJS();

	public abstract String getOptionsHtml(Map<String, Object> paramsMap);
}
