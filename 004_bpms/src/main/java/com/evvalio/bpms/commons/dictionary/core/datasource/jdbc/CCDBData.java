/*
 * Supplies a dictionary data source whose JDBC connections come from a connection configuration
 * identified by uuid, and renders the HTML options and JavaScript the configuration screen uses to
 * pick and serialize it. The uuid is set first, from an XML element or a string; the database
 * binding is made from it lazily on the first open or date conversion and then reused. Results it
 * creates close their JDBC resources through the same adapter.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.jdbc;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.dictionary.core.base.DBData;
import com.evvalio.bpms.commons.dictionary.core.base.DBResult;
import com.evvalio.bpms.commons.dictionary.core.base.DataAdapterConfigInterface;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.dom4j.Element;

/**
 * 数据字典的数据源多数据库定义
 */
public class CCDBData extends DBData implements DataAdapterConfigInterface {
	private String uuid;
	private Adapter.DB db;

	@Override
	public Object getUuid() {
		return this.uuid;
	}

	/**
	 * Other argument types leave uuid unchanged; element text is trimmed.
	 */
	public void setUuid(Object uuid) {
		if (uuid instanceof Element) {
			this.uuid = ((Element) uuid).getTextTrim();
		}
		if (uuid instanceof String) {
			this.uuid = (String) uuid;
		}
	};

	String convertShortDate(String tmpValue) {
		// Binding failures here are rethrown as IllegalArgumentException naming the uuid, unlike
		// open, which lets them propagate.
		if (db == null) {
			try {
				db = Adapter.DB.binding(uuid);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException(I18nRes.findValue("_bpm.platform","cc策略")+"["+uuid+"]"+I18nRes.findValue("_bpm.platform","可能不正确"), e);
			}
		}
		return db.convertShortDate(tmpValue);
	};

	@Override
	public DBResult createResult(Connection conn, Statement stmt, ResultSet rs) {
		return new CCDBResult(conn, stmt, rs);
	}

	@Override
	public Connection open() throws SQLException, AWSDataAccessException {
		if (db == null) {
			db = Adapter.DB.binding(uuid);
		}
		return db.open();
	}

	@Override
	public String getName() {
		// The option value is the simple class name, three colons, then the uuid, the same form
		// getOptionsHtml lists.
		return "<option value='" + this.getClass().getSimpleName() + ":::" + uuid + "'>"
				+ CCCache.getInstance().getModel(uuid).getName() + "</option>";
	}

	@Override
	public String getDataAdapterJS() {
		StringBuilder sb = new StringBuilder();
		sb.append(" \tif(params[0]=='" + this.getClass().getSimpleName() + "'){\n");
		sb.append(" \t\tvar s = '<dataAdapter class = \"" + this.getClass().getName() + "\">';\n");
		// The {0} placeholder is filled with params[1] on the client side.
		sb.append("\t\t\ts+='<property name=\"uuid\">{0}</property>';\n");
		sb.append("\t\t\ts+='</dataAdapter>';\n");
		sb.append("\t\t\treturn s.format(params[1]);\n");
		sb.append("\t\t}\n");
		return sb.toString();
	}

	@Override
	public String getOptionsHtml(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<optgroup label=\"" + I18nRes.findValue("_bpm.platform","CCDB数据源") + "\">");
		Map<Integer, CCModel> ccModels = CCCache.getInstance().getListByType("jdbc");
		// With no jdbc configurations the whole group, label included, is omitted.
		if (ccModels.size() == 0)
			return "";
		// Looks up the map by index from 0 to size minus one, so it relies on the keys running
		// consecutively from zero.
		for (int i = 0; i < ccModels.size(); i++) {
			CCModel cp = ccModels.get(i);
			sb.append("<option value='" + this.getClass().getSimpleName() + ":::" + cp.getId() + "'>" + CCUtil.getName(cp)
					+ "</option>");
		}
		return sb.toString();
	}
}
