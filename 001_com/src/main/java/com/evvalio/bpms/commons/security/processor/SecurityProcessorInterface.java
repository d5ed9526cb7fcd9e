package com.evvalio.bpms.commons.security.processor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Contract for pluggable security processors. The helper treats null from encrypt, decrypt,
 * encryptContent, decryptContent or encryptFile as "not handled" and falls back to AES.
 */
public interface SecurityProcessorInterface {
	
	/**
	 * 加密InputStream
	 * @param is 输入流
	 * @param password 密钥
	 * @return 加密后的字节数据输入流
	 */
	public InputStream encrypt(InputStream is,String password)throws Exception;
	
	/**
	 * 解密InputStream
	 * @param is 输入流
	 * @param password 密钥
	 * @return 解密后的字节数据输入流
	 */
	public InputStream decrypt(InputStream is,String password)throws Exception;
	
	/**
	 * 加密字符串
	 * @param param 参数，含content(字符串)、password(密钥)
	 * @return 加密后的字符串
	 */
	public String encryptContent(Map<String, Object> param);
	
	/**
	 * 解密字符串
	 * @param param 参数，含content(字符串)、password(密钥)
	 * @return 解密后字符串
	 */
	public String decryptContent(Map<String, Object> param);
	
	/**
	 * 加密文件
	 * @param param 参数，含password(密钥)、path(文件路径)
	 * @return 文件长度
	 */
	public Integer encryptFile(Map<String, Object> param);
	
	/**
	 * 解密文件
	 * @param param 参数，含password(密钥)、path(文件路径)、context
	 * @return 文件输入字节流
	 */
	public InputStream decryptFile(Map<String, Object> param);
	
	/**
	 * 解密文件
	 * @param param 参数，含password(密钥)、path(文件路径)、context
	 * @param out 输出流
	 */
	public void decryptTo(Map<String, Object> param,OutputStream out);
	
	/**
	* 安全处理器插件可用性检查
	* @return True可用 False不可用
	 */
	public boolean isAvailable(Map<String, Object> param);
}
