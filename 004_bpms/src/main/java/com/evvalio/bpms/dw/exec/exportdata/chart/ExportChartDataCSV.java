/*
 * Writes chart query results to a UTF-8, comma-separated temporary file and posts its download URL
 * to the IAEModel cached under the cache id. Each data-source entry becomes a one-field title
 * record followed by one record per data row, all in the same file, one block after another.
 * Progress and failure are reported on that cached model. An empty data source is recorded there
 * and also thrown.
 */
package com.evvalio.bpms.dw.exec.exportdata.chart;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.exec.exportdata.AbstractExportReportChartData;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.csvreader.CsvWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ExportChartDataCSV extends AbstractExportReportChartData {

	public ExportChartDataCSV(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
		super(me, dw, viewId, cacheId, configJson);
	}
	
	@Override
	public void exportData(JSONArray dataSource) throws Exception {
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		// The error is recorded on the cached model before throwing, so the failure shows on the
		// model and not only to the caller.
		if (dataSource.size() == 0) {
			iaeModel.error(ResponseObject.newErrResponse().msg("Report导出csv数据时，数据查询结果为null").toString());
			throw new AWSException("Report导出csv数据时，数据查询结果为null");
		}
		JSONObject configJson = super.getConfigJson();
		// With the key missing, raw values are written. With true, an item's displayValue replaces
		// value when it is present.
		boolean useShowRule = configJson.containsKey("useShowRule") ? configJson.getBooleanValue("useShowRule") : false;
		CsvWriter writer = null;
		try {
			DCUtil.getInstance();
			DCContext dc = DCUtil.createTempFileContext("_bpm.platform", "Form", "Sheet", "csv");
			File file = new File(dc.getFilePath());
			Writer fileWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			writer = new CsvWriter(fileWriter,',');
			// 写入文件头部
			int sizek = dataSource.size();
			for (int k = 0; k < sizek; k++) {
				JSONObject dataBody = dataSource.getJSONObject(k);
				JSONArray data = dataBody.getJSONArray("data");
				// An entry without a title uses the cached model's title.
				String title = (dataBody.getString("title") == null) ? iaeModel.getTitle() : dataBody.getString("title");
				writer.write(title);
				// 写完整行
				writer.endRecord();
				// 写入文件内容
				for (int i = 0; i < data.size(); i++) {
					JSONArray arr = data.getJSONArray(i);
					for (int j = 0; j < arr.size(); j++) {
						Object o = arr.get(j);
						JSONObject item = null;
						String value = null;
						// A cell is either a plain string or an object holding value/displayValue.
						// Anything else fails the cast, and the exception leaves the method after
						// the finally block runs.
						if (o instanceof String) {
							value = (String) o;
						} else {
							item = (JSONObject) o;
							if (useShowRule && item.containsKey("displayValue")) {
								value = item.getString("displayValue");
							} else {
								value = item.getString("value");
							}
						}
						writer.write(value);
					}
					writer.endRecord();
				}
			}
			// The download URL is read only after the session and the tmp repository profile are
			// set on the context.
			dc.setSession(getMe());
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(ResponseObject.newErrResponse()
						.msg("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp").toString());
				throw new AWSException("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp");
			}
			dc.setDCProfile(dcProfile);
			dc.setFileNameShow(iaeModel.getFileName());
			iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
		} finally {
			// Runs on success and on failure, so the file handle opened above is released either
			// way.
			if (writer != null) {
				writer.close();
			}
		}
	}

}
