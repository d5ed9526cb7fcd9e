/*
 * Registers the awssr transport with the CXF bus, acting both as the destination factory for
 * servers and as the conduit initiator for clients. Destinations are kept in a concurrent map
 * keyed by endpoint address: getDestination adds one, getConduit looks one up by the target
 * address, and a destination's shutdown removes its own entry. A server must be published before a
 * client conduit for the same address is created, or getConduit throws.
 */
package org.apache.cxf.transport.awssr;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.cxf.Bus;
import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.message.Message;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.AbstractDestination;
import org.apache.cxf.transport.AbstractTransportFactory;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.ConduitInitiator;
import org.apache.cxf.transport.Destination;
import org.apache.cxf.transport.DestinationFactory;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.apache.cxf.ws.addressing.EndpointReferenceUtils;

/**
 * The in-process transport of the published services ("awssr://service"): the platform's own
 * request dispatcher hands a request message straight to the destination of its service, and the
 * answer is written to the stream the exchange carries under {@link LocalConduit#PIP_COLLECT}.
 */
public class LocalTransportFactory extends AbstractTransportFactory implements DestinationFactory, ConduitInitiator {

	public static final String TRANSPORT_ID = "http://cxf.apache.org/transports/awssr";

	private static final Set<String> URI_PREFIXES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("awssr://", "awssr:")));

	private static final Logger LOG = LogUtils.getL7dLogger(LocalTransportFactory.class);

	/**
	 * Shared by the factory and its inner LocalDestination; a ConcurrentHashMap, so put, get and
	 * the two-argument remove need no extra locking.
	 */
	private final Map<String, LocalDestination> destinations = new ConcurrentHashMap<String, LocalDestination>();

	public LocalTransportFactory() {
		super(Collections.singletonList(TRANSPORT_ID));
	}

	@Override
	public Destination getDestination(EndpointInfo ei, Bus bus) throws IOException {
		// A new server at an address gets a destination of its own, so stopping the server it
		// replaces does not shut the new one down.
		String address = ei.getAddress();
		LocalDestination d = new LocalDestination(EndpointReferenceUtils.getEndpointReference(address), ei, bus);
		// Replaces any older entry for the address; the old destination is not stopped here, but
		// conduits created afterwards reach the new one.
		destinations.put(address, d);
		return d;
	}

	@Override
	public Conduit getConduit(EndpointInfo ei, Bus bus) throws IOException {
		return getConduit(ei, EndpointReferenceUtils.getEndpointReference(ei.getAddress()), bus);
	}

	/**
	 * A client conduit that dispatches to the destination published at the target address.
	 */
	@Override
	public Conduit getConduit(EndpointInfo ei, EndpointReferenceType target, Bus bus) throws IOException {
		String address = target != null && target.getAddress() != null ? target.getAddress().getValue() : ei.getAddress();
		LocalDestination d = destinations.get(address);
		if (d == null) {
			// There is no fallback or lazy creation, so an unpublished address fails here.
			throw new IOException("No awssr destination at " + address);
		}
		return new LocalConduit(target, d);
	}

	@Override
	public Set<String> getUriPrefixes() {
		return URI_PREFIXES;
	}

	/**
	 * The destination of one published service; its back channel writes into the exchange's
	 * collect stream.
	 */
	class LocalDestination extends AbstractDestination {

		LocalDestination(EndpointReferenceType ref, EndpointInfo ei, Bus bus) {
			super(bus, ref, ei);
		}

		@Override
		protected Conduit getInbuiltBackChannel(Message inMessage) {
			// Each inbound message gets a fresh conduit with no target and no destination, which
			// puts LocalConduit in its collect-stream role.
			return new LocalConduit(null, null);
		}

		@Override
		public void shutdown() {
			// The conditional remove deletes the entry only while it still maps to this
			// destination.
			destinations.remove(endpointInfo.getAddress(), this);
			super.shutdown();
		}

		@Override
		protected Logger getLogger() {
			return LOG;
		}
	}
}
