/*
 * Provides the AES-based security processor, used directly or as the fallback chosen by
 * SecurityProcessorHelper. Strings are AES-encrypted and carried as Base64 text, and files are
 * encrypted in place through a temporary ".enc" file. Files are decrypted either into a caller's
 * stream or into an in-memory stream. Every method reads its inputs from the param map: content
 * and password for strings, and password, path and, when decrypting files, a DCContext for status
 * messages.
 */
package com.evvalio.bpms.commons.security.processor;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.file.FileStoreUtil;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class AESSecurityProcessor extends AbstractSecurityProcessor{

	static AESSecurityProcessor processor = null;
	
	/**
	 * Created on the first call and the same object is returned afterwards.
	 */
	public static AESSecurityProcessor getInstance(){
		if(processor == null){
			processor = new AESSecurityProcessor();
		}
		return processor ;
	}
	
	@Override
	public String encryptContent(Map<String, Object> param) {
		String content = (String) param.get("content");
		String password = (String) param.get("password");
		String encryptContent = content;
	    try {
	    	// The result is the AES bytes as Base64 text in AES.CHARTSET. If an exception occurs,
	    	// it is raised as a RuntimeException.
	    	encryptContent = new String(Base64.encode(AES.encrypt(content.getBytes(AES.CHARTSET), password)), AES.CHARTSET);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	    return encryptContent;
	}

	@Override
	public String decryptContent(Map<String, Object> param) {
		String content = (String) param.get("content");
		String password = (String) param.get("password");
		// On failure the stack trace is printed and the input text is returned unchanged rather
		// than an exception raised.
		String originContent = content;
	    try {
			originContent = new String(AES.decrypt(Base64.decode(content.getBytes(AES.CHARTSET)), password), AES.CHARTSET);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return originContent;
	}

	@Override
	public String calculateHashcode(Map<String, Object> param) {
		// Returns null, so hash requests made through SecurityProcessorHelper yield null with this
		// processor.
		return null;
	}

	/**
	 * 
	 * @param param{password:"",path:""}
	 */
	@Override
	public Integer encryptFile(Map<String, Object> param) {
		String password = (String) param.get("password");
		String path = (String) param.get("path");
		int fileSize = 0;
		InputStream in = null;
		OutputStream out = null;
		// The result is first written beside the original as path plus ".enc", so the original
		// stays intact until encryption has fully succeeded.
		File inFile = new File(path);
		File outFile = new File(path+".enc");
		Exception error = null;
		try{
			in = FileStoreUtil.readFile(inFile);
			out = new FileOutputStream(outFile);
			// available() is taken as the file size; for an empty file nothing is encrypted, yet
			// the empty ".enc" file still replaces the original and 0 is returned.
			fileSize = in.available();
			if (fileSize > 0){
				AES.encrypt(in, out, password);
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
			error = e;
		}finally{
	    	try {
				// close is wrapped so a null stream after a failed open only skips the close.
				in.close();
				in = null;
			} catch (Exception e) {}
	    	try {
				out.close();
				out = null;
			} catch (Exception e) {}
		}
		// After a failure the partial output is deleted and the original is left untouched.
		if (error != null) {
			outFile.delete();
			throw new RuntimeException(error);
		}
		// The original is deleted first because FileUtils.moveFile refuses to overwrite an
		// existing destination.
		inFile.delete();
		try {
			FileUtils.moveFile(outFile, inFile);
		} catch (IOException e) {
			throw new AWSException(e);
		}
		return fileSize;
	}

	@Override
	public void decryptTo(Map<String, Object> param, OutputStream out) {
		String password = (String) param.get("password");
		String path = (String) param.get("path");
		DCContext context = (DCContext) param.get("context");
		InputStream in = null;
		try {
			in = FileStoreUtil.readFile(path);
			int length = in.available();
			if (length > 0)
			{
				try{
					AES.decrypt(in, out, password);			
				}finally{
					try {
						if (in != null){
							in.close();
						}
						// This runs in the inner finally even when decryption throws; the outer
						// catch then replaces ok with the error message.
						context.setDCMessage("ok", I18nRes.findValue("_bpm.platform","文件已读取完毕"));
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			}
			else
			{
				context.setDCMessage("warning", I18nRes.findValue("_bpm.platform","文件不可读"));
	        }
		} catch (Exception e) {
			e.printStackTrace(System.err);
			context.setDCMessage("error", I18nRes.findValue("_bpm.platform","读取文件发生错误") + "[" + e.getMessage() + "]");
		} finally {
			try {
				if (in != null) in.close();
				in = null;
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	@Override
	public InputStream decryptFile(Map<String, Object> param) {
		String password = (String) param.get("password");
		String path = (String) param.get("path");
		DCContext context = (DCContext) param.get("context");
		InputStream in = null;
		try {
			in = FileStoreUtil.readFile(path);
			int length = in.available();
			if (length > 0)
			{
				byte[] result = new byte[length];
				try{
					in.read(result, 0, length);				
					result = AES.decrypt(result, password);
					ByteArrayInputStream is = new ByteArrayInputStream(result);
					return is;
				}finally{
					try {
						if (in != null){
							in.close();
						}
						// Set even when decryption throws, after which the outer catch overwrites
						// it with the error message.
						context.setDCMessage("ok", I18nRes.findValue("_bpm.platform","文件已读取完毕"));
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			}
			else
			{
				context.setDCMessage("warning", I18nRes.findValue("_bpm.platform","文件不可读"));
	        }
		} catch (Exception e) {
			e.printStackTrace(System.err);
			context.setDCMessage("error", I18nRes.findValue("_bpm.platform","读取文件发生错误") + "[" + e.getMessage() + "]");
		} finally {
			try {
				if (in != null) in.close();
				in = null;
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return null;
	}

	@Override
	public boolean isAvailable(Map<String, Object> param) {
		return true;
	}
	
	public String getPassword(String uid,String logOnKey)
	{
		return super.getPassword(uid, logOnKey);
	}

	/**
	 * Both stream methods delegate to AES and return its stream without touching the context.
	 */
	@Override
	public InputStream decrypt(InputStream is, String password) throws Exception {
		return AES.decrypt(is, password);
	}

	@Override
	public InputStream encrypt(InputStream is, String password) throws Exception {
		return AES.encrypt(is, password);
	}

}
