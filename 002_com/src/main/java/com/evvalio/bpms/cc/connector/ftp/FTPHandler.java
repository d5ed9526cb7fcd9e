/*
 * Creates FTP client objects for connection profiles and tests a profile by logging in. fromInner
 * picks FTPS when the "ssh" property is "1" and plain FTP otherwise. When logging is on it echoes
 * protocol commands to standard output. It also sets the control encoding from the profile. test
 * binds a temporary model and returns the login result.
 */
package com.evvalio.bpms.cc.connector.ftp;

import com.evvalio.bpms.cc.Connector;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPHandler extends HandlerAbst {
	private static FTPHandler handler = new FTPHandler();

	private FTPHandler() {
	}

	public static FTPHandler getInstance() {
		return handler;
	}

	protected Object fromInner(CCModel model)
			throws NoSuchAlgorithmException, IOException {
		// Only the exact string "1" selects FTPS; an empty or any other value gives a plain
		// FTPClient.
		boolean ssl = "1".equals(model.optString("ssh"));
		FTPClient client = ssl ? new FTPSClient() : new FTPClient();
		if (model.isLog()) {
			client.addProtocolCommandListener(new PrintCommandListener(
					new PrintWriter(System.out)));
		}
		client.setControlEncoding(model.optString(FTPProfile.PROFILE_REMOTE_ENCODING));
		return client;
	}

	@Override
	public boolean test(String id, String properties) throws Exception {

		CCModel model = new CCModel();
		model.setProperties(properties);

		Connector.FTP ftp = Connector.FTP.binding(model);

		try {
			// The login result is returned as is, and close runs even when login throws.
			return ftp.login();
		} finally {
			ftp.close();
		}
	}

}
