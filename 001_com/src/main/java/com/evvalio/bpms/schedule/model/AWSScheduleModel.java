/*
 * Holds the definition of one scheduled job as a bean that JAXB reads from and writes to XML. The
 * definition covers its name, group, implementing class, trigger rule, a free-form user parameter,
 * concurrency flags and notification settings. The system jobs in this package look a model up by
 * id and check that its group is theirs ("http", "NativeCall", "SQL", "webservice"). They then
 * read either the JSON in the user parameter or the class name to decide what to run. The create
 * date is not stored here but is parsed from the inherited create time.
 */
package com.evvalio.bpms.schedule.model;

import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.util.UtilDate;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The order names each getter/setter pair of this class by property name, so
 * isStateful/setStateful appears as stateful and getCreateDate/setCreateDate as createDate. A new
 * pair must be named here as well or JAXB rejects the class.
 */
@XmlRootElement
@XmlType(propOrder={
  "name",
  "group",
  "desc",
  "disabled",
  "system",
  "classz",
  "createDate",
  "triggerRule",
  "userParam",
  "lastToken",
  "concurrent",
  "categoryName",
  "stateful",
  "notificationList",
  "notificationEvent",
  "notificationTemplate"
})
public class AWSScheduleModel  extends PlatformXMetaModelBean {
  private static final long serialVersionUID = 1L;
  private String name = "";
  // New jobs start in the DEFAULT group, which matches none of the groups that the system jobs
  // accept.
  private String group = "DEFAULT";
  private String desc = "";
  private boolean disabled = false;
  private boolean system = false;
  private String classz = "";
  private String triggerRule = "";
  private String userParam = "";
  private String lastToken = "";
  private boolean concurrent;
  // Default category name, kept until a category is set.
  private String categoryName = "未分类";
  private boolean isStateful = false;
  // The system notifications (ids joined by ",") sent on the events of the job, and the template
  // of the message.
  private String notificationList = "";
  private String notificationEvent = "";
  private String notificationTemplate = "";

  // Passes this bean and the given model to XDaoUtil.copyProperties; a null model leaves this bean
  // unchanged.
  public void setModel(AWSScheduleModel scheduleModel) {
    if (scheduleModel != null) {
      XDaoUtil.copyProperties(this, scheduleModel);
    }
  }

  public boolean isAdministrator(String uid)
  {
    return false;
  }

  // Returns "" rather than null, as getDesc and the three notification getters do; the other
  // string getters return the field as stored, which may be null after a setter call.
  public String getUserParam() {
    return this.userParam == null ? "" : this.userParam;
  }

  public void setUserParam(String userParam) {
    this.userParam = userParam;
  }

  public String getLastToken() {
    return this.lastToken;
  }

  public void setLastToken(String lastToken) {
    this.lastToken = lastToken;
  }

  public String getGroup() {
    return this.group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public boolean isSystem() {
    return this.system;
  }

  public void setSystem(boolean system) {
    this.system = system;
  }

  public void setCreateDate(Date addTime)
  {
  }

  // Derives the date from the inherited create-time string. If parsing throws, the exception is
  // swallowed and null is returned, so callers must handle a missing date.
  public Date getCreateDate() {
    String s = getCreateTime();
    try {
      return UtilDate.parseDatetime(s);
    } catch (Exception e) {
    }
    return null;
  }

  public String getClassz()
  {
    return this.classz;
  }
  public void setClassz(String classz) {
    this.classz = classz;
  }

  public String getTriggerRule() {
    return this.triggerRule;
  }

  public void setTriggerRule(String triggerRule) {
    this.triggerRule = triggerRule;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDesc() {
    return this.desc == null ? "" : this.desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public boolean isConcurrent() {
    return this.concurrent;
  }

  public void setConcurrent(boolean concurrent) {
    this.concurrent = concurrent;
  }

  public String getCategoryName() {
    return this.categoryName;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public boolean isStateful() {
    return this.isStateful;
  }

  public void setStateful(boolean isStateful)
  {
    this.isStateful = isStateful;
  }

  public String getNotificationList() {
    return this.notificationList == null ? "" : this.notificationList;
  }

  public void setNotificationList(String notificationList) {
    this.notificationList = notificationList;
  }

  public String getNotificationEvent() {
    return this.notificationEvent == null ? "" : this.notificationEvent;
  }

  public void setNotificationEvent(String notificationEvent) {
    this.notificationEvent = notificationEvent;
  }

  public String getNotificationTemplate() {
    return this.notificationTemplate == null ? "" : this.notificationTemplate;
  }

  public void setNotificationTemplate(String notificationTemplate) {
    this.notificationTemplate = notificationTemplate;
  }
}
