package com.evvalio.bpms.server.netty;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DispatcherFileStream;
import com.evvalio.bpms.util.ConsolePrinter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The file server port (conf/server.xml connector fileServer): each connection is one upload or
 * download handled by {@link DispatcherFileStream}. It listens on the loopback address only; the
 * HTTP side reaches it through {@link FileStreamBridge}.
 */
public class FileServer implements Runnable {

	private final int port;

	private ServerSocket serverSocket;

	private ExecutorService workers;

	public FileServer(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 128, InetAddress.getLoopbackAddress());
		workers = Executors.newCachedThreadPool();
		Thread t = new Thread(this, "AWS-FileServer");
		t.setDaemon(true);
		t.start();
		ConsolePrinter.info("File Server listening on port [" + port + "]");
	}

	@Override
	public void run() {
		while (serverSocket != null && !serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, AWSServerConf.getFileServerConnectionTimeout()));
				workers.execute(new Runnable() {
					@Override
					public void run() {
						new DispatcherFileStream(socket).executeCommand();
					}
				});
			} catch (SocketException e) {
				if (serverSocket.isClosed()) {
					// closed by stop()
					return;
				}
				ConsolePrinter.err("File Server error [" + e + "]");
			} catch (IOException e) {
				ConsolePrinter.err("File Server error [" + e + "]");
			}
		}
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
		if (workers != null) {
			workers.shutdown();
		}
	}
}
