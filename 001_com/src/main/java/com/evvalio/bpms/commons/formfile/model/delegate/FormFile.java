package com.evvalio.bpms.commons.formfile.model.delegate;

import java.sql.Timestamp;

/**
 * 表单附件(WFC_FORMFILES表的一条记录)
 */
public interface FormFile {

	/**
	 * 附件ID
	 */
	String getId();

	/**
	 * 所属应用ID
	 */
	String getAppId();

	/**
	 * 流程实例ID
	 */
	String getProcessInstId();

	/**
	 * 任务实例ID
	 */
	String getTaskInstId();

	/**
	 * 业务数据ID
	 */
	String getBoId();

	/**
	 * 业务表名
	 */
	String getBoName();

	/**
	 * 业务字段名
	 */
	String getBoItemName();

	/**
	 * 文件名
	 */
	String getFileName();

	/**
	 * 文件大小(字节)
	 */
	long getFileSize();

	/**
	 * 上传人
	 */
	String getCreateUser();

	/**
	 * 上传时间
	 */
	Timestamp getCreateDate();

	/**
	 * 备注
	 */
	String getRemark();

	/**
	 * 排序号
	 */
	int getOrderIndex();

	/**
	 * 分组名
	 */
	String getGroupName();

	/**
	 * 密级，0普通、1秘密、2机密
	 */
	int getSecurityLevel();

	/**
	 * 云文档信息(JSON)
	 */
	String getCloudInfo();

	/**
	 * 扩展信息，图片为"水印标志,压缩标志,压缩宽度"
	 */
	String getExt1();
}
