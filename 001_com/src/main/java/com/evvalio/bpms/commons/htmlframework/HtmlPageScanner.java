/*
 * Polls each active, reloadable app's template/page folder and brings HtmlPageTemplate's cache in
 * line with the disk. Files that are new or have a different timestamp are reloaded through
 * updateFileCache, and tracked paths no longer found are passed to removeFileCache.
 */
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.scanner.AbstScanner;
import com.evvalio.apps.resource.scanner.IScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 扫描应用template/page目录下的Html页面模板，同步新增、修改与删除
 */

public class HtmlPageScanner extends AbstScanner implements IScanner {

    public HtmlPageScanner() {
        setName("AWS HtmlPage Template Scanner");
        // Each scan pass runs at an interval of 5000.
        setInterval(5000L);
    }

    @Override
    public void scan() {
        for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
            if (app.getRuntimeState().equals("ACTIVE")) {
                if (app.isReloadable()) {
                    // The app path is joined directly to "template/page", so it must already end
                    // with a separator.
                    String scanPath = app.getPath() + "template/page";
                    Map<String, Long> fileInfo = HtmlPageTemplate.getFileInfo();
                    File dir = new File(scanPath);
                    File[] files = dir.listFiles();
                    if (files == null) {
                        continue;
                    }
                    List<String> deletedFiles = new ArrayList<>();
                    // 当前应用所涉及到的文件
                    for (String filePath : fileInfo.keySet()) {
                        // A tracked path counts as this app's when the app id appears as a whole
                        // folder name after the start, with either separator; each such path is a
                        // deletion candidate until a matching file is seen.
                        if (filePath.indexOf("/" + app.getId() + "/") > 0
                                || filePath.indexOf("\\" + app.getId() + "\\") > 0) {
                            deletedFiles.add(filePath);
                        }
                    }
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            String fileName = file.getName();
                            if (fileName.toLowerCase().endsWith(".htm") || fileName.toLowerCase().endsWith(".html")) {
                                // 更新
                                if (!fileInfo.containsKey(file.getPath())) {
                                    HtmlPageTemplate.updateFileCache(app, file);
                                } else {
                                    Long lastModify = fileInfo.get(file.getPath());
                                    // Reloads on any timestamp change, so a file restored with an
                                    // older time still reloads.
                                    if (lastModify.longValue() != file.lastModified()) {
                                        HtmlPageTemplate.updateFileCache(app, file);
                                    }
                                }
                                // Removing the path by exact string relies on the tracked keys
                                // using the same form as File.getPath here.
                                deletedFiles.remove(file.getPath());
                            }
                        }
                    }
                    // 处理下已经被删除的文件
                    for (String filePath : deletedFiles) {
                        HtmlPageTemplate.removeFileCache(app, filePath);
                    }
                }
            }
        }

    }
}
