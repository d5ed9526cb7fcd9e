/*
 * Runs a throwaway slapd for LDAP tests. The constructor writes a slapd.conf for an mdb database
 * into a new temporary directory, picks a free port, starts the server and waits until it accepts
 * connections, so a constructed instance is ready for use. Tests bind with url() and the ADMIN and
 * PASSWORD constants, and close() stops the process, which try-with-resources calls last.
 */
package com.evvalio.bpms.cc;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An OpenLDAP server (the system's slapd) on 127.0.0.1 with an empty directory dc=example,dc=org
 * and the manager cn=admin,dc=example,dc=org / secret, for the LDAP connection tests.
 */
final class Slapd implements AutoCloseable {

	/**
	 * The path is fixed, so starting the process fails with an IOException where slapd is
	 * installed elsewhere.
	 */
	static final File SLAPD = new File("/usr/sbin/slapd");

	static final String ADMIN = "cn=admin,dc=example,dc=org";

	static final String PASSWORD = "secret";

	private final Process process;

	/**
	 * Chosen by binding port 0 and releasing it before slapd starts.
	 */
	final int port;

	Slapd() throws Exception {
		File dir = Files.createTempDirectory("cc-ldap").toFile();
		// The mdb database directory has to exist before slapd opens it.
		new File(dir, "db").mkdir();
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		String conf = "include /etc/ldap/schema/core.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\n"
				+ "suffix \"dc=example,dc=org\"\nrootdn \"" + ADMIN + "\"\nrootpw " + PASSWORD + "\ndirectory " + new File(dir, "db").getPath() + "\n";
		File confFile = new File(dir, "slapd.conf");
		Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder(SLAPD.getPath(), "-f", confFile.getPath(), "-h", "ldap://127.0.0.1:" + port + "/", "-d", "0")
				.redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		// Up to 50 attempts 100 ms apart; the first successful connect ends the constructor.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// If slapd is not reachable after about 5 seconds, the process is stopped before the
		// exception so that no server is left running.
		close();
		throw new IllegalStateException("slapd did not start, see " + new File(dir, "log"));
	}

	String url() {
		return "ldap://127.0.0.1:" + port;
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
