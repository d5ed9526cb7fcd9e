/*
 * Builds the id path of a department by walking parent links up to the root; for example, leaf
 * under mid under top gives "/top/mid/leaf".
 */
package com.evvalio.bpms.commons.at.impl.org;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.util.UtilString;

/**
 * 部门的路径Id，格式：/部门a的Id/部门b的Id
 */
public class DepartmentPathIdExpression extends AbstDepartmentExpression {

	public DepartmentPathIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(DepartmentModel model) {
		LinkedList<String> path = new LinkedList<String>();
		Set<String> seen = new HashSet<String>();
		DepartmentModel d = model;
		// The seen set ends the walk if the parent chain loops back to an id already visited.
		while (d != null && seen.add(d.getId())) {
			path.addFirst(d.getId());
			// The walk stops at a root, a blank parent id or a parent missing from the cache.
			// addFirst puts the root first.
			d = d.isRoot() || UtilString.isEmpty(d.getParentDepartmentId()) ? null : DepartmentCache.getModel(d.getParentDepartmentId());
		}
		StringBuilder sb = new StringBuilder();
		for (String p : path) {
			sb.append('/').append(p);
		}
		return sb.toString();
	}
}
