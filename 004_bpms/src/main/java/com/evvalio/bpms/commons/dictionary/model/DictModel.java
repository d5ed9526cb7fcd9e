/*
 * Holds one data dictionary's definition: its names, data source text, paging and
 * selection-behaviour flags, field and query lists, owning app, administrators and JSON config.
 * The model and its DataFactoryInterface point at each other once setDataFactory is called.
 * isAdministrator resolves an empty administrator list to a default before asking the platform
 * helper. getTitleI18N computes a per-language title from the app id, a fixed key prefix and the
 * dictionary id.
 */
package com.evvalio.bpms.commons.dictionary.model;

import com.evvalio.bpms.commons.dictionary.core.base.DataFactoryInterface;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据字典模型
 */
public class DictModel {

	/**
	 * name and title start as empty strings, but id, dataTye and data stay null until set, so
	 * callers reading them must allow null.
	 */
	private String name = "";
	private String id;
	private String title = "";
	private String dataTye;
	private String data;// JSON字符串
	/**
	 * Defaults to 10 rows per page; nothing here rejects zero or negative values.
	 */
	private int page = 10;// 每页显示条数
	private boolean wordWrap;// 是否字段折行
	private boolean isSaveForm = false;// 选择后是否填充所属表单（默认不填充）
	private boolean isCheckNotNull = true;// 选择中的每一项内容不能为空（如果有某项为空，则提示错误信息，不包含此行数据）
	private boolean isAftersaveAlert = true;// 选择后，弹出提示对象是否成功写入表单（默认提示选择后提示）
	private boolean isShowChoose = false;// 选择窗口中的当前已选择表项类型(默认为表格)
	/**
	 * Both lists start empty, and their getters return these same list objects, so adding to a
	 * returned list changes the model directly.
	 */
	private List<DictFieldModel> fieldList = new ArrayList<DictFieldModel>();
	private List<QueryModel> queryList = new ArrayList<QueryModel>();
	private String jsAfter;// 选择后扩展的前台业务js
	private String jsBefore;// 选择前扩展的前台业务js

	// for StandardDataFactory
	private String source;
	// for StandardDataFactory
	private String categoryName;
	// for the field value is selected by DictionaryDialog component
	private String target;

	/**
	 * The factory assigned through setDataFactory, which also hands the factory a reference back
	 * to this model.
	 */
	private DataFactoryInterface _dataFactory;

	private boolean isManaged = false;// 是否托管字典

	private String appId = "";

	private String administrator = "";

	/**
	 * Starts as an empty JSON object rather than null, so getConfig on a new model can be read
	 * without a null check.
	 */
	private JSONObject config = new JSONObject();

	private String createUser = "";

	private String fileName = "";

	private boolean isDic = true;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isDic() {
		return isDic;
	}

	public void setDic(boolean dic) {
		isDic = dic;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public void setAdministrator(String administrator) {
		this.administrator = administrator;
	}

	public String getAdministrator() {
		return administrator;
	}

	/**
	 * The only constructor, so every model is created with an app id; all other fields keep their
	 * declared defaults.
	 */
	public DictModel(String appId){
		setAppId(appId);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isManaged() {
		return isManaged;
	}

	public void setManaged(boolean isManaged) {
		this.isManaged = isManaged;
	}

	public void setDataFactory(DataFactoryInterface factory) {
		_dataFactory = factory;
		// Runs after the field is assigned, so the factory receives a model already holding it;
		// passing a null factory throws NullPointerException here, after the field has been set to
		// null.
		_dataFactory.setDictModel(this);
	}

	public DataFactoryInterface getDataFactory() {
		return _dataFactory;
	}

	public List<DictFieldModel> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<DictFieldModel> fieldList) {
		this.fieldList = fieldList;
	}

	public List<QueryModel> getQueryList() {
		return queryList;
	}

	public void setQueryList(List<QueryModel> queryList) {
		this.queryList = queryList;
	}

	/**
	 * 字典的文本标题，相当于中文名称，在浏览上显示
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 对应的数据类型，发布web服务，静态选择数据源，数据表，或者其他定义的数据类型
	 * 
	 * @return
	 */
	public String getDataTye() {
		return dataTye;
	}

	public void setDataTye(String dataTye) {
		this.dataTye = dataTye;
	}

	/**
	 * 关联DataFactory的内容
	 * @return
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * 字典分页显示的大小
	 * @return
	 */
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
	}

	public String getJsBefore() {
		return jsBefore;
	}

	public void setJsBefore(String jsBefore) {
		this.jsBefore = jsBefore;
	}

	public String getJsAfter() {
		return jsAfter;
	}

	public void setJsAfter(String jsAfter) {
		this.jsAfter = jsAfter;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * 获取字典id
	 * @return
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 英文字典名称
	 * @return
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSaveForm() {
		return isSaveForm;
	}

	public void setSaveForm(boolean isSaveForm) {
		this.isSaveForm = isSaveForm;
	}

	public boolean isCheckNotNull() {
		return isCheckNotNull;
	}

	public void setCheckNotNull(boolean isCheckNotNull) {
		this.isCheckNotNull = isCheckNotNull;
	}

	public boolean isAftersaveAlert() {
		return isAftersaveAlert;
	}

	public void setAftersaveAlert(boolean isAftersaveAlert) {
		this.isAftersaveAlert = isAftersaveAlert;
	}

	public boolean isShowChoose() {
		return isShowChoose;
	}

	public void setShowChoose(boolean isShowChoose) {
		this.isShowChoose = isShowChoose;
	}

	public JSONObject getConfig() {
		return config;
	}

	public void setConfig(JSONObject config) {
		this.config = config;
	}

	/**
	 * Decides whether a user is an administrator of this dictionary by handing the app id, the
	 * user id and the administrator string to PlatformXMetaModelHelper.
	 */
	public boolean isAdministrator(String uid) {
		String admStr = getAdministrator();
		// When no administrator is configured (the field defaults to an empty string), the string
		// "admin" is used instead; for example, an administrator of "" leads to
		// isAdministrator(appId, uid, "admin").
		if (UtilString.isEmpty(admStr)) {
			admStr = "admin";
		}
		String appId = this.getAppId();
		return PlatformXMetaModelHelper.isAdministrator(appId, uid, admStr);
	}

	/**
	 * Excluded from fastjson serialization, so JSON output keeps only the stored title and not a
	 * value computed for the current user's language.
	 */
	@JSONField(serialize = false)
	public String getTitleI18N(){
		// Looks up the entry for prefix "DD_NAME_" and this dictionary's id in the user's
		// language, passing the stored title as the last argument.
		return I18nMetadataUtil.findValue(getAppId(), "DD_NAME_", this.getId(), I18nRes.getUserLanguage(), this.getTitle());
	}

}
