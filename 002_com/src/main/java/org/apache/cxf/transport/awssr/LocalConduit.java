/*
 * Carries messages of the in-process awssr transport without any network. The destination field
 * fixes one of two roles at construction. With no destination the conduit is a server back
 * channel, and prepare wraps the exchange's collect stream. With a destination it is a client
 * conduit: prepare buffers the request, and close builds a fresh inbound message and exchange,
 * runs the destination's observer, then feeds the buffered answer to the client's
 * incomingObserver. prepare must run before close, since close reads the stream that prepare set.
 */
package org.apache.cxf.transport.awssr;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.transport.AbstractConduit;
import org.apache.cxf.transport.Destination;
import org.apache.cxf.ws.addressing.EndpointReferenceType;

/**
 * A conduit of the awssr transport. As the back channel of a destination (no destination given)
 * it writes the answer into the stream the exchange carries under {@link #PIP_COLLECT}; as a client
 * conduit it collects the request, hands it to the destination and passes the collected answer
 * back to the client.
 */
public class LocalConduit extends AbstractConduit {

	/**
	 * The exchange key of the OutputStream that receives the answer of a dispatched request.
	 */
	public static final String PIP_COLLECT = LocalConduit.class.getName() + ".collect";

	private static final Logger LOG = LogUtils.getL7dLogger(LocalConduit.class);

	/**
	 * Null marks the back-channel role; set once by the package-private constructor that
	 * LocalTransportFactory calls.
	 */
	private final Destination destination;

	LocalConduit(EndpointReferenceType target, Destination destination) {
		super(target);
		this.destination = destination;
	}

	@Override
	public void prepare(Message message) throws IOException {
		if (destination == null) {
			Exchange ex = message.getExchange();
			// Without an exchange or a collect stream, the answer goes into a new
			// CachedOutputStream instead of failing.
			Object o = ex == null ? null : ex.get(PIP_COLLECT);
			OutputStream os = o instanceof OutputStream ? (OutputStream) o : new CachedOutputStream();
			// The collect stream stays open: the dispatcher reads it after the answer is written.
			message.setContent(OutputStream.class, new FilterOutputStream(os) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Overridden so the whole slice is passed on at once; FilterOutputStream's
					// default writes it byte by byte.
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flush();
				}
			});
		} else {
			// Client role: the request is buffered whole, because it is dispatched only in close.
			message.setContent(OutputStream.class, new CachedOutputStream());
		}
	}

	@Override
	public void close(Message message) throws IOException {
		OutputStream os = message.getContent(OutputStream.class);
		// Back channels, and client messages whose content is no longer a CachedOutputStream, fall
		// back to the inherited close.
		if (destination == null || !(os instanceof CachedOutputStream)) {
			super.close(message);
			return;
		}
		CachedOutputStream request = (CachedOutputStream) os;
		// Flushing before getInputStream puts every written byte in the cache that the destination
		// reads.
		request.flush();
		MessageImpl in = new MessageImpl();
		ExchangeImpl exchange = new ExchangeImpl();
		CachedOutputStream response = new CachedOutputStream();
		// The destination's back channel, a LocalConduit with no destination, finds this stream
		// under PIP_COLLECT in the new exchange and writes the answer into it.
		exchange.put(PIP_COLLECT, response);
		exchange.setInMessage(in);
		in.setContent(InputStream.class, request.getInputStream());
		// Content type and protocol headers are copied so the service sees the client's values;
		// the method is always POST.
		in.put(Message.CONTENT_TYPE, message.get(Message.CONTENT_TYPE));
		in.put(Message.PROTOCOL_HEADERS, message.get(Message.PROTOCOL_HEADERS));
		in.put(Message.HTTP_REQUEST_METHOD, "POST");
		in.setDestination(destination);
		// response is read right after this call, so the code relies on the observer having
		// written its answer before it returns.
		destination.getMessageObserver().onMessage(in);
		// The request cache is released only after the destination has consumed it.
		request.close();

		Exchange ex = message.getExchange();
		// One-way exchanges, and conduits with no observer set, get no answer message, and the
		// response buffer is left unread.
		if (ex != null && !ex.isOneWay() && incomingObserver != null) {
			Message answer = new MessageImpl();
			// The answer joins the client's own exchange and becomes its in message, where the
			// client side looks for the reply.
			answer.setExchange(ex);
			// The content type is taken from the request, not from anything the service wrote.
			answer.put(Message.CONTENT_TYPE, message.get(Message.CONTENT_TYPE));
			answer.setContent(InputStream.class, response.getInputStream());
			ex.setInMessage(answer);
			incomingObserver.onMessage(answer);
		}
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}
}
