/*
 * Callback that gets a JDBC ResultSet to process and may throw any exception.
 */
package com.evvalio.bpms.cc.polling;

import java.sql.ResultSet;

public abstract interface IQueryCallback
{
  public abstract void handler(ResultSet rs)
    throws Exception;
}
