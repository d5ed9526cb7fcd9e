package com.evvalio.bpms.dw.design.dataview;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

/**
 *  定制不同类型的数据视图特有的功能：
 *  取sqlstatment,解析特有的列值
 */
public interface IDataViewCategory {
	
	/**
	 * 返回sql陈述句
	 */
	public String getViewSQL(DataView view);
	
	/**
	 * 检测用作指定值得字段是否能真的用作主键
	 */
	public boolean checkIdentifierColumn( DataView view );
	
	/**
	 * 返回默认排序语句
	 */
	public String getViewSQLDefaultOrderByStatement(DataView view);
	
	/**
	 * 返回扩展字段
	 */
	public List getExtendColumn(DataView view);
	
	/**
	 * 获取一行的通用性属性数据，验证是否可删除，待办值（T表值）等，返回行json
	 */
	public JSONObject getCommonColumnValue(Connection conn, ResultSet rset, DataView view);
	
	/**
	 * 获取一行的扩展属性的值
	 */
	public JSONObject getExtendColumnValue(Connection conn, ResultSet rset, DataView view);
}
