/*
 * Contract for rewriting SQL so it returns limit rows beginning at start.
 */
package com.evvalio.bpms.commons.pagination;

public interface Paginition {
	abstract String getLimitString(String sql, int start, int limit);
}
