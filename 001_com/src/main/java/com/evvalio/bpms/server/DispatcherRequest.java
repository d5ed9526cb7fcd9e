/*
 * Keeps one RequestContext per thread: bind stores it, and getContext and getUserContext read it
 * back on that same thread only. unbind removes it. A thread that never bound a request, or has
 * unbound it, reads null from both getters.
 */
package com.evvalio.bpms.server;

/**
 * Holds the request that the current thread handles. The code that dispatches a command binds
 * the RequestContext before it calls the command and unbinds it in a finally block, so that any
 * code below the command can reach the caller without passing it along.
 */
public final class DispatcherRequest {

	private static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<RequestContext>();

	private DispatcherRequest() {
	}

	/**
	 * Binds the request to the current thread
	 */
	public static void bind(RequestContext context) {
		CONTEXT.set(context);
	}

	/**
	 * Unbinds the request of the current thread
	 */
	public static void unbind() {
		// remove drops the thread's entry entirely rather than storing null, so the thread keeps
		// no reference to the finished request.
		CONTEXT.remove();
	}

	/**
	 * The request of the current thread, null outside a request
	 */
	public static RequestContext getContext() {
		return CONTEXT.get();
	}

	/**
	 * The user of the request of the current thread, null outside a request or without session
	 */
	public static UserContext getUserContext() {
		RequestContext context = CONTEXT.get();
		return context == null ? null : context.getUserContext();
	}
}
