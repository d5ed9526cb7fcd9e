package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Builds data grid column configuration: turns column models and grid columns into
// key/value maps and computes column widths, alignment and font styling strings.
public class DesignConfigDataGrid extends DesignConfig {

	private void getConfigColumnJSONData(JSONArray columnJA,JSONArray columnJH,String ccId, String dwViewId) {
		getConfigUtil().getAwsDwModel();
		DataGridModel dataGridModel = getConfigUtil().getViewModelById(dwViewId).getDatagrid();
		// Nothing is added unless the view's grid id matches ccId.
		if (dataGridModel == null || !dataGridModel.getId().equals(ccId))
			return;
		List<ColumnModel> columnList = dataGridModel.getColumn();
		if (columnList == null)
			return;
		String key = "";
		String value = "";
		for (int i = 0; i < columnList.size(); i++) {
			ColumnModel column = columnList.get(i);
			if (column != null) {
				Map itemJO = new HashMap<String, String>();
				itemJO.put("ID", column.getId());
				HashMap<String, String> ht = getFieldModelValue(column, i + 1, dwViewId,dataGridModel.getDatasource(), super.getAppId());
				Iterator it = ht.keySet().iterator();
				while (it.hasNext()) {
					key = (String) it.next();
					value = (String) ht.get(key);
					itemJO.put(key, value);
				}        
				// This runs after the field values are copied, so rowid always holds the column
				// id.
				itemJO.put("rowid", column.getId());
				// Columns marked BACKHIDE "1" go to columnJH; all others go to columnJA.
				if(ht.get("BACKHIDE")!=null && "1".equals(ht.get("BACKHIDE"))){
					columnJH.add(itemJO);
				} else {
					columnJA.add(itemJO);
				}
			}
		}
	}
	private HashMap<String, String> getFieldModelValue(Object obj,int orderIndex,String dwViewId,String dataSource,String appId) {
		if (obj == null)
			return null;
		String proCol="_PRIORITY,_OWNER,_TASKTITLE,_BEGINTIME,_COSTTTIME,_TRACK,_ISUNDO";
		HashMap<String, String> value = new HashMap<String, String>();
		List<ColumnModel> columnBefore = null;
		// Without a view id there are no saved columns to match, so every grid column is handled
		// as a first load.
		if (dwViewId != null)
			columnBefore = getConfigUtil().getViewModelById(dwViewId).getDatagrid().getColumn();
		if (obj instanceof ColumnModel) {
			ColumnModel col = (ColumnModel) obj;
			value.put("COLUMN_FIELD",col.getField() == null ? "" : col.getField());
			value.put("COLUMN_LABEL", col.getLabel() == null ? "" : I18nRes.findValue(appId, col.getLabel()));
			// Filtering is kept only for text columns; other types are forced to false. The
			// datatype must be non-null here.
			if (col.getDatatype().equals("文本") || col.getDatatype().equals("TEXT")) {
				value.put("COLUMN_ISFILTER", String.valueOf(col.isIsfilter()));
			} else {
				value.put("COLUMN_ISFILTER", String.valueOf(false));
			}
			value.put("COLUMN_ISCOUNT", String.valueOf(col.isCount()));				
			value.put("COLUMN_EXPORT", String.valueOf(col.isExport()));	
			value.put("COLUMN_LENGTH", col.getLength());			
			value.put("COLUMN_TABLEALIAS", col.getColTableAlias());
			value.put("COLUMN_ALIAS", col.getColALias());
			value.put("COLUMN_TABLE", col.getColTable());
			value.put("COLUMN_ISREQUIRED", col.getRequired()+"");
			value.put("COLUMN_SORT", col.getSort()==null?"":col.getSort());
			value.put("COLUMN_TABLEHEADSORT", String.valueOf(col.isTableheadsort()));
			value.put("COLUMN_FONTCOLOR", this.getfontStr(col));
			value.put("COLUMN_ACTION", col.getColumnAction());
			value.put("COLUMN_ALIGN", col.getAlign()==null?"":col.getAlign());
			value.put("COLUMN_BEHAVIOR", col.getColrefbehaviorid()==null?"":col.getColrefbehaviorid());
			value.put("COLUMN_BEHAVIORTARGET", col.getColbehaviortarget()==null?"":col.getColbehaviortarget());
			value.put("COLUMN_ISHIDDEN", String.valueOf(col.isIshidden()));
			value.put("COLUMN_ISUSEDVALUE", String.valueOf(col.isIsusedvalue()));
			value.put("COLUMN_SHOWRULE", col.getShowrule()==null?"":col.getShowrule());
			value.put("COLUMN_UPSHOWRULE", col.getUpshowrule()==null?"":col.getUpshowrule());
			value.put("COLUMN_UPSHOWRULECLASSNAME", col.getUpDataClassName()==null?"":col.getUpDataClassName());
			String ac=SecurityAcUtil.getACList(col.getId());
			value.put("COLUMN_SECURITY", ac);
			value.put("COLUMN_SECURITYLEVEL", col.getSecurityLevel()+"");
			value.put("COLUMN_EVENT", col.getEvent()==null?"":col.getEvent());			
			value.put("COLUMN_ID", col.getId()==null?"":col.getId());	
			// The saved order index is used here, not the position argument.
			value.put("ORDERINDEX", new DecimalFormat("000").format(col.getOrderindex()));			
			value.put("COLUMN_DATATYPE", col.getDatatype());		
			value.put("HANDLETYPE", col.getHandleType()+"");
			value.put("BACKHIDE", col.isBackHide()?"1":"0");
			BOItemModel mdmm  = BOCache.getInstance().getBOItemModelByBOName(DataWindowUtil.getDataSourceValue(getContext(), dataSource), col.getField());
			String displace = "";
			if (mdmm!=null){
				 displace= mdmm.getComponentId();
			}
			value.put("DISPLACE",displace);
		}else if (obj instanceof GridColumn) {
			JSONObject colWidthConfig=buildWidthConfig(getAppId());
			GridColumn gc = (GridColumn) obj;
			if (gc != null) {
				// A column already saved under the same field keeps its saved display settings.
				// Only metadata that comes from the query, plus its position, is refreshed.
				ColumnModel cm = getBeforeCMByField(columnBefore,gc.getColumnName());
				if(cm!=null){	
					//保持原设置
					setColumnHashMap(value,cm,appId);	
					value.put("COLUMN_LENGTH", gc.getColumnLength());	
					value.put("COLUMN_TABLE", gc.getColumnTable());	
					value.put("COLUMN_TABLEALIAS", gc.getColumnTableAlias());	
					value.put("COLUMN_ISREQUIRED", gc.getColumnRequired()+"");	
					// Zero-padded to three digits, so 5 becomes "005" and sorts as text in order.
					// Values of 1000 or more get four digits.
					value.put("ORDERINDEX", new DecimalFormat("000").format(orderIndex));						
					value.put("COLUMN_DATATYPE", gc.getColumnType());
					value.put("HANDLETYPE", gc.getHandleType()+"");		
					value.put("COLUMN_ALIAS", gc.getColumnAlias());	
					return value;
				}
				
				//首次加载进行字段配置默认值处理
				value.put("COLUMN_FIELD", gc.getColumnName() == null ? "" : gc.getColumnName());				
				String title = gc.getColumnTitle() == null ? "" : gc.getColumnTitle();
				// A title equal to the column name means the query gave no caption, so a known
				// system field title is used when one exists.
				if (gc.getColumnName().equals(gc.getColumnTitle())){
					title = getColumnTitle(gc.getColumnName());
				}
				// Quotes are stripped from the label before the i18n lookup.
				value.put("COLUMN_LABEL",  I18nRes.findValue(appId,title.replaceAll("['\"]", "")));
				value.put("COLUMN_LENGTH", gc.getColumnLength());	
				//添加表名
				value.put("COLUMN_TABLE", gc.getColumnTable());	
				value.put("COLUMN_TABLEALIAS", gc.getColumnTableAlias());	
				value.put("COLUMN_ALIAS", gc.getColumnAlias());	
				value.put("COLUMN_TABLE", gc.getColumnTable());	
				value.put("COLUMN_ISREQUIRED", gc.getColumnRequired()+"");	
				
				value.put("ORDERINDEX", new DecimalFormat("000").format(orderIndex));
				// _ORGID gets no COLUMN_SHOWRULE entry at all. The listed user fields default to a
				// user org selector.
				if(!gc.getColumnName().equals("_ORGID")){
					if(gc.getColumnName().equals("_UPDATEUSER") || gc.getColumnName().equals("_CREATEUSER") || gc.getColumnName().equals("_OWNER") || gc.getColumnName().equals("_TARGET")){
						//条件选择器默认配置
						value.put("COLUMN_SHOWRULE", "{\"type\": \"org\",\"orgtype\": \"user\"}");
					}else{
						value.put("COLUMN_SHOWRULE", "");
					}					
				}
				value.put("COLUMN_UPSHOWRULECLASSNAME", "");
				value.put("HANDLETYPE", gc.getHandleType()+"");	
				value.put("COLUMN_ISHIDDEN", String.valueOf(gc.isHidden()));

				value.put("COLUMN_EXPORT", String.valueOf(gc.isExport()));
				ColumnModel col=new ColumnModel();
				String displace="";
				// This is a substring test on the comma-joined list, so a column name found
				// anywhere in it keeps its own width unchanged.
				if (proCol.indexOf(gc.getColumnName())==-1){
					//判断是否有字段长度，有则根据字段类型和字段长度计算列宽度，没有则给个默认宽度
					if (!"".equals(gc.getColumnWidth())) {
						if (gc.getColumnType().equals("日期") || gc.getColumnType().equals("DATE") ){
							col.setWidth("135");
						}else{							
							col.setWidth("120");
						}
						//判断是否BO字段，并在BO里取相应类型	
						if(DataWindowUtil.getDataSourceType(dataSource).equals("bo")){
							if (gc.isBoColumn()){
								BOItemModel mdmm  = BOCache.getInstance().getBOItemModelByBOName(DataWindowUtil.getDataSourceValue(getContext(), dataSource), gc.getColumnName());
								if (mdmm!=null){														
									displace= mdmm.getComponentId();
									switch (mdmm.getComponentId()) {
										case "AWSUI.Date":											
										case "AWSUI.Time":
											col.setWidth("90");
											break;
										case "AWSUI.DateTime":
											col.setWidth("135");
											break;
										case "AWSUI.HTMLEditor":
										case "AWSUI.File":
										case "AWSUI.Textarea":
											col.setWidth("60");
											break;
										case "AWSUI.Slider":
											col.setWidth("100");
											break;
										default:
											setWidthPxByConfig(colWidthConfig,col,gc.getColumnType(),gc.getColumnWidth());
											break;
									}
								}	
							}	

						}else{
							setWidthPxByConfig(colWidthConfig,col,gc.getColumnType(),gc.getColumnWidth());
						}
					}else{
						if (gc.getColumnType().equals("日期") || gc.getColumnType().equals("DATE") ){
							col.setWidth("135");
						}else{							
							col.setWidth("120");
						}
						// With no width value, the config rules are skipped because they need a
						// numeric length. Unmatched components fall back to 120.
						if(DataWindowUtil.getDataSourceType(dataSource).equals("bo")){
							if (gc.isBoColumn()){
								BOItemModel mdmm  = BOCache.getInstance().getBOItemModelByBOName(DataWindowUtil.getDataSourceValue(getContext(), dataSource), gc.getColumnName());
								if (mdmm!=null){														
									displace= mdmm.getComponentId();
									switch (mdmm.getComponentId()) {
										case "AWSUI.Date":
										case "AWSUI.Time":
											col.setWidth("90");
											break;
										case "AWSUI.DateTime":
											col.setWidth("135");
											break;
										case "AWSUI.HTMLEditor":
										case "AWSUI.File":
										case "AWSUI.Textarea":
											col.setWidth("60");
											break;	
										case "AWSUI.Slider":
											col.setWidth("100");
											break;
										default:
											col.setWidth("120");
											break;
									}
								}	
							}
						}
					}
				}else {
					col.setWidth(gc.getColumnWidth());
				} 
				//设置对齐方式
				String align="left";
				if (gc.getColumnType().equals("日期") || gc.getColumnType().equals("DATE") || gc.getColumnName().equals("_PRIORITY")
						|| gc.getColumnName().equals("_STATUS_IMG") || gc.getColumnName().equals("_TRACK") || gc.getColumnName().equals("_PRESS")
						|| gc.getColumnName().equals("_REVOKE")){
					align="center";
				}else if(gc.getColumnType().equals("数值") || gc.getColumnType().equals("NUMBER")){
					align="right";
				}
				value.put("COLUMN_ALIGN",align);
				col.setFontsize("12px");
				value.put("COLUMN_FONTCOLOR", this.getfontStr(col));
				// Header sorting is enabled by default only for BO columns.
				value.put("COLUMN_TABLEHEADSORT", gc.isBoColumn()?"true":"false");
				value.put("COLUMN_ISUSEDVALUE", String.valueOf(gc.isUsedValue()));					
				value.put("COLUMN_DATATYPE", gc.getColumnType());					
				value.put("DISPLACE", displace);
				value.put("BACKHIDE", gc.isBackHide()?"1":"0");
			}	
		}	
		return value;
	}

	public JSONObject buildWidthConfig(String appId) {
		JSONObject colWidthConfig = new JSONObject();
		colWidthConfig.put("NUMBER", 80);//数字
		colWidthConfig.put("DATE", 90);//日期
		JSONArray textArrayDefault = new JSONArray();
		textArrayDefault.add(JSONObject.parseObject("{\"le\":10,\"width\":60}"));
		textArrayDefault.add(JSONObject.parseObject("{\"le\":32,\"width\":70}"));
		textArrayDefault.add(JSONObject.parseObject("{\"le\":36,\"width\":110}"));
		textArrayDefault.add(JSONObject.parseObject("{\"le\":128,\"width\":150}"));
		textArrayDefault.add(JSONObject.parseObject("{\"else\":true,\"width\":200}"));//其他字符宽度
		colWidthConfig.put("TEXT", textArrayDefault);
		String configStr = SDK.getAppAPI().getProperty(appId, "configDWWidth"); 
		if(!UtilString.isEmpty(configStr)) {
			try {
				// putAll replaces whole top-level keys, so a configured "TEXT" array replaces all
				// default text rules rather than merging with them. If the JSON does not parse,
				// parseObject throws before putAll runs and the defaults stay intact.
				colWidthConfig.putAll(JSONObject.parseObject(configStr));
			}catch(Exception e) {
				System.err.println(I18nRes.findValue("_bpm.platform","数据窗口字段默认宽度规则参数错误")+"："+configStr);
			}
		}
		return colWidthConfig;
	}
	/**
	 * TEXT rules are checked in array order: the first rule with "le" at or above the data length
	 * sets the width and returns. An "else" rule sets the width only if it is reached, so it
	 * belongs last. With the defaults, a length of 20 gives 70 and a length of 300 gives 200. A
	 * non-numeric length throws NumberFormatException.
	 */
	public void setWidthPxByConfig(JSONObject colWidthConfig,ColumnModel col,String type,String dataLength){
		int numWidth = colWidthConfig.getInteger("NUMBER");
		int dateWidth = colWidthConfig.getInteger("DATE");
		JSONArray textWidthArray =colWidthConfig.getJSONArray("TEXT");
		int cwidth = Integer.parseInt(dataLength);
		switch (type) {
			case "NUMBER":
				col.setWidth(numWidth + "");
				break;
			case "DATE":
				col.setWidth(dateWidth + "");
				break;
			case "TEXT":
				boolean isMatching=false;
				int size_i = textWidthArray.size();
				for(int i = 0; i < size_i; i++) {
					JSONObject t = textWidthArray.getJSONObject(i);
					// A later "le" match can still overwrite a width that an earlier "else" rule
					// set, because only the "le" branch returns.
					if(t.containsKey("le") && cwidth <= t.getInteger("le")) {
						col.setWidth(t.getString("width"));
						isMatching=true;
						return;
					}else if(t.containsKey("else") && !isMatching) {
						col.setWidth(t.getString("width"));
					}
				}
			default:
				break;
		}
	}

	/**
	 * 根据字段名获取字段配置
	 */
	private ColumnModel getBeforeCMByField(List<ColumnModel> columnBefore,String columnName){
		// The first saved column with the same field wins. Entries with handle type 3 are never
		// matched.
		if (columnBefore != null) {
			for(ColumnModel cm : columnBefore){
				 if(cm.getField().equals(columnName) && cm.getHandleType()!=3){
					return cm;
				 }
			}
		}
		return null;
	}
	/**
	 * 在表格初始化增加字段项
	 */
	public void setColumnHashMap(HashMap<String, String> value,ColumnModel cm,String appId){
		value.put("COLUMN_FIELD", cm.getField());	
		value.put("COLUMN_LABEL", I18nRes.findValue(appId,cm.getLabel()));
		value.put("COLUMN_SHOWRULE", cm.getShowrule());
		value.put("COLUMN_UPSHOWRULE",cm.getUpshowrule());
		value.put("COLUMN_UPSHOWRULECLASSNAME", cm.getUpDataClassName());	
		value.put("COLUMN_ISHIDDEN", cm.isIshidden()+"");
		value.put("COLUMN_ALIGN", cm.getAlign());	
		value.put("COLUMN_FONTCOLOR", this.getfontStr(cm));
		value.put("COLUMN_TABLEHEADSORT", cm.isTableheadsort()+"");
		value.put("COLUMN_ISUSEDVALUE", cm.isIsusedvalue()+"");			
		value.put("COLUMN_SECURITY", cm.getSecurity());
		value.put("COLUMN_SECURITYLEVEL", cm.getSecurityLevel()+"");
		value.put("COLUMN_EVENT", cm.getEvent());	
		value.put("COLUMN_ISCOUNT", cm.isCount()+"");	
		value.put("COLUMN_EXPORT", cm.isExport()+"");
		value.put("COLUMN_BEHAVIOR", cm.getColrefbehaviorid());
		value.put("COLUMN_BEHAVIORTARGET", cm.getColbehaviortarget());
		value.put("COLUMN_ISFILTER", cm.isIsfilter()+"");
		value.put("COLUMN_SORT", cm.getSort());
		value.put("COLUMN_ID", cm.getId());	
		value.put("ID", cm.getId());
		value.put("rowid", cm.getId());
	}
	/**
	 * 根据字段名获取字段标题
	 */
	public String getColumnTitle(String columnName){
		// Names that are not system fields return unchanged.
		if(DWConfigConst.DATASOURCE_SYSTEM_FIELD.containsKey(columnName))
			return (String) DWConfigConst.DATASOURCE_SYSTEM_FIELD.get(columnName);
		return columnName;
	}
	
	/**
	 * Each property is wrapped in paired markers, for example a width of "80px" gives
	 * "_colWidth{80}colWidth__colWidthUnits{px}colWidthUnits_". A null property adds nothing.
	 */
	public String getfontStr(ColumnModel col){
		StringBuffer fontStr=new StringBuffer();
		if(col!=null){
			if(col.getBgcolor()!=null)
			   fontStr.append("_backgroundColor{").append(col.getBgcolor()).append("}backgroundColor_");
			if(col.getFontcolor()!=null)
			   fontStr.append("_fontColor{").append(col.getFontcolor()).append("}fontColor_");
			if(col.getFontsize()!=null)
			   fontStr.append("_fontSize{").append(col.getFontsize()).append("}fontSize_");
			if(col.getWidth()!=null){
				String width=col.getWidth();
				if(width.trim().length()>0){
					if(width.endsWith("px")){
						 fontStr.append("_colWidth{").append(width.substring(0,width.lastIndexOf("px"))).append("}colWidth_");
				         fontStr.append("_colWidthUnits{").append("px").append("}colWidthUnits_");
					}else if(width.endsWith("%")){
						 fontStr.append("_colWidth{").append(width.substring(0,width.lastIndexOf("%"))).append("}colWidth_");
				         fontStr.append("_colWidthUnits{").append("%").append("}colWidthUnits_");
					}else{
						fontStr.append("_colWidth{").append(width).append("}colWidth_");
				        fontStr.append("_colWidthUnits{").append("px").append("}colWidthUnits_");
					}
				}else{
					fontStr.append("_colWidth{").append("}colWidth_");
			        fontStr.append("_colWidthUnits{").append("px").append("}colWidthUnits_");
				}
			}	
		}
		return fontStr.toString();
	}
}
