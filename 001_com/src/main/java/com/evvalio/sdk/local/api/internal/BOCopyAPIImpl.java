/*
 * Copies every record the source query lists into the target BO. For each source record it builds
 * a new record from those target fields the source record holds, creates it bound to the given
 * bind id under the source record's create user, then copies the files of each file field both BOs
 * define. Fields named in removeMapping are left out of both steps, and exec returns the sum of
 * what the creates report.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bo.engine.BOEngineInterface;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOAPI;
import com.evvalio.sdk.local.api.BOCopyAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;

/**
 * Copies the records of a BO query into a BO table, bound to a process instance: the fields both
 * tables hold (less the removed ones), and the files of the file fields.
 */
public class BOCopyAPIImpl implements BOCopyAPI {
	private static final String FILE_COMPONENT = "AWSUI.File";

	private final BOQueryAPI source;
	private final BOModel sourceModel;
	private final String targetBoName;
	private final String bindId;
	private final Set<String> removed = new HashSet<String>();

	public BOCopyAPIImpl(BOQueryAPI source, BOModel sourceModel, String targetBoName, String bindId) {
		this.source = source;
		this.sourceModel = sourceModel;
		this.targetBoName = targetBoName;
		this.bindId = bindId;
	}

	@Override
	public BOCopyAPI removeMapping(String field) {
		// Names are stored upper-cased and compared upper-cased, so removal ignores case.
		removed.add(field.toUpperCase());
		return this;
	}

	@Override
	public int exec() {
		BOModel targetModel = BOCache.getInstance().getModelByEntityName(targetBoName);
		if (targetModel == null) {
			throw new AWSObjectNotFindException("在BO元数据库中没有发现[boName=" + targetBoName + "]的模型定义");
		}
		BOAPI api = SDK.getBOAPI();
		List<BOItemModel> targetItems = BOCache.getInstance().getBOItemList(targetModel);
		int count = 0;
		for (BO record : source.list()) {
			BO copy = new BO();
			for (BOItemModel item : targetItems) {
				String name = item.getName();
				// System fields are left for create to fill, and file fields are handled by the
				// file copy after the record is created.
				if (isSystemField(name) || removed.contains(name.toUpperCase()) || FILE_COMPONENT.equals(item.getComponentId())) {
					continue;
				}
				if (record.containsKey(name)) {
					copy.set(name, record.get(name));
				}
			}
			String createUser = record.getCreateUser();
			// The file copy below reads copy's id, so it must run after this create.
			count += api.create(targetBoName, copy, bindId, createUser);
			for (BOItemModel item : targetItems) {
				String name = item.getName();
				if (!FILE_COMPONENT.equals(item.getComponentId()) || removed.contains(name.toUpperCase())) {
					continue;
				}
				// A file field the source BO does not define has no files to copy and is skipped.
				if (BOCache.getInstance().getBOItemModelByBOName(sourceModel.getName(), name) == null) {
					continue;
				}
				api.copyFileTo(record.getId(), name, copy.getId(), targetBoName, name, bindId, "");
			}
		}
		return count;
	}

	/**
	 * The system fields, which the target record gets anew.
	 */
	static boolean isSystemField(String name) {
		return BOEngineInterface.ID.equals(name) || BOEngineInterface.BINDID.equals(name) || BOEngineInterface.ORGID.equals(name) || BOEngineInterface.CREATEDATE.equals(name) || BOEngineInterface.CREATEUSER.equals(name) || BOEngineInterface.UPDATEDATE.equals(name) || BOEngineInterface.UPDATEUSER.equals(name) || BOEngineInterface.PROCESSDEFID.equals(name) || BOEngineInterface.ISEND.equals(name);
	}
}
