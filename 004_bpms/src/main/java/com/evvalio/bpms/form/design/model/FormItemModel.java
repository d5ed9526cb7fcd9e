/*
 * Describes one item of a form definition, either the main table or a sub-table (isGrid), tied to
 * a business-object model through boModelId and serialized with JAXB. Most state is plain strings;
 * some hold JSON (validate, scheme) or comma-separated names (hiddenFields), which ColumnOne and
 * the validation methods here parse. Methods that need field titles look up the BO model in
 * BOCache on every call, so that cache must hold the model for validation formatting and toString.
 * Identity is the item id, and FormModel.addFormItem relies on that.
 */
package com.evvalio.bpms.form.design.model;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {
        "id",
        "title",
        "templateFile",
        "grid",
        "gridSetting",
        "orderBy",
        "pageLimit",
        "boModelId",
        "dictionaryFileName",
        "hiddenHead",
        "theme",
        "itemDisplays",
        "scheme",
        "calcFormula",
        "conditionControl",
        "validate",
        
        "icon",//图标
        "gridControl",//子表控制字段
        "summaryControl",
        "ruleControl",
        "hiddenFields",//隐藏字段用" , " 分隔
		"hiddenAddBtn",
        "verticalLayout"//是否布局为纵向
})
public class FormItemModel implements Serializable {
    public static final String GRID_CONTROL_MOBILE_GRIDROW_DISPLAY ="mobileGridRowDisplay" ;
    public static final String GRID_CONTROL_IS_COLLAPSE ="isCollapse" ;
    public static final String GRID_CONTROL_COLLAPSE_CONFIG ="collapseConfig" ;
	private static final long serialVersionUID = -5732748945107780223L;
	private String id = "";
	// This field is not serialized, so after loading it is filled in by FormModel.getItemModel
	// when the item is looked up through its form.
	private String formId = "";
	private String title="";
	private String templateFile="";//模板文件名
	private boolean isGrid=false;//是否为子表
	private String gridSetting="";
	private String orderBy="";
	private int pageLimit;
	private String boModelId="";
	private String dictionaryFileName="";
	private boolean isHiddenHead=false;
	private String theme = "";
	
	private String scheme = "";
	
	private String calcFormula = "";
	
	private String conditionControl = "";
	private String validate = "";//验证规则
	private String icon="";//图标
	private String gridControl = "";
	private List<FormItemDisplayModel> itemDisplays=new ArrayList<FormItemDisplayModel>();
	// ColumnOne splits this on "," without trimming, so names must be written with no spaces
	// around the commas.
	private String  hiddenFields = "";	//需要隐藏的字段用英文","分隔
	private boolean hiddenAddBtn = false; //是否不需要添加子表实例按钮
	private List<String> formTplFields = new ArrayList<String>();
	private String summaryControl = "";
	private String ruleControl = "";//ruleId串、
    private boolean verticalLayout = false;//表单是否纵向布局


	public String getSummaryControl() {
		return summaryControl;
	}

	public String getRuleControl() {
		return ruleControl;
	}

	public void setRuleControl(String ruleControl) {
		this.ruleControl = ruleControl;
	}

	public void setSummaryControl(String summaryControl) {
		this.summaryControl = summaryControl;
	}

	@XmlTransient
	public List<String> getFormTplFields() {
		return formTplFields;
	}

	public void setFormTplFields(List<String> formFields) {
		this.formTplFields = formFields;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCalcFormula() {
		return calcFormula;
	}

	public String getGridControl() {
		return gridControl;
	}

	public void setGridControl(String gridControl) {
		this.gridControl = gridControl;
	}

	public void setCalcFormula(String calcFormula) {
		this.calcFormula = calcFormula;
	}

	public String getConditionControl() {
		return conditionControl;
	}

	public void setConditionControl(String conditionControl) {
		this.conditionControl = conditionControl;
	}

	public String getValidate() {
		return validate;
	}

	public void setValidate(String validate) {
		this.validate = validate;
	}

	// An empty scheme is replaced once by the text of an empty JSONObject and stored, so later
	// reads return that JSON instead of "". A null scheme would throw here.
	public String getScheme () {
		if (this.scheme.equals("")) {
			JSONObject json = new JSONObject();
			this.scheme = json.toString();
		}
		return this.scheme;
	}

	public void setScheme (String scheme) {
		this.scheme = scheme;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public void setModel(FormItemModel model){
		XDaoUtil.copyProperties(this, model);
	}

    public boolean getVerticalLayout(){
        return verticalLayout;
    }

    public void setVerticalLayout(boolean verticalLayout){
        this.verticalLayout = verticalLayout;
    }

	public boolean isHiddenHead() {
		return isHiddenHead;
	}

	public void setHiddenHead(boolean isHiddenHead) {
		this.isHiddenHead = isHiddenHead;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getId(){
		return this.id;
	}
	public void setFormId(String formId) {
		this.formId = formId;
	}
	@XmlTransient
	public String getFormId(){
		return formId;
	}
	public void setTitle(String title){
		this.title=title;
	}
	public String getTitle(){
		return title;
	}
	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}
	public String getTemplateFile() {
		return templateFile;
	}
	public void setGrid(boolean isGrid) {
		this.isGrid = isGrid;
	}
	public boolean isGrid() {
		return isGrid;
	}
	public void setGridSetting(String gridSetting) {
		this.gridSetting = gridSetting;
	}
	public String getGridSetting() {
		return gridSetting;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	public String getOrderBy() {
		return orderBy;
	}
	public void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}
	public int getPageLimit() {
		return pageLimit;
	}
	public void setBoModelId(String boModelId) {
		this.boModelId = boModelId;
	}
	public String getBoModelId() {
		return boModelId;
	}
	public void setDictionaryFileName(String dictionaryFileName) {
		this.dictionaryFileName=dictionaryFileName;
	}
	public String getDictionaryFileName() {
		return dictionaryFileName;
	}
	public String getHiddenFields() {
		// Turns null into "" and keeps it, so callers can split or test the result without a null
		// check.
		if(hiddenFields==null){
			hiddenFields = "";
		}
		return hiddenFields;
	}

	public void setHiddenFields(String hiddenFields) {
		this.hiddenFields = hiddenFields;
	}

	public boolean getHiddenAddBtn() {
		return hiddenAddBtn;
	}

	public void setHiddenAddBtn(boolean hiddenAddBtn) {
		this.hiddenAddBtn = hiddenAddBtn;
	}
	
	@XmlElementWrapper(name = "itemDisplays")
    @XmlElement(name = "itemDisplay")
	public List<FormItemDisplayModel> getItemDisplays() {
		return itemDisplays;
	}
	public void setItemDisplays(List<FormItemDisplayModel> itemDisplays) {
		this.itemDisplays = itemDisplays;
	}
	public FormItemDisplayModel getItemDisplayModelByFieldName(String fieldName)
	{
		// Scans the list in order and returns the first display setting whose itemName equals
		// fieldName. Returns null when none matches or the list is null.
		if (itemDisplays != null) {
            for (FormItemDisplayModel itemDisplay : itemDisplays) {
                if (itemDisplay.getItemName().equals(fieldName)) {
                    return itemDisplay;
                }
            }
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FormItemModel))
			return false;
		FormItemModel m = (FormItemModel) o;
		// Two items are equal only when they share a non-empty id. An item with an empty id is not
		// even equal to itself, so List.indexOf never finds it.
		return !"".equals(getId()) && getId().equals(m.getId());
	}
	public JSONObject getValidateByFieldName(String name) {
		JSONObject j = null;
		if (!UtilString.isEmpty(getValidate())) {
			// Parses the whole validate JSON on every call and returns the object stored under the
			// field name. Returns null when validate is empty or has no such key.
			j = JSONObject.parseObject(getValidate()).getJSONObject(name);
		}
		return j;
	}
	// Returns the validate JSON with each rule's tip made readable. For every BO field that has a
	// rule, {title} in its tip is replaced by the field's localized title: a tip "{title} is
	// required" with title "Amount" becomes "Amount is required". Rules for names with no BO field
	// are left as they are, and an empty validate gives "".
	public String getFormatValidate() {
		if (!UtilString.isEmpty(getValidate())) {
			BOModel boModel = BOCache.getInstance().getModel(getBoModelId());
			JSONObject jo = JSONObject.parseObject(getValidate());
			for (BOItemModel b : boModel.getBoItems()) {
				JSONObject boij = jo.getJSONObject(b.getName());
				if (boij != null) {
					// The rewritten tip is put back into the object held inside jo, so serializing
					// jo below carries the change.
					boij.put("tip", UtilJson.optString(boij, "tip").replaceAll("\\{title\\}", b.getTitleI18N()));
				}
			}
			return jo.toString();
		} 
		return "";
	}
	

	@Override
	public String toString() {
		// Fetches the BO model from the cache on each call and prints "null" when it is absent.
		BOModel boModel = BOCache.getInstance().getModel(getBoModelId());				
		return "ID:"+getId()+",TITLE:"+getTitle()+",isGrid:"+isGrid()+ ",BOModel:" + ((boModel!=null) ? boModel.toString() : "null");
	}
	
}
