/*
 * Holds one connector configuration: name, type, group, description, a log flag, and a free-form
 * JSON properties object with the settings each connector type reads, such as the keys the file
 * polling handler looks up. The properties are exposed both as JSON text and as typed lookups. The
 * lookups return "", false, 0 or null instead of failing when the object is null. Callers either
 * replace the whole object through setProperties or change it in place through put and
 * getPropertiesJson.
 */
package com.evvalio.bpms.cc.model;

import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the elements in this order; properties is bound through its String getter and
 * setter, so it appears as JSON text.
 */
@XmlRootElement
@XmlType(propOrder = {
  "name", "type", "group", "log", "properties", "desc"
})
public class CCModel
  extends PlatformXMetaModelBean
{
  private static final long serialVersionUID = 1L;
  public static final String FIELD_ID = "ID";
  public static final String FIELD_NAME = "NAME";
  public static final String FIELD_TYPE = "PTYPE";
  public static final String FIELD_UPDATEDATE = "UPDATEDATE";
  public static final String FIELD_CREATEDATE = "CREATEDATE";
  public static final String FIELD_PROPERTIES = "PROPERTIES";
  public static final String FIELD_CREATEUSER = "CREATEUSER";
  public static final String FIELD_UPDATEUSER = "UPDATEUSER";
  public static final String FIELD_LOG = "LOGENABLE";
  private String name = "";
  private String type = "";
  private boolean log;
  private String group = "";
  private String desc = "";
  private JSONObject properties = new JSONObject();
  
  // A null m leaves this model unchanged; otherwise the copy from m into this model is left to
  // XDaoUtil.
  public void setModel(CCModel m)
  {
    if (m != null) {
      XDaoUtil.copyProperties(this, m);
    }
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String newName)
  {
    this.name = newName;
  }
  
  public String getType()
  {
    return this.type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public boolean isLog()
  {
    return this.log;
  }
  
  public void setLog(boolean log)
  {
    this.log = log;
  }
  
  // A null object is replaced by an empty one first, so the result is "{}" rather than null.
  public String getProperties()
  {
    if (this.properties == null) {
      this.properties = new JSONObject();
    }
    return this.properties.toString();
  }
  
  // Null or empty text leaves the current properties as they are, and so does text that fails to
  // parse, because the exception is only printed. A successful parse replaces the whole object,
  // dropping every earlier key, and the null checks in the other accessors cover a parse that
  // yields null.
  public void setProperties(String prop)
  {
    if (!UtilString.isEmpty(prop)) {
      try
      {
        this.properties = JSONObject.parseObject(prop);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  // The live properties object: changes made to it are the model's changes.
  public JSONObject getPropertiesJson()
  {
    if (this.properties == null) {
      this.properties = new JSONObject();
    }
    return this.properties;
  }
  
  public String getGroup()
  {
    return this.group;
  }
  
  public void setGroup(String group)
  {
    this.group = group;
  }
  
  public String getDesc()
  {
    return this.desc;
  }
  
  public void setDesc(String desc)
  {
    this.desc = desc;
  }
  
  // optString and getString differ only when properties is null: one gives "" and the other null.
  public String optString(String key)
  {
    return this.properties == null ? "" : UtilJson.optString(this.properties, key);
  }
  
  // Uses fastjson's primitive getters, so a missing key gives false here and 0 in optInt and
  // getInt.
  public boolean optBoolean(String key)
  {
    return this.properties == null ? false : this.properties.getBooleanValue(key);
  }
  
  public int optInt(String key)
  {
    return this.properties == null ? 0 : this.properties.getIntValue(key);
  }
  
  public String getString(String key)
  {
    return this.properties == null ? null : UtilJson.optString(this.properties, key);
  }
  
  // A missing key reads as false.
  public boolean getBoolean(String key)
  {
    if (this.properties == null) {
      return false;
    }
    Boolean b = this.properties.getBoolean(key);
    return b != null && b.booleanValue();
  }
  
  public int getInt(String key)
  {
    return this.properties == null ? 0 : this.properties.getIntValue(key);
  }
  
  public Object get(Object key)
  {
    return this.properties == null ? null : this.properties.get(key);
  }
  
  public boolean containsKey(Object key)
  {
    return this.properties == null ? false : this.properties.containsKey(key);
  }
  
  // On a null properties object a fresh one is started, so put never fails for that reason.
  public void put(String key, Object v)
  {
    if (this.properties == null) {
      this.properties = new JSONObject();
    }
    this.properties.put(key, v);
  }
  
  // Name and id joined by a slash: name Orders with id abc gives "Orders/abc".
  public String toString()
  {
    return getName() + "/" + getId();
  }
  
  // Returns false for every userId.
  public boolean isAdministrator(String userId)
  {
    return false;
  }
}
