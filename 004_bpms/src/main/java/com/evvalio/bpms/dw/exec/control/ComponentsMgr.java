package com.evvalio.bpms.dw.exec.control;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.server.UserContext;

public class ComponentsMgr {
	
	//将模型转为结构类
	public static DataWindow getDataWindow(UserContext me ,String appId,DWModel awsdw,String defaultDwId){
		
		// If setup throws, the exception is printed and rethrown with its original cause.
		ConfigUtil cu = null;
		
		try{
			
			// Writes appId onto the caller's model, so that model is changed.
			awsdw.setAppId(appId);
			
			cu = new ConfigUtil(me, awsdw);
			
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
			
		}
		//从结构类上取到指定id的dw
		return cu.getDataWindow(defaultDwId);
	}
	
}
