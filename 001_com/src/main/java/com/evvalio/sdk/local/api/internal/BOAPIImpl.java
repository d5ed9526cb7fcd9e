/*
 * Implements the BO calls by building a fresh engine per call from the cached model of the named
 * BO, on the given connection or, without one, on the BO's own data source. Creates first fill the
 * system fields from a process instance or a bind id and a user. Updates stamp the update user and
 * date. Field value history goes to the history table in one batch. The files of a file field are
 * found in the form file table and reached through a file service context built from their app,
 * id, field and name.
 */
package com.evvalio.sdk.local.api.internal;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bo.engine.BOContext;
import com.evvalio.bpms.bo.engine.BOEngine;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.history.dao.SysValueHistoryDao;
import com.evvalio.bpms.commons.history.model.HistoryValueModel;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;

/**
 * The BO API on the BO engine (BOEngine) and the BO tables of the models in BOCache; files on the
 * form file table and the file service.
 */
public class BOAPIImpl implements BOAPI {
	/**
	 * The repository the files of file fields are kept in.
	 */
	private static final String FORM_FILE_REPOSITORY = "!form-ui-file-";

	/**
	 * Looks the model up by entity name in BOCache. Every call on a BO name goes through here, so
	 * an unknown name always ends in AWSObjectNotFindException before any engine is built.
	 */
	private static BOModel model(String boName) {
		BOModel model = BOCache.getInstance().getModelByEntityName(boName);
		if (model == null) {
			throw new AWSObjectNotFindException("在BO元数据库中没有发现[boName=" + boName + "]的模型定义");
		}
		return model;
	}

	/**
	 * A null connection selects the local context, where the engine works on the BO's own data
	 * source; a given connection goes into a connection context, so the work runs on the caller's
	 * connection.
	 */
	private static BOEngine engine(String boName, Connection conn) {
		BOModel model = model(boName);
		return BOEngine.newInstance(conn == null ? BOContext.localContext(model) : BOContext.connectionContext(conn, model));
	}

	/**
	 * Null when the request carries no user context, which lets update leave the update user
	 * unset.
	 */
	private static String currentUID() {
		UserContext me = DispatcherRequest.getUserContext();
		return me == null ? null : me.getUID();
	}

	/**
	 * Fills the system fields of a new record for a process instance (or the bind id alone) and a user.
	 */
	private static void fillCreated(BO data, ProcessInstance processInst, String bindId, String uid, String orgId) {
		// One timestamp serves as both the create date and the update date, so a new record starts
		// with the two equal.
		Date now = new Timestamp(System.currentTimeMillis());
		// A process instance wins over the bind id and gives the bind id, process definition and
		// end flag; a bind id alone sets only the bind id, and with neither the record keeps what
		// it has.
		if (processInst != null) {
			data.setBindId(processInst.getId());
			data.setProcessDefId(processInst.getProcessDefId());
			data.setEnd(processInst.isEnd());
		} else if (!UtilString.isEmpty(bindId)) {
			data.setBindId(bindId);
		}
		// Empty org and user ids leave the record's own values in place rather than writing nulls.
		if (!UtilString.isEmpty(orgId)) {
			data.setOrgId(orgId);
		}
		if (!UtilString.isEmpty(uid)) {
			data.setCreateUser(uid);
			data.setUpdateUser(uid);
		}
		data.setCreateDate(now);
		data.setUpdateDate(now);
	}

	private static String orgIdOf(UserContext me) {
		if (me == null) {
			return null;
		}
		CompanyModel company = me.getCompanyModel();
		return company == null ? null : company.getId();
	}

	/**
	 * Resolves the company through the organization API, for callers that pass a user id instead
	 * of a user context; an empty id gives null, which fillCreated then skips.
	 */
	private static String orgIdOf(String uid) {
		if (UtilString.isEmpty(uid)) {
			return null;
		}
		CompanyModel company = SDK.getORGAPI().getCompanyByUser(uid);
		return company == null ? null : company.getId();
	}

	@Override
	public BOQueryAPI query(String boName) {
		return engine(boName, null).query();
	}

	@Override
	public BOQueryAPI query(String boName, boolean loadBigText) {
		return engine(boName, null).query(loadBigText);
	}

	/**
	 * Loads big text fields and reads the record by id; the result is null when no row matches.
	 */
	@Override
	public BO get(String boName, String boId) {
		return query(boName, true).detailById(boId);
	}

	@Override
	public int create(String boName, BO data, ProcessInstance processInst, UserContext me) {
		return create(boName, data, processInst, me, null);
	}

	@Override
	public int create(String boName, BO data, ProcessInstance processInst, UserContext me, Connection conn) {
		// Without a user context both the uid and the org id are null, so only the dates and the
		// process fields are set.
		fillCreated(data, processInst, null, me == null ? null : me.getUID(), orgIdOf(me));
		return engine(boName, conn).create(data);
	}

	@Override
	public int[] create(String boName, List<BO> datas, ProcessInstance processInst, UserContext me, Connection conn) {
		// The uid and org id are resolved once and shared by every record of the batch; each
		// record still gets its own timestamp from fillCreated.
		String uid = me == null ? null : me.getUID();
		String orgId = orgIdOf(me);
		for (BO data : datas) {
			fillCreated(data, processInst, null, uid, orgId);
		}
		return engine(boName, conn).create(datas);
	}

	@Override
	public int create(String boName, BO data, String bindId, String uid) {
		return create(boName, data, bindId, uid, null);
	}

	@Override
	public int create(String boName, BO data, String bindId, String uid, Connection conn) {
		// An empty bind id skips the instance lookup; if the lookup gives null, fillCreated still
		// sets the bind id alone.
		ProcessInstance processInst = UtilString.isEmpty(bindId) ? null : SDK.getProcessAPI().getInstanceById(bindId);
		fillCreated(data, processInst, bindId, uid, orgIdOf(uid));
		return engine(boName, conn).create(data);
	}

	@Override
	public int update(String boName, BO data) {
		return update(boName, data, null);
	}

	@Override
	public int update(String boName, BO data, Connection conn) {
		// An update user already on the record is kept; otherwise the request's user is written,
		// and without one the field stays unset.
		if (data.getUpdateUser() == null) {
			String uid = currentUID();
			if (uid != null) {
				data.setUpdateUser(uid);
			}
		}
		data.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		return engine(boName, conn).update(data);
	}

	@Override
	public int remove(String boName, String boId) {
		return remove(boName, boId, null);
	}

	@Override
	public int remove(String boName, String boId, Connection conn) {
		return engine(boName, conn).delete(boId);
	}

	@Override
	public int removeByBindId(String boName, String bindId, Connection conn) {
		return engine(boName, conn).deleteByBindId(bindId);
	}

	@Override
	public void createValueHistory(List<Map<String, Object>> dataList) {
		List<HistoryValueModel> list = new ArrayList<HistoryValueModel>();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Each map gives the fields under fixed key names; a missing key or a null value becomes
		// an empty string through text, never null.
		for (Map<String, Object> data : dataList) {
			HistoryValueModel model = new HistoryValueModel();
			model.setTableName(text(data.get("tableName")));
			model.setFieldName(text(data.get("fieldName")));
			model.setFieldTitle(text(data.get("fieldTitle")));
			model.setFieldType(text(data.get("fieldType")));
			model.setModifyUser(text(data.get("modifyUser")));
			model.setModifyUid(text(data.get("modifyUid")));
			model.setSourceId(text(data.get("sourceId")));
			model.setOv(text(data.get("ov")));
			model.setNv(text(data.get("nv")));
			model.setExtData1(text(data.get("extData1")));
			model.setProcessInstId(text(data.get("processInstId")));
			model.setTaskInstId(text(data.get("taskInstId")));
			model.setIp(text(data.get("ip")));
			model.setModifyTime(now);
			list.add(model);
		}
		if (!list.isEmpty()) {
			new SysValueHistoryDao().batchInsert(list);
		}
	}

	private static String text(Object v) {
		return v == null ? "" : v.toString();
	}

	@Override
	public List<FormFile> getFiles(String boId, String boItemName) {
		return new FormFileDao().queryByBoFieldName(boId, boItemName);
	}

	@Override
	public DCContext getFileDCContext(FormFile formFile) {
		return getFileDCContext(formFile, FORM_FILE_REPOSITORY);
	}

	@Override
	public DCContext getFileDCContext(FormFile formFile, String repositoryName) {
		// A null or empty repository name falls back to the form file repository, so callers may
		// pass either.
		String repository = UtilString.isEmpty(repositoryName) ? FORM_FILE_REPOSITORY : repositoryName;
		return new DCContext(DispatcherRequest.getUserContext(), DCProfileManager.getDCProfile(formFile.getAppId(), repository), formFile.getAppId(), formFile.getId(), formFile.getBoItemName(), formFile.getFileName());
	}

	@Override
	public int copyFileTo(String sourceBoId, String sourceBoItemName, String targetBoId, String targetBoName, String targetBoItemName, String processInstId, String taskInstId) {
		return copyFileTo(sourceBoId, sourceBoItemName, FORM_FILE_REPOSITORY, targetBoId, targetBoName, targetBoItemName, FORM_FILE_REPOSITORY, processInstId, taskInstId);
	}

	/**
	 * Each file gets a new form file record of the target field, and its content is copied to the
	 * place the file service keeps the new record's file.
	 */
	@Override
	public int copyFileTo(String sourceBoId, String sourceBoItemName, String sourceRepositoryName, String targetBoId, String targetBoName, String targetBoItemName, String targetRepositoryName, String processInstId, String taskInstId) {
		// An unknown target BO name throws here, before any record or file is touched. The target
		// model's app id owns the new records and the target file context.
		BOModel targetModel = model(targetBoName);
		String targetRepository = UtilString.isEmpty(targetRepositoryName) ? FORM_FILE_REPOSITORY : targetRepositoryName;
		FormFileDao dao = new FormFileDao();
		int count = 0;
		for (FormFile file : getFiles(sourceBoId, sourceBoItemName)) {
			// The source context uses the source repository name, which getFileDCContext defaults
			// when it is empty.
			DCContext source = getFileDCContext(file, sourceRepositoryName);
			FormFileModel model = new FormFileModel();
			model.setAppId(targetModel.getAppId());
			model.setProcessInstId(processInstId == null ? "" : processInstId);
			model.setTaskInstId(taskInstId == null ? "" : taskInstId);
			model.setBoId(targetBoId);
			model.setBoName(targetBoName);
			model.setBoItemName(targetBoItemName);
			model.setFileName(file.getFileName());
			model.setFileSize(file.getFileSize());
			model.setCreateUser(file.getCreateUser());
			model.setRemark(file.getRemark());
			model.setGroupName(file.getGroupName());
			model.setSecurityLevel(file.getSecurityLevel());
			// The record is inserted before its content is copied, because the target context is
			// built from the id the inserted model carries.
			dao.insert(model);
			DCContext target = new DCContext(DispatcherRequest.getUserContext(), DCProfileManager.getDCProfile(targetModel.getAppId(), targetRepository), targetModel.getAppId(), model.getId(), targetBoItemName, file.getFileName());
			File from = new File(source.getFilePath());
			// A source file missing on disk still leaves a new record and is counted. A failed
			// copy throws after the new record has already been inserted.
			if (from.isFile()) {
				File to = new File(target.getFilePath());
				to.getParentFile().mkdirs();
				try {
					UtilFile.copyFile(from, to);
				} catch (Exception e) {
					throw new AWSDataAccessException("复制文件[" + file.getFileName() + "]失败", e);
				}
			}
			// The result counts the records inserted, one per source file, whether or not any
			// content was copied.
			count++;
		}
		return count;
	}
}
