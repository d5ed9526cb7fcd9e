package com.evvalio.bpms.dw.design.web;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class DesignConfigDataGrid extends DesignConfig {

	String processGroupId;

	public String updateData(String dwViewId, String updateDatas,String beforeUpdateDatas, String condition,String extendParam) {
		JSONObject extendObj = UtilString.isEmpty(extendParam) ? new JSONObject() :JSONObject.parseObject(extendParam);
		ConfigUtil cu = getConfigUtil();
		UserContext me = getContext();
		DataView view = cu.getViewById(dwViewId);
		String dataSource = view.getDatagrid().getDataSource();
		view.getDatagrid().setSqlParams(new HashMap());
		String boName = dataSource.substring(dataSource.indexOf(":") + 1, dataSource.length());
		ResponseObject data = ResponseObject.newOkResponse();
		JSONArray ja = JSONArray.parseArray(updateDatas);
		JSONArray beforeDatas = JSONArray.parseArray(beforeUpdateDatas);
		int jasize = ja.size();
		BOItemModel boItemModel = null;
		for (int i = 0; i < jasize; i++) {// 获取JSON 的id 　列名 值 用"," 进行分割
			JSONObject jsonO = ja.getJSONObject(i);
			JSONObject jsonObe = beforeDatas.getJSONObject(i);
			String identifier = jsonO.getString("IDName");
			jsonObe.put("DV_IDENTIFIER", identifier);// 增加DV_IDENTIFIER
														// 标识，便于在事件中获取
			String identifierValues = jsonO.getString("IDValue");
			String[] columnNames = jsonO.getString("fieldName").split(",");
			String[] values = jsonO.getString("fieldValue").split(",");
			Column idC = DataWindowUtil.getColumnObjectByColumnName(
					view.getDatagrid().getColumns(), identifier, me); // 查找当前列所对应
																		// 的信息
			String idType = idC.getDataType();
			if (identifier.indexOf("_") > -1) {// 判断ID ID如果含有"_" 需要过滤
												// 如果不存在超过了一次"_" 只会截取第一个"_"之后的内容
				identifier = identifier.substring(identifier.indexOf("_") + 1,
						identifier.length());
			}
			int cnlength = columnNames.length;
			for (int j = 0; j < cnlength; j++) { // 开始处理每一列的内容更新
				String columnName = columnNames[j];
				String value = values[j];
				if (value.indexOf("“") > -1) {
					value = value.replaceAll("“", "\"");
				}
				Column column = cu.getColumnByField(dwViewId, columnName);
				String updateMessages = "";
				String isSuccess = "0";
				if (!"".equals(column.getUpDataClassName())) {
					Map<String, String> mp = new HashMap<String, String>();
					mp.put(columnName, value);
					updateMessages = DataWindowEvent
							.executeQuickChangedBeforeEvent(
									column.getUpDataClassName(), appId, me,
									columnName, dataSource, jsonObe, mp);
					value = mp.get(columnName);
				}
				if (dataSource.indexOf("bo:") == 0) { // bo数据更新
					Connection conn = null;
					PreparedStatement ps = null;
					int m = -255;
					try {
						conn = DataWindowUtil
								.getConnectionByDWDataSource(view.getDatagrid());
						String sql = "UPDATE " + boName + " SET " + columnName
								+ '=' + ':' + columnName + " WHERE "
								+ identifier + '=' + ':' + identifier;
						if (!updateMessages.equals("")) {// 更新前事件返回了结果
							if (updateMessages.equalsIgnoreCase("true")) {// 执行beforeupdatam
																			// 成功则执行改动
								Column c = DataWindowUtil
										.getColumnObjectByColumnName(view
												.getDatagrid().getColumns(),
												columnName, me);
								String type = c.getDataType();
								this.getSqlValue(type, value, columnName, view
										.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues,
										identifier, view.getDatagrid()
												.getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(
										sql);
								ps = jQueryParser.buildStatement(conn, view
										.getDatagrid().getSqlParams());
								if ("".equals(value)
										&& (type.equals(I18nRes
												.findValue("_bpm.platform", "日期")) || type
												.equals("DATE"))) {
									ps.setNull(1, Types.DATE, columnName);
								}

								m = ps.executeUpdate();
								if (m > 0) {
									isSuccess = "1";

									boItemModel = BOCache.getInstance()
											.getBOItemModelByBOName(boName,
													columnName);
									if (boItemModel != null
											&& boItemModel.isFileStorage()) {// 如果是文件存储需要自行处理更新流程

										String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM "
												+ boName
												+ " WHERE "
												+ identifier
												+ "=?";
										Map<String, Object> map = DBSql.getMap(
												querysql, new Object[] { identifierValues });
										map.put(columnName, value);
										BO updateBoData = new BO();
										updateBoData.setAll(map);
										m = SDK.getBOAPI().update(boName,
												updateBoData);
										m = (m == 0 ? 1 : m);
									}

									boolean isCurrency = false;
									if (boItemModel != null
											&& boItemModel
													.getComponentId()
													.equals("AWSUI.Currency")) {
										isCurrency = true;
										dataPutShowValue(
												data,
												columnName,
												getMoneyFormatVal(value,
														boItemModel, false));
									}
									if (!isCurrency) {
										dataPutShowValue(
												data,
												columnName,
												this.getShowRuleValueToName(
														boItemModel,
														columnName, value,
														processGroupId, view));
									}
								} else {
									isSuccess = "0";
								}
							} else if (updateMessages.equalsIgnoreCase("false")) {
								isSuccess = I18nRes.findValue(
										"_bpm.platform", "校验失败")
										+ "！";
							} else if (updateMessages.equalsIgnoreCase("1")) {
								isSuccess = "1";
								dataPutShowValue(
										data,
										columnName,
										this.getShowRuleValueToName(
												boItemModel, columnName, value,
												processGroupId, view));
							} else if (updateMessages.equalsIgnoreCase("0")) {
								isSuccess = "0";
							} else {
								isSuccess = updateMessages;
							}
						} else {// 数据为空
							Column c = DataWindowUtil
									.getColumnObjectByColumnName(view
											.getDatagrid().getColumns(),
											columnName, me);
							String type = c.getDataType();
							boItemModel = BOCache.getInstance()
									.getBOItemModelByBOName(boName, columnName);

							if (boItemModel != null
									&& boItemModel.isFileStorage()) {// 如果是文件存储需要自行处理更新流程

								String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM "
										+ boName
										+ " WHERE "
										+ identifier
										+ "=?";
								Map<String, Object> map = DBSql.getMap(querysql,
										new Object[] { identifierValues });
								map.put(columnName, value);
								BO updateBoData = new BO();
								updateBoData.setAll(map);
								m = SDK.getBOAPI().update(boName, updateBoData);
								m = (m == 0 ? 1 : m);
							}

							if (m == -255) {
								this.getSqlValue(type, value, columnName, view
										.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues,
										identifier, view.getDatagrid()
												.getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(
										sql);
								ps = jQueryParser.buildStatement(conn, view
										.getDatagrid().getSqlParams());
								if ("".equals(value)
										&& (type.equals(I18nRes
												.findValue("_bpm.platform", "日期")) || type
												.equals("DATE"))) {
									ps.setNull(1, Types.DATE, columnName);
								}
								m = ps.executeUpdate();
							}
							if (m > 0) {
								isSuccess = "1";
								boolean isCurrency = false;
								if (boItemModel != null
										&& boItemModel.getComponentId()
												.equals("AWSUI.Currency")) {
									isCurrency = true;
									dataPutShowValue(
											data,
											columnName,
											getMoneyFormatVal(value,
													boItemModel, false));
								}

								if (!isCurrency) {
									dataPutShowValue(
											data,
											columnName,
											this.getShowRuleValueToName(
													boItemModel, columnName,
													value, processGroupId, view));
								}
							} else {
								isSuccess = "0";
							}

						}
					} catch (SQLException e) {
						e.printStackTrace();
						throw new AWSDataAccessException(e.toString(), e);
					} finally {
						DBSql.close(conn, ps, null);
					}
					if (!"1".equals(isSuccess)) {
						isSuccess = "0".equals(isSuccess) ? I18nRes.findValue(
								"_bpm.platform", "保存失败") : isSuccess;
						data.err(isSuccess);
						return data.toString();
					}
				} else { // 数据源为接口
					if (column.getUpDataClassName().equals("")) {
						updateMessages = I18nRes
								.findValue("_bpm.platform",
										"该数据窗口模型数据源为数据源如果要修改规则请实现事件");
						data.warn(updateMessages);
						return data.toString();
					}
					if (updateMessages.equalsIgnoreCase("false")) {
						isSuccess = I18nRes.findValue("_bpm.platform", "校验失败");
						data.warn(isSuccess);
					} else if (updateMessages.equalsIgnoreCase("true")) {
						isSuccess = I18nRes.findValue("_bpm.platform", "保存成功");
						data.ok(isSuccess);
						dataPutShowValue(
								data,
								columnName,
								this.getShowRuleValueToName(null, columnName,
										value, processGroupId, view));
					} else if (updateMessages.equalsIgnoreCase("1")) {
						isSuccess = "1";
						dataPutShowValue(
								data,
								columnName,
								this.getShowRuleValueToName(null, columnName,
										value, processGroupId, view));
					} else if (updateMessages.equalsIgnoreCase("0")) {
						isSuccess = "0";
						data.err(I18nRes.findValue("_bpm.platform", "保存失败"));
					} else {
						isSuccess = updateMessages;
						data.warn(isSuccess);
					}
				}

			}
		}
		if (extendObj.getBoolean("isCount") != null && extendObj.getBoolean("isCount")) {
			data.put("totalnum", sumDataByColumn(me,view,condition, boItemModel,extendObj));
		}
		return data.toString();
	}
	
	
	/**
	 * @Description [修改直接对BO进行操作]
	 */
	@Deprecated
	public String updateBO(String dwViewId, String updateDatas,String beforeUpdateDatas, String countName, boolean isCount, String condition,String limit, String page) {
		ConfigUtil cu = getConfigUtil();
		UserContext me = getContext();
		DataView view = cu.getViewById(dwViewId);
		String dataSource = view.getDatagrid().getDataSource();
		view.getDatagrid().setSqlParams(new HashMap());
		String boName = dataSource.substring(dataSource.indexOf(":") + 1, dataSource.length());
		ResponseObject data = ResponseObject.newOkResponse();
		JSONArray ja = JSONArray.parseArray(updateDatas);
		JSONArray beforeDatas = JSONArray.parseArray(beforeUpdateDatas);
		int jasize = ja.size();
		BOItemModel boItemModel = null;
		for (int i = 0; i < jasize; i++) {// 获取JSON 的id 　列名 值 用"," 进行分割
			JSONObject jsonO = ja.getJSONObject(i);
			JSONObject jsonObe = beforeDatas.getJSONObject(i);
			String identifier = jsonO.getString("IDName");
			jsonObe.put("DV_IDENTIFIER", identifier);//增加DV_IDENTIFIER 标识，便于在事件中获取
			String identifierValues = jsonO.getString("IDValue");
			String[] columnNames = jsonO.getString("fieldName").split(",");
			String[] values = jsonO.getString("fieldValue").split(",");
			Column idC = DataWindowUtil.getColumnObjectByColumnName(view.getDatagrid().getColumns(),identifier, me); // 查找当前列所对应的信息
			String idType = idC.getDataType();
			if (identifier.indexOf("_") > -1) {// 判断ID ID如果含有"_" 需要过滤 如果不存在超过了一次"_" 只会截取第一个"_"之后的内容
				identifier = identifier.substring(identifier.indexOf("_") + 1,identifier.length());
			}
			int cnlength = columnNames.length;
			for (int j = 0; j < cnlength; j++) { // 开始处理每一列的内容更新
				String columnName = columnNames[j];
				String value = values[j];
				if(value.indexOf("“") > -1) {
					value = value.replaceAll("“", "\"");
				}
				Column column = cu.getColumnByField(dwViewId, columnName);
				String updateMessages = "";
				String isSuccess = "0";
				if (!"".equals(column.getUpDataClassName())) {
					Map<String, String> mp = new HashMap<String, String>();
					mp.put(columnName, value);
					updateMessages = DataWindowEvent.executeQuickChangedBeforeEvent(column.getUpDataClassName(), appId, me, columnName,dataSource, jsonObe, mp);
					value = mp.get(columnName);
				}
				if (dataSource.indexOf("bo:") == 0) { // bo数据更新
					Connection conn = null;
					PreparedStatement ps = null;
					int m = -255;
					try {
						conn = DataWindowUtil.getConnectionByDWDataSource(view.getDatagrid());
						String sql = "UPDATE " + boName + " SET " + columnName + '=' + ':' + columnName + " WHERE " + identifier + '=' + ':' + identifier;
						if(!updateMessages.equals("")){//更新前事件返回了结果
							if(updateMessages.equalsIgnoreCase("true")){//执行beforeupdatam 成功则执行改动	               		 
								Column c = DataWindowUtil.getColumnObjectByColumnName(view.getDatagrid().getColumns(), columnName, me);
								String type = c.getDataType();
								this.getSqlValue(type, value, columnName, view.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues, identifier, view.getDatagrid().getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(sql);
								ps = jQueryParser.buildStatement(conn,view.getDatagrid().getSqlParams());                			
								if("".equals(value) && (type.equals(I18nRes.findValue("_bpm.platform", "日期")) || type.equals("DATE"))){
									ps.setNull(1, Types.DATE, columnName);
								}
								
								m = ps.executeUpdate();
								if (m > 0) {
									isSuccess = "1";
									
									boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, columnName);
									if (boItemModel != null && boItemModel.isFileStorage()) {// 如果是文件存储需要自行处理更新流程
										
										String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM " + boName + " WHERE " + identifier + "=?";
										Map<String, Object> map = DBSql.getMap(querysql, new Object[] { identifierValues });
										map.put(columnName, value);
										BO updateBoData = new BO();
										updateBoData.setAll(map);
										m = SDK.getBOAPI().update(boName, updateBoData);
										m = (m == 0 ? 1 : m);
									}
									
									if(boItemModel!=null && boItemModel.getComponentId().equals("AWSUI.Currency")){
										value = getMoneyFormatText(value,boItemModel,false);
									}
									dataPutShowValue(data,columnName,this.getShowRuleValueToName(boItemModel,columnName,value,processGroupId,view));
								}else{
									isSuccess = "0";
								}
	                       } else if (updateMessages.equalsIgnoreCase("false") ) {
	    	                    isSuccess = I18nRes.findValue("_bpm.platform", "校验失败") + "！";
	    	                } else if (updateMessages.equalsIgnoreCase("1")) {
	    	                    isSuccess = "1";
	    	                    dataPutShowValue(data,columnName,this.getShowRuleValueToName(boItemModel,columnName,value,processGroupId,view));
	    	                } else if (updateMessages.equalsIgnoreCase("0")) {
	    	                    isSuccess = "0";
	    	                } else {
	    	                    isSuccess = updateMessages;
	    	                }
	                    }else {//数据为空
	                    	Column c = DataWindowUtil.getColumnObjectByColumnName(view.getDatagrid().getColumns(), columnName, me);
							String type = c.getDataType();
							boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, columnName);
	                    	
	                    	if(boItemModel != null && boItemModel.getColumnType().equals("BIGTEXT")){//如果是BigText 需要单独处理 特殊处理
	                			String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM "+ boName +" WHERE "+identifier+"=?";
	                			Map<String, Object> map = DBSql.getMap(querysql,new Object[]{ identifierValues });
	                			map.put(columnName, value);
	                			BO updateBoData = new BO();
	                			updateBoData.setAll(map);
	                			m = SDK.getBOAPI().update(boName, updateBoData);
	                			m = (m==0?1:m);
	                		}
	                		
                        	if(m == -255){
	                    		this.getSqlValue(type, value, columnName, view.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues, identifier, view.getDatagrid().getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(sql);
								ps = jQueryParser.buildStatement(conn,view.getDatagrid().getSqlParams());                			
								if("".equals(value) && (type.equals(I18nRes.findValue("_bpm.platform", "日期")) || type.equals("DATE"))){
									ps.setNull(1, Types.DATE, columnName);
								}
								m = ps.executeUpdate();
							}                    			
	                    	if (m > 0) {
		                        isSuccess = "1";  
		                        if(boItemModel!=null && boItemModel.getComponentId().equals("AWSUI.Currency")){
									value = getMoneyFormatText(value,boItemModel,false);
								}
		                        dataPutShowValue(data,columnName,this.getShowRuleValueToName(boItemModel,columnName,value,processGroupId,view));
		                    }else{
		                    	isSuccess = "0";
		                    }

	                    }
					} catch (SQLException e) {
						e.printStackTrace();
						throw new AWSDataAccessException(e.toString(), e);
					} finally {
						DBSql.close(conn, ps, null);
					}
					if (!"1".equals(isSuccess)) {
						isSuccess = "0".equals(isSuccess) ? I18nRes.findValue("_bpm.platform", "保存失败") : isSuccess;
	            		data.err(isSuccess);
	            		return data.toString();
					}
				}else{  //数据源为接口
					if( column.getUpDataClassName().equals("")){
						updateMessages = I18nRes.findValue("_bpm.platform", "该数据窗口模型数据源为数据源如果要修改规则请实现事件");
						data.warn(updateMessages);
						return data.toString();
					}
					if(updateMessages.equalsIgnoreCase("false")){
						isSuccess = I18nRes.findValue("_bpm.platform", "校验失败");
						data.warn(isSuccess);
					}else if(updateMessages.equalsIgnoreCase("true")){
						isSuccess =  I18nRes.findValue("_bpm.platform", "保存成功");
						data.ok(isSuccess);
						dataPutShowValue(data,columnName,this.getShowRuleValueToName(null,columnName,value,processGroupId,view));
					}else if (updateMessages.equalsIgnoreCase("1")) {
						isSuccess = "1";
						dataPutShowValue(data,columnName,this.getShowRuleValueToName(null,columnName,value,processGroupId,view));
					} else if (updateMessages.equalsIgnoreCase("0")) {
						isSuccess = "0";
						data.err(I18nRes.findValue("_bpm.platform", "保存失败"));
					}else{
						isSuccess = updateMessages;
						data.warn(isSuccess);
					}
				}
				
			}
		}
		if (isCount) {
			data.put("totalnum",sumByColumn(me,view,condition, countName, limit,page, boItemModel));
		}
		return data.toString();
	}

}
