/*
 * An AWSException subclass reporting API error code 530 that can also hold the AppContext
 * involved. The message-only constructor leaves that context null, so getApp may return null.
 */
package com.evvalio.exception;

import com.evvalio.apps.resource.AppContext;

public class AppContainerException extends AWSException {

	private static final long serialVersionUID = 1L;

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_530;
	}
	
	private AppContext app;
	
	public AppContainerException(String message) {
		super(message);
	}
	
	public AppContainerException(String message,AppContext app) {
		super(message);
		this.app = app;
	}
	
	public AppContainerException(Throwable cause,AppContext app) {
		super(cause);
		this.app = app;
	}

	public AppContext getApp() {
		return app;
	}
}
