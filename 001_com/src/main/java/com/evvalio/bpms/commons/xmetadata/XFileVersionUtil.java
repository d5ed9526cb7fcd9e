/*
 * Reads the highest version number among versioned metadata files and takes time-stamped backups
 * of a process's files before a save. A backup copies whichever of the four process files exist
 * under one shared 17-digit stamp. The optional pruning groups the backups by that stamp and keeps
 * the newest MAX_BACKUPS sets.
 */
package com.evvalio.bpms.commons.xmetadata;

import com.evvalio.bpms.util.UtilFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 元数据文件的版本：历史版本文件以"名称_版本号.扩展名"存放在模型文件旁；
 * 流程文件每次保存前的备份存放在模型文件夹的backup子文件夹中
 */
public final class XFileVersionUtil {

	/**
	 * 备份子文件夹名
	 */
	public static final String BACKUP_FOLDER = "backup";

	/**
	 * 限制备份数量时，每个流程保留的最近备份份数
	 */
	public static final int MAX_BACKUPS = 20;

	/**
	 * 流程的文件：定义、图片、缩略图、绘图数据
	 */
	private static final String[] PROCESS_FILE_SUFFIXES = { ".bpmn", ".png", "_small.png", ".draw" };

	/**
	 * A name ending in "_", digits and one extension: "order_3.xml" yields 3, while "order.xml"
	 * and "order_v3.xml" do not match.
	 */
	private static final Pattern VERSION_FILE = Pattern.compile("^.+_(\\d+)\\.[^.]+$");

	private XFileVersionUtil() {
	}

	/**
	 * 文件夹中历史版本文件的最大版本号，没有历史版本时返回0
	 *
	 * @param folder 模型文件夹
	 */
	public static int getNowVesion(File folder) {
		int max = 0;
		// A null folder, or one that cannot be listed, yields 0.
		String[] names = folder == null ? null : folder.list();
		if (names == null) {
			return max;
		}
		for (String name : names) {
			Matcher m = VERSION_FILE.matcher(name);
			if (m.matches()) {
				try {
					max = Math.max(max, Integer.parseInt(m.group(1)));
				} catch (NumberFormatException e) {
					// too long to be a version number
				}
			}
		}
		return max;
	}

	/**
	 * 保存流程前备份流程的当前文件(.bpmn、.png、_small.png、.draw中存在的)，
	 * 备份到backup子文件夹，文件名加保存时间，例如backup/id_20240101120000000.bpmn
	 *
	 * @param processDefId 流程定义ID，即文件的基本名
	 * @param folder 流程文件所在的文件夹
	 * @param limit 是否只保留最近MAX_BACKUPS份备份
	 */
	public static void backupProcess(String processDefId, File folder, boolean limit) {
		// Nothing is backed up unless the .bpmn file exists.
		if (folder == null || !new File(folder, processDefId + ".bpmn").isFile()) {
			return;
		}
		File backupFolder = new File(folder, BACKUP_FOLDER);
		if (!backupFolder.exists() && !backupFolder.mkdirs()) {
			throw new IllegalStateException("无法创建备份文件夹：" + backupFolder.getPath());
		}
		// One stamp for all files of this backup, so pruning can find them together.
		String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		for (String suffix : PROCESS_FILE_SUFFIXES) {
			File f = new File(folder, processDefId + suffix);
			if (f.isFile()) {
				File target = new File(backupFolder, processDefId + "_" + stamp + suffix);
				try {
					UtilFile.copyFile(f, target);
				} catch (Exception e) {
					// A failed copy stops the loop, and files already copied stay in place.
					throw new IllegalStateException("备份流程文件失败：" + f.getPath(), e);
				}
			}
		}
		if (limit) {
			removeOldBackups(processDefId, backupFolder);
		}
	}

	/**
	 * Keeps the newest MAX_BACKUPS backups of the process; the time stamp in the name sorts them.
	 */
	private static void removeOldBackups(final String processDefId, File backupFolder) {
		// Only .bpmn backups with a 17-digit stamp are counted; Pattern.quote keeps regex
		// characters in the id literal.
		final Pattern p = Pattern.compile("^" + Pattern.quote(processDefId) + "_(\\d{17})\\.bpmn$");
		String[] names = backupFolder.list((dir, name) -> p.matcher(name).matches());
		if (names == null || names.length <= MAX_BACKUPS) {
			return;
		}
		// Fixed-width stamps sort by time as strings, so descending order puts the newest first;
		// with 23 backups, indexes 20 to 22 are removed.
		Arrays.sort(names, Comparator.reverseOrder());
		for (int i = MAX_BACKUPS; i < names.length; i++) {
			Matcher m = p.matcher(names[i]);
			if (!m.matches()) {
				continue;
			}
			String stamp = m.group(1);
			for (String suffix : PROCESS_FILE_SUFFIXES) {
				File old = new File(backupFolder, processDefId + "_" + stamp + suffix);
				// A file that cannot be deleted now is scheduled for deletion when the JVM exits.
				if (old.isFile() && !old.delete()) {
					old.deleteOnExit();
				}
			}
		}
	}
}
