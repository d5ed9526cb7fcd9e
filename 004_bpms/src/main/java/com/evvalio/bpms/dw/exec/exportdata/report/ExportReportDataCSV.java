/*
 * Writes report grids into a temporary UTF-8 CSV file and posts its download link to the
 * import/export cache entry for this export. Each element of dataSource is one grid, written as
 * consecutive records: its title, an optional header, one record per data row, and an optional
 * footer. Data cells are plain strings or objects, and object cells whose field is not among the
 * shown columns are dropped. An empty input or a missing "tmp" profile records an error on the
 * cache entry and throws.
 */
package com.evvalio.bpms.dw.exec.exportdata.report;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.exportdata.AbstractExportReportData;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilString;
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
import java.util.List;

public class ExportReportDataCSV extends AbstractExportReportData {

	public ExportReportDataCSV(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
		super(me, dw, viewId, cacheId, configJson);
	}

	@Override
	public void exportData(JSONArray dataSource) throws Exception {
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		// Only an empty array is reported here; the cache entry gets the error before the
		// exception leaves the method.
		if (dataSource.size() == 0) {
			iaeModel.error(
					ResponseObject.newErrResponse().msg("Report导出csv数据时，数据查询结果为null").toString());
			throw new AWSException("Report导出csv数据时，数据查询结果为null");
		}
		JSONObject configJson = super.getConfigJson();
		// A missing key counts as false; when true, a cell's displayValue is written in place of
		// its raw value.
		boolean useShowRule = configJson.containsKey("useShowRule")
				? configJson.getBooleanValue("useShowRule")
				: false;
		// 获取表头显示需要导出的字段
		List<Column> showColumnList = super.getShowColumnList();
		// 将显示需要显示的字段保存为json
		JSONObject exportJson = new JSONObject();
		// Used only as a set of shown field names; the "1" values are never read.
		for (Column c : showColumnList ) {
			exportJson.put(c.getFieldName(), "1");
		}
		CsvWriter writer = null;
		try {

			// 定义一个CSV路径
			DCUtil.getInstance();
			// The CsvWriter below writes straight to this context's file path, which is later
			// published through the same context.
			DCContext dc = DCUtil.createTempFileContext("_bpm.platform", "Form", "Sheet", "csv");
			File file = new File(dc.getFilePath());
			// 定义BufferedWriter输出流
			Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			// 定义写入类
			writer = new CsvWriter(w, ',');
			int dataSize = dataSource.size();
			for (int k = 0; k < dataSize; k++) {
				JSONObject dataBody = dataSource.getJSONObject(k);
				JSONArray data = dataBody.getJSONArray("data");// rows
				// 获取dataGrid标题
				String title = dataBody.getString("title");
				writer.write(title);
				writer.endRecord();

				String header = dataBody.getString("header");

				if (!UtilString.isEmpty(header)) {
					writer.write(header);
					writer.endRecord();
				}
				for (int i = 0; i < data.size(); i++) {
					JSONArray arr = data.getJSONArray(i); // 每一行的数据
					for (int j = 0; j < arr.size(); j++) {
						Object o = arr.get(j);
						JSONObject item = null;
						String value = null;
						if (o instanceof String) {
							value = (String) o;
						} else {
							item = (JSONObject) o;
							// A cell is kept if it has an "index" key, has no fieldName, or its
							// field is shown. A skipped cell leaves no empty column, so a row of
							// shown A, hidden B and shown C is written as "A,C".
							if (item.containsKey("index") || !item.containsKey("fieldName")
									|| exportJson.containsKey(item.getString("fieldName"))) {
								if (useShowRule && item.containsKey("displayValue")) {
									value = item.getString("displayValue");
								} else {
									value = item.getString("value");
								}
							} else {
								continue;
							}

						}

						writer.write(value);
					}
					writer.endRecord();
				}

				// 获取dataGrid页脚数据
				String footer = dataBody.getString("footer");
				if (!UtilString.isEmpty(footer)) {
					writer.write(footer);
					writer.endRecord();
				}
			}

			// Session, profile and display name are set on the context before getDownloadURL
			// builds the link returned in the ok response.
			dc.setSession(this.getMe());
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(ResponseObject.newErrResponse()
						.msg("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp").toString());
				throw new AWSException("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp");
			}
			dc.setDCProfile(dcProfile);
			dc.setFileNameShow(iaeModel.getFileName());
			iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
		} finally {
			// Runs on success and on failure, so the writer opened over the file is closed either
			// way.
			if (writer != null) {
				writer.close();
			}
		}
	}

}
