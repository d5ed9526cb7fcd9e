/*
 * Routes every call on a web-service port through a SOAPAspect built from the connector model.
 * Each call is wrapped in a Joinpoint holding the arguments, the target port and the method, then
 * passed through before, around and afterReturning, or through throwing, and finally after.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.bpms.cc.aop.Joinpoint;
import com.evvalio.bpms.cc.model.CCModel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WSInvokeHandler implements InvocationHandler {

	private CCModel model;
	private Object port;

	public WSInvokeHandler(CCModel cc, Object port) {
		this.model = cc;
		this.port = port;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		SOAPAspect pcb = new SOAPAspect(model);
		Joinpoint jp = new Joinpoint();
		jp.setArgs(args);
		jp.setTarget(port);
		jp.setMethod(method);

		pcb.before(jp);
		// invoke does not rethrow the caught error itself; only an exception raised by throwing or
		// after leaves this method, and otherwise the joinpoint's result is returned.
		try {
			pcb.around(jp);
			pcb.afterReturning(jp);
		} catch (Throwable ex) {
			Throwable x = ex;
			// Reflective calls wrap the real failure, so it is unwrapped before the aspect sees
			// it.
			if (x instanceof InvocationTargetException)
				x = ((InvocationTargetException) x).getTargetException();
			jp.setErr(x);
			pcb.throwing(jp);
		} finally {
			pcb.after(jp);
		}
		return jp.getResult();
	}

	public Object getPort() {
		return this.port;
	}

}
