/*
 * Holds the server as one shared instance and moves it through a status of IDLE, STARTING, READY,
 * PAUSING and STOPPING. startup runs its steps in a fixed order and ends with READY.
 * suspendService and resumeService switch only between READY and PAUSING. shutdown undoes the
 * start in turn and returns to IDLE. It can be reached by a call or by the JVM hook, and its
 * status check makes a repeated call do nothing. Every status change goes through setStatus, which
 * tells the PropertyChangeListeners.
 */
package com.evvalio.bpms.server;

import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.LifecycleListener;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.bpms.commons.database.DBPoolsManager;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.sla.AWSSLAService;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.server.apps.AppClassLoader;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.netty.FileServer;
import com.evvalio.bpms.server.netty.MainServer;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.DBSql;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server process. Started from its working directory (the bin folder of the installation,
 * holding conf/), it reads the settings, opens the database and creates the schema from
 * ../sql/*.sql, loads the apps of ../apps/install/, registers their commands and serves them on
 * the main server port: HTTP (/r/w, /r/jd, /r/uf, /r/df) and serialized Exchange messages.
 * Typed console commands are read when mainServer shell is on.
 */
public final class AWSServer implements AWSServerInterface, AWSServerNodeInterface {

	private static final long serialVersionUID = 1L;

	/**
	 * Created eagerly with the class; the private constructor makes this the only instance.
	 */
	private static final AWSServer INSTANCE = new AWSServer();

	/**
	 * The folder of the schema files, relative to the working directory.
	 */
	public static final String DIR_SQL = "../sql/";

	/**
	 * Read without a lock by the status getters; volatile makes every write visible to them at
	 * once.
	 */
	private volatile int status = STATUS_IDLE;

	private long startBeginTime;

	private long startEndTime;

	private long shutdownBeginTime;

	private transient PropertyChangeSupport changes = new PropertyChangeSupport(this);

	private transient MainServer mainServer;

	private transient FileServer fileServer;

	/**
	 * Set in startup and cleared in shutdown, like the two servers above it.
	 */
	private transient ScheduledExecutorService sessionSweeper;

	private AWSServer() {
	}

	public static AWSServer getInstance() {
		return INSTANCE;
	}

	public static void main(String[] args) {
		// Any failure, errors included, is printed, the exit code is set to 1 and errDown reports
		// the failed start.
		try {
			AWSServer.getInstance().startup(args);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			Console._exitCode = 1;
			ShutdownAWSServer.errDown("AWS Server start failed [" + e + "]");
		}
	}

	@Override
	public void startup(String[] args) throws Exception {
		// Only the check and the switch to STARTING hold the lock, so a second concurrent call
		// fails here while the long start runs unlocked.
		synchronized (this) {
			if (status != STATUS_IDLE) {
				throw new IllegalStateException("AWS Server is running");
			}
			startBeginTime = System.currentTimeMillis();
			setStatus(STATUS_STARTING);
		}
		// From here on, an exception leaves the status at STARTING, and if it comes before the
		// hook below, no hook is added. main then reports the failure, and a new startup call is
		// refused by the check above.
		IniSystem.initEngine();
		ConsolePrinter.info("AWS Server [" + getAWSVersion() + "] starting, home [" + new File("..").getCanonicalPath() + "]");

		// openDatabase starts the pool before runSchema opens its connection, and the schema runs
		// before the session cache and the apps load, so whatever the .sql files create is in
		// place when they start.
		openDatabase();
		runSchema(new File(DIR_SQL));
		SessionCache.load();

		loadApps();
		RegisterListener.registerConsoleCommandPaser();

		fileServer = new FileServer(AWSServerConf.getFileServerPort());
		fileServer.start();
		mainServer = new MainServer(AWSServerConf.getMainServerPort());
		mainServer.start();

		// The hook calls shutdown when the JVM ends; after an explicit shutdown the status is IDLE
		// and the call returns at once.
		Runtime.getRuntime().addShutdownHook(new Thread("AWS-Shutdown") {
			@Override
			public void run() {
				shutdown();
			}
		});

		// A daemon thread, so the sweeper never keeps the JVM alive on its own.
		sessionSweeper = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "AWS-SessionTimeout");
				t.setDaemon(true);
				return t;
			}
		});
		// The first run comes one minute after start, then one minute after each run ends. The
		// catch matters because a scheduled task that throws is never run again.
		sessionSweeper.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					new SessionImpl().closeTimeoutSessions();
				} catch (RuntimeException e) {
					e.printStackTrace(System.err);
				}
			}
		}, 1, 1, TimeUnit.MINUTES);

		startEndTime = System.currentTimeMillis();
		setStatus(STATUS_READY);
		ConsolePrinter.info("AWS Server ready, port [" + AWSServerConf.getMainServerPort() + "], " + (startEndTime - startBeginTime) + "ms");
		if (AWSServerConf.isMainServerShell()) {
			new WFSConsole(null).start();
		}
	}

	/**
	 * Creates the database named in the url when it is missing (MySQL/MariaDB), then opens the pool.
	 */
	private void openDatabase() throws SQLException {
		if (AWSServerConf.isMySQL()) {
			Matcher m = Pattern.compile("^(jdbc:[a-z]+://[^/]+/)([A-Za-z0-9_$]+)(.*)$").matcher(AWSServerConf.getDatabaseUrl());
			if (m.matches()) {
				Connection conn = DriverManager.getConnection(m.group(1) + m.group(3), AWSServerConf.getDatabaseUsername(), AWSServerConf.getDatabasePassword());
				try {
					Statement st = conn.createStatement();
					st.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + m.group(2) + "` DEFAULT CHARACTER SET utf8mb4");
					st.close();
				} finally {
					// Closed even when the CREATE fails; the SQLException then leaves startup.
					conn.close();
				}
			}
		}
		DBPoolsManager.getInstance().init();
	}

	/**
	 * Runs every *.sql file of the folder in name order. Statements end with ";" at the end of a
	 * line; lines starting with "--" are comments. A statement that fails is reported and the
	 * next one runs, so that the files can run at every start (CREATE TABLE IF NOT EXISTS, seed
	 * rows with INSERT IGNORE).
	 */
	private void runSchema(File dir) throws IOException {
		File[] files = dir.listFiles();
		// Null when the folder is missing or is not a folder; startup then goes on without a
		// schema.
		if (files == null) {
			ConsolePrinter.warn("Not find [" + dir.getPath() + "]");
			return;
		}
		// Files sort by the text of their paths, so "10.sql" runs before "2.sql"; padded names
		// such as "02.sql" keep numeric order.
		Arrays.sort(files);
		// One connection serves all files and is closed in finally; an IOException from
		// readAllLines stops startup.
		Connection conn = DBSql.open();
		try {
			for (File f : files) {
				if (!f.isFile() || !f.getName().endsWith(".sql")) {
					continue;
				}
				int ok = 0;
				int failed = 0;
				List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
				StringBuilder sql = new StringBuilder();
				for (String line : lines) {
					String t = line.trim();
					// Blank lines are skipped only before a statement starts and are kept inside
					// one. A line that starts with "--" is dropped anywhere, but a comment after
					// code stays in the text, and a line ending in such a comment does not end the
					// statement.
					if (t.startsWith("--") || (t.length() == 0 && sql.length() == 0)) {
						continue;
					}
					sql.append(line).append('\n');
					if (t.endsWith(";")) {
						String s = sql.toString().trim();
						// The trailing ";" is cut off before execution, so the lines "CREATE TABLE
						// t (", "id INT" and ");" run as "CREATE TABLE t (\nid INT\n)". Text after
						// the last ";" of a file is never run.
						s = s.substring(0, s.length() - 1);
						sql.setLength(0);
						try {
							Statement st = conn.createStatement();
							try {
								st.execute(s);
							} finally {
								st.close();
							}
							ok++;
						} catch (SQLException e) {
							failed++;
							ConsolePrinter.warn("[" + f.getName() + "]" + e.getMessage());
						}
					}
				}
				ConsolePrinter.info("[" + f.getName() + "][" + ok + " statements]" + (failed > 0 ? "[" + failed + " failed]" : ""));
			}
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Reads the apps of ../apps/install/, starts them (their plugins are registered then) and
	 * registers their commands. The platform's own classes (the server classpath) belong to the
	 * platform app; an app with jars in its lib folder gets its own class loader.
	 */
	private void loadApps() {
		final ClassLoader system = AWSServer.class.getClassLoader();
		AppsAPIManager.getInstance().setClassLoaderFactory(new Function<AppContext, ClassLoader>() {
			@Override
			public ClassLoader apply(AppContext app) {
				// app.getPath() is joined straight to "lib", so it must end with a separator. A
				// missing lib folder, or one with no .jar, gives null; a single jar is enough to
				// get an AppClassLoader for the folder.
				File lib = new File(app.getPath() + "lib");
				String[] jars = lib.list();
				if (jars == null) {
					return null;
				}
				for (String jar : jars) {
					if (jar.endsWith(".jar")) {
						return AppClassLoader.create(app, lib, system);
					}
				}
				return null;
			}
		});
		AppsResource.loadAll();
		final AppContext platform = AppsAPIManager.getInstance().getRootApp();
		if (platform == null) {
			ShutdownAWSServer.errDown("Not find app [" + AppsAPIManager.ROOT_APP_ID + "] under [../apps/install/]");
		}
		// every app that starts (now or later from the console) gets its commands and templates;
		// the controllers of the server classpath in the package named by another app's id
		// (com.evvalio.apps.xxx) belong to that app, the others to the platform
		AppServiceController.regist(platform, "commands", new LifecycleListener() {
			@Override
			public void start(final AppContext app) {
				// There are three cases. The platform loads with the server loader and keeps only
				// classes no other app owns. An app with its own AppClassLoader loads all its
				// classes with no filter. Any other app loads with the server loader, keeps only
				// the classes it owns, and loads them only if its id is a package name.
				ClassLoader cl = app == platform ? system : app.getBindClassLoader();
				Predicate<String> filter = null;
				if (app == platform) {
					filter = new Predicate<String>() {
						@Override
						public boolean test(String className) {
							return ownerApp(className, platform) == null;
						}
					};
				} else if (!(cl instanceof AppClassLoader)) {
					filter = new Predicate<String>() {
						@Override
						public boolean test(String className) {
							AppContext owner = ownerApp(className, platform);
							return owner != null && owner.getId().equals(app.getId());
						}
					};
				}
				// An app with no jars and an id like "_bpm.portal" or "crm" loads no controllers,
				// but it still gets its templates below.
				if (app == platform || cl instanceof AppClassLoader || isPackageId(app)) {
					AppsLoader.getInstance().load(app, app == platform || cl instanceof AppClassLoader ? cl : system, filter);
					AppLoader loader = AppsLoader.getInstance().getAppLoader(app.getId());
					if (app == platform || loader.getAppController().size() > 0) {
						ConsolePrinter.info("[" + app.getId() + "]Controller[" + loader.getAppController().size() + "],Command[" + loader.getCmds().size() + "]");
					}
				}
				HtmlPageTemplate.loadInstancesByApp(app.getId());
				HtmlFormTemplate.loadInstancesByApp(app.getId());
			}
		});
		AppServiceController.getInstance().start();
		// Apps that did not become active are listed with their runtime state, and the start goes
		// on.
		for (AppContext app : AppsResource.getInstalledApps()) {
			if (!AppsAPIManager.getInstance().isActive(app)) {
				ConsolePrinter.warn("[" + app.getId() + "][" + app.getRuntimeState() + "]");
			}
		}
	}

	/**
	 * An app whose id is a package name (not a platform app "_bpm.xxx") may hold classes on the
	 * server classpath under that package.
	 */
	private static boolean isPackageId(AppContext app) {
		// Examples: "_bpm.platform" fails on the "_", "crm" has no dot, ".crm" has its dot at
		// position 0, and "com.evvalio.apps.crm" passes.
		return !app.getId().startsWith("_") && app.getId().indexOf('.') > 0;
	}

	/**
	 * The installed app (other than the platform) whose id is the package of the class or one of
	 * its parents, the longest such id; null when the class belongs to the platform.
	 */
	private static AppContext ownerApp(String className, AppContext platform) {
		AppContext owner = null;
		for (AppContext app : AppsResource.getInstalledApps()) {
			// The "." appended to the id keeps app "com.a" from owning "com.ab.X"; with apps
			// "com.a" and "com.a.b", class "com.a.b.X" goes to the longer "com.a.b".
			if (!app.getId().equals(platform.getId()) && isPackageId(app) && className.startsWith(app.getId() + ".") && (owner == null || app.getId().length() > owner.getId().length())) {
				owner = app;
			}
		}
		return owner;
	}

	@Override
	public synchronized ShutdownAWSServer shutdown() {
		// When the server is idle or already stopping there is nothing to do, so the hook after an
		// explicit stop, or a second stop, returns at once.
		if (status == STATUS_IDLE || status == STATUS_STOPPING) {
			return new ShutdownAWSServer();
		}
		shutdownBeginTime = System.currentTimeMillis();
		setStatus(STATUS_STOPPING);
		ConsolePrinter.info("AWS Server stopping");
		try {
			// Apps stop first and the pool closes last, so whatever the apps and the SLA service
			// do while stopping runs before the pool closes.
			AppServiceController.getInstance().stop();
		} catch (RuntimeException | LinkageError e) {
			// the ports and the pool are closed all the same
			e.printStackTrace(System.err);
		}
		try {
			// the SLA service (started with the platform app when conf/aws-sla.xml turns it on)
			// stores the samples of its running interval
			if (AWSSLAService.isStart()) {
				AWSSLAService.stop();
			}
		} catch (RuntimeException | LinkageError e) {
			e.printStackTrace(System.err);
		}
		if (sessionSweeper != null) {
			sessionSweeper.shutdownNow();
			sessionSweeper = null;
		}
		if (mainServer != null) {
			mainServer.stop();
			mainServer = null;
		}
		if (fileServer != null) {
			fileServer.stop();
			fileServer = null;
		}
		// isInit covers a start that failed before the pool was initialized.
		if (DBPoolsManager.getInstance().isInit()) {
			DBPoolsManager.getInstance().close();
		}
		// The status is back to IDLE, so startup may run again, and the servers and sweeper
		// cleared above are then made anew.
		setStatus(STATUS_IDLE);
		ConsolePrinter.info("AWS Server stopped");
		return new ShutdownAWSServer();
	}

	private void setStatus(int newStatus) {
		int old = this.status;
		this.status = newStatus;
		// No event is fired when the old and new values are equal; listeners run on the calling
		// thread before this returns.
		changes.firePropertyChange("status", old, newStatus);
	}

	public int getStatus() {
		return status;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	@Override
	public String getAWSVersion() {
		return AWSServerConf.getVersion();
	}

	@Override
	public String getInstanceName() {
		return AWSServerConf.getInstanceName();
	}

	@Override
	public long getStartBeginTime() {
		return startBeginTime;
	}

	@Override
	public long getStartEndTime() {
		return startEndTime;
	}

	@Override
	public long getShutdownBeginTime() {
		return shutdownBeginTime;
	}

	@Override
	public boolean isServiceReady() {
		return status == STATUS_READY;
	}

	@Override
	public boolean isServiceStarting() {
		return status == STATUS_STARTING;
	}

	@Override
	public boolean isServiceStopping() {
		return status == STATUS_STOPPING;
	}

	@Override
	public boolean isServicePausing() {
		return status == STATUS_PAUSING;
	}

	@Override
	public synchronized void suspendService() {
		// Only READY can pause and only PAUSING can resume; calls in any other state do nothing.
		if (status == STATUS_READY) {
			setStatus(STATUS_PAUSING);
		}
	}

	@Override
	public synchronized void resumeService() {
		if (status == STATUS_PAUSING) {
			setStatus(STATUS_READY);
		}
	}

	@Override
	public String toString() {
		return "AWSServer[" + getInstanceName() + "," + status + "]";
	}
}
