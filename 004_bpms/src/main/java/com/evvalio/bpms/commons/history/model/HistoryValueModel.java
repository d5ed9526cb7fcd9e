/*
 * Bean for one recorded change to one field of a stored row: which table, field and row, the value
 * before and after, who made the change, when, from which IP, and optionally the process and task
 * instance. Every String setter except setId turns null into an empty string. Once set, those
 * fields read back as "" rather than null, but a field never set still returns null.
 */
package com.evvalio.bpms.commons.history.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

public class HistoryValueModel extends ModelBean
{
	/**
	 * History table name, kept as a private static field shared by all instances.
	 */
	private static String HISTORY_TABLE_NAME = "SYS_VALUE_HISTORY";
	private String id;
	private String tableName;// 表名
	private String fieldName;// 字段名，如OWNER
	private String fieldTitle;// 字段显示名，如表单的中文名称
	private String fieldType;
	private String sourceId;// 数据ID值
	private String ov;// 修改前
	private String nv;// 修改后
	private String modifyUid;// 修改人UID
	private String modifyUser;// 修改人姓名
	private Timestamp modifyTime;// 修改时间
	private String ip;// 修改IP
	private String processInstId;// 流程Id
	private String taskInstId;// 任务Id
	private String extData1;// 扩展字段1
	/**
	 * A primitive int, so it reads 0 until set, unlike the String fields, which start as null.
	 */
	private int extData2;// 扩展字段2

	public String getId()
	{
		return id;
	}

	/**
	 * Unlike the other String setters, this stores null as given, so getId can return null after
	 * setId(null).
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		// Null is stored as "", so setFieldName(null) followed by getFieldName() returns "" rather
		// than null; the same rule holds for every String setter below except setId.
		if (fieldName == null)
		{
			fieldName = "";
		}
		this.fieldName = fieldName;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		if (sourceId == null)
		{
			sourceId = "";
		}
		this.sourceId = sourceId;
	}

	public String getModifyUid()
	{
		return modifyUid;
	}

	public void setModifyUid(String modifyUid)
	{
		if (modifyUid == null)
		{
			modifyUid = "";
		}
		this.modifyUid = modifyUid;
	}

	public String getModifyUser()
	{
		return modifyUser;
	}

	public void setModifyUser(String modifyUser)
	{
		if (modifyUser == null)
		{
			modifyUser = "";
		}
		this.modifyUser = modifyUser;
	}

	public String getTaskInstId()
	{
		return taskInstId;
	}

	public void setTaskInstId(String taskInstId)
	{
		if (taskInstId == null)
		{
			taskInstId = "";
		}
		this.taskInstId = taskInstId;
	}

	public String getProcessInstId()
	{
		return processInstId;
	}

	public void setProcessInstId(String processInstId)
	{
		if (processInstId == null)
		{
			processInstId = "";
		}
		this.processInstId = processInstId;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		if (ip == null)
		{
			ip = "";
		}
		this.ip = ip;
	}

	public int getExtData2()
	{
		return extData2;
	}

	public void setExtData2(int extData2)
	{
		this.extData2 = extData2;
	}

	public String getFieldTitle()
	{
		return fieldTitle;
	}

	public void setFieldTitle(String fieldTitle)
	{
		if (fieldTitle == null)
		{
			fieldTitle = "";
		}
		this.fieldTitle = fieldTitle;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		if (tableName == null)
		{
			tableName = "";
		}
		this.tableName = tableName;
	}

	public String getExtData1()
	{
		return extData1;
	}

	public void setExtData1(String extData1)
	{
		if (extData1 == null)
		{
			extData1 = "";
		}
		this.extData1 = extData1;
	}

	public Timestamp getModifyTime()
	{
		return modifyTime;
	}

	/**
	 * No null substitution here; a null timestamp is stored and returned as null.
	 */
	public void setModifyTime(Timestamp modifyTime)
	{
		this.modifyTime = modifyTime;
	}

	public String getOv()
	{
		return ov;
	}

	/**
	 * ov is the value before the change and nv the value after; both store null as "".
	 */
	public void setOv(String ov)
	{
		if (ov == null)
		{
			ov = "";
		}
		this.ov = ov;
	}

	public String getNv()
	{
		return nv;
	}

	public void setNv(String nv)
	{
		if (nv == null)
		{
			nv = "";
		}
		this.nv = nv;
	}

	public String getFieldType()
	{
		return fieldType;
	}

	public void setFieldType(String fieldType)
	{
		if(fieldType == null){
			fieldType = "";
		}
		this.fieldType = fieldType;
	}
}
