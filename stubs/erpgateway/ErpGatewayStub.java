/*
 * Stand-in for the HTTP gateways of the ERP systems (SAP RFC, JDE business functions) that the SAP
 * and JDE connections of the connection center call (outside this program; no such system can run
 * here). A connection posts an XML request to <httpUrl>/getmeta/<function> with HTTP Basic
 * credentials (com.evvalio.bpms.cc.app.sap.SapHandler, app.jde.JdeHandler, cc.Adapter.SAP/JDE).
 *
 * It checks the credentials (user and password given at start), then answers:
 *  - a probe, <NAME type="getmeta"/> or <jdeRequest type="getmeta">: the function's description;
 *  - a call (any other request): the request's input elements echoed back as the output, so a test
 *    can see that its values went through.
 * A wrong user or password gets 401, a request that is no XML 400.
 *
 * Run: java stubs.erpgateway.ErpGatewayStub [port] [user] [password]   (default 18090 cc cc)
 */
package stubs.erpgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class ErpGatewayStub {

	private final HttpServer server;
	private final String credentials;

	public ErpGatewayStub(int port, String user, String password) throws IOException {
		this.credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The port it listens on (useful with port 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!credentials.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, "<error>unauthorized</error>");
				return;
			}
			String path = ex.getRequestURI().getPath();
			int i = path.indexOf("/getmeta/");
			String function = i < 0 ? "" : URLDecoder.decode(path.substring(i + "/getmeta/".length()), "UTF-8");
			InputStream in = ex.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Document request;
			try {
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				request = reader.read(new StringReader(body));
			} catch (Exception e) {
				send(ex, 400, "<error>no XML request</error>");
				return;
			}
			send(ex, 200, answer(function, request.getRootElement()).asXML());
		} catch (RuntimeException e) {
			send(ex, 500, "<error>" + e + "</error>");
		}
	}

	private static Document answer(String function, Element root) {
		Document doc = DocumentHelper.createDocument();
		boolean jde = "jdeRequest".equals(root.getName());
		boolean probe = "getmeta".equals(root.attributeValue("type"));
		if (jde) {
			Element r = doc.addElement("jdeResponse").addAttribute("type", probe ? "getmeta" : "callmethod");
			Element m = r.addElement("callMethod").addAttribute("name", function);
			Element call = root.element("callMethod");
			if (!probe && call != null && call.element("params") != null) {
				Element out = m.addElement("returnParams");
				for (Object o : call.element("params").elements("param")) {
					Element p = (Element) o;
					out.addElement("param").addAttribute("name", p.attributeValue("name")).setText(p.getText());
				}
				m.addElement("returnCode").setText("0");
			}
		} else {
			Element r = doc.addElement(root.getName()).addAttribute("type", probe ? "meta" : "result");
			if (!probe) {
				Element input = root.element("INPUT");
				Element out = r.addElement("OUTPUT");
				if (input != null) {
					for (Object o : input.elements()) {
						out.add(((Element) o).createCopy());
					}
				}
			}
		}
		return doc;
	}

	private static void send(HttpExchange ex, int code, String xml) throws IOException {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		ErpGatewayStub s = new ErpGatewayStub(port, args.length > 1 ? args[1] : "cc", args.length > 2 ? args[2] : "cc");
		s.start();
		System.out.println("ERP gateway stand-in on http://127.0.0.1:" + s.getPort());
	}
}
