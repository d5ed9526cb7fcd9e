package com.evvalio.bpms.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import scala.Option;
import scala.collection.JavaConverters;

/**
 * The connection kinds that reach a server of their own kind: zookeeper, kafka, hbase and mongoDB
 * connections are saved and their test passes against the server that this test starts on 127.0.0.1
 * and fails once that server is stopped. ftp and jms connections are bindings, which the unlicensed
 * limits refuse.
 */
public class CCServerKindsTest extends AWSServerTestBase {

	@BeforeClass
	public static void ccInBuild() {
		Assume.assumeTrue("the connection center is not in the build yet", exists("com.evvalio.bpms.cc.command.CCController"));
	}

	@Test
	public void eachKindPassesAgainstItsRunningServerAndFailsOnceItStops() throws Exception {
		// Holds the ZooKeeper and Kafka data; it is deleted quietly once both have stopped.
		File dir = Files.createTempDirectory("cc-kinds").toFile();

		// zookeeper: a standalone server in this JVM
		ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000);
		ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", freePort()), 20);
		zkFactory.startup(zk);
		String zkAddress = "127.0.0.1:" + zkFactory.getLocalPort();
		JSONObject p = new JSONObject();
		p.put("connectString", zkAddress);
		JSONObject zkProfile = p;
		String zkId = save("zookeeper", p);
		try {
			ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", zkId, "type", "zookeeper", "profile", p.toString());

			// kafka: a broker of the client's version on that ZooKeeper
			Properties kp = new Properties();
			kp.put("zookeeper.connect", zkAddress);
			kp.put("broker.id", "0");
			kp.put("listeners", "PLAINTEXT://127.0.0.1:" + freePort());
			kp.put("log.dirs", new File(dir, "kafka").getPath());
			kp.put("offsets.topic.replication.factor", "1");
			KafkaServer kafka = new KafkaServer(KafkaConfig.fromProps(kp), Time.SYSTEM, Option.empty(), JavaConverters.asScalaBuffer(new ArrayList<>()));
			kafka.startup();
			p = new JSONObject();
			p.put("bootstrap.servers", kp.getProperty("listeners").substring("PLAINTEXT://".length()));
			testedAndStopped("kafka", p, () -> {
				kafka.shutdown();
				kafka.awaitShutdown();
			});
		} finally {
			zkFactory.shutdown();
			zk.shutdown();
			FileUtils.deleteQuietly(dir);
		}
		// zkProfile keeps the ZooKeeper settings because p was reassigned to the Kafka profile;
		// ZooKeeper has stopped by now, so the test must fail.
		refused(zkId, "zookeeper", zkProfile);

		// hbase: a mini cluster (master, region server, ZooKeeper) on the local file system
		HBaseTestingUtility hbase = new HBaseTestingUtility();
		// These two settings let the mini cluster write its WAL on the local file system.
		hbase.getConfiguration().set("hbase.unsafe.stream.capability.enforce", "false");
		hbase.getConfiguration().set("hbase.wal.provider", "filesystem");
		hbase.startMiniZKCluster();
		hbase.startMiniHBaseCluster();
		p = new JSONObject();
		p.put("zookeeper", "127.0.0.1:" + hbase.getZkCluster().getClientPort());
		// The HBase cluster is stopped before the ZooKeeper that it depends on.
		testedAndStopped("hbase", p, () -> {
			hbase.shutdownMiniHBaseCluster();
			hbase.shutdownMiniZKCluster();
		});

		// mongoDB: an in-memory server
		MongoServer mongo = new MongoServer(new MemoryBackend());
		int port = freePort();
		mongo.bind("127.0.0.1", port);
		p = new JSONObject();
		p.put("host", "127.0.0.1:" + port);
		p.put("database", "cc");
		testedAndStopped("mongoDB", p, mongo::shutdownNow);

		// ftp and jms: their connections are bindings, which the unlicensed limits refuse
		p = new JSONObject();
		p.put("ip", "127.0.0.1");
		p.put("port", "21");
		assertLicenceRefuses("ftp", p);
		p = new JSONObject();
		p.put("cf.mode", "new");
		p.put("cf.clazz", "com.rabbitmq.jms.admin.RMQConnectionFactory");
		// diyData is a JSON array of key/value objects, sent as a string inside the profile.
		JSONArray diy = new JSONArray();
		diy.add(kv("host", "127.0.0.1"));
		diy.add(kv("port", "5672"));
		diy.add(kv("username", "guest"));
		diy.add(kv("password", "guest"));
		p.put("diyData", diy.toString());
		assertLicenceRefuses("jms", p);
	}

	/**
	 * Unlike Runnable, the stop actions may throw checked exceptions, such as those from the HBase
	 * shutdowns.
	 */
	private interface Stop {
		void stop() throws Exception;
	}

	/**
	 * Saves the connection, tests it against the running server, stops the server and tests it again.
	 */
	private static void testedAndStopped(String type, JSONObject profile, Stop stop) throws Exception {
		String id = save(type, profile);
		try {
			ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", id, "type", type, "profile", profile.toString());
		} finally {
			// Stopping in finally shuts the server down even when the passing test fails, before
			// the refusal check.
			stop.stop();
		}
		refused(id, type, profile);
	}

	private static String save(String type, JSONObject profile) throws Exception {
		JSONObject r = JSONObject.parseObject(post("CONSOLE_I_CC_DESIGN_SAVE", "id", "", "appId", "_bpm.platform", "type", type, "debug", "false", "name",
				"cc" + type + System.nanoTime(), "profile", profile.toString(), "desc", "", "administrator", "", "group", "", "isManaged", "false"));
		assertEquals(r.toJSONString(), "ok", r.getString("result"));
		return r.getJSONObject("data").getString("id");
	}

	private static void refused(String id, String type, JSONObject profile) throws Exception {
		JSONObject r = JSONObject.parseObject(post("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", id, "type", type, "profile", profile.toString()));
		assertFalse(type + ": " + r.toJSONString(), "ok".equals(r.getString("result")));
		// The connection is deleted after the assertion and only when it held, so a wrongly
		// passing test leaves it stored.
		post("CONSOLE_I_CC_DESIGN_DELETE", "idLists", id);
	}

	private static void assertLicenceRefuses(String type, JSONObject profile) throws Exception {
		String id = save(type, profile);
		JSONObject r = JSONObject.parseObject(post("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", id, "type", type, "profile", profile.toString()));
		// The delete comes before the assertion so that a failed check does not leave the
		// connection stored.
		post("CONSOLE_I_CC_DESIGN_DELETE", "idLists", id);
		assertTrue(type + ": " + r.toJSONString(), r.getString("msg").contains("许可未授权CC功能"));
	}

	private static JSONObject kv(String key, String value) {
		JSONObject o = new JSONObject();
		o.put("key", key);
		o.put("value", value);
		return o;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed on return so that the server
		// under test can bind it.
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}
}
