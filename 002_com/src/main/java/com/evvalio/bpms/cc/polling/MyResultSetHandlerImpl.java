/*
 * Sample query callback: prints the column names on one tab-separated line, then each row's values
 * as strings the same way. JDBC columns start at 1, hence i + 1, and the buffer is cleared before
 * each row.
 */
package com.evvalio.bpms.cc.polling;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class MyResultSetHandlerImpl
  implements IQueryCallback
{
  public void handler(ResultSet rs)
    throws Exception
  {
    ResultSetMetaData rm = rs.getMetaData();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < rm.getColumnCount(); i++) {
      sb.append(rm.getColumnName(i + 1) + "\t");
    }
    System.out.println(sb);
    while (rs.next())
    {
      sb.delete(0, sb.length());
      for (int i = 0; i < rm.getColumnCount(); i++) {
        sb.append(rs.getString(i + 1) + "\t");
      }
      System.out.println(sb);
    }
  }
}
