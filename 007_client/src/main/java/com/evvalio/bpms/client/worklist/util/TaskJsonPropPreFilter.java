/*
 * A fastjson property pre-filter that keeps a fixed set of task properties out of the serialized
 * JSON.
 */
package com.evvalio.bpms.client.worklist.util;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.PropertyPreFilter;

import java.util.Arrays;
import java.util.List;

public class TaskJsonPropPreFilter implements PropertyPreFilter {

	/**
	 * Property names to exclude; matching is exact and case-sensitive.
	 */
	String[] noPropArr = { "claimResourceId", "root", "remindTimes",
			"scopeId", "dispatchId", "taskInfo", "monitor", "async",
			"targetRoleId", "targetDepartmentId", "ext2", "ext3",
			"beginEngineNode", "historyTask", "targetCompanyId",
			"ownerDepartmentId", "processDefId" };

	List<String> noPropList = Arrays.asList(noPropArr);

	@Override
	public boolean apply(JSONSerializer serializer, Object object, String name) {
		// Returning false makes fastjson skip the property; any other name, on any object, is
		// kept.
		if (noPropList.contains(name)) {
			return false;
		}
		return true;
	}

}
