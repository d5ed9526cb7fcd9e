/*
 * Static helpers for the file store: resolving a context to its real on-disk path, mapping paths
 * under the hot document root onto the cold-storage root, and opening files with a cold-storage
 * fallback.
 */
package com.evvalio.bpms.server.fs.file;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.dc.impl.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class FileStoreUtil {
	public static void copyToFile(InputStream in, File to) throws IOException {
		FileUtils.copyToFile(in, to);
	}

	public static boolean remove(File f) {
		if (f != null) return FileUtils.deleteQuietly(f);
		return false;
	}

	public static String getRealPath(DCContext context) {
		String realPath = FileStore.getFilePath(context);
		// 判断是否使用安全存储方式存放
		boolean isHighSecurityStorage = context.isEncrypt();
		// 若使用安全存储方式存放，修改realPath
		if (isHighSecurityStorage) {
			// For encrypted contexts, the stored name is the encrypted form of the file name,
			// recorded on the context as a side effect and placed in the context's directory.
			String newFileName = DCUtil.encryptFileName(context.getFileName());
			context.setSecurityFileName(newFileName);
			realPath = context.getPath() + newFileName;
		}
		return realPath;
	}

	public static boolean useColdPath(String s) {
		return DCUtil.existColdPath() && Paths.get(s).startsWith(Paths.get(DCUtil.getPath()));
	}

	private static Path[] pt = null;

	public static String toColdPath(String s) {
		if (pt == null) {
			// Both roots are read on first use and reused for every later call.
			synchronized (FileStoreUtil.class) {
				if (pt == null) {
					pt = new Path[] { Paths.get(DCUtil.getPath()), Paths.get(DCUtil.getColdPath()) };
				}
			}
		}
		// Rebases the path onto the cold root: with root /data/dc and cold root /cold/dc,
		// /data/dc/A/R/g/f becomes /cold/dc/A/R/g/f.
		return pt[1].resolve(pt[0].relativize(Paths.get(s))).toString();
	}

	public static InputStream readFile(String file) throws FileNotFoundException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// Only paths under the hot root get a cold retry; any other missing file rethrows the
			// original exception.
			if (useColdPath(file)) {
				String x = toColdPath(file);
				return new FileInputStream(x);
			}
			throw e;
		}
	}

	public static InputStream readFile(File file) throws FileNotFoundException {
		return readFile(file.getPath());
	}
}
