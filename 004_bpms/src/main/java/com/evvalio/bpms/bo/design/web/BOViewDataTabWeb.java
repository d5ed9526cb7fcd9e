/*
 * Builds and backs the admin tab for defining a BO as a database view over a SELECT statement.
 * getViewDataForm renders the editing form, sqlSyntaxCheck validates the SQL by running it for a
 * single row and reading its column metadata, and createViewAjax saves it. Saving goes through
 * createViewBOMap, which first creates the view with installView, then rebuilds the BO's field
 * list from the query's result metadata and stores the rebuilt model. Table lookups for view
 * columns use the BO cache, the JDBC metadata and, as a fallback, a Druid SQL parse of the view
 * text.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.constant.BOConst;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.dialect.db2.visitor.DB2SchemaStatVisitor;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleSchemaStatVisitor;
import com.alibaba.druid.sql.dialect.sqlserver.visitor.SQLServerSchemaStatVisitor;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BO创建BOView的tab页面
 */
public class BOViewDataTabWeb
{
  /**
   * Session context; only its session id is used, embedded in the form as a hidden field and a
   * template macro.
   */
  private UserContext _me;
  /**
   * Static, so the localized button label is looked up once when the class loads, not per request.
   */
  private static final String _saveButton = 
    "<input type=button value='" + I18nRes.findValue("_bpm.platform", "保存") + 
    "' onClick=\"saveViewData(frmMain,'bo_Design_ViewData_Save');return false;\" name='save'  border='0'>";
  private static final String _syntaxCheckButton = 
    "<input type=button value='" + I18nRes.findValue("_bpm.platform", "语法检查") + 
    "' onClick=\"viewSyntaxCheck(frmMain,'bo_Design_ViewData_SqlSyntaxCheck');return false;\" name='syntaxCheck'  border='0'>";
  
  public BOViewDataTabWeb(UserContext me) {
    this._me = me;
  }
  
  /**
   * boDefId must be non-null. An empty string means a new view: an empty 6-row textarea, boType
   * "VIEW" and no preselected view type. Otherwise the model is read from BOCache, and its SQL and
   * view type are filled in.
   */
  public String getViewDataForm(String boDefId) {
    String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";
    String viewSql = "";
    String boType = "";
    StringBuilder viewType = new StringBuilder();
    StringBuilder button = new StringBuilder();
    button.append(_syntaxCheckButton).append("&nbsp;&nbsp;");
    button.append(_saveButton);

    if (boDefId.length() > 0) {
      BOModel boModel = BOCache.getInstance().getModel(boDefId);
      viewSql = "<textarea class='awsui-textarea' name='viewSQL' cols=90 rows=18 style='width:100%;'>" + boModel.getViewSql().trim() + "</textarea>";
      boType = BOModel.getBOTypeName(boModel.getEntityType());
      viewType.append("<select name='viewType' id='viewType' class='awsui-select'>");
      viewType.append("<option value='COMMON' ");
      // Preselects the option matching the stored view type; any value other than COMMON or BOVIEW
      // leaves neither option selected.
      viewType.append(boModel.getViewType().equals("COMMON") ? " selected" : "").append(">" + I18nRes.findValue("_bpm.platform", "普通视图") + "</option>");
      viewType.append("<option value='BOVIEW'"); 
      viewType.append(boModel.getViewType().equals("BOVIEW") ? " selected" : "").append(">" + I18nRes.findValue("_bpm.platform", "BO视图") + "</option>");
      viewType.append("</select>");
    } 
    
    else 
    {
      viewSql = "<textarea class='awsui-textarea' name='viewSQL' cols=90 rows=6 style='width:100%;'></textarea>";
      boType = "VIEW";
      viewType.append("<select name='viewType' id='viewType' class='awsui-select'>");
      viewType.append("<option value='COMMON' ");
      viewType.append(">" + I18nRes.findValue("_bpm.platform", "普通视图") + "</option>");
      viewType.append("<option value='BOVIEW'"); 
      viewType.append(">" + I18nRes.findValue("_bpm.platform", "BO视图") + "</option>");
      viewType.append("</select>");
    }

    // Keys here are the macro names the template console.m.bo.viewdata.htm expands.
    Map<String, Object> macroLibraries = new HashMap();
    macroLibraries.put("button1", button.toString());
    macroLibraries.put("boType", boType);
    macroLibraries.put("sid", sid);
    macroLibraries.put("sessionId", this._me.getSessionId());
    macroLibraries.put("boDefId", boDefId);
    macroLibraries.put("viewSql", viewSql);
    macroLibraries.put("viewType", viewType.toString());
    
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.viewdata.htm", macroLibraries);
  }
  
  public String createViewAjax(BOModel model) {
    createViewBOMap(model);
    return ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "保存成功")).toString();
  }

  /**
   * Runs three textual checks first, so badly shaped SQL is rejected before any database call.
   * Then it executes the SQL for one row to collect each result column's upper-cased name mapped
   * to its JDBC type code, as a string. For BOVIEW views the collected columns must also pass
   * checkColumn.
   */
  public String sqlSyntaxCheck(BOModel model, String viewType, final String viewSql) {
    if (viewSql.toLowerCase().indexOf("select") == -1)
      throw new AWSIllegalArgumentException("SQL" + I18nRes.findValue("_bpm.platform", "语句中没有发现语句请检查"));
    // startsWith is stricter than the indexOf check above: "  select ..." with leading spaces, or
    // "with x as (select ...)", passes the first check but fails here.
    if (!viewSql.toLowerCase().startsWith("select"))
      throw new AWSIllegalArgumentException("SQL" + I18nRes.findValue("_bpm.platform", "语句中只需填写语句部分请检查"));
    if (viewSql.toLowerCase().indexOf("a_w_s") > -1) {
      throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform", "视图中不能出现名称为的列请检查"));
    }
    
    final Map<String, String> column = new HashMap();
    
    // The anonymous callbacks can read model and viewSql because they are final or effectively
    // final. Results reach the outer method only through the shared column map.
    BOUtil.execute(model, new ConnectionCallback<Object>()
    {
      public Object doInConnection(Connection conn)
        throws SQLException
      {
        DBSql.query(conn, BOViewDataTabWeb.this.safeViewSQL(BOUtil.getSupply(model), conn, viewSql), new ResultSetHandler()
        {
          public void handle(ResultSet rset)
            throws SQLException
          {
            ResultSetMetaData rsmd = rset.getMetaData();
            String columnName = "";
            
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
              // JDBC columns are 1-based, hence i + 1. Upper-casing lets checkColumn look up keys
              // without regard to the case the database reports.
              columnName = rsmd.getColumnName(i + 1).toUpperCase();
              column.put(columnName, rsmd.getColumnType(i + 1) + "");
            }
          }
          
        }, new Object[0]);
        return null;
      }
      
    });
    
    if ((viewType.toUpperCase().equals("BOVIEW")) && (!checkColumn(column))) {
      throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform", "SELECT语句中未完全包括符合的公共字段或者字段类型不符请检查"));
    }
    return ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "检查通过")).toString();
  }


  /**
   * Creates the view on the connection chosen for boModel. Where CREATE OR REPLACE is unavailable
   * (SQL Server), the existing view is dropped first and any failure of that drop, such as the
   * view not existing yet, is ignored. Creation then proceeds.
   */
  public static void installView(BOModel boModel)
  {
    BOUtil.execute(boModel, new ConnectionCallback<Object>()
    {
      public Object doInConnection(Connection conn) throws SQLException {
        String viewName = boModel.getName();
        String viewSql = boModel.getViewSql();
        String sql = "drop view " + viewName;
        
        DBUtils.SUPPLY supply = DBUtils.getSupply(conn);
        
        boolean createOrReplace = BOViewDataTabWeb.supportReplaceView(supply);
        

        if (!createOrReplace) {
          try {
            // The context set here is always cleared in the finally block, so the drop failure
            // stays confined to this statement.
            DBUtils.setContextOfCloseSLA();
            DBSql.update(conn, sql);
          }
          catch (Exception localException) {}finally {
            DBUtils.clearContext();
          }
        }
        
        if (viewSql.toLowerCase().indexOf("select") == -1) {
          throw new AWSIllegalArgumentException("SQL" + I18nRes.findValue("_bpm.platform", "语句中未包括语句请检查"));
        }
        
        sql = BOViewDataTabWeb.getViewHeadName(createOrReplace) + viewName + " as " + viewSql;
        if (supply == DBUtils.SUPPLY.INFORMIX) {
          // Informix needs the view's column list spelled out
          String str = viewSql.toUpperCase();
          // Takes the text between the first SELECT and the first FROM of the upper-cased SQL.
          // Example: "select t.id, name as n, x y from T" gives segments "T.ID", "NAME AS N" and
          // "X Y". The three replacements strip a qualifier, an AS alias prefix and a bare alias
          // prefix, giving the column list ID,N,Y. The names come out upper-case.
          str = str.substring(str.indexOf("SELECT") + "SELECT".length(), str.indexOf("FROM")).trim();
          String[] segs = str.split(",");
          List<String> columnNames = new ArrayList<String>();
          for (String s : segs) {
            s = s.trim().replaceAll(".+?\\.", "");
            s = s.replaceAll("(?i).+?\\s+as\\s+", "");
            s = s.replaceAll(".+?\\s+", "");
            columnNames.add(s);
          }
          sql = BOViewDataTabWeb.getViewHeadName(createOrReplace) + viewName + "(" + UtilString.join(columnNames, ",") + ") as " + viewSql;
        }
        
        DBSql.update(conn, sql);
        return null;
      }
    });
  }
  
  /**
   * The handlers that consume this query read only the result metadata, so a page starting at 0
   * with size 1 is requested. conn does not take part in building the SQL.
   */
  private String safeViewSQL(String supply, Connection conn, String sql) {
    return SQLPagination.getPaginitionSQL(supply, sql, 0, 1);
  }
  
  /**
   * installView runs first, so if creating the view throws, no BO definition is stored. The clone
   * with an emptied item list is then refilled column by column from the query's metadata, and
   * replaces the stored definition.
   */
  private void createViewBOMap(BOModel boModel) {
    installView(boModel);
    
    final BOModel newModel = BOUtil.cloneBOModel(boModel);
    newModel.getBoItems().clear();
    
    ResultSetHandler rs = new ResultSetHandler()
    {
      public void handle(ResultSet rset) throws SQLException {
        ResultSetMetaData rsmd = rset.getMetaData();
        

        String columnName = "";String columnLabel = "";
        int columnCount = rsmd.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
          columnName = rsmd.getColumnName(i).toUpperCase();
          columnLabel = rsmd.getColumnLabel(i);
          // A column alias differs from the underlying name, so the label wins. Example: "select
          // id as code" gives name ID and label code, so the field is named code.
          if (!columnName.equalsIgnoreCase(columnLabel)) {
            columnName = columnLabel;
          }
          
          // For BOVIEW views, the BO system columns listed in BOConst.BO_COLUMN are not added as
          // fields.
          if (boModel.getViewType().equals("BOVIEW"))
          {
            if (!BOViewDataTabWeb.isBoColumn(columnName)) {
              String tableName = rsmd.getTableName(i);
              
              if (UtilString.isEmpty(tableName)) {
                // Some drivers report no table name for a view column; the SQL is then parsed to
                // find which table the column belongs to.
                tableName = BOViewDataTabWeb.this.getTable(boModel.getViewSql(), columnName);
              }
              if (!UtilString.isEmpty(tableName)) {
                BOItemModel sourceItem = BOCache.getInstance().getBOItemModelByBOName(tableName, columnName);
                if (sourceItem != null) {
                  BOItemModel field = new BOItemModel();
                  field.setId(UUIDGener.getUUID());
                  // A column that maps to a known BO field copies that field's definition under a
                  // fresh id, instead of deriving the type from JDBC metadata.
                  field.setModel(sourceItem);
                  // An existing field of the same name keeps its title and component settings, so
                  // user edits survive re-saving the view.
                  BOItemModel viewField = BOViewDataTabWeb.this.getBOViewField(boModel, columnName);
                  if (viewField != null) {
                    field.setTitle(viewField.getTitle());
                    field.setComponentSetting(viewField.getComponentSetting());
                    field.setComponentId(viewField.getComponentId());
                  }
                  newModel.addBOItem(field);
                }
                
                else {
                  BOItemModel model = BOViewDataTabWeb.this.getItemFromRs(rsmd, i, boModel, columnName);
                  BOItemModel viewField = BOViewDataTabWeb.this.getBOViewField(boModel, columnName);

                  if (viewField != null) {
                    model.setTitle(viewField.getTitle());
                    model.setComponentSetting(viewField.getComponentSetting());
                    model.setComponentId(viewField.getComponentId());
                  }
                  newModel.addBOItem(model);
                }
              }
              else {
                BOItemModel model = BOViewDataTabWeb.this.getItemFromRs(rsmd, i, boModel, columnName);
                BOItemModel viewField = BOViewDataTabWeb.this.getBOViewField(boModel, columnName);
                if (viewField != null) {
                  model.setTitle(viewField.getTitle());
                  model.setComponentSetting(viewField.getComponentSetting());
                  model.setComponentId(viewField.getComponentId());
                }
                newModel.addBOItem(model);
              }
            }
          }
          else {
            BOItemModel model = BOViewDataTabWeb.this.getItemFromRs(rsmd, i, boModel, columnName);
            BOItemModel viewField = BOViewDataTabWeb.this.getBOViewField(boModel, columnName);
            if (viewField != null) {
              model.setTitle(viewField.getTitle());
              model.setComponentSetting(viewField.getComponentSetting());
              model.setComponentId(viewField.getComponentId());
            }
            newModel.addBOItem(model);
          }
        }
      }
    };
    BOUtil.execute(newModel, new ConnectionCallback<Object>()
    {
      public Object doInConnection(Connection conn) throws SQLException {
        // Runs the view's SELECT text, not the created view, and relies on newModel for connection
        // selection.
        DBSql.query(conn, BOViewDataTabWeb.this.safeViewSQL(BOUtil.getSupply(newModel), conn, boModel.getViewSql()), rs, new Object[0]);
        return null;
      }
    });
    

    BODaoFactory.createBO(newModel).store(newModel);
  }
  
  /**
   * Case-insensitive match on field name; returns the first hit, or null when the model has no
   * such field.
   */
  private BOItemModel getBOViewField(BOModel boModel, String columnName) {
    for (BOItemModel item : boModel.getBoItems()) {
      if (item.getName().equalsIgnoreCase(columnName))
        return item;
    }
    return null;
  }
  
  /**
   * Picks the Druid visitor matching the configured database, falling back to the generic visitor
   * for any other database.
   */
  private SchemaStatVisitor getSchemaStatVisitor() {
    if (AWSServerConf.isMySQL()) {
      return new MySqlSchemaStatVisitor();
    }
    
    if (AWSServerConf.isOracle()) {
      return new OracleSchemaStatVisitor();
    }
    
    if (AWSServerConf.isSQLServer()) {
      return new SQLServerSchemaStatVisitor();
    }
    
    if (AWSServerConf.isDB2()) {
      return new DB2SchemaStatVisitor();
    }

    return new SchemaStatVisitor();
  }
  
  /**
   * Every parsed statement is cast to a SELECT, so other statement kinds throw here. Returns the
   * table of the first visited column whose name matches case-insensitively, or null if none
   * matches.
   */
  private String getTable(String sql, String columnName) {
    SQLStatementParser sp = getSQLStatementParser(sql);
    List<SQLStatement> sel = sp.parseStatementList();
    for (SQLStatement sq : sel) {
      SQLSelectStatement sstmt = (SQLSelectStatement)sq;
      
      SchemaStatVisitor visitor = getSchemaStatVisitor();
      sstmt.accept(visitor);

      Collection<TableStat.Column> cols = visitor.getColumns();
      for (TableStat.Column col : cols) {
        if (col.getName().equalsIgnoreCase(columnName)) {
          return col.getTable();
        }
      }
    }
    return null;
  }
  
  private SQLStatementParser getSQLStatementParser(String sql)
  {
    return SQLParserUtils.createSQLStatementParser(sql, AWSServerConf.getDatabaseProvider().toLowerCase());
  }

  private BOItemModel getItemFromRs(ResultSetMetaData rsmd, int index, BOModel boModel, String columnName)
    throws SQLException
  {
    // Uses precision when the driver reports one above zero, otherwise the display size. Example:
    // precision 0 with display size 19 gives "19".
    String length = String.valueOf(rsmd.getPrecision(index) <= 0 ? rsmd.getColumnDisplaySize(index) : rsmd.getPrecision(index));
    BOItemModel model = new BOItemModel();
    model.setId(UUIDGener.getUUID());
    model.setBoModelId(boModel.getId());
    model.setName(columnName);
    model.setTitle(model.getName());
    model.setPersistenceType("ENTITY");
    model.setNullable(true);
    model.setDefaultValue("");
    
    int fieldType = rsmd.getColumnType(index);
    // The cases are java.sql.Types codes as returned by getColumnType; anything not listed is
    // treated as TEXT.
    switch (fieldType) {
      case -9: 
      case -1: 
      case 12: 
        model.setColumnType("TEXT");
        model.setLength(length);
        break;
      case -16: 
        model.setColumnType("TEXT");
        model.setLength(length);
        break;
      case -5: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 8: 
        model.setColumnType("NUMBER");
        if (rsmd.getScale(index) > 0) {
          // A positive scale is appended. Example: precision 10 and scale 2 give length "10,2".
          length = length + "," + rsmd.getScale(index);
        }
        model.setLength(length);
        break;
      case 91: 
      case 92: 
      case 93: 
        model.setColumnType("DATE");
        model.setLength(length);
        break;
      default: 
        model.setColumnType("TEXT");
        model.setLength(length);
    }
    

    // Picks the default UI component and column width from the column type chosen above.
    if (model.getColumnType().equals("DATE")) {
      model.setComponentId("AWSUI.Date");
      model.setColumnWidth(200);
    } else if (model.getColumnType().equals("NUMBER")) {
      model.setComponentId("AWSUI.Number");
    } else if (model.getColumnType().equals("BIGTEXT")) {
      model.setComponentId("AWSUI.HTMLEditor");
      model.setColumnWidth(300);
    } else if (model.getColumnType().equals("TEXT")) {
      model.setComponentId("AWSUI.Text");
    }
    
    return model;
  }
  
  /**
   * Decides per connection's database type, whereas the no-argument overload below decides from
   * the server configuration.
   */
  private static boolean supportReplaceView(DBUtils.SUPPLY supply) {
    return supply != DBUtils.SUPPLY.SQLSERVER;
  }
  
  private static boolean supportReplaceView() {
    return !AWSServerConf.isSQLServer() ? true : false;
  }
  
  /**
   * true gives "create or replace view ", false gives "create view ". Callers append the view name
   * directly.
   */
  private static String getViewHeadName(boolean createOrReplace) {
    String viewHead = "";
    if (createOrReplace)
      viewHead = "create or replace view ";
    else
      viewHead = "create view ";
    return viewHead;
  }
  
  public static String getViewHeadName() {
    return getViewHeadName(supportReplaceView());
  }
  
  /**
   * column maps upper-cased names to JDBC type codes as strings, as filled by sqlSyntaxCheck. Each
   * BOConst.BO_COLUMN_TYPE entry counts only when its column is present and its code falls in the
   * expected num/text/date group. The result is true only when every entry counts; for example,
   * three required entries with two matches give false.
   */
  private boolean checkColumn(Map column) {
    int matchCount = 0;
    String key = "";String value = "";String type = "";String columnType = "";
    for (int i = 0; i < BOConst.BO_COLUMN_TYPE.length; i++) {
      key = BOConst.BO_COLUMN_TYPE[i][0];
      type = BOConst.BO_COLUMN_TYPE[i][1];
      if (column.containsKey(key)) {
        value = column.get(key).toString();
        switch (Integer.parseInt(value)) {
          case -5: 
          case 2: 
          case 3: 
          case 4: 
          case 5: 
          case 6: 
          case 8: 
            columnType = "num";
            break;
          case 12: 
            columnType = "text";
            break;
          case 91: 
          case 92: 
          case 93: 
            columnType = "date";
            break;
          default: 
            columnType = "text";
        }
        

        if (columnType.equalsIgnoreCase(type)) {
          matchCount++;
        }
      }
    }
    return matchCount == BOConst.BO_COLUMN_TYPE.length;
  }
  
  /**
   * Case-insensitive membership test against BOConst.BO_COLUMN.
   */
  public static boolean isBoColumn(String columnName) {
    for (int i = 0; i < BOConst.BO_COLUMN.length; i++) {
      if (columnName.equalsIgnoreCase(BOConst.BO_COLUMN[i]))
        return true;
    }
    return false;
  }
  
  /**
   * A null model yields an empty string instead of throwing.
   */
  public static String getTableName(BOModel model) {
    if (model == null)
      return "";
    return model.getName();
  }
}
