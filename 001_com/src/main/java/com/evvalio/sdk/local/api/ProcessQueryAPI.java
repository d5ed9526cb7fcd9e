/*
 * Declares a chainable query on process instances: each condition method returns the same query
 * type, so calls can be strung together, and each call adds one more restriction. Query fixes
 * ProcessInstance as the record type, and SADSupport adds the choice between the working tables
 * and the archive partitions. connection passes in the JDBC Connection the query is to use.
 * detailById returns one instance rather than the query, so it ends a chain instead of extending
 * it.
 */
package com.evvalio.sdk.local.api;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.query.Query;

/**
 * A query on process instances. Conditions add up (AND).
 */
public interface ProcessQueryAPI extends Query<ProcessQueryAPI, ProcessInstance>, SADSupport<ProcessQueryAPI> {

	public ProcessQueryAPI connection(Connection conn);

	public ProcessQueryAPI ids(List<String> ids);

	public ProcessQueryAPI keys(List<String> businessKeys);

	/**
	 * The definition id and the version id are separate keys; RepositoryAPI converts a version id
	 * into the definition id of its release or of its working copy.
	 */
	public ProcessQueryAPI processDefId(String processDefId);

	public ProcessQueryAPI processDefVerId(String processDefVerId);

	public ProcessQueryAPI processGroupId(String processGroupId);

	public ProcessQueryAPI processGroupIds(List<String> processGroupIds);

	public ProcessQueryAPI parentProcessInstId(String parentProcessInstId);

	public ProcessQueryAPI createBy(String uid);

	/**
	 * Instances created at or before the date.
	 */
	public ProcessQueryAPI createdAfter(Date date);

	/**
	 * Instances created at or after the date.
	 */
	public ProcessQueryAPI createdBefore(Date date);

	public ProcessQueryAPI titleLike(String title);

	public ProcessQueryAPI lessThanSecurityLevel(int securityLevel);

	/**
	 * Instances that are running (active or suspended).
	 */
	public ProcessQueryAPI unfinished();

	/**
	 * Instances that ended (finished, canceled or terminated).
	 */
	public ProcessQueryAPI finished();

	public ProcessQueryAPI activeProcess();

	public ProcessQueryAPI suspendedProcess();

	public ProcessQueryAPI canceledProcess();

	public ProcessQueryAPI terminatedProcess();

	/**
	 * Instances of the IoX value of the given id (business domain, customer, risk, system).
	 */
	public ProcessQueryAPI IOBD(String id);

	public ProcessQueryAPI IOC(String id);

	public ProcessQueryAPI IOR(String id);

	public ProcessQueryAPI IOS(String id);

	public ProcessQueryAPI orderByCreateTime();

	public ProcessQueryAPI orderByStartTime();

	/**
	 * Returns the instance itself, not the query.
	 */
	public ProcessInstance detailById(String processInstId);
}
