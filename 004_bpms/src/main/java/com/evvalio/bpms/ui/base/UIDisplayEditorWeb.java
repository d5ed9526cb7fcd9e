/*
 * Renders a preview page for a SQL-backed choice control. getAnalogWeb opens a connection for
 * dbsource, runs valueSql, and turns every row into a checkbox, radio button or select option. The
 * markup collects in a StringBuilder that the anonymous extractor fills. That text, plus a hidden
 * sid input built from the constructor's user context, is merged into a platform page template.
 * Query errors do not propagate: their escaped message becomes the page text, and the connection
 * is closed in every case.
 */
package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.commons.database.ResultSetExtractor;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class UIDisplayEditorWeb {

	/**
	 * Used only for the session id in the hidden input. getAnalogWeb opens its connection with its
	 * own me parameter instead.
	 */
	private UserContext _me;

	public UIDisplayEditorWeb(UserContext me) {
		this._me = me;
	}

	public String getAnalogWeb(String dbsource, final String valueFiled, final String valueDisplayFiled, String valueSql, final String uiType, UserContext me) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		final StringBuilder text = new StringBuilder();
		Connection conn = null;
		try {
			conn = UIDBSourceUtil.open(dbsource, me);
			DBSql.query(conn, valueSql, new ResultSetExtractor() {

				@Override
				public Object extractData(ResultSet rs) throws SQLException {
					// Each blank field name falls back to the other. For example, with valueFiled
					// ID and an empty valueDisplayFiled, both the value and the label read column
					// ID. If both names are blank, both stay blank.
					String valueFileds = valueFiled;
					String valueDisplayFileds = valueDisplayFiled;
					boolean flatDict = false;
					// 显示字段为空时使用值字段
					if (valueDisplayFileds.trim().length() > 0) {

					} else {
						valueDisplayFileds = valueFiled;
					}
					if (valueFiled.trim().length() == 0) {
						valueFileds = valueDisplayFileds;
					}

					// Any uiType other than check or radio produces a select. Every checkbox and
					// radio input shares the name aws_Editor_Sql_Analog.
					if (uiType.equals("check")) {

						while (rs.next()) {
							// A null or empty column value shows as the placeholder 空, for both
							// the value and the label. Both are HTML-escaped, and column names are
							// trimmed before lookup.
							text.append("<label><input type=checkbox class='awsui-checkbox' name='aws_Editor_Sql_Analog' value='").append(Html.escape((rs.getObject(valueFileds.trim()) == null || rs.getObject(valueFileds.trim()).toString().equals("")) ? "空" : rs.getObject(valueFileds.trim())
									.toString())).append("'/>").append(Html.escape(((rs.getObject(valueDisplayFileds.trim()) == null) || rs.getObject(valueDisplayFileds.trim()).toString().equals("")) ? "空" : rs.getObject(valueDisplayFileds.trim()).toString())).append("</label><br />\n");
						}

					} else if (uiType.equals("radio")) {
						while (rs.next()) {
							text.append("<label><input type=radio class='awsui-radio' name='aws_Editor_Sql_Analog' value='").append(Html.escape((rs.getObject(valueFileds.trim()) == null || rs.getObject(valueFileds.trim()).toString().equals("")) ? "空" : rs.getObject(valueFileds.trim())
									.toString())).append("'/>").append(Html.escape(((rs.getObject(valueDisplayFileds.trim()) == null) || rs.getObject(valueDisplayFileds.trim()).toString().equals("")) ? "空" : rs.getObject(valueDisplayFileds.trim()).toString())).append("</label><br />");
						}

					} else {
						text.append("<select class='awsui-select' style='width:98%'>");
						while (rs.next()) {
							text.append("<option value='").append(Html.escape(((rs.getObject(valueFileds.trim()) == null) || rs.getObject(valueFileds.trim()).toString().equals("")) ? "空" : rs.getObject(valueFileds.trim()).toString())).append("'/>").append(Html.escape(((rs.getObject(valueDisplayFileds.trim()) == null) || rs.getObject(valueDisplayFileds.trim()).toString().equals("")) ? "空" : rs.getObject(valueDisplayFileds.trim()).toString()));

							if (flatDict) {
								text.append("(").append(Html.escape(((rs.getObject(valueFileds.trim()) == null) || rs.getObject(valueFileds.trim()).toString().equals("")) ? "空" : rs.getObject(valueFileds.trim()).toString())).append(")");
							}

						}

						text.append("</select>");
					}
					return null;
				}
			});
		} catch (Exception e) {
			// The exception text is appended after any rows already written, so a failure partway
			// through the query still produces a page.
			text.append(Html.escape(e.toString()));
		} finally {
			UIDBSourceUtil.close(dbsource, conn);
		}

		macroLibraries.put("text4", text.toString());
		macroLibraries.put("sid", "<input type=hidden name=sid value=" + _me.getSessionId() + ">\n");

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.display.sqldialog.htm", macroLibraries);
	}
}
