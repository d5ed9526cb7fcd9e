/*
 * Holds one view of a data window: its layout, toolbar, searcher, navigation tree and data grid.
 * It also keeps display settings such as category, security, report type, chart and report
 * settings, and data parameters. init passes the same params to the base component and then to
 * layout, toolbar, searcher and navigation tree, so all four must be set before it is called.
 * Rendering goes through the layout once it has been given the owning DataWindow. getEventCode
 * separately produces the after-load script.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nMetadataUtil;

import java.util.HashMap;

public class DataView extends AbstractComponent
{
  private String showType = "";
  private Layout layout = null;
  private Toolbar toolbar = null;
  private Searcher searcher = null;
  private NavTree navTree = null;
  /**
   * init does not touch this. DataCardList reads its data source, and DataWindow.toString(String)
   * sets its condition.
   */
  private AbstractDataGrid datagrid = null;
  private boolean isDefault = false;
  private String category = "";
  private String implClassName = "";
  private String security = "";
  private String afterLoadEventCall = "";
  private String afterLoadEventScript = "";
  private String userExtendJs="";
  private String URL="";
  private boolean showHighSecurity = false;

  private String layoutECategoryType = "";
  private String layoutECategoryTypeLast = "";
  private int dwReportType = 1;
  private String chartSetting = "";
  private String reportSetting = "";
  /**
   * DataCardList reads this through DataWindowUtil.getModeConfig, taking its "pc" or "mobile"
   * object for the type, template, width and field settings.
   */
  private String dataParams="";
  public String getURL(){
	  return URL;
  }
  public void setURL(String URL){
	  this.URL=URL;
  }

  public String getLayoutECategoryType() {
      return layoutECategoryType;
  }
  public void setLayoutECategoryType(String layoutECategoryType) {
      this.layoutECategoryType = layoutECategoryType;
  }
  public String getLayoutECategoryTypeLast() {
      return layoutECategoryTypeLast;
  }
  public void setLayoutECategoryTypeLast(String layoutECategoryTypeLast) {
      this.layoutECategoryTypeLast = layoutECategoryTypeLast;
  }
  public String getUserExtendJs(){
	  return userExtendJs;
  }
  public void setUserExtendJs(String userExtendJs){
	  this.userExtendJs=userExtendJs;
  }

  public String getDataParams() {
		return dataParams;
	}
	public void setDataParams(String dataParams) {
		this.dataParams = dataParams;
	}
public DataView(UserContext me)
  {
    super(me);
  }

  /**
   * All four sub-components start as null, so calling this before they are set throws
   * NullPointerException.
   */
  public void init(HashMap params)
  {
    super.init(params);
    layout.init(params);
    toolbar.init(params);
    searcher.init(params);
    navTree.init(params);
  }

  public String getAfterLoadEventCall()
  {
    return this.afterLoadEventCall;
  }

  public void setAfterLoadEventCall(String afterLoadEventCall) {
    // Null is stored as "", so getEventCode can call length() without a null check. The script
    // setter below does the same.
    this.afterLoadEventCall = (afterLoadEventCall == null ? "" : afterLoadEventCall);
  }

  public String getAfterLoadEventScript() {
    return this.afterLoadEventScript;
  }

  public void setAfterLoadEventScript(String afterLoadEventScript) {
    this.afterLoadEventScript = (afterLoadEventScript == null ? "" : afterLoadEventScript);
  }

  public String getSecurity() {
    return this.security;
  }

  public void setSecurity(String security) {
    // Null is stored as "", so callers always get a string back.
    this.security = (security != null ? security : "");
  }

  public boolean isShowHighSecurity() {
    return this.showHighSecurity;
  }

  public void setShowHighSecurity(boolean showHighSecurity) {
    this.showHighSecurity = showHighSecurity;
  }

  public String getCategory()
  {
    return category;
  }

  public void setCategory(String category)
  {
    this.category = category;
  }

  public String getImplClassName()
  {
    return implClassName;
  }

  public void setImplClassName(String implClassName)
  {
    this.implClassName = implClassName;
  }

  public boolean isDefault()
  {
    return isDefault;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public String getShowType() {
    return this.showType;
  }

  public void setShowType(String showType) {
    this.showType = showType;
  }

  public AbstractDataGrid getDatagrid() {
    return this.datagrid;
  }

  public void setDatagrid(AbstractDataGrid datagrid)
  {
    this.datagrid = datagrid;
  }

  public Layout getLayout()
  {
    return this.layout;
  }

  public void setLayout(Layout layout) {
    this.layout = layout;
  }

  public Toolbar getToolbar() {
    return this.toolbar;
  }

  public void setToolbar(Toolbar toolbar) {
    this.toolbar = toolbar;
  }

  public Searcher getSearcher() {
    return this.searcher;
  }

  public void setSearcher(Searcher searcher) {
    this.searcher = searcher;
  }

  public NavTree getNavTree() {
    return this.navTree;
  }

  public void setNavTree(NavTree navTree) {
    this.navTree = navTree;
  }

public int getDwReportType() {
	return dwReportType;
}
public void setDwReportType(int dwReportType) {
	this.dwReportType = dwReportType;
}
public String getChartSetting() {
	return chartSetting;
}
public void setChartSetting(String chartSetting) {
	this.chartSetting = chartSetting;
}
public String getReportSetting() {
    return reportSetting;
}
public void setReportSetting(String reportSetting) {
    this.reportSetting = reportSetting;
}

  /**
   * Returns "" when no after-load script is set. Otherwise the script runs on document ready
   * inside try/catch. Any error it throws is shown with its message through $.simpleAlert as an
   * error alert.
   */
  public String getEventCode()
  {
    StringBuffer js = new StringBuffer();
    if (getAfterLoadEventScript().length() > 0) {
      js.append("<script type=\"text/javascript\">").append("\n");
      js.append("$(document).ready(function() {\n");
      js.append("  try {\n");
      js.append("   ").append(getAfterLoadEventScript()).append(";\n");
      js.append("  }catch(e){\n");
      js.append("   var txt='脚本可能出现语法错误，请检查。\\n\\n';\n");
      js.append("   txt+='错误描述: ' + e.message + '\\n\\n';\n");
      js.append("   $.simpleAlert(txt,'error');\n");
      js.append("  }\n"); js.append("});\n"); js.append("</script>\n");
    }
    return js.toString();
  }

  /**
   * A hidden view renders as an empty string. Otherwise the owning DataWindow is set on the layout
   * on every render, before the layout's toString is called.
   */
  public String toString() {
    if (!getIsShow()) {
      return "";
    }
    this.layout.setDw(super.getDw());
    return this.layout.toString();
  }

  /**
   * The metadata key combines the prefix "DW_VIEW_NAME_" with "<dwId>_<viewId>", e.g. data window
   * "d1" and view "v2" give "d1_v2". The plain label is passed as the last argument.
   */
  public String getLabelI18N()
  {
    return I18nMetadataUtil.findValue(getAppId(), "DW_VIEW_NAME_", super.getDw().getId() + "_" + getId(), this.me.getLanguage(), getLabel());
  }
}
