/*
 * Holds the state of one call on the aspect's fields. before() stamps the start time, and for
 * intercepted calls it opens an SLA collection context. afterReturning() or throwing() then send a
 * proxy event and close the context under CC.execute or CC.failing. Both use the same begin time
 * and context, and after() drops the context. The hooks must therefore run in the documented order
 * for one call before the next call's before().
 */
package com.evvalio.bpms.cc.aop;

import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.PushMetricDataCollector;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps the calls of a connector client (e.g. a SOAP port) of a CC model: the call is run by
 * around(), and for the calls the aspect intercepts, their duration goes to the service-level
 * monitor (CC.execute / CC.failing) and their outcome to the proxy listeners of the model.
 * Order of a call: before, around, afterReturning or throwing, after.
 */
public abstract class AbstCCAspect {

	protected CCModel model;

	/**
	 * Set on every call, intercepted or not.
	 */
	private long begin;

	/**
	 * Stays null for calls that are not intercepted, since only those open a context.
	 */
	private SLATimeCollectionContext sla;

	public AbstCCAspect(CCModel model) {
		this.model = model;
	}

	/**
	 * Whether this aspect records the call.
	 */
	public abstract boolean isIntercept(Joinpoint jp);

	public void before(Joinpoint jp) {
		begin = System.currentTimeMillis();
		if (isIntercept(jp)) {
			sla = PushMetricDataCollector.getInstance().begin();
		}
	}

	/**
	 * Runs the call; its result is kept in the joinpoint.
	 */
	public void around(Joinpoint jp) throws Throwable {
		// Reflective invoke wraps an exception of the target in InvocationTargetException, so the
		// error the caller later sees through throwing() depends on how err is set.
		jp.setResult(jp.getMethod().invoke(jp.getTarget(), jp.getArgs()));
	}

	public void afterReturning(Joinpoint jp) {
		if (isIntercept(jp)) {
			ExtUtil.sendProxyEvt(model, jp.getMethod(), args(jp), jp.getResult(), begin);
			PushMetricDataCollector.getInstance().collection(sla, "CC.execute", model.getAppId(), model.getId(),
					model.getName() + "[" + jp.getMethod().getName() + "]", null);
		}
	}

	/**
	 * Records a failed call, then throws its error on to the caller.
	 */
	public void throwing(Joinpoint jp) throws Throwable {
		if (isIntercept(jp)) {
			ExtUtil.sendProxyEvt(model, jp.getMethod(), args(jp), null, jp.getErr(), begin);
			PushMetricDataCollector.getInstance().collection(sla, "CC.failing", model.getAppId(), model.getId(),
					model.getName() + "[" + jp.getMethod().getName() + "]", jp.getErr());
		}
		// Rethrown even for calls that are not intercepted, so isIntercept only decides what is
		// recorded, never whether the error reaches the caller.
		throw jp.getErr();
	}

	public void after(Joinpoint jp) {
		sla = null;
	}

	private static List<Object> args(Joinpoint jp) {
		// A call with no argument array passes null to the proxy listeners, not an empty list.
		return jp.getArgs() == null ? null : Arrays.asList(jp.getArgs());
	}
}
