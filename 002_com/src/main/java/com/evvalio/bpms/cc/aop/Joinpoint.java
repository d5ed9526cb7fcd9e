/*
 * A mutable holder passed through the hooks of AbstCCAspect: around() stores the result here, and
 * throwing() rethrows err, so err must be set before throwing() runs.
 */
package com.evvalio.bpms.cc.aop;

import java.lang.reflect.Method;

/**
 * One intercepted call of a connector client: the method, its target and arguments, and its result
 * or error once it ran.
 */
public class Joinpoint {
	private Object target;
	private Method method;
	private Object[] args;
	private Object result;
	private Throwable err;

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Throwable getErr() {
		return err;
	}

	public void setErr(Throwable err) {
		this.err = err;
	}
}
