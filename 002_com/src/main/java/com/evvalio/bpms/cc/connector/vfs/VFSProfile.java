/*
 * Serves the console pages for VFS connectors: create and edit forms merged from one template,
 * plus a browser that lists a connector's folder. The forms offer the VFS URL either as a free
 * text box or as a select filled from a local list file, which is read again on every call.
 * Browsing binds a Connector.VFS by uuid and renders its children as list items. Folder entries
 * become links that carry a JSON command, and the binding is always closed in finally.
 */
package com.evvalio.bpms.cc.connector.vfs;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.Connector;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.NameScope;
import org.apache.commons.vfs.VFS;

public class VFSProfile extends CCPropertiesWeb {
    /****
     * 配置项
     */
    public static final String PROFILE_VFSURL = "vfsUrl";

    /*****
     * 获取本地资源
     */
    private Map getFileList() {
        // Each line of cc-resource-local.txt in the working directory becomes a key with an empty
        // value, so duplicate lines collapse and iteration order is unspecified. A missing file
        // gives an empty map, and a read error is printed while the lines already read are kept.
        Map map = new HashMap();
        File shells = new File("cc-resource-local.txt");
        if (shells.exists()) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(shells)));
                String shell = null;
                while ((shell = br.readLine()) != null) {
                    map.put(shell, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }
    /****
     * 获取文件列表
     */
    private String getUrl(String def) {
        StringBuffer sb = new StringBuffer();
        // The saved value leads the options so it shows first; when it is empty, a placeholder
        // option leads instead.
        sb.append("<select id='" + PROFILE_VFSURL + "' name = '" + PROFILE_VFSURL + "' class='awsui-select' value='" + (def == null ? "" : def) + "'>");
        if (def != null && !"".equals(def)) {
            sb.append("<option value = '" + def + "'>" + def + "</option>");
        } else {
            sb.append("<option value = ''>请选择...</option>");
        }
        Map map = getFileList();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Skips the entry equal to the saved value so it is not listed twice; with def "a" and
            // lines a and b, the options are a then b.
            if (def == null || "".equals(def) || !obj.equals(def)) {
                sb.append("<option value = '" + obj + "'>" + obj + "</option>");
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    /****
     * 获取VFS文件夹数据元素
     */
    public String getInit(String uuid) {
        Connector.VFS vfs = null;
        Map<String, Object> macroLibraries = new HashMap();
        try {
            vfs = Connector.VFS.binding(uuid);
            FileObject fo = vfs.getFileObject();
            // There are three outcomes: a missing target shows its URI, a plain file shows its
            // base name, and anything else is listed by its children.
            if (!fo.exists()) {
                macroLibraries.put("content", "<li style = \"margin-left:35px\">文件不存在：" + fo.getName().getURI() + "</li>");
            } else if (fo.getType() == FileType.FILE) {
                macroLibraries.put("content", "<li style = \"margin-left:35px\">" + fo.getName().getBaseName() + "</li>");
            } else {
                FileObject[] files = fo.getChildren();
                StringBuffer sb = new StringBuffer();
                JSONObject jo = new JSONObject();
                jo.put("cmd", "CONSOLE_I_CC_DESIGN_DETAIL_VFS");
                jo.put("uuid", uuid);
                sb.append("<h2>" + fo.getName().getPath() + "</h2>");
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String fn = files[i].getName().getBaseName();
                        if (files[i].getType() != FileType.FOLDER) {
                            sb.append("<li style = \"margin-left:35px\">" + fn + "</li>");
                        } else {
                            // The one JSON object is reused, but toString is taken inside the
                            // loop, so each link keeps its own folder name as path even though the
                            // next folder overwrites it.
                            jo.put("path", fn);
                            sb.append("<li style = \"margin-left:35px\"><a href='#' onclick = 'openDetail(" + jo.toString() + ");return false;'>" + fn + "</a></li>");
                        }
                    }
                }
                macroLibraries.put("content", sb.toString());
            }
        } catch (Exception e) {
            // Any failure, including in binding, shows the stack trace as page content instead of
            // raising it.
            macroLibraries.put("content", CCUtil.getStackTraceAsString(e));
        } finally {
            if (vfs != null) {
                // Runs on every path once binding has succeeded, so the connection is released
                // even after an error.
                vfs.close();
            }
        }
        return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.vfs.open.htm", macroLibraries);
    }

    /****
     * 获取指定路径的文件列表
     */
    public String getVFSFileList(UserContext me, String uuid, String path) {
        Connector.VFS vfs = null;
        try {
            vfs = Connector.VFS.binding(uuid);
            FileObject raw = vfs.getFileObject();
            // DESCENDENT_OR_SELF limits path to the bound root or below; a path outside it makes
            // resolveFile throw, and the catch then returns the trace text.
            FileObject fo = raw.resolveFile(path, NameScope.DESCENDENT_OR_SELF);
            FileObject[] files = fo.getChildren();
            StringBuffer sb = new StringBuffer();
            JSONObject jo = new JSONObject();
            jo.put("cmd", "CONSOLE_I_CC_DESIGN_DETAIL_VFS");
            jo.put("uuid", uuid);
            sb.append("<h2>" + getNavagitor(raw.getName().getPath(), path, jo) + "</h2>");
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String fn = files[i].getName().getBaseName();
                    if (files[i].getType() != FileType.FOLDER) {
                        sb.append("<li style = \"margin-left:35px\">" + fn + "</li>");
                    } else {
                        // Child links extend the current path, so from path docs a folder named
                        // sub links to docs/sub; here the JSON is HTML-attribute encoded, unlike
                        // in getInit.
                        jo.put("path", path + "/" + fn);
                        sb.append("<li style = \"margin-left:35px\"><a href='#' onclick = 'openDetail(" + Html.encodeForHTMLAttribute(jo.toString()) + ");return false;'>" + fn + "</a></li>");
                    }
                }
            }
            // Returns a bare HTML fragment rather than a merged template page.
            return sb.toString();
        } catch (Exception e) {
            return CCUtil.getStackTraceAsString(e);
        } finally {
            if (vfs != null) {
                vfs.close();
            }
        }
    }

    /****
     * 获取导航
     */
    private String getNavagitor(String root, String workdir, JSONObject jo) {
        StringBuffer sb = new StringBuffer();
        // Mutates the caller's JSON object; after return, its path holds the deepest prefix.
        jo.put("path", ".");
        sb.append("<a href='#' onclick = 'openDetail(" + jo.toString() + ");return false;'>" + root + "</a>");
        int start = -1;
        do {
            // Each pass moves to the next slash; the final pass, with start -1, takes the whole
            // workdir, so every prefix gets a link.
            start = workdir.indexOf('/', start + 1);
            String path = start == -1 ? workdir : workdir.substring(0, start);
            // The "." root marker already has the root link, so it is skipped.
            if (!path.equals(".")) {
                int index = path.lastIndexOf('/');
                // For docs/sub, the first prefix docs has no slash and shows /docs, then docs/sub
                // shows /sub from its last slash onward.
                String show = index != -1 ? path.substring(index) : ("/" + path);
                jo.put("path", path);
                sb.append("<a href='#' onclick = 'openDetail(" + Html.encodeForHTMLAttribute(jo.toString()) + ");return false;'>" + Html.escape(show) + "</a>");
            }
        } while (start != -1);

        return sb.toString();
    }

    public static void main(String[] args) throws FileSystemException {
        // Standalone probe that resolves a local folder, then a child path under it, and prints
        // whether the child exists and what its path is.
        FileObject fo = VFS.getManager().resolveFile("file:///H:\\技术文档");
        FileObject fx = fo.resolveFile("/ext-2.0");
        System.out.println(fx.exists());
        System.out.println(fx.getName().getPath());
    }

    @Override
    public String getCreateWeb(String appId) {
        Map<String, Object> macroLibraries = new HashMap();
        macroLibraries.put("name", "");
        macroLibraries.put("user", "");
        macroLibraries.put("password", "");
        // A new connector starts with the local file select and no entry chosen; localfile gets
        // the same select.
        macroLibraries.put(PROFILE_VFSURL, getUrl(""));
        macroLibraries.put("diyData", "[]");
        macroLibraries.put("id", "");
        macroLibraries.put("fType", "");
        macroLibraries.put("appId", appId);
        macroLibraries.put("group", "");
        macroLibraries.put("idcheck", getRadioGroup("idcheck", false));
        // Here debug is a plain true, while the edit form passes a radio group.
        macroLibraries.put("debug", true);

        macroLibraries.put("localfile", getUrl(""));
        macroLibraries.put("type", "vfs");
        return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.vfs.create.page.htm", macroLibraries);
    }

    @Override
    public String getEditWeb(String id, String appId) {
        Map<String, Object> macroLibraries = new HashMap();
        CCModel model = CCCache.getInstance().getModel(id);
        // fType is read from the raw properties JSON rather than through optString.
        JSONObject jo = JSONObject.parseObject(model.getProperties());
        macroLibraries.put("group", model.getGroup());
        // LocalFiles connectors get the select with the saved URL first; any other type gets a
        // text box holding the saved URL.
        if (jo.containsKey("fType") && "LocalFiles".equals(jo.getString("fType"))) {
            macroLibraries.put(PROFILE_VFSURL, getUrl(model.optString(PROFILE_VFSURL)));
        } else {
            macroLibraries.put(PROFILE_VFSURL, "<input type=\"text\" name=\"" + PROFILE_VFSURL + "\" id=\"" + PROFILE_VFSURL + "\" class=\"txt\"  value = \"" + model.optString(PROFILE_VFSURL) + "\"/>");
        }
        macroLibraries.put("name", model.getName());
        macroLibraries.put("user", model.optString("user"));
        macroLibraries.put("password", model.optString("password"));
        macroLibraries.put("fType", jo.containsKey("fType") ? jo.getString("fType") : "");
        String dd = model.optString("diyData");
        if (UtilString.isEmpty(dd)) {
            dd = "[]";
        }
        macroLibraries.put("diyData", dd);
        String s = model.optString("idcheck");
        // The inherited yes helper turns the stored idcheck text into the radio group's selection.
        macroLibraries.put("idcheck", getRadioGroup("idcheck", yes(s)));
        macroLibraries.put("debug", getRadioGroup("debug", model.isLog()));
        macroLibraries.put("localfile", getUrl(""));
        macroLibraries.put("id", id);
        macroLibraries.put("appId", appId);
        macroLibraries.put("type", "vfs");
        return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.vfs.create.page.htm", macroLibraries);
    }
}
