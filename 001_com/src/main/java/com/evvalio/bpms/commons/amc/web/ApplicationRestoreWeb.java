/*
 * Lists an app's backup packages under ../apps/history, restores one of them, and reports restore
 * progress. getRestoreList walks the install, uninstall, upgrade and restore subfolders and keeps
 * the zip files whose names match the app id. It wraps each file in FileExt, sorts them by
 * modification time and returns a newest-first JSON array with Base64-encoded file names.
 * restoreApp takes one of those names back with its folder, checks that the resolved path stays
 * inside that folder, clears the app's log and passes the relative path to AppRestorer.
 * restoreProcessInfo is then polled for the AppsLogger messages and the percentage held in
 * AppRestorer.percentMap.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.AppRestorer;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Base64;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * App还原数据Web类
 *
 *
 */
public class ApplicationRestoreWeb extends AMCWeb {
	public ApplicationRestoreWeb(UserContext me) {
		super(me);
	}

	/**
	 * 获取可还原的文件名，以及文件读写时间信息
	 * 
	 * @param appId
	 * @return
	 */
	public String getRestoreList(String appId) {
		// getParent returns a path built with the platform separator, so every folder test below
		// compares against "history" + separator + folder name.
		final String dictSeparator = File.separator;
		Stream<File> fileStream = null;
		// A depth of 2 reaches the files directly inside each history subfolder. The walk also
		// yields the history folder itself and the subfolders, and the filter below drops them.
		try {
			/* 获取apps/history目录下2级深度内的所有文件 */
			fileStream = Files.walk(Paths.get("../apps//history"), 2)//
					.map(Path::toFile);
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable history directory fails the whole listing with an unchecked
			// exception instead of returning an empty array.
			throw new RuntimeException("历史目录路径错误", e);
		}
		/* apps/history目录下的相关还原文件名的正则表达式 */
		Pattern filenameRegex = Pattern.compile(
				"^(" + appId.replace(".", "\\.") + "\\.v)\\d+\\.\\d+_\\d+(\\$\\d+)?(_bak)?(\\.zip)$");
		/* 过滤apps/history/目录下 install, uninstall, upgrade, restore 目录下的文件 */
		fileStream = fileStream.filter(f -> {
			String filename = f.getName();
			String parentPath = f.getParent();
			// Only files whose parent is one of the four subfolders pass.
			if (!parentPath.endsWith("history" + dictSeparator + "install")//
					&& !parentPath.endsWith("history" + dictSeparator + "uninstall")//
					&& !parentPath.endsWith("history" + dictSeparator + "upgrade")//
					&& !parentPath.endsWith("history" + dictSeparator + "restore")) {
				return false;
			}
			// Dots in appId are escaped. For appId a.b, the names a.b.v1.2_3.zip and
			// a.b.v1.2_3$4_bak.zip both match.
			return filenameRegex.matcher(filename).find();
		});
		final String install = "install";// install 目录名
		final String uninstall = "uninstall";// uninstall 目录名
		final String upgrade = "upgrade";// upgrade 目录名
		final String restore = "restore";// restore 目录名
		/* 为方便排序，创建FileExt实例，包装File标识文件信息 */
		Stream<FileExt> fileExtStream = fileStream.map(f -> {
			String parentPath = f.getParent();
			String filename = f.getName();
			// Install and uninstall packages are always valid. In upgrade and restore, only names
			// ending in _bak.zip are valid; the others stay in the list as invalid so that the
			// lookup below can pair them.
			if (parentPath.endsWith("history" + dictSeparator + install)) {
				return new FileExt(this, f, true, install);
			} else if (parentPath.endsWith("history" + dictSeparator + uninstall)) {
				return new FileExt(this, f, true, uninstall);
			} else if (parentPath.endsWith("history" + dictSeparator + upgrade)) {
				if (filename.endsWith("_bak.zip")) {
					return new FileExt(this, f, true, upgrade);
				} else {
					return new FileExt(this, f, false, upgrade);// 升级过程中失败包，不做还原处理
				}
			} else if (parentPath.endsWith("history" + dictSeparator + restore)) {
				if (filename.endsWith("_bak.zip")) {
					return new FileExt(this, f, true, restore);
				} else {
					return new FileExt(this, f, false, restore);// 执行还原过程中的失败包，不做还原处理
				}
			}
			// This line is never reached, because the filter above only passes files from the four
			// folders.
			throw new RuntimeException("不符合标准的仓库");
		});
		fileExtStream = fileExtStream.sorted((f1, f2) -> {
			// The sort is ascending by lastModified. On a tie inside upgrade or inside restore,
			// the invalid package sorts before the valid one, which puts it where the backward
			// search below finds it first.
			int c = Long.compare(f1.file.lastModified(), f2.file.lastModified());
			if (c == 0 && ((upgrade.equals(f1.warehouse) && upgrade.equals(f2.warehouse))
					|| (restore.equals(f1.warehouse) && restore.equals(f2.warehouse)))) {
				if (f1.isValid && !f2.isValid) {
					return 1;
				} else if (!f1.isValid && f2.isValid) {
					return -1;
				}
			}
			return c;
		});
		JSONArray ja = new JSONArray();
		SimpleDateFormat ymdSDF = new SimpleDateFormat("yyyy.MM.dd");
		SimpleDateFormat ymdHmSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<FileExt> fileExtList = fileExtStream.collect(Collectors.toList());
		// Guava's reversed view lets the loop scan the entries that precede index i, starting from
		// the nearest one.
		List<FileExt> reversedFileExtList = Lists.reverse(fileExtList);
		for (int i = 0; i < fileExtList.size(); i++) {
			FileExt fileExt = fileExtList.get(i);
			// Invalid packages never produce an entry of their own; they only supply the to*
			// fields of a valid entry.
			if (!fileExt.isValid) {// 过滤失败的文件
				continue;
			}
			JSONObject jo = new JSONObject();
			String warehouse = fileExt.warehouse;
			jo.put("warehouse", warehouse);
			Date date = new Date(fileExt.file.lastModified());
			jo.put("yMd", ymdSDF.format(date));
			jo.put("yMdHm", ymdHmSDF.format(date));
			String filename = fileExt.file.getName();
			// The name is Base64 encoded from UTF-8 bytes, and restoreApp decodes it the same way.
			jo.put("filename", com.evvalio.bpms.util.Base64.encodeBase64String(filename.getBytes(StandardCharsets.UTF_8)));
			if (install.equals(warehouse)) {
				// The version is the text after "<appId>.v", cut at "$" if there is one and
				// otherwise before ".zip". For example, a.b.v1.2_3.zip gives srcVersion 1.2_3 and
				// version 1.2.3.
				String substring = filename.substring(
						filename.indexOf(appId + ".v") + (appId + ".v").length());
				if (substring.contains("$")) {
					substring = substring.substring(0, substring.indexOf("$"));
				} else {
					substring = substring.substring(0, substring.indexOf(".zip"));
				}
				jo.put("srcVersion", substring);
				jo.put("version", substring.replace("_", "."));
			} else if (uninstall.equals(warehouse)) {
				String substring = filename.substring(
						filename.indexOf(appId + ".v") + (appId + ".v").length());
				if (substring.contains("$")) {
					substring = substring.substring(0, substring.indexOf("$"));
				} else {
					// Uninstall names without "$" are cut before "_bak.zip" instead of ".zip".
					substring = substring.substring(0, substring.indexOf("_bak.zip"));
				}
				jo.put("srcVersion", substring);
				jo.put("version", substring.replace("_", "."));
			} else if (upgrade.equals(warehouse) || restore.equals(warehouse)) {
				String substring = filename.substring(
						filename.indexOf(appId + ".v") + (appId + ".v").length());
				if (substring.contains("$")) {
					substring = substring.substring(0, substring.indexOf("$"));
				} else {
					// Valid upgrade and restore packages always end in _bak.zip, so this cut finds
					// its marker.
					substring = substring.substring(0, substring.indexOf("_bak.zip"));
				}
				jo.put("versionFile", substring);
				jo.put("version", substring.replace("_", "."));
				// Skipping size - i entries of the reversed list leaves the original indices i-1
				// down to 0. For [A invalid upgrade t=5, B valid upgrade t=5, C install t=9] and
				// i=1, skip(2) leaves [A], so A is chosen.
				Optional<FileExt> first = reversedFileExtList.stream()//
						.skip(fileExtList.size() - i - 1 + 1)//
						.filter(f -> warehouse.equals(f.warehouse))//
						.filter(f -> !f.isValid)//
						.findFirst();
				/* 只有存在错误的备份数据包，前一个备份包(以有效的备份包方式存在)版本即为错误包应还原到的版本号 */
				/*
				 * 备份过程中，数据包一般为版本1(可还原)-版本1(错误备份包)，现支持版本n(可还原)-版本n(错误备份包)的情况
				 */
				first.map(f -> {
					// The matched invalid package supplies the *-newerVersion times, toVersion,
					// toVersionFile and its Base64 name.
					File file1 = f.file;
					Date date1 = new Date(file1.lastModified());
					jo.put("yMd-newerVersion", ymdSDF.format(date1));
					jo.put("yMdHm-newerVersion", ymdHmSDF.format(date1));
					String path = file1.getName();
					String newVersionFile = path.substring(path.indexOf(appId + ".v")
							+ (appId + ".v").length());
					if (newVersionFile.contains("$")) {
						newVersionFile = newVersionFile.substring(0, newVersionFile.indexOf("$"));
					} else {
						newVersionFile = newVersionFile.substring(0, newVersionFile.indexOf(".zip"));
					}
					jo.put("toVersion", newVersionFile.replace("_", "."));
					jo.put("toVersionFile", newVersionFile);
					jo.put("toFilename",
							com.evvalio.bpms.util.Base64.encodeBase64String(path.getBytes(StandardCharsets.UTF_8)));
					// map is used only for its side effects on jo, and the returned empty string
					// is discarded.
					return "";
				}).orElseGet(() -> {
					// When no earlier invalid package exists in the same folder, both to* fields
					// get a fixed placeholder text.
					jo.put("toVersion", "未知版本");
					jo.put("toVersionFile", "未知版本");
					return "";
				});
			}
			ja.add(jo);
		}
		// JSONArray is a List, so reversing it in place gives the newest-first order.
		Collections.reverse(ja);
		return ja.toString();
	}

	/**
	 * 还原选中的文件至App资源目录
	 * 
	 * @param appId
	 * @param version
	 * @param filename 被选中的文件名(Base64编码)
	 * @return
	 */
	public String restoreApp(String appId, String version, String warehouse, boolean isNewerVersion,
			String filename) {
		// The file name arrives Base64 encoded, exactly as getRestoreList produced it.
		filename = new String(com.evvalio.bpms.util.Base64.decodeBase64(filename), StandardCharsets.UTF_8);
		List<String> restoreApps = new ArrayList<String>();
		final File srcFile;
		if ("install".equals(warehouse)//
				|| "uninstall".equals(warehouse)) {
			// AppRestorer receives the path relative to the history folder, and srcFile is the
			// same path resolved for the checks below.
			String appFilePath = warehouse + "/" + filename;
			srcFile = new File("../apps/history/" + appFilePath);
			restoreApps.add(appFilePath);
		} else if ("upgrade".equals(warehouse)//
				|| "restore".equals(warehouse)) {
			String appFilePath = warehouse + "/" + filename;
			srcFile = new File("../apps/history/" + appFilePath);
			restoreApps.add(appFilePath);
		} else {
			// Any other folder name is rejected before the file system is touched.
			return ResponseObject.newErrResponse("仓库名称错误").toString();
		}
		// Names that resolve outside the chosen folder, for example through "../", get the same
		// reply as a missing file.
		if (!isInsideDir(new File("../apps/history/" + warehouse), srcFile)) {
			return ResponseObject.newErrResponse("还原的备份文件不存在").toString();
		}
		if (!srcFile.exists()) {
			return ResponseObject.newErrResponse("还原的备份文件不存在").toString();
		}
		try {
			// Old messages are cleared first, so restoreProcessInfo shows only this run.
			AppsLogger.clearLogs(appId);
			// When isRestore is false nothing is restored, yet the ok reply below is still
			// returned.
			if (AppRestorer.isRestore(appId)) {
				AppRestorer.restore(restoreApps);
			}
		} catch (Exception e) {
			// Any exception from logging or restoring becomes an error reply that carries its
			// message.
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		return ResponseObject.newOkResponse("还原完毕").toString();
	}

	/**
	 * 获取日志
	 * 
	 * @param appId
	 * @return
	 */
	public String restoreProcessInfo(String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		StringBuilder log = new StringBuilder();
		JSONObject info = new JSONObject();

		// 获取进度日志
		List<AppLogMsg> logs = AppsLogger.getLogs(appId);
		try {
			for (AppLogMsg appLogBean : logs) {
				String msg = appLogBean.getMsg();
				if (msg != null) {
					log.append(getLogInfo(appLogBean));
					if (msg.equals("完成还原")) {
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		String newLog = log.toString();
		// An empty log is replaced by a loading text so that the page always has something to
		// show.
		if (newLog.equals("")) {
			newLog = "数据加载中...";
		}
		info.put("log", newLog);

		int percent = 0;
		// An app with no entry reports 0. Once 100 is read, the entry is reset to 0: this reply
		// still carries 100, and later polls get 0.
		if (AppRestorer.percentMap.get(appId) != null) {
			percent = AppRestorer.percentMap.get(appId);
			if (percent == 100) {
				AppRestorer.percentMap.put(appId, 0);
			}
		}
		info.put("percent", percent);

		ro.setData(info);
		return ro.toDataString();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. For example,
	 * install/../upgrade/x.zip checked against history/install becomes history/upgrade/x.zip and
	 * fails. The base folder itself and any IOException also give false.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			Path base = baseDir.getCanonicalFile().toPath();
			Path target = file.getCanonicalFile().toPath();
			return !target.equals(base) && target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Turns one log entry into an HTML line: the err level in red, warn in yellow, anything else
	 * as plain info, each with a second-precision timestamp and a trailing <br>.
	 */
	private String getLogInfo(AppLogMsg appLogBean) {
		SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder log = new StringBuilder();
		if (appLogBean.getLevel().equals("err")) {
			log.append("<font style='color:red'>错误:[" + smp.format(appLogBean.getTime()) //
					+ "]" + appLogBean.getMsg() + "</font><br>");
		} else if (appLogBean.getLevel().equals("warn")) {
			log.append("<font style='color:yellow'>警告:[" + smp.format(appLogBean.getTime()) //
					+ "]" + appLogBean.getMsg() + "</font><br>");
		} else {
			log.append("信息:[" + smp.format(appLogBean.getTime()) //
					+ "]" + appLogBean.getMsg() + "<br>");
		}

		return log.toString();
	}

}
