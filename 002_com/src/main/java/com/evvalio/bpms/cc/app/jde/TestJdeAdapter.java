/*
 * Manual run that starts the platform engine, binds an Adapter.JDE by id, sends one callmethod
 * request carrying five named params, and prints the XML reply.
 */
package com.evvalio.bpms.cc.app.jde;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.sdk.local.SDK;

public class TestJdeAdapter {
	
	public static void main(String[] args) throws Exception {
		SDK.getPlatformAPI().getAWSEngine().startup(null);
		Adapter.JDE jde = Adapter.JDE.binding("00a348b1b208c8a37440381b2c155836");
		StringBuilder xmlRequest = new StringBuilder();
		// Unlike the getmeta probe in JdeHandler.test, this body uses type callmethod and lists
		// params. The param values, including their blanks and leading spaces, are sent exactly as
		// written.
		xmlRequest.append("<jdeRequest type=\"callmethod\">");
		xmlRequest.append("   <callMethod name=\"RetrieveSupplyQuanitity\">");
		xmlRequest.append("      <params>");
		xmlRequest.append("         <param name=\"szIdentifier2ndItem_LITM\">DZQ0001</param>"); 
		xmlRequest.append("         <param name=\"cLotStatusCode_LOTS\"> </param>");             
		xmlRequest.append("         <param name=\"szLot_LOTN\"> </param>");               
		xmlRequest.append("         <param name=\"szLocation_LOCN\">JO101N</param>");          
		xmlRequest.append("         <param name=\"szCostCenter_MCU\">       50001</param>");    
		xmlRequest.append("      </params>");
		xmlRequest.append("   </callMethod>");
		xmlRequest.append("</jdeRequest>");
		String xmlResponse = jde.execute(xmlRequest.toString());
		System.out.println("收到返回数据:" + xmlResponse);
	}

}
