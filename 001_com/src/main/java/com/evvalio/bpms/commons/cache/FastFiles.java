/*
 * Serves small files from an access-ordered in-memory map. A file is reread whenever its size or
 * modification time on disk no longer matches the cached entry. getFile checks, reads and stores
 * entries, and removeFile drops them. Both keep totalSize, the sum of cached byte lengths, in step
 * while holding the FILES monitor.
 */
package com.evvalio.bpms.commons.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 常用小文件(如头像、图标)的内存缓存，按路径缓存文件内容。
 * <p>
 * 文件在磁盘上被修改(最后修改时间或大小变化)后自动重新读取；写文件的代码也应调用removeFile使缓存失效。
 * 超过MAX_FILE_SIZE的文件不缓存，缓存总量超过MAX_TOTAL_SIZE时淘汰最久未用的文件
 */
public final class FastFiles {

	public static final int MAX_FILE_SIZE = 1024 * 1024;

	public static final long MAX_TOTAL_SIZE = 64L * 1024 * 1024;

	private static final class Entry {
		private final byte[] bytes;
		private final long lastModified;
		private final long length;

		private Entry(byte[] bytes, long lastModified, long length) {
			this.bytes = bytes;
			this.lastModified = lastModified;
			this.length = length;
		}
	}

	/**
	 * Access-ordered, so the first entry is the least recently used.
	 */
	private static final LinkedHashMap<String, Entry> FILES = new LinkedHashMap<String, Entry>(64, 0.75f, true);

	/**
	 * Sum of bytes.length over all entries, changed only while holding the FILES monitor.
	 */
	private static long totalSize = 0;

	private FastFiles() {
	}

	private static String normalize(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * 读取文件内容
	 *
	 * @param path 文件路径
	 * @return 文件内容
	 * @throws FileNotFoundException 文件不存在
	 */
	public static byte[] getFile(String path) throws IOException {
		String key = normalize(path);
		// The File is built from the path as given; only the cache key is normalized.
		File f = new File(path);
		// A missing path or a directory drops any stale entry before FileNotFoundException is
		// thrown.
		if (!f.isFile()) {
			removeFile(key);
			throw new FileNotFoundException(path);
		}
		long lastModified = f.lastModified();
		long length = f.length();
		synchronized (FILES) {
			Entry e = FILES.get(key);
			// get also marks the entry most recently used, moving it to the end of the access
			// order.
			if (e != null && e.lastModified == lastModified && e.length == length) {
				return e.bytes;
			}
		}
		// The read happens outside the lock, so two threads that miss at once both read the file.
		// The later put replaces the earlier entry and subtracts its size, so totalSize stays
		// right.
		byte[] bytes = Files.readAllBytes(f.toPath());
		if (bytes.length <= MAX_FILE_SIZE) {
			synchronized (FILES) {
				Entry old = FILES.put(key, new Entry(bytes, lastModified, length));
				if (old != null) {
					totalSize -= old.bytes.length;
				}
				totalSize += bytes.length;
				Iterator<Map.Entry<String, Entry>> it = FILES.entrySet().iterator();
				// Evicts from the least recently used end until the total is within 64 MiB,
				// skipping the key just added. For example, at 63.5 MiB, adding a 1 MiB file makes
				// 64.5 MiB, and the oldest entries are dropped until the total fits.
				while (totalSize > MAX_TOTAL_SIZE && it.hasNext()) {
					Map.Entry<String, Entry> eldest = it.next();
					if (eldest.getKey().equals(key)) {
						continue;
					}
					totalSize -= eldest.getValue().bytes.length;
					it.remove();
				}
			}
		}
		return bytes;
	}

	/**
	 * 使一个文件的缓存失效，文件被修改或删除后调用
	 *
	 * @param path 文件路径，\与/视为相同
	 */
	public static void removeFile(String path) {
		if (path == null) {
			return;
		}
		synchronized (FILES) {
			Entry old = FILES.remove(normalize(path));
			if (old != null) {
				totalSize -= old.bytes.length;
			}
		}
	}
}
