/*
 * Scheduled job that closes companies and departments whose begin-to-end date window does not
 * contain the current time. It checks every company from CompanyCache, then every department from
 * DepartmentCache. It asks the ORG API to close each entry that is still open and either has not
 * reached its begin date or is past its end date. A null date sets no limit on that side.
 */
package com.evvalio.bpms.org.job;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 定期查询失效部门和公司，并进行关闭操作
 *
 */
public class ORGExpiredJob implements IJob {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		List<CompanyModel> companies = CompanyCache.getList();
		for (CompanyModel c : companies) {
			// A begin date that is still in the future also counts as out of range, so entries
			// that have not started yet are closed too.
			if (c.getBeginDate() != null) {
				if (System.currentTimeMillis() < c.getBeginDate().getTime()) {
					if (!c.isClosed()) {
						SDK.getORGAPI().closeCompany(c.getId());
					}
				}
			}
			if (c.getEndDate() != null) {
				if (System.currentTimeMillis() > c.getEndDate().getTime()) {
					if (!c.isClosed()) {
						SDK.getORGAPI().closeCompany(c.getId());
					}
				}
			}
		}
		Iterator<DepartmentModel> departments = DepartmentCache.getCache().iterator();
		while (departments.hasNext()) {
			DepartmentModel d = departments.next();
			if (d.getBeginDate() != null) {
				if (System.currentTimeMillis() < d.getBeginDate().getTime()) {
					if (!d.isClosed()) {
						SDK.getORGAPI().closeDepartment(d.getId());
					}
				}
			}
			if (d.getEndDate() != null) {
				if (System.currentTimeMillis() > d.getEndDate().getTime()) {
					if (!d.isClosed()) {
						SDK.getORGAPI().closeDepartment(d.getId());
					}
				}
			}
		}
	}

}
