/*
 * Runs a set of integration connector checks (HTTP, COM, native command, LDAP, file system,
 * database, FTP and JMS). Each check binds its connector through Adapter or Connector using a
 * fixed identifier. Most checks return one HTML table row built by format, with content from
 * encode or one of the list helpers. Failures are caught inside each check and turned into
 * stack-trace text by e2s, so a single failing connector yields a row instead of an exception. The
 * methods share no state and need no call order.
 */
package com.evvalio.bpms.cc.test;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCException;
import com.evvalio.bpms.cc.Connector;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.JIObjectFactory;

/**
 * Holds no fields, so being Serializable carries no state; every method works only on its locals.
 */
public class Test implements Serializable {

	public Test() {

	}

	/**
	 * Prints the elapsed time since startTime, then merges the buffer text under the key
	 * testResult into the console.i.cc.test.htm template of the _bpm.platform library, returning
	 * the rendered page.
	 */
	public String connectorsTest() {
		
		long startTime = System.currentTimeMillis();
		System.out.println(System.currentTimeMillis() - startTime);
		StringBuffer sb = new StringBuffer();
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("testResult", sb.toString());
		return HtmlPageTemplate
				.merge("_bpm.platform", "console.i.cc.test.htm", macroLibraries);
	}

	private String httpTest() {

		try {
			// Sets up a POST with output and input enabled, caching off and redirects followed;
			// the body is form-url-encoded to match the Content-Type header.
			HttpURLConnection http = (HttpURLConnection) new URL(
					"http://www.google.cn/").openConnection();
			http.setDoOutput(true);
			http.setDoInput(true);
			http.setRequestMethod("POST");

			http.setUseCaches(false);
			http.setInstanceFollowRedirects(true);
			http.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			http.connect();

			DataOutputStream out = new DataOutputStream(http.getOutputStream());
			// Percent-encoding the value with utf-8 first keeps the body ASCII, so writeBytes
			// keeping only each char's low byte loses nothing.
			String content = "q=" + URLEncoder.encode("cctv", "utf-8");
			// DataOutputStream.writeBytes将字符串中的16位的unicode字符以8位的字符形式写道流里面
			out.writeBytes(content);
			out.writeBytes("&ss=sss");

			// The body is finished here because once getInputStream is called the request can no
			// longer be written to.
			out.flush();
			out.close(); // flush and close

			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					http.getInputStream()));
			String line = "";
			System.out.println("=============================");
			System.out.println("Contents of post request");
			System.out.println("=============================");
			// Lines are appended with no separator, so the row holds the response as one run of
			// text; each line is also echoed to standard output.
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
				sb.append(line);
			}
			System.out.println("=============================");
			System.out.println("Contents of post request ends");
			System.out.println("=============================");
			reader.close();
			return format(1, "HTTP测试", "HTTP POST", "通过AWS CC获得HTTP请求", encode(
					"STYLE2", "测试成功：") + sb);
		} catch (Exception e) {
			return format(1, "HTTP测试", "HTTP POST", "通过AWS CC获得HTTP请求", encode(
					"STYLE2", "发生异常：" + e2s(e)));
		}

	}

	/**
	 * Binds a COM adapter, queries interfaces on its object and passes the base object to MSWMI,
	 * whose performOp text becomes the row content. The session is destroyed after performOp
	 * returns, before the success row is built.
	 */
	private String comTest() {
		try {
			String ncUUID = "ff4b797d085a484f7c40e4ca7e94f45f";
			Adapter.COM comAdapter = Adapter.COM.binding(ncUUID);
			IJIComObject com = comAdapter.getComObject();
			IJIComObject obj = com
					.queryInterface("76A6415B-CB41-11d1-8B02-00600806D9B6");
			JIObjectFactory.narrowObject(obj
					.queryInterface("00020400-0000-0000-c000-000000000046"));
			JIObjectFactory.narrowObject(com
					.queryInterface("00020400-0000-0000-c000-000000000046"));

			MSWMI mswmi = new MSWMI(com);
			String s = mswmi.performOp();

			JISession.destroySession(com.getAssociatedSession());
			return format(1, "COM测试", "WbemScripting.SWbemLocator",
					"通过AWS CC获得System Idle Process信息", encode("STYLE2", "测试成功：")
							+ s);
		} catch (Exception e) {
			return format(1, "COM测试", "WbemScripting.SWbemLocator",
					"通过AWS CC获得System Idle Process信息", encode("STYLE2", "发生异常："
							+ e2s(e)));
		}
	}

	private String nativeCallTest() {
		String ncUUID = "fe110b1bbff9f93338f8cf123ba2e361";
		Adapter.NativeCall nativeCall = null;
		try {
			nativeCall = Adapter.NativeCall.binding(ncUUID);
		} catch (CCException e1) {
			e1.printStackTrace();
		}
		// The adapter writes the command output into bos through setOutputStream; after execute
		// returns, bos.toString decodes it with the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			nativeCall.setOutputStream(bos);
			nativeCall.execute();
		} catch (Exception e) {
			return format(1, "NativeCall测试", "ping www.google.cn",
					"通过AWS CC获得ping命令输出", encode("STYLE2", "发生异常："
							+ e2s(e)));
		}

		return format(1, "NativeCall测试", "ping www.google.cn", "通过AWS CC获得ping命令输出",
				encode("STYLE2", "测试成功：") + bos.toString());
	}

	/**
	 * Prints the children of ou=configuration, looks up cn=sampleuser, then builds the row from up
	 * to six attributes of ou=configuration via getNamingEnumUL.
	 */
	private String ldapTest() {
		String ldapUUID = "fe110b1bbff81a146d74c51eb54518be";
		InitialLdapContext ldap = null;
		try {
			ldap = (InitialLdapContext) Connector.JNDI.binding(ldapUUID).getContext();
			NamingEnumeration en = ldap.list("ou=configuration");
			while (en.hasMore()) {
				NameClassPair nc = (NameClassPair) en.next();
				System.out.println(nc.getClassName() + ":" + nc.getName()
						+ ":" + nc.getNameInNamespace() + ":" + nc.getClass());
			}
			// The lookup must yield an LdapTestClass for this entry, or the cast throws
			// ClassCastException.
			LdapTestClass t = (LdapTestClass) ldap.lookup("cn=sampleuser");
			System.out.println("OK..NOW.........."+t.getTestUser());
			Attributes attrs = ldap.getAttributes("ou=configuration");
			String ulHtml = getNamingEnumUL(attrs);
			ldap.close();
			return format(1, "LDAP测试", "LDAP查询", "通过AWS CC获得LDAP属性", ulHtml);
		} catch (NamingException | CCException e) {
			e.printStackTrace();
			return format(1, "LDAP测试", "LDAP查询", "通过AWS CC获得LDAP属性", encode("STYLE2",
					"发生异常：") + e2s(e));
		}
	}

	

	/**
	 * The for-loop's update clause appends the attribute that the body just read. Because the
	 * ++i<=6 check runs after hasMore, at most six items are listed: with ten attributes, six are
	 * appended and the loop stops when i reaches 7.
	 */
	private static String getNamingEnumUL(Attributes attrs)
			throws NamingException {
		StringBuffer sb = new StringBuffer();
		sb
				.append("<ul><span class=\"STYLE2\">执行成功</span>ou=configuration属性列表为：");
		int i = 0;
		Attribute attribute;
		for (NamingEnumeration enumeration = attrs.getAll(); enumeration
				.hasMore()
				&& ++i <= 6; sb.append("<li>" + attribute.getID() + ":"
				+ attribute.get() + "</li>")) {
			attribute = (Attribute) enumeration.next();
		}

		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Prints the first column of every orguser row; Adapter.DB.close is called in finally whether
	 * or not the query failed.
	 */
	private static void testDB() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Adapter.DB db = Adapter.DB.binding("ff78291b7746f3f83c103c63d68fb0d9");
			conn = db.open();
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select * from orguser");
			while (rs.next())
				System.out.println(rs.getString(1));

		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			Adapter.DB.close(conn,stmt,rs);
		}
		
	}
	/**
	 * Binds two server sockets in turn to the same address and port; if the first still holds it,
	 * the second bind throws, and main lets that propagate.
	 */
	public static void main(String[] args) throws Exception{
		ServerSocket ss = new ServerSocket();
		SocketAddress sa = new InetSocketAddress("192.168.1.95", 10033);
		ss.bind(sa);
		
		ServerSocket ss1 = new ServerSocket();
		SocketAddress sa1 = new InetSocketAddress("192.168.1.95", 10033);
		ss1.bind(sa1);
	}
	/**
	 * Reports the file object's type, friendly URI and whether it exists; the finally block closes
	 * the file object after the row string is built, and a close failure is only printed.
	 */
	private String vfsTest() {
		String vfsUUID = "ff3147ff0c3189e8282cc6c33c67fa7a";
		FileObject fo = null;
		try {
			Connector.VFS vfs = Connector.VFS.binding(vfsUUID);
			fo = vfs.getFileObject();
		} catch (CCException e1) {
			e1.printStackTrace();
		}

		try {
			return format(1, "VFS测试", "本地文件", "通过AWS CC获得本地文件", encode("STYLE2",
					fo.getType() + "：" + fo.getName().getFriendlyURI()
							+ (fo.exists() ? "存在" : "不存在")));
		} catch (FileSystemException e) {
			e.printStackTrace();
			return format(1, "VFS测试", "本地文件", "通过AWS CC获得本地文件", encode("STYLE2",
					"发生异常：") + e2s(e));
		} finally {
			try {
				fo.close();
			} catch (FileSystemException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null or empty style falls back to STYLE2, e.g. encode(null, "x") gives <span class =
	 * "STYLE2">x</span>; the text is inserted without HTML escaping.
	 */
	private String encode(String style, String s) {
		if (style == null || "".equals(style))
			style = "STYLE2";
		return "<span class = \"" + style + "\">" + s + "</span>";
	}

	/**
	 * Runs two queries in turn on one statement and prints each result with printRS. Executing the
	 * second query on the same statement closes the first result set, so printRS must finish with
	 * it before then.
	 */
	private String dbTest() {

		StringBuffer sb = new StringBuffer();
		
		 Connection conn = null; Statement stat = null; 
		 ResultSet rs = null; 
		 Adapter.DB jdbc = null;
		try { 
			jdbc = Adapter.DB.binding("fe8269e2c1ef29de7af30308ba6a2bed");
			conn = jdbc.open();
			stat = conn.createStatement(); 
			// The innermost select orders 订单 by 产品id ascending, top 1 keeps the first row, and the
			// outer layers reorder and keep that single row.
			rs = stat.executeQuery("select top 1 * from (select * from (select top 1 * from (select * from 订单  WHERE (1=1)  order by 产品id asc) t1 ) t2 order by 产品id desc) t3");
			printRS(rs);
			// The inner top 7 takes the first seven 产品 rows by 产品id, and the outer top 2 keeps two
			// of them.
			rs = stat.executeQuery("select top 2 * from (select * from (select top 7 * from (select * from 产品  WHERE (1=1)  order by 产品id) t1 ) t2 order by 产品id) t3");
			printRS(rs);
		} catch (CCException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {Adapter.DB.close(conn, stat, rs);}

		return sb.toString();
	}

	/**
	 * Prints a header of column names, then one tab-separated line per row; JDBC columns are
	 * 1-based, hence i+1, and a null value prints as null.
	 */
	private void printRS(ResultSet rs) throws SQLException{
		ResultSetMetaData rm = rs.getMetaData();
		StringBuffer sbf = new StringBuffer();
		for(int i=0;i<rm.getColumnCount();i++){
			sbf.append(rm.getColumnName(i+1)+"\t\t");
		}
		System.out.println(sbf);
		while(rs.next()){
			// Clearing the buffer before each row stops lines from accumulating the header and
			// earlier rows.
			sbf.delete(0, sbf.length());
			for(int i=0;i<rm.getColumnCount();i++){
				sbf.append(rs.getString(i+1)+"\t\t");
			}
			System.out.println(sbf);
		}
		
	}
	
	/**
	 * Changes to temp, prints each raw listing line and downloads one file to a local path,
	 * printing retrieveFile's result.
	 */
	private String ftpTest(){
		String vfsUUID = "fee38028c68864a85b0d9abf80fc0e46";
		Adapter.FTP ftp = null;


		StringBuffer sb = new StringBuffer();
		// content stays empty when no exception is thrown, so the row's content cell is then empty.
		String content = "";
		try {

			ftp = Adapter.FTP.binding(vfsUUID);
			ftp.changeDirectory("temp");
			Adapter.FTP.FTPFile ftps[] = ftp.listFiles();
			for(int i = 0; i<ftps.length; i++)
				System.out.println(ftps[i].getRawListing());
			
			System.out.println(ftp.retrieveFile("AWS_XBus_方案专题_以数据为中心的集成方案.ppt", new FileOutputStream("i:/AWS_XBus_方案专题_以数据为中心的集成方案.ppt")));
			
		} catch (Exception e) {

			content = getULEx(e);
			e.printStackTrace();
		} finally {
			ftp.close();
		}

		// Passing -1 to format leaves out the title cell, so this row has three cells.
		sb.append(format(-1, "FTP测试", "FTP下载", "通过AWS CC下载FTP文件", content));

		return sb.toString();
	}
	
	/**
	 * Wraps one exception as a failure list whose single item is the e2s text.
	 */
	private String getULEx(Exception exception) {
		StringBuffer sb = new StringBuffer();
		sb.append("<ul><span class=\"STYLE2\">执行失败，异常：</span>");
		sb.append("<li>" + e2s(exception) + "</li>");
		sb.append("</ul>");
		return sb.toString();
	}

	
	/**
	 * Wraps a message as a success list with a single item.
	 */
	private String getULN(String JMSSuccess) {
		 StringBuffer sb = new StringBuffer();
		 sb.append("<ul><span class=\"STYLE2\">执行成功：</span>");
		 sb.append("<li>"+JMSSuccess+"</li>");
		 sb.append("</ul>");
		 return sb.toString();
		
	}
	/**
	 * Lists at most three directories and three files: each counter rises when its kind is seen,
	 * later entries of that kind are skipped once it passes three, and the loop breaks once both
	 * exceed two. With entries D,D,D,F,F,F,D, six are listed and the loop breaks at the seventh.
	 */
	private String getULN(FTPFile []ftps) {
		 StringBuffer sb = new StringBuffer();
		 sb.append("<ul><span class=\"STYLE2\">执行成功</span>文件列表：");
		 int file = 0, folder = 0;
		 for(int i =0; i<ftps.length;i++){

			 FTPFile f = ftps[i];
			 if((file>2)&&(folder>2))
				 break;
			 if(f.isDirectory()){

				 if(++folder>3)
					 continue;
			 }else if(++file>3)
				 continue;
			 sb.append("<li>" + (f.isDirectory() ? "目录：" : "文件：")+ ftps[i].getName() + "</li>");
		 }
		 
		 sb.append("</ul>");
		 
		 return sb.toString();
	}
	
	/**
	 * Same six-item cap as getNamingEnumUL, but rs.next() runs before the count check, so with
	 * seven or more rows the cursor moves onto the seventh without appending it.
	 */
	private String getUL(ResultSet rs, String ulName, String rsKey)
			throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb
				.append("<ul><span class=\"STYLE2\">执行成功</span>" + ulName + "：");
				
		int i = 0;
		while (rs.next() && ++i<=6) {
			String s = rs.getString(rsKey);
			sb.append("<li>" + s + "</li>");

		}
		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Builds one table row: rowspan -1 drops the title cell and any other value becomes its
	 * rowspan attribute, so format(1, ...) gives four cells and format(-1, ...) three.
	 */
	private String format(int rowspan, String title, String type, String method, String content) {
		StringBuffer sb = new StringBuffer();
		sb.append("<tr>");
		if (rowspan != -1)
			sb.append("<td rowspan = \"" + rowspan + "\">" + title + "</td>");
		sb.append("<td>" + type + "</td>");
		sb.append("<td>" + method + "</td>");
		sb.append("<td>" + content + "</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	
	/**
	 * Runs a TopicListener and then a TopicPublisher on one connection factory, each through run()
	 * on the calling thread; the success row is returned only if both finish without throwing. On
	 * failure the result is bare exception text plus <br>, not a table row.
	 */
	private String jmsTest() {

		try {
			 
			 String jmsUUID = "fe110b1bbff905ea525ec6d063872fcf";
			 Connector.JMS jms = Connector.JMS.binding(jmsUUID);
			 ConnectionFactory factory = jms.getConnectionFactory(); 
			 TopicListener tl = new TopicListener();
			 tl.setFactory(factory);
			 tl.run();
			 
			 TopicPublisher tp = new TopicPublisher();
			 tp.setFactory(factory);
			 tp.run();
		} catch (Exception e) {
			return e2s(e) + "<br>";
		}
		return format(1, "JMS测试", "JMS测试", "测试发送接收2次", getULN("JMS收发完成"));
	}

	/**
	 * Prints the cause's stack trace when there is one, otherwise the exception's own, into an
	 * in-memory stream. The stream is closed before reading, and toString decodes it with the
	 * platform default charset.
	 */
	private String e2s(Exception e) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os, true);
		if (e.getCause() != null)
			e.getCause().printStackTrace(ps);
		else
			e.printStackTrace(ps);
		ps.close();
		return os.toString();

	}

	
}
