/*
 * Serializable description of one business object field. It holds both the field's database shape
 * (name, column type, length, nullable) and its form settings, such as UI component, validation
 * and display rules. BOItemAdapter reads the name, column type and length to build column SQL.
 * Free-form extra properties live in a fastjson JSONObject exposed as a JSON string. The title can
 * be localised by looking up the owning BOModel from BOCache. JAXB writes the properties in the
 * listed order and leaves boModelId out as transient.
 */
package com.evvalio.bpms.bo.design.model;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder={"id", "name", "title", "columnType", "length", "nullable", "defaultValue", "columnWidth", "componentId", "componentSetting", "display", "deleted", "modify", "componentExtendCode", "persistenceType", "validateType", "validateRule", "validateTip", "validateErr", "tooltip", "copy", "displayRule", "calcFormula", "propsVal"})
public class BOItemModel
  implements Serializable
{
  private static final long serialVersionUID = 8436837417725767841L;
  private String id = "";
  private String boModelId = "";

  private String name = "";

  private String title = "";

  // The column type values BOItemAdapter acts on are TEXT, NUMBER, DATE and BIGTEXT; a new item is
  // TEXT.
  private String columnType = "TEXT";

  // Kept as a string because NUMBER accepts either a plain digit count or a precision,scale pair
  // such as 10,2; "0" gives a NUMBER column NUMERIC(17).
  private String length = "0";

  private boolean isNullable = false;

  private String defaultValue = "";

  private int columnWidth = 100;

  // New items use the AWSUI.Text component and are displayed and modifiable by default.
  private String componentId = "AWSUI.Text";

  private String componentSetting = "";

  private boolean isDisplay = true;

  private boolean isDeleted = false;

  private boolean isModify = true;

  private String componentExtendCode = "";

  private String persistenceType = "ENTITY";

  private String validateType = "";

  private String validateRule = "";

  private String validateTip = "";

  private int validateErr = 0;

  private String tooltip = "";

  private boolean isCopy = false;

  private String displayRule = "";

  private String calcFormula = "";

  // Starts as an empty object, so getPropsVal returns {} and getPropVal returns null for any name
  // until something is set.
  private JSONObject propsVal = new JSONObject();

  public String getCalcFormula()
  {
    return this.calcFormula;
  }

  public void setCalcFormula(String calcFormula) {
    this.calcFormula = calcFormula;
  }

  public String getPropsVal() {
    return this.propsVal.toString();
  }

  public void setPropsVal(String propsVal) {
    // Input that UtilString.isEmpty accepts leaves the current properties in place rather than
    // clearing them. Any other input replaces the whole object, and text that is not valid JSON
    // makes parseObject throw.
    if (!UtilString.isEmpty(propsVal))
      this.propsVal = JSONObject.parseObject(propsVal);
  }

  public String getPropVal(String name)
  {
    return this.propsVal.getString(name);
  }

  public void setModel(BOItemModel boItemModel) {
    XDaoUtil.copyProperties(this, boItemModel);
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return this.id;
  }

  public void setBoModelId(String boModelId) {
    this.boModelId = boModelId;
  }

  @XmlTransient
  public String getBoModelId() {
    return this.boModelId;
  }

  public void setName(String fieldName)
  {
    this.name = fieldName;
  }

  public String getName()
  {
    return this.name;
  }

  public void setTitle(String fieldTitle)
  {
    this.title = fieldTitle;
  }

  public String getTitle()
  {
    return this.title;
  }

  public void setColumnType(String columnType)
  {
    this.columnType = columnType;
  }

  public String getColumnType()
  {
    return this.columnType;
  }

  public void setLength(String length)
  {
    this.length = length;
  }

  public String getLength()
  {
    return this.length;
  }

  public void setNullable(boolean nullable)
  {
    this.isNullable = nullable;
  }

  public boolean isNullable()
  {
    return this.isNullable;
  }

  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public String getDefaultValue()
  {
    return this.defaultValue;
  }

  public void setColumnWidth(int displayWidth)
  {
    this.columnWidth = displayWidth;
  }

  public int getColumnWidth()
  {
    return this.columnWidth;
  }

  public void setComponentId(String componentId)
  {
    this.componentId = componentId;
  }

  public String getComponentId()
  {
    return this.componentId;
  }

  public void setComponentSetting(String componentSetting)
  {
    this.componentSetting = componentSetting;
  }

  public String getComponentSetting()
  {
    // An empty setting is reported as {}. Because clone copies through this getter, a copy of an
    // item with an empty setting stores {}.
    if (UtilString.isEmpty(this.componentSetting)) {
      return "{}";
    }
    return this.componentSetting;
  }

  public void setDisplay(boolean display)
  {
    this.isDisplay = display;
  }

  public boolean isDisplay()
  {
    return this.isDisplay;
  }

  public void setDeleted(boolean deleted)
  {
    this.isDeleted = deleted;
  }

  public boolean isDeleted()
  {
    return this.isDeleted;
  }

  public void setModify(boolean modify)
  {
    this.isModify = modify;
  }

  public boolean isModify()
  {
    return this.isModify;
  }

  public void setComponentExtendCode(String htmlInner)
  {
    this.componentExtendCode = htmlInner;
  }

  public String getComponentExtendCode()
  {
    return this.componentExtendCode;
  }

  public void setPersistenceType(String persistenceType)
  {
    this.persistenceType = persistenceType;
  }

  public String getPersistenceType()
  {
    return this.persistenceType;
  }

  public void setValidateType(String validateType)
  {
    this.validateType = validateType;
  }

  public String getValidateType()
  {
    return this.validateType;
  }

  public void setValidateRule(String validateRule)
  {
    this.validateRule = validateRule;
  }

  public String getValidateRule()
  {
    return this.validateRule;
  }

  public void setValidateTip(String validateTip)
  {
    this.validateTip = validateTip;
  }

  public String getValidateTip()
  {
    return this.validateTip;
  }

  public void setValidateErr(int validateErr)
  {
    this.validateErr = validateErr;
  }

  public int getValidateErr()
  {
    return this.validateErr;
  }

  public void setTooltip(String tooltip)
  {
    this.tooltip = tooltip;
  }

  public String getTooltip()
  {
    return this.tooltip;
  }

  public void setCopy(boolean isCopy)
  {
    this.isCopy = isCopy;
  }

  public boolean isCopy()
  {
    return this.isCopy;
  }

  public String getDisplayRule()
  {
    return this.displayRule;
  }

  public void setDisplayRule(String displayRule)
  {
    this.displayRule = displayRule;
  }

  public boolean isFileStorage()
  {
    // True when either the column type is BIGTEXT or the component is AWSUI.HTMLEditor, so a TEXT
    // column using the HTML editor counts too.
    return ("BIGTEXT".equals(getColumnType())) || ("AWSUI.HTMLEditor".equals(getComponentId()));
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof BOItemModel)) {
      return false;
    }
    BOItemModel m = (BOItemModel)o;
    // Equality rests on a non-empty id alone, so an item with an empty id is never equal to
    // anything, including itself.
    return (!"".equals(getId())) && (getId().equals(m.getId()));
  }

  public String toString()
  {
    // Example output: Name:AMOUNT(Amount) -> id:7 -> boModelId:3.
    return "Name:" + getName() + "(" + getTitle() + ") -> id:" + getId() + " -> boModelId:" + getBoModelId() + "";
  }

  // Builds a fresh item field by field instead of using Object.clone. The id is not copied and
  // stays empty, so the copy never equals the source under equals.
  public BOItemModel clone()
  {
    BOItemModel newBoItemModel = new BOItemModel();
    newBoItemModel.setBoModelId(getBoModelId());
    newBoItemModel.setCalcFormula(getCalcFormula());
    newBoItemModel.setColumnType(getColumnType());
    newBoItemModel.setColumnWidth(getColumnWidth());
    newBoItemModel.setComponentId(getComponentId());
    newBoItemModel.setComponentSetting(getComponentSetting());
    newBoItemModel.setDefaultValue(getDefaultValue());
    newBoItemModel.setDeleted(isDeleted());
    newBoItemModel.setDisplay(isDisplay());
    newBoItemModel.setDisplayRule(getDisplayRule());
    newBoItemModel.setName(getName());
    newBoItemModel.setTitle(getTitle());
    newBoItemModel.setTooltip(getTooltip());
    newBoItemModel.setColumnWidth(getColumnWidth());
    newBoItemModel.setLength(getLength());
    newBoItemModel.setNullable(this.isNullable);
    newBoItemModel.setPersistenceType(getPersistenceType());
    newBoItemModel.setValidateType(getValidateType());
    newBoItemModel.setValidateRule(getValidateRule());
    newBoItemModel.setValidateTip(getValidateTip());
    newBoItemModel.setValidateErr(getValidateErr());
    newBoItemModel.setModify(isModify());
    newBoItemModel.setCopy(isCopy());
    // Passing the JSON string back through setPropsVal parses a new object, so the copy does not
    // share propsVal with the source.
    newBoItemModel.setPropsVal(getPropsVal());
    return newBoItemModel;
  }

  public String getTitleI18N()
  {
    // Looks up the owning model by boModelId. The i18n key is built from the model name and the
    // item name, so ORDER and AMOUNT give ORDER_AMOUNT under the BO_ITEM_NAME_ prefix. The app id,
    // the user language and the plain title are passed as well.
    BOModel boModel = BOCache.getInstance().getModel(getBoModelId());
    return I18nMetadataUtil.findValue(boModel.getAppId(), "BO_ITEM_NAME_", 
      boModel.getName() + "_" + getName(), 
      I18nRes.getUserLanguage(), getTitle());
  }
}
