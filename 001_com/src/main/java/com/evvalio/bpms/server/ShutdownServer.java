/*
 * Holds both sides of script-driven shutdown. main runs on the client: it initializes the engine,
 * reads license.dat and sends a CONSOLE_SHELL_SERVICE_SHUTDOWN Exchange over Netty to the local
 * main server port. On the server, the mapped handler compares the received code with its own
 * license.dat and stops the process when they match.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.framework.io.Exchange;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@Controller
public class ShutdownServer {

	@Mapping(value = "CONSOLE_SHELL_SERVICE_SHUTDOWN", session = false, noSessionReason = "本地shutdown脚本关闭AWS服务", noSessionEvaluate = "该命令要求提供特征信息，已做安全处理")
	public String callASLP(String securityCode) {
		if (shutdown(securityCode)) {
			return "1";
		}
		return "0";
	}

	private boolean shutdown(String securityCode) {
		// A missing license file becomes "no_license", so the client and server read the same
		// value when neither has the file.
		String licence = new UtilFile("license.dat").readStrUTF8();
		if (licence == null) {
			licence = "no_license";
		}
		if (!licence.equals(securityCode)) {
			return false;
		}
		ShutdownAWSServer.infoDown("接收到关闭AWS服务的脚本指令");
		return true;
	}

	private void shutdown() throws Exception {

		Properties properties = System.getProperties();
		System.out.println("Using AWS_HOME: " + properties.getProperty("user.dir"));
		System.out.println("Using JAVA_HOME:" + properties.getProperty("java.home"));

		// Initializes the engine before the configuration reads below, which give the port and
		// security key.
		IniSystem.initEngine();

		String licence = new UtilFile("license.dat").readStrUTF8();
		if (licence == null) {
			licence = "no_license";
		}

		try {
			Exchange msg = new Exchange();
			msg.setClientIp("localhost");
			msg.setCmd("CONSOLE_SHELL_SERVICE_SHUTDOWN");
			msg.setResponseType("JD");
			msg.setSecurityKey(AWSPortalConf.getSecurityCode());

			Map<String, String> map = new HashMap<String, String>();
			map.put("l", licence);
			// Sends the license text under securityCode, the name of the handler's parameter.
			map.put("securityCode", licence);
			msg.setParameters(map);
			sendNio("localhost", AWSServerConf.getMainServerPort(), msg);
			System.out.println("Send Signal Success");
		} catch (Exception e) {
			System.out.println("Shutdown Error");
			System.out.println(e.getMessage());
		}

	}

	private static void sendNio(String host, int port, Exchange message) throws Exception {
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(workerGroup);
			b.channel(NioSocketChannel.class);
			b.handler(new ChannelInitializer<Channel>() {
				@Override
				protected void initChannel(Channel ch) throws Exception {
					ChannelPipeline pipeline = ch.pipeline();
					// Java-serialized frames of up to 10 MB (1024*1024*10 bytes), resolved with
					// the Exchange class loader and no class cache.
					pipeline.addLast("frameDecoder", new ObjectDecoder(1024 * 1024 * 10,
							ClassResolvers.cacheDisabled(Exchange.class.getClassLoader())));
					pipeline.addLast("frameEncoder", new ObjectEncoder());
				}
			});
			ChannelFuture f = b.connect(host, port).sync();
			f.channel().writeAndFlush(message);
			// Blocks until the connection closes, which can happen when the server process exits
			// after accepting the code.
			f.channel().closeFuture().sync();
		} finally {
			// Frees the event loop threads whether the send succeeded or threw.
			workerGroup.shutdownGracefully();
		}
	}

	public static void main(String[] args) throws Exception {
		new ShutdownServer().shutdown();
		System.exit(0);
	}
}
