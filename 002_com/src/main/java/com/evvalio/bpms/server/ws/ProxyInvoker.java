/*
 * Wraps each call to a published SOAP service method. When the server runs in old mode and the
 * policy asks for it, the wrapper first checks a WS-Security username token. It then calls the
 * service bean through the parent invoker under the bound application's class loader, records SLA
 * metrics and sends an extension event. It writes an audit entry at level 5 on success or 9 on
 * failure, and any failure is turned into a CXF fault. A per-thread parameter map, filled by set
 * and read by get, supplies the audit operator and is cleared once the service call finishes.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.connector.ws.PolicyUtil;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.PushMetricDataCollector;
import com.evvalio.bpms.commons.login.control.ValidateIdentity;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.FaultMode;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.service.invoker.AbstractInvoker;
import org.apache.ws.security.WSUsernameTokenPrincipal;

public class ProxyInvoker extends AbstractInvoker {

	/**
	 * 传递参数集的线程变量
	 */
	private static final ThreadLocal<Map<String, Object>> exec = new ThreadLocal<Map<String, Object>>();

	/**
	 * Key under which a caller system id can be stored with set; audit prefers it over the
	 * security-context principal as the operator.
	 */
	public static final String KEY_SYS_ID = "cc.ws.sysId";

	private static final Logger LOG = LogUtils.getL7dLogger(ProxyInvoker.class);

	private Object serviceBean;

	private CCModel ccModel;

	private boolean userCheck = false;// 用户身份认证开关

	private String contextApp;

	public ProxyInvoker(CCModel ccModel, boolean audit, Object serviceBean, String contextApp) {
		this.ccModel = ccModel;
		this.serviceBean = serviceBean;
		WSConfUtil util = new WSConfUtil(ccModel);
		PolicyUtil pu = util.getPolicyUtil();
		// A missing policy leaves the credential check off.
		userCheck = pu != null && pu.isRecUT();// 验证授权开关
		this.contextApp = contextApp;
	}

	@Override
	public Object getServiceObject(Exchange exchange) {
		return serviceBean;
	}

	/**
	 * 代理调用
	 */
	@Override
	public Object invoke(Exchange exchange, Object serviceObject, Method m, List<Object> params) {
		String ip = DispatcherRequest.getContext().getIp();// 调用IP
		/**
		 * check
		 */
		try {
			// A failed check is audited at level 9 and marked as an unchecked application fault
			// before throwing, so the service method is never reached.
			check(exchange, m, params);
		} catch (Exception e) {
			audit(exchange, m, ip, 9, e.getMessage());
			exchange.getInMessage().put(FaultMode.class, FaultMode.UNCHECKED_APPLICATION_FAULT);
			throw createFault(e, m, params, false);
		}
		/* /method check */
		Object obj = null;
		/**
		 * 性能采集
		 */
		SLATimeCollectionContext ctx = PushMetricDataCollector.getInstance().begin();
		// Kept so the finally block can restore it; otherwise the application's loader would stay
		// on this thread after the call.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			if (contextApp != null) {
				AppContext app = SDK.getAppAPI().getAppContext(contextApp);
				if (app != null) {
					Thread.currentThread().setContextClassLoader(app.getBindClassLoader());
				}
			}
			obj = super.invoke(exchange, serviceObject, m, params);
			ExtUtil.sendProxyEvt(ccModel, m, params, obj, System.currentTimeMillis());
			// The metric label is built as model name plus method in brackets, e.g. model "Order"
			// and method "create" give "Order[create]".
			PushMetricDataCollector.getInstance().collection(ctx, "CC.SR.execute", ccModel.getAppId(), ccModel.getId(), ccModel.getName() + "[" + m.getName() + "]", null);
			audit(exchange, m, ip, 5, "");
		} catch (Throwable e) {
			ExtUtil.sendProxyEvt(ccModel, m, params, obj, e, System.currentTimeMillis());
			System.err.println("服务[" + ccModel.getId() + "]调用失败：" + e);
			// Failure details are audited as JSON holding the error message and, when given, the
			// call parameters.
			JSONObject jo = new JSONObject();
			jo.put("err", ExceptionUtil.getMessage(e));
			if (params != null) {
				jo.put("params", params);
			}
			audit(exchange, m, ip, 9, jo.toString());
			PushMetricDataCollector.getInstance().collection(ctx, "CC.SR.failing", ccModel.getAppId(), ccModel.getId(), ccModel.getName() + "[" + m.getName() + "]", e);
			throw createFault(e, m, params, false);
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
			if (exec.get() != null) {
				exec.get().clear();
				exec.set(null);
			}
		}
		return obj;
	}

	/**
	 * Does nothing unless old mode and userCheck are both on; credentials then come from the wss4j
	 * principal result, and a missing token, empty user or empty password is rejected.
	 */
	private void check(Exchange exchange, Method m, List<Object> params) throws Exception {
		// 老的验证模式中，用户名密码的验证需要自行处理
		if (WsServer.oldMode()) {
			// 验证权限
			if (userCheck) {// 开启验证模块
				WSUsernameTokenPrincipal ut = (WSUsernameTokenPrincipal) exchange.getInMessage().get("wss4j.principal.result");
				if (ut == null) {
					throw new Exception("请提供用于WS-Security认证的用户名和密码，该用户是AWS组织建模产生的任何合法账户，请联系AWS管理员");
				}
				String user = ut.getName();
				String pwd = ut.getPassword();
				if (user == null || "".equals(user)) {
					throw new Exception("请提供用于WS-Security用户名/密码验证的用户，该用户是AWS组织建模产生的任何合法账户");
				}
				if (pwd == null || "".equals(pwd)) {
					throw new Exception("请提供用于WS-Security用户名/密码验证的密码，该密码是AWS账户的对应密码");
				}
				ValidateIdentity lc = new ValidateIdentity();
				// 验证用户身份
				int r = lc.validate(null, user, pwd, null, null, null, true, null).getStatus();
				if (r == 2) {
					throw new Exception("超过认证失败次数，账户被冻结");
				}
				if (r == 99) {
					return;// 验证通过
				} else {
					throw new Exception("用户名或密码认证不通过，请根据WS-Security协议提交AWS授予您的用户名密码信息");
				}
			}
		}
	}

	/**
	 * 审计log
	 * 
	 * @param exchange
	 * @param m
	 * @param ip
	 */
	private void audit(Exchange exchange, Method m, String ip, int level, String info) {
		// Auditing is controlled by the model's "audit" flag.
		if (!ccModel.getBoolean("audit")) {// 检查是否开启审计
			return;
		}
		LogModel lg = new LogModel();
		lg.setLogCatalog("cc");
		// Operator comes from the thread map first, then from the security-context principal; if
		// neither gives a value no operator is set.
		String user = (String) get(KEY_SYS_ID);// 从参数中获取
		if (!UtilString.isEmpty(user)) {
			lg.setOpUser(user);
		} else {
			SecurityContext sc = exchange.getInMessage().get(SecurityContext.class);// 从安全认证中获取
			if (sc != null && sc.getUserPrincipal() != null) {
				user = sc.getUserPrincipal().getName();
				if (user != null) {
					lg.setOpUser(user);
				}
			}
		}
		lg.setOpIp(ip);
		lg.setLogObj(ccModel.getId());
		lg.setOp("call");
		lg.setOpLevel(level);
		lg.setOpInfo(info);
		// The method name in ext1 separates entries for different operations of the same service.
		lg.setExt1(m.getName());
		Auditor.log(lg);
	}

	protected Fault createFault(Throwable ex, Method m, List<Object> params, boolean checked) {
		String message = ex == null ? "" : ex.getMessage();
		// Uses toString when the throwable has no message, and an empty string for a null
		// throwable.
		message = ex == null ? "" : ex.getMessage() == null ? ex.toString() : ex.getMessage();
		return new Fault(message, LOG, ex);
	}

	/**
	 * Creates the calling thread's map on first use; entries stay until invoke clears them.
	 */
	public static void set(String key, Object v) {
		Map<String, Object> map = exec.get();
		if (map == null) {
			synchronized (Thread.currentThread()) {
				if (exec.get() == null) {
					map = new HashMap<String, Object>();
					exec.set(map);
				}
			}
		}
		map.put(key, v);
	}

	/**
	 * Null when this thread has no map or the key is absent.
	 */
	public static Object get(String key) {
		Map<String, Object> map = exec.get();
		return map == null ? null : map.get(key);
	}
}
