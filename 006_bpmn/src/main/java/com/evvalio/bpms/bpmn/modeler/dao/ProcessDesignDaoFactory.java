/*
 * Factory extending DaoFactory whose one helper returns a new ProcessDef; main does nothing.
 */
package com.evvalio.bpms.bpmn.modeler.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class ProcessDesignDaoFactory
  extends DaoFactory
{
  public static ProcessDef createProcessDef()
  {
    return new ProcessDef();
  }

  public static void main(String[] args)
  {}
}
