/*
 * Mutable serializable bean implementing NavigationFunctionModel; each property is a plain field
 * set through its setter and read through its getter. String getters other than getId and
 * getDirectoryId swap a stored null for "" and keep it, and the two date getters stamp the current
 * time on first read. Several fields carry nonempty defaults, so a fresh instance already links to
 * "mainFrame" and is active. getNameI18N passes the function name, id and appId to
 * I18nMetadataUtil for the current user's language.
 */
package com.evvalio.bpms.commons.portal.navigation.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.sql.Timestamp;

public class NavigationFunctionModelImpl
  extends PlatformMetaModelBean
  implements NavigationFunctionModel
{
  private static final long serialVersionUID = 1L;
  /**
   * Entity name and a key per stored property; no method here reads them.
   */
  public static final String DATABASE_ENTITY = "SYS_NAV_FUNCTION";
  public static final String FIELD_ID = "ID";
  public static final String FIELD_DIRECTORY_ID = "DIRECTORYID";
  public static final String FIELD_FUNCTION_NAME = "FUNCTIONNAME";
  public static final String FIELD_ORDER_INDEX = "ORDERINDEX";
  public static final String FIELD_LINK_URL = "LINKURL";
  public static final String FIELD_LINK_TARGET = "LINKTARGET";
  public static final String FIELD_ICON16 = "ICON16";
  public static final String FIELD_ICON64 = "ICON64";
  public static final String FIELD_ICON96 = "ICON96";
  public static final String FIELD_NAVDESC = "NAVDESC";
  public static final String FIELD_APPID = "APPID";
  public static final String FIELD_IS_ACTIVITY = "ISACTIVITY";
  public static final String FIELD_EXT1 = "EXT1";
  public static final String FIELD_EXT2 = "EXT2";
  public static final String FIELD_NOTIFIER = "NOTIFIER";
  public static final String FIELD_CREATEDATE = "CREATEDATE";
  public static final String FIELD_UPDATEDATE = "UPDATEDATE";
  private String id;
  /**
   * functionName, linkUrl, ext1, ext2 and notifier start as "", so they become null only when a
   * setter stores null, and their getters then restore "".
   */
  private String functionName = "";
  private String directoryId;
  private int orderIndex;
  private String linkUrl = "";
  /**
   * A fresh function targets "mainFrame"; setting null later makes getLinkTarget return "", not
   * this default.
   */
  private String linkTarget = "mainFrame";
  private String icon16;
  private String icon64;
  private String icon96;
  private String navDesc;
  private String appId;
  /**
   * New functions are active by default.
   */
  private boolean isActivity = true;
  private String ext1 = "";
  private String ext2 = "";
  private String notifier = "";
  private Timestamp createDate = null;
  private Timestamp updateDate = null;
  
  public String getId()
  {
    return this.id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getFunctionName()
  {
    // Writing "" back means this getter changes the field; getNameI18N checks null and "" alike,
    // so its outcome is unaffected.
    if (this.functionName == null) {
      this.functionName = "";
    }
    return this.functionName;
  }
  
  public String getNotifier()
  {
    if (this.notifier == null) {
      this.notifier = "";
    }
    return this.notifier;
  }
  
  public void setNotifier(String notifier)
  {
    this.notifier = notifier;
  }
  
  public void setFunctionName(String functionName)
  {
    this.functionName = functionName;
  }
  
  /**
   * Returned as stored, so it is null until setDirectoryId is called.
   */
  public String getDirectoryId()
  {
    return this.directoryId;
  }
  
  public void setDirectoryId(String directoryId)
  {
    this.directoryId = directoryId;
  }
  
  public int getOrderIndex()
  {
    return this.orderIndex;
  }
  
  public void setOrderIndex(int orderIndex)
  {
    this.orderIndex = orderIndex;
  }
  
  public String getLinkUrl()
  {
    if (this.linkUrl == null) {
      this.linkUrl = "";
    }
    return this.linkUrl;
  }
  
  public void setLinkUrl(String linkUrl)
  {
    this.linkUrl = linkUrl;
  }
  
  public String getLinkTarget()
  {
    if (this.linkTarget == null) {
      this.linkTarget = "";
    }
    return this.linkTarget;
  }
  
  public void setLinkTarget(String linkTarget)
  {
    this.linkTarget = linkTarget;
  }
  
  public String getIcon16()
  {
    if (this.icon16 == null) {
      this.icon16 = "";
    }
    return this.icon16;
  }
  
  public void setIcon16(String icon16)
  {
    this.icon16 = icon16;
  }
  
  public String getIcon96()
  {
    if (this.icon96 == null) {
      this.icon96 = "";
    }
    return this.icon96;
  }
  
  public void setIcon96(String icon96)
  {
    this.icon96 = icon96;
  }
  
  public String getIcon64()
  {
    if (this.icon64 == null) {
      this.icon64 = "";
    }
    return this.icon64;
  }
  
  public void setIcon64(String icon64)
  {
    this.icon64 = icon64;
  }
  
  public String getNavDesc()
  {
    if (this.navDesc == null) {
      this.navDesc = "";
    }
    return this.navDesc;
  }
  
  public void setNavDesc(String navDesc)
  {
    this.navDesc = navDesc;
  }
  
  public boolean isActivity()
  {
    return this.isActivity;
  }
  
  public void setActivity(boolean isActivity)
  {
    this.isActivity = isActivity;
  }
  
  public String getExt1()
  {
    if (this.ext1 == null) {
      this.ext1 = "";
    }
    return this.ext1;
  }
  
  public void setExt1(String ext1)
  {
    this.ext1 = ext1;
  }
  
  public String getExt2()
  {
    if (this.ext2 == null) {
      this.ext2 = "";
    }
    return this.ext2;
  }
  
  public void setExt2(String ext2)
  {
    this.ext2 = ext2;
  }
  
  public String getAppId()
  {
    // After this call appId holds "" instead of null; getNameI18N maps both to "_bpm.platform".
    if (this.appId == null) {
      this.appId = "";
    }
    return this.appId;
  }
  
  public void setAppId(String appId)
  {
    this.appId = appId;
  }
  
  public void setCreateDate(Timestamp createDate)
  {
    this.createDate = createDate;
  }
  
  public Timestamp getCreateDate()
  {
    // The first read fixes the current time, so repeated reads match; storing null through
    // setCreateDate lets the next read stamp anew.
    if (this.createDate == null) {
      this.createDate = new Timestamp(System.currentTimeMillis());
    }
    return this.createDate;
  }
  
  public void setUpdateDate(Timestamp updateDate)
  {
    this.updateDate = updateDate;
  }
  
  public Timestamp getUpdateDate()
  {
    if (this.updateDate == null) {
      // Stamped independently of createDate, so on a fresh object the two may differ by a few
      // milliseconds.
      this.updateDate = new Timestamp(System.currentTimeMillis());
    }
    return this.updateDate;
  }
  
  /**
   * For example, appId null, id "F3" and name "Export" lead to findValue("_bpm.platform",
   * "NAV_NAME_", "F3", language, "Export").
   */
  public String getNameI18N()
  {
    // No lookup happens for a null or empty name; the method returns "" at once.
    if ((this.functionName == null) || (this.functionName.equals(""))) {
      return "";
    }
    // The lookup takes the "NAV_NAME_" prefix, this id, the user's language and the plain name. An
    // appId that is null or "" switches to the "_bpm.platform" namespace.
    return I18nMetadataUtil.findValue((this.appId == null) || "".equals(this.appId) ? "_bpm.platform" : this.appId, "NAV_NAME_", 
      this.id, I18nRes.getUserLanguage(), this.functionName);
  }
}
