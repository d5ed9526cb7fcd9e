/*
 * Implemented by each service class; ASLPExecuter creates one per call through its no-argument
 * constructor and reports a null result as an error.
 */
package com.evvalio.apps.resource.interop.aslp;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

/**
 * An ASLP service: a call between apps, addressed as aslp://appId/serviceName. The parameters of
 * {@link #call(Map)} are declared with {@link Meta} and checked before the call.
 */
public interface ASLP {

	ResponseObject call(Map<String, Object> params);
}
