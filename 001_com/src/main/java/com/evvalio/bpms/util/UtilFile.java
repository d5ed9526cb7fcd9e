/*
 * Reads and writes one file through a java.io.File subclass, and offers static helpers that copy,
 * move and delete directory trees, build and unpack zip archives with Ant tasks, map file names to
 * icon paths and test content for valid UTF-8. The string readers and isUTF8File all go through
 * readBytes, so a missing file gives null rather than an exception, while the write and writeUTF8
 * methods report an IO failure as false. Copy and move share one private recursive pair guarded by
 * the _lock monitor, and zip and unzip work is serialized on _zipLock. Deleting removes children
 * before their directory, so each directory is empty when it is removed.
 */
package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.cache.FastFiles;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.ExceptionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UtilFile extends java.io.File {

	private static final long serialVersionUID = -4670275211876789077L;

	/**
	 * Monitor held by moveDir and moveFile. Java monitors are reentrant, so the recursive calls
	 * made while it is held do not block their own thread, but concurrent copies or moves run one
	 * at a time.
	 */
	private static Object _lock = new Object();
	
	/**
	 * Serializes the Ant expand and zip tasks; in zipExpand only the extraction runs under it, not
	 * the scan of entry names.
	 */
	private static Object _zipLock = new Object();

	public UtilFile(String pathname) {
		super(pathname);
	}

	/**
	 * Decodes the whole file with the platform default charset; null when the file does not exist
	 * or cannot be read.
	 */
	public final String readStr() {

		byte[] data = this.readBytes();

		if (data == null) {
			return null;
		}

		return new String(data);
	}

	/**
	 * Any exception while building the string gives an empty string, while a missing or unreadable
	 * file gives null.
	 */
	public final String readStrUTF8() {

		byte[] data = this.readBytes();

		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * An unknown encoding name prints the stack trace and returns null, the same value as for a
	 * missing file.
	 */
	public final String readStr(String encoding) {

		byte[] data = this.readBytes();

		if (data == null) {

			return null;

		}

		try {

			return new String(data, encoding);

		} catch (Exception e) {

			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Sizes the buffer from available() and fills it with a single read call; any exception is
	 * printed and becomes null, and the stream is closed in the finally block.
	 */
	public final byte[] readBytes() {

		if (!exists()) {

			return null;

		}

		FileInputStream fis = null;

		try {

			fis = new FileInputStream(this);

			int length = fis.available();

			byte[] data = new byte[length];

			fis.read(data, 0, length);

			return data;

		} catch (Exception e) {

			e.printStackTrace(System.err);
		}

		finally {

			try {

				if (fis != null) {

					fis.close();
				}
			} catch (Exception e) {

				e.printStackTrace(System.err);
			}

		}

		return null;

	}

	/**
	 * Reads with the platform default charset through FileReader; an IO failure, including a
	 * missing file, is printed and the lines gathered so far are returned, so the result is never
	 * null.
	 */
	public final List<String> readLines() {
		List<String> list = new ArrayList<String>();
		FileReader reader = null;
		BufferedReader br = null;
		try {
			reader = new FileReader(this.getAbsolutePath());
			br = new BufferedReader(reader);
			String str = null;
			while ((str = br.readLine()) != null) {
				list.add(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Copies this file to fullPath through UtilIO.copyAndCloseInput and returns its result; IO
	 * failures become AWSDataAccessException, and the output stream is closed here in finally.
	 */
	public final int saveAs(String fullPath) {
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			is = new FileInputStream(this);
			os = new FileOutputStream(fullPath);
			return UtilIO.copyAndCloseInput(is, os);
		} catch (IOException e) {
			throw new AWSDataAccessException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public final boolean writeUTF8(String data) {
		return writeUTF8(data, false);
	}

	/**
	 * UTF-8 is a standard charset, so the false branch is not expected to run; other results come
	 * from write(byte[], boolean).
	 */
	public final boolean writeUTF8(String data, boolean append) {
		try {
			return write(data.getBytes("UTF-8"), append);
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

	public final boolean write(String data) {

		return write(data, false);

	}

	/**
	 * Encodes with the platform default charset.
	 */
	public final boolean write(String data, boolean append) {

		return write(data.getBytes(), append);

	}

	public final boolean write(byte[] data) {

		return write(data, false);
	}

	/**
	 * Returns false only when opening, writing or flushing throws IOException; a failure while
	 * closing is printed but still returns true. With append false the file is truncated first.
	 */
	public final boolean write(byte[] data, boolean append) {

		FileOutputStream fos = null;

		try {

			fos = new FileOutputStream(this, append);

			fos.write(data);

			fos.flush();

		} catch (IOException e) {

			e.printStackTrace(System.err);

			return false;

		} finally

		{

			try {

				if (fos != null) {

					fos.close();
				}

			} catch (Exception e) {

				e.printStackTrace(System.err);
			}
		}

		return true;

	}

	/**
	 * 按UTF-8格式输出一行文本
	 * @param str
	 * @param append
	 */
	public final void printlnUTF8(String str,boolean append) {
		try {
			// Opens the file anew for each call, so append false replaces the whole file with this
			// one line; IO failures are rethrown as AWSException.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(this,append),"utf-8"));
			pw.println(str);
			
			pw.close();
		} catch (IOException e) {
			throw new AWSException(e);
		}
	}
	
	/**
	 * 复制文件夹内容。目标文件夹不存在自动创建。源文件不存在抛出异常
	 * @param sourceFile     原始文件
	 * @param targetFile     目标文件
	 * @throws Exception         
	 */
	public static void copyDir(File sourceFile, File targetFile)
			throws Exception {
		// Copies the tree by running the move logic with source deletion turned off.
		moveDir(sourceFile, targetFile, false);
	}

	/**
	 * 移动文件夹内容。目标文件夹不存在自动创建。源文件不存在抛出异常
	 * @param sourceFile     原始文件
	 * @param targetFile     目标文件
	 * @throws Exception         
	 */
	public static void moveDir(File sourceFile, File targetFile)
			throws Exception {
		moveDir(sourceFile, targetFile, true);
	}

	/**
	 * 移动文件夹内容。目标文件夹不存在自动创建。源文件不存在抛出异常
	 * @param sourceFile     原始文件
	 * @param targetFile     目标文件
	 * @param isDeleteSource true时是移动，false相当于copy
	 * @throws Exception         
	 */
	private static void moveDir(File sourceFile, File targetFile,
			boolean isDeleteSource) throws Exception {
		// A missing source is an error, but an existing plain file is silently ignored; only
		// directories are walked.
		if (!sourceFile.exists()) {
			throw new Exception("路径不存在[" + sourceFile.getPath() + "]");
		}
		if(!sourceFile.isDirectory()){
			return;
		}
		if (!targetFile.exists()) {
			targetFile.mkdirs();
		}
		// Listing and recursion run under _lock; the recursive calls take the same monitor again,
		// which Java allows on the owning thread.
		synchronized (_lock) {
			File[] sourceFileList = sourceFile.listFiles();
			if (sourceFileList != null) {
				for (File sourceSubFile : sourceFileList) {
					if (sourceSubFile.isDirectory()) {
						//文件夹移动
						File targetSubFile = new File(targetFile.getPath() + "/"
								+ sourceSubFile.getName());
						moveDir(sourceSubFile, targetSubFile, isDeleteSource);
					} else {
						// 文件移动
						File targetSubFile = new File(targetFile.getPath() + "/"
								+ sourceSubFile.getName());
						moveFile(sourceSubFile, targetSubFile, isDeleteSource);
					}
				}
			}
			// Runs after every child has been processed; File.delete removes a directory only when
			// it is empty, so a child that was not removed leaves the source directory in place
			// without any error.
			if (isDeleteSource) {
				sourceFile.delete();
			}
		}
	}

	/**
	 * 复制文件。目标文件夹不存在自动创建。源文件不存在抛出异常
	 * @param sourceFile     原始文件
	 * @param targetFile     目标文件
	 * @throws Exception         
	 */
	public static void copyFile(File sourceFile, File targetFile)
			throws Exception {
		moveFile(sourceFile, targetFile, false);
	}

	/**
	 * 移动文件。目标文件夹不存在自动创建。源文件不存在抛出异常
	 * @param sourceFile     原始文件
	 * @param targetFile     目标文件
	 * @throws Exception         
	 */
	public static void moveFile(File sourceFile, File targetFile)
			throws Exception {
		moveFile(sourceFile, targetFile, true);
	}

	/**
	 * 移动文件。目标文件夹不存在自动创建。源文件不存在抛出异常
	 * @param sourceFile     原始文件
	 * @param targetFile     目标文件
	 * @param isDeleteSource true时是移动，false相当于copy
	 * @throws Exception         
	 */
	private static void moveFile(File sourceFile, File targetFile,
			boolean isDeleteSource) throws Exception {
		if (!sourceFile.exists()) {
			throw new Exception("源文件不存在[" + sourceFile.getPath() + "]");
		}
		int byteread = 0; // 读取的字节数
		InputStream inStream = null;
		FileOutputStream fs = null;
		synchronized (_lock) {

			// Creates missing parent directories of the target before opening it, so a single file
			// can be copied into a fresh subtree.
			if (!targetFile.getParentFile().exists()) {
				targetFile.getParentFile().mkdirs();
			}
			try {
				inStream = new FileInputStream(sourceFile); // 读入原文件
				fs = new FileOutputStream(targetFile);
				byte[] buffer = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1; an existing target is
				// overwritten.
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				fs.flush();
				// Passes the target path, with backslashes turned into forward slashes, to
				// FastFiles.removeFile once the data is flushed.
				FastFiles.removeFile(targetFile.getPath().replaceAll("\\\\",
						"/"));
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
				} catch (Exception e) {
				}
				try {
					if (fs != null) {
						fs.close();
					}
				} catch (Exception e) {
				}
			}
			// The source is deleted only after the finally block has closed both streams; the
			// boolean result of delete is not checked.
			if (isDeleteSource) {
				sourceFile.delete();
			}
		}
	}

	/**
	 * 文件或文件夹删除
	 * @param file 需要删除的文件或文件夹路径
	 * @return 是否存在删除失败的文件
	 */
	public static boolean removeFile(File file) {
		// Returns true when at least one entry could not be deleted, false when everything was
		// removed or nothing existed.
		List<File> removeFailed = new ArrayList<File>();
		removeFile(file, removeFailed);
		return removeFailed.size() > 0;
	}

	/**
	 * 文件或文件夹删除
	 * @param file   需要删除的文件或文件夹路径
	 * @param removeFailed 删除失败的文件列表
	 */
	public static void removeFile(File file, List<File> removeFailed) {
		// A null or missing path does nothing, which also covers entries that vanish between
		// listing and deleting.
		if (file == null || !file.exists()) {
			return;
		}
		// Children are removed first so that Files.delete, which refuses a non-empty directory,
		// can then remove the directory itself.
		if(file.isDirectory()){
			File[] fs = file.listFiles();
			if(fs != null){
				for(File f : fs){
					removeFile(f, removeFailed);
				}
			}
		}
		
		try {
			Files.delete(file.toPath());
		} catch (IOException e) {
			// An entry is recorded as failed only if it still exists after the exception; every
			// exception is also printed to standard error.
			if (file.exists()) {
				removeFailed.add(file);
			}
			System.err.println(e + "," + ExceptionUtil.getMessage(e));
		}
	}

	/**
	 *  ZIP归档文件的解压方法
	 * @param zipFile 需要解压的zip文件
	 * @param dest    解压到dest的路径
	 * @throws Exception
	 */
	public static void zipExpand(File zipFile, String dest) throws Exception {
		// Scans every entry before extracting anything, so one rejected name fails the whole
		// archive and leaves dest untouched.
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					// Only file entries are passed to DCUtil.isDangerFileName; directory entries
					// are not checked.
					if (DCUtil.isDangerFileName(entry.getName())) {
						throw new AWSIllegalArgumentException(zipFile.getName()
								+ "含有非法文件");
					}
				}
			}
		} finally {
			zis.close();
		}
		// Extraction runs through Ant's Expand task with UTF-8 entry names and overwrites existing
		// files in dest.
		synchronized (_zipLock) {
			org.apache.tools.ant.taskdefs.Expand expand = new org.apache.tools.ant.taskdefs.Expand();
			try {
				org.apache.tools.ant.Project prj = new org.apache.tools.ant.Project();
				expand.setDest(new File(dest));
				expand.setProject(prj);
				expand.setEncoding("utf-8");
				expand.setSrc(zipFile);
				expand.setOverwrite(true);
				expand.execute();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * 目录压缩成zip文件。
	 * @param dir         源文件夹文件
	 * @param destZipFile 目标文件
	 * @throws Exception
	 */
	public static void zipCompress(String dir, File destZipFile)
			throws Exception {
		// A missing dir returns without creating destZipFile; otherwise every file under dir goes
		// into the archive with paths relative to dir.
		synchronized (_zipLock) {
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				return;
			}
			org.apache.tools.ant.taskdefs.Zip zip = new org.apache.tools.ant.taskdefs.Zip();
			try {
				org.apache.tools.ant.Project prj = new org.apache.tools.ant.Project();
				prj.setBaseDir(new File(dir));
				zip.setDestFile(destZipFile);
				org.apache.tools.ant.types.FileSet fileSet = new org.apache.tools.ant.types.FileSet();
				fileSet.setProject(prj);
				fileSet.setDir(new File(dir));
				zip.setProject(prj);
				zip.setEncoding("utf-8");
				zip.addFileset(fileSet);
				zip.execute();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * 只压缩dir下的fileName表示的后缀名的文件
	 * @param dir         源文件夹文件
	 * @param destZipFile 目标文件
	 * @param fileName 压缩包含的文件后缀名
	 * @throws Exception
	 */
	public static void zipCompress(String dir, File destZipFile, String fileName)
			throws Exception {
		synchronized (_zipLock) {
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				return;
			}
			org.apache.tools.ant.taskdefs.Zip zip = new org.apache.tools.ant.taskdefs.Zip();

			try {
				org.apache.tools.ant.Project prj = new org.apache.tools.ant.Project();
				prj.setBaseDir(dirFile);
				zip.setDestFile(destZipFile);
				org.apache.tools.ant.types.FileSet fileSet = new org.apache.tools.ant.types.FileSet();
				fileSet.setProject(prj);
				fileSet.setIncludes("**/*." + fileName);
				fileSet.setDir(dirFile);
				zip.setProject(prj);
				zip.setEncoding("utf-8");
				zip.addFileset(fileSet);
				zip.execute();
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * 只压缩dir下的不包含fileExtName表示的后缀名的文件
	 * @param dir         源文件夹文件
	 * @param destZipFile 目标文件
	 * @param fileExtName 压缩不包含的文件后缀名
	 * @throws Exception
	 */
	public static void zipCompressExcludeName(String dir, File destZipFile, String fileExtName)
			throws Exception {
		synchronized (_zipLock) {
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				return;
			}
			org.apache.tools.ant.taskdefs.Zip zip = new org.apache.tools.ant.taskdefs.Zip();

			try {
				org.apache.tools.ant.Project prj = new org.apache.tools.ant.Project();
				prj.setBaseDir(dirFile);
				zip.setDestFile(destZipFile);
				org.apache.tools.ant.types.FileSet fileSet = new org.apache.tools.ant.types.FileSet();
				fileSet.setProject(prj);
				fileSet.setExcludes("**/*." + fileExtName);
				fileSet.setDir(dirFile);
				zip.setProject(prj);
				zip.setEncoding("utf-8");
				zip.addFileset(fileSet);
				zip.execute();
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	
	/**
	 * 文件后缀getFileSuffixIcon
	 * @param fn 文件名
	 * @return 对应的文件图标
	 */
	public static String getFileSuffixIcon(String fn) {
		// The suffix is everything after the last dot; a name with no dot gives lastIndexOf -1, so
		// the whole lowercased name becomes the suffix and usually ends at unknown.png.
		fn = fn.toLowerCase();
		String suffix = fn.substring(fn.lastIndexOf(".") + 1);
		String[] types = { "ai", "apk", "avi", "bmp", "chm", "css", "dmg",
				"doc", "exe", "file", "gif", "html", "icon", "ics", "ie",
				"ipa", "jpg", "js", "key", "mov", "mp3", "mp4", "mpg", "normal",
				"outlook", "pdf", "php", "png", "ppt", "psd", "rar", "torrent",
				"txt", "visio", "vsd", "xls", "xml", "zip" };
		List<String> single = Arrays.asList(types);
		// Suffixes with their own icon are matched first, so "xls" is caught here before its group
		// below.
		if (single.contains(suffix)) {
			return "../commons/img/fileSuffix/" + suffix + ".png";
		}

		String[][] fix = { { "word", "rtf", "docx", "wps" },
				{ "xls", "xlt", "xlw", "xlsx", "et" }, { "html", "htm" },
				{ "jpg", "pcx", "jpeg" },
				{ "ppt", "pot", "dps", "pps", "pptx", "potx", "ppsx" },
				{ "zip", "tar", "jar", "gz" }, { "txt", "logging", "ini" },
				{ "avi", "mpeg", "mpg", "ra", "rm", "rmvb", "mov", "qt", "asf",
						"wmv", "swf" }, { "access", "mdb", "accdb" },
				{ "xml", "xsd" }

		};

		// Each group maps to the icon of its first element; for example "Report.DOCX" lowercases
		// to "docx", misses the single list, matches the first group and yields word.png.
		for (int i = 0; i < fix.length; i++) {
			List<String> fixitem = Arrays.asList(fix[i]);
			if (fixitem.contains(suffix)) {
				return "../commons/img/fileSuffix/" + fix[i][0] + ".png";
			}
		}

		return "../commons/img/fileSuffix/unknown.png";
	}

	/**
	 * 判断文件是否是UTF8编码
	 * @return 返回的结果是无内容时候为UTF8编码，特殊情况
	 */
	public boolean isUTF8File(){
		// The bytes are decoded strictly as UTF-8. A missing or unreadable file returns
		// true.
		byte[] data = this.readBytes();
		if(data == null){
			return true;
		}
		try {
			// The decoder's default action reports malformed input instead of replacing it, so any
			// bad sequence throws; an empty file decodes without error and counts as UTF-8.
			Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
	
	/**
	 * Compresses one directory and then expands that archive into another, running both zip
	 * directions once.
	 */
	public static void main(String[] args) throws Exception {
		zipCompress("e:/temp/abc", new File("e:/temp/abc.zip"));
		zipExpand(new File("e:/temp/abc.zip"), "e:/temp/aaa");
	}
}
