/*
 * ASLP service that returns a SOAPAPI built for the connection id given in the "id" parameter. The
 * @Meta rule makes the id required and non-empty, with at most 36 characters.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.api.cc.SOAPAPI;

import java.util.Map;

public class AslpGetAPI implements ASLP {

    @Meta(parameter = "name:'id',required:true, allowEmpty:false,maxLen:36,desc:'连接配置Id'")
    @Override
    public ResponseObject call(Map<String, Object> params) {
        String id = (String) params.get("id");
        SOAPAPI api = new SOAPAPIImpl(id);
        return ResponseObject.newOkResponse().put("api", api);
    }

}
