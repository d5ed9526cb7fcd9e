package com.evvalio.bpms.dw.design.web;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.constant.BOConst;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DesignConfigDataGrid extends DesignConfig{

	String processGroupId;
	UserContext _user;

	public String saveSetting(String dwViewId, DataGrid tempDataGrid, String columns, String categoryName, int dwType, int dwReportType, Map mapContents)
	{
		String reportExtend = null;
		String dataParams = null;

		List<ColumnModel> oldColumnsList = new ArrayList<ColumnModel>();
		if(mapContents != null){
			reportExtend = (String)mapContents.get("reportExtend");
			dataParams = (String)mapContents.get("dataParams");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ConfigUtil cu = this.getConfigUtil(true);		
		DWModel awsdw = cu.getAwsDwModel();

		// A null category and a dwType of -1 mean the stored value is left unchanged.
		if(null != categoryName) awsdw.setCategoryName(categoryName);
		if(-1 != dwType) awsdw.setDwType(dwType);

		String dsType = DataWindowUtil.getDataSourceType(tempDataGrid.getDataSource());
		String boname = DataWindowUtil.getDataSourceValue(getContext(),tempDataGrid.getDataSource());
		String info = "";
		if(dsType.equals("bo")){
			// "-2" is returned as msg when a BO source has no process group. The save still goes
			// ahead.
			if(processGroupId.equals("")) info="-2";
		}
		
		DataViewModel dvModel = cu.getViewModelById(dwViewId);
		
		// For report type 2, the keys in reportExtend overwrite the matching keys of the stored
		// setting and other keys are kept. The setting is stored escaped.
		if(awsdw.getDwType() == 2 && !UtilString.isEmpty(reportExtend)){
			
			String set = JavascriptEscape.unescape(dvModel.getReportSetting());
			if(UtilString.isEmpty(set)){
				dvModel.setReportSetting(JavascriptEscape.escape(reportExtend));
			}else{
				JSONObject jo = JSONObject.parseObject(set);
				jo.putAll(JSONObject.parseObject(reportExtend));
				dvModel.setReportSetting(JavascriptEscape.escape(jo.toJSONString()));
			}
		}
		
		if(dataParams != null){
			dvModel.setDataParams(dataParams);
		}
		/**** 解析从客户端传过来的dataWindow列信息 ****/
		List<ColumnModel> columnsList = getColumnJsonArrayToHash(columns);
		DataGridModel dataGrid = dvModel.getDatagrid();
		boolean isCreate = false;
		//新建智能模型
		if (dataGrid.getColumn() != null && dataGrid.getColumn().size() == 0) {
			isCreate = true;
		}
		String oldDataSource = dataGrid.getDatasource();
		// These two flags are taken from the stored grid before any reset and copied back below,
		// so the stored values win over the incoming ones and survive a regenerated grid.
		tempDataGrid.setAutoSearch(dataGrid.isAutoSearch());
		tempDataGrid.setShowCheckBox(dataGrid.isShowCheckBox());
		if(dsType.equals("bo")){
			
			DataView view = cu.getViewById(dwViewId);
			// For these view categories, a BO that any of the group's forms shows as a grid is
			// rejected with ids "-1". This returns before saveOrUpdateModel, so nothing is
			// persisted.
			if(view.getCategory().equals("我的待办视图")||view.getCategory().equals("我的已办视图")||view.getCategory().equals("发起跟踪视图")){
				List<FormModel> formModelList = DataWindowUtil.getFormModels(appId,this.processGroupId);
				for(FormModel fromModel : formModelList){
					BOModel mdm = BOCache.getInstance().getModelByEntityName(boname);
					List<FormItemModel> items = fromModel.getFormItems();
					if(items != null){
						for (FormItemModel sm : items){
							if(sm.getBoModelId().equals(mdm.getId()) && sm.isGrid()){
								//该业务对象在表单中被点亮为数据列表,不能被设置为视图类型为待办视图：-1
								ro.put("ids", "-1");
								ro.put("msg", view.getCategory());
								return ro.toString();
							}
						}
					}
				}
			}
			ro.put("hasDBImp", DataWindowUtil.hasDBImp(_user,tempDataGrid.getDataSource()));
		}
		if(oldDataSource != null && !"".equals(oldDataSource) && oldDataSource.trim().length()>0){
			if(!tempDataGrid.getDataSource().equals(oldDataSource)){
				//数据源发生了改变，则需要重新读取DW，保存设置
				String event = dataGrid.getEvent();
				dataGrid = cu.deleteDataGridByViewId(dwViewId);
				dataGrid.setEvent(event);
			}
		
			if(dsType.equals("sql"))
			{
				//若标识之前是配置中心，确又不是，或相反，则重新生成DataGrid
				boolean tmpiscc = DataWindowUtil.isCCDataSource(DataWindowUtil.getDataSourceValue(getContext(), oldDataSource));
				boolean iscc = DataWindowUtil.isCCDataSource(DataWindowUtil.getDataSourceValue(getContext(), tempDataGrid.getDataSource()));
				// Switching between a config-center source and any other source rebuilds the grid.
				if(	tmpiscc != iscc)
				{
					dataGrid = cu.deleteDataGridByViewId(dwViewId);
				}			
							
				//如果SQL修改了，则删除后重来
				String oldSql = "";
				oldSql = DataWindowUtil.getRawSQL(DataWindowUtil.getDataSourceValue(getContext(),oldDataSource));
				oldSql = oldSql.trim();
				// Only the part before the first "where" (in any case) is compared, so editing
				// just the filter keeps the columns. For example, "SELECT a FROM t WHERE x=1" and
				// "select a from t where y=2" both become "select a from t" and do not reset the
				// grid.
				if(oldSql.toLowerCase().indexOf("where")>-1) oldSql = oldSql.substring(0,oldSql.toLowerCase().indexOf("where"));
				oldSql = oldSql.trim();
				oldSql = oldSql.toLowerCase();
				String newSql = "";
				newSql = DataWindowUtil.getRawSQL(DataWindowUtil.getDataSourceValue(getContext(),tempDataGrid.getDataSource()));
				newSql = newSql.trim();
				if(newSql.toLowerCase().indexOf("where")>-1) newSql = newSql.substring(0,newSql.toLowerCase().indexOf("where"));
				newSql = newSql.trim();
				newSql = newSql.toLowerCase();

				if(oldSql.length()!= newSql.length()||!oldSql.equals(newSql))
				{
					dataGrid = cu.deleteDataGridByViewId(dwViewId);
				}			
			}
		}
		// This is read after any reset and before the client columns replace the list, so the
		// response carries the columns that were just overwritten.
		oldColumnsList = dataGrid.getColumn();
		dataGrid.setPagesize(tempDataGrid.getPageSize());
		dataGrid.setIsmultiple(tempDataGrid.getIsMultiple());
		dataGrid.setShowCheckBox(tempDataGrid.isShowCheckBox());
		dataGrid.setIsshownumbercol(tempDataGrid.getIsShowNumbercol());
		dataGrid.setShownumbercolwidth(tempDataGrid.getShowNumberColWidth());

		dataGrid.setDataBaseConn(tempDataGrid.getDataBaseConn());
		dataGrid.setRowDefHeight(tempDataGrid.getRowDefHeight());
		dataGrid.setNumberCellTotal(tempDataGrid.isNumberCellTotal());
		dataGrid.setFreezeCols(tempDataGrid.getFreezeCols());
		dataGrid.setAutoSearch(tempDataGrid.isAutoSearch());
		dataGrid.setCustomSet(tempDataGrid.isCustomSet());
		dataGrid.setWrap(tempDataGrid.isWrap());
		dataGrid.setNowrapTitle(tempDataGrid.isNowrapTitle());
		dataGrid.setDatasource(tempDataGrid.getDataSource());
		dataGrid.setCountSql(tempDataGrid.getCountSql());
		dataGrid.setExtendsql(tempDataGrid.getExtendSql());
		dataGrid.setIdentifier(tempDataGrid.getIdentifier());
        dataGrid.setRefbehaviorid(tempDataGrid.getRefBehaviorId());
        dataGrid.setBehaviorConfig(tempDataGrid.getBehaviorConfig());
        dataGrid.setBehaviortarget(tempDataGrid.getBehaviorTarget());
        dataGrid.setSelect(tempDataGrid.isSelect());
		dataGrid.setColumn(columnsList);
		String datasource = "";
		String datasourcetype = "";
		if(dataGrid!=null)
		{
			datasource = dataGrid.getDatasource();
			if(!datasource.equals("")&&datasource.indexOf(":")>-1)
			{
				datasourcetype = datasource.split(":")[0];
			}
		}
		awsdw.setUpdateUser(_user.getUID());
		cu.saveOrUpdateModel(awsdw);
		List<JSONObject> notifyData = new ArrayList<JSONObject>();
		// A new model notifies linked smart models right away. Otherwise isCreate and boname are
		// returned, the values smartUpdateDWModel takes together with oldColumnsList.
		if(isCreate){
			// The setting defaults to true when the property is missing.
			boolean updateDWSmartRelateDW = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform","updateDWSmartRelateDW", true);
			if(updateDWSmartRelateDW){
				notifyData = SmartModellerHelper.findDWModelAssociated(getContext(),awsdw,dataGrid,boname,isCreate,dvModel.getLabel(),"");
				ro.put("notifyData",notifyData);
			}
		}else{
			ro.put("isCreate",isCreate);
			ro.put("boname",boname);
		}
		ro.put("oldColumnsList",oldColumnsList);
		ro.put("ids", dataGrid.getId());
		ro.put("msg", info);
		return ro.toString();
	}

	/**
	 * 查找与该数据窗口视图关联的智能模型，返回需要通知的数据
	 */
	public String smartUpdateDWModel(String dwViewId,String boname,boolean isCreate,String oldColumnsList){
		ResponseObject rs = ResponseObject.newOkResponse();
		List<JSONObject> notifyData = new ArrayList<JSONObject>();

		ConfigUtil cu = this.getConfigUtil(true);
		DataViewModel dvModel = cu.getViewModelById(dwViewId);
		DWModel awsdw = cu.getAwsDwModel();
		DataGridModel dataGrid = dvModel.getDatagrid();
		boolean updateDWSmartRelateDW = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform","updateDWSmartRelateDW", true);
		if(updateDWSmartRelateDW){
			notifyData = SmartModellerHelper.findDWModelAssociated(getContext(),awsdw,dataGrid,boname,isCreate,dvModel.getLabel(),oldColumnsList);
			rs.put("notifyData",notifyData);
		}
		return rs.toString();
	}


	//按列类型读取列数据：1为数据库字段，0为配置列
	public String getDataColumnJSONData(String ccId,String dwViewId,String dataSourceType,String dataSource,int columnType,String dataBaseConn)
	{
		JSONArray columnJA = new JSONArray();
		JSONArray columnJH = new JSONArray();
		String msg = null;
		if(columnType == 1)//数据库中的字段
		{
			msg = getDatabaseColumnJSONData(dwViewId,columnJA,columnJH,dataSource,dataSourceType,dataBaseConn);
		}
		else if(columnType == 0)
		{
			getConfigColumnJSONData(columnJA,columnJH,ccId,dwViewId);
		}
		// An error message from reading the database columns ends the call with an error response.
		if(msg != null)return ResponseObject.newErrResponse(msg).toString();
		JSONObject jo = new JSONObject();
		JSONArray columnSys = new JSONArray();
		if(dataSourceType.equals("bo"))//如果是业务对象	
		{
			int hsize = columnJH.size();
			// Removing while walking by index: the size and i are both decremented so the next
			// element is not skipped.
			for(int i=0;i<hsize;i++){
				JSONObject col = columnJH.getJSONObject(i);
				// Underscores are stripped before comparing, so "_ID" is matched against a
				// constant without the underscore.
				String field = DataWindowUtil.jsonNullDef(col, "COLUMN_FIELD").replace("_","");
				if(field.equals(BOConst.BO_COLUMN[0])||field.equals(BOConst.BO_COLUMN[2])){
					columnSys.add(col);
					columnJH.remove(i);
					hsize--;
					i--;
				}
			}

			// The table name is the data source with its "bo:" prefix removed.
			String tableName = dataSource.replace("bo:", "");
			int asize = columnJA.size();
			for(int i=0;i<asize;i++){
				JSONObject col = columnJA.getJSONObject(i);
				BOItemModel mm = BOCache.getInstance().getBOItemModelByBOName(tableName,col.getString("COLUMN_FIELD"));
				if(mm != null){
					col.put("BOTYPE",mm.getComponentId());
				}
				String field = DataWindowUtil.jsonNullDef(col, "COLUMN_FIELD").replace("_","");
				if(field.equals(BOConst.BO_COLUMN[0])||field.equals(BOConst.BO_COLUMN[2])){
					// Only the system columns moved out of gridData get the BACKHIDE mark. Those
					// from the hidden rows keep their own fields.
					col.put("BACKHIDE","1");
					columnSys.add(col);
					columnJA.remove(i);
					asize--;
					i--;
				}
			}

			// When no system column is found, two hidden columns _ID and _BINDID with fixed ids
			// are supplied, so sysRows is never empty for a BO source.
			if(columnSys.size()==0){
				columnSys = JSONArray.parseArray("[{\"COLUMN_ISFILTER\":\"false\",\"COLUMN_SHOWRULE\":\"\",\"COLUMN_ISCOUNT\":\"false\",\"COLUMN_TABLEHEADSORT\":\"false\",\"COLUMN_UPSHOWRULECLASSNAME\":\"\",\"COLUMN_ID\":\"obj_cc64014d336249cd85c6d453c046d59e\",\"COLUMN_ALIGN\":\"left\",\"ORDERINDEX\":\"011\",\"HANDLETYPE\":\"1\",\"COLUMN_EVENT\":\"\",\"COLUMN_SECURITY\":\"\",\"ID\":\"obj_cc64014d336249cd85c6d453c046d59e\",\"DISPLACE\":\"\",\"COLUMN_LABEL\":\"业务表ID\",\"COLUMN_BEHAVIOR\":\"\",\"COLUMN_DATATYPE\":\"TEXT\",\"COLUMN_LENGTH\":\"36\",\"COLUMN_ISREQUIRED\":\"0\",\"COLUMN_ISHIDDEN\":\"true\",\"COLUMN_BEHAVIORTARGET\":\"\",\"COLUMN_FIELD\":\"_ID\",\"COLUMN_SORT\":\"\",\"COLUMN_UPSHOWRULE\":\"\",\"COLUMN_FONTCOLOR\":\"_backgroundColor{}backgroundColor__fontColor{}fontColor__fontSize{12px}fontSize__colWidth{120}colWidth__colWidthUnits{px}colWidthUnits_\",\"COLUMN_EXPORT\":\"false\",\"rowid\":\"obj_cc64014d336249cd85c6d453c046d59e\",\"COLUMN_ISUSEDVALUE\":\"true\",\"BACKHIDE\":\"1\"}, {\"COLUMN_ISFILTER\":\"false\",\"COLUMN_SHOWRULE\":\"\",\"COLUMN_ISCOUNT\":\"false\",\"COLUMN_TABLEHEADSORT\":\"false\",\"COLUMN_UPSHOWRULECLASSNAME\":\"\",\"COLUMN_ID\":\"obj_6efe557a8e8247de8217fa19ea382055\",\"COLUMN_ALIGN\":\"left\",\"ORDERINDEX\":\"012\",\"HANDLETYPE\":\"1\",\"COLUMN_EVENT\":\"\",\"COLUMN_SECURITY\":\"\",\"ID\":\"obj_6efe557a8e8247de8217fa19ea382055\",\"DISPLACE\":\"\",\"COLUMN_LABEL\":\"流程实例ID\",\"COLUMN_BEHAVIOR\":\"\",\"COLUMN_DATATYPE\":\"TEXT\",\"COLUMN_LENGTH\":\"36\",\"COLUMN_ISREQUIRED\":\"0\",\"COLUMN_ISHIDDEN\":\"true\",\"COLUMN_BEHAVIORTARGET\":\"\",\"COLUMN_FIELD\":\"_BINDID\",\"COLUMN_SORT\":\"\",\"COLUMN_UPSHOWRULE\":\"\",\"COLUMN_FONTCOLOR\":\"_backgroundColor{}backgroundColor__fontColor{}fontColor__fontSize{12px}fontSize__colWidth{120}colWidth__colWidthUnits{px}colWidthUnits_\",\"COLUMN_EXPORT\":\"false\",\"rowid\":\"obj_6efe557a8e8247de8217fa19ea382055\",\"COLUMN_ISUSEDVALUE\":\"true\",\"BACKHIDE\":\"1\"}]");
			}
		}
		jo.put("gridData", columnJA);
		jo.put("sysHideRows", columnJH);
		jo.put("sysRows", columnSys);
		return jo.toString();
	}
}
