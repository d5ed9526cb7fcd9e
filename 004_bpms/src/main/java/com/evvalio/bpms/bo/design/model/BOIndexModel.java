/*
 * Serializable description of one index on a business object table; BOIndexAdapter reads its name,
 * type and column list. JAXB writes id, name, type and boItems in that order, and boModelId is
 * marked transient for XML.
 */
package com.evvalio.bpms.bo.design.model;

import com.evvalio.bpms.commons.xmetadata.XDaoUtil;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder={"id", "name", "type", "boItems"})
public class BOIndexModel
  implements Serializable
{
  // These strings are exactly the values BOIndexAdapter compares getType() against; a new index
  // starts as TYPE_INDEX.
  public static String TYPE_INDEX = "INDEX";
  public static String TYPE_UNIQUE = "UNIQUE";

  private static final long serialVersionUID = 1L;
  private String id = "";
  private String boModelId = "";

  private String name = "";

  private String type = TYPE_INDEX;

  private String boItems = "";

  public void setModel(BOIndexModel boIndexModel) {
    XDaoUtil.copyProperties(this, boIndexModel);
  }

  public void setName(String indexName)
  {
    this.name = indexName;
  }

  public String getName()
  {
    return this.name;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return this.type;
  }

  public void setBoItems(String fieldName)
  {
    this.boItems = fieldName;
  }

  public String getBoItems()
  {
    return this.boItems;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  public void setBoModelId(String boModelId) {
    this.boModelId = boModelId;
  }

  @XmlTransient
  public String getBoModelId() {
    return this.boModelId;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof BOIndexModel)) {
      return false;
    }
    BOIndexModel m = (BOIndexModel)o;
    // Two models are equal only when they share a non-empty id. So a model with an empty id never
    // compares equal to anything, not even to itself.
    return (!"".equals(getId())) && (getId().equals(m.getId()));
  }
}
