/*
 * Opens a MongoDB client from a connection-center model and keeps it until close. The host list is
 * parsed into server addresses, and the options are built from the pool size, replica set and SSL
 * settings. A credential is added only when a user is set.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.util.ArrayList;
import java.util.List;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.api.cc.MongoDBAPI;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import org.bson.Document;

/**
 * A MongoDB connection of the connection center: host ("host:port,host:port"), database, user,
 * password, authdb (admin by default), replSet, maxTotal, useSsl. The client is opened at once and
 * pings its servers, so an unreachable server fails here.
 */
public class MongoDBAPIImpl implements MongoDBAPI {
	private final MongoClient client;

	public MongoDBAPIImpl(CCModel model) {
		List<ServerAddress> hosts = new ArrayList<ServerAddress>();
		// Entries are split on commas and trimmed, and empty ones are skipped. For example,
		// "a:27018, b" gives host a on port 27018 and host b on the driver's default port. A
		// non-numeric port throws NumberFormatException.
		for (String h : model.optString("host").split(",")) {
			if (!UtilString.isEmpty(h.trim())) {
				String[] hp = h.trim().split(":");
				hosts.add(hp.length > 1 ? new ServerAddress(hp[0], Integer.parseInt(hp[1])) : new ServerAddress(hp[0]));
			}
		}
		MongoClientOptions.Builder options = MongoClientOptions.builder();
		if (!UtilString.isEmpty(model.optString("maxTotal"))) {
			options.connectionsPerHost(Integer.parseInt(model.optString("maxTotal")));
		}
		if (!UtilString.isEmpty(model.optString("replSet"))) {
			options.requiredReplicaSetName(model.optString("replSet"));
		}
		String ssl = model.optString("useSsl");
		// Only "true" or "1" turns SSL on; any other value, including an empty one, leaves it off.
		options.sslEnabled("true".equals(ssl) || "1".equals(ssl));
		String user = model.optString("user");
		if (UtilString.isEmpty(user)) {
			client = new MongoClient(hosts, options.build());
		} else {
			// The authentication database defaults to admin when none is given.
			String authdb = UtilString.isEmpty(model.optString("authdb")) ? "admin" : model.optString("authdb");
			MongoCredential credential = MongoCredential.createCredential(user, authdb, model.optString("password").toCharArray());
			client = new MongoClient(hosts, credential, options.build());
		}
		try {
			// If the ping fails, the client is closed before the exception is rethrown, so a
			// failed constructor leaves no open client.
			client.getDatabase("admin").runCommand(new Document("ping", 1));
		} catch (RuntimeException e) {
			client.close();
			throw e;
		}
	}

	@Override
	public void close() {
		client.close();
	}
}
