/*
 * Runs calls on one fixed service bean through the generic CXF invoker, adding platform checks.
 * Each call fetches the current model from CCCache, runs full access control including the IP
 * check, and invokes the bean inside FlowControl.run. It then sends a proxy event and records the
 * outcome. A failure is reported the same way and rethrown as a CXF Fault. Code running during a
 * call can store values in a per-thread map with set and read them with get; invoke empties that
 * map when the call ends.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.apps.FlowControl;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.service.invoker.AbstractInvoker;

public class ProxyInvoker extends AbstractInvoker {

  public static final String KEY_SYS_ID = "cc.ws.sysId";

  private static final Logger LOG = LogUtils.getL7dLogger(ProxyInvoker.class);
  private Object serviceBean;
  private String ccId;

  public ProxyInvoker(CCModel ccModel, Object serviceBean, String contextApp) {
    this.ccId = ccModel.getId();
    this.serviceBean = serviceBean;
  }

  @Override
  public Object getServiceObject(Exchange exchange) {
    // Every exchange gets the same bean.
    return this.serviceBean;
  }

  @Override
  public Object invoke(final Exchange exchange, final Object serviceObject, final Method method,
      final List<Object> params) {
    final CCModel ccModel = CCCache.getInstance().getModel(ccId);
    CCUtil.apiBegin(ccModel);
    try {
      // Unlike RsProxyInvoker, this uses the three-argument form, so the IP check runs.
      InvokeUtil.accessControl(ccModel, method, params);
      final Object obj = FlowControl.run(ccModel, () -> super.invoke(exchange, serviceObject, method, params));
      ExtUtil.sendProxyEvt(ccModel, method, params, obj, System.currentTimeMillis());
      CCUtil.collectSuccess(obj, ccModel, method.getName(), params, 2);
      return obj;
    } catch (Throwable e) {
      // On failure the proxy event is sent with a null result and the throwable, then the error is
      // recorded, and only then is the fault thrown.
      ExtUtil.sendProxyEvt(ccModel, method, params, null, e, System.currentTimeMillis(), new Object[0]);
      CCUtil.collectError(ccModel, method.getName(), params, e, 2);
      throw createFault(e, method, params, false);
    } finally {
      // Clearing and unsetting the map at the end of each call keeps values from one request from
      // reaching the next request on the same thread.
      if (ProxyInvoker.exec.get() != null) {
        ProxyInvoker.exec.get().clear();
        ProxyInvoker.exec.set(null);
      }
    }
  }

  @Override
  protected Fault createFault(Throwable ex, Method method, List<Object> params, boolean checked) {
    String message = ex == null ? "" : ex.getMessage();
    // The Fault message is the exception's message. If that message is null, toString is used
    // instead, and if there is no exception the message is empty. Example: new
    // IllegalStateException() gives "java.lang.IllegalStateException".
    message = ex == null ? "" : ex.getMessage() == null ? ex.toString() : ex.getMessage();
    return new Fault(message, LOG, ex);
  }

  private static final ThreadLocal<Map<String, Object>> exec = new ThreadLocal<>();

  public static void set(String key, Object v) {
    Map<String, Object> map = exec.get();
    // The map is created lazily, the first time set is called on a thread.
    if (map == null) {
      synchronized (Thread.currentThread()) {
        map = exec.get();
        if (map == null) {
          map = new HashMap<>();
          exec.set(map);
        }
      }
    }
    map.put(key, v);
  }

  public static Object get(String key) {
    Map<String, Object> map = exec.get();
    // null means either that the key is absent or that nothing has been set on this thread.
    return map == null ? null : map.get(key);
  }
}
