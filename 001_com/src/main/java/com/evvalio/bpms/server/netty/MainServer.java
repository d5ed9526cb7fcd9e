/*
 * Serves one TCP port for two protocols, choosing per connection from its first four bytes: HTTP
 * requests or serialized Exchange objects. PortUnification installs the matching handlers and then
 * removes itself. Both handlers run on commandGroup, build or receive an Exchange and pass it to
 * CommandDispatcher or FileStreamBridge, then write the answer back. start must run before stop
 * has anything to release, and stop tolerates being called on a server that never started.
 */
package com.evvalio.bpms.server.netty;

import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.ws.RsResponse;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.framework.io.Exchange;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.message.Message;

/**
 * The main server port. A connection that starts with an HTTP request line is served as HTTP:
 * /r/w (HTML), /r/jd (JSON), /r/uf (upload), /r/df (download), with sid and cmd and the other
 * parameters in the query or a form body. Any other connection carries serialized
 * {@link Exchange} objects: each is run as a command and answered with the text of the result,
 * then the connection closes. An Exchange must carry the security code of conf/aws-portal.xml.
 * /api?id=&lt;service&gt; serves the web service published under that id, /api/&lt;service id&gt;/...
 * the REST service published under that id.
 */
public class MainServer {

	/**
	 * Each entry is exactly four characters because PortUnification compares the first four bytes,
	 * so three-letter methods carry a trailing space ("GET ", "PUT ") and longer ones are cut
	 * ("OPTI" for OPTIONS).
	 */
	private static final String[] HTTP_METHODS = { "GET ", "POST", "PUT ", "HEAD", "OPTI", "DELE", "PATC", "TRAC" };

	/**
	 * The classes of an Exchange message (the Exchange and the HashMaps of its parameters and
	 * header): an object of any other class is not read.
	 */
	private static final ClassResolver EXCHANGE_CLASSES = new ClassResolver() {
		@Override
		public Class<?> resolve(String className) throws ClassNotFoundException {
			// Only the names of these two classes resolve, so ObjectDecoder fails on any other
			// class in the stream and the exception reaches ExchangeHandler.exceptionCaught, which
			// closes the connection.
			if (Exchange.class.getName().equals(className)) {
				return Exchange.class;
			}
			if (HashMap.class.getName().equals(className)) {
				return HashMap.class;
			}
			throw new ClassNotFoundException(className);
		}
	};

	private final int port;

	private EventLoopGroup bossGroup;

	private EventLoopGroup workerGroup;

	/**
	 * Executor group for both dispatcher handlers, so a long command runs off the worker event
	 * loop and does not stall I/O of other connections on that loop.
	 */
	private EventExecutorGroup commandGroup;

	private Channel channel;

	public MainServer(int port) {
		this.port = port;
	}

	public void start() throws InterruptedException {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		// A configured maximum client count above zero sizes the command pool; zero or negative
		// falls back to 64 threads.
		int threads = AWSServerConf.getMainServerMaxClient() > 0 ? AWSServerConf.getMainServerMaxClient() : 64;
		commandGroup = new DefaultEventExecutorGroup(threads);
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG, 256).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast("unification", new PortUnification());
			}
		});
		// sync blocks until the bind completes and rethrows a bind failure, for example a port
		// already in use.
		channel = b.bind(port).sync().channel();
		ConsolePrinter.info("Main Server listening on port [" + port + "] (HTTP /r/w /r/jd /r/uf /r/df, Exchange)");
	}

	public void stop() {
		if (channel != null) {
			// The listening channel is closed and awaited before the groups shut down, so no new
			// connection is accepted while they drain.
			channel.close().awaitUninterruptibly();
		}
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
		if (commandGroup != null) {
			commandGroup.shutdownGracefully();
		}
	}

	/**
	 * Looks at the first bytes of a connection and sets up the pipeline for HTTP or for Exchange
	 * objects.
	 */
	private class PortUnification extends ByteToMessageDecoder {
		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
			// Returning without reading keeps the bytes buffered, and decode runs again when more
			// data arrives on the connection.
			if (in.readableBytes() < 4) {
				return;
			}
			// Reads by index without moving the reader index, so the same bytes remain for the
			// handlers installed below.
			String head = in.toString(in.readerIndex(), 4, StandardCharsets.US_ASCII);
			boolean http = false;
			for (String m : HTTP_METHODS) {
				if (m.equals(head)) {
					http = true;
				}
			}
			ChannelPipeline p = ctx.pipeline();
			if (http) {
				p.addLast("http", new HttpServerCodec());
				// Whole requests up to 200 * 1024 * 1024 = 209715200 bytes are assembled into one
				// FullHttpRequest before HttpHandler sees them.
				p.addLast("aggregator", new HttpObjectAggregator(200 * 1024 * 1024));
				p.addLast(commandGroup, "dispatcher", new HttpHandler());
			} else {
				// Caps a single serialized object at 1024 * 1024 * 10 = 10485760 bytes.
				p.addLast("decoder", new ObjectDecoder(1024 * 1024 * 10, EXCHANGE_CLASSES));
				p.addLast("encoder", new ObjectEncoder());
				p.addLast(commandGroup, "dispatcher", new ExchangeHandler());
			}
			// Removing this decoder after the new handlers are added makes Netty pass the
			// still-buffered bytes on to them, so the first request is not lost.
			p.remove(this);
		}
	}

	/**
	 * Returns an empty string when the remote address is not an InetSocketAddress.
	 */
	private static String remoteIp(ChannelHandlerContext ctx) {
		if (ctx.channel().remoteAddress() instanceof InetSocketAddress) {
			return ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
		}
		return "";
	}

	/**
	 * Serialized Exchange messages (ShutdownServer and other local tools).
	 */
	private static class ExchangeHandler extends SimpleChannelInboundHandler<Object> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
			String answer;
			if (!(msg instanceof Exchange)) {
				answer = "error: not an Exchange";
			} else {
				Exchange ex = (Exchange) msg;
				String code = AWSPortalConf.getSecurityCode();
				// The Exchange's key must equal the configured code; a null configured code skips
				// the comparison.
				if (code != null && !code.equals(ex.getSecurityKey())) {
					answer = "error: security code";
				} else {
					// An IP that is missing, empty or "localhost" is replaced by the socket's peer
					// address.
					if (ex.getClientIp() == null || ex.getClientIp().length() == 0 || "localhost".equals(ex.getClientIp())) {
						ex.setClientIp(remoteIp(ctx));
					}
					answer = CommandDispatcher.execute(ex).getBody();
				}
			}
			// The String answer is serialized by ObjectEncoder, and the connection closes once the
			// write finishes, so each connection carries one Exchange.
			ctx.writeAndFlush(answer).addListener(ChannelFutureListener.CLOSE);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ConsolePrinter.err("Exchange error [" + cause + "]");
			ctx.close();
		}
	}

	/**
	 * HTTP requests.
	 */
	private static class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
			QueryStringDecoder qs = new QueryStringDecoder(req.uri(), StandardCharsets.UTF_8);
			String path = qs.path();
			// The type is the last path segment in lower case, for example "/r/JD" gives "jd" and
			// "/api" gives "api"; any path under "/api/" is "jaxrs".
			String type = path.startsWith("/api/") ? "jaxrs" : path.substring(path.lastIndexOf('/') + 1).toLowerCase();
			Map<String, String> params = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : qs.parameters().entrySet()) {
				// Only the first value of a repeated query parameter is kept.
				params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
			}
			List<FileUpload> files = new ArrayList<FileUpload>();
			HttpPostRequestDecoder decoder = null;
			try {
				// Form decoding is skipped for api and jaxrs because those pass the raw body on as
				// Base64.
				if (req.method() == HttpMethod.POST && req.content().isReadable() && !type.equals("api") && !type.equals("jaxrs")) {
					decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(DefaultHttpDataFactory.MINSIZE), req, StandardCharsets.UTF_8);
					for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
						if (data instanceof Attribute) {
							// A form field overwrites a query parameter of the same name.
							params.put(data.getName(), ((Attribute) data).getValue());
						} else if (data instanceof FileUpload && ((FileUpload) data).isCompleted()) {
							files.add((FileUpload) data);
						}
					}
				}
				Exchange ex = new Exchange();
				ex.setCmd(params.get("cmd"));
				ex.setSid(params.get("sid"));
				ex.setClientIp(remoteIp(ctx));
				ex.setParameters(params);
				Map<String, String> header = new HashMap<String, String>();
				for (Map.Entry<String, String> h : req.headers()) {
					header.put(h.getKey(), h.getValue());
				}
				ex.setHeader(header);
				if (type.equals("w")) {
					ex.setResponseType("W");
					CommandDispatcher.Result r = CommandDispatcher.execute(ex);
					send(ctx, req, r.getStatus(), "text/html; charset=UTF-8", r.getBody().getBytes(StandardCharsets.UTF_8), null);
				} else if (type.equals("jd")) {
					ex.setResponseType("JD");
					CommandDispatcher.Result r = CommandDispatcher.execute(ex);
					send(ctx, req, r.getStatus(), "application/json; charset=UTF-8", r.getBody().getBytes(StandardCharsets.UTF_8), null);
				} else if (type.equals("uf")) {
					ex.setResponseType("UF");
					String answer = FileStreamBridge.upload(ex, files);
					send(ctx, req, 200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8), null);
				} else if (type.equals("df")) {
					ex.setResponseType("DF");
					FileStreamBridge.Download d = FileStreamBridge.download(ex);
					if (d.isFile()) {
						send(ctx, req, 200, "application/octet-stream", d.getContent(), d.getFileName());
					} else {
						send(ctx, req, 404, "application/json; charset=UTF-8", d.getContent(), null);
					}
				} else if (type.equals("api")) {
					// a published web service at the address its WSDL names: the call of API_SERVICE_CALL
					ex.setCmd("API_SERVICE_CALL");
					// The web service to call is named by the id query parameter, as in
					// "/api?id=orders".
					params.put("service", params.get("id"));
					params.put("input", Base64.getEncoder().encodeToString(ByteBufUtil.getBytes(req.content())));
					// A bare "wsdl" query key, as in "/api?id=orders&wsdl", turns the call into a
					// WSDL request; otherwise an empty value is sent.
					params.put("wsdl", params.containsKey("wsdl") ? "wsdl" : "");
					params.put("ip", ex.getClientIp());
					CommandDispatcher.Result r = CommandDispatcher.execute(ex);
					send(ctx, req, r.getStatus(), "text/xml; charset=UTF-8", r.getBody().getBytes(StandardCharsets.UTF_8), null);
				} else if (type.equals("jaxrs")) {
					// a published REST service at the address the console gives: the call of API_SERVICE_CALL
					// for JAXRS, with the path after /api, the request as the CXF message's keys and the body
					// (where CXF reads a form's fields), answered with the status, type and body of its RsResponse
					ex.setCmd("API_SERVICE_CALL");
					params.put("service", "JAXRS");
					// Strips the "/api" prefix, for example "/api/orders/1" gives "/orders/1".
					params.put("path", path.substring(4));
					Map<String, List<String>> headers = new HashMap<String, List<String>>();
					for (String name : req.headers().names()) {
						headers.put(name, req.headers().getAll(name));
					}
					JSONObject exts = new JSONObject();
					exts.put(Message.HTTP_REQUEST_METHOD, req.method().name());
					// The raw path keeps its percent-encoding, unlike path, so CXF receives the
					// URI as the client sent it.
					exts.put(Message.REQUEST_URI, qs.rawPath().substring(4));
					exts.put(Message.QUERY_STRING, qs.rawQuery());
					exts.put(Message.PROTOCOL_HEADERS, headers);
					params.put("exts", exts.toJSONString());
					params.put("is", Base64.getEncoder().encodeToString(ByteBufUtil.getBytes(req.content())));
					params.put("ip", ex.getClientIp());
					CommandDispatcher.Result r = CommandDispatcher.execute(ex);
					// Only a 200 result is parsed as an RsResponse JSON; any other status sends
					// the body through unchanged as JSON.
					JSONObject rs = r.getStatus() == 200 ? JSONObject.parseObject(r.getBody()) : null;
					if (rs == null) {
						send(ctx, req, r.getStatus(), "application/json; charset=UTF-8", r.getBody().getBytes(StandardCharsets.UTF_8), null);
					} else {
						// Missing keys default to status 200, text/plain and an empty body.
						send(ctx, req, rs.containsKey(RsResponse.RESPONSE_CODE) ? rs.getIntValue(RsResponse.RESPONSE_CODE) : 200,
								rs.containsKey(RsResponse.CONTENT_TYPE) ? rs.getString(RsResponse.CONTENT_TYPE) : "text/plain; charset=UTF-8",
								String.valueOf(rs.getOrDefault(RsResponse.RESPONSE_RESULT, "")).getBytes(StandardCharsets.UTF_8), null);
					}
				} else {
					send(ctx, req, 404, "text/plain; charset=UTF-8", ("Not Found: " + path).getBytes(StandardCharsets.UTF_8), null);
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
				// The exception's toString becomes the 500 body, and the finally block still
				// releases the form decoder.
				send(ctx, req, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
			} finally {
				if (decoder != null) {
					// destroy frees the decoded attributes and uploads, so FileStreamBridge.upload
					// must finish with the files before this point.
					decoder.destroy();
				}
			}
		}

		private void send(ChannelHandlerContext ctx, FullHttpRequest req, int status, String contentType, byte[] body, String fileName) {
			FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(body));
			res.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
			// Content-Length is set explicitly so a keep-alive client can find the end of the
			// body.
			res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
			if (fileName != null) {
				res.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + QueryStringEncode.encode(fileName));
			}
			boolean keepAlive = HttpUtil.isKeepAlive(req);
			if (keepAlive) {
				res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
				ctx.writeAndFlush(res);
			} else {
				// Without keep-alive the connection closes after the write completes; with
				// keep-alive it stays open for the next request.
				ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ConsolePrinter.err("HTTP error [" + cause + "]");
			ctx.close();
		}
	}

	/**
	 * Percent-encoding of a file name for Content-Disposition.
	 */
	private static final class QueryStringEncode {
		static String encode(String s) {
			try {
				// URLEncoder writes spaces as "+", which is turned into "%20", for example "a
				// b.txt" becomes "a%20b.txt".
				return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
			} catch (java.io.UnsupportedEncodingException e) {
				// Falls back to the unencoded name if the charset lookup throws.
				return s;
			}
		}
	}
}
