/*
 * Routes every encryption, decryption, hash, availability and password request to the security
 * processor named by the platform property SecurityProcessorId, or to AES-SECURITY when the
 * property is empty. The processor is resolved anew on each call. For stream and content
 * encryption and decryption and for file encryption, a null result falls back to the AES
 * processor. File decryption, hashing, availability and password calls return the configured
 * processor's answer as is.
 */
package com.evvalio.bpms.commons.security.processor;

import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class SecurityProcessorHelper {
	
	public static InputStream encrypt(InputStream is ,String password) throws Exception{
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		InputStream result = processor.encrypt(is, password);
		if(result != null){
			return result;
		}else{
			// The fallback receives the same stream object that the configured processor was
			// given.
			return AESSecurityProcessor.getInstance().encrypt(is, password);
		}
	}
	
	public static InputStream decrypt(InputStream is ,String password) throws Exception{
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		InputStream result = processor.decrypt(is, password);
		if (result != null){
			return result;
		}else{
			return AESSecurityProcessor.getInstance().decrypt(is, password);
		}
	}
	
	public static String fireEncryptContent(Map<String, Object> param){
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		String result = processor.encryptContent(param);
		if(result != null){
			return result;
		}else{
			return AESSecurityProcessor.getInstance().encryptContent(param);
		}
	}
	
	public static String fireDecryptContent(Map<String, Object> param){
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		String result = processor.decryptContent(param);
		if(result != null){
			return result;
		}else{
			return AESSecurityProcessor.getInstance().decryptContent(param);
		}
	}
	
	public static int fireEncryptFile(Map<String, Object> param){
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		Integer result = processor.encryptFile(param);
		if(result != null){
			return result;
		}else{
			return AESSecurityProcessor.getInstance().encryptFile(param);
		}
	}
	
	/**
	 * No AES fallback here or in fireDecryptTo: a null result from the processor reaches the
	 * caller.
	 */
	public static InputStream fireDecryptFile(Map<String, Object> param){
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		return processor.decryptFile(param);
	}
	
	public static void fireDecryptTo(Map<String, Object> param, OutputStream out){
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		processor.decryptTo(param, out);
	}

	/**
	 * If nothing is registered under the id, profile is null and the next line throws
	 * NullPointerException before getObject's own check. getObject builds a new instance each
	 * time, so nothing is cached between calls.
	 */
	private static AbstractSecurityProcessor getAbstractSecurityProcessor() {
		String securityId = SDK.getAppAPI().getProperty("_bpm.platform", "SecurityProcessorId");
		if(UtilString.isEmpty(securityId)){
			securityId = "AES-SECURITY";
		}
		SecurityProcessorProfile profile =  SecurityProcessorProfileManager.getSecurityProfile(securityId);
		return SecurityProcessorProfileManager.getObject(profile.getClazzName(), profile.getSecurityId());
	}
	
	/**
	* 计算哈希码
	 */
	public static String fireCalculateHashcode(Map<String, Object> param) {
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		return processor.calculateHashcode(param);
	}
	
	/**
	* 安全处理器插件可用性检查
	* @return True可用 False不可用
	 */
	public static boolean isAvailable(Map<String, Object> param) {
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		return processor.isAvailable(param);
	}
	
	public static String getPassword(String uid,String oldPassword){
		AbstractSecurityProcessor processor = getAbstractSecurityProcessor();
		return processor.getPassword(uid, oldPassword);
	}
}
