/*
 * Reports failed pool queries through Tomcat's SlowQueryReport only when DBSql.isSLA() holds, and
 * returns null otherwise.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import com.evvalio.bpms.util.DBSql;

public class SLAExtendReport extends SlowQueryReport {
	@Override
	 protected String reportFailedQuery(String query, Object[] args, String name, long start, Throwable t)
	 {
		if(!DBSql.isSLA()){
			return null;
		}
		return super.reportFailedQuery(query, args, name, start, t);
	 }

}
