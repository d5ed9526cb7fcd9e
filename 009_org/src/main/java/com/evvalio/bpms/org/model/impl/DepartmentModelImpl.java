/*
 * Mutable department bean behind DepartmentModel. Setters fill plain fields. Most string getters
 * turn null into empty text (the parent id into "0") and store that default, so those reads never
 * return null. Per-language path names are built on first request by climbing parent links through
 * DepartmentCache and are kept in pathNameI18NMap. Ancestry is answered from the slash-separated
 * cached path id, and equality and hashing depend on the id alone.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepartmentModelImpl extends PlatformMetaModelBean implements DepartmentModel {
	/**
	 * Entity names for the department table and the design table; the FIELD_ constants that follow
	 * give the column names.
	 */
	public static final String DATABASE_ENTITY = "ORGDEPARTMENT";
	public static final String DESIGN_DATABASE_ENTITY = "ORGDESIGNDEPARTMENT";

	public static final String FIELD_ID = "ID";
	public static final String FIELD_DEPARTMENT_NAME = "DEPARTMENTNAME";
	public static final String FIELD_COMPANY_ID = "COMPANYID";
	public static final String FIELD_DEPARTMENT_DESC = "DEPARTMENTDESC";
	public static final String FIELD_DEPARTMENT_NO = "DEPARTMENTNO";
	public static final String FIELD_PARENT_DEPARTMENT_ID = "PARENTDEPARTMENTID";
	public static final String FIELD_LAYER = "LAYER";
	public static final String FIELD_ORDERINDEX = "ORDERINDEX";
	public static final String FIELD_DEPARTMENT_ZONE = "DEPARTMENTZONE";
	public static final String FIELD_EXT1 = "EXT1";
	public static final String FIELD_EXT2 = "EXT2";
	public static final String FIELD_EXT3 = "EXT3";
	public static final String FIELD_EXT4 = "EXT4";
	public static final String FIELD_EXT5 = "EXT5";
	public static final String FIELD_ADMINISTRATORS = "ADMINISTRATORS";
	public static final String FIELD_OUTERID = "OUTERID";
	public static final String FIELD_WORKCANLENDAR = "WORKCANLENDAR";
	public static final String FIELD_ISUNIT = "ISUNIT";
	public static final String FIELD_DEPARTMENT_TYPE = "DEPARTMENTTYPE";
	public static final String FIELD_CLOSED = "CLOSED";
	public static final String FIELD_CLOSEDATE = "CLOSEDATE";
	public static final String FIELD_BEGINDATE = "BEGINDATE";
	public static final String FIELD_ENDDATE = "ENDDATE";
	public static final String FIELD_CREATEDATE = "CREATEDATE";
	public static final String FIELD_UPDATEDATE = "UPDATEDATE";

	
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String desc;
	private String companyId;
	private String parentDepartmentId;
	private String administrators;
	private int layer;
	/**
	 * Starts at -1, so a department whose order was never set reports -1 from getOrderIndex
	 * instead of 0.
	 */
	private int orderIndex = -1;
	private String no;
	private String zone;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	/**
	 * Single-language path name, returned by getPathNameOfCache and used as the fallback when the
	 * per-language map has no entry for the user's language.
	 */
	private String pathName;
	/**
	 * 路径名称，按语言存放
	 */
	private Map<String,String> pathNameI18NMap;
	/**
	 * Slash-separated ids along the department's path, which isAncestor searches.
	 */
	private String pathId;
	private boolean isExistSubDepartment;
	private String outerId;
	private String workCalendar = "";
	private boolean isUnit;
	private String type;
	private boolean closed;
	private Timestamp closeDate;
	private Timestamp beginDate;
	private Timestamp endDate;
	private Timestamp createDate;
	private Timestamp updateDate;
	/**
	 * Copies values from another DepartmentModelImpl through its getters; any other type throws
	 * ClassCastException. Because the source getters apply their defaults, a null name arrives
	 * here as empty text and a null or empty parent id as "0". Administrators and the per-language
	 * path map are not copied, so they keep this object's current values.
	 */
	public void setModel(Object model){
		DepartmentModelImpl impl = (DepartmentModelImpl)model;
		setCompanyId(impl.getCompanyId());
		setDesc(impl.getDesc());
		setName(impl.getName());
		setId(impl.getId());
		setParentDepartmentId(impl.getParentDepartmentId());
		setLayer(impl.getLayer());
		setOrderIndex(impl.getOrderIndex());
		setNo(impl.getNo());
		setZone(impl.getZone());
		setPathNameOfCache(impl.getPathNameOfCache());
		setPathIdOfCache(impl.getPathIdOfCache());
		setExistSubDepartmentOfCache(impl.isExistSubModelOfCache());
		setWorkCalendar(impl.getWorkCalendar());
		setUnit(impl.isUnit());
		setOuterId(impl.getOuterId());
		setExt1(impl.getExt1());
		setExt2(impl.getExt2());
		setExt3(impl.getExt3());
		setExt4(impl.getExt4());
		setExt5(impl.getExt5());
		setType(impl.getType());
		setClosed(impl.isClosed());
		setCloseDate(impl.getCloseDate());
		setBeginDate(impl.getBeginDate());
		setEndDate(impl.getEndDate());
		setCreateDate(impl.getCreateDate());
		setUpdateDate(impl.getUpdateDate());
	}
	
	@Override
	public String getType() {
		// As in most string getters here, the default is written back into the field, so even a
		// read changes state and later direct field reads see "".
		if(this.type == null){
			this.type = "";
		}
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public Timestamp getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Timestamp closeDate) {
		this.closeDate = closeDate;
	}

	@Override
	public String getExt3() {
		if(ext3 == null){
			ext3 = "";
		}
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	@Override
	public String getExt4() {
		if(ext4 == null){
			ext4 = "";
		}
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	@Override
	public String getExt5() {
		if(ext5 == null){
			ext5 = "";
		}
		return ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}
	
	@Override
	public boolean isClosed(){
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	
	@Override
	public Timestamp getBeginDate(){
		return beginDate;
	}

	public void setBeginDate(Timestamp beginDate) {
		this.beginDate = beginDate;
	}
	
	@Override
	public Timestamp getEndDate(){
		return endDate;
	}

	public void setEndDate(Timestamp endDate) {
		this.endDate = endDate;
	}
	
	@Override
	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	@Override
	public Timestamp getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Timestamp updateDate) {
		this.updateDate = updateDate;
	}

	@Override
	public boolean isValid(){
		// Only the closed flag decides the result: a closed department is invalid and any other
		// department is valid.
		if(closed){
			return false;
		}
		if(getBeginDate()!=null){
		}
		if(getEndDate()!=null){
		}
		return true;
	}
	
	@Override
	public String getId() {
		if(this.id == null){
			this.id = "";
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		if(this.name == null){
			this.name = "";
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String getDesc() {
		if(this.desc == null){
			this.desc = "";
		}
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	@Override
	public String getCompanyId() {
		if(this.companyId == null){
			this.companyId = "";
		}
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	@Override
	public String getParentDepartmentId() {
		// Text that UtilString.isEmpty treats as empty becomes the root marker "0". isRoot tests
		// for it, and loadPathNameI18NMap stops climbing at it.
		if(UtilString.isEmpty(this.parentDepartmentId)){
			this.parentDepartmentId = "0";
		}
		return parentDepartmentId;
	}

	public void setParentDepartmentId(String parentDepartmentId) {
		this.parentDepartmentId = parentDepartmentId;
	}
	@Override
	public String getAdministrators() {
		if(this.administrators == null){
			this.administrators = "";
		}
		return administrators;
	}

	public void setAdministrators(String administrators) {
		this.administrators = administrators;
	}
	@Override
	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}
	@Override
	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	@Override
	public String getNo() {
		if(this.no == null){
			this.no = "";
		}
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}
	@Override
	public String getZone() {
		if(this.zone == null){
			this.zone = "";
		}
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}
	@Override
	public String getPathNameI18NOfCache(){
		// Chooses design or runtime department data from the current request context, then
		// delegates.
		return getPathNameI18NOfCache(OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext()));
	}
	
	public String getPathNameI18NOfCache(boolean isDesignVersion){
		// The map is built only when it is missing or empty; after that, stored paths are served
		// without being rebuilt.
		if(this.pathNameI18NMap == null || this.pathNameI18NMap.size() == 0){
			loadPathNameI18NMap(this.id, isDesignVersion);
		}
		// When the user's language has no entry, the raw pathName field is returned as it is,
		// without the empty-text default that getPathNameOfCache applies.
		if(pathNameI18NMap.containsKey(I18nRes.getUserLanguage())){
			return pathNameI18NMap.get(I18nRes.getUserLanguage());
		}else {
			return this.pathName;
		}
	}
	
	// 自当前部门向上递归至根节点，逐级在各语言路径前拼接部门名称
	private void loadPathNameI18NMap(String departmentId,boolean isDesignVersion){
		// Each call puts one department's name in front of every language's path, then moves to
		// the parent until it reaches "0". For C under B under root A, starting at C stores "C/",
		// then "B/C/", then "A/B/C/", so every path ends with a slash. Each department on the
		// chain must be found in DepartmentCache, because its parent id is read from the cached
		// model.
		if("0".equals(departmentId)){
			return;
		}
		if(pathNameI18NMap == null){
			pathNameI18NMap = new HashMap<String, String>();
		}
		// These are the department's translated names keyed by language name; when the result is
		// null, every language gets the same getNameI18N value.
		Map<String,String> i18nMap = I18nMetadataUtil.findValues("_bpm.platform", "DEPARTMENT_NAME_", departmentId);
		List<LanguageModel>  langArr = AWSPortalConf.getLanguages();
		if(i18nMap==null){
			for(LanguageModel lang : langArr){
				String key = lang.getName();
				String value = pathNameI18NMap.containsKey(key) ? pathNameI18NMap.get(key) : "";
				// The presence check uses the single-argument lookup, while the name comes from
				// the lookup for the chosen version.
				if(DepartmentCache.getModel(departmentId) != null){
					pathNameI18NMap.put(key,DepartmentCache.getModel(departmentId,isDesignVersion).getNameI18N() + "/"+value);
				}
			}
		}else{
			for(LanguageModel lang : langArr){
				String key = lang.getName();
				String value = pathNameI18NMap.containsKey(key) ? pathNameI18NMap.get(key) : "";
				// A translation for this language comes first; otherwise the cached model's
				// getNameI18N supplies the segment, which is put before the text that lower levels
				// have already stored.
				value = (i18nMap.get(key) != null ? i18nMap.get(key) : DepartmentCache.getModel(departmentId,isDesignVersion).getNameI18N()) + "/" + value;
				pathNameI18NMap.put(key,value);
			}
		}
	 	// One recursive call per ancestor; the walk ends only when some parent id is "0".
	 	loadPathNameI18NMap(DepartmentCache.getModel(departmentId,isDesignVersion).getParentDepartmentId(),isDesignVersion);
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by callers change the cached paths.
	 */
	public Map<String, String> getPathNameI18NMap() {
		return pathNameI18NMap;
	}

	public void setPathNameI18NMap(Map<String, String> pathNameI18NMap) {
		this.pathNameI18NMap = pathNameI18NMap;
	}

	@Override
	public String getPathNameOfCache() {
		if(this.pathName == null){
			this.pathName = "";
		}
		return pathName;
	}

	public void setPathNameOfCache(String pathName) {
		this.pathName = pathName;
	}
	@Override
	public String getPathIdOfCache() {
		if(this.pathId == null){
			this.pathId = "";
		}
		return pathId;
	}

	public void setPathIdOfCache(String pathId) {
		this.pathId = pathId;
	}
	
	public void setExistSubDepartmentOfCache(boolean isExistSubDepartment) {
		this.isExistSubDepartment = isExistSubDepartment;
	}
	@Override
	public boolean isExistSubModelOfCache() {
		return isExistSubDepartment;
	}
	@Override
	public String getOuterId() {
		if(this.outerId == null){
			this.outerId = "";
		}
		return outerId;
	}

	public void setOuterId(String outerId) {
		this.outerId = outerId;
	}
	@Override
	public String getExt1() {
		if(this.ext1 == null){
			this.ext1 = "";
		}
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}
	@Override
	public String getExt2() {
		if(this.ext2 == null){
			this.ext2 = "";
		}
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}
	@Override
	public boolean isRoot(){
		// A department is a root exactly when its parent id is "0", and this includes a parent id
		// that was never set, because the getter defaults empty text to "0".
		return "0".equals(getParentDepartmentId());
	}

	@Override
	public boolean equals(Object o) {
		if (this ==  o) {
			return true;
		}
		if( o instanceof DepartmentModelImpl){
			DepartmentModelImpl impl = (DepartmentModelImpl)o;
			// Equality depends only on id. Comparing with the raw this.id means that an object
			// whose id field is null equals no other instance.
			return impl.getId().equals(this.id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Reads the raw id field, so the id must be set before hashing; equal objects share an id
		// and therefore share a hash.
		return this.id.hashCode();
	}

	@Override
	public boolean isAncestor(String departmentId) {
		DepartmentModel model = DepartmentCache.getModel(departmentId);
		return isAncestor(model);
	}
	
	@Override
	public boolean isAncestor(DepartmentModel departmentModel) {
		// Wrapping both the path and the id in slashes matches whole segments only. With path id
		// "a/ab/c", id "ab" finds "/ab/" and counts as an ancestor, while id "b" finds no "/b/"
		// and does not.
		return ('/'+departmentModel.getPathIdOfCache()+'/').indexOf('/'+getId()+'/') != -1;
	}

	@Override
	public String getWorkCalendar() {
		return workCalendar == null ? "" : workCalendar;
	}

	public void setWorkCalendar(String workCanlendar) {
		this.workCalendar = workCanlendar;
	}

	@Override
	public boolean isUnit() {
		return isUnit;
	}
	
	public void setUnit(boolean isUnit) {
		this.isUnit = isUnit;
	}

	@Override
	@Deprecated
	public String getIsunit() {
		// Legacy text form of isUnit: "1" for a unit, "0" otherwise.
		return isUnit() ? "1" : "0";
	}
	@Override
	public String getNameI18N() {
		// Looks up the translated name for the current user's language, with the stored name as
		// the default; this.name is passed unchanged, so it can be null.
		return I18nMetadataUtil.findValue("DEPARTMENT_NAME_", this.id, I18nRes.getUserLanguage(),this.name);
	}
	
}
