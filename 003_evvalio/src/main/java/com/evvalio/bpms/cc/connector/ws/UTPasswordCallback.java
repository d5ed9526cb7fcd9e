/*
 * Supplies passwords to WSS4J for UsernameToken processing. handle loads the connector model from
 * CCCache by id. A "ws" model answers with its client system identity and stops there. Any other
 * model tries the identities listed under safetyCert or, if there are none, every sysidentity
 * model, skipping those whose policy is not in effect. The first identity whose name matches a
 * callback identifier sets the password.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.ws.ProxyInvoker;
import com.evvalio.bpms.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

public class UTPasswordCallback implements CallbackHandler {
    private String id;
    /**
     * Marks an inbound interceptor; a match sets the context user only when this is true.
     */
    private boolean isIn;
    public UTPasswordCallback(String id,boolean in){
        this.id=id;
        isIn=in;
    }

    public void handle(Callback[] callbacks) throws IOException, 
    UnsupportedCallbackException {
    	CCModel ccModel=CCCache.getInstance().get(id);
    	List<String> certIds=null;
    	if("ws".equals(ccModel.getType())){
           WSConfUtil wsConf= new WSConfUtil(ccModel);
           SysIdUtil clientSysId=  wsConf.getClientSysId();
           setPass(callbacks,clientSysId.getSysId(), clientSysId.getPass(), ccModel);
           return;
    	}else{
    		String cert =ccModel.optString(WSACPolicyConfUtil.SYS_CERT);
    		// The value is read as a List of ids only when its string form is non-empty.
    		if(!UtilString.isEmpty(cert)) certIds=(List<String>) ccModel.get(WSACPolicyConfUtil.SYS_CERT);
    	}
       Iterator<CCModel> identities=null;
       if(certIds!=null&&certIds.size()>0){
    	   List<CCModel> certModels=new ArrayList<CCModel>();
    	   for(int i=0;i<certIds.size();i++){
    		   String id=certIds.get(i);
    		   CCModel cc= CCCache.getInstance().getModel(id);
    		   certModels.add(cc);
    	   }
    	   identities=certModels.iterator();
       }else{
           identities= CCCache.getInstance().getListByType2("sysidentity");
       }
       CCModel cc=null;
	       while(identities.hasNext()){
	        	cc=identities.next();
	        	if(!CCUtil.isPolicyEffect(cc)) continue;
	    	  SysIdUtil util= new SysIdUtil(cc);
	      	  if(setPass(callbacks,util.getSysId(), util.getPass(), cc)){
	      		// Records the matched identity as model id, a backslash and system id, e.g. id
	      		// "c1" with user "app" gives "c1\app".
	      		ProxyInvoker.set("cc.ws.sysId", cc.getId()+'\\'+util.getSysId());
	        	return;
	    	  }
	       }
    }
    /**
     * Scans the callbacks for one whose identifier equals a non-empty user. An empty user never
     * matches, and the first match ends the scan with true.
     */
    private  boolean setPass(Callback[] callbacks,String user ,String pass,CCModel cc){
        for (int i = 0; i < callbacks.length; i++) {
	   	   		WSPasswordCallback pc = (WSPasswordCallback)callbacks[i];
                String sysId=pc.getIdentifier();
                if(!UtilString.isEmpty(user)&&user.equals(sysId)){
                	pc.setPassword(pass);
                	if(isIn) CCUtil.setContextUser(user, cc);
                	return true;
                }
          }
        return false;
    }
}
