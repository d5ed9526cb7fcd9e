/*
 * Schedules and runs database polling jobs with Quartz. For a connector model, fromInner either
 * removes the model's job (when enable is "0") or registers a DBPollingJob keyed by the model id
 * in the "dbPolling" group, repeating at the configured period. Each DBPollingJob run fetches the
 * model by the id stored in its job data and runs the query SQL on the bound data source. It
 * optionally hands the result set to a class named in the model, then updates or deletes each
 * queried row by key in one transaction. Polling.execute feeds every cached model of this
 * handler's type through from, and onModelChange removes or reschedules jobs; all of them share
 * the scheduler started when the singleton is built.
 */
package com.evvalio.bpms.cc.polling;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.security.logging.IntegratedLogger;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.schedule.IJob;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 数据库轮寻表处理器
 */
public class DBPollingHandler extends HandlerAbst {

	/**
	 * Created eagerly, so the constructor runs once at class load and sets the shared static
	 * scheduler before any caller can use it.
	 */
	private static DBPollingHandler handler = new DBPollingHandler();
	private static Scheduler scheduler;
	/**
	 * Used as the group of both the job key and the trigger key, so a model id plus this group
	 * identifies the job to delete.
	 */
	private static final String GROUP = "dbPolling";
	
	private DBPollingHandler() {

		try {
			scheduler = new StdSchedulerFactory().getScheduler();
			// The factory may return a scheduler that is already running, so it is started only
			// when needed; a failure is only printed.
			if (!scheduler.isStarted()) {
				scheduler.start();
			}
		} catch (SchedulerException e) {

			e.printStackTrace();
		}
	}

	public static DBPollingHandler getInstance() {

		return handler;
	}

	public static class Polling implements IJob {

		public void execute(JobExecutionContext context) throws JobExecutionException {
			Map<Integer, CCModel> h = CCCache.getInstance().getListByType(CCLoader.getType(DBPollingHandler.class));
			CCModel model;
			// Looks up keys 0 through size-1, so only models stored under those integer keys are
			// visited.
			for (int i = 0; i < h.size(); i++) {
				model = h.get(i);
				try {
					// Each model is handled on its own; an exception is printed and the loop goes
					// on to the next model.
					getInstance().from(model);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * 查询轮寻表，并根据条件进行更新或删除数据.
	 * <p>
	 * update：查询出数据之后，根据指定更新字段和值，更新指定的字段. <br>
	 * delete：直接删除查询出来的数据<br>
	 * 如果update与delete只选一个<br/>
	 * 查询结果传递: rsHandler，需要自新实现一个带有<code>handler(ResultSet)</code>方法的结果集处理类,类名配置在<code>PROFILE_RSHANDLER</code><br/>
	 * 轮寻间隔：
	 * {@link DBPollingProfile#PROFILE_PERIOD}毫秒，轮询查询数据库，默认300秒<br/>
	 * </p>
	 */
	@Override

	protected Object fromInner(CCModel model) throws SchedulerException {

		String enable = model.optString("enable");
		// Only the exact value "0" disables; any other value, including an empty one, leads to
		// scheduling.
		if ("0".equals(enable)) {
			try {
				scheduler.deleteJob(JobKey.jobKey(model.getId(), GROUP));
			} catch (SchedulerException e) {
				e.printStackTrace();
			}
			return null;
		}

		// jobDetail,根据cc-id创建
		JobDetail job = JobBuilder.newJob(DBPollingJob.class).withIdentity(model.getId(), GROUP).build();

		// DBPollingJob.execute reads this id back from the merged job data map to find its model
		// in the cache.
		job.getJobDataMap().put("aws_schedule_model_id", model.getId());
		job.getJobDataMap().put("aws_schedule_group_id", GROUP);
		// An empty period falls back to 300000 ms (300 s); a non-numeric value throws
		// NumberFormatException out of this method.
		long period = Long.parseLong("".equals(model.optString("period")) ? "300000" : model.optString("period"));

		// Repeats every period milliseconds until the job is deleted.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(model.getId(), GROUP).startNow()
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(period).repeatForever()).build();
		scheduler.scheduleJob(job, trigger);
		return null;
	}

	public void onModelChange(String id, String uuid, int changeType) {
		// Type 2 calls from again without deleting first; any other type deletes the job, and type
		// 0 then schedules it anew, e.g. type 0 for id "a" deletes job a/dbPolling, then rebuilds
		// it from the cached model.
		if (changeType == 2) {
			try {
				getInstance().from(CCCache.getInstance().getModel(id));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				scheduler.deleteJob(JobKey.jobKey(id, GROUP));
			} catch (SchedulerException e) {
				e.printStackTrace();
			}
			if (changeType == 0) {
				try {
					getInstance().from(CCCache.getInstance().getModel(id));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override

	public boolean test(String id, String profileMeta) throws Exception {
		// Testing a configuration is not supported; every call throws.
		throw new Exception("目前不支持");
	}

	public static class DBPollingJob implements IJob {

		public void execute(JobExecutionContext context) throws JobExecutionException {
			CCModel model = CCCache.getInstance()
					.getModel(context.getMergedJobDataMap().getString("aws_schedule_model_id"));
			if(model == null){
				return;
			}
			boolean loggable = model.isLog();
			String uuid = model.optString(DBPollingProfile.PROFILE_DB_PROFILE);
			
			String sql = model.optString(DBPollingProfile.PROFILE_QUERYSQL);
			String isDelete = model.optString(DBPollingProfile.PROFILE_DELETE_ENABLE);
			String isUpdate = model.optString(DBPollingProfile.PROFILE_UPDATE_ENABLE);

			Adapter.DB ct = null;
			Connection conn = null;
			Statement stat = null;
			ResultSet rs = null;
			try {
				ct = Adapter.DB.binding(uuid);
				conn = ct.open();
				// A scrollable result set is needed because rs.first and rs.beforeFirst rewind it
				// below; auto-commit is off so all row changes commit or roll back together.
				stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				conn.setAutoCommit(false);
				rs = stat.executeQuery(sql);
				if(loggable){
					IntegratedLogger.logCC(model.getId(), "DB Polling", "[Title=Query]"+"[sql="+sql+"]");
				}
				// An empty result makes first() false, so nothing is handled, updated or deleted;
				// beforeFirst puts the cursor back so all rows are read from the start.
				if (rs.first()) {
					rs.beforeFirst();
					// 处理结果集
					String rsHandler = model.optString(DBPollingProfile.PROFILE_RSHANDLER);
					if (rsHandler != null && !"".equals(rsHandler)) {
						// The named class needs a public no-argument constructor and a public
						// handler(ResultSet) method; any reflection failure reaches the outer
						// catch and becomes a JobExecutionException.
						Object handler = Class.forName(rsHandler).newInstance();
						Method m;
						m = handler.getClass().getMethod("handler", ResultSet.class);

						m.invoke(handler, rs);
					}
					// Rewound again because the handler class may have moved the cursor.
					rs.beforeFirst();

					DatabaseMetaData dbmd = conn.getMetaData();
					boolean batch = dbmd.supportsBatchUpdates();
					ResultSetMetaData rsmd = rs.getMetaData();					
					String table = getTable(dbmd, rsmd, sql);
					String pKey = model.optString(DBPollingProfile.PROFILE_PKEY);
					// When no key is configured, the table's first primary key column from the
					// database metadata is used.
					pKey = "".equals(pKey) ? getPK(dbmd, rsmd, sql) : pKey;
					// Update wins: delete runs only when the update flag is not "1".
					if (isUpdate.equals("1")) {
						String updateFields = model.optString(DBPollingProfile.PROFILE_UPDATE_FIELDS);
						String updateValues = model.optString(DBPollingProfile.PROFILE_UPDATE_VALUES);

						// Fields and values pair by position, e.g. fields "status|flag" with
						// values "1|0" on table T and key ID give "update T set status=?,flag=?
						// where ID=?".
						String[] fields = updateFields.split("\\|");
						String[] values = updateValues.split("\\|");
						StringBuilder sb = new StringBuilder();
						sb.append("update " + table + " set ");
						for (int i = 0; i < fields.length; i++) {
							sb.append(fields[i] + "=?");
							if (i != fields.length - 1) {
								sb.append(",");
							}
						}
						sb.append(" where " + pKey + "=?");
						PreparedStatement pstmt = null;
						try {
							pstmt = conn.prepareStatement(sb.toString());
							// The set values are bound once before the loop; only the key
							// parameter changes from row to row.
							for (int i = 0; i < fields.length; i++) {
								setValue(pstmt, i + 1, fields[i], values[i], rsmd);
							}
							StringBuffer keys = new StringBuffer();
							try {
								while (rs.next()) {
									keys.append(rs.getString(pKey) + " ");
									// The key is the last parameter, at index fields.length+1.
									setValue(pstmt, fields.length + 1, pKey, rs.getString(pKey), rsmd);
									if (batch) {
										pstmt.addBatch();
									} else {
										pstmt.executeUpdate();
									}
									// With batch support, rows are queued and sent in one
									// executeBatch when the last row is reached.
									if (rs.isLast()) {
										if (batch) {
											pstmt.executeBatch();
										}
									}
								}
								conn.commit();
								
								if(loggable && keys.length() > 0){
									IntegratedLogger.logCC(model.getId(), "DB Polling", "[Title=Update][Table="+table
											+"][Key="+pKey+"][Update="
											+keys.toString().trim()+"]");
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A failure rolls back every change from this run; the exception
								// is only printed, so the job itself does not fail.
								conn.rollback();
							}
						} finally {
							Adapter.DB.close(pstmt, null);
						}

					} else {
						if (isDelete.equals("1")) {
							PreparedStatement pstmt = null;
							try {
								pstmt = conn.prepareStatement("delete from " + table + " where " + pKey + "=?");
								// The key column's type is resolved once and reused for every row.
								int cType = rsmd.getColumnType(findColumn(pKey, rsmd));
								StringBuffer keys = new StringBuffer();
								try {
									while (rs.next()) {
										setValue(pstmt, 1, rs.getString(pKey), cType);
										keys.append(rs.getString(pKey) + " ");
										if (batch) {
											pstmt.addBatch();
										} else {
											pstmt.executeUpdate();
										}
										if (rs.isLast()) {
											if (batch) {
												pstmt.executeBatch();
											}
										}
									}
									conn.commit();
									if(loggable && keys.length() > 0){
										IntegratedLogger.logCC(model.getId(), "DB Polling", "[Title=Delete][Table="+table
												+"][Key="+pKey+"][Delete="
												+keys.toString().trim()+"]");
									}
								} catch (Exception e) {
									e.printStackTrace();
									conn.rollback();
								}
							} finally {
								Adapter.DB.close(pstmt, null);
							}
						}
					}
				}

			} catch (Exception e) {
				// Any other failure, including query, reflection or metadata errors, is wrapped so
				// Quartz sees the run as failed.
				throw new JobExecutionException(e);
			} finally {
				// Closes connection, statement and result set whether or not the run succeeded.
				Adapter.DB.close(conn, stat, rs);
			}

		}

		private static void setValue(PreparedStatement pstmt, int parameterIndex, String value, int cType)
				throws SQLException {
			// The value first goes through the form engine's macro conversion, then is parsed
			// according to the column's JDBC type.
			String s = new FormEngine().convertMacrosValue(value);
			if (cType == Types.INTEGER) {
				pstmt.setInt(parameterIndex, Integer.parseInt(s));
			} else if (cType == Types.SMALLINT) {
				pstmt.setShort(parameterIndex, Short.parseShort(s));
			} else if (cType == Types.BIGINT) {
				pstmt.setLong(parameterIndex, Long.parseLong(s));
			} else if (cType == Types.BOOLEAN) {
				pstmt.setBoolean(parameterIndex, Boolean.parseBoolean(s));
			} else if (cType == Types.NUMERIC || cType == Types.DECIMAL) {
				pstmt.setBigDecimal(parameterIndex, new BigDecimal(s));
			} else if (cType == Types.DOUBLE) {
				pstmt.setDouble(parameterIndex, Double.parseDouble(s));
			} else if (cType == Types.FLOAT) {
				pstmt.setFloat(parameterIndex, Float.parseFloat(s));
			} else if (cType == Types.DATE) {
				try {
					// Dates must look like "yyyy-MM-dd HH:mm:ss"; on a parse error the message is
					// printed and the parameter stays unbound.
					pstmt.setDate(parameterIndex, new Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime()));
				} catch (ParseException e) {					
					e.printStackTrace();
				}
			} else {
				pstmt.setString(parameterIndex, s);
			}
		}

		private static void setValue(PreparedStatement pstmt, int parameterIndex, String field, String value,
				ResultSetMetaData rsmd) throws SQLException {
			int column = findColumn(field, rsmd);
			// findColumn returns count+1 when no column matches, e.g. 4 for a 3-column result, and
			// such a field is bound as VARCHAR.
			int cType = column > rsmd.getColumnCount() ? Types.VARCHAR : rsmd.getColumnType(column);

			setValue(pstmt, parameterIndex, value, cType);
		}

		/**
		 * Compares names case-insensitively and returns the 1-based index of the first match.
		 */
		private static int findColumn(String columnName, ResultSetMetaData rsmd) throws SQLException {
			int cl = rsmd.getColumnCount();
			int cIndex = 0;
			while (++cIndex <= cl) {
				if (rsmd.getColumnName(cIndex).equalsIgnoreCase(columnName)) {
					break;
				}
			}
			return cIndex;
		}

		private String getTable(DatabaseMetaData dbmd, ResultSetMetaData rsmd, String sql) throws SQLException {
			// Takes the table of the first result column; if the driver reports none, the first
			// word after FROM is used, e.g. "select * from orders o" gives "orders".
			String table = rsmd.getTableName(1);
			if ("".equals(table)) {
				Pattern p = Pattern.compile("FROM\\s+(\\w+)\\s*,?", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(sql);
				if (m.find()) {
					table = m.group(1);
				}
			}
			return table;
		}

		private String getPK(DatabaseMetaData dbmd, ResultSetMetaData rsmd, String sql) throws SQLException {

			// Returns the first primary key column reported for the table, or null when the table
			// has none; the metadata result set is always closed.
			ResultSet rs = dbmd.getPrimaryKeys(null, null, getTable(dbmd, rsmd, sql));
			try {
				if (rs.next()) {
					return rs.getString("COLUMN_NAME");
				}
				return null;
			} finally {
				rs.close();
			}
		}

	}
}
