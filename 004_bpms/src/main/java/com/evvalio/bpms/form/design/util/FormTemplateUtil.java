/*
 * Reads and writes HTML form template files kept under each app's "template/form" resource
 * directory. The two path helpers resolve that directory through XDaoObject, and getHtmlFile reads
 * through HtmlFormTemplate. saveHtmlFile trims the text, writes it as UTF-8 and then refreshes
 * HtmlFormTemplate's file cache for that file.
 */
package com.evvalio.bpms.form.design.util;

import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FormTemplateUtil {
    /**
     * HTML表单模板存放的目录
     */
    private final static String FORM_TEMPLATE_PATH = "template/form";

    public static String getHtmlFileName(String appId, String fileName) {
        return XDaoObject.getResourceRealPath(appId, FORM_TEMPLATE_PATH) + "/" + fileName;
    }

    public static String getHtmlFilePath(String appId) {
        return XDaoObject.getResourceRealPath(appId, FORM_TEMPLATE_PATH) + "/";
    }

    /**
     * A null file name returns a fixed welcome heading instead of reading anything.
     */
    public static String getHtmlFile(String appId, String fileName) {
        if (fileName == null)
            return "<h3>Welcome to Form Builder!</h3>";
        return HtmlFormTemplate.getTemplateContent(appId, fileName);
    }

    /**
     * Returns 0 on success, and -1 when the content is null or an IOException occurs.
     */
    public static int saveHtmlFile(String appId, String fileContext, String fileName) {
        if (fileContext == null) {
            System.err.println("不存在表单文件[" + fileName + "]");
            return -1;
        }
        try {
            // Keeps the text up to and including the closing body tag (7 characters), then appends
            // a closing html tag; the match must be past index 1.
            if (fileContext.toLowerCase().indexOf("</body>") > 1) {
                fileContext = fileContext.substring(0, fileContext.toLowerCase().indexOf("</body>") + 7);
                fileContext += "\n</html>";
            }

            // Turns every "<!!--" sequence back into "<!--" before writing.
            fileContext = new UtilString(fileContext).replace("<!!--", "<!--");

            BufferedWriter bf = null;
            try {
                File file = new File(getHtmlFilePath(appId));
                if (!file.exists())
                    file.mkdirs();
                bf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getHtmlFileName(appId, fileName)),
                        "UTF-8"));
                // Each "__eol__" marker becomes a platform line break through newLine, with none
                // added after the last segment.
                String[] ss = fileContext.split("__eol__");
                for (int i = 0; i < ss.length; i++) {
                    bf.write(ss[i]);
                    if (i != ss.length - 1)
                        bf.newLine();
                }
                bf.flush();
            } finally {
                if (bf != null)
                    bf.close();
                // Because this sits in the finally block, the cache refresh runs even when writing
                // failed.
                HtmlFormTemplate.updateFileCache(SDK.getAppAPI().getAppContext(appId), new File(getHtmlFileName(appId,
                        fileName)));
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
            return -1;
        }

        return 0;
    }
}
