/*
 * Builds CXF WSS4J interceptors for an access-control policy held in the inherited sso. Each
 * direction collects WS-Security actions and their properties. It returns a list with one
 * interceptor, or an empty list when no action is enabled or the direction does not apply. Both
 * interceptors get a UTPasswordCallback keyed by this model's id, flagged inbound or outbound.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.PropertiesUtil;
import com.evvalio.bpms.cc.model.CCModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;

public class WSACPolicyConfUtil extends WSConfUtil {
	public static final String SYS_CERT="safetyCert";
	public static final String TOKEN_TYPE="secType";
	public WSACPolicyConfUtil(CCModel model){
		 super(model);
	}
	 /**
	  * True only when the model's secType field is exactly "UsernameToken"; a missing value gives
	  * false.
	  */
	 public static boolean isUsernameToken(CCModel cc){
		 return "UsernameToken".equals(cc.getString(TOKEN_TYPE));
	 }
	 
	 public static boolean isX509Token(CCModel cc){
		 return "Certificates".equals(cc.getString(TOKEN_TYPE));
	 }
	 
	private boolean isRecUT(){
		return isUsernameToken(sso.getModel());
	}
	
	@Override
	public List getInWSSec() {
		List l=new ArrayList();
		// For an acstrategy model the inbound side is built only when the policy is published, and
		// getOutWSSec tests the opposite, so such a policy gets exactly one direction.
		if(sso==null||("acstrategy".equals(sso.getModel().getType())&&!PropertiesUtil.isPolicyPublish(sso.getModel()))) return l;//惰性加载，存在权限校验时再进行加载安全策略的处理
		Map<String,Object> inProps = new HashMap<String,Object>();
		List<String> action= new ArrayList<String>();
		if(this.isRecUT()){
			action.add("UsernameToken");
			inProps.put("passwordType", sso.isRecUTDigest()?"PasswordDigest":"PasswordText");
		}
		if(sso.isTimeOutIN()){
			action.add("Timestamp");
			inProps.put("timeToLive", sso.getTimeOutIN());
		}
		if(action.size()>0){
			// Actions are joined by spaces, e.g. both enabled gives "UsernameToken Timestamp", the
			// form WSS4J's action property takes.
			inProps.put("action", org.apache.commons.lang.StringUtils.join(action, " "));
			inProps.put("passwordCallbackRef", new UTPasswordCallback(ccModel.getId(),true));
			l.add(new WSS4JInInterceptor(inProps));
			
		}
		return l;
	}
	
	@Override
	public List getOutWSSec() {
		List l=new ArrayList();
		if(sso==null||("acstrategy".equals(sso.getModel().getType())&&PropertiesUtil.isPolicyPublish(sso.getModel()))) return l;//惰性加载，存在服务提供时再进行加载安全策略的处理
		Map<String,Object> outProps = new HashMap<String,Object>();
		List<String> action= new ArrayList<String>();
		if(this.isRecUT()){
			action.add("UsernameToken");
			// Outbound, the token's user is the client system identity, and the callback later
			// supplies its password.
			outProps.put("user", this.clientSysId.getSysId());
			outProps.put("passwordType", sso.isUTDigest()?"PasswordDigest":"PasswordText");
		}
		if(sso.isTimeOut()){
			action.add("Timestamp");
			outProps.put("timeToLive", sso.getTimeOut());
		}
		if(action.size()>0){
			outProps.put("action", org.apache.commons.lang.StringUtils.join(action, " "));
			outProps.put("passwordCallbackRef", new UTPasswordCallback(ccModel.getId(),false));
			l.add(new WSS4JOutInterceptor(outProps));
		}
	    return l;
	}
	

}
