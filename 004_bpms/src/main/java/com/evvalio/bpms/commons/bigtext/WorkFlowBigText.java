/*
 * Maps one big-text field of a process's business data to a file and reads or writes it as UTF-8.
 * The constructor resolves the owning app (from the process definition, else from the field's
 * business object), finds that app's "-processbo-" repository profile and builds the DCContext
 * once. getBigText and setBigText then go through ReadDCFile and WriteDCFile with that context.
 * When no app or repository is found, dc stays null: reading then yields an empty string and
 * writing throws.
 */
package com.evvalio.bpms.commons.bigtext;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.exception.AWSDataAccessException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 流程业务数据中以文件存储的大文本字段。
 * <p>
 * 内容以UTF-8存放在流程所属应用的"-processbo-"文件库中：分组为流程实例ID，子目录为业务数据ID，文件名为字段名.txt
 */
public class WorkFlowBigText {

	public static final String REPOSITORY_NAME = "-processbo-";

	private final DCContext dc;

	/**
	 * @param processDefId 流程定义ID，用于确定所属应用
	 * @param processInstId 流程实例ID
	 * @param boId 业务数据ID
	 * @param item 大文本字段
	 */
	public WorkFlowBigText(String processDefId, String processInstId, String boId, BOItemModel item) {
		String appId = getAppId(processDefId, item);
		DCPluginProfile profile = appId == null ? null : DCProfileManager.getDCProfile(appId, REPOSITORY_NAME);
		// With item name "REMARK" the file is "REMARK.txt".
		this.dc = profile == null ? null : new DCContext(null, profile, appId, processInstId, boId, item.getName() + ".txt");
	}

	/**
	 * The app of the process, or of the business object when the process is not known.
	 */
	private static String getAppId(String processDefId, BOItemModel item) {
		// The process definition takes priority; the business object's app is used only when
		// processDefId has no cached definition.
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		if (processDef != null) {
			return processDef.getAppId();
		}
		BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
		return boModel == null ? null : boModel.getAppId();
	}

	/**
	 * 内容所在的文件，应用没有"-processbo-"文件库时为null
	 */
	public DCContext getDc() {
		return this.dc;
	}

	/**
	 * 读取内容，文件不存在时返回空字符串
	 */
	public String getBigText() {
		// A missing repository and a missing file both read as empty, so callers cannot tell them
		// apart from stored empty text.
		if (this.dc == null || !this.dc.existFile()) {
			return "";
		}
		InputStream in = ReadDCFile.getInstance().read(this.dc);
		if (in == null) {
			return "";
		}
		try {
			// The whole file is read into memory before it is decoded.
			return new String(UtilIO.readBytesFromStream(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AWSDataAccessException("大文本字段读取失败[" + this.dc.getFilePath() + "]", e);
		} finally {
			try {
				// The stream is closed on every path, and a close failure is only printed, so it
				// cannot replace the read result or the read exception.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存内容，替换原有内容
	 */
	public void setBigText(String text) {
		if (this.dc == null) {
			throw new AWSDataAccessException("大文本字段没有可用的文件库[" + REPOSITORY_NAME + "]");
		}
		// Null text is written as zero bytes.
		byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		WriteDCFile.getInstance().write(new ByteArrayInputStream(bytes), this.dc);
	}
}
