/*
 * Fills a cascading combobox: it reads a JSON config and the upstream field values, runs the
 * configured SQL on the chosen data source and returns label/value pairs as a JSON array string.
 * Placeholders in the SQL are replaced through UICascadeUtil, which collects the values into
 * params for the query. Any exception is only printed, so the caller gets whatever rows were added
 * before it, possibly an empty array.
 */
package com.evvalio.bpms.ui.common.combobox.run;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UICascadeUtil;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 数据联动
 */
public class ComboboxCascadeWeb extends ActionWeb {
    /**
     * 根据JSON配置数据，执行获取数据动作
     * 
     * @param me
     *            用户上下文
     * @param config
     *            配置数据
     * @param value
     *            上游级联字段的修改值
     * @return 查询结果的JSON数组字符串
     */
    public String getCascade(UserContext me, String config, String value) {
        final JSONObject configJson = UtilSerialize.parseObject(config);
        final JSONArray returnJson = new JSONArray();

        JSONObject values = UtilSerialize.parseObject(value);

        String componentStr = configJson.toString();
        componentStr = SDK.getRuleAPI().executeAtScript(componentStr);

        String dataType = configJson.getString("dataType");

        JSONObject data = configJson.getJSONObject("data");

        String ccId = "";

        // Only the ccJDBC type reads a source id from data; for other types ccId stays empty.
        if (dataType.equals("ccJDBC")) {
            ccId = data.getString("id");
        }

        String sql = data.getString("sql");

        JSONObject mapping = configJson.getJSONObject("mapping");

        final String source = mapping.getString("source");

        Connection conn = null;
        try {
            // An empty id falls back to the local data source.
            if ("".equals(ccId)) {
                ccId = "local";
            }
            sql = SDK.getRuleAPI().executeAtScript(sql);
            List<String> fields = UICascadeUtil.matchCascadeFields(sql);
            List<String> fieldValues = new ArrayList<String>();
            for (int i = 0; i < fields.size(); i++) {
                // A placeholder such as "$dept" is looked up as key "dept" in the upstream values.
                String fieldName = fields.get(i).replace("$", "");
                String oldFielName = fields.get(i);
                // 值作为SQL参数绑定，防止SQL注入
                sql = sql.replace(oldFielName, UICascadeUtil.markValue(values.getString(fieldName), fieldValues));
            }
            List<Object> params = new ArrayList<Object>();
            // Values go into params in the order the placeholders were matched, which the query's
            // parameter order relies on.
            sql = UICascadeUtil.bindValues(sql, fieldValues, params);

            conn = UIDBSourceUtil.open(ccId, null);
            DBSql.query(conn, sql, new ResultSetHandler() {
                public void handle(ResultSet rset) throws SQLException {
                    String display = configJson.getString("display");
                    // If display is empty or equals source, both label and value come from the
                    // source column; with display "name" and source "id", the label comes from
                    // name and the value from id.
                    display = "".equals(display) || source.equals(display) ? source : display;
                    while (rset.next()) {
                        JSONObject jsonData = new JSONObject();
                        String dispalyValue = display;
                        // Both cells are HTML-escaped before they reach the page.
                        jsonData.put("label", Html.escape(rset.getString(dispalyValue)));
                        jsonData.put("value", Html.escape(rset.getString(source)));
                        returnJson.add(jsonData);
                    }
                }
            }, params.toArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close runs on every path, including when opening failed and conn is still null.
            UIDBSourceUtil.close(ccId, conn);
        }

        return returnJson.toString();
    }

}
