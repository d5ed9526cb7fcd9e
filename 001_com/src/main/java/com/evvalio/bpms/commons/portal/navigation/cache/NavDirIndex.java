/*
 * Index key for the directory cache: groups each navigation directory under its system id, which
 * getListOfSystem looks up.
 */
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;

public class NavDirIndex extends ListValueIndex<String, NavigationDirectoryModel> {
	
	@Override
	public String key(NavigationDirectoryModel model) {
		return model.getSystemId();
	}

}
