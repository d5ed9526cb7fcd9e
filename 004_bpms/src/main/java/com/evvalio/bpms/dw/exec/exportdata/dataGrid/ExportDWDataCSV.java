/*
 * Streams a SQL result set into a UTF-8, comma-separated temp file and publishes it as a download
 * through the import/export progress record cached under the cache id. exportData writes one
 * header record of translated column labels, with a leading serial-number column, then one record
 * per result row, taking each value from the parent's event hook or from the row's field. The same
 * record carries progress counts, honours a "stop" order between rows and receives either the
 * download URL or an error message.
 */
package com.evvalio.bpms.dw.exec.exportdata.dataGrid;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.exportdata.AbstractExportGridData;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.csvreader.CsvWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ExportDWDataCSV extends AbstractExportGridData {
	

	public ExportDWDataCSV(UserContext me, DWModel dw, String viewId, Connection conn, String countSQL, String sql, String cacheId,
			JSONObject configJson) {
		super(me, dw, viewId, conn, countSQL, sql, cacheId, configJson);
	}

	/**
	 * The cursor must sit before the first row, because the method advances it itself to test
	 * whether the result is empty.
	 */
	public void exportData(ResultSet rs){
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		if(rs == null){
			iaeModel.error(ResponseObject.newErrResponse().msg("DW导出CSV数据时，数据查询结果为null").toString());
			throw new AWSException("DW导出CSV数据时，数据查询结果为null");
		}
		String viewId = super.getViewId();

		int orderNum = 1;
		iaeModel.setFileName(iaeModel.getFileName()); 
		CsvWriter writer = null;
		try {
			DCUtil.getInstance();
			// The CSV goes to a temp file context of the platform app, and its path is where the
			// file is written and later served from.
			DCContext dc = DCUtil.createTempFileContext("_bpm.platform", "Form", "Sheet", "csv");
	        File file = new File(dc.getFilePath());
	        Writer fileWriter = new BufferedWriter(
				       new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
				writer = new CsvWriter(fileWriter,',');	
			
			int rowIndex = 0;
			boolean rsSizeNotZero = true;
			// This first next() both tests for an empty result and positions the cursor on row
			// one, which is why the loop below is do-while.
			if(!rs.next())
				rsSizeNotZero = false;
			this.getDw().getViewById(viewId).getDatagrid();
			List<Column> showColumnList = super.getShowColumnList();
			int clomnsize=showColumnList.size();
			int multRowNum = 0;
			if(getMultiHeaderJson()!=null){
			}
			// The serial-number header and the column labels are written only when no multi-row
			// header JSON is configured.
			if (rowIndex == 0&&getMultiHeaderJson()==null&&orderNum==1) {
				writer.write(I18nRes.findValue(this.getDw().getAppId(),this.getMe().getLanguage(),"序号"));
			}
			int count = 0;
			for (int i = 0; i < clomnsize; i++) {
				
				Column colModel = showColumnList.get(i);
				if (rowIndex == 0&&getMultiHeaderJson()==null)
					writer.write(I18nRes.findValue(this.getDw().getAppId(),this.getMe().getLanguage(),colModel.getLabel()));
			}
			// The header record is closed even when the result is empty, so an empty export still
			// yields a file with its header.
			writer.endRecord();
			do {
				// A "stop" order is checked before each row; the cached record is dropped and the
				// method returns, and the finally block still closes the writer.
				if ("stop".equals(iaeModel.getOrder())) {
					IAECache.removeValue(iaeModel.getId());
					return;
				}
				
				int writtenColumns =0; 
				for (int i = 0; i < clomnsize; i++) { 
					
					Column colModel = showColumnList.get(i);
					if(rsSizeNotZero){
					if(writtenColumns==0 && orderNum==1){
						// The serial number is written before the first column, starting at 1:
						// rowIndex 0 with orderNum 1 and multRowNum 0 gives 1.
						writer.write(""+(rowIndex-multRowNum + orderNum));  
					}
					String fieldId = colModel.getField();
					// A non-null value from the event hook takes precedence; otherwise the raw
					// field value from the row is written, and either one is translated first.
					String eventValue = execInterfaceMethod(rs,colModel,fieldId);
					
					JSONObject showruleobj = getShowRuleByField(fieldId);
					if (eventValue != null) {
						writer.write(I18nRes.findValue(this.getDw().getAppId(),this.getMe().getLanguage(),eventValue));
					} else if ( showruleobj != null && showruleobj.getString("type") != null){
						String fieldValue = getStringValueInResultByField(rs, colModel, fieldId);
						writer.write(I18nRes.findValue(this.getDw().getAppId(),this.getMe().getLanguage(),fieldValue));
						
					}else{
						String fieldValue = getStringValueInResultByField(rs,colModel, fieldId);
						writer.write(I18nRes.findValue(this.getDw().getAppId(),this.getMe().getLanguage(),fieldValue));
					}
					writtenColumns++;
				}
				}
				// With no rows, the loop ends here, after the header and before any data record is
				// closed or counted.
				if(!rsSizeNotZero){
					break;
				}
				rowIndex++;
				// The number of rows written so far is published after each row so clients can
				// follow progress.
				iaeModel.setNowNum(rowIndex);
				writer.endRecord();
			} while (rs.next());
			iaeModel.setState("writing");
			dc.setSession(this.getMe());
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(ResponseObject.newErrResponse()
						.msg("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp").toString());
				// This exception is thrown inside the try and lands in the generic catch below,
				// which records the error message again.
				throw new AWSException("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp");
			} else {
				dc.setDCProfile(dcProfile);
				dc.setFileNameShow(iaeModel.getFileName());
				iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
			return;
		}finally{
			if(writer!=null){
			   writer.close();
			}
		}
	}

}
