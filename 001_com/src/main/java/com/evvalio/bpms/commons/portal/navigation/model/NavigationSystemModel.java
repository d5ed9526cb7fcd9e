/*
 * Read-only, serializable contract for one navigation system entry: name, order index, link URL
 * and target, three icon sizes, description, app id, notifier, hidden and active flags, portal
 * layout and locked strings, timestamps, and a localized name via getNameI18N.
 */
package com.evvalio.bpms.commons.portal.navigation.model;

import java.io.Serializable;
import java.sql.Timestamp;

public abstract interface NavigationSystemModel
  extends Serializable
{
  public abstract String getId();
  
  public abstract String getSystemName();
  
  public abstract int getOrderIndex();
  
  public abstract String getLinkUrl();
  
  public abstract String getLinkTarget();
  
  public abstract String getIcon16();
  
  public abstract String getIcon64();
  
  public abstract String getIcon96();
  
  public abstract String getNavDesc();
  
  public abstract String getAppId();
  
  public abstract String getNotifier();
  
  public abstract boolean isHidden();
  
  public abstract boolean isActivity();
  
  public abstract String getPortalLayout();
  
  public abstract String getPortalLocked();
  
  public abstract Timestamp getCreateDate();
  
  public abstract Timestamp getUpdateDate();
  
  public abstract String getNameI18N();
}
