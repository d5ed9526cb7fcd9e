/*
 * Polls, every five seconds, the i18n folder of each installed app that is ACTIVE and reloadable,
 * and keeps I18nRes's file cache in step with disk. XML files that are new or whose modification
 * time changed are reloaded, and cached paths of the app whose files are no longer found are
 * evicted.
 */
package com.evvalio.i18n;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.scanner.AbstScanner;
import com.evvalio.apps.resource.scanner.IScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class I18nResScanner extends AbstScanner implements IScanner {

	public I18nResScanner() {
		super();
		this.setName("AWS i18n Scanner");
		this.setInterval(1000L * 5);
	}

	public void scan() {
		for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
			if (app.getRuntimeState().equals("ACTIVE") && app.isReloadable()) {
				String scanPath = app.getPath() + "i18n";
				Map<String, Long> fileInfo = I18nRes.getFileInfo();
				File dir = new File(scanPath);
				File[] files = dir.listFiles();
				// listFiles gives null when the folder is missing or is not a directory, so the
				// app is skipped and its cached entries are kept.
				if (files == null) {
					continue;
				}
				// App中当前已经加载的文件
				List<String> deletedFiles = new ArrayList<String>();
				for (String filePath : fileInfo.keySet()) {
					// Cached paths holding the app id between two separators start as deletion
					// candidates, and each one matched by a file on disk is struck off below.
					if (filePath.indexOf("/" + app.getId() + "/") <= 0 && filePath.indexOf("\\" + app.getId() + "\\") <= 0) {
						continue;
					} else {
						deletedFiles.add(filePath);
					}
				}				
				
				for (File file : files) {
					if (file.isDirectory()) {
						continue;
					}
					String fileName = file.getName();
					if (!fileName.toLowerCase().endsWith(".xml")) {
						continue;
					}
					if (fileInfo.containsKey(file.getPath())) {
						Long lastModify = fileInfo.get(file.getPath());
						if (lastModify != file.lastModified()) {//文件更新时间不一致，更新文件
							I18nRes.updateFileCache(app, file);
						}
					} else {//新增的文件
						I18nRes.updateFileCache(app, file);
					}
					deletedFiles.remove(file.getPath());
				}
							
				//剩下的删除
				for (String filePath : deletedFiles) {
					I18nRes.removeFileCache(app, new File(filePath));
				}
			}
		}

	}
}
