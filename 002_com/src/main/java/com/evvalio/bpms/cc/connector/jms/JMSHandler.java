/*
 * Turns a JMS connector's settings into a javax.jms ConnectionFactory and checks it by opening a
 * connection. In JNDI mode it looks up the factory through another connector's JNDI context. In
 * any other mode it instantiates a named factory class and copies the diyData pairs onto it as
 * bean properties. A single shared instance behind a private constructor serves every caller. The
 * setting keys are the constants of JMSProfile.
 */
package com.evvalio.bpms.cc.connector.jms;

import com.evvalio.bpms.cc.CCException;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.Connector;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.connector.Util;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.util.BeanUtil;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.naming.Context;

public class JMSHandler extends HandlerAbst {

	private static JMSHandler handler = new JMSHandler();

	private JMSHandler() {

	}

	public static JMSHandler getInstance() {
		return handler;
	}

	@Override
	protected Object fromInner(CCModel model) throws Exception {
		return getConnectionFactory(model);
	}

	private Object getConnectionFactory(CCModel jo) throws Exception {
		String mode = jo.optString(JMSProfile.CONNFACTORY_MODE);
		// Compared without regard to case; any other mode, including an empty one, takes the
		// factory-class branch.
		if (JMSProfile.MODE_JNDI.equalsIgnoreCase(mode)) {
			// 通过JNDI查找
			if (Util.isBlank(jo, JMSProfile.JNDI_CC)) {
				throw new CCException("JMS JNDI CC JNDI配置不允许空");
			}
			if (Util.isBlank(jo, JMSProfile.JNDI_CONNFACTORY)) {
				throw new CCException("JMS JNDI 工厂绑定名称不允许空");
			}
			// getString is used only after both blank checks have passed.
			String jndi = jo.getString(JMSProfile.JNDI_CC);
			String jndi_cf = jo.getString(JMSProfile.JNDI_CONNFACTORY);
			Connector.JNDI c = Connector.JNDI.binding(jndi);
			Context ctx = c.getContext();
			Object cf = ctx.lookup(jndi_cf);
			// The JNDI context is closed right after the lookup; only the looked-up object is kept
			// and checked.
			c.close();
			if (cf instanceof ConnectionFactory) {
				return (ConnectionFactory) cf;
			} else {
				throw new CCException("JMS JNDI绑定[" + jndi_cf + " -> " + cf.getClass().getName() + "]不是"
						+ ConnectionFactory.class.getName() + "类型");
			}
		} else {
			// 通过工厂类
			if (Util.isBlank(jo, JMSProfile.CONNFACTORY_CLAZZ)) {
				throw new CCException("JMS连接工厂类不允许空");
			}
			// cf.app is optional; newCf picks its instantiation call by whether it is empty.
			String clazz = jo.optString(JMSProfile.CONNFACTORY_CLAZZ);
			String appId = jo.optString(JMSProfile.CF_APP);
			ConnectionFactory factory = newCf(clazz, appId);
			// Each diyData name/value pair is applied to the new factory as a bean property.
			Map<String, String> props = CCUtil.getDiyData(jo);
			BeanUtil.populateBean(factory, props);
			return factory;
		}
	}

	/**
	 * The class must have a no-argument constructor; if it is not a ConnectionFactory the cast
	 * throws ClassCastException.
	 */
	public static ConnectionFactory newCf(String clazz, String appId) throws Exception {
		Object factory = null;
		if (UtilString.isEmpty(appId)) {
			factory = ClassReflect.getInstance(clazz, new Class[] {}, new Object[] {});
		} else {
			factory = ClassReflect.getInstance(clazz, new Class[] {}, new Object[] {}, appId);
		}
		return (ConnectionFactory) factory;
	}

	@Override
	public boolean test(String id, String properties) throws Exception {
		// Builds a throwaway model from the submitted properties text, so unsaved settings can be
		// tested without touching the cache.
		CCModel ccModel = new CCModel();
		ccModel.setProperties(properties);
		ConnectionFactory cf = (ConnectionFactory) this.getConnectionFactory(ccModel);
		Connection conn = cf.createConnection();
		// close runs in finally, so the connection is released even if start or stop throws; any
		// failure propagates, so true means start and stop both succeeded.
		try {
			conn.start();
			conn.stop();
		} finally {
			conn.close();
		}
		return true;
	}

}
