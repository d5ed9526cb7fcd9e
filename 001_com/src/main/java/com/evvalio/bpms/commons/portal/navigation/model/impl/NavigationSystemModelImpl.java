/*
 * Mutable serializable bean implementing NavigationSystemModel, with one field, getter and setter
 * per property. Most string getters replace a stored null with "" and keep it, but getId and
 * getSystemName hand back the field as stored. Dates are stamped with the current time on first
 * read. A fresh instance is hidden, active and targets "leftFrame". getNameI18N resolves the
 * system name for the current user's language through I18nMetadataUtil, using the platform
 * namespace when appId is empty.
 */
package com.evvalio.bpms.commons.portal.navigation.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.sql.Timestamp;

public class NavigationSystemModelImpl
  extends PlatformMetaModelBean
  implements NavigationSystemModel
{
  private static final long serialVersionUID = 1L;
  /**
   * Entity name and per-property keys, held as constants; nothing in this class reads them.
   */
  public static final String DATABASE_ENTITY = "SYS_NAV_SYSTEM";
  public static final String FIELD_ID = "ID";
  public static final String FIELD_SYSTEM_NAME = "SYSTEMNAME";
  public static final String FIELD_ORDER_INDEX = "ORDERINDEX";
  public static final String FIELD_LINK_URL = "LINKURL";
  public static final String FIELD_LINK_TARGET = "LINKTARGET";
  public static final String FIELD_ICON16 = "ICON16";
  public static final String FIELD_ICON64 = "ICON64";
  public static final String FIELD_ICON96 = "ICON96";
  public static final String FIELD_NAVDESC = "NAVDESC";
  public static final String FIELD_APPID = "APPID";
  public static final String FIELD_ISHIDDEN = "ISHIDDEN";
  public static final String FIELD_IS_ACTIVITY = "ISACTIVITY";
  public static final String FIELD_PORTAL_LAYOUT = "PORTALLAYOUT";
  public static final String FIELD_PORTAL_LOCKED = "PORTALLOCKED";
  public static final String FIELD_NOTIFIER = "NOTIFIER";
  public static final String FIELD_CREATEDATE = "CREATEDATE";
  public static final String FIELD_UPDATEDATE = "UPDATEDATE";
  private String id;
  /**
   * Starts as "", but setSystemName can store null, and getSystemName does not normalize it.
   */
  private String systemName = "";
  private int orderIndex;
  private String linkUrl;
  /**
   * Default target for new systems; getLinkTarget returns "" only if null is set explicitly.
   */
  private String linkTarget = "leftFrame";
  private String icon16;
  private String icon64;
  private String icon96;
  private String navDesc;
  private String appId;
  /**
   * New systems start hidden and stay hidden until setHidden(false) is called.
   */
  private boolean isHidden = true;
  private boolean isActivity = true;
  /**
   * portalLayout and portalLocked are free-form strings whose getters turn null into ""; nothing
   * here parses or checks them.
   */
  private String portalLayout;
  private String portalLocked;
  private String notifier = "";
  private Timestamp createDate = null;
  private Timestamp updateDate = null;
  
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
  
  public String getId()
  {
    return this.id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getSystemName()
  {
    // Returns the raw field, so a null set through the setter reaches callers, though getNameI18N
    // still returns "" for it.
    return this.systemName;
  }
  
  public void setSystemName(String systemName)
  {
    this.systemName = systemName;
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
  
  public String getAppId()
  {
    // Normalizing stores "" in place of null; getNameI18N treats both as the "_bpm.platform"
    // namespace.
    if (this.appId == null) {
      this.appId = "";
    }
    return this.appId;
  }
  
  public void setAppId(String appId)
  {
    this.appId = appId;
  }
  
  public boolean isHidden()
  {
    return this.isHidden;
  }
  
  public void setHidden(boolean isHidden)
  {
    this.isHidden = isHidden;
  }
  
  public boolean isActivity()
  {
    return this.isActivity;
  }
  
  public void setActivity(boolean isActivity)
  {
    this.isActivity = isActivity;
  }
  
  public String getPortalLayout()
  {
    if (this.portalLayout == null) {
      this.portalLayout = "";
    }
    return this.portalLayout;
  }
  
  public void setPortalLayout(String portalLayout)
  {
    this.portalLayout = portalLayout;
  }
  
  public String getPortalLocked()
  {
    if (this.portalLocked == null) {
      this.portalLocked = "";
    }
    return this.portalLocked;
  }
  
  public void setPortalLocked(String portalLocked)
  {
    this.portalLocked = portalLocked;
  }
  
  public void setCreateDate(Timestamp createDate)
  {
    this.createDate = createDate;
  }
  
  public Timestamp getCreateDate()
  {
    // The first read fixes the current time and keeps it; setCreateDate(null) makes the next read
    // stamp again.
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
      // Stamped on its own first read, independent of createDate, so the two may differ slightly
      // on a fresh object.
      this.updateDate = new Timestamp(System.currentTimeMillis());
    }
    return this.updateDate;
  }
  
  /**
   * For example, appId "HR", id "S1" and name "Portal" lead to findValue("HR", "NAV_NAME_", "S1",
   * language, "Portal").
   */
  public String getNameI18N()
  {
    // Null or empty names skip the lookup and yield "".
    if ((this.systemName == null) || (this.systemName.equals(""))) {
      return "";
    }
    // The lookup takes the "NAV_NAME_" prefix, this id, the current user's language and the plain
    // name. An appId that is null or "" maps to the "_bpm.platform" namespace.
    return I18nMetadataUtil.findValue((this.appId == null) || "".equals(this.appId) ? "_bpm.platform" : this.appId, "NAV_NAME_", 
      this.id, I18nRes.getUserLanguage(), this.systemName);
  }
}
