/*
 * Reads the WS-Security settings of one policy configuration model held in ccModel and returns
 * them as flags and strings for the web-service connector. Flags come straight from boolean keys:
 * the isRec* methods read the R_-prefixed keys and the others read the unprefixed ones. System
 * identities and key and trust stores are stored as ids, which getSysId and getStore resolve
 * through the CCCache singleton into SysIdUtil or StoreUtil wrappers. Both return null when the id
 * is empty or not cached. Key references fall back to IssuerSerial, and timestamp lifetimes fall
 * back to 300 when the configured value is missing or invalid.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;

/**
 * 动态Policy工具类
 */
public class PolicyUtil {

	/**
	 * Model key whose value is the id of the server-side system identity model, resolved by
	 * getServerSysId.
	 */
	private static final String SYS_ID = "sysIdentity";
	
	private static final String SYS_CLIENT_ID = "clientSysId";
	
	private static final String HTTP_BASIC = "http_basic";
	
	private static final String HTTP_SSL = "http_SSL";

	private static final String R_useUT = "R_useUT";
	
	private static final String R_ut_digest = "R_ut_digest";

	private static final String R_useX509 = "R_useX509";
	
	private static final String R_useX509Sign = "R_useX509Sign";

	private static final String useUT = "useUT";
	
	private static final String ut_digest = "ut_digest";

	private static final String useX509 = "useX509";
	
	private static final String enc_keyIdentifier = "enc_keyIdentifier";
	
	private static final String enc_parts = "enc_parts";

	private static final String useX509Sign = "useX509Sign";
	
	private static final String sig_keyIdentifier = "sig_keyIdentifier";
	
	private static final String sig_parts = "sig_parts";
	
	private static final String useTimestamp = "useTimestamp";
	
	private static final String timeToLive = "timeToLive";
	
	private static final String useTimestampin = "useTimestampOut";
	
	private static final String timeToLivein = "timeToLiveOut";
	
	/**
	 * Default key identifier returned by getEncKeyRef and getSignKeyRef when no identifier is
	 * configured.
	 */
	private static final String KEY_REF = "IssuerSerial";
	
	private CCModel ccModel;
	
	public PolicyUtil(CCModel ccModel){
		this.ccModel = ccModel;
	}

	public CCModel getModel() {
		return ccModel;
	}
	
	/**
	 * True only when serviceType is exactly call; any other value, or none, gives false.
	 */
	public boolean isClientPolicy(){
		return "call".equals(this.ccModel.optString("serviceType"));
	}
	
	public SysIdUtil getClientSysId(){
		return getSysId(SYS_CLIENT_ID);
	}
	
	public SysIdUtil getServerSysId() {
		return getSysId(SYS_ID);
	}
	
	/**
	 * Does two lookups: the model key gives an id, and the cache maps that id to a model. An empty
	 * id or an id with no cached model both give null, so callers must check for null.
	 */
	private SysIdUtil getSysId(String key) {
		String id = ccModel.optString(key);
		if(!UtilString.isEmpty(id)){
			CCModel sysIdModel = CCCache.getInstance().getModel(id);
			if(null!=sysIdModel){
				return new SysIdUtil(sysIdModel);
			}
		}
		return null;
	}

	public StoreUtil getKeyStore() {
		return getStore("keystore");
	}

	public StoreUtil getTrustStore() {
		return getStore("truststore");
	}
	
	/**
	 * Public, so any key naming a store id can be resolved; the same null rules as getSysId apply.
	 */
	public StoreUtil getStore(String key){
		String id = this.ccModel.optString(key);
		CCModel ccModel = null;
		StoreUtil util = null;
		if(!UtilString.isEmpty(id)){
			ccModel = CCCache.getInstance().getModel(id);
			if(null!=ccModel){
				util = new StoreUtil(ccModel);
			}
		}
		return util;
	}
	
	public boolean isHttpBasic(){
		return this.ccModel.optBoolean(HTTP_BASIC);
	}
	
	public boolean isHttpSSL(){
		return this.ccModel.optBoolean(HTTP_SSL);
	}
	
	public boolean isRecUT(){
		return this.ccModel.optBoolean(R_useUT);
	}
	
	public boolean isRecUTDigest(){
		return this.ccModel.optBoolean(R_ut_digest);
	}
	
	public boolean isRecEnc(){
		return this.ccModel.optBoolean(R_useX509);
	}
	
	public boolean isRecSign(){
		return this.ccModel.optBoolean(R_useX509Sign);
	}
	
	public boolean isUT(){
		return this.ccModel.optBoolean(useUT);
	}
	
	public boolean isUTDigest(){
		return this.ccModel.optBoolean(ut_digest);
	}

	public boolean isEnc(){
		return this.ccModel.optBoolean(useX509);
	}
	
	/**
	 * Returns the configured identifier when it is non-empty, e.g. DirectReference, and otherwise
	 * IssuerSerial, so callers never get an empty reference.
	 */
	public String getEncKeyRef(){
		if(!UtilString.isEmpty(this.ccModel.optString(enc_keyIdentifier))){
			return this.ccModel.optString(enc_keyIdentifier);
		}
		return KEY_REF;
	}
	
	public String getEncParts(){
		return this.ccModel.optString(enc_parts);
	}

	public boolean isSign(){
		return this.ccModel.optBoolean(useX509Sign);
	}
	
	public String getSignKeyRef(){
		if(!UtilString.isEmpty(this.ccModel.optString(sig_keyIdentifier))){
			return this.ccModel.optString(sig_keyIdentifier);
		}
		return KEY_REF;
	}
	
	public String getSignParts(){
		return this.ccModel.optString(sig_parts);
	}
	
	/**
	 * 是否启动时间戳
	 */
	public boolean isTimeOut(){
		return this.ccModel.optBoolean(useTimestamp);
	}
	
	/**
	 * 获得时间戳有效期描述,配置无效时使用300
	 */
	public String getTimeOut(){
		// parseInt only validates here: a value such as 60 is returned unchanged as the string 60.
		// An empty, missing, non-numeric or out-of-int-range value such as abc makes parseInt
		// throw, and it is replaced by 300, with the model printed to stderr.
		String time = this.ccModel.optString(timeToLive);
		try{
			Integer.parseInt(time);
		}catch(Exception e){
			time = "300";
			System.err.println("不正确的时限配置 , ccModel = "+ccModel);
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Reads the useTimestampOut key; its pair getTimeOutIN reads timeToLiveOut.
	 */
	public boolean isTimeOutIN(){
		return this.ccModel.optBoolean(useTimestampin);
	}
	
	public String getTimeOutIN(){
		String time = this.ccModel.optString(timeToLivein);
		try{
			Integer.parseInt(time);
		}catch(Exception e){
			time = "300";
			System.err.println("不正确的时限配置 , ccModel = "+ccModel);
			e.printStackTrace();
		}
		return time;
	}
}
