/*
 * Forms the base for connector handlers. from() checks the CC licence and then calls the
 * subclass's fromInner. A static registry that all subclasses share keeps objects by id.
 */
package com.evvalio.bpms.cc.connector;

import com.evvalio.bpms.cc.CCException;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.Quota;
import com.evvalio.exception.AWSQuotaException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class HandlerAbst{

	/**
	 * One map for every subclass, so the same id used by two handlers refers to a single entry.
	 */
	private static Map<String,Object> _list = new ConcurrentHashMap<String,Object>();
	
	protected abstract Object fromInner(CCModel jo) throws Exception;
	
	public Object from(CCModel jo) throws CCException{
		// The licence check runs before the try, so an AWSQuotaException reaches the caller
		// without being wrapped in CCException.
		if(!Quota.isCCService()){
			throw new AWSQuotaException("许可未授权CC功能");
		}
		try{
			return fromInner(jo);
		}catch(Exception e){
			throw new CCException(e);
		}
	}
	
	protected String getString(CCModel cc, String key){
		return CCUtil.getString(cc, key);
	}
	
	public abstract boolean test(String id, String type) throws Exception;
	
	protected Object regist(String id, Object factory){
		// Returns the object that was registered before under this id, or null. ConcurrentHashMap
		// rejects null ids and null factories.
		return _list.put(id, factory);
	}
	
	protected Object lookup(String id){
		return _list.get(id);
	}
	
	protected Object unRegist(String id){
		return _list.remove(id);
	}
}
