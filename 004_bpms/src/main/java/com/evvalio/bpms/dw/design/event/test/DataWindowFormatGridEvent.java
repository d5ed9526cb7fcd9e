/*
 * Adds computed display columns to a grid. For each row it scans the columns and builds a
 * status-icon NAME_SHOW_RULE_SUFFIX column for NAME and a fixed-text NAME1_SHOW_RULE_SUFFIX column
 * for NAME1. These are put into the row after the scan, and the same grid object is returned.
 * formatGridExport gives the export text of the NAME field.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.DataWindowFormatGridEventInterface;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.data.grid.Grid;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.dw.exec.data.grid.GridRow;
import com.evvalio.bpms.server.UserContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataWindowFormatGridEvent implements DataWindowFormatGridEventInterface {

	@Override
	public Grid formatGrid(UserContext me, Grid grid) {
		List<GridRow> rows = grid.getRows();
		Iterator<GridRow> rowit = rows.iterator();
		while(rowit.hasNext()){
			GridRow gridRow = rowit.next();
			List<GridColumn> columns = gridRow.getCols();
			// New columns are collected here and put into the row only after the column iterator
			// finishes. This way the row is not changed while its columns are being iterated.
			List<GridColumn> newColumns = new ArrayList<GridColumn>();
			Iterator<GridColumn> colit = columns.iterator();
			while(colit.hasNext()){
				GridColumn gridColumn = colit.next();
				
				String columnName = gridColumn.getColumnName();
				String columnValue = gridColumn.getColumnValue();
				int doFormat = 0;
				if("NAME".equals(columnName)){
					// A NAME column with a null value takes the default branch
					// of this switch.
					switch(columnValue == null ? "" : columnValue){
					case "0":
						columnValue = "<img src=../apps/_bpm.platform/img/model/form_designer/error.png border=0/>";
						break;
					case "1":
						columnValue = "<img src=../apps/_bpm.platform/img/model/form_designer/ok.png border=0/>";
						break;
					default:
						columnValue = "<img src=../apps/_bpm.platform/img/model/form_designer/warn.png border=0/>";
					}
					GridColumn newGridColumn = new GridColumn();
					newGridColumn.setColumnName(columnName + "_SHOW_RULE_SUFFIX");
					newGridColumn.setColumnValue(columnValue, true);
					newColumns.add(newGridColumn);
					doFormat ++;
				}
				
				if("NAME1".equals(columnName)){
					GridColumn newGridColumn = new GridColumn();
					newGridColumn.setColumnName(columnName + "_SHOW_RULE_SUFFIX");
					newGridColumn.setColumnValue("执行格式化的字段测试", true);
					newColumns.add(newGridColumn);
					doFormat ++;
				}
				
				// Scanning a row stops once two suffix columns have been built, for example after
				// NAME and then NAME1. The remaining columns are not examined.
				if(doFormat == 2){
					break;
				}
			}	
			for(GridColumn newGridColumn : newColumns) {
				gridRow.putColumn(newGridColumn);
			}
		}
		return grid;
	}
	
	public String formatGridExport(UserContext me, ResultSet rs, Column colModel, String fieldId) {
		String value = null;
		try{
			if (fieldId.equals("NAME")) {
				// Only NAME is handled: a stored value A exports as A666666. Other fields and a
				// SQLException give null.
				value = rs.getString(fieldId)+"666666";
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		return value;
	}

}
