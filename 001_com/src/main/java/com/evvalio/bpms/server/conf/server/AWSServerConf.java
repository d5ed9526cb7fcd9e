/*
 * Reads conf/server.xml from the working directory into static fields when the class is
 * initialised, and serves those values through static getters. readXML takes the root element's
 * attributes, then each child element (connector, cluster, debug, database, properties, jobs),
 * converts the attribute text and stores it through the protected setters. Some getters let a JVM
 * system property override the file value. Most getters put in a default when the field is still
 * null, empty or zero, and write that default back into the field. Once isInit is true, further
 * calls to readXML return at once.
 */
package com.evvalio.bpms.server.conf.server;

import com.evvalio.bpms.server.ShutdownAWSServer;
import com.evvalio.bpms.util.Passwd;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.io.File;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <pre>
 * conf/server.xml 配置节点参数读取类
 * </pre>
 */
public final class AWSServerConf {

	/**
	 * Set to true before any parsing, so readXML does its work only once even when the file is
	 * missing or parsing fails partway.
	 */
	protected static boolean isInit=false;
	
	/**
	 * Modification time of conf/server.xml, captured just before the file is parsed.
	 */
	private static long lastModified;

	public static String DB_PROVIDER_ORACLE = "oracle";
	public static String DB_PROVIDER_SQLSERVER = "sqlserver";
	public static String DB_PROVIDER_MYSQL = "mysql";
	public static String DB_PROVIDER_DB2 = "db2";
	public static String DB_PROVIDER_SYBASE = "sybase";
	public static String DB_PROVIDER_DM = "dm";
	public static String DB_PROVIDER_OSCAR = "oscar";
	/**
	 * Alias accepted in the database provider attribute; readXML rewrites it to oscar before
	 * storing it.
	 */
	private static String DB_PROVIDER_ST = "st";
	public static String DB_PROVIDER_INFORMIX = "informix";	
	/**
	 * Alias accepted in the provider attribute; readXML rewrites it to informix.
	 */
	private static String DB_PROVIDER_GBASE="gbase";
	public static String DB_PROVIDER_POSTGRESQL ="postgresql";
	

	public static String DEF_UNICAST_PORT = "'4000";


	public static boolean isInit() {
		return isInit;
	}
	
	@SuppressWarnings("unchecked")
	protected static void readXML() {
		if(isInit()){
			return;
		}
		// Flag is raised before the existence check, so a later call will not retry after a
		// startup failure.
		isInit=true;
		File xmlFile = new File("conf/server.xml");
		if (!xmlFile.exists()) {
			ShutdownAWSServer.errDown("无法启动AWS服务，原因是[" + System.getProperties().getProperty("user.dir") + "]目录下读找不到/conf/server.xml文件，请确认将启动路径设置为AWS安装目录");
		}
		AWSServerConf.setLastModified(xmlFile.lastModified());
		SAXReader saxreader = new SAXReader();
		try {
			// 不解析外部实体
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = DocumentFactory.getInstance().createDocument();
			doc = saxreader.read(xmlFile);
			Element root = doc.getRootElement();
			// An absent attribute comes back as null; the setters store that null and the getters
			// supply defaults later.
			String ip = root.attributeValue("ip");
			String instanceName = root.attributeValue("instanceName");
			String version = root.attributeValue("version");
			String paasCloudAPIId =root.attributeValue("paasCloudAPIId");
			
			AWSServerConf.setIp(ip);
			AWSServerConf.setInstanceName(instanceName);
			AWSServerConf.setVersion(version);
			AWSServerConf.setPaaSCloudAPIId(paasCloudAPIId);
			
			String paasCloud = root.attributeValue("paasCloud");
			try {
				// Boolean.valueOf does not throw: "TRUE" or "true" gives true, and any other text
				// gives false.
				if (paasCloud != null) {
					AWSServerConf.setPaaSCloud(Boolean.valueOf(paasCloud));
				}

			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			
			
			// Children are matched by element name and unknown names are ignored. A repeated
			// element runs its branch again, so its later values overwrite the earlier ones.
			for (Iterator<?> iter = root.elementIterator(); iter.hasNext();) {
				Element element = (Element) iter.next();
				if (element == null) {
					continue;
				}
				if (element.getName().equals("connector")) {
					// A connector without a name attribute throws NullPointerException here, which
					// ends the loop through the outer catch.
					if (element.attributeValue("name").equals("mainServer")) {
						String port = element.attributeValue("port");
						String maxClient = element.attributeValue("maxClient");
						String connectionTimeout = element.attributeValue("connectionTimeout");

						String shell = element.attributeValue("shell");

						String sessionTimeout = element.attributeValue("sessionTimeout");
						String sessionIdleTime = element.attributeValue("sessionIdleTime");

						try {
							if (port != null) {
								// Integer.valueOf throws NumberFormatException for text such as
								// "80a". The catch prints it and leaves the field unchanged, so
								// the getter's default still applies.
								AWSServerConf.setMainServerPort(Integer.valueOf(port));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}

						try {
							if (maxClient != null) {
								AWSServerConf.setMainServerMaxClient(Integer.valueOf(maxClient));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							if (connectionTimeout != null) {
								AWSServerConf.setMainServerConnectionTimeout(Long.valueOf(connectionTimeout));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}

						try {
							if (shell != null) {
								AWSServerConf.setMainServerShell(Boolean.valueOf(shell));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							if (sessionTimeout != null) {
								// The file value is taken as milliseconds; the setter stores it as
								// whole minutes.
								AWSServerConf.setMainServerSessionTimeout(Long.valueOf(sessionTimeout));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}

						try {
							if (sessionIdleTime != null) {
								AWSServerConf.setMainServerSessionIdleTime(Long.valueOf(sessionIdleTime));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
					} else if (element.attributeValue("name").equals("fileServer")) {
						String port = element.attributeValue("port");
						String connectionTimeout = element.attributeValue("connectionTimeout");
						try {
							if (port != null) {
								AWSServerConf.setFileServerPort(Integer.valueOf(port));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						try {
							if (connectionTimeout != null) {
								AWSServerConf.setFileServerConnectionTimeout(Long.valueOf(connectionTimeout));
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
					}
				} else if (element.getName().equals("cluster")) {
					String service = element.attributeValue("service");
					String group = element.attributeValue("group");
					String multicastEnabled = element.attributeValue("multicast.enabled");
					// multicastEnabled keeps its initial value true unless the attribute has text.
					if(!UtilString.isEmpty(multicastEnabled)) {
						AWSServerConf.multicastEnabled=Boolean.parseBoolean(multicastEnabled);
					}
					
					String unicastHosts =element.attributeValue("unicast.hosts");
					// The unicast settings are stored as given, null included, with no default put
					// in here.
					AWSServerConf.unicastHosts=unicastHosts;
					
					String unicastPort =element.attributeValue("unicast.port");
					AWSServerConf.unicastPort=unicastPort;
					
					String multicastAddr = element.attributeValue("multicastAddr");
					// Empty or missing cluster attributes fall back to the class constants, e.g.
					// multicastAddr becomes 228.0.0.4.
					if (UtilString.isEmpty(multicastAddr)) {
						multicastAddr = MULTICAST_ADDR;
					}
					String multicastPort = element.attributeValue("multicastPort");
					if (UtilString.isEmpty(multicastPort)) {
						multicastPort = MULTICAST_PORT;
					}
					String frequency = element.attributeValue("frequency");
					if (UtilString.isEmpty(frequency)) {
						frequency = FRE;
					}
					String dropTime = element.attributeValue("dropTime");
					if (UtilString.isEmpty(dropTime)) {
						dropTime = DROPTIME;
					}

					try {
						if (service != null) {
							AWSServerConf.setClusterService(Boolean.valueOf(service));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
					AWSServerConf.setClusterGroup(group);
					AWSServerConf.setClusterMulticastAddr(multicastAddr);
					AWSServerConf.setClusterMulticastPort(multicastPort);
					try {
						if (frequency != null) {
							AWSServerConf.setClusterFrequency(Long.valueOf(frequency));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
					try {
						if (dropTime != null) {
							AWSServerConf.setClusterDropTime(Long.valueOf(dropTime));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else if (element.getName().equals("debug")) {
					String sql = element.attributeValue("sql");
					String cmd = element.attributeValue("cmd");
					element.attributeValue("info");
					String templatePage = element.attributeValue("templatePage");
					String cache = element.attributeValue("cache");

					try {
						if (sql != null) {
							AWSServerConf.setDebugSql(Boolean.valueOf(sql));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}

					try {
						if (cmd != null) {
							AWSServerConf.setDebugCmd(Boolean.valueOf(cmd));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}

					try {
						if (templatePage != null) {
							AWSServerConf.setDebugTemplatePage(Boolean.valueOf(templatePage));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}

					try {
						if (cache != null) {
							AWSServerConf.setDebugCache(Boolean.valueOf(cache));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else if (element.getName().equals("database")) {
					String provider = element.attributeValue("provider");
					String driver = element.attributeValue("driver");
					String url = element.attributeValue("url");
					String username = element.attributeValue("username");
					String password = element.attributeValue("password");
					String initialSize = element.attributeValue("initialSize");
					String maxActive = element.attributeValue("maxActive");
					String extendConfig = element.attributeValue("extendConfig");

					// The attribute is passed through Passwd.decrypt, and only the result is kept.
					password = Passwd.decrypt(password);

					// equalsIgnoreCase on a null provider is false, so a missing provider is
					// stored as null and becomes "mysql" in getDatabaseProvider.
					if (DB_PROVIDER_ST.equalsIgnoreCase(provider)) {
						provider = DB_PROVIDER_OSCAR;
					}else if(DB_PROVIDER_GBASE.equalsIgnoreCase(provider)){
						provider=DB_PROVIDER_INFORMIX;
					}
					AWSServerConf.setDatabaseProvider(provider);
					AWSServerConf.setDatabaseDriver(driver);
					AWSServerConf.setDatabaseUrl(url);
					AWSServerConf.setDatabaseUsername(username);
					AWSServerConf.setDatabasePassword(password);

					AWSServerConf.setDatabaseExtendConfig(extendConfig);

					try {
						if (initialSize != null) {
							AWSServerConf.setDatabaseInitialSize(Integer.valueOf(initialSize));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
					try {
						if (maxActive != null) {
							AWSServerConf.setDatabaseMaxActive(Integer.valueOf(maxActive));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} // 自定义属性
				else if (element.getName().equals("properties")) {
					// A new map replaces the stored one, so a second properties element drops the
					// entries of the first.
					Map<String, String> properties = new HashMap<String, String>();
					for (Iterator<?> iter2 = element.elementIterator(); iter2.hasNext();) {
						Element property = (Element) iter2.next();
						String name = property.attributeValue("name");
						String value = property.getTextTrim();
						// Keys are trimmed and upper-cased so that getProperty lookups ignore
						// case. A duplicate name keeps the last value. A property without a name
						// attribute throws NullPointerException and ends the parse through the
						// outer catch.
						properties.put(name.trim().toUpperCase(), value);
					}
					AWSServerConf.setProperties(properties);
				}
				// Job设置
				else if (element.getName().equals("jobs")) {
					String threadCount = element.attributeValue("threadCount");

					try {
						if (threadCount != null) {
							AWSServerConf.setJobsThreadCount(Integer.parseInt(threadCount));
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			}
		} catch (Exception e) {
			// Any exception the per-attribute catches let through reaches here: malformed XML, a
			// missing connector or property name, or an instanceName longer than 90 characters.
			// Its text is passed to errDown.
			ShutdownAWSServer.errDown("Parser [conf/server.xml] error! [" + e.toString() + "]");
		}
	}

	// <server ip="localhost" instanceName="9A1" version="6.0">
	public static String getInstanceName() {
		// The system property aws.inst, when set and not empty, overrides the file value and is
		// returned without trimming.
		String param=getClusterParam(INSTANCE);
		if(!UtilString.isEmpty(param)) {
			return param;
		}
		
		if (AWSServerConf.instanceName == null || AWSServerConf.instanceName.trim().length() == 0) {
			AWSServerConf.instanceName = "s1";
			try {
				String ip = getClusterIp();
				if(!UtilString.isEmpty(ip)) {
					instanceName="s"+ip.substring(ip.lastIndexOf('.') + 1);
				}
			} catch (Exception e) {

			}
		}
		// The trimmed name is written back, so later calls skip the fallback.
		AWSServerConf.instanceName = AWSServerConf.instanceName.trim();
		return AWSServerConf.instanceName;
	}

	protected static void setInstanceName(String instanceName) {
		// The limit of 90 characters applies only to non-null values. When called from readXML,
		// the exception ends the parse through errDown.
		if (instanceName != null && instanceName.length() > 90) {
			throw new AWSIllegalArgumentException("instanceName", "FORMAT", "server.xml中instanceName不能大于90个字符");
		}
		AWSServerConf.instanceName = instanceName;
	}

	public static String getVersion() {
		// A missing or blank version defaults to "6.0" and is cached trimmed.
		if (AWSServerConf.version == null || AWSServerConf.version.trim().length() == 0) {
			AWSServerConf.version = "6.0";
		}
		AWSServerConf.version = AWSServerConf.version.trim();
		return AWSServerConf.version;
	}

	protected static void setVersion(String version) {
		AWSServerConf.version = version;
	}

	/**
	 * Interfaces are scanned in enumeration order. The first address whose text starts with
	 * "192.168" is returned. On a host with only 10.x and loopback addresses, the result is null.
	 */
	private static String getClusterIp() throws SocketException {
		Enumeration<NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface networkInterface = interfaces.nextElement();
			List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
			for (InterfaceAddress interfaceAddress : list) {
				InetAddress address = interfaceAddress.getAddress();
				if (address.getHostAddress().startsWith("192.168")) {
					return address.getHostAddress();
				}
			}
		}
		return null;
	}

	public static String getIp() {
		// The system property aws.ip overrides the file value.
		String param=getClusterParam(IP);
		if(!UtilString.isEmpty(param)) {
			return param.trim();
		}
		
		// Fallback order: configured ip, then the first 192.168 address, then "localhost". The
		// chosen value is cached in the field.
		if (AWSServerConf.ip == null || AWSServerConf.ip.trim().length() == 0) {
			try {
				AWSServerConf.ip = getClusterIp();
			} catch (Exception e) {

			}
			if(UtilString.isEmpty(AWSServerConf.ip)) {
				AWSServerConf.ip = "localhost";
			}
		}
		AWSServerConf.ip = AWSServerConf.ip.trim();
		return AWSServerConf.ip;
	}

	protected static void setIp(String ip) {
		AWSServerConf.ip = ip;
	}

	/**
	 * 是否启动PaaS云平台
	 * 
	 * @return
	 */
	public static boolean isPaaSCloud() {
		return paasCloud;
	}

	protected static void setPaaSCloud(boolean paasCloud) {
		AWSServerConf.paasCloud = paasCloud;
	}

	/**
	 * 获取中控Id
	 * 
	 * @return
	 */
	public static String getPaaSCloudAPIId() {
		return paasCloudAPIId;
	}

	protected static void setPaaSCloudAPIId(String paasCloudAPIId) {
		AWSServerConf.paasCloudAPIId = paasCloudAPIId;
	}

	// </server>

	public static int getMainServerPort() {
		// The system property aws.business.port overrides the file. Non-numeric text throws
		// NumberFormatException to the caller.
		String param=getClusterParam(PORT_AWS);
		if(!UtilString.isEmpty(param)) {
			return Integer.parseInt(param.trim());
		}
		// Zero means unset, because the int field starts at 0, so port="0" in the file also gives
		// 10008.
		if (mainServerPort == 0) {
			mainServerPort = 10008;
		}
		return mainServerPort;
	}
	public static String getUnicastPort(){
		// The system property unicast.port overrides the cluster attribute. The fallback may be
		// null because readXML stores the attribute as given.
		String param = getClusterParam(UNICAST_PORT);
		if (!UtilString.isEmpty(param)) {
			return param.trim();
		}
		return AWSServerConf.unicastPort;
	}

	protected static void setMainServerPort(int mainServerPort) {
		AWSServerConf.mainServerPort = mainServerPort;
	}

	public static int getMainServerMaxClient() {
		// Zero, including an absent attribute, becomes 500. Negative values are returned
		// unchanged.
		if (mainServerMaxClient == 0) {
			mainServerMaxClient = 500;
		}
		return mainServerMaxClient;
	}

	protected static void setMainServerMaxClient(int mainServerMaxClient) {
		AWSServerConf.mainServerMaxClient = mainServerMaxClient;
	}

	public static long getMainServerConnectionTimeout() {
		if (mainServerConnectionTimeout == 0) {
			// Default 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes.
			mainServerConnectionTimeout = 20 * 60 * 1000;
		}
		return mainServerConnectionTimeout;
	}

	protected static void setMainServerConnectionTimeout(long mainServerConnectionTimeout) {
		AWSServerConf.mainServerConnectionTimeout = mainServerConnectionTimeout;
	}

	public static boolean isMainServerShell() {
		return mainServerShell;
	}
	
	public static String getLongPollingCmd(){
		// Returns "" when the property long.polling.cmd is absent, otherwise its trimmed value.
		String cmds=AWSServerConf.getProperty("long.polling.cmd");
		if(cmds==null){
			cmds= "";
		}
		cmds=cmds.trim();
		return cmds;
	}

	protected static void setMainServerShell(boolean mainServerShell) {
		AWSServerConf.mainServerShell = mainServerShell;
	}

	public static long getMainServerSessionTimeout() {
		// The default 120 is in the same unit the setter stores, whole minutes.
		if (mainServerSessionTimeout == 0) {
			mainServerSessionTimeout = 120;
		}
		return mainServerSessionTimeout;
	}

	protected static void setMainServerSessionTimeout(long mainServerSessionTimeout) {
		// Integer division turns milliseconds into minutes: 1,800,000 gives 30. Values under
		// 60,000 give 0, which the getter replaces with 120.
		AWSServerConf.mainServerSessionTimeout = mainServerSessionTimeout / 60 / 1000;
	}

	public static long getMainServerSessionIdleTime() {
		if (mainServerSessionIdleTime == 0) {
			// Default 1,200,000 ms when unset or zero.
			mainServerSessionIdleTime = 20 * 60 * 1000;
		}
		return mainServerSessionIdleTime;
	}

	protected static void setMainServerSessionIdleTime(long mainServerSessionIdleTime) {
		AWSServerConf.mainServerSessionIdleTime = mainServerSessionIdleTime;
	}

	public static boolean isClusterService() {
		return clusterService;
	}

	protected static void setClusterService(boolean service) {
		AWSServerConf.clusterService = service;
	}

	public static String getClusterGroup() {
		return AWSServerConf.clusterGroup;
	}

	protected static void setClusterGroup(String clusterGroup) {
		AWSServerConf.clusterGroup = clusterGroup;
	}

	public static String getClusterMulticastAddr() {
		// Null when no cluster element was read. When one was read, an empty attribute has already
		// been replaced with the default address.
		return AWSServerConf.clusterMulticastAddr;
	}

	protected static void setClusterMulticastAddr(String multicastAddr) {
		AWSServerConf.clusterMulticastAddr = multicastAddr;
	}

	public static boolean isMulticastEnabled() {
		return AWSServerConf.multicastEnabled;
	}
	
	public static String getUnicastHosts() {
		return AWSServerConf.unicastHosts;
	}

	public static String getClusterMulticastPort() {
		return AWSServerConf.clusterMulticastPort;
	}

	protected static void setClusterMulticastPort(String clusterMulticastPort) {
		AWSServerConf.clusterMulticastPort = clusterMulticastPort;
	}

	public static long getClusterFrequency() {
		// 0 when no cluster element was read. When the element exists but the attribute is empty,
		// readXML has already stored 500.
		return clusterFrequency;
	}

	protected static void setClusterFrequency(long clusterFrequency) {
		AWSServerConf.clusterFrequency = clusterFrequency;
	}

	public static long getClusterDropTime() {
		return clusterDropTime;
	}

	protected static void setClusterDropTime(long dropTime) {
		AWSServerConf.clusterDropTime = dropTime;
	}

	public static int getFileServerPort() {
		// The system property aws.file.port overrides the file, and 0 falls back to 10007.
		String param=getClusterParam(PORT_FILE);
		if(!UtilString.isEmpty(param)) {
			return Integer.parseInt(param.trim());
		}
		if (fileServerPort == 0) {
			fileServerPort = 10007;
		}
		return fileServerPort;
	}

	protected static void setFileServerPort(int fileServerPort) {
		AWSServerConf.fileServerPort = fileServerPort;
	}

	public static long getFileServerConnectionTimeout() {
		if (fileServerConnectionTimeout == 0) {
			// Default 40 * 60 * 1000 = 2,400,000 ms, which is 40 minutes.
			fileServerConnectionTimeout = 40 * 60 * 1000;
		}
		return fileServerConnectionTimeout;
	}

	protected static void setFileServerConnectionTimeout(long fileServerConnectionTimeout) {
		AWSServerConf.fileServerConnectionTimeout = fileServerConnectionTimeout;
	}

	public static boolean isDebugSql() {
		return AWSServerConf.debugSql;
	}

	protected static void setDebugSql(boolean debugSql) {
		AWSServerConf.debugSql = debugSql;
	}

	public static boolean isDebugCmd() {
		return AWSServerConf.debugCmd;
	}

	protected static void setDebugCmd(boolean debugCmd) {
		AWSServerConf.debugCmd = debugCmd;
	}

	public static boolean isDebugCache() {
		return AWSServerConf.debugCache;
	}

	protected static void setDebugCache(boolean debugCache) {
		AWSServerConf.debugCache = debugCache;
	}

	public static boolean isDebugTemplatePage() {
		return AWSServerConf.debugTemplatePage;
	}

	protected static void setDebugTemplatePage(boolean debugTemplatePage) {
		AWSServerConf.debugTemplatePage = debugTemplatePage;
	}

	public static String getDatabaseProvider() {
		// A null or empty provider becomes "mysql", and the stored value is lower-cased in place.
		if (databaseProvider == null || databaseProvider.equals("")) {
			databaseProvider = "mysql";
		}
		databaseProvider = databaseProvider.toLowerCase();
		return databaseProvider;
	}

	protected static void setDatabaseProvider(String databaseProvider) {
		AWSServerConf.databaseProvider = databaseProvider;
	}

	public static String getDatabaseDriver() {
		// The database string getters turn null into "" and trim, so callers never receive null
		// from them.
		if (databaseDriver == null) {
			databaseDriver = "";
		}
		databaseDriver = databaseDriver.trim();
		return databaseDriver;
	}

	protected static void setDatabaseDriver(String databaseDriver) {
		AWSServerConf.databaseDriver = databaseDriver;
	}

	public static String getDatabaseUrl() {
		if (databaseUrl == null) {
			databaseUrl = "";
		}
		databaseUrl = databaseUrl.trim();
		return databaseUrl;
	}

	protected static void setDatabaseUrl(String databaseUrl) {
		AWSServerConf.databaseUrl = databaseUrl;
	}

	public static String getDatabaseUsername() {
		if (AWSServerConf.username == null) {
			AWSServerConf.username = "";
		}
		AWSServerConf.username = AWSServerConf.username.trim();
		return AWSServerConf.username;
	}

	protected static void setDatabaseUsername(String username) {
		AWSServerConf.username = username;
	}

	public static String getDatabasePassword() {
		if (AWSServerConf.password == null) {
			AWSServerConf.password = "";
		}
		AWSServerConf.password = AWSServerConf.password.trim();
		return AWSServerConf.password;
	}

	protected static void setDatabasePassword(String password) {
		AWSServerConf.password = password;
	}

	public static int getDatabaseInitialSize() {
		// Zero or negative values fall back to 50.
		if (initialSize <= 0) {
			initialSize = 50;
		}
		return initialSize;
	}

	protected static void setDatabaseInitialSize(int initialSize) {
		AWSServerConf.initialSize = initialSize;
	}

	public static int getDatabaseMaxActive() {
		// Zero and negative values fall back to 300.
		if (maxActive <= 0) {
			maxActive = 300;
		}
		return maxActive;
	}

	protected static void setDatabaseMaxActive(int maxActive) {
		AWSServerConf.maxActive = maxActive;
	}

	public static String getDatabaseExtendConfig() {
		// A missing or empty value becomes the relative path conf/db_pool.properties.
		if (databaseExtendConfig == null || databaseExtendConfig.equals("")) {
			databaseExtendConfig = "conf/db_pool.properties";
		}
		databaseExtendConfig = databaseExtendConfig.trim();
		return databaseExtendConfig;
	}

	protected static void setDatabaseExtendConfig(String databaseExtendConfig) {
		AWSServerConf.databaseExtendConfig = databaseExtendConfig;
	}

	public static int getJobsThreadCount() {
		// Only zero is replaced with 5; negative values are returned as they are.
		if (jobsThreadCount == 0) {
			jobsThreadCount = 5;
		}
		return jobsThreadCount;
	}

	protected static void setJobsThreadCount(int jobsThreadCount) {
		AWSServerConf.jobsThreadCount = jobsThreadCount;
	}

	public static Map<String, String> getProperties() {
		// Returns the stored map itself, so changes made through it show up in getProperty.
		return AWSServerConf.properties;
	}

	public static String getProperty(String name) {
		// A null name returns null. For every other name a missing property returns "".
		if(name==null) {
			return null;
		}
		// Only the exact key "dc.path" is looked up first as a system property; other keys read
		// only the file properties.
		if("dc.path".equals(name)){
			String param=getClusterParam(name);
			if(!UtilString.isEmpty(param)) {
				return param;
			}
		}
		name = name.trim();
		// Upper-casing matches the keys readXML stored, so "Long.Polling.CMD" finds
		// long.polling.cmd.
		String value = AWSServerConf.properties.get(name.toUpperCase());
		if (value == null) {
			value = "";
		}
		return value;
	}

	protected static void setProperties(Map<String, String> properties) {
		AWSServerConf.properties = properties;
	}

	protected static void setProperty(String name, String value) {
		// The key is normalised the same way as in readXML. A null name throws
		// NullPointerException.
		AWSServerConf.properties.put(name.trim().toUpperCase(), value);
	}

	public static int getDefaultPageLineSize() {
		return 18;
	}

	/**
	 * 是否是Oracle数据库
	 */
	public static boolean isOracle() {
		// A provider of dm also counts as Oracle here.
		return DB_PROVIDER_ORACLE.equalsIgnoreCase(databaseProvider) || isDM();
	}

	/**
	 * 是否是SQLServer数据库
	 */
	public static boolean isSQLServer() {
		return DB_PROVIDER_SQLSERVER.equalsIgnoreCase(databaseProvider);
	}

	/**
	 * 是否是MySQL数据库
	 */
	public static boolean isMySQL() {
		// These checks read the raw field case-insensitively. The "mysql" default is only placed
		// in the field once getDatabaseProvider has run.
		return DB_PROVIDER_MYSQL.equalsIgnoreCase(databaseProvider);
	}

	/**
	 * 是否是DB2数据库
	 */
	public static boolean isDB2() {
		return DB_PROVIDER_DB2.equalsIgnoreCase(databaseProvider);
	}

	/**
	 * 是否是Sybase数据库
	 */
	public static boolean isSybase() {
		return DB_PROVIDER_SYBASE.equalsIgnoreCase(databaseProvider);
	}

	/**
	 * 是否是DM达梦数据库
	 */
	public static boolean isDM() {
		return DB_PROVIDER_DM.equalsIgnoreCase(databaseProvider);
	}

	/**
	 * 是否是Oscar数据库
	 */	
	public static boolean isOscar() {
		return DB_PROVIDER_OSCAR.equalsIgnoreCase(databaseProvider);
	}
	
	/**
	 * 是否是Informix数据库
	 */
	public static boolean isInformix() {
		// Also true for a configured gbase, which readXML has mapped to informix.
		return "informix".equalsIgnoreCase(databaseProvider);
	}
	
	public static boolean isPostgreSQL() {
		return DB_PROVIDER_POSTGRESQL.equalsIgnoreCase(databaseProvider);
	}
	public static boolean isWindowsOS() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isLinuxOS() {
		return SystemUtils.IS_OS_LINUX;
	}

	public static boolean isUnixOS() {
		// The commons-lang flag IS_OS_UNIX is also true on Linux and macOS, so isUnixOS overlaps
		// isLinuxOS.
		return SystemUtils.IS_OS_UNIX;
	}

	protected static long getLastModified() {
		return lastModified;
	}

	protected static void setLastModified(long lastModified) {
		AWSServerConf.lastModified = lastModified;
	}

	private static String instanceName;
	private static String ip;
	private static String version;
	private static boolean paasCloud;
	private static String paasCloudAPIId;

	private static boolean clusterService;
	private static String clusterGroup;
	private static String clusterMulticastAddr;
	private static String clusterMulticastPort;
	private static long clusterFrequency;
	private static long clusterDropTime;
	private static boolean multicastEnabled = true;
	private static String unicastHosts;
	private static String unicastPort;

	private static int mainServerPort;
	private static int mainServerMaxClient;
	private static long mainServerConnectionTimeout;
	private static boolean mainServerShell;
	/**
	 * Held in minutes after setMainServerSessionTimeout divides the millisecond value from the
	 * file.
	 */
	private static long mainServerSessionTimeout;
	private static long mainServerSessionIdleTime;

	private static int fileServerPort;
	private static long fileServerConnectionTimeout;

	private static boolean debugSql;
	private static boolean debugCmd;
	private static boolean debugTemplatePage;
	private static boolean debugCache;

	private static String databaseProvider;
	private static String databaseDriver;
	private static String databaseUrl;
	private static String username;
	private static String password;
	private static int initialSize;
	private static int maxActive;
	private static String databaseExtendConfig;

	// 自定义属性
	private static Map<String, String> properties = new HashMap<String, String>();

	// 定时器相关
	private static int jobsThreadCount;

	/**
	 * Names of JVM system properties that getIp, getInstanceName, getMainServerPort and
	 * getFileServerPort check before the file values.
	 */
	public static final String IP = "aws.ip";
	public static final String INSTANCE = "aws.inst";
	public static final String PORT_AWS = "aws.business.port";
	public static final String PORT_FILE = "aws.file.port";
	// 多播地址
	private static final String MULTICAST_ADDR = "228.0.0.4";
	private static final String MULTICAST_PORT = "45564";
	// 单播端口参数名
	private static final String UNICAST_PORT = "unicast.port";
	// 默认dropTime
	private static final String DROPTIME = "3000";
	// 心跳接收频率 单位：毫秒
	private static final String FRE = "500";

	// Read after every static field above has its initial value, so the values read from the file
	// are not replaced by those initial values.
	static {
		readXML();
	}
	
	public static void main(String[] args) throws SocketException {
		// Referencing the class runs its static initialiser, so this prints the instance name
		// resolved from conf/server.xml and the system properties.
		System.out.println(getInstanceName());
	}

	private static String getClusterParam(String key){
		// Returns null when the property is unset; callers test the result with UtilString.isEmpty
		// before using it.
		return System.getProperty(key);
	}
}
