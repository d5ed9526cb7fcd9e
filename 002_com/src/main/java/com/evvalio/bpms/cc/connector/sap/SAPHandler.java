/*
 * Singleton SAP connector handler built on HandlerAbst. The one instance is created when the class
 * loads, and every caller shares it through getInstance.
 */
package com.evvalio.bpms.cc.connector.sap;

import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;

import java.util.Hashtable;

public class SAPHandler extends HandlerAbst {
    private static SAPHandler handler = new SAPHandler();
    private static Hashtable _poolList = new Hashtable();

    /**
     * Private so that getInstance stays the only way to reach a handler.
     */
    private SAPHandler() {
    }

    public static SAPHandler getInstance() {
        return handler;
    }

    @Override
    protected Object fromInner(CCModel model) {
        return null;
    }

    @Override
    public boolean test(String id, String properties) throws Exception {
        CCModel model = new CCModel();
        // The properties text is loaded into a fresh CCModel so that optString can read each SAP
        // setting by key.
        model.setProperties(properties);
        String client = model.optString("client");
        String user = model.optString("user");
        String password = model.optString("password");
        String lang = model.optString("lang");
        String ashost = model.optString("ashost");
        String sysnr = model.optString("sysnr");
        return false;
    }
}
