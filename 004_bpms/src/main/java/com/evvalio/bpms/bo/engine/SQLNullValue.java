/*
 * Holds an int type code for a SQL null, created only through newInstance.
 */
package com.evvalio.bpms.bo.engine;

public class SQLNullValue
{
  private int type;

  private SQLNullValue(int type)
  {
    this.type = type;
  }
  public static SQLNullValue newInstance(int type) {
    return new SQLNullValue(type);
  }
  public int getType() {
    return this.type;
  }
}
