/*
 * Reads and writes the records of BO tables, each table named by its BO name. query returns a
 * BOQueryAPI for searches, get reads one record, and create, update and remove change records. A
 * record is tied to a process instance either through a ProcessInstance or through a bindId
 * string, and removeByBindId clears all records tied to one instance. The overloads that take a
 * java.sql.Connection run the change on the caller's connection, so several changes can share it
 * and its transaction. File fields are read through getFiles and getFileDCContext, and copyFileTo
 * copies them between records.
 */
package com.evvalio.sdk.local.api;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;

/**
 * Business object data: the records of the BO tables, their files and their change history.
 */
public interface BOAPI {

	/**
	 * A query on the records of a BO (big text fields not loaded).
	 */
	public BOQueryAPI query(String boName);

	/**
	 * A query on the records of a BO.
	 *
	 * @param loadBigText whether big text fields are loaded
	 */
	public BOQueryAPI query(String boName, boolean loadBigText);

	/**
	 * One record by its id, null if there is none.
	 */
	public BO get(String boName, String boId);

	/**
	 * Stores a new record bound to a process instance.
	 *
	 * @return the number of records stored
	 */
	public int create(String boName, BO data, ProcessInstance processInst, UserContext me);

	/**
	 * Same as the create above, but run on the caller's Connection.
	 */
	public int create(String boName, BO data, ProcessInstance processInst, UserContext me, Connection conn);

	/**
	 * Batch form that stores every BO of the list on one Connection and returns an int array of
	 * counts instead of a single count.
	 */
	public int[] create(String boName, List<BO> datas, ProcessInstance processInst, UserContext me, Connection conn);

	/**
	 * Ties the record to its instance by the process instance id and the user's account, instead
	 * of by the ProcessInstance and UserContext objects.
	 */
	public int create(String boName, BO data, String bindId, String uid);

	/**
	 * The id-based create, run on the caller's Connection.
	 */
	public int create(String boName, BO data, String bindId, String uid, Connection conn);

	/**
	 * Stores the changed fields of a record (the record's id names it).
	 */
	public int update(String boName, BO data);

	/**
	 * Connection overload of update, as with create.
	 */
	public int update(String boName, BO data, Connection conn);

	/**
	 * Removes one record by its id and returns a count, like create and update.
	 */
	public int remove(String boName, String boId);

	/**
	 * Connection overload of remove.
	 */
	public int remove(String boName, String boId, Connection conn);

	/**
	 * Removes the records bound to a process instance.
	 */
	public int removeByBindId(String boName, String bindId, Connection conn);

	/**
	 * Stores the change history of field values: each map holds tableName, fieldName, fieldTitle,
	 * fieldType, modifyUser, modifyUid, sourceId, ov, nv, extData1, processInstId, taskInstId, ip.
	 */
	public void createValueHistory(List<Map<String, Object>> dataList);

	/**
	 * The files of a file field of a record.
	 */
	public List<FormFile> getFiles(String boId, String boItemName);

	/**
	 * The file-service context of an uploaded form file.
	 */
	public DCContext getFileDCContext(FormFile formFile);

	/**
	 * Names the file repository to use, where the two-argument overload takes none.
	 */
	public DCContext getFileDCContext(FormFile formFile, String repositoryName);

	/**
	 * Copies the files of a file field of a record to a file field of another record.
	 *
	 * @return the number of files copied
	 */
	public int copyFileTo(String sourceBoId, String sourceBoItemName, String targetBoId, String targetBoName, String targetBoItemName, String processInstId, String taskInstId);

	/**
	 * Form of copyFileTo that names the repository of the source files and the repository of the
	 * target, so files can be copied between repositories.
	 */
	public int copyFileTo(String sourceBoId, String sourceBoItemName, String sourceRepositoryName, String targetBoId, String targetBoName, String targetBoItemName, String targetRepositoryName, String processInstId, String taskInstId);
}
