/*
 * Turns a mail connector's stored properties into a jodd SMTP server object and checks that a
 * session can be opened. MailHandler is a single shared instance reached through getInstance, and
 * test builds a throwaway CCModel from the properties text before passing it through fromInner.
 */
package com.evvalio.bpms.cc.connector.mail;

import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;

import jodd.mail.SendMailSession;
import jodd.mail.SimpleAuthenticator;
import jodd.mail.SmtpServer;
import jodd.mail.SmtpSslServer;

public class MailHandler extends HandlerAbst {
	private static MailHandler handler = new MailHandler();

	private MailHandler() {
	}

	public static MailHandler getInstance() {
		return handler;
	}

	@Override
	protected Object fromInner(CCModel cc) {
		String host = cc.optString(MailProfile.PROFILE_SMTPHOST);
		String port = cc.optString(MailProfile.PROFILE_SMTPPORT);
		String user = cc.optString("user");
		String pwd = cc.optString("password");
		String ssl = cc.optString(MailProfile.PROFILE_SSL);
		SimpleAuthenticator sa = null;
		// With no user, sa stays null and null is what authenticateWith receives.
		if (!UtilString.isEmpty(user)) {
			sa = new SimpleAuthenticator(user, pwd);
		}
		SmtpServer<?> ss = null;
		// Only the exact string "1" selects SMTP over SSL, and the port must parse as an integer.
		if ("1".equals(ssl)) {
			ss = SmtpSslServer.create(host, Integer.parseInt(port));
		} else {
			ss = SmtpServer.create(host, Integer.parseInt(port));
		}
		ss.authenticateWith(sa);
		return ss;
	}

	@Override
	public boolean test(String id, String properties) {
		CCModel cc = new CCModel();
		cc.setProperties(properties);
		SmtpServer<?> ss = (SmtpServer) fromInner(cc);
		SendMailSession session = ss.createSession();
		session.open();
		session.close();
		return true;
	}
}
