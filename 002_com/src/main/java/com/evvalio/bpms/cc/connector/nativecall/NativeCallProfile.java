/*
 * Renders the create and edit pages for a native-call connector by filling a macro map and merging
 * it into console.i.cc.nativecall.info.page.htm. Command choices come from cc-resource-shell.txt,
 * read relative to the process working directory, once as an HTML select with the stored command
 * first and once as a comma-joined list. Charset choices are fixed to UTF-8 and GBK and are
 * rendered through the overridden getSelect. The create page gets blank values, space as the
 * separator and logging on, while the edit page fills everything from the cached model for the id.
 */
package com.evvalio.bpms.cc.connector.nativecall;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NativeCallProfile extends CCPropertiesWeb {

    /**
     * Property keys under which the connector's command, working directory, arguments, separator
     * and charset are stored in the model.
     */
    public static final String PROFILE_COMMAND = "command";

    public static final String PROFILE_WORKING_DIRECTORY = "workingdDirectory";

    public static final String PROFILE_ARGS = "args";

    public static final String PROFILE_SEPARATOR = "separator";
    public static final String SEPARATOR_SPACE = "space";
    public static final String SEPARATOR_COMMA = "comma";

    /**
     * Also read by NativeCallHandler.simulateJson to decode a trial run's output.
     */
    public static final String KEY_CHARSET = "charset";

    /**
     * Builds the command select; a non-empty def becomes the first option, otherwise a blank
     * prompt option comes first, followed by one option per line of the shell list file.
     */
    private String getCommand(String def) {
        StringBuffer sb = new StringBuffer();
        sb.append("<select id='command' name = 'command' class='awsui-select' value='" + (def == null ? "" : Html.escape(def)) + "'>");
        if (def != null && !"".equals(def)) {
            sb.append("<option value = '" + Html.escape(def) + "'>" + Html.escape(def) + "</option>");
        } else {
            sb.append("<option value = ''>请选择...</option>");
        }

        // The path is relative, so the file is looked up in the process working directory; if it
        // is absent, only the first option is rendered.
        File shells = new File("cc-resource-shell.txt");
        if (shells.exists()) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(shells)));
                String shell = null;
                while ((shell = br.readLine()) != null) {
                    // A line equal to the stored command is skipped, because that command is
                    // already the first option.
                    if (def != null && !"".equals(def)) {
                        if (shell.equals(def)) {
                            continue;
                        }
                    }
                    sb.append("<option value = '" + shell + "'>" + shell + "</option>");
                }
                br.close();
            } catch (Exception e) {
                // On a read error the stack trace is printed and the select is still closed,
                // holding the options read so far.
                e.printStackTrace();
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Joins every line of the same file with a trailing comma, for example lines a and b give
     * "a,b,"; a missing file gives "".
     */
    private String getCommandStr() {
        StringBuffer sb = new StringBuffer();
        File shells = new File("cc-resource-shell.txt");
        if (shells.exists()) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(shells)));
                String shell = null;
                while ((shell = br.readLine()) != null) {
                    sb.append(shell).append(",");
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Marks an option as selected when both strings match; s must not be null.
     */
    private String getSelected(String s, String v) {
        return s.equals(v) ? "SELECTED" : "";
    }

    @Override
    public String getCreateWeb(String appId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("name", "");
        // The command select is built with an empty default, so it starts with the blank prompt
        // option.
        macroLibraries.put("command", getCommand(""));
        macroLibraries.put("commandArr", getCommandStr());
        macroLibraries.put("commandVal", "");
        macroLibraries.put("args", "");
        macroLibraries.put("group", "");
        macroLibraries.put("id", "");
        macroLibraries.put("appId", appId);
        macroLibraries.put("workingdDirectory", "");
        getCharset(macroLibraries, "");
        // New connectors default to the space separator.
        macroLibraries.put("separatorVal", SEPARATOR_SPACE);
        macroLibraries.put("diyData", "[]");
        macroLibraries.put("debug", true);
        macroLibraries.put("desc", "");
        macroLibraries.put("type", "nativecall");

        setManagedInfo(appId, null, macroLibraries);
        String ccPage = "console.i.cc.nativecall.info.page.htm";

        return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
    }

    /**
     * Puts three entries into the macro map: the charset select, the comma-joined list
     * "UTF-8,GBK," and the current value v.
     */
    private void getCharset(Map<String, Object> macroLibraries, String v) {
        String[] cs = new String[]{"UTF-8", "GBK"};
        String charsetStr = "";
        // A HashMap gives no fixed order, so the two options may render in either order.
        Map<String, String> zks = new HashMap<String, String>();
        for (String cc : cs) {
            zks.put(cc, cc);
            charsetStr += cc + ",";
        }
        macroLibraries.put("charset", getSelect(zks, v, "id=\"charset\" name='charset'", true));
        macroLibraries.put("charsetArr", charsetStr);
        macroLibraries.put("charsetVal", v);
    }

    @Override
    protected String getSelect(Map list, String v, String attr, boolean allowBlank) {
        StringBuilder sb = new StringBuilder();
        sb.append("<select " + attr + " class='awsui-select' >");
        if (null != list) {
            Iterator it = list.keySet().iterator();
            if (null != v && !"".equals(v)) {
                if (allowBlank) {
                    sb.append("<option value = ''>请选择</option>");
                }

                while (it.hasNext()) {
                    Object key = it.next();
                    // Keys are compared with equals, so a stored value only matches a key that has
                    // the exact same case.
                    sb.append("<option value = '" + key + "'" + (key.equals(v) ? " selected" : "") + ">" + list.get(key) + "</option>");
                }

            } else {
                if (allowBlank) {
                    sb.append("<option value = ''>请选择</option>");
                }
                while (it.hasNext()) {
                    Object key = it.next();

                        sb.append("<option value = '" + key + "'>" + list.get(key) + "</option>");

                }
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    @Override
    public String getEditWeb(String id, String appId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        // The id must exist in CCCache, because the model is used without a null check.
        CCModel model = CCCache.getInstance().getModel(id);
        macroLibraries.put("name", Html.escape(model.getName()));
        macroLibraries.put("command", getCommand(model.optString("command")));
        macroLibraries.put("commandArr", getCommandStr());
        macroLibraries.put("commandVal", model.optString("command"));
        // Free-text fields are escaped before they go into the page, and so is the name.
        macroLibraries.put("workingdDirectory", Html.escape(model.optString("workingdDirectory")));
        macroLibraries.put("args", Html.escape(model.optString("args")));
        macroLibraries.put("group", model.getGroup());
        String dd = model.optString("diyData");
        // An empty diyData falls back to "[]", so the template always receives a JSON array
        // literal.
        if (UtilString.isEmpty(dd)) {
            dd = "[]";
        }
        macroLibraries.put("diyData", dd);
        // The separator is passed as stored, and the template uses it to choose between space and
        // comma.
        String s = model.optString("separator");
        getCharset(macroLibraries, model.optString("charset"));
        macroLibraries.put("separatorVal", s);
        macroLibraries.put("appId", appId);
        macroLibraries.put("debug", model.isLog());
        macroLibraries.put("id", id);
        macroLibraries.put("desc", model.getDesc());
        macroLibraries.put("type", "nativecall");

        setManagedInfo(appId, model, macroLibraries);
        String ccPage = "console.i.cc.nativecall.info.page.htm";
        return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
    }
}
