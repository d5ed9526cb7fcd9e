/*
 * Index key for the function cache: groups each navigation function under its directory id, which
 * getListOfDirectory looks up.
 */
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;

public class NavFunIndex extends ListValueIndex<String, NavigationFunctionModel> {
	
	@Override
	public String key(NavigationFunctionModel model) {
		return model.getDirectoryId();
	}

}
