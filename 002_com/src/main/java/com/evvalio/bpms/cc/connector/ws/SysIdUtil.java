/*
 * Reads a system identity's user name, password, alias and key password from one CCModel through
 * CCUtil.getString.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.AWSException;

/**
 * 系统标识工具类
 */
public class SysIdUtil {
	private static final String SYS_ID="ut";
	private static final String ALIAS= "alias";
	private CCModel ccModel;
	public SysIdUtil(CCModel ccModel){
		this.ccModel = ccModel;
	}
	
	public String getSysId(){
		return CCUtil.getString(ccModel, SYS_ID);
	}
	
	/**
	 * Any exception while reading the password is rethrown as an AWSException that carries the
	 * model and the field name; getKeyPass does the same for "keypass".
	 */
	public String getPass(){
		try{
			return CCUtil.getString(ccModel,"ut_pwd");
		}catch (Exception e) {
			throw new AWSException(ccModel+"字段["+"ut_pwd"+"]解密异常",e);
		}
	}

	public String getAlias() {
		return CCUtil.getString(ccModel, ALIAS);
	}

	public String getKeyPass(){
		try{
			return CCUtil.getString(ccModel, "keypass");
		}catch (Exception e) {
			throw new AWSException(ccModel+"字段["+"keypass"+"]解密异常",e);
		}
	}
}
