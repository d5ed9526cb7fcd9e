/*
 * Holds the design-time definition of a business object: its naming, flags, view settings and
 * three child lists of items, indexes and relations. JAXB writes it to XML in the order given on
 * the class. The lists are filled either whole through the setters or one element at a time
 * through the add methods. The add methods replace an element already held as equal and otherwise
 * append. The inherited id drives equality, and the app id feeds the administrator check and the
 * localised title.
 */
package com.evvalio.bpms.bo.design.model;

import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The JAXB names "system" and "deleted" here come from the isSystem and isDeleted getters, so
 * renaming either accessor means updating this list.
 */
@XmlRootElement
@XmlType(propOrder = { "title", "name", "collection", "system", "deleted", "categoryName", "administrator",
		"entityType", "viewType", "viewSql", "securityLevel", "target", "itemProps", "boItems", "boIndexes",
		"boRelations", "hashFields" })
public class BOModel extends PlatformXMetaModelBean {
	private static final long serialVersionUID = 1L;
	private String name = "";
	private String title = "";
	private boolean collection;
	private boolean isSystem = false;
	private boolean isDeleted = false;
	private String categoryName = "未分类";
	private String administrator = "admin";
	private String entityType = "";
	private String viewType = "";
	private String viewSql = "";
	private int securityLevel = 0;
	private String target = "";
	private String itemProps = "";
	private List<BOItemModel> boItems = new ArrayList<BOItemModel>();
	private List<BOIndexModel> boIndexes = new ArrayList<BOIndexModel>();
	private List<BORelationModel> boRelations = new ArrayList<BORelationModel>();
	
	/**
	 * BO自身哈希字段
	 */
	private String hashFields = "";

	public String getHashFields() {
		return hashFields;
	}

	public void setHashFields(String hashFields) {
		this.hashFields = hashFields;
	}

	// Returns a label for "VIEW" or "TABLE" and an empty string for any other code; boType must
	// not be null, because equals is called on it.
	public static String getBOTypeName(String boType) {
		if (boType.equals("VIEW")) {
			return "视图";
		} else if (boType.equals("TABLE")) {
			return "存储";
		} else {
			return "";
		}
	}

	// Matching uses BORelationModel.equals, which needs equal non-empty ids. A relation with id
	// "r1" replaces the stored "r1" at the same position, while a relation with an empty id is
	// always appended.
	public void addBoRelation(BORelationModel boRelationModel) {
		if (boRelations.contains(boRelationModel)) {
			boRelations.set(boRelations.indexOf(boRelationModel), boRelationModel);
		} else {
			boRelations.add(boRelationModel);
		}
	}

	@XmlElementWrapper(name = "boRelations")
	@XmlElement(name = "boRelation")
	public List<BORelationModel> getBoRelations() {
		return boRelations;
	}

	// Replaces the list reference itself. The getters hand out this live list, and a null here
	// makes the add and lookup methods throw.
	public void setBoRelations(List<BORelationModel> boRelations) {
		this.boRelations = boRelations;
	}

	@XmlElementWrapper(name = "boItems")
	@XmlElement(name = "boItem")
	public List<BOItemModel> getBoItems() {
		return boItems;
	}

	public void addBOItem(BOItemModel boItemModel) {
		if (boItems.contains(boItemModel)) {
			boItems.set(boItems.indexOf(boItemModel), boItemModel);
		} else {
			boItems.add(boItemModel);
		}
	}

	public void setBoItems(List<BOItemModel> boItems) {
		this.boItems = boItems;
	}

	// Written as a boIndexs wrapper holding boIndex elements; XML read back must use these same
	// names.
	@XmlElementWrapper(name = "boIndexs")
	@XmlElement(name = "boIndex")
	public List<BOIndexModel> getBoIndexes() {
		return boIndexes;
	}

	public void addBoIndex(BOIndexModel boIndexModel) {
		if (boIndexes.contains(boIndexModel)) {
			boIndexes.set(boIndexes.indexOf(boIndexModel), boIndexModel);
		} else {
			boIndexes.add(boIndexModel);
		}
	}

	public void setBoIndexes(List<BOIndexModel> boIndexes) {
		this.boIndexes = boIndexes;
	}

	// Hands this model and the given one to XDaoUtil.copyProperties, which decides how the
	// properties are copied.
	public void setModel(BOModel model) {
		XDaoUtil.copyProperties(this, model);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSystem(boolean system) {
		this.isSystem = system;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setDeleted(boolean deleted) {
		this.isDeleted = deleted;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setAdministrator(String administrator) {
		this.administrator = administrator;
	}

	public String getAdministrator() {
		return administrator;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getItemProps() {
		return itemProps;
	}

	public void setItemProps(String itemProps) {
		this.itemProps = itemProps;
	}

	// Keeps list order. val must be non-null, items whose value for prop is null never match, and
	// an empty list means nothing matched.
	public List<BOItemModel> getItemsOfProp(String prop, String val) {
		List<BOItemModel> items = new ArrayList<BOItemModel>();
		for (BOItemModel item : this.getBoItems()) {
			if (val.equals(item.getPropVal(prop))) {
				items.add(item);
			}
		}
		return items;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewSql(String viewSql) {
		this.viewSql = viewSql;
	}

	public String getViewSql() {
		return viewSql;
	}

	// Linear search returning the first item with this id, or null when none matches; every item
	// id must be non-null.
	public BOItemModel getItemModel(String id) {
		for (BOItemModel item : this.getBoItems()) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	// Equal only when this id is non-empty and matches the other's id, so a model with an empty id
	// equals nothing, itself included.
	public boolean equals(Object o) {
		if (o instanceof BOModel) {
			BOModel m = (BOModel) o;
			return !"".equals(this.getId()) && this.getId().equals(m.getId());
		}
		return false;
	}

	public String toString() {
		return "ID:" + getId() + ",NAME:" + getName() + ",TITLE:" + getTitle();
	}

	public boolean isAdministrator(String uid) {
		String admStr = this.getAdministrator();
		String appId = this.getAppId();

		return PlatformXMetaModelHelper.isAdministrator(appId, uid, admStr);
	}

	// Looks up the title under the prefix BO_NAME_ plus the model name, in the current user's
	// language, passing the plain title as the last argument.
	public String getTitleI18N() {
		return I18nMetadataUtil.findValue(this.getAppId(), "BO_NAME_", getName(), I18nRes.getUserLanguage(), getTitle());
	}

}
