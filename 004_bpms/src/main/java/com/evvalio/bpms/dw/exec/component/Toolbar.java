/*
 * Builds the toolbar for one view of a data window in three forms: a grid toolbar as JSON plus an
 * HTML/script block (getContent, reached through toString and toObject), a chart toolbox feature
 * map (toChartJSONObject), and an HTML report toolbar (getReportToolBar). Each form walks the
 * buttons map in the order sortHashMap returns and keeps only buttons that pass isShowByPlatForm
 * and SecurityAcUtil.checkAC. For the grid, getContent first collects the process versions the
 * user may start, writes them into a hidden "new" menu, and uses whether any were found
 * (securityND) to decide whether new and delete buttons appear.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.util.FuncCustom;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendButton;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具栏组件
 * 
 */
public class Toolbar
  extends AbstractComponent
{
  /**
   * Keyed by Integer position; init looks up keys 0 to size-1, so the keys are expected to run
   * from 0 with no gaps.
   */
  HashMap buttons = new HashMap();
  private String dwViewId = "";
  
  /**
   * Set to true by getContent when a new or new_ID button is rendered; nothing in this class sets
   * it back to false.
   */
  private boolean showNewButton = false;
  
  public Toolbar(UserContext me)
  {
    super(me);
  }
  
  public boolean isShowNewButton()
  {
    return this.showNewButton;
  }
  
  public void setShowNewButton(boolean showNewButton)
  {
    this.showNewButton = showNewButton;
  }
  
  public String getDwViewId()
  {
    return this.dwViewId;
  }
  
  public void setDwViewId(String dwViewId)
  {
    this.dwViewId = dwViewId;
  }
  
  /**
   * Hands the same request params to every button after the component itself is initialised.
   */
  public void init(HashMap params)
  {
    super.init(params);
    for (int i = 0; i < this.buttons.size(); i++)
    {
      Button btn = (Button)this.buttons.get(Integer.valueOf(i));
      btn.init(params);
    }
  }
  
  public HashMap getButtons()
  {
    return this.buttons;
  }
  
  public void setButtons(HashMap buttons)
  {
    this.buttons = buttons;
  }
  
  /**
   * Returns {"toolbars": {items, cls, optional isHiddenHeight}, "htmlCode": script block + process
   * menu HTML + order HTML}; the items are the filtered buttons followed by export/order buttons,
   * the pagination bar, searcher items and the extension code.
   */
  public JSONObject getContent()
  {
    StringBuffer js = new StringBuffer();
    StringBuffer btnscript = new StringBuffer();
    JSONArray toolbarArray = new JSONArray();
    DataWindow dw = super.getDw();
    DataView view = dw.getViewById(this.dwViewId);
    
    String processGroupId = getProcessGroupId();
    
    // Engine type 0 counts as workflow; for any other type the process list comes straight from
    // the cache with no permission filter and no name sort.
    boolean isWorkFlow = ProcessDefCache.getInstance().getEngineType(processGroupId) == 0;
    
    int userCount = 0;
    boolean securityND = false;
    List<ProcessDefinition> processList = null;
    if (isWorkFlow)
    {
      List<ProcessDefinition> tmpList = DataWindowUtil.getVersionProcessDefList(dw.getAppId(), processGroupId);
      processList = new ArrayList();
      // Drops definitions of level type 2 and those the user has no start permission for.
      for (ProcessDefinition processDefinition : tmpList) {
        if ((processDefinition.getProcessLevelType() != 2) && 
          (SDK.getPermAPI().havingStartProcessPermission(this.me.getUID(), processDefinition.getVersionId()))) {
          processList.add(processDefinition);
        }
      }
      // Orders processes by name using Chinese collation so the menu follows the same order.
      Collections.sort(processList, new Comparator<ProcessDefinition>()
      {
        public int compare(ProcessDefinition o1, ProcessDefinition o2)
        {
          Collator collator = Collator.getInstance(Locale.CHINA);
          return collator.compare(o1.getName(), o2.getName());
        }
      });
    }
    else
    {
      processList = ProcessDefCache.getInstance().getListOfGroupId(dw.getAppId(), processGroupId);
    }
    StringBuilder listHtml = new StringBuilder();
    
    StringBuilder newButton = new StringBuilder();
    
    // Always true outside workflow; for workflow it is read from the portal property, defaulting
    // to true when unset.
    boolean displayDesignVersionProcess = (!isWorkFlow) || (SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "displayDesignVersionProcess", true));
    boolean isDEV = Quota.getEnvType().equals("DEV");
    if ((processList != null) && (processList.size() > 0))
    {
      listHtml.append("<ul id='more-contextmenu' class='awsui-menu' style='display:none;width:auto;'>\n");
      boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(this.me.getUID());
      
      List<ProcessDefinition> processVersionList = null;
      for (ProcessDefinition versionModel : processList)
      {
        List<ProcessDefinition> processVersionListOfUid = new ArrayList();
        processVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(versionModel.getAppId(), versionModel.getVersionId());
        // With displayDesignVersionProcess the name comparison is discarded and versions go by
        // version number, highest first. Otherwise same-named versions sort by status (ascending
        // in DEV, descending elsewhere), then by version number descending; e.g. outside DEV,
        // statuses 1 and 0 give 0-1 = -1, so status 1 comes first.
        Collections.sort(processVersionList, new Comparator<ProcessDefinition>()
        {
          public int compare(ProcessDefinition o1, ProcessDefinition o2)
          {
            Collator collator = Collator.getInstance(Locale.CHINA);
            int i = collator.compare(o1.getName(), o2.getName());
            if (!displayDesignVersionProcess)
            {
              if (i == 0)
              {
                if (isDEV) {
                  i = o1.getVersionStatus() - o2.getVersionStatus();
                } else {
                  i = o2.getVersionStatus() - o1.getVersionStatus();
                }
                if (i == 0) {
                  i = o2.getVersionNo() - o1.getVersionNo();
                }
              }
            }
            else {
              i = Integer.compare(o2.getVersionNo(), o1.getVersionNo());
            }
            return i;
          }
        });
        
        // Counts accepted versions of the current process, not all versions seen.
        int count = 0;
        for (ProcessDefinition processDef : processVersionList)
        {
          // Outside DEV and with displayDesignVersionProcess false, only the first acceptable
          // version in sorted order is taken; once count is 1 the rest are skipped.
          if ((isDEV) || (displayDesignVersionProcess) || (count <= 0))
          {
            if ((SDK.getPermAPI().havingStartProcessPermission(this.me.getUID(), processDef.getVersionId())) && 
              (!processDef.isClosed()))
            {
              // A version built from a template is checked through an ASLP call; when the call
              // succeeds and its result is the string "false", the version is skipped and not
              // counted. A failed call keeps the version.
              String tplId = processDef.getTplSource();
              if (!UtilString.isEmpty(tplId))
              {
                String aslp = "aslp://com.evvalio.apps.addons.processdeftpl/tplState";
                Map<String, Object> params = new HashMap();
                params.put("processDefId", tplId);
                ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.processdeftpl"), aslp, params);
                if (responseObject.isOk())
                {
                  boolean result = "false".equals(responseObject.get("result"));
                  if (result) {
                    continue;
                  }
                }
              }
              processVersionListOfUid.add(processDef);
              count++;
            }
          }
        }
        if (processVersionListOfUid.size() > 0) {
          // A single process with a single startable version gets a bare list item holding its id,
          // with no click handler.
          if ((processList.size() == 1) && (processVersionListOfUid.size() == 1))
          {
            String processDefId = processVersionListOfUid.get(0).getId();
            String target = processVersionListOfUid.get(0).getTaskOpenType();
            
            listHtml.append("<li id='n_edit_" + processDefId + "' target= '" + target + "' >" + processDefId + "</li>");
            securityND = true;
          }
          else
          {
            // newButton is never appended to in this method, so securityND is set whenever any
            // process has at least one startable version.
            if (newButton.length() == 0) {
              securityND = true;
            }
            // Passes the first accepted version as the default entry but the full sorted version
            // list, not only the accepted ones, for the non-default mode.
            listHtml.append(getListFromProcessGroup(this.me, (!isDEV) && (!displayDesignVersionProcess), processVersionListOfUid.get(0), processVersionList));
          }
        }
      }
      listHtml.append("</ul>\n");
    }
    Map.Entry[] set = sortHashMap(this.buttons);
    
    boolean isSqlDataSource = false;
    // A view whose grid data source starts with "sql:" hides new and delete buttons.
    if (view.getDatagrid().getDataSource().startsWith("sql:")) {
      isSqlDataSource = true;
    }
    JSONArray rightButtons = new JSONArray();
    for (int i = 0; i < set.length; i++)
    {
      Button btn = (Button)set[i].getValue();
      // The customize event runs before any visibility check, so it can change what the checks
      // below see.
      DataWindowEvent.executeCustomizeComponentEvent(this.me, btn);
      if (btn.isShowByPlatForm()) {
        if (SecurityAcUtil.checkAC(this.me, btn)) {
          // New and delete buttons stay only when a startable process was found and the source is
          // not SQL; all other buttons pass this test.
          if (((securityND) && (!isSqlDataSource)) || ((!btn.getRefbuttonid().equals("new")) && (!btn.getRefbuttonid().equals("new_ID")) && (!btn.getRefbuttonid().equals("delete")) && (!btn.getRefbuttonid().equals("delete_ID")))) {
            // Delete buttons further require a MyTaskDataView view or a non-workflow engine.
            if (((!btn.getRefbuttonid().equals("delete")) && (!btn.getRefbuttonid().equals("delete_ID"))) || (view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyTaskDataView")) || (!isWorkFlow))
            {
              btn.setMe(this.me);
              btn.setDw(dw);
              // Save buttons are shown only on the LayoutC layout.
              if ((view.getLayout().getClassName().equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) || 
                (!btn.getRefbuttonid().equals("save"))) {
                // Print buttons need a non-mobile client and a grid whose class name contains
                // PQDataGrid.
                if ((!btn.getRefbuttonid().equals("print")) || ((!this.me.isMobileClient()) && (view.getDatagrid().getClass().getName().indexOf("com.evvalio.bpms.dw.exec.component.PQDataGrid") != -1))) {
                  if ((!isWorkFlow) || (securityND) || ((!btn.getRefbuttonid().equals("new")) && (!btn.getRefbuttonid().equals("new_ID")) && (!btn.getRefbuttonid().equals("delete")) && (!btn.getRefbuttonid().equals("delete_ID"))))
                  {
                    if ((btn.getRefbuttonid().equals("new")) || (btn.getRefbuttonid().equals("new_ID"))) {
                      this.showNewButton = true;
                    }
                    // The export button is held back in rightButtons so it lands after all
                    // ordinary buttons.
                    if (btn.getRefbuttonid().equals("exportDWData"))
                    {
                      rightButtons.add(btn.toBtnObject());
                    }
                    else
                    {
                      JSONObject btnO = btn.toBtnObject();
                      if (btnO != null) {
                        toolbarArray.add(btnO);
                      }
                    }
                    // Each shown button's event script has its $[field] placeholders expanded
                    // before going into the shared script block.
                    btnscript.append(parseParameter(btn.getEventScript()));
                  }
                }
              }
            }
          }
        }
      }
    }
    // The sort button follows the export button when the grid has order groups.
    if (view.getDatagrid().getOrderGroups().size() > 0) {
      rightButtons.add(view.getDatagrid().toOrderBtnString());
    }
    toolbarArray.addAll(rightButtons);
    if (view.getLayout().getClassName().equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
      toolbarArray.add(getRecodePageBar());
    }
    toolbarArray.addAll(view.getSearcher().getToolbarSearcherForGrid());
    // Extension code starting with "[" is parsed as a JSON array as is; otherwise one leading
    // comma is stripped and the text wrapped in brackets, e.g. ",{a:1},{b:2}" becomes
    // "[{a:1},{b:2}]". On a parse error nothing from it is added and the code is printed to
    // standard output.
    if (UtilString.isNotEmpty(getExtendCode())) {
      try
      {
        if (getExtendCode().trim().startsWith("[")) {
          toolbarArray.addAll(JSONArray.parseArray(getExtendCode().trim()));
        } else {
          toolbarArray.addAll(JSONArray.parseArray("["+getExtendCode().trim().replaceAll("^,", "") + "]"));
        }
      }
      catch (Exception e)
      {
        System.out.println("视图：" + dw.getProcessGroupId() + "工具条的扩展代码格式不正确：");
        System.out.println(getExtendCode());
      }
    }
    JSONObject gridToolbar = new JSONObject();
    gridToolbar.put("items", toolbarArray);
    gridToolbar.put("cls", "ui-grid-toolbar");
    
    // Uses a contains test on the layout class name, whereas the pagination check above needs an
    // exact match.
    if (this.dw.getViewById(this.dwViewId).getLayout().getClassName().indexOf("com.evvalio.bpms.dw.exec.layout.LayoutC") > -1) {
      gridToolbar.put("isHiddenHeight", Boolean.valueOf(true));
    }
    JSONObject toolbarStrs = new JSONObject();
    toolbarStrs.put("toolbars", gridToolbar);
    
    // The script block comes first in htmlCode so the button handlers exist before the menu and
    // order markup.
    js.append("<script language=\"javascript\">\n");
    js.append(btnscript).append("\n");
    js.append("</script>\n");
    js.append(listHtml);
    
    js.append(view.getDatagrid().orderToString());
    toolbarStrs.put("htmlCode", js);
    return toolbarStrs;
  }
  
  /**
   * Empty placeholder the page fills with pagination controls on the LayoutC layout.
   */
  private JSONObject getRecodePageBar()
  {
    JSONObject jo = new JSONObject();
    jo.put("type", "<div id='Pagination' style='float:right;'></div>");
    return jo;
  }
  
  /**
   * Returns null when there is no data window or the customize event hides the toolbar. Only
   * export, chart view, print and user extension buttons become features, keyed "my" plus the
   * button id.
   */
  public JSONObject toChartJSONObject(JSONObject toolboxJSON)
  {
    if (this.dw == null) {
      return null;
    }
    if (toolboxJSON == null)
    {
      toolboxJSON = new JSONObject();
      toolboxJSON.put("feature", new JSONObject());
    }
    else
    {
      if (toolboxJSON.get("feature") == null) {
        toolboxJSON.put("feature", new JSONObject());
      }
    }
    // An ordered fastjson object keeps features in button order; it replaces any "feature" value
    // on the incoming toolbox at the end, so existing feature entries are not kept.
    JSONObject featureOrder = new JSONObject(true);
    
    DataWindowEvent.executeCustomizeComponentEvent(this.me, this);
    if (!getIsShow()) {
      return null;
    }
    Map.Entry[] set = sortHashMap(this.buttons);
    
    for (int i = 0; i < set.length; i++)
    {
      Button btn = (Button)set[i].getValue();
      if (btn.isShowByPlatForm()) {
        if (SecurityAcUtil.checkAC(this.me, btn)) {
          if (btn.getRefbuttonid().equals("exportDWData"))
          {
            JSONObject btnJSON = new JSONObject();
            btnJSON.put("icon", "M17.5 10h-3.125l-4.375 4.375-4.375-4.375h-3.125l-2.5 5v1.25h20v-1.25l-2.5-5zM0 19h20v1h-20v-1zM11.25 6.25v-5h-2.5v5h-4.375l5.625 5.625 5.625-5.625h-4.375z");
            btnJSON.put("title", I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "导出数据"));
            btnJSON.put("onclick", new FuncCustom("function(i,n,key,event){AWSDWExportDataPop( $(\"#reportDownLoadPoint\").get(0),event)}"));
            featureOrder.put("my" + btn.getId(), btnJSON);
          }
          if (btn.getRefbuttonid().equals("chartDataView"))
          {
            JSONObject btnJSON = new JSONObject();
            btnJSON.put("icon", "M17.5,17.3H33 M17.5,17.3H33 M45.4,29.5h-28 M11.5,2v56H51V14.8L38.4,2H11.5z M38.4,2.2v12.7H51 M45.4,41.7h-28");
            btnJSON.put("title", I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "数据视图"));
            btnJSON.put("onclick", new FuncCustom("function(i,n,key,event){showChartDataView.open()}"));
            featureOrder.put("my" + btn.getId(), btnJSON);
          }
          if (btn.getRefbuttonid().equals("print"))
          {
            JSONObject btnJSON = new JSONObject();
            btnJSON.put("icon", "M18 3v3.984h-12v-3.984h12zM18.984 12c0.563 0 1.031-0.422 1.031-0.984s-0.469-1.031-1.031-1.031-0.984 0.469-0.984 1.031 0.422 0.984 0.984 0.984zM15.984 18.984v-4.969h-7.969v4.969h7.969zM18.984 8.016c1.641 0 3 1.359 3 3v6h-3.984v3.984h-12v-3.984h-3.984v-6c0-1.641 1.359-3 3-3h13.969z");
            btnJSON.put("title", I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "打印"));
            btnJSON.put("onclick", new FuncCustom("function(i,n,key,event){printFormDataBySingleRecord()}"));
            featureOrder.put("my" + btn.getId(), btnJSON);
          }
          // A refbuttonid longer than 35 characters is taken as the id of a user extension button
          // of this data window.
          if (btn.getRefbuttonid().length() > 35)
          {
            JSONObject btnJSON = new JSONObject();
            UserExtendButton ueb = DataWindowUtil.getUserExtendButtonById(this.dw.getUserExtendButtons(), btn.getRefbuttonid());
            btnJSON.put("icon", "M464 0h-416c-26.4 0-48 21.6-48 48v416c0 26.4 21.6 48 48 48h416c26.4 0 48-21.6 48-48v-416c0-26.4-21.6-48-48-48zM144 336c-44.2 0-80-35.8-80-80s35.8-80 80-80 80 35.8 80 80-35.8 80-80 80zM368 336c-44.2 0-80-35.8-80-80s35.8-80 80-80c44.2 0 80 35.8 80 80s-35.8 80-80 80z");
            btnJSON.put("title", I18nRes.findValue("_bpm.portal", this.me.getLanguage(), ueb.getLabel()));
            // The extension's event call is given the four toolbox callback arguments i, n, key
            // and event at the end of its argument list.
            DVScript dvScript = new DVScript(ueb.getEventCall());
            dvScript.addFunctionArgsAtEnd("i");
            dvScript.addFunctionArgsAtEnd("n");
            dvScript.addFunctionArgsAtEnd("key");
            dvScript.addFunctionArgsAtEnd("event");
            btnJSON.put("onclick", new FuncCustom("function(i,n,key,event){" + dvScript.toString() + "}"));
            featureOrder.put("my" + btn.getId(), btnJSON);
          }
        }
      }
    }
    toolboxJSON.put("feature", featureOrder);
    return toolboxJSON;
  }
  
  /**
   * Returns "" when the toolbar is hidden. Built-in icons are written from the last sorted button
   * to the first; user extension buttons go into a "more" popup menu in forward order.
   */
  public String getReportToolBar()
  {
    if (!getIsShow()) {
      return "";
    }
    StringBuilder b = new StringBuilder();
    StringBuilder bb = new StringBuilder();
    
    // The searcher's HTML is written first, so output is empty only when the searcher string is
    // empty and no built-in icon applies.
    Searcher searcher = super.getDw().getViewById(getDwViewId()).getSearcher();
    searcher.setDw(super.getDw());
    String str = searcher.getReportToolbarSearcherStr();
    b.append(str);
    
    JSONObject toolboxJSON = new JSONObject();
    toolboxJSON.put("feature", new JSONObject());
    
    HashMap buttons = getButtons();
    Map.Entry[] set = sortHashMap(buttons);
    int size = set.length;
    for (int i = size - 1; i >= 0; i--)
    {
      Button btn = (Button)set[i].getValue();
      if (btn.isShowByPlatForm()) {
        if (SecurityAcUtil.checkAC(this.me, btn)) {
          if ((btn.getRefbuttonid().equals("exportDWData")) && (!this.me.isMobileClient()))
          {
            b.append("<div id='export' onclick='AWSDWExportDataPop(this);' class='icon right' awsui-qtip='");
            b.append(I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "导出数据"));
            b.append("'><div class=\"awsui-iconfont\" style=\"font-size:16px;color:#43A047\">&#58951;</div></div>");
          }
          if (btn.getRefbuttonid().equals("refresh"))
          {
            b.append("<div onclick='refresh();' class='icon right' awsui-qtip='");
            b.append(I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "刷新"));
            b.append("'><div class=\"awsui-iconfont\" style=\"font-size:16px;color:#43A047\">&#58999;</div></div>");
          }
          if (btn.getRefbuttonid().equals("print"))
          {
            b.append("<div onclick='printFormDataBySingleRecord();' class='icon right' awsui-qtip='");
            b.append(I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "打印"));
            b.append("'><div class=\"awsui-iconfont\" style=\"font-size:16px;color:#43A047\">&#xe7b1;</div></div>");
          }
          if (btn.getRefbuttonid().equals("separator")) {
            b.append("<span class='separator right'></span>");
          }
        }
      }
    }
    // Second forward pass collects only user extension buttons, which never appear among the
    // icons.
    for (int i = 0; i < size; i++)
    {
      Button btn = (Button)set[i].getValue();
      if ((btn.isShowByPlatForm()) && (SecurityAcUtil.checkAC(this.me, btn)) && 
        (btn.getRefbuttonid().length() > 35))
      {
        UserExtendButton ueb = DataWindowUtil.getUserExtendButtonById(this.dw.getUserExtendButtons(), btn.getRefbuttonid());
        bb.append("<li onclick='").append(ueb.getEventCall()).append("'>").append(I18nRes.findValue("_bpm.portal", this.me.getLanguage(), ueb.getLabel())).append("</li>");
      }
    }
    // Extension buttons alone do not produce a toolbar; at least searcher HTML or one icon is
    // needed.
    if (b.length() == 0) {
      return "";
    }
    // The "more" trigger and its menu are placed ahead of the icons inside the toolbar div.
    StringBuilder sb = new StringBuilder();sb.append("<div id='toolbar'>");
    if (bb.length() > 0) {
      sb.append("<div id='showMoreButtons' onclick='showMoreButtons();' class='icon right' awsui-qtip='");
      sb.append(I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "更多"));
      sb.append("'><div class='awsui-iconfont' style='font-size:16px;color:#43A047'>&#58880;</div></div>");
      sb.append("<ul id='moreButtons' style='padding-top: 10px;padding-bottom: 10px;' class='awsui-menu awsui-popbox'>")
        .append(bb.toString()).append("</ul>");
    }
    sb.append(b);
    sb.append("</div>");
    return sb.toString();
  }
  
  /**
   * Runs the customize event, then returns "" when hidden or the getContent JSON as a string.
   */
  public String toString()
  {
    DataWindowEvent.executeCustomizeComponentEvent(this.me, this);
    if (!getIsShow()) {
      return "";
    }
    return getContent().toJSONString();
  }
  
  /**
   * Same as toString but returns the JSON object, or null when hidden.
   */
  public JSONObject toObject()
  {
    DataWindowEvent.executeCustomizeComponentEvent(this.me, this);
    if (!getIsShow()) {
      return null;
    }
    return getContent();
  }
  
  /**
   * Expands $[field] placeholders into reads from the first selected grid row; e.g. a body
   * "open($[ID])" gets code declaring DW_ID = getGridFieldValue(rowData[0], 'ID') and becomes
   * "open(DW_ID)". The generated code alerts and returns when no row is selected and returns when
   * a value equals 'aws_dw_column_value_null'. Scripts without placeholders are returned
   * unchanged.
   */
  private String parseParameter(String behavior)
  {
    String formatB = behavior;
    String REGEX = "\\$\\[.+?\\]";
    Pattern p = Pattern.compile(REGEX);
    Matcher matcher = p.matcher(formatB);
    if (matcher.find())
    {
      DVScript dvs = new DVScript(behavior);
      
      String functionBody = dvs.getFunctionBody();
      StringBuffer formatParam = new StringBuffer(" var rowData = getGridSelectedRowDatas();\n if(rowData.length == 0) { $.simpleAlert('请选择一条记录','info',2000); return;}");
      // A do-while is needed because the find() above already consumed the first match.
      do
      {
        String field = matcher.group();
        
        // Strips the leading "$[" and trailing "]" so "$[ID]" yields "ID".
        String realField = field.replaceAll("^\\$\\[", "").replaceAll("\\]$", "");
        
        formatParam.append("var DW_" + realField + " = getGridFieldValue(rowData[0], '" + realField + "');\n");
        formatParam.append("  if(DW_").append(realField).append(" == 'aws_dw_column_value_null'){return;}\n");
        // String.replace swaps every occurrence of this exact placeholder in the body at once.
        functionBody = functionBody.replace(field, "DW_" + realField);
      } while (matcher.find());
      dvs.setFunctionBody(formatParam.append(functionBody).toString());
      formatB = dvs.toString();
    }
    return formatB;
  }
  
  /**
   * Builds the menu items for one process. In the first mode it writes only the default version;
   * otherwise it lists each version that passes the permission, closed, status and level checks,
   * newest created first.
   */
  private String getListFromProcessGroup(UserContext me, boolean noDevDisplayDesignVersionProcess, ProcessDefinition defaultProcess, List<ProcessDefinition> processDefList)
  {
    StringBuilder listHtml = new StringBuilder();
    if (noDevDisplayDesignVersionProcess)
    {
      // Status 1 gives class process-active, 0 gives process-design, any other status no class.
      String liClass = 1 == defaultProcess.getVersionStatus() ? "process-active" : "";
      liClass = 0 == defaultProcess.getVersionStatus() ? "process-design" : liClass;
      
      listHtml.append("<li class='" + liClass + "' onclick=\"addData('" + defaultProcess.getId() + "','" + defaultProcess.getTaskOpenType() + "');return false;\"");
      listHtml.append("id='" + defaultProcess.getId() + "' ");
      listHtml.append("versionId='" + defaultProcess.getId() + "' ");
      String name = ProcessDefVersionUtil.getProcessNameOfVersion(defaultProcess);
      listHtml.append("><a href='#' id='n_edit_" + defaultProcess.getId() + "'>" + name + "</a>\n");
      listHtml.append("</li>\n");
      return listHtml.toString();
    }
    // Re-sorts the caller's list in place by creation time, so the comparator order set in
    // getContent is replaced here.
    ProcessDefCache.getInstance().sortByCreateTimeDesc(processDefList);
    for (int i = 0; (processDefList != null) && (i < processDefList.size()); i++)
    {
      ProcessDefinition model = processDefList.get(Integer.valueOf(i));
      boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(me.getUID());
      // A version is listed when the user is super master, may start it, or administers it, and it
      // is not closed, its status is not -1, and its level type is not 2.
      if ((((isSuperMaster) || (SDK.getPermAPI().havingStartProcessPermission(me.getUID(), model.getVersionId())) || (model == null) || (ProcessDefUtil.isProcessDefAdminitrator(model, me.getUID()))) && (!model.isClosed()) && (-1 != model.getVersionStatus()) && (model.getProcessLevelType() != 2)))
      {
        String liClass = 1 == model.getVersionStatus() ? "process-active" : "";
        liClass = 0 == model.getVersionStatus() ? "process-design" : liClass;
        
        listHtml.append("<li class='" + liClass + "' onclick=\"addData('" + model.getId() + "','" + model.getTaskOpenType() + "');return false;\"");
        
        listHtml.append("id='" + model.getId() + "' ");
        listHtml.append("versionId='" + model.getId() + "' ");
        String name = ProcessDefVersionUtil.getProcessNameOfVersion(model);
        listHtml.append("><a href='#' id='n_edit_" + model.getId() + "'>" + name + "</a>\n");
        listHtml.append("</li>\n");
      }
    }
    return listHtml.toString();
  }
}
