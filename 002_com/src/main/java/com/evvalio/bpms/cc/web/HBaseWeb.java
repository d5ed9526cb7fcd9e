/*
 * Builds the HTML form for creating or editing an HBase connection record. Both entry points end
 * in getEditWeb, which loads the record from CCCache by id or starts a blank one for the app. It
 * copies the record's common fields, HBase paths and Kerberos settings into a macro map and merges
 * that map into the hbase info page template. The ZooKeeper field is a select over the cached
 * ZooKeeper records.
 */
package com.evvalio.bpms.cc.web;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.connector.Util;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

/**
 * HBase 连接
 *
 */
public class HBaseWeb extends CCPropertiesWeb {
	/**
	 * Serves twice: as the connection type passed to CCCache.getListByType and as the property key
	 * holding the chosen ZooKeeper record's id.
	 */
	public static final String Zookeeper = "zookeeper";

	public static final String FS_defaultFS = "fs.defaultFS";
	public static final String Rootdir = "hbase.rootdir";
	public static final String Znode_Parent = "zookeeper.znode.parent";

	/**
	 * kerberos 安全模式
	 */
	public static final String SECURITY = "security";
	/**
	 * 安全模式的用户名
	 */
	public static final String PRINCIPAL = "principal";
	/**
	 * 安全模式的key
	 */
	public static final String KEYTAB = "keytab";
	/**
	 * 其他配置
	 */
	public static final String EXT = "ext";
	/**
	 * kerberos
	 */
	public static final String A_Kerberos = "kerberos";

	@Override
	public String getCreateWeb(String appId) {
		// An empty id makes getEditWeb take its blank-model branch, so the create page is the edit
		// page with nothing filled in but appId.
		return this.getEditWeb("", appId);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		CCModel ccModel = new CCModel();
		if (!UtilString.isEmpty(id)) {
			ccModel = CCCache.getInstance().getModel(id);
		} else {
			ccModel.setAppId(appId);
		}

		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("id", id);
		macroLibraries.put("name", ccModel.getName());
		macroLibraries.put("appId", ccModel.getAppId());
		macroLibraries.put("properties", ccModel.getProperties());
		macroLibraries.put("desc", ccModel.getDesc());
		macroLibraries.put("debug", this.getRadioGroup("debug", true));
		macroLibraries.put("type", "hbase");

		// The select's options map each ZooKeeper record's id to its display name. The stored id
		// is passed as the current value so the saved choice is preselected, and zookeeperVal
		// carries that raw id separately.
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType(HBaseWeb.Zookeeper);
		Map<String, String> zks = new HashMap<>();
		for (CCModel cc : list.values()) {
			zks.put(cc.getId(), cc.getName());
		}
		macroLibraries.put("zookeeper", Util.buildForSelect2(zks, HBaseWeb.Zookeeper, ccModel.optString(HBaseWeb.Zookeeper), ""));
		macroLibraries.put("zookeeperVal", ccModel.optString(HBaseWeb.Zookeeper));

		// Each map key equals the stored property key, so the template reads fs.defaultFS,
		// hbase.rootdir and the rest under the record's own names.
		this.putTxt(macroLibraries, HBaseWeb.FS_defaultFS, ccModel);
		this.putTxt(macroLibraries, HBaseWeb.Rootdir, ccModel);
		this.putTxt(macroLibraries, HBaseWeb.Znode_Parent, ccModel);

		this.putTxt(macroLibraries, HBaseWeb.PRINCIPAL, ccModel);
		this.putTxt(macroLibraries, HBaseWeb.KEYTAB, ccModel);
		this.putTxt(macroLibraries, HBaseWeb.EXT, ccModel);
		this.putTxt(macroLibraries, HBaseWeb.SECURITY, ccModel);

		String dd = ccModel.optString("diyData");
		// With no stored diyData the template still gets "[]", an empty list literal, instead of
		// an empty string.
		if (UtilString.isEmpty(dd)) {
			dd = "[]";
		}
		macroLibraries.put("diyData", dd);

		this.setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage = "console.i.cc.hbase.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}


	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel) {
		macroLibraries.put(key, ccModel.optString(key));
	}

	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel, Object def) {
		String s = ccModel.getString(key);
		macroLibraries.put(key, UtilString.isEmpty(s) ? def : s);
	}
}
