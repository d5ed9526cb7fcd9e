/*
 * Opens DCOM connections through j-Interop. A session is built from the model's domain, user and
 * password, and a COM server instance is then created on the model's host for its clsid. One
 * shared handler is returned by getInstance. The static block sets up j-Interop for the whole
 * process once, when the class loads. fromInner returns the created COM object, and test runs the
 * same two steps against a temporary model built from a properties string.
 */
package com.evvalio.bpms.cc.connector.com;

import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.logging.Level;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;

public class COMHandler extends HandlerAbst{
	private static COMHandler handler = new COMHandler();

	static {
		// Runs before any handler call: it turns off the library logger, disables its built-in log
		// handler and turns on auto registration, so every session created later uses these
		// settings.
		JISystem.getLogger().setLevel(Level.OFF);
		try {
			JISystem.setInBuiltLogHandler(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		JISystem.setAutoRegisteration(true);
	}
	private COMHandler() {
	}

	public static COMHandler getInstance() {
		return handler;
	}

	protected Object fromInner(CCModel model) throws UnknownHostException, JIException {
		JISession session = createSession(model,model.isLog());
		return createComObject(model,session);
	}
	
	private JISession createSession(CCModel model,boolean debug) {
		String domain = model.optString(COMProfile.PROFILE_DOMAIN);
		String user = model.optString("user");
		String passwd = model.optString("password");
		JISession session = JISession.createSession(domain,user,passwd);
		// Session security is turned on, and a 5000 ms socket timeout applies to every socket this
		// session opens.
		session.useSessionSecurity(true);
		session.setGlobalSocketTimeout(5000);
		return session;
	}

	private IJIComObject createComObject(CCModel model,JISession session) throws UnknownHostException, JIException {
		String host = model.optString(COMProfile.PROFILE_HOST);
		String clsid = model.optString(COMProfile.PROFILE_CLSID);
		// JIClsid.valueOf parses the clsid text, and the host decides which machine the server is
		// activated on.
		JIComServer comServer = new JIComServer(JIClsid.valueOf(clsid), host,
				session);
		return comServer.createInstance();
	}

	@Override
	public boolean test(String id, String properties) throws Exception {
		CCModel ccModel = new CCModel();
		ccModel.setProperties(properties);
		
		JISession session = createSession(ccModel,true);
		createComObject(ccModel, session);
		// true is returned only when no step throws; a failure reaches the caller as an exception,
		// not as false.
		JISession.destroySession(session);
		return true;
	}
}
