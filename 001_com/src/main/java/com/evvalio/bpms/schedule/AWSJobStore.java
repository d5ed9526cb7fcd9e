/*
 * Quartz JDBC job store (JobStoreTX) that keeps three BPMN timer job definitions in memory and
 * adjusts how triggers are acquired. The constructor fills a name-keyed map with durable
 * JobDetails for the boundary, intermediate and process-start timer jobs. retrieveJob(JobKey)
 * serves keys with an empty group from that map and sends all other keys to the database.
 * acquireNextTrigger claims waiting triggers on the caller's connection and retries empty batches
 * and some SQL failures, up to three passes. The remove methods each open one connection from the
 * configured data source, do all their work on it, and always close it.
 */
package com.evvalio.bpms.schedule;

import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.BoundaryTimerJob;
import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.IntermediateTimerJob;
import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.ProcessStartTimerJob;
import com.evvalio.bpms.server.HandlerExceptionResolver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.spi.OperableTrigger;
import org.quartz.utils.DBConnectionManager;

/**
 * 使用JobStoreTX持久性存储计划信息，以便在Quartz重新启动之间保留计划。
 * <br/>BPMN2定时任务的JobDetail保存在内存中，按任务名查找
 */
public class AWSJobStore extends JobStoreTX {
	/**
	 * Group given to the in-memory JobDetails; lookups in retrieveJob use only the job name.
	 */
	private static final String BPMNJobGroup = "awsbpmn2job";

	/**
	 * Maps a job name to its JobDetail; filled once in the constructor and only read afterwards.
	 */
	private Map<String, JobDetail> maps = new HashMap<String, JobDetail>();

	public AWSJobStore() {
		initJobDetail();
	}

	/**
	 * A rollback failure is always logged as an error; the stack trace is included only when
	 * HandlerExceptionResolver.shouldLog accepts the exception.
	 */
	protected void rollbackConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				if (HandlerExceptionResolver.shouldLog(e))// 不记录正常的错误
					getLog().error("Couldn't rollback jdbc connection. " + e.getMessage(), e);
				else
					getLog().error("Couldn't rollback jdbc connection. " + e);
			}
		}
	}

	/**
	 * 初始化JobDetail
	 */
	private void initJobDetail() {
		JobDetail BoundaryTimerJob = JobBuilder.newJob(BoundaryTimerJob.class).withIdentity(JobKey.jobKey("BoundaryTimerJob", BPMNJobGroup)).storeDurably().build();
		maps.put(BoundaryTimerJob.getKey().getName(), BoundaryTimerJob);

		JobDetail IntermediateTimerJob = JobBuilder.newJob(IntermediateTimerJob.class).withIdentity(JobKey.jobKey("IntermediateTimerJob", BPMNJobGroup)).storeDurably().build();
		maps.put(IntermediateTimerJob.getKey().getName(), IntermediateTimerJob);

		JobDetail ProcessStartTimerJob = JobBuilder.newJob(ProcessStartTimerJob.class).withIdentity(JobKey.jobKey("ProcessStartTimerJob", BPMNJobGroup)).storeDurably().build();
		maps.put(ProcessStartTimerJob.getKey().getName(), ProcessStartTimerJob);

	}

	@Override
	protected List<OperableTrigger> acquireNextTrigger(Connection conn, long noLaterThan, int maxCount, long timeWindow)
			throws JobPersistenceException {
		// The select uses noLaterThan + timeWindow as its cut-off, so a negative window is
		// rejected outright.
		if (timeWindow < 0) {
			throw new IllegalArgumentException();
		}
		List<OperableTrigger> acquiredTriggers = new ArrayList<OperableTrigger>();
		Set<JobKey> acquiredJobKeysForNoConcurrentExec = new HashSet<JobKey>();
		// Up to three passes: a pass that acquires nothing, or that hits a tolerated SQL failure,
		// starts another select until the third pass.
		final int MAX_DO_LOOP_RETRY = 3;
		int currentLoopCount = 0;
		long firstAcquiredTriggerFireTime = 0;
		do {
			currentLoopCount++;
			try {
				// Selects at most maxCount waiting triggers that are due by noLaterThan +
				// timeWindow, taking the misfire time into account.
				List<TriggerKey> keys = getDelegate().selectTriggerToAcquire(conn, noLaterThan + timeWindow,
						getMisfireTime(), maxCount);

				// No trigger is ready to fire yet.
				if (keys == null || keys.size() == 0) {
					return acquiredTriggers;
				}

				for (TriggerKey triggerKey : keys) {
					// Make sure it still exists and is in the right state for
					// us to
					// grab.
					OperableTrigger nextTrigger = retrieveTrigger(conn, triggerKey);
					// A null result means the trigger no longer exists, so it is skipped.
					if (nextTrigger == null) {
						continue;
					}

					// If trigger's job is set as @DisallowConcurrentExecution,
					// and it has already been added to result, then skip it
					JobKey jobKey = nextTrigger.getJobKey();
					JobDetail job = retrieveJob(conn, jobKey);
					if (job.isConcurrentExectionDisallowed()) {
						if (acquiredJobKeysForNoConcurrentExec.contains(jobKey)) {
							// 已有触发任务在执行需忽略
							continue;
						} else {
							acquiredJobKeysForNoConcurrentExec.add(jobKey);
						}
					}

					// We now have a acquired trigger, let's add to return list.
					// If our trigger was no longer in the expected state, try
					// a new one.
					int rowsUpdated = getDelegate().updateTriggerStateFromOtherState(conn, triggerKey,
							STATE_ACQUIRED, STATE_WAITING);
					if (rowsUpdated <= 0) {
						continue; // next trigger
					}

					// A new fired-trigger record id links the ACQUIRED row inserted next to this
					// firing.
					nextTrigger.setFireInstanceId(getFiredTriggerRecordId());
					getDelegate().insertFiredTrigger(conn, nextTrigger, STATE_ACQUIRED, null);

					acquiredTriggers.add(nextTrigger);
					if (firstAcquiredTriggerFireTime == 0) {
						firstAcquiredTriggerFireTime = nextTrigger.getNextFireTime().getTime();
					}
				}

				// if we didn't end up with any trigger to fire from that first
				// batch, try again for another batch. We allow with a max
				// retry count.
				if (acquiredTriggers.size() == 0 && currentLoopCount < MAX_DO_LOOP_RETRY) {
					continue;
				}

				// We are done with the while loop.
				break;
			} catch (Exception e) {

				// Any error whose cause is not an SQLException stops acquisition at once.
				if (!(e.getCause() instanceof SQLException)) {
					throw new JobPersistenceException("Couldn't acquire next trigger: " + e.getMessage(), e);
				}
				// An SQL failure that shouldLog accepts, or any SQL failure on the third pass, is
				// thrown; other failures fall through to another pass. For example, a tolerated
				// failure on pass 1 or 2 retries, while the same failure on pass 3 is thrown.
				if (HandlerExceptionResolver.shouldLog(e.getCause()) || currentLoopCount >= MAX_DO_LOOP_RETRY)// 不记录正常的错误
					throw new JobPersistenceException("Couldn't acquire next trigger: " + e.getMessage(), e);
			}
		} while (true);

		return acquiredTriggers;
	}

	// 组名为空时从内存中的JobDetail查找，否则查询数据库
	@Override
	public JobDetail retrieveJob(JobKey jobKey) throws JobPersistenceException {
		// An empty group means an in-memory BPMN job: it is looked up by name only, and an unknown
		// name returns null without opening a connection.
		if (jobKey != null && "".equals(jobKey.getGroup())) {
			return maps.get(jobKey.getName());
		}
		Connection conn = getConn();
		try {
			return retrieveJob(conn, jobKey);
		} finally {
			closeConnection(conn);
		}
	}
	
	protected Connection getConn(){
		Connection conn;
		try {
			// Any failure, checked or not, is rethrown as a RuntimeException that names the data
			// source, and a null connection is handled the same way.
			conn = DBConnectionManager.getInstance().getConnection(getDataSource());
        } catch (SQLException sqle) {
            throw new RuntimeException("Failed to obtain DB connection from data source '" + getDataSource() + "': " + sqle.toString(), sqle);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to obtain DB connection from data source '" + getDataSource() + "': " + e.toString(), e);
        }
		if (conn == null) {
		      throw new RuntimeException("Could not get connection from DataSource '"+ getDataSource() + "'");
		}
		return conn;
	}

	@Override
	public boolean removeJob(JobKey jobKey) throws JobPersistenceException {
		Connection conn = getConn();
		try {
			return (removeJob(conn, jobKey) ? Boolean.TRUE : Boolean.FALSE);
		} finally {
			closeConnection(conn);
		}
	}
	

	@Override
	public boolean removeJobs(List<JobKey> jobKeys) throws JobPersistenceException {
		Connection conn = getConn();
		try {
			boolean allFound = true;

			// Remove jobs.
			for (JobKey jobKey : jobKeys) {
				// allFound comes last so that removeJob still runs for every key after one is
				// missing; for example, keys A (missing) and B remove B and return false.
				allFound = removeJob(conn, jobKey) && allFound;
			}

			return (allFound ? Boolean.TRUE : Boolean.FALSE);
		} finally {
			closeConnection(conn);
		}

	}

	@Override
	public boolean removeTrigger(TriggerKey triggerKey) throws JobPersistenceException {
		Connection conn = getConn();
		try {
			return (removeTrigger(conn, triggerKey) ? Boolean.TRUE : Boolean.FALSE);
		} finally {
			closeConnection(conn);
		}

	}

	@Override
	public boolean removeTriggers(List<TriggerKey> triggerKeys) throws JobPersistenceException {
		Connection conn = getConn();
		try {
			boolean allFound = true;

			// Remove triggers.
			for (TriggerKey triggerKey : triggerKeys) {
				// Same order as in removeJobs: every trigger is tried, and the result is false if
				// any one was not found.
				allFound = removeTrigger(conn, triggerKey) && allFound;
			}

			return (allFound ? Boolean.TRUE : Boolean.FALSE);
		} finally {
			closeConnection(conn);
		}

	}

}
