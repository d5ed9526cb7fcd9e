/*
 * Collects the report columns chosen for a query and checks each one against the available column
 * definitions. Each accepted column is given its data type and, where possible, business-object
 * item metadata. Group columns are also indexed by field name. findColumnByAllName resolves a
 * plain, table-qualified or function-wrapped field name to one of those definitions.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.dw.design.dwexception.ReportException;
import com.evvalio.bpms.dw.exec.component.chartReport.ReportColumn;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWQueryModel {

	private List<ReportColumn> value = new ArrayList();

	private Map<String,ReportColumn> groupColumn = new HashMap();
	/**
	 * findColumnByAllName reads this with int positions 0..size-1, so keys must be Integer indexes
	 * in that range. When it is null, setWillgetValue skips validation.
	 */
	private HashMap columns = null;
	private ShowRule showRule=null;
	private String category;


	public DWQueryModel(HashMap columns){
		this.columns=columns;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public ShowRule getShowRule() {
		return showRule;
	}

	public void setShowRule(ShowRule showRule) {
		this.showRule = showRule;
	}

	/**
	 * Throws ReportException when the field matches no definition. The BO item lookup uses the
	 * definition's field with everything up to its last dot removed, e.g. "T1.AMOUNT" becomes
	 * "AMOUNT". A repeated group field name replaces the earlier map entry, while the list keeps
	 * both.
	 */
	public void  setWillgetValue(ReportColumn reportColumn){
		if(columns!=null){
			Column c=this.findColumnByAllName(reportColumn.getFieldName());
			if(c==null){
				throw new ReportException("数据设置出现更改，请重新设置字段信息");
			}
			reportColumn.setDataType(c.getDataType());
			if(!UtilString.isEmpty(c.getLength())&&!UtilString.isEmpty(c.getColTable())){
				BOItemModel bm=BOCache.getInstance().getBOItemModelByBOName(c.getColTable(), c.getField().replaceAll("^.*\\.", ""));
				reportColumn.setbOItemModel(bm);
			}
		}

		this.value.add(reportColumn);
		if(reportColumn.isGroup()){
			this.groupColumn.put(reportColumn.getFieldName(), reportColumn);
		}

	}

	public List<ReportColumn> getValue() {
		return value;
	}

	public void setValue(List<ReportColumn> value) {
		this.value = value;
	}

	public Map<String,ReportColumn> getGroupColumn() {
		return groupColumn;
	}

	public void setGroupColumn(Map<String,ReportColumn> groupColumn) {
		this.groupColumn = groupColumn;
	}



	public Column findColumnByAllName(String aDotB){
		if(UtilString.isEmpty(aDotB)){
			return null;
		}
		//截取出count(F_YWMHQG) 中的F_YWMHQG
		String aDotBFunc=aDotB.replaceAll(".*\\((.*)\\)","$1");

		String [] aDotBs=aDotBFunc.split("\\.");
		if(aDotBs.length==1){
			for(int i=0,size=columns.size();i<size;i++){
				Column c=(Column) columns.get(i);
				if(c.getField().equals(aDotBs[0])){
					return c;
				}
			}
		}else if(aDotBs.length==2){
			for(int i=0,size=columns.size();i<size;i++){
				Column c=(Column) columns.get(i);
				//字段名与完整名称相同，或字段名相同且表名/表别名相同

				if(c.getField().equals(aDotBFunc)||(c.getField().equals(aDotBs[1])&&(c.getColTable().equals(aDotBs[0])||c.getColTableAlias().equals(aDotBs[0])))){
					return c;
				}
			}
		}
		return null;
	}

}
