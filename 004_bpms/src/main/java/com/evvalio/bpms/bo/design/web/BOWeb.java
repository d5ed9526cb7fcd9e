/*
 * Serves the design console for an app's BO models as server-side HTML pages and JSON responses.
 * It lists models with icons and record counts, compares each model's columns, indexes and
 * constraints with the live database and repairs them, removes models, and creates a model from an
 * existing table with an optional data import. It also previews source tables and answers metadata
 * lookups. Every instance method acts for the UserContext given to the constructor: its UID gates
 * which models are shown or checked, and its session id is written into pages. Pages are built as
 * strings and merged through HtmlPageTemplate with a map of named placeholders, while AJAX actions
 * return ResponseObject JSON.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOErrModel;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOCreate;
import com.evvalio.bpms.bo.design.util.BOManageUtil;
import com.evvalio.bpms.bo.design.util.BORelationUtil;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bo.engine.BOContext;
import com.evvalio.bpms.bo.engine.BOEngine;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.history.dao.SysValueHistoryDao;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorHelper;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state other than the user context set by the constructor. Static helpers only derive
 * display values from a BOModel. Database access always opens a connection from DBSql for the
 * "_local" datasource, or from the CC adapter binding for any other id, and closes it with the
 * matching helper.
 */
public class BOWeb {

    /**
     * The requesting user. Its UID feeds BOUtil.modelManager, the AMC app authority checks and the
     * super or system master checks, and its session id goes into hidden form fields and template
     * placeholders.
     */
    private UserContext _me;

    public BOWeb(UserContext me) {
        this._me = me;
    }

    /**
     * Chooses a 64-pixel image file under the shared model image folder by entity type. VIEW and
     * any type other than STRUCTURE (treated as a table) switch to a "-cc" file when the model's
     * target isn't local; STRUCTURE has no remote variant. For example, a VIEW on a remote target
     * gives ".../bo32-cc-1.png". checkBOStructure uses this path for the boImg of each reported
     * model.
     */
    public static String getBOIcon(BOModel model) {
        String icon = "../commons/img/model/biz/";
        if (model.getEntityType().equals("VIEW")) {
            if (BOUtil.isLocal(model.getTarget())) {
                icon += "bo64-1.png";
            } else {
                icon += "bo32-cc-1.png";
            }
        } else if (model.getEntityType().equals("STRUCTURE")) {
            icon += "bo64-2.png";
        } else {
            if (BOUtil.isLocal(model.getTarget())) {
                icon += "bo64.png";
            } else {
                icon += "bo64-cc.png";
            }
        }
        return icon;
    }

    /**
     * Returns an icon-font element whose glyph and color depend only on entity type: VIEW,
     * STRUCTURE, or anything else. Unlike the image variants, whether the target is local does not
     * change the result. Every branch replaces the initial value, so that value never reaches the
     * caller.
     */
    public static String getBOIconFont(BOModel model) {
        String icon = "<i class='awsui-iconfont' style='color:#f5bd5e;font-size: 32px;'>&#58898;</i>";

        if (model.getEntityType().equals("VIEW")) {
        	icon = "<i class='awsui-iconfont' style='color:#f48552;font-size: 32px;'>&#xe7cc;</i>";
        } else if (model.getEntityType().equals("STRUCTURE")) {
        	icon = "<i class='awsui-iconfont' style='color:#9cc153;font-size: 32px;'>&#59177;</i>";
        } else {
        	icon = "<i class='awsui-iconfont' style='color:#f5bd5e;font-size: 32px;'>&#58898;</i>";
        }
        return icon;
    }

    /**
     * Follows the same branching as the single-argument overload but returns 16-pixel files. The
     * small flag is not read; picking this overload is what selects the smaller size.
     */
    public static String getBOIcon(BOModel model, boolean small) {
        String icon = "../commons/img/model/biz/";
        if (model.getEntityType().equals("VIEW")) {
            if (BOUtil.isLocal(model.getTarget())) {
                icon += "bo16-1.png";
            } else {
                icon += "bo16-cc-1.png";
            }
        } else if (model.getEntityType().equals("STRUCTURE")) {
            icon += "bo16-2.png";
        } else {
            if (BOUtil.isLocal(model.getTarget())) {
                icon += "bo16.png";
            } else {
                icon += "bo16-cc.png";
            }
        }
        return icon;
    }

    /**
     * Builds the tree-node CSS class. A VIEW is split by view type (BOVIEW or COMMON), and a VIEW
     * with any other view type falls through to the plain "treeBMBO". A non-local target appends
     * "CC"; for example, a STRUCTURE on a remote target yields "treeBMBOStructureCC". A VIEW model
     * needs a non-null view type, because equals is called on it.
     */
    public static String getBOIconCss(BOModel boModel) {
        String iconCls = "";
        if (boModel.getEntityType().equals("VIEW") && boModel.getViewType().equals("BOVIEW")) {
            iconCls = "treeBMBOVBOView";
        } else if (boModel.getEntityType().equals("VIEW") && boModel.getViewType().equals("COMMON")) {
            iconCls = "treeBMBOVCommon";
        } else if (boModel.getEntityType().equals("STRUCTURE")) {
            iconCls = "treeBMBOStructure";
        } else {
            iconCls = "treeBMBO";
        }

        if (!BOUtil.isLocal(boModel.getTarget())) {
            iconCls += "CC";
        }
        return iconCls;
    }

    /**
     * For a local target the i18n title comes back unchanged. For a remote target, a non-breaking
     * space and an icon-font glyph sized to size pixels are appended, so the result is HTML and
     * must not be escaped again.
     */
    public static String getBOTitle(BOModel boModel, int size) {
        String i18nName = boModel.getTitleI18N();
        if (BOUtil.isLocal(boModel.getTarget())) {
            return i18nName;
        }
        return i18nName + "&nbsp;<i class=\"awsui-iconfont\" style=\"font-size:" + size + "px;color:#E8574E\">&#59354;</i>";
    }

    /**
     * Renders the model list page of one app, either for a category or for a name filter. It fills
     * table rows, permission-dependent buttons, the datasource options and the target options into
     * the console.m.bo.list.htm template.
     */
    public String getBOList(String appId, String groupName, final String filterValue) {
        String uploadResult = "none";
        // groupName may carry a status prefix before a colon. For example, "ok:Orders" gives
        // uploadResult "ok" and groupName "Orders". Without a colon, uploadResult stays "none" and
        // the whole value is the group. Only the first two segments are used.
        if (groupName.indexOf(":") > -1) {
            uploadResult = groupName.split(":")[0];
            groupName = groupName.split(":")[1];
        }
        StringBuilder htmlList = new StringBuilder("");
        List<BOModel> boModels = null;
        String sid = "<input type=hidden id=sid name=sid value=" + this._me.getSessionId() + ">\n";
        String findName = "<input type=text class='awsui-textbox' length='40' name='filterName' >";

        // A non-empty filter takes precedence over the group. When both are empty, boModels stays
        // null: the table body is empty, but the buttons, selects and title are still filled in.
        if (filterValue != null && !"".equals(filterValue)) {
            boModels = BOCache.getInstance().getListOfFilter(appId, filterValue);
        } else if (groupName != null && !"".equals(groupName)) {
            boModels = BOCache.getInstance().getListByCategoryName(appId, groupName, null);
        }
        if (boModels != null) {
            // Sorts the list returned by the cache using a collator for Locale.CHINA, so names
            // follow that locale's collation rather than raw character codes. The collator is
            // fetched again on every comparison.
            Collections.sort(boModels, new Comparator<BOModel>() {
                @Override
                public int compare(BOModel o1, BOModel o2) {
                    Collator myCollator = Collator.getInstance(Locale.CHINA);
                    return myCollator.compare(o1.getName(), o2.getName());
                }
            });
            // count grows only for rows actually written. Row numbers and the chk_N checkbox names
            // therefore stay consecutive from 1 even when models are skipped by the permission
            // check below.
            int count = 0;
            String onclick = "";
            String cls = "";
            String info = "";
            for (BOModel model : boModels) {
                // Models this user may not manage according to BOUtil.modelManager are left out of
                // the page entirely.
                if (!BOUtil.modelManager(_me.getUID(), model)) {
                    continue;
                }
                // Uses the same classification as getBOIconCss without the "tree" prefix. The
                // result is passed to openMetaDataCard as "icon" plus the class, e.g. "iconBMBSCC"
                // for a structure on a remote target.
                if (model.getEntityType().equals("VIEW") && model.getViewType().equals("BOVIEW")) {
                    cls = "BMBOVBOView";
                } else if (model.getEntityType().equals("VIEW") && model.getViewType().equals("COMMON")) {
                    cls = "BMBOVCommon";
                } else if (model.getEntityType().equals("STRUCTURE")) {
                    cls = "BMBS";
                } else {
                    cls = "BMBO";
                }

                if (!BOUtil.isLocal(model.getTarget())) {
                    cls += "CC";
                }

                onclick = "parent.openMetaDataCard('" +
                        model.getId() + "','" + model.getTitle() + "','icon" + cls + "')";

                // Tables and views whose physical object is not found in their target get a
                // warning suffix after the title. Structures are never checked. The TABLE entity
                // type selects the table message; every other non-structure type gets the view
                // message. The text is wrapped in the "<I18N#...>" form.
                String noEntityTip = "";
                if (!model.getEntityType().equals("STRUCTURE") && !BOUtil.hasTables(model.getTarget(), model.getName())) {
                    noEntityTip = model.getEntityType().equals("TABLE") ? " (<I18N#" + I18nRes.findValue("_bpm.platform", "物理表不存在") + ">)" : "(<I18N#" + I18nRes.findValue("_bpm.platform", "物理视图不存在") + ">)";
                }

                htmlList.append("<tr>");
                htmlList.append("<td  align='center'>" + (count + 1) + "</td>");
                // Each checkbox carries the model id, table name and entity type as attributes, so
                // client-side bulk actions can read them without another request.
                htmlList.append("<td  align='center'><input type=checkbox class='awsui-checkbox' name='chk_" + (count + 1) + "' value ='"
                        + model.getId() + "' tableName='" + model.getName() + "' entityType='" + model.getEntityType() + "' ></td>");
                htmlList.append("<td  nowrap='nowrap'>");
                htmlList.append("<table>");
                
                // The attribute holds a JSON-like configuration for a client-side i18n widget
                // keyed by metadata type BO_NAME_ and the model's table name, placed to the right
                // of the link.
                String i18n = " i18n=\"{'position':'right','metadataType':'BO_NAME_','keyID':'" + model.getName() + "','css':{'margin-left':'3px','height':18,'line-height':'12px','width':18},'iconCss':{'font-size':18,'margin-top':2}}\" ";
                htmlList.append("<tr><td width=1> "+getBOIconFont(model)+"&nbsp;</td><td><a "+i18n+" href='#' style='font-size:14px;font-weight:bold;'").append(info).append(" onclick=\"" + onclick + "; return false;\">" + getBOTitle(model, 12) + "</a>");
                htmlList.append(noEntityTip);
                htmlList.append("<br/><font color='gray'>" + model.getName() + "</font></td></tr>");
                htmlList.append("</table>");
                // Only TABLE models show a record count from BOUtil.getBORecord; views and
                // structures show a dash in that column.
                if (model.getEntityType().equals("TABLE")) {
                    htmlList.append("<td  align='center'>").append(BOUtil.getBORecord(model)).append("</td>");
                } else {
                    htmlList.append("<td  align='center'>-</td>");
                }
                htmlList.append("<td class='monospaced center'>" + model.getId() + "</td>");
                htmlList.append("</tr>\n");
                ++count;
            }
        }
        
        String addButton = "";
        String addtoolbar = "";
        String delButton = "";
        String saveAsButton = "";
        String checkBOStructButton = "";
        String loadButton = "";
        // The create and delete controls appear only when AMCAPIManager reports develop rights on
        // the app, and the delete button starts hidden. Save-as, structure check and load appear
        // for every user whose authority is not read-only, independent of develop rights.
        boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, _me.getUID());
        if (AMCAPIManager.isDevelopApp(appId, _me.getUID())) {
        	//新建
        	addButton = "<button id='add' type='button' class='awsui-btn awsui-btn-blue' onclick='createBOModel()' style='margin-right:10px;'>"+I18nRes.findValue("_bpm.platform", "新建")+"</button>";
        	addtoolbar = "<a class='awsui-linkbutton' id='add' onclick='createBizModel()' awsui-qtip='"+I18nRes.findValue("_bpm.platform", "新建")+"'> <img src='../apps/_bpm.platform/img/model/add.gif'> </a>";
        	delButton = "<button id='remove' type='button' class='awsui-btn awsui-btn-danger' onclick='removeBOModel()' style='display:none;margin-right:10px;'>"+I18nRes.findValue("_bpm.platform","删除")+"</button>";
        }
        if(!isReadOnlyAppAuth) {
        	//另存为按钮
            saveAsButton = "<button id=\"saveAs\" type=\"button\" class=\"awsui-btn\" onclick=\"saveAsBut();return false;\">"+I18nRes.findValue("_bpm.platform","另存为")+"</button>";
            //BO表结构检查按钮
            checkBOStructButton = "<button type=\"button\" class=\"awsui-btn\" onclick=\"javascript:  awsui.MessageBox.confirm('"+I18nRes.findValue("_bpm.platform","提示")+"', '"+I18nRes.findValue("_bpm.platform","确定要检查")+"BO"+I18nRes.findValue("_bpm.platform","表结构吗")+"',checkBOStruct)\" style=\"display:inline-block;margin-right:10px;\">"+I18nRes.findValue("_bpm.platform","结构检查")+"</button>";
            loadButton = "<button type=\"button\" class=\"awsui-btn\" onclick=\"loadFromBOModel('','')\" style=\"margin-right:10px;\">"+I18nRes.findValue("_bpm.platform", "加载")+"</button>";
        }
        
        
        // The app context must exist for appId, because its table prefix is read straight away.
        AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
        String tablePrefix = appContext.getTablePrefix();
        StringBuilder sb = new StringBuilder();
        // The datasource select always starts with the local option, followed by one group listing
        // every jdbc CC connection. This list is not filtered by user or app dependency, unlike
        // getTargetList. The loop reads entries with cc.get(i), so it relies on the map's keys
        // being the integers 0 to size-1.
        sb.append("<option value ='_local'>" + I18nRes.findValue("_bpm.platform", "当前数据源") + "</option>");

        sb.append("<optgroup label=\"CC DB" + I18nRes.findValue("_bpm.platform", "数据源") + "\">");
        Map<Integer, CCModel> cc = CCCache.getInstance().getListByType("jdbc");
        for (int i = 0; i < cc.size(); i++) {
            CCModel cp = cc.get(i);
            sb.append("<option value='" + cp.getId() + "'>"
                    + CCUtil.getName(cp) + "</option>");
        }

        Map<String, Object> macroLibraries = new HashMap();
        macroLibraries.put("datasource", sb);
        macroLibraries.put("target", this.getTargetList(appContext));
        macroLibraries.put("sessionId", this._me.getSessionId());
        macroLibraries.put("groupName", groupName);
        macroLibraries.put("filterName", findName);
        macroLibraries.put("list", htmlList.toString());
        macroLibraries.put("sid", sid);
        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "存储模型")+"<b>&raquo;</b>" + groupName);
        macroLibraries.put("uploadResult", uploadResult);
        macroLibraries.put("appId", appId);
        macroLibraries.put("addButton", addButton);
        macroLibraries.put("addtoolbar", addtoolbar);
        macroLibraries.put("delButton", delButton);
        macroLibraries.put("saveAsButton", saveAsButton);
        macroLibraries.put("checkBOStructButton", checkBOStructButton);
        macroLibraries.put("loadButton", loadButton);
        macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
        // The template receives the prefix already in the form "BO_<prefix>_", the same form
        // createBO prepends to new table names.
        macroLibraries.put("tablePrefix", "BO_" + tablePrefix + "_");
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.list.htm", macroLibraries);
    }

    /**
     * Checks the chosen models against their physical tables and renders a report with per-model
     * and global repair links. selects is a whitespace-separated list of model ids; when it is
     * empty, the whole group is checked. Ids not found in the cache are dropped quietly.
     */
    public String checkBOStructure(final String appId, String groupName, final String selects) {
        // Any prefix before a colon is discarded, matching the groupName format accepted by
        // getBOList.
        if (groupName.indexOf(":") > -1) {
            groupName = groupName.split(":")[1];
        }
        JSONArray jsonArray = new JSONArray();
        List<BOModel> boModels = new ArrayList();
        if (UtilString.isEmpty(selects)) {
            boModels = BOCache.getInstance().getListByCategoryName(appId, groupName, null);
        } else {
            String[] idList = selects.trim().split("\\s+");
            for (String id : idList) {
                BOModel m = BOCache.getInstance().getModel(id);
                if (m != null) {
                    boModels.add(m);
                }
            }
        }

        // Models the user may not manage, and STRUCTURE models (which have no physical object),
        // produce no report entry.
        for (BOModel boModel : boModels) {
            if (!BOUtil.modelManager(this._me.getUID(), boModel)) {
                continue;
            }
            if (boModel.getEntityType().equals("STRUCTURE")) {
                continue;
            }
            List<BOErrModel> boErrModels = new ArrayList();
            JSONObject jsonObject = new JSONObject();
            //检测表或视图是否存在
            if (!BOUtil.hasTables(boModel)) {
                BOErrModel boErrModel = new BOErrModel();
                boErrModel.setId(XDaoUtil.uuid());
                boErrModel.setBoModelId(boModel.getId());
                boErrModel.setErrType(boModel.getEntityType().equals("TABLE") ? "表缺失" : "视图缺失");
                boErrModels.add(boErrModel);
            } else {
                // Item pruning below works on the item list of the model returned by
                // BOUtil.cloneBOModel, not on boModel's own list.
                BOModel clonedBoModel = BOUtil.cloneBOModel(boModel);

                //检测表结构
                if (clonedBoModel.getEntityType().equals("TABLE")) {
                    List<BOItemModel> boItemModels = clonedBoModel.getBoItems();
                    // The loop runs backwards so that removing index i does not shift items not
                    // yet visited. VIRTUAL items are taken out because they are not compared
                    // against database columns.
                    for (int i = boItemModels.size() - 1; i > -1; i--) {
                        if (boItemModels.get(i).getPersistenceType().equals("VIRTUAL")) {
                            boItemModels.remove(i);
                        }
                        if (((clonedBoModel.getEntityType().equals("VIEW")) && (BOViewDataTabWeb.isBoColumn(boItemModels.get(i).getName())))) {
                            boItemModels.remove(i);
                        }
                    }
                    // Reads the actual columns of the model's table from its target. When nothing
                    // could be read, the model is skipped entirely, including its index and
                    // constraint checks, and it gets no report entry.
                    List<BOItemModel> dbItemModels = BOUtil.getBOItemModels(boModel.getName(), boModel.getTarget());
					if(dbItemModels==null) {
						continue;
					}
                    // For each model column, count tallies the database columns whose names
                    // differ, ignoring case. If count equals the number of database columns, no
                    // match exists. For example, a model column AMOUNT against database columns ID
                    // and NAME gives count 2 out of 2, so a missing-column error is added below.
                    for (BOItemModel boItemModel : boItemModels) {
                        int count = 0;
                        for (BOItemModel dbBoItemModel : dbItemModels) {
                            if (!boItemModel.getName().equalsIgnoreCase(dbBoItemModel.getName())) {
                                ++count;
                                continue;
                            }
                            // Type and length are compared only when the model column is not
                            // BIGTEXT and the two sides are not both DATE. For those pairs, a
                            // matching name is enough.
                            if ((!boItemModel.getColumnType().equals("BIGTEXT")) && (!(dbBoItemModel.getColumnType().equals("DATE") && boItemModel.getColumnType().equals("DATE")))) {
                                String columnLength = boItemModel.getLength();
                                // A NUMBER length with zero scale is reduced to its precision, so
                                // "10,0" compares equal to a database length of "10". A length
                                // such as "10,2" is kept whole.
                                if ((boItemModel.getColumnType().equals("NUMBER")) && (columnLength.indexOf(",") != -1)) {
                                    String[] leg = columnLength.split(",");
                                    if (leg[1].equals("0")) {
                                        columnLength = leg[0];
                                    }
                                }

                                // A type mismatch is checked first and excludes the length check,
                                // so each matching column pair yields at most one error.
                                if (dbBoItemModel.getColumnType().equals(boItemModel.getColumnType()) == false) {
                                    BOErrModel boErrModel = new BOErrModel();
                                    boErrModel.setId(XDaoUtil.uuid());
                                    boErrModel.setBoModelId(boModel.getId());
                                    boErrModel.setBoItemModelId(boItemModel.getId());
                                    boErrModel.setErrType("字段类型不一致");
                                    boErrModel.setBoItemName(boItemModel.getName());
                                    boErrModels.add(boErrModel);
                                    dbBoItemModel.setBoModelId(boModel.getId());
                                } else if (!dbBoItemModel.getLength().equals(columnLength) && ((!AWSServerConf.isMySQL() || !dbBoItemModel.getColumnType().equals("TEXT") || Integer.parseInt(columnLength) <= 255) && (!"NUMBER".equals(dbBoItemModel.getColumnType()) || columnLength.contains(",")))) {
                                    BOErrModel boErrModel = new BOErrModel();
                                    boErrModel.setId(XDaoUtil.uuid());
                                    boErrModel.setBoModelId(boModel.getId());
                                    boErrModel.setBoItemModelId(boItemModel.getId());
                                    boErrModel.setErrType("字段长度不一致");
                                    boErrModel.setBoItemName(boItemModel.getName());
                                    boErrModels.add(boErrModel);
                                    dbBoItemModel.setBoModelId(boModel.getId());
                                }
                            }
                        }
                        // A count below the database column total means some name matched, so no
                        // missing-column error is added for this item.
                        if (count != dbItemModels.size()) {
                            continue;
                        }
                        BOErrModel boErrModel = new BOErrModel();
                        boErrModel.setId(XDaoUtil.uuid());
                        boErrModel.setBoItemModelId(boItemModel.getId());
                        boErrModel.setBoItemName(boItemModel.getName());
                        boErrModel.setBoModelId(boModel.getId());
                        boErrModel.setErrType("表字段缺失");
                        boErrModels.add(boErrModel);
                        boItemModel.setBoModelId(boModel.getId());
                    }
                    //检测表索引
                    List<BOIndexModel> dbIndexs = BOManageUtil.getIndexsFromDB(boModel);
                    List<BOIndexModel> mIndexs = boModel.getBoIndexes();
                    for (BOIndexModel boIndexModel : mIndexs) {
                        if (!BOManageUtil.hasIndex(boIndexModel, dbIndexs)) {
                            BOErrModel boErrModel = new BOErrModel();
                            boErrModel.setId(XDaoUtil.uuid());
                            boErrModel.setBoItemName(boIndexModel.getName());
                            boErrModel.setBoModelId(boModel.getId());
                            boErrModel.setErrType("表索引缺失");
                            boErrModels.add(boErrModel);
                        }
                    }

                    //检测表约束
                    List<BORelationModel> dbRls = BORelationUtil.getBORelationModels(boModel);
                    List<BORelationModel> relations = boModel.getBoRelations();
                    // UtilString.isEmpty is applied to the relation list, so a null or empty list
                    // skips the constraint check. A missing constraint is reported without an item
                    // name, so no bracketed name appears in the report.
                    if (!UtilString.isEmpty(relations)) {
                        for (BORelationModel boRelationModel : relations) {
                            if (!BOManageUtil.hasConstraints(boRelationModel.getName(), dbRls)) {
                                BOErrModel boErrModel = new BOErrModel();
                                boErrModel.setId(XDaoUtil.uuid());
                                boErrModel.setBoModelId(boModel.getId());
                                boErrModel.setErrType("表约束缺失");
                                boErrModels.add(boErrModel);
                            }
                        }
                    }
                }
            }
            // Only models with at least one error enter the report. The error list is stored under
            // checkInfo and later read back as JSON objects, so the rendering code accesses its
            // fields by the property names boItemName and errType.
            if (boErrModels.size() > 0) {
                jsonObject.put("boName", boModel.getName());
                jsonObject.put("boModelId", boModel.getId());
                jsonObject.put("boImg", getBOIcon(boModel));
                jsonObject.put("checkInfo", boErrModels);
                jsonArray.add(jsonObject);
            }
        }
        StringBuilder html = new StringBuilder("");
        String boModelIds = "";
        // With no errors the page shows a single success message. Otherwise a "repair all" row is
        // written first; its empty id argument lets the client fall back to the full id list.
        if (jsonArray.size() < 1) {
            html.append(
                "<div class='awsui-message-page' style='width:200px;height:200px;'><div class='content'><span class='icon' message-type='ok'></span><span class='title'>"
                            + I18nRes.findValue("_bpm.platform","没有问题") + " </span></div> </div>");
        } else {
            html.append(
                "<tr><td align='right' colspan='3'><button id='repairA1' class='button blue small'  onclick=\"ajaxRepairModel('');return false;\">"
                            + I18nRes.findValue("_bpm.platform","修复全部") + "</button><script>$('#repairA1').focus();</script></td>\t</tr>");
        }
        // boModelIds collects every reported model id as "id1,id2," with a trailing comma. This is
        // the comma-separated form that repairBOErr splits, and repairBOErr skips empty segments.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jo = (JSONObject) jsonArray.get(i);
            boModelIds += UtilJson.optString(jo, "boModelId") + ",";
            html.append("<tr>");
            html.append("<td style='width:30%;'><img src='" + UtilJson.optString(jo, "boImg") + "' border='0' align='absmiddle' style='width: 20px;'>&nbsp;" +
                    UtilJson.optString(jo, "boName") + "</td>");
            JSONArray errorInfo = jo.getJSONArray("checkInfo");
            String errInfoHtml = "<td style='width:60%;'>";
            String rowEnd = "";
            String tableEnd = "";
            String rowStart = "";
            String trim = "&nbsp;";
            // Two or more errors are rendered as rows of a nested table. A single error is written
            // inline after a leading non-breaking space.
            if (errorInfo.size() > 1) {
                errInfoHtml += "<table class='table table-thin table-hover'>";
                rowStart = "<tr><td>";
                rowEnd = "</td></tr>";
                tableEnd = "</table>";
                trim = "";
            }
            for (int j = 0; j < errorInfo.size(); j++) {
                JSONObject err = errorInfo.getJSONObject(j);
                String boItemName = "";
                // The item name is shown in brackets, e.g. "[AMOUNT]", only when it is non-blank.
                // Missing tables, indexes without a name and constraints show just the error type.
                if (UtilJson.optString(err, "boItemName").trim().length() > 0) {
                    boItemName = "[" + UtilJson.optString(err, "boItemName") + "]";
                }
                errInfoHtml += rowStart + trim + boItemName + "  <span style='font-weight:bold;color:red;'>" + UtilJson.optString(err, "errType") + "</span>";
                errInfoHtml += rowEnd;
            }
            errInfoHtml += tableEnd + "</td>";
            errInfoHtml += "<td align='center' ><a href='#'   onclick=\"ajaxRepairModel('" +
                    UtilJson.optString(jo, "boModelId") + "', this)\" >" + I18nRes.findValue("_bpm.platform","修复") +
                    "</a></td>";
            html.append(errInfoHtml);
            html.append("</tr>");
        }

        Map<String, Object> macroLibraries = new HashMap();
        macroLibraries.put("sid", this._me.getSessionId());
        macroLibraries.put("appId", appId);

        macroLibraries.put("boModelIds", boModelIds);
        macroLibraries.put("list", html.toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.checkstruct.page.htm", macroLibraries);
    }

    /**
     * Expects JSON whose errModelIdArr is a comma-separated id list. Each non-empty id is looked
     * up in the cache and passed to BOManageUtil.createOrUpdateTable, one model after another. The
     * response is always ok; this method catches no exception. An id missing from the cache passes
     * a null model on.
     */
    public String repairBOErr(String param) {
        JSONObject jsonObject = JSONObject.parseObject(param);
        String[] boModelIds = UtilJson.optString(jsonObject, "errModelIdArr").split(",");
        for (int i = 0; i < boModelIds.length; i++) {
            if (!UtilString.isEmpty(boModelIds[i])) {
                BOModel boModel = BOCache.getInstance().getModel(boModelIds[i]);
                BOManageUtil.createOrUpdateTable(boModel);
            }
        }
        return ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "操作成功")).toString();
    }

    /**
     * list holds space-separated model ids. The table name is read from the cache before remove is
     * called for each id. Only names of models that were found and removed successfully go to the
     * value-history cleanup.
     */
    public String removeBO(String appId, String groupName, String list) {

        List<String> myArray = new UtilString(list).split(" ");
        List<String> tableNameList = new ArrayList();
        for (int i = 0; i < myArray.size(); i++) {
            BOModel mod = BOCache.getInstance().getModel(myArray.get(i).toString());
            String tableName = "";
            if (mod != null) {
                tableName = mod.getName();
            }
            boolean rs = false;
            rs = BODaoFactory.createBO().remove(myArray.get(i).toString());
            if (rs && (!"".equals(tableName))) {
                tableNameList.add(tableName);
            }
        }
        // The history cleanup runs once for all collected table names after every removal. A
        // failure there is only printed to standard error and does not change the ok response.
        try {
            SysValueHistoryDao dao = new SysValueHistoryDao();
            dao.batchRemoveHistoryValueByField("TABLENAME", tableNameList);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

        return ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "删除成功")).toString();
    }

    /**
     * Renders the creation wizard with category choices, target data sources, view SQL and view
     * type inputs, app branding, and the name prefixes for tables and views.
     */
    public String getBOCreatePage(String appId, String groupName) {
        String sid = "<input type=hidden name='sid' id='sid' value=" +
                this._me.getSessionId() + ">\n";

        Map<String, Object> macroLibraries = new HashMap();
        String viewSql = "";
        StringBuilder viewType = new StringBuilder();

        macroLibraries.put("sid", sid);
        macroLibraries.put("sessionId", this._me.getSessionId());

        StringBuilder selectGroupName = new StringBuilder();

        String appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, this._me);
        AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
        String appName = appContext.getName();
        String tablePrefix = appContext.getTablePrefix();

        ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);

        // A non-empty requested group that is not yet one of the app's categories is appended, so
        // it can still appear as the preselected option.
        if ((!cs.contains(groupName)) && (!"".equals(groupName))) {
            cs.add(groupName);
        }
        for (String c : cs) {
            selectGroupName.append("<option value='" + c + "' " + (groupName.equals(c) ? "selected" : "") + ">" + c + "</option>");
        }
        macroLibraries.put("target", this.getTargetList(appContext));


        viewSql = "<textarea class='awsui-textarea' name='viewSQL'  id='viewSQL'   cols=90 rows=9 style='width:100%;box-sizing:border-box'></textarea>";

        viewType.append("<select name='viewType' id='viewType' class='awsui-select' style='width:100%' >");
        viewType.append("<option value='COMMON' ");
        viewType.append(">" + I18nRes.findValue("_bpm.platform", "普通视图") + "</option>");
        viewType.append("<option value='BOVIEW'");
        viewType.append(">" + I18nRes.findValue("_bpm.platform", "BO视图") + "</option>");
        viewType.append("</select>");

        String iconDisplay = "";
        String imgDisplay = "";
        String iconColor = "";
        String iconCode = "";
        // Either the icon font or the 64-pixel image is shown, never both. The other one gets
        // display:none, and the font color and code stay empty when the image is used.
        if (appContext.isIconFont()) {
            imgDisplay = "display:none;";
            iconColor = appContext.getIconFontColor();
            iconCode = appContext.getIconFontCode();
        } else {
            iconDisplay = "display:none;";
        }
        macroLibraries.put("iconDisplay", iconDisplay);
        macroLibraries.put("imgDisplay", imgDisplay);
        macroLibraries.put("iconColor", iconColor);
        macroLibraries.put("iconCode", iconCode);
        macroLibraries.put("groupName", groupName);
        macroLibraries.put("selectGroupName", selectGroupName.toString());
        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "向导"));
        macroLibraries.put("appId", appId);
        macroLibraries.put("appIcon", appIcon);
        macroLibraries.put("appName", appName);
        macroLibraries.put("newAppName", AMCUtil.getAppNewName(appName, 17));
        macroLibraries.put("viewSql", viewSql);
        macroLibraries.put("viewType", viewType.toString());

        // tablePrefix and boPrefix carry the same "BO_<prefix>_" value, while views use
        // "VIEW_<prefix>_".
        macroLibraries.put("tablePrefix", "BO_" + tablePrefix + "_");
        macroLibraries.put("boPrefix", "BO_" + tablePrefix + "_");
        macroLibraries.put("viewPrefix", "VIEW_" + tablePrefix + "_");

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.create.page.htm", macroLibraries);
    }

    /**
     * Reports export progress or a row count. A non-empty queryId whose IAE cache entry is gone
     * yields "ok". An entry cached under "error" yields "err". Otherwise the result is the row
     * count of BO_<prefix>_<tableName> in the chosen datasource.
     */
    public String getBOExportCount(String appId, String datasource, String tableName, final String queryId) {
        final ResponseObject ro = ResponseObject.newOkResponse();
        String tablePrefix = AppsAPIManager.getInstance().getAppContext(appId).getTablePrefix();
        String boTableName = "BO_" + tablePrefix + "_" + tableName;

        StringBuilder sql = new StringBuilder();
        Connection conn = null;
        IAEModel iaeModel = IAECache.getValue(queryId);
        if ((iaeModel == null) && (!UtilString.isEmpty(queryId))) {
            ro.setData("ok");
        } else if (IAECache.getValue("error") != null) {
            ro.setData("err");
        } else {
            if ("_local".equals(datasource)) {
                conn = DBSql.open();
            } else {
                conn = Adapter.DB.binding(datasource).open();
            }
            try {
                // When the table does not exist, the response has no data. Returning from inside
                // try still runs finally, so the connection is closed either way.
                if (!BOUtil.hasTables(datasource, boTableName)) {
                    return ro.toString();
                }
                sql.append("select count(*) as totalrow from ").append(boTableName);
                // The handler stores totalrow from every row it sees, so the single-row count
                // result becomes the data. Query exceptions are only printed, leaving an ok
                // response without data.
                DBSql.query(conn, sql.toString(), new ResultSetHandler() {
                    public void handle(ResultSet rset) throws SQLException {
                        while (rset.next()) {
                            ro.setData(rset.getObject("totalrow"));
                        }
                    }
                }, new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if ("_local".equals(datasource)) {
                    DBSql.close(conn);
                } else {
                    Adapter.DB.close(conn);
                }
            }
        }
        return ro.toString();
    }

    /**
     * Builds target data source options. The local option comes first, then jdbc CC connections
     * visible to the request's current user, kept only if they belong to this app or one of its
     * dependencies. The user here comes from DispatcherRequest, not from _me.
     */
    private String getTargetList(AppContext appContext) {
        Map<Integer, CCModel> ccModels = CCCache.getInstance().getListByType("jdbc", DispatcherRequest.getUserContext().getUID());
        List<CCModel> sortedModels = new ArrayList(ccModels.values());
        // Sorting by owning app id keeps each app's connections contiguous, so the loop below
        // opens one option group per app.
        Collections.sort(sortedModels, new Comparator<CCModel>() {
            public int compare(CCModel o1, CCModel o2) {
                return (o1.getAppId()).compareTo(o2.getAppId());
            }
        });
        List<AppContext> apps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
        Set<String> scope = new HashSet();
        for (AppContext app : apps) {
            scope.add(app.getId());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<option value=\"_local\">").append(I18nRes.findValue("_bpm.platform", "当前BPM数据源")).append("</option>");
        String nowAppId = "";
        for (CCModel cc : sortedModels) {
            if (!scope.contains(cc.getAppId())) {
                continue;
            }
            if (!cc.getAppId().equals(nowAppId)) {
                nowAppId = cc.getAppId();
                if (!UtilString.isEmpty(nowAppId)) {
                    sb.append("</optgroup>");
                }
                // The group label is the owning app's name from the SDK app context, looked up
                // once per group.
                sb.append("<optgroup label=\"" + SDK.getAppAPI().getAppContext(nowAppId).getName() + "\">");
            }
            sb.append("<option value=\"" + cc.getId() + "\">" + cc.getName() + "</option>");
        }
        // sb always holds at least the local option at this point, so a closing group tag is
        // always appended.
        if (sb.length() > 0) {
            sb.append("</optgroup>");
        }
        return sb.toString();
    }

    public String getDownloadXMLDialog(String list) {
        return I18nRes.findValue("_bpm.platform", "导入导出重新实现");
    }

    public String installUploadXML(String appId, String groupName) {
        return I18nRes.findValue("_bpm.platform", "导入导出重新实现");
    }

    public String getUpFilePage() {
        return I18nRes.findValue("_bpm.platform", "导入导出重新实现");
    }

    /**
     * Derives the target table name from boTabName if given, otherwise from the source tableName:
     * upper-cased and prefixed with "BO_<prefix>_". For example, prefix "HR" and tableName "emp"
     * give BO_HR_EMP. The response is always ok; any rejection must come from
     * BOCreate.checkCreateBO itself.
     */
    public String checkCreateBO(String appId, String boTabName, String tableName, String target) {
        ResponseObject ro = ResponseObject.newOkResponse();
        String tablePrefix = AppsAPIManager.getInstance().getAppContext(appId).getTablePrefix();
        if (UtilString.isEmpty(boTabName)) {
            boTabName = "BO_" + tablePrefix + "_" + tableName.toUpperCase();
        } else {
            boTabName = "BO_" + tablePrefix + "_" + boTabName.toUpperCase();
        }
        BOCreate.checkCreateBO(boTabName, appId, target);
        return ro.toString();
    }

    public String checkTable(BOModel model) {
        return ResponseObject.newOkResponse().toString();
    }

    /**
     * Creates a model from an existing table through BOCreate.createBO, using the same derived
     * name as checkCreateBO. It can then copy all rows of the source table into the new model.
     * createFailOperat "1" ignores failing rows during the batch, "0" runs the import as one
     * transaction, and any other value does neither.
     */
    public String createBO(final String appId, final String groupName, String tableName, boolean isImpData, String datasource, String createFailOperat, String boTabName, String target) {

        String tablePrefix = AppsAPIManager.getInstance().getAppContext(appId).getTablePrefix();
        if (UtilString.isEmpty(boTabName)) {
            boTabName = "BO_" + tablePrefix + "_" + tableName.toUpperCase();
        } else {
            boTabName = "BO_" + tablePrefix + "_" + boTabName.toUpperCase();
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        final boolean isIgnoreError = createFailOperat.equals("1");

        StringBuilder msg = new StringBuilder();
        BOCreate.createBO(this._me.getUID(), appId, tableName, groupName, msg, datasource, boTabName, target);

        if (isImpData) {
            // An import requires the source table to exist in the source datasource. This check
            // runs after the model has already been created.
            if (!BOUtil.hasTables(datasource, tableName)) {
                throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform", "表") + "["
                        + tableName + "]" + I18nRes.findValue("_bpm.platform", "可能不存在请参考错误日志"));
            }
            List<BO> data = new ArrayList();
            Connection connection = null;
            if ("_local".equals(datasource)) {
                connection = DBSql.open();
            } else {
                connection = Adapter.DB.binding(datasource).open();
            }
            StringBuilder sql = new StringBuilder();
            // Loads every source row into memory as BO objects keyed by upper-cased column name,
            // with nulls stored as empty strings. A read failure is rethrown as
            // AWSDataAccessException after the connection is closed.
            sql.append("select * from ").append(tableName);
            try {
                DBSql.query(connection, sql.toString(), new ResultSetHandler() {
                    public void handle(ResultSet rset) throws SQLException {
                        ResultSetMetaData rsmd = rset.getMetaData();
                        String key = "";
                        Object value = "";
                        while (rset.next()) {
                            BO ht = new BO();
                            int j = rsmd.getColumnCount();

                            for (int i = 1; i <= j; ++i) {
                                key = rsmd.getColumnName(i).toUpperCase();
                                value = rset.getObject(key);
                                ht.set(key, value == null ? "" : value);
                            }
                            data.add(ht);
                        }
                    }
                }, new Object[0]);
            } catch (Exception e) {
                throw new AWSDataAccessException(ExceptionUtil.getMessage(e));
            } finally {
                if ("_local".equals(datasource)) {
                    DBSql.close(connection);
                } else {
                    Adapter.DB.close(connection);
                }
            }
            // Expects the model just created to be found in the cache under the derived table
            // name. Rows are always inserted over a local DBSql connection, whatever the source
            // datasource was.
            BOModel boModel = BOCache.getInstance().getModelByEntityName(boTabName.toUpperCase());
            Connection conn = DBSql.open();
            try {
                // 失败即整体回滚时关闭自动提交，由批量导入后统一提交
                if (createFailOperat.equals("0")) {
                    conn.setAutoCommit(false);
                }
                int result[] = BOEngine.newInstance(BOContext.connectionContext(conn, boModel)
                        .batchCreateExceptionIgnore(isIgnoreError)).create(data);
                if (createFailOperat.equals("0")) {
                    conn.commit();
                }
                int successCount = 0;
                int errorCount = 0;
                // A slot equal to -3 (Statement.EXECUTE_FAILED in JDBC) counts as a failure, and
                // any other value counts as a success. For example, [1, 1, -3] reports 2 imported
                // and 1 failed.
                for (int i = 0; i < result.length; i++) {
                    if (result[i] != -3) {
                        successCount++;
                    } else {
                        errorCount++;
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("<div style=''>");
                sb.append(I18nRes.findValue("_bpm.platform", " 导入完成，成功导入："));
                sb.append("<span style=''>" + successCount + "，失败：" + errorCount + " </span>");
                if (errorCount > 0) {
                    sb.append(I18nRes.findValue("_bpm.platform", "条数据详情参见日志"));
                }

                sb.append("</div>");
                ro.setData(sb);
            } catch (Exception e) {
                if (createFailOperat.equals("0")) {
                    try {
                        conn.rollback();
                    } catch (SQLException e1) {
                    }
                }
                e.printStackTrace();
                ro.setData("<div style='color:red'>" + I18nRes.findValue("_bpm.platform", " 导入失败数据批量回滚") + ":"
                        + ExceptionUtil.getMessage(e) + "</div>");
            } finally {
                DBSql.close(conn);
            }
            // Clears the in-memory rows once the import is done.
            data.clear();
        }

        return ro.toString();
    }

    /**
     * Returns the column list of a source table as HTML rows (name, type, length), together with
     * the "BO_<prefix>_" prefix and the upper-cased table name that the wizard uses to propose a
     * model name.
     */
    public String getBoItemsData(String appId, String groupName, String tableName, boolean isImpData, String datasource) {
        String tablePrefix = AppsAPIManager.getInstance().getAppContext(appId).getTablePrefix();
        ResponseObject ro = ResponseObject.newOkResponse();
        StringBuilder HTML = new StringBuilder();
        if (!BOUtil.hasTables(datasource, tableName)) {
            throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform", "表") + "["
                    + tableName + "]" + I18nRes.findValue("_bpm.platform", "可能不存在请参考错误日志"));
        }
        List<BOItemModel> boItemModels = BOUtil.getBOItemModels(tableName, datasource, true);
        for (BOItemModel boItemModel : boItemModels) {
            HTML.append("<tr><td>" + boItemModel.getName() + "</td><td>" + boItemModel.getColumnType() + "</td><td>" + boItemModel.getLength() + "</td></tr>");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tablePrefix", "BO_" + tablePrefix + "_");
        jsonObject.put("boName", tableName.toUpperCase());
        jsonObject.put("data", HTML.toString());
        ro.setData(jsonObject);
        return ro.toString();
    }

    /**
     * Previews the first rows of a source table as an HTML header row followed by data rows. If a
     * remote connection cannot be opened, the error message is returned as an err response. A
     * missing table throws after the connection opened, and finally still closes it.
     */
    public String getBoDatas(String datasource, String tableName) {
        final ResponseObject ro = ResponseObject.newOkResponse();
        StringBuilder html = new StringBuilder();
        final StringBuilder ths = new StringBuilder();
        List<StringBuilder> trls = new ArrayList();
        Connection conn = null;
        if ("_local".equals(datasource)) {
            conn = DBSql.open();
        } else {
            try {
                conn = Adapter.DB.binding(datasource).open();
            } catch (Exception e) {
                e.printStackTrace();
                ro.err(e.getMessage());
                return ro.toString();
            }
        }
        try {
            if (!BOUtil.hasTables(datasource, tableName)) {
                throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform", "表") + "["
                        + tableName + "]" + I18nRes.findValue("_bpm.platform", "可能不存在请参考错误日志"));
            }
            StringBuilder sql = new StringBuilder();
            sql.append("select * from ").append(tableName);
            DBSql.query(conn, sql.toString(), new ResultSetHandler() {
                public void handle(ResultSet rset) throws SQLException {
                    ResultSetMetaData rsmd = rset.getMetaData();
                    String key = "";
                    Object value = "";
                    int rowCount = 0;
                    // Rendering stops after five rows, because rowCount is checked on each pass.
                    while ((rset.next()) && (rowCount < 5)) {
                        // The header builder is emptied and refilled on every row from the same
                        // metadata, so afterwards it holds exactly one header row. When the table
                        // has no rows, it stays empty and the data is an empty string.
                        ths.append("tr");
                        ths.setLength(0);
                        ths.append("<tr>");
                        StringBuilder trs = new StringBuilder("<tr>");
                        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                            key = rsmd.getColumnName(i).toUpperCase();
                            ths.append("<th>").append(key).append("</th>");
                            // Cases use java.sql.Types codes. Numeric types are right-aligned and
                            // written raw. DATE and TIMESTAMP are formatted by
                            // UtilDate.datetimeFormat and centered. Everything else is
                            // HTML-escaped, and text longer than 50 characters is cut to 50 plus
                            // "...." with the full escaped value in a title tooltip; a
                            // 60-character value shows its first 50.
                            switch (rsmd.getColumnType(i)) {
                                case -5:// BIGINT
                                case 2:// NUMERIC
                                case 3:// DECIMAL
                                case 4:// INTEGER
                                case 5:// SMALLINT
                                case 6:// REAL
                                case 8:// DOUBLE
                                    value = rset.getObject(key) == null ? "" : rset.getObject(key);
                                    trs.append("<td style='text-align: right;'>").append(value).append("</td>");
                                    break;
                                case 91:// DATE
                                    value = rset.getDate(key) == null ? "" : UtilDate
                                            .datetimeFormat(rset
                                                    .getDate(key));
                                    trs.append("<td style='text-align: center;'>").append(value).append("</td>");
                                    break;
                                case 93:// TIMESTAMP
                                    value = rset.getTimestamp(key) == null ? "" : UtilDate
                                            .datetimeFormat(rset
                                                    .getTimestamp(key));
                                    trs.append("<td style='text-align: center;'>").append(value).append("</td>");
                                    break;
                                default:
                                    value = rset.getObject(key) == null ? "" : rset.getObject(key);
                                    String largeValue = value.toString();
                                    String qtip = "";
                                    String cls = "";
                                    if (largeValue.length() > 50) {
                                        qtip = "title=\"" + Html.escape(largeValue) + "\"";
                                        largeValue = largeValue.substring(0, 50) + "....";
                                    }
                                    // A column named exactly ID gets a monospaced, centered cell.
                                    if (key.equals("ID")) {
                                        cls = "class='monospaced center'";
                                    }
                                    trs.append("<td " + cls + qtip + " >").append(Html.escape(largeValue)).append(
                                            "</td>");
                                    break;
                            }
                        }
                        trs.append("</tr>");
                        rowCount++;

                        ths.append("</tr>");

                        html.append(trs);
                    }
                }
            }, new Object[0]);
        } finally {
            if ("_local".equals(datasource)) {
                DBSql.close(conn);
            } else {
                Adapter.DB.close(conn);
            }
        }
        // The single header row is prepended to the data rows.
        ro.setData(ths.append(html.toString()).toString());
        return ro.toString();
    }

    /**
     * Searches the field names of all BO items in the app for a substring. Only super or system
     * masters get results; anyone else receives an empty string rather than a JSON array. The item
     * name is upper-cased but searchString is not, so only an upper-case search text can match,
     * e.g. "AMT" matches TOTAL_AMT. At most 10 rows are returned, each named "table . field".
     */
    public String getAllMetaDatasOfNameToAjaxJSON(String appId, final String searchString) {
        boolean isSuperMaster = (GradeSecurityUtil.isSuperMaster(this._me.getUID())) || (GradeSecurityUtil.isSystemMaster(this._me.getUID()));

        if (!isSuperMaster) {
            return "";
        }
        JSONArray rows = new JSONArray();
        Map<String, BOItemModel> boItems = BOCache.getInstance().getAllBOItemListByApp(appId);

        int count = 0;
        if (boItems != null) {
            for (BOItemModel boItemModel : boItems.values()) {
                Map<String, String> ht = getModelValue(boItemModel);
                // getModelValue returns null only for a null item, so this check just skips null
                // map entries.
                if (ht == null) {
                    continue;
                }
                BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
                if (boItemModel.getName().toUpperCase().indexOf(searchString) > -1) {
                    JSONObject row = new JSONObject();
                    row.put("name", boModel.getName() + "<b>&nbsp;.&nbsp;</b>" + boItemModel.getName());
                    row.put("title", boItemModel.getTitle());
                    row.put("type", boItemModel.getColumnType());
                    row.put("length", boItemModel.getLength());
                    row.put("isNull", String.valueOf(!boItemModel.isNullable()));
                    rows.add(row);
                    count++;
                    if (count >= 10) {
                        break;
                    }
                }
            }
        }
        return rows.toString();
    }

    /**
     * Collects up to 10 distinct item titles containing searchString, with the same permission
     * gate and upper-case matching as the name search. The output keeps each title's original
     * case. Titles are collected in a HashSet, so their order in the output is not defined.
     */
    public String getAllMetaDatasOfTitleToAjaxJSON(String appId, final String searchString) {
        boolean isSuperMaster = (GradeSecurityUtil.isSuperMaster(this._me.getUID())) || (GradeSecurityUtil.isSystemMaster(this._me.getUID()));

        if (!isSuperMaster) {
            return "";
        }
        JSONObject jsonRow = new JSONObject();
        JSONArray rows = new JSONArray();
        Set<String> titles = new HashSet();
        Map<String, BOItemModel> boItems = BOCache.getInstance().getAllBOItemListByApp(appId);
        int count = 0;
        Map<String, String> ht = null;
        if (boItems != null) {
            for (BOItemModel boItemModel : boItems.values()) {
                ht = getModelValue(boItemModel);
                if (ht == null) {
                    continue;
                }

                if (boItemModel.getTitle().toUpperCase().indexOf(searchString) > -1) {
                    titles.add(boItemModel.getTitle());
                }
                // The limit counts distinct titles, so many items sharing one title do not use up
                // the 10 slots.
                if (titles.size() >= 10) {
                    break;
                }
            }
        }
        Iterator it = titles.iterator();
        while (it.hasNext()) {
            JSONObject row = new JSONObject();
            row.put("title", ((String) it.next()));
            rows.add(row);
        }

        return rows.toString();
    }

    /**
     * Flattens an item into a map of string values with upper-case keys. SET_VALIDATE is "true"
     * only when a non-empty validate type is set, and FIELD_NOTNULL is the inverse of isNullable.
     */
    private Map<String, String> getModelValue(BOItemModel model) {
        if (model == null) {
            return null;
        }
        Map<String, String> value = new HashMap();
        value.put("MAP_TYPE", model.getPersistenceType());
        value.put("FIELD_NAME", model.getName());
        value.put("FIELD_TITLE", model.getTitle());
        value.put("FIELD_TYPE", model.getColumnType());
        value.put("FIELD_LENGTH", model.getLength());
        value.put("FIELD_NOTNULL", String.valueOf(!model.isNullable()));
        value.put("FIELD_DEFAULT", model.getDefaultValue());
        value.put("DISPLAY_TYPE", model.getComponentId());
        value.put("ISCOPY", String.valueOf(model.isCopy()));
        value.put("ISDISPLAY", String.valueOf(model.isDisplay()));
        value.put("ISMODIFY", String.valueOf(model.isModify()));
        value.put("UUID", model.getId());
        value.put("SET_VALIDATE", Boolean.toString((model.getValidateType() != null) && (!"".equals(model.getValidateType()))));
        value.put("VALIDATETYPE", model.getValidateType());
        value.put("VALIDATERULE", model.getValidateRule());
        value.put("VALIDATETIP", model.getValidateTip());
        value.put("VALIDATEERR", String.valueOf(model.getValidateErr()));
        return value;
    }

    /**
     * Builds the field tree for a form's BO data, for a selector. mainForm lists every field of
     * each non-grid item's model with the field name as id. subForm adds one group node per grid
     * item, whose children have ids "field|table" and text "name (title)". An empty formId or an
     * unknown form gives empty data.
     */
    public String getBOFieldData(String formId, String boItemName, String boType) {
        ResponseObject rs = ResponseObject.newOkResponse();
        String targetId = "";
        JSONArray boData = new JSONArray();
        if (!UtilString.isEmpty(formId)) {

            FormModel model = FormCache.getInstance().getModel(formId);
            if (model != null) {
                List<FormItemModel> list = model.getFormItems();
                for (FormItemModel item : list) {
                    if ("mainForm".equals(boType)) {
                        if (item.isGrid()) {
                            continue;
                        }
                        BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
                        List<BOItemModel> blist = boModel.getBoItems();
                        for (BOItemModel mod : blist) {
                            JSONObject obj = new JSONObject();
                            obj.put("id", mod.getName());
                            obj.put("text", I18nRes.findValue("_bpm.platform", mod.getTitle()));
                            boData.add(obj);
                            // In the main form the last field matching boItemName sets targetId.
                            // Subform lookup keeps the first match because it only assigns while
                            // targetId is empty.
                            if (boItemName.equals(mod.getName())) {
                                targetId = mod.getName();
                            }
                        }
                    } else if ("subForm".equals(boType)) {
                        if (!item.isGrid()) {
                            continue;
                        }
                        JSONObject subTitle = new JSONObject();
                        subTitle.put("text", I18nRes.findValue("_bpm.platform", item.getTitle()));
                        JSONArray subField = new JSONArray();

                        BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
                        List<BOItemModel> blist = boModel.getBoItems();
                        for (BOItemModel mod : blist) {
                            JSONObject obj = new JSONObject();
                            obj.put("id", mod.getName() + "|" + boModel.getName());
                            obj.put("text", I18nRes.findValue("_bpm.platform", mod.getName()) + "（"
                                    + I18nRes.findValue("_bpm.platform", mod.getTitle()) + "）");
                            subField.add(obj);
                            if (UtilString.isEmpty(targetId) && boItemName.equals(mod.getName())) {
                                targetId = mod.getName();
                            }
                        }
                        subTitle.put("children", subField);
                        boData.add(subTitle);
                    }
                }
            }
        }
        rs.put("data", boData);
        rs.put("targetId", targetId);
        return rs.toString();
    }
    
    /**
     * Writes the hash field list onto the model object returned by the cache, stamps this user as
     * updater and stores it through the BO DAO. A store failure is printed and returned as an err
     * response with the exception message; a missing model id throws before the try.
     */
    public String saveHashFields(String boDefId,String hashFields){
    	ResponseObject rs = ResponseObject.newOkResponse();
        BOModel boModel = BOCache.getInstance().getModel(boDefId);
        boModel.setHashFields(hashFields);
        try{
            boModel.setUpdateUser(_me.getUID());
            BODaoFactory.createBO(boModel).store(boModel);
        }catch(Exception e){
            e.printStackTrace();
            return ResponseObject.newErrResponse(ExceptionUtil.getMessage(e)).toString();
        }
        return rs.toString();
    }
    
    /**
     * 判断是否支持hashcode的计算
     */
    public String ifSupportHashcode(){
    	ResponseObject ro = ResponseObject.newOkResponse();
    	
    	//试算一次hash值，返回null则表示不支持hash安全级别的设定
    	
        Map<String, Object> params = new HashMap<String, Object>();
        // The computed value is discarded; only whether it is null decides the ifSupportHashcode
        // flag in the ok response.
        params.put("data", "123456");
        String hash = SecurityProcessorHelper.fireCalculateHashcode(params);
        if(hash == null) {
        	ro.put("ifSupportHashcode", false);
        }else {
        	ro.put("ifSupportHashcode", true);
        }
    	return ro.toString();
    }
}
