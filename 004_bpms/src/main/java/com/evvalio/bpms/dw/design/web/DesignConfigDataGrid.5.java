package com.evvalio.bpms.dw.design.web;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDaoFactory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.util.DWSQLParser;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Design configuration of data grid views: syncs grid columns with business object items,
 * loads columns from a datasource and builds the identifier option list.
 */
public class DesignConfigDataGrid extends DesignConfig{
	String processGroupId;
	/**
	 * 同步实体字段，主要同步实体字段改变时引起的
	 * 		----字段类型改变（由BO变为虚拟字段 或者 由虚拟字段变为BO）
	 * 		----字段数据类型改变
	 * 		----字段长度改变
	 * 		----删除了字段需要更新userprofile的相关配置信息
	 */
	public String checkBOColumnChange(String dwViewId){
		DWModel awsdw = getConfigUtil(true).getAwsDwModel();
		DataGridModel dataGrid = this.getConfigUtil().getViewModelById(dwViewId).getDatagrid() ;
		String dsType = DataWindowUtil.getDataSourceType(dataGrid.getDatasource());
		String dsValue = DataWindowUtil.getDataSourceValue(this.getContext(), dataGrid.getDatasource());
		
		StringBuffer message = new StringBuffer("");
		boolean flagChange = false;
		boolean flagIsDel = false;
		if(dsType.toLowerCase().equals("bo")){
			BOModel boModel = BOCache.getInstance().getModelByEntityName(dsValue);
	      	List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);
	      	List<ColumnModel> columnList = null;
			if(dataGrid!=null){
				columnList = dataGrid.getColumn() ;
				for (BOItemModel boItem : boItems) {
					//查找实体字段对应的页面列
			      	ColumnModel col = DataWindowUtil.getColumnObjectByColumnName(columnList, boItem.getName());
					if(col!=null){
						if(col.getHandleType()==3) continue;//层级固定列不做处理
						if(col.getHandleType()!=2 && "VIRTUAL".equals(boItem.getPersistenceType())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","类型发生变化由 实体字段 变为 虚拟字段 ")+" </br>");
							col.setHandleType(2);
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}else if(col.getHandleType()==2 && !"VIRTUAL".equals(boItem.getPersistenceType())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","类型发生变化由 虚拟字段 变为 实体字段 ")+" </br>");
							col.setHandleType(0);
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}else if(!boItem.getColumnType().equals(col.getDatatype())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","类型发生变化由")+"'"+col.getDatatype()+"',"+I18nRes.findValue("_bpm.platform","变为")+"'"+boItem.getColumnType()+"'</br>");
							col.setDatatype(boItem.getColumnType());
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}else if(!boItem.getLength().equals(col.getLength()) && !"VIRTUAL".equals(boItem.getPersistenceType())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","长度发生变化由")+" "+col.getLength()+" ,"+I18nRes.findValue("_bpm.platform","变为")+" "+boItem.getLength()+" </br>");
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}
					}
				}
				//删除实体中已经删除的字段，保证页面实体字段和实体中一致
				for(int i =0;i<columnList.size();i++){
					ColumnModel col = columnList.get(i);
					if(col.getField().startsWith("_"))continue;//层次类型指定字段忽略
					if(col.getHandleType()==3) continue;//层级固定列不做处理
					BOItemModel boItem = BOCache.getInstance().getBOItemModelByBOName(dsValue, col.getField());
					if(boItem==null){//实体中不存在该字段了
						flagIsDel = true;
						columnList.remove(i);
						i--;
						DWUserProfileDaoFactory.createDWUserProfileDao().removeByViewIdAndField(dwViewId, col.getField());
						message.append(I18nRes.findValue("_bpm.platform","删除了列")+":"+col.getLabel()+"</br>");
					}
				}
				//重新排序
				if(flagIsDel){
					for (int i =0;i<columnList.size();i++) {
						ColumnModel col = columnList.get(i);
						int orderIndex =  i+1;
						col.setOrderindex(orderIndex);
					}
				}
				if(flagChange || flagIsDel)
					getConfigUtil().saveOrUpdateModel(awsdw);
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse().msg(message.toString());
		return ro.toString();
	}

	/**
	 * 获取数据源字段信息--动态生成列-以json返回
	 * @param dwViewId 视图Id
	 * @param columnJA 收集显示的列
	 * @param columnJH 收集隐藏的列
	 * @param dataSource
	 * @param dataSourceType
	 * @return 出错时的提示信息，否则为null
	 */
	public String getDatabaseColumnJSONData(String dwViewId,JSONArray columnJA,JSONArray columnJH,String dataSource,String dataSourceType,String dataBaseConn){
			//获取当前表格所有字段
		if(dataSourceType.equals("bo")){
			DataView view = this.getConfigUtil().getViewById(dwViewId);
			if(dataSource.trim().length()!=0){
				//先调用下接口重新生成sql，并实体全配置一下信息
				view.getDatagrid().setDataSource(dataSource);
				view.getDatagrid().setDataBaseConn(dataBaseConn);
				List columns = DataWindowUtil.getDataWindowColumn(this.getContext(), super.appId, view);
				String key = "";
				String value = "";
				if(columns!=null && columns.size()>0){
					int i=0;
					for(Iterator iterator = columns.iterator();iterator.hasNext();){
						GridColumn gc  = (GridColumn)iterator.next();
						if(gc!=null){
							Map itemJO = new HashMap();
							itemJO.put("ID", i);
							HashMap ht = getFieldModelValue(gc,(i+1), dwViewId,view.getDatagrid().getDataSource(),super.appId) ;//根据列名是否为系统字段确认来确定是否为系统字段，并且默认赋一些值
							Iterator it =ht.keySet().iterator();
							while(it.hasNext()){
								key = (String)it.next();
								value = (String)ht.get(key);
								itemJO.put(key, value);
							}
							itemJO.put("rowid", gc.getColumnName());
							//隐藏的列单独放入columnJH
							if(ht.get("BACKHIDE")!=null && "1".equals(ht.get("BACKHIDE"))){
								columnJH.add(itemJO);
							}else{
								columnJA.add(itemJO);
							}
							i+=1;
						}
					}
				}
			}
		}else if(dataSourceType.equals("sql")){
			if(dataSource.trim().length()!=0){  
				dataSource = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
				String sql = DataWindowUtil.getRawSQL(dataSource);
				String sqlDataSource = ("sql:"+dataSource);
				if("".equals(sql))
					return "["+I18nRes.findValue("_bpm.platform","SQL语句")+"]"+I18nRes.findValue("_bpm.platform","不能为空");
				sql = sql.replaceAll("&&&", "");
				sql = sql.replaceAll("1=1", "1=2");
				Connection conn = null;
				Statement stat = null;
				ResultSet rset = null;
				try {
					conn  = DataWindowUtil.getConnection(dataSource);
					stat = conn.createStatement();
					rset = stat.executeQuery(sql);
					if(rset != null){
					  	List<String []> tableAndAlias = new ArrayList<String[]>() ;
		    			List<GridColumn> columnsInfo = new ArrayList<GridColumn>() ;
		    			List<List<String>> starColumnInfo = new ArrayList<List<String>>();
						DWSQLParser.getTablesStructureBySqlAndConn(tableAndAlias, columnsInfo, starColumnInfo, sql, dataSource);
						ResultSetMetaData rsmd = rset.getMetaData();
						String columnName = "";
						String key = "";
						String value = "";
						HashMap ht = new HashMap();  
						int m = 0;//循环到starColumnInfo
						int t = 0;
						int k = -1;//起始位置，*时为动态长度，需要取第一个* 和 最后一个*  差值
						for(int i = 0; i < rsmd.getColumnCount(); i++){
							columnName = rsmd.getColumnLabel(i + 1).toUpperCase() ;
							GridColumn gc = new GridColumn() ;
			        		gc.setColumnType(DataWindowUtil.getTypeByDBDate(rsmd.getColumnType(i + 1)));
			        		gc.setColumnName(columnName);
			        		gc.setColumnTitle(columnName) ;
			        		if(tableAndAlias.size()==1){
			        			gc.setColumnTable(tableAndAlias.get(0)[0].trim().indexOf(" ")==-1?tableAndAlias.get(0)[0].toUpperCase():tableAndAlias.get(0)[1]);
			        			gc.setColumnTableAlias(tableAndAlias.get(0)[1]);
			        			GridColumn c = columnsInfo.get(m);
			        			gc.setColumnAlias(c.getColumnAlias());
			        			if(c.getColumnName().indexOf("*")==-1){
			        				if(!c.getColumnName().equals(columnName)){
			        					gc.setColumnName(c.getColumnName().toUpperCase());
			        				}
				        			m++;
			        			}else{
			        				if(k==-1)
			        					k=i;
			        				if(i==starColumnInfo.get(t).size()+k-1){
			        					t++;
			        					m++;
			        					k=-1;
			        				}
			        			}
			        		}else if(tableAndAlias.size()>1){
			        			GridColumn c = columnsInfo.get((m>=columnsInfo.size())?(columnsInfo.size()-1):m);
			        			if(c.getColumnName().indexOf("*")==-1){
			        				gc.setColumnTable(c.getColumnTable());
				        			gc.setColumnTableAlias(c.getColumnTableAlias());
				        			gc.setColumnAlias(c.getColumnAlias());
				        			gc.setColumnName(c.getColumnName());
				        			m++;
			        			}else{
			        				if(k==-1)
			        					k=i;
			        				if(UtilString.isEmpty(c.getColumnTable())){
			        					gc.setColumnTable(tableAndAlias.get(t)[0]);
			        					gc.setColumnTableAlias(tableAndAlias.get(t)[1]);
			        				}else{
			        					gc.setColumnTable(c.getColumnTable());
			        					gc.setColumnTableAlias(c.getColumnTableAlias());
			        				}
			        				if(i==starColumnInfo.get(t).size()+k-1){
			        					t++;
			        					m++;
			        					k=-1;
			        				}
			        			}
			        		}
			        		gc.setColumnWidth(rsmd.getColumnDisplaySize(i + 1)+"") ;
							if(gc!=null){
								Map itemJO = new HashMap();
								itemJO.put("ID", i);
								ht = getFieldModelValue(gc,(i+1), dwViewId, sqlDataSource,super.appId) ;//根据列名是否为系统字段确认来确定是否为系统字段，并且默认赋一些值
								Iterator it =ht.keySet().iterator();
								while(it.hasNext()){
									key = (String)it.next();
									value = (String)ht.get(key);
									itemJO.put(key, value);
								}
								itemJO.put("rowid", gc.getColumnName());
								columnJA.add(itemJO);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(e.getMessage()!=null && e.getMessage().indexOf("00942")>-1)//ORA-00942: 表或视图不存在(oracle针对此错误编码)
						return "sql"+I18nRes.findValue("_bpm.platform","语句")+"："+sql+I18nRes.findValue("_bpm.platform","出现错误不存在此表或视图请检查");
					else
						return "sql"+I18nRes.findValue("_bpm.platform","语句")+"："+sql+I18nRes.findValue("_bpm.platform","出现错误请检查");
				}finally{
					DataWindowUtil.dbClose(conn,dataSource);
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取对应数据源的唯一标识
	 * @param dwViewId 视图Id
	 * @param dataSource 
	 * @param dataSourceType 
	 * @return
	 */
	public String getIdentifierData(String dwViewId,String dataSource,String dataSourceType,String dataBaseConn){
		StringBuffer iDentifierBuffer = new StringBuffer();
		ConfigUtil cu = this.getConfigUtil();
		ResponseObject ro = ResponseObject.newOkResponse();
		DataView view = cu.getViewById(dwViewId);//获取视图配置信息
		AbstractDataGrid dataGrid = view.getDatagrid();
		String identifier = dataGrid.getIdentifier() ;
		if(dataSource.trim().length() == 0 && dataGrid != null){
			dataSource=dataGrid.getDataSource().trim().toUpperCase();
			if(dataSource.trim().length() > 0){
				if(dataSource.indexOf("BO:") == 0){
					//去掉实体数据源前缀
					dataSource = dataSource.substring("BO:".length());
	    		}else if(dataSource.indexOf("SQL:") == 0){
	    			//得到sql语句
	    			dataSource = dataSource.substring("SQL:".length());
	    		}
			}
		}
		String selected = "" ;
		String dsValue = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
		if(dataSourceType.toUpperCase().equals("BO")){
			if(dsValue.length()!=0){
				//先调用下接口重新生成sql，并实体全配置一下信息
				view.getDatagrid().setDataSource(dataSource);
				view.getDatagrid().setDataBaseConn(dataBaseConn);
				List columns = DataWindowUtil.getDataWindowColumn(this.getContext(), super.appId, view);
				
				if(columns!=null && columns.size()>0){
					boolean isSelect = false;
					for(Iterator iterator = columns.iterator();iterator.hasNext();){
						GridColumn gc  = (GridColumn)iterator.next();
						if(gc!=null){
							String columnName = gc.getColumnName().toUpperCase();
							
							selected = ((dataGrid!=null && dataGrid.getIdentifier().toUpperCase().equals(columnName))?" selected":"");
							if(selected.equals("")){
								if(columnName.equals("_ID")){
									//维护_id默认唯一标识
									selected = " selected";
									isSelect = true;
								}else{
									selected = "";
								}
								if(columnName.equals("_TASKID")&&!isSelect){  
									selected = " selected";
								}
							}else{
								isSelect = true ;
							}
							if(identifier.toUpperCase().equals(columnName)){
								selected = " selected";
							}
							iDentifierBuffer.append("<option value=\"").append(columnName).append("\"").append(selected).append(">").append(
									gc.getColumnTitle()).append("</option>\n");
						}
					}
				}
			}
			String sqlReference = DataWindowUtil.getDataWindowSql(this.getContext(), super.appId, view);
			ro.put("sqlReference", sqlReference);
		}else if(dataSourceType.toUpperCase().equals("SQL") && dsValue.length()!= 0){
			dataSource = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
			String sql = DataWindowUtil.getRawSQL(dataSource);
			//将"???"换为" 1=1 "，去掉"&&&"
			sql = sql.replaceAll("\\u003F\\u003F\\u003F", " 1=1 "); 
	    	sql = sql.replaceAll("&&&", "");
	    	
	    	Connection conn = null;
	    	Statement st = null;
	    	ResultSet rs = null;
		    ResultSetMetaData rsmd = null;
		    
		    String columnName = "";
		    try{   
		    	conn = DataWindowUtil.getConnection(dataSource);
		        st = conn.createStatement();	     
		        rs = st.executeQuery(sql.replaceAll("1=1", "1=2")); 
		        if(rs!=null){
		        	rsmd = rs.getMetaData();
		        	for(int i=0;i<rsmd.getColumnCount();i++){
		        		columnName = rsmd.getColumnLabel(i+1).toUpperCase() ;
		    			selected = ((dataGrid!=null && dataGrid.getIdentifier().toUpperCase().equals(columnName))?" selected":"");
		    			iDentifierBuffer.append("<option value=\"").append(columnName).append("\"").append(selected).append(">");
		    			iDentifierBuffer.append(columnName) ;
		    		    iDentifierBuffer.append("</option>\n");
		        	}	        	
		        }
	        }catch(SQLException e){
	            throw new AWSDataAccessException(e);
	        }finally{
	        	DataWindowUtil.dbClose(conn,dataSource);
	        }	        
		}
		if(iDentifierBuffer.length()==0)
			iDentifierBuffer.append("<option value=''>"+I18nRes.findValue("_bpm.platform","无唯一标识")+"</option>");
		ro.put("iDentifierSelect", iDentifierBuffer.toString());
		return ro.toString();
	}
	
	public String checkIDentifier(String columnName,String dwViewId,String dataSource,String dataSourceType,String dataBaseConn){
		ResponseObject ro = ResponseObject.newOkResponse();
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		if(engineType==0)
			return ro.toString();
		DataView dataView = this.getConfigUtil().getViewById(dwViewId);
		AbstractDataGrid dataGrid = dataView.getDatagrid();
		dataGrid.setDataBaseConn(dataBaseConn);
		if(dataSource.trim().length() == 0 && dataGrid != null){
			dataSource=dataGrid.getDataSource().trim().toUpperCase();
			if(dataSource.trim().length() > 0){
				if(dataSource.indexOf("BO:") == 0){
					//去掉实体数据源前缀
					dataSource = dataSource.substring("BO:".length());
	    		}else if(dataSource.indexOf("SQL:") == 0){
	    			//得到sql语句
	    			dataSource = dataSource.substring("SQL:".length());
	    		}
			}
		}
		String dsValue = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
		if(dataSourceType.toUpperCase().equals("BO")){
			if(dsValue.length()!=0){
				//去掉唯一列开头的"_"
				if(columnName.indexOf("_")==0)
					columnName = columnName.replaceAll("^_", "");
				if(columnName==null || "".equals(columnName)){
					return ro.msg("["+I18nRes.findValue("_bpm.platform","唯一标识列")+"]"+I18nRes.findValue("_bpm.platform","为空")+"，"+I18nRes.findValue("_bpm.platform","请检查数据源是否正确")).toString();
				}
			}
		}else if(dataSourceType.toUpperCase().equals("SQL")){
			return ro.toString();
		}
		return ro.toString();
	}
}
