/*
 * Contract for audit sinks: append records one LogModel, and query writes a filtered page of audit
 * entries into the given ResponseObject.
 */
package com.evvalio.bpms.commons.log.auditing;

import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

public interface AuditAppender {
	
    public void append(LogModel logModel);
    
	void query(UserContext me, int audittype, JSONObject Q, int start, int limit, ResponseObject responseObject);
}
