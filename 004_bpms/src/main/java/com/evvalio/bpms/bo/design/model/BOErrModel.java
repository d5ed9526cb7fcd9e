/*
 * Plain holder of two ids, an item name, an error type string and an int repair type, with getters
 * and setters and no other logic.
 */
package com.evvalio.bpms.bo.design.model;

public class BOErrModel
{
  /**
   * The String fields start as null, unlike the models beside it whose strings default to an empty
   * string; repairType starts at 0.
   */
  private String id;
  private String boModelId;
  private String boItemModelId;
  private String boItemName;
  private String errType;
  private int repairType;

  public String getId()
  {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getBoItemName() {
    return this.boItemName;
  }

  public void setBoItemName(String boItemName) {
    this.boItemName = boItemName;
  }

  public String getBoModelId() {
    return this.boModelId;
  }

  public void setBoModelId(String boModelId) {
    this.boModelId = boModelId;
  }

  public String getBoItemModelId() {
    return this.boItemModelId;
  }

  public void setBoItemModelId(String boItemModelId) {
    this.boItemModelId = boItemModelId;
  }

  public String getErrType() {
    return this.errType;
  }

  public void setErrType(String errType) {
    this.errType = errType;
  }

  public int getRepairType() {
    return this.repairType;
  }

  public void setRepairType(int repairType) {
    this.repairType = repairType;
  }
}
