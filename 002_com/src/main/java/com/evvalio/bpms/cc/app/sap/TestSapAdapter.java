/*
 * Manual run that starts the platform engine, binds an Adapter.SAP by id, and sends one XML
 * request built piece by piece. The root element plays the role of the element that
 * SapHandler.test names after rfcName. INPUT carries three filled values, and TABLES/OUTPUT/item
 * names the output fields with empty elements. execute returns the reply as a String, which is
 * printed with a label.
 */
package com.evvalio.bpms.cc.app.sap;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.sdk.local.SDK;

public class TestSapAdapter {
	
	public static void main(String[] args) throws Exception {
		SDK.getPlatformAPI().getAWSEngine().startup(null);
		Adapter.SAP sap = Adapter.SAP.binding("0194a0a6b28916625682525a12f79214");
		StringBuilder xmlRequest = new StringBuilder();
		xmlRequest.append("<ZSD_RRS_INT_01>"); 
		// The newline and space strings only indent the XML text; the data lies in the elements
		// and their order.
		xmlRequest.append("\n  ");
		xmlRequest.append("<INPUT>"); 
		xmlRequest.append("\n    ");
		// INPUT is nested inside INPUT here; the inner one holds the three filled values.
		xmlRequest.append("<INPUT>");
		xmlRequest.append("\n      ");
		xmlRequest.append("<ERDAT>");
		xmlRequest.append("2011-02-18");
		xmlRequest.append("</ERDAT>");
		xmlRequest.append("\n      ");
		xmlRequest.append("<ERZET_L>");
		xmlRequest.append("09:00:00");
		xmlRequest.append("</ERZET_L>");
		xmlRequest.append("\n      ");
		xmlRequest.append("<ERZET_H>");
		xmlRequest.append("14:00:00");
		xmlRequest.append("</ERZET_H>");
		xmlRequest.append("\n    ");
		xmlRequest.append("</INPUT>");    
		xmlRequest.append("\n  ");
		xmlRequest.append("</INPUT>");        
		xmlRequest.append("\n  ");
		xmlRequest.append("<TABLES>");      
		xmlRequest.append("\n    ");
		xmlRequest.append("<OUTPUT>");      
		xmlRequest.append("\n      ");
		// Every field under item is left empty, so this row only names the expected fields, ADD1
		// to ADD3 included.
		xmlRequest.append("<item>");      
		xmlRequest.append("\n        ");
		xmlRequest.append("<BSTNK>");
		xmlRequest.append("</BSTNK>");
		xmlRequest.append("\n        ");
		xmlRequest.append("<MATNR>");
		xmlRequest.append("</MATNR>");
		xmlRequest.append("\n        ");
		xmlRequest.append("<KWMENG>");
		xmlRequest.append("</KWMENG>");
		xmlRequest.append("\n        ");
		xmlRequest.append("<ERDAT>");
		xmlRequest.append("</ERDAT>");
		xmlRequest.append("\n        ");
		xmlRequest.append("<ERZET>");
		xmlRequest.append("</ERZET>");
		xmlRequest.append("\n        ");
		xmlRequest.append("<LFIMG>");
		xmlRequest.append("</LFIMG>");
		xmlRequest.append("\n        ");
		xmlRequest.append("<VBELN_DN>");
		xmlRequest.append("</VBELN_DN>");
		xmlRequest.append("\n        ");
		
		xmlRequest.append("<ADD1>");
		xmlRequest.append("</ADD1>");
		
		xmlRequest.append("\n        ");
		
		xmlRequest.append("<ADD2>");
		xmlRequest.append("</ADD2>");
		
		xmlRequest.append("\n        ");
		
		xmlRequest.append("<ADD3>");
		xmlRequest.append("</ADD3>");
		
		
		
		
		
		
		xmlRequest.append("\n      ");
		xmlRequest.append("</item>");      
		xmlRequest.append("\n    ");
		xmlRequest.append("</OUTPUT>");      
		xmlRequest.append("\n  ");
		xmlRequest.append("</TABLES>"); 
		xmlRequest.append("\n");
		xmlRequest.append("</ZSD_RRS_INT_01>");
		// The whole request is passed as one string.
		String xmlResponse = sap.execute(xmlRequest.toString());
		System.out.println("收到返回数据:" + xmlResponse);
	}

}
