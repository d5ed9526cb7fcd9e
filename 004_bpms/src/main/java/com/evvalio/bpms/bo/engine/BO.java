/*
 * Holds one business-object record as a mutable map from field name to value. Typed getters
 * convert stored values through TypeUtil, and setters return this so calls chain. System columns
 * such as ID, BINDID and ISEND have named accessors over fixed upper-case keys. The same map is
 * serialized to JSON through two libraries and is handed out directly by asMap.
 */
package com.evvalio.bpms.bo.engine;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.bpms.util.UtilString;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class BO extends ModelBean
{
  private static final long serialVersionUID = -8732456132882783156L;
  /**
   * A HashMap, so keys are case-sensitive, and the named accessors read and write only the
   * upper-case keys.
   */
  private Map<String, Object> datas = new HashMap<String, Object>();

  public Object get(String field) {
    return datas.get(field);
  }

  public void remove(String field) {
    datas.remove(field);
  }

  public String getString(String field) {
    return get(field, String.class);
  }

  /**
   * Returns null when the field is absent or holds null; otherwise TypeUtil.convert turns the
   * stored value into the requested type.
   */
  public <T> T get(String field, Class<T> target) {
    Object v = get(field);
    if (v == null) {
      return null;
    }
    return TypeUtil.convert(v, target);
  }

  public BO set(String field, Object value) {
    datas.put(field, value);
    return this;
  }

  public String getId() {
    return getString("ID");
  }

  public BO setId(String id) {
    return set("ID", id);
  }

  public String getBindId() {
    return getString("BINDID");
  }

  public BO setBindId(String bindId) {
    return set("BINDID", bindId);
  }

  public String getOrgId() {
    return getString("ORGID");
  }

  public BO setOrgId(String orgId) {
    return set("ORGID", orgId);
  }

  public String getProcessDefId() {
    return getString("PROCESSDEFID");
  }

  public BO setProcessDefId(String processDefId) {
    return set("PROCESSDEFID", processDefId);
  }

  public String getCreateUser() {
    return getString("CREATEUSER");
  }

  public BO setCreateUser(String createUser) {
    return set("CREATEUSER", createUser);
  }

  public String getUpdateUser() {
    return getString("UPDATEUSER");
  }

  public BO setUpdateUser(String updateUser) {
    return set("UPDATEUSER", updateUser);
  }

  public Date getCreateDate() {
    return get("CREATEDATE", Date.class);
  }

  public BO setCreateDate(Date createDate) {
    return set("CREATEDATE", createDate);
  }

  public Date getUpdateDate() {
    return get("UPDATEDATE", Date.class);
  }

  public BO setUpdateDate(Date updateDate) {
    return set("UPDATEDATE", updateDate);
  }

  public boolean isEnd() {
    return get("ISEND", boolean.class).booleanValue();
  }

  public BO setEnd(boolean end) {
    return set("ISEND", end);
  }

  /**
   * Merges the given map into this record, overwriting values under equal keys; a null map changes
   * nothing.
   */
  public BO setAll(Map<String, Object> datas) {
    if (datas != null) {
      this.datas.putAll(datas);
    }
    return this;
  }

  public boolean containsKey(String key) {
    return datas.containsKey(key);
  }

  /**
   * A record counts as new when its ID is missing or empty by UtilString.isEmpty.
   */
  public boolean isNew()
  {
    return UtilString.isEmpty(getId());
  }

  @Deprecated
  public JSONObject toJsonObject() {
    return JSONObject.fromObject(datas);
  }

  public com.alibaba.fastjson.JSONObject toJSONObject() {
    return (com.alibaba.fastjson.JSONObject)com.alibaba.fastjson.JSONObject.toJSON(datas);
  }

  @Override
  public String toString()
  {
    // Renders the record through fastjson, giving the same text as toJSONObject().toString().
    return toJSONObject().toString();
  }

  /**
   * Returns the backing map itself, so changes made through it change this record.
   */
  public Map<String, Object> asMap()
  {
    return datas;
  }
}
