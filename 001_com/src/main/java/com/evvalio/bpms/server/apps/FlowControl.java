package com.evvalio.bpms.server.apps;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.AWSException;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Limits how many calls of one published service (a CC model) run at once: the property
 * maxConcurrent of the model (0 or none: no limit). A call over the limit is refused at once.
 */
public final class FlowControl {

	public static final String MAX_CONCURRENT = "maxConcurrent";

	private static final Map<String, Semaphore> permits = new ConcurrentHashMap<String, Semaphore>();

	private static final Map<String, Integer> limits = new ConcurrentHashMap<String, Integer>();

	private FlowControl() {
	}

	/**
	 * Runs the call under the service's limit.
	 *
	 * @throws AWSException when the service already runs its maximum of calls
	 */
	public static Object run(CCModel model, Callable<Object> call) throws Exception {
		int max = model == null ? 0 : model.getInt(MAX_CONCURRENT);
		if (max <= 0) {
			return call.call();
		}
		Semaphore s = semaphore(model.getId(), max);
		if (!s.tryAcquire()) {
			throw new AWSException("服务[" + model.getName() + "]的并发调用已达上限[" + max + "]，请稍后再试");
		}
		try {
			return call.call();
		} finally {
			s.release();
		}
	}

	private static synchronized Semaphore semaphore(String id, int max) {
		Integer old = limits.get(id);
		Semaphore s = permits.get(id);
		if (s == null || old == null || old.intValue() != max) {
			// a changed limit takes effect for the calls that start from now on
			s = new Semaphore(max);
			permits.put(id, s);
			limits.put(id, max);
		}
		return s;
	}
}
