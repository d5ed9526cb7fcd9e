package com.evvalio.bpms.server.fs;

import java.io.InputStream;
import java.util.Map;

/**
 * Implemented by the listener classes named in FileProcessorEvent calls; a resolved bean of any
 * other type is rejected. These methods run only when no cloud plugin has answered the event. If
 * uploadReady or downloadValidate throws, the caller treats the result as false.
 */
public interface FileProcessorListener {
	/**
	 * 文件上载就绪后，为可上载事 该事件属于时间处理器事件
	 * @param param 包含以下参数及对象信息<br>
	 * '[DCContext]',请参考DCContext<br>
	 * '[PathMD5]',DCContext.getPath()的文件MD5值<br>
	 * @return boolean ,如果返回为false，则文件在系统中是不可上载，true时可以上载文件
	 */
	public boolean uploadReady(Map<String,Object> param);
	
	/**
	 * 附件文件在进行加密之前的事件，开发者可以在事件中实现加密算法
	 * 注意：请将数据流复制给生成新的InputStream
	 * @param param
	 */
	public void uploadBeforeEncrypt(Map<String,Object> param);
	
	/**
	 * 上载成功后，该事件属于时间处理器事件
	 * @param param
	 */
	public void uploadSuccess(Map<String,Object> param);

	/**
	 * 上载失败后，该事件属于时间处理器事件
	 * @param param
	 */
	public void uploadError(Map<String,Object> param);
	
	/**
	 * 附件下载前验证
	 * @param param
	 * @return boolean true验证通过;false当前用户不允许下载
	 */
	public boolean downloadValidate(Map<String,Object> param);
	
	/**
	 * 附件下载时，该事件属于时间处理器事件
	 * @param param 包含以下参数及对象信息<br>
	 * <p>DCContext: '[20120224164955]139build_2.apk',<br>PathMD5: 'cc215a7cc19072d9ab5eac51bb7af22b'<br>	 
	 */
    public InputStream downloadContent(Map<String, Object> param) throws Exception;
    
	/**
	 * 附件下载后，该事件属于时间处理器事件
	 * @param param
	 */
	public void downloadComplete(Map<String,Object> param);
}
