/*
 * Produces the left-hand pane of the expression editor and the data behind its pickers. getWeb
 * writes a dTree script with a fixed root, one node per group from ExpressionManager.getGroupList
 * and one clickable node per expression in that group, then merges it with the session id into a
 * page template. getATCommandToJSON returns a single-quoted JavaScript array literal of the same
 * expressions, either grouped (filter "@") or as a flat substring-match list. Four syntaxes get
 * inline HTML controls, three of them built from every BO model in BOCache. getFieldsOfTable gives
 * one BO model's quoted field names in the same placeholder-first shape as the field selects.
 */
package com.evvalio.bpms.commons.at.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ConfigExpressionModel;
import com.evvalio.bpms.commons.at.ExpressionManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only the user context; getWeb reads its session id, while the other methods read the
 * shared ExpressionManager and BOCache state.
 */
public class ExpressionEditorLeftWeb {

    private UserContext _me;

    public ExpressionEditorLeftWeb(UserContext me) {
        this._me = me;
    }

    /**
     * Tree ids count up from 1 across groups and expressions alike, with 0 as the root, so every
     * dTree node gets a unique id in output order.
     */
    public String getWeb() {
        StringBuilder treeHtml = new StringBuilder();
        treeHtml.append("<script>\n");
        treeHtml.append("d=new dTree('d');");
        int treeId = 1;
        treeHtml.append("d.add(0,-1,'-[AWS公式列表]');");
        java.util.List<String> atGroupList = ExpressionManager.getGroupList();
        Map<String, ConfigExpressionModel> atList = ExpressionManager.getAtList();
        for (String groupName : atGroupList) {
            // ASCII hyphens in the group name are swapped for full-width ones before the name is
            // shown and compared.
            groupName = groupName.replace("-", "－");
            treeHtml.append("d.add(").append(treeId++).append(",0,'").append(Html.encodeForJavaScript(Html.escape(groupName))).append("','');");
            // treeId was already advanced past the group node, so nowTreeId - 1 is the group's id;
            // e.g. the first group takes id 1, its expressions take 2, 3, ... with parent 1, and
            // the next group's id follows them.
            int nowTreeId = treeId;
            // All expressions are scanned once per group, so the cost is groups times expressions.
            for (ConfigExpressionModel configExpressionModel : atList.values()) {
                if (configExpressionModel.getGroupName().equals(groupName)) {
                    // The syntax and the description go to startEditor as quoted JS strings inside
                    // a quoted attribute (descriptions hold spaces and may hold quotes); the node's
                    // HTML is itself a JS string of the tree script.
                    String span = new StringBuilder("<span ").append(Html.toHtmlJSEvent("onclick", "startEditor", configExpressionModel.getSyntax(), configExpressionModel.getDesc())).append(" style=\"cursor:pointer;cursor:hand;\">").append(Html.escape(configExpressionModel.getId() + "[" + configExpressionModel.getTitle() + "]")).append("</span>").toString();
                    treeHtml.append("d.add(").append(treeId++).append(',').append(nowTreeId - 1).append(",'").append(Html.encodeForJavaScript(span)).append("','');");
                }
            }
        }
        // document.write(d) renders the tree where the script block lands; the script goes into
        // the template under flag1, and a hidden input holding the session id goes in under sid.
        treeHtml.append("document.write(d);");
        treeHtml.append("</script>");
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("flag1", treeHtml.toString());
        macroLibraries.put("sid", new StringBuilder("<input type=hidden name=sid value=").append(this._me.getSessionId()).append(">\n").toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.at.editor.left.htm", macroLibraries);
    }

    /**
     * Returns a JavaScript array literal with single-quoted keys, not strict JSON. A filter of
     * exactly "@" yields one node per group with that group's expressions as children; any other
     * filter yields a flat list of expressions whose escaped syntax contains it, ignoring case.
     * The filter must not be null, since the flat branch lower-cases it.
     */
    public String getATCommandToJSON(String filter) {
        StringBuilder atTree = new StringBuilder();
        atTree.append('[');
        java.util.List<String> atGroupList = ExpressionManager.getGroupList();
        Map<String, ConfigExpressionModel> atList = ExpressionManager.getAtList();
        // Added only to the tooltips of the three table-picking entries, not to the sequence
        // entry.
        String selectTip = "<br><font color=#008800>（当您选择tablename时，可以输入表名对下拉内容进行过滤！）</font>";
        if ("@".equals(filter)) {
            int i = 0;
            for (String groupName : atGroupList) {
                groupName = groupName.replace("-", "－");
                // Group ids are 'Root-' plus the group's position; the text is the hyphen-replaced
                // name.
                atTree.append(new StringBuilder("{'text':'").append(groupName).append("','iconCls':'groupCls','id':'Root-").append(i).append("','draggable':'false','children':[").toString());
                int ii = 0;
                for (ConfigExpressionModel model : atList.values()) {
                    if (model.getGroupName().equals(groupName)) {
                        // Angle brackets become entities before the syntax is compared and shown,
                        // so the literal checks below compare against the escaped text.
                        String escapedSyntax = new UtilString(model.getSyntax()).replace("<", "&lt;");
                        escapedSyntax = new UtilString(escapedSyntax).replace(">", "&gt;");
                        // Exact, case-insensitive matches on three syntaxes swap their parameters
                        // for inline selects; a syntax that merely contains sequence:(# gets a
                        // text input. Every other expression shows its escaped syntax as plain
                        // text.
                        if ("@getform(tablename,fieldname)".equals(escapedSyntax.toLowerCase())) {
                            atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForGetfrom(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append(selectTip).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                        } else if ("@getsubform(tablename,fieldname,position)".equals(escapedSyntax.toLowerCase())) {
                            atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForGetsubfrom(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append(selectTip).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                        } else if ("@sum(tablename,fieldname,format)".equals(escapedSyntax.toLowerCase())) {
                            atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForSum(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append(selectTip).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                        } else if (escapedSyntax.toLowerCase().indexOf("sequence:(#") > -1) {
                            atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForSequence(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                        } else {
                            atTree.append(new StringBuilder("{'text':'").append(escapedSyntax).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                        }
                    }
                    // ii counts every expression scanned, matching or not, so a 'sub-' id gives
                    // the expression's position in the atList iteration and the ids within a group
                    // are not contiguous.
                    ii++;
                }
                // Drops the trailing comma after the group's last child; an empty group ends in
                // '[' and is left as is, giving an empty children array.
                if (atTree.charAt(atTree.length() - 1) == ',') {
                    atTree.setLength(atTree.length() - 1);
                }
                atTree.append("]},");
                i++;
            }
        } else {
            // Same per-expression output as the grouped branch, with no group wrapper; ii again
            // counts every expression, matched or not.
            int ii = 0;
            for (ConfigExpressionModel model : atList.values()) {
                String escapedSyntax = new UtilString(model.getSyntax()).replace("<", "&lt;");
                escapedSyntax = new UtilString(escapedSyntax).replace(">", "&gt;");
                // Matching runs on the escaped syntax, so a '<' in the syntax is only matched by
                // "&lt;" in the filter.
                if (escapedSyntax.toLowerCase().indexOf(filter.toLowerCase()) > -1) {
                    if ("@getform(tablename,fieldname)".equals(escapedSyntax.toLowerCase())) {
                        atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForGetfrom(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append(selectTip).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                    } else if ("@getsubform(tablename,fieldname,position)".equals(escapedSyntax.toLowerCase())) {
                        atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForGetsubfrom(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append(selectTip).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                    } else if ("@sum(tablename,fieldname,format)".equals(escapedSyntax.toLowerCase())) {
                        atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForSum(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append(selectTip).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                    } else if (escapedSyntax.toLowerCase().indexOf("sequence:(#") > -1) {
                        atTree.append(new StringBuilder("{'text':'").append(getTableAndFieldForSequence(escapedSyntax)).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                    } else {
                        atTree.append(new StringBuilder("{'text':'").append(escapedSyntax).append("','qtip':'").append(Html.encodeForJavaScript(model.getDesc())).append("','iconCls':'atIcon','id':'sub-").append(ii).append("','draggable':'false','leaf':'true'},").toString());
                    }
                }
                ii++;
            }
        }
        // Every entry in both branches ends in a comma, so when any comma is present the last
        // character is one and is cut; with no entries the result is just [].
        if (atTree.lastIndexOf(",") > -1) {
            atTree.setLength(atTree.length() - 1);
        }
        atTree.append(']');
        return atTree.toString();
    }

    private String getTableAndFieldForSequence(String syntax) {
        String pre = syntax.substring(0, syntax.indexOf("#") + 1);
        StringBuilder sb = new StringBuilder();
        sb.append(pre);
        sb.append("<input type=text id=sequence onclick=stopBubble(this,event) style=height:20px;width:100px;>)");
        return sb.toString();
    }

    /**
     * Keeps the syntax up to and including the first '(' and replaces the parameters with a table
     * select that lists every BO model in BOCache by name, with its id in a metaDataId attribute,
     * and a field select holding only the fieldname placeholder.
     */
    private String getTableAndFieldForGetfrom(String syntax) {
        String pre = syntax.substring(0, syntax.indexOf("(") + 1);
        StringBuilder sb = new StringBuilder();
        sb.append(pre);
        Map<String, Map<String, BOModel>> tables = BOCache.getInstance().getList();
        // The ids table_1 and field_1 here, _2 in getsubform and _3 in sum keep the three pickers
        // apart when all of them appear in one tree.
        sb.append("<select id=table_1 onclick=stopBubble(this,event) onchange=setFields(this) onmouseover=stopEdit(this)  onkeydown=selectKeyDown(this) onkeypress=selectKeyPress(this) onmouseout=outFocus(this) class=atSelect><option value=tablename>tablename</option>");
        if (!tables.isEmpty()) {
            for (Map<String, BOModel> boMap : tables.values()) {
                for (BOModel table : boMap.values()) {
                    sb.append(new StringBuilder("<option value=").append(table.getName()).append(" metaDataId=").append(table.getId()).append(">").append(table.getName()).append("</option>").toString());
                }
            }
        }
        sb.append("</select>");
        sb.append("<font size=3><b>,</b></font>");
        sb.append("<select id=field_1 onclick=stopBubble(this,event) ><option value=fieldname>fieldname</option></select></span>");
        sb.append(')');
        return sb.toString();
    }

    /**
     * Same layout as getform, with ids table_2 and field_2, plus a third select whose choices are
     * position, first and last.
     */
    private String getTableAndFieldForGetsubfrom(String syntax) {
        String pre = syntax.substring(0, syntax.indexOf("(") + 1);
        StringBuilder sb = new StringBuilder();
        sb.append(pre);
        Map<String, Map<String, BOModel>> tables = BOCache.getInstance().getList();
        sb.append("<select id=table_2 onclick=stopBubble(this,event) onchange=setFields(this) onmouseover=stopEdit(this) onkeydown=selectKeyDown(this) onkeypress=selectKeyPress(this) onmouseout=outFocus(this) class=atSelect><option value=tablename>tablename</option>");
        if (tables != null) {
            for (Map<String, BOModel> boMap : tables.values()) {
                for (BOModel table : boMap.values()) {
                    sb.append(new StringBuilder("<option value=").append(table.getName()).append(" metaDataId=").append(table.getId()).append(">").append(table.getName()).append("</option>").toString());
                }
            }
        }
        sb.append("</select>");
        sb.append("<font size=3><b>,</b></font>");
        sb.append("<select id=field_2 onclick=stopBubble(this,event) ><option value=fieldname>fieldname</option></select>");
        sb.append("<font size=3><b>,</b></font><select id=subFormPosition onclick=stopBubble(this,event)><option value=position>position</option><option value=first>first</option><option value=last>last</option></select>");
        sb.append(')');
        return sb.toString();
    }

    /**
     * Same layout, with ids table_3 and field_3, plus a format select whose values are format, 1
     * and 2.
     */
    private String getTableAndFieldForSum(String syntax) {
        String pre = syntax.substring(0, syntax.indexOf("(") + 1);
        StringBuilder sb = new StringBuilder();
        sb.append(pre);
        Map<String, Map<String, BOModel>> tables = BOCache.getInstance().getList();
        sb.append("<select id=table_3 onclick=stopBubble(this,event) onchange=setFields(this) onmouseover=stopEdit(this) onkeydown=selectKeyDown(this) onkeypress=selectKeyPress(this) onmouseout=outFocus(this) class=atSelect><option value=tablename>tablename</option>");
        if (tables != null) {
            for (Map<String, BOModel> boMap : tables.values()) {
                for (BOModel table : boMap.values()) {
                    sb.append(new StringBuilder("<option value=").append(table.getName()).append(" metaDataId=").append(table.getId()).append(">").append(table.getName()).append("</option>").toString());
                }
            }
        }
        sb.append("</select>");
        sb.append("<font size=3><b>,</b></font>");
        sb.append("<select id=field_3 onclick=stopBubble(this,event) ><option value=fieldname>fieldname</option></select>");
        sb.append("<font size=3><b>,</b></font><select id=sumPosition onclick=stopBubble(this,event)><option value=format>format</option><option value=1>大写数字</option><option value=2>普通数字</option></select>");
        sb.append(')');
        return sb.toString();
    }
    /**
     * Returns a comma-joined list of single-quoted names for the BO with this metaDataId, always
     * led by 'fieldname'; e.g. fields A and B give 'fieldname','A','B'. Since 'fieldname', always
     * adds a comma, the final trim always runs and removes the trailing one.
     */
    public String getFieldsOfTable(String metaDataId) {
        BOModel boModel = BOCache.getInstance().getModel(metaDataId);
        StringBuilder fields = new StringBuilder();
        java.util.List<BOItemModel> fd = BOCache.getInstance().getEntityBOItemList(boModel);
        fields.append("'fieldname',");
        if (!fd.isEmpty()) {
            for (BOItemModel model : fd) {
                fields.append(new StringBuilder("'").append(model.getName()).append("',").toString());
            }
        }
        if (fields.lastIndexOf(",") > -1) {
            fields.setLength(fields.length() - 1);
        }
        return fields.toString();
    }
}
