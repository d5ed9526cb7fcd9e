/*
 * Stores and serves documents attached to process models, kept under the app's repository/process
 * folder in a subfolder named by the context's file value. uploadReady accepts only the
 * "!process-doc-file" repository, writes the stream to that location and replies with a "/r/"
 * download URL. downloadContent reads the same location back fully into memory. Both build the
 * path the same way and refuse any file name that resolves outside the process folder.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.sdk.local.SDK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ProcessDocFileProcessor extends AbstFileProcessor implements FileProcessorListener {
    
	@Override
	public boolean uploadReady(Map<String, Object> param)  {
	    DCContext context = (DCContext)param.get("DCContext");
	    // Any other repository is refused here, returning false without setting a message.
	    if(!context.getRepositoryName().equals("!process-doc-file")) {
	        return false;
	    }
			String appId = context.getAppId();
			AppContext appContext = SDK.getAppAPI().getAppContext(appId);
			// The path is relative to the working directory, giving
			// ../apps/<warehouse>/<appId>/repository/process/<fileValue>/<fileName>.
			String processModelPath = "../apps/" + appContext.getWarehouse() + "/" + appContext.getId() + "/"
					+ "repository/process";
			
			InputStream in = (InputStream)param.get("data");
			
			String processDefId = context.getFileValue();
			String targetFilePath = processModelPath + "/" + processDefId + "/";
			String targetFileName = targetFilePath + context.getFileName();

			// Canonical-path containment rejects names such as "../../x" that climb out of the
			// process folder, before anything is written.
			if (!isInsideDir(processModelPath, targetFileName)) {
				context.setDCMessage("error", "文件路径无效");
				return false;
			}

			new UtilFile(targetFileName); 
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(targetFileName);
				UtilIO.copy(in, fos);
			} catch (Exception e) {
				e.printStackTrace();
				context.setDCMessage("error", "写入文件发生错误[" + e.getMessage() + "]");
				return false;
			} finally {
				try {
					if(fos!=null) fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StringBuilder url = new StringBuilder();
			// The first two characters of the download URL are dropped and replaced with "/r/".
			url.append("/r/").append(context.getDownloadURL().substring(2));
			
			context.setDCMessage("ok", "");
			context.getDCMessage().addAttr("url", url.toString());
			context.getDCMessage().addAttr("fileName", context.getFileName());
		return true;
	}
	
	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext)param.get("DCContext");
		String appId = context.getAppId();
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		String processModelPath = "../apps/" + appContext.getWarehouse() + "/" + appContext.getId() + "/"
				+ "repository/process";
		
		String processDefId = context.getFileValue();
		String targetFilePath = processModelPath + "/" + processDefId + "/";
		String targetFileName = targetFilePath + context.getFileName();
		
		if (!isInsideDir(processModelPath, targetFileName)) {
			context.setDCMessage("error", "文件路径无效");
			return null;
		}
		
		InputStream in = null;
		try {
			in = new FileInputStream(targetFileName);
			// available() is taken as the file length; the whole file is read into one buffer and
			// the file is closed before the in-memory stream is returned.
			int len = in.available();
			if (len > 0) {
				byte[] buf = new byte[len];
				ByteArrayInputStream stream;
				try {
					in.read(buf, 0, len);
					stream = new ByteArrayInputStream(buf);
				} finally {
					try {
						if (in != null)
							in.close();
						context.setDCMessage("ok", "文件已读取完毕");
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
				return stream;
			}
			// An empty file yields null with a warning rather than an empty stream.
			context.setDCMessage("warning", "文件不可读");
			return null;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			context.setDCMessage("error", "读取文件发生错误[" + e.getMessage() + "]");
			return null;
		}
	}
	
	private static boolean isInsideDir(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The appended separator stops a sibling such as "process2" from matching "process",
			// and the base folder itself never counts as inside; any IOException during
			// canonicalisation yields false.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	 
}
