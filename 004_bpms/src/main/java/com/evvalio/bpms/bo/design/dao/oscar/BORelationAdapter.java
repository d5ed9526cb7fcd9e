/*
 * Adds and removes foreign-key constraints between business object tables by building ALTER TABLE
 * text and running it through BOUtil.execute with a ModelCallback that uses DBSql or an RDSAPI.
 * createConstraint maps the relation model's numeric delete and update action codes to SQL
 * referential actions. dropConstraint removes a constraint by name from the foreign table.
 */
package com.evvalio.bpms.bo.design.dao.oscar;

import com.evvalio.bpms.bo.design.dao.BORelation;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BORelationAdapter extends BORelation {
  
  @Override
  public boolean createConstraint(BOModel boModel, final BORelationModel model) {
    boolean success = false;
    // Only constraint type 0 produces a statement; any other type runs nothing and returns false.
    if (model.getConstraintType() == 0) {
      
      // Action codes map as 1 to CASCADE, 2 to SET NULL and 3 to RESTRICT; any other value,
      // including 0, keeps NO ACTION. Each keyword ends in a space so the next clause can follow
      // directly.
      String casD = "NO ACTION ";
      if (model.getDeleteAction() == 1) {
        casD = "CASCADE ";
      } else if (model.getDeleteAction() == 2) {
        casD = "SET NULL  ";
      } else if (model.getDeleteAction() == 3) {
        casD = "RESTRICT ";
      }
      
      String casU = "NO ACTION ";// cascadeUpdate
      if (model.getUpdateAction() == 1) {
        casU = "CASCADE ";
      } else if (model.getUpdateAction() == 2) {
        casU = "SET NULL ";
      } else if (model.getUpdateAction() == 3) {
        casU = "RESTRICT ";
      }
      
      final StringBuilder sql = new StringBuilder();
      sql.append("ALTER TABLE " + model.getFtable() + " ADD CONSTRAINT " + model.getName());
      // With ftable ORDERS, name FK_C, fkey CID, ptable CUST, pkey ID and both actions 1, this
      // gives ALTER TABLE ORDERS ADD CONSTRAINT FK_C FOREIGN KEY(CID)REFERENCES CUST(ID) ON DELETE
      // CASCADE ON UPDATE CASCADE.
      sql.append(" FOREIGN KEY(" + model.getFkey() + ")REFERENCES " + model.getPtable() + "(" + model.getPkey() + ")" + " ON DELETE " + casD + "ON UPDATE " + casU);
      BOUtil.execute(boModel, new ModelCallback<Object>() {
        
        @Override
        public Object doInDBsql() throws SQLException {
          return DBSql.update(sql.toString());
        }
        
        @Override
        public Object doInRDSAPI(RDSAPI api) throws SQLException {
          return api.update(sql.toString());
        }
      });
      success = true;
    }
    return success;
  }
  
  @Override
  public boolean dropConstraint(BOModel boModel, final BORelationModel model) {
    // A null or empty constraint name skips the drop, but the method returns true either way.
    if (model.getName() != null && !("".equals(model.getName()))) {
      BOUtil.execute(boModel, new ModelCallback<Object>() {
        // The statement is a field of the anonymous callback, built when the callback is created,
        // so both callback methods send the same text.
        String sql = "ALTER TABLE " + model.getFtable() + " DROP FOREIGN KEY " + model.getName();
        
        @Override
        public Object doInDBsql() throws SQLException {
          return DBSql.update(sql.toString());
        }
        
        @Override
        public Object doInRDSAPI(RDSAPI api) throws SQLException {
          return api.update(sql.toString());
        }
      });
    }
    return true;
  }
  
}
