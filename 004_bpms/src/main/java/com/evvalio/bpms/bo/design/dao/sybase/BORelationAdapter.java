/*
 * Adds a foreign key constraint between two tables described by a relation model. The delete and
 * update action codes are first turned into SQL keywords. The ALTER TABLE ... ADD CONSTRAINT text
 * is then built. Finally it runs through BOUtil.execute with the psSchema model, in the same
 * two-branch callback the other adapters in this package use.
 */
package com.evvalio.bpms.bo.design.dao.sybase;

import com.evvalio.bpms.bo.design.dao.BORelation;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BORelationAdapter extends BORelation
{
  public boolean createConstraint(BOModel psSchema, BORelationModel boConstraintModel)
  {
    boolean success = false;

    // Only constraint type 0 builds and runs a statement; any other type returns false with
    // nothing executed.
    if (boConstraintModel.getConstraintType() == 0) {
      String casD = "NO ACTION ";
      // Codes map 1 to CASCADE, 2 to SET NULL and 3 to RESTRICT; any other value, including 0,
      // stays NO ACTION.
      if (boConstraintModel.getDeleteAction() == 1) {
        casD = "CASCADE ";
      }
      else if (boConstraintModel.getDeleteAction() == 2) {
        casD = "SET NULL  ";
      }
      else if (boConstraintModel.getDeleteAction() == 3) {
        casD = "RESTRICT ";
      }

      String casU = "NO ACTION ";
      if (boConstraintModel.getUpdateAction() == 1) {
        casU = "CASCADE ";
      }
      else if (boConstraintModel.getUpdateAction() == 2) {
        casU = "SET NULL ";
      }
      else if (boConstraintModel.getUpdateAction() == 3) {
        casU = "RESTRICT ";
      }

      final StringBuilder sql = new StringBuilder();

      sql.append("ALTER TABLE " + boConstraintModel.getFtable() + " ADD CONSTRAINT " + boConstraintModel.getName());

      // For example, ftable ORDERITEM, fkey ORDERID, ptable ORDERS, pkey ID and both codes 1 give
      // FOREIGN KEY(ORDERID)REFERENCES ORDERS(ID) ON DELETE CASCADE ON UPDATE CASCADE.
      sql.append(" FOREIGN KEY" + "(" + boConstraintModel.getFkey() + ")" + "REFERENCES " + boConstraintModel.getPtable() + "(" + boConstraintModel.getPkey() + ")" + " ON DELETE " + casD + "ON UPDATE " + casU);

      BOUtil.execute(psSchema, new ModelCallback()
      {
        public Object doInDBsql() throws SQLException {
          DBSql.update(sql.toString());
          return null;
        }

        public Object doInRDSAPI(RDSAPI api) throws SQLException {
          api.update(sql.toString(), new Object[0]);
          return null;
        } } );
      // Set only after execute returns; an exception from it propagates and no value is returned.
      success = true;
    }

    return success;
  }
}
