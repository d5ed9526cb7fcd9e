/*
 * Drives the signed-in user's own profile over HTTP against a running server. One client session
 * is opened before the tests, and client attaches it to every command; the tests then check the
 * JSON replies, the ORGUSER and SYS_SESSION rows and the images served back. Pictures are built in
 * memory by png and sideways, posted as multipart form data by upload and fetched by get. All
 * tests share the admin account, so the password test restores the old password in a finally
 * block.
 */
package com.evvalio.bpms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.evvalio.bpms.server.AWSServerTestBase;

import com.alibaba.fastjson.JSONObject;

/**
 * Job 2 through the program: the signed-in user's own profile, photo and password, and signing out.
 */
public class UserInfoJobsTest extends AWSServerTestBase {

	/**
	 * Server root for every request; the port comes from the aws.test.port system property and is
	 * 10008 when that property is unset.
	 */
	private static final String BASE = "http://127.0.0.1:" + System.getProperty("aws.test.port", "10008") + "/r/";

	/**
	 * Passed unchanged as the fileValue form field of every upload.
	 */
	private static final String ADMIN_UNIQUE_ID = "5f2e9c4a-8b1d-4e3f-a6c7-0d9b8e7f6a02";

	/** the admin's client session (the base's sid is the console session) */
	private static String clientSid;

	/**
	 * Runs once before any test, so every client call shares this session;
	 * signingOutEndsTheSession signs in separately, so closing its own session leaves this one
	 * usable.
	 */
	@BeforeClass
	public static void clientSignIn() throws Exception {
		clientSid = login("CLIENT_USER_LOGIN");
	}

	@Test
	public void theUserEditsOwnContactDataAndPhoto() throws Exception {
		// The whole reply is the assertion message, so a failed save shows the server's answer.
		JSONObject saved = JSONObject.parseObject(client("jd", "CLIENT_USER_INFO_UPDATE_USERINFO", "email", "admin@example.org", "mobile", "13800000000", "officeTel", "010-1234567", "officeFax", "010-7654321"));
		assertEquals(saved.toJSONString(), "ok", saved.getString("result"));
		assertEquals("admin@example.org", column("SELECT EMAIL FROM ORGUSER WHERE USERID=?", "admin"));
		assertEquals("13800000000", column("SELECT MOBILE FROM ORGUSER WHERE USERID=?", "admin"));
		// a field the request does not hold stays as it is
		client("jd", "CLIENT_USER_INFO_UPDATE_USERINFO", "mobile", "13900000000");
		assertEquals("13900000000", column("SELECT MOBILE FROM ORGUSER WHERE USERID=?", "admin"));
		assertEquals("admin@example.org", column("SELECT EMAIL FROM ORGUSER WHERE USERID=?", "admin"));

		// the photo: upload a picture (kept as the working copy), cut a square of it, the profile shows it
		JSONObject up = JSONObject.parseObject(upload("me.png", png(200, 200)));
		// The upload reply carries type, data and message rather than the result field that the
		// command replies use.
		assertEquals(up.toJSONString(), "ok", up.getString("type"));
		// The sent name me.png is not kept: the working copy is stored as admin_big.png at the
		// picture's full 200-pixel width.
		assertEquals("admin_big.png", up.getJSONObject("data").getString("fileName"));
		assertEquals(200, up.getJSONObject("data").getIntValue("width"));
		// Cuts a 150 by 150 square from (20, 30); 20+150 and 30+150 both stay inside the 200 by
		// 200 upload.
		JSONObject cut = JSONObject.parseObject(client("jd", "CLIENT_ORG_USER_PHOTO_CUT", "uid", "admin", "x", "20", "y", "30", "w", "150", "h", "150", "ratio", "1"));
		assertEquals(cut.toJSONString(), "ok", cut.getString("result"));

		// The profile sits three levels down: data, then userInfo, then that object's own data.
		JSONObject info = JSONObject.parseObject(client("jd", "CLIENT_USER_INFO_LOAD_USERINFO")).getJSONObject("data").getJSONObject("userInfo").getJSONObject("data");
		assertEquals("admin", info.getString("userId"));
		assertEquals("admin@example.org", info.getString("email"));
		assertEquals("010-7654321", info.getString("officeFax"));
		assertEquals("系统管理部", info.getString("departmentName"));
		String photo = info.getString("photo");
		// The photo URL is relative, starts with ./df? and names admin.jpg, so the cut result is
		// stored apart from the admin_big.png working copy.
		assertTrue(photo, photo.startsWith("./df?") && photo.contains("fileName=admin.jpg"));
		// substring(2) drops the leading ./ so the path joins BASE, which already ends in /r/;
		// ./df?x becomes df?x.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(get(photo.substring(2))));
		assertEquals(150, img.getWidth());
		assertEquals(150, img.getHeight());
		// saving a region of the photo cuts it again
		img = ImageIO.read(new ByteArrayInputStream(get(client("jd", "CLIENT_ORG_USER_PHOTO_SAVE", "uid", "admin", "x", "10", "y", "10", "w", "100", "h", "80").substring(2))));
		// The size follows w and h exactly, 100 by 80, so saving does not keep the square shape of
		// the earlier cut; the save answers with the image URL as plain text, trimmed by two
		// characters like the profile photo.
		assertEquals(100, img.getWidth());
		assertEquals(80, img.getHeight());

		// the sign-ins are listed, newest first
		JSONObject log = JSONObject.parseObject(client("jd", "CLIENT_USER_INFO_LOGIN_LOG", "logCount", "2"));
		// logCount caps the list, so the size check also proves the cap; it needs at least two
		// earlier sign-ins to exist.
		assertEquals(2, log.getJSONObject("data").getJSONArray("userLoginLog").size());
	}

	@Test
	public void aPhotoUnder120PixelsIsRefused() throws Exception {
		JSONObject up = JSONObject.parseObject(upload("small.png", png(100, 300)));
		// The picture is 300 high but only 100 wide and is still refused, so the 120-pixel minimum
		// holds for each side, not for the area or the longer side.
		assertEquals(up.toJSONString(), "error", up.getString("type"));
		assertTrue(up.getString("message"), up.getString("message").contains("120"));
	}

	@Test
	public void aPhotoTakenSidewaysIsTurnedUpright() throws Exception {
		// Written 200 wide and 150 high; the served copy must be 150 wide and 200 high, the
		// quarter turn.
		JSONObject up = JSONObject.parseObject(upload("side.jpg", sideways(200, 150)));
		assertEquals(up.toJSONString(), "ok", up.getString("type"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(get(up.getJSONObject("data").getString("url").substring(2))));
		assertEquals(150, img.getWidth());
		assertEquals(200, img.getHeight());
	}

	@Test
	public void thePasswordChangesOnlyWithTheOldOne() throws Exception {
		// The old password is 1 before this test, as the later sign-ins show, so 9 is a wrong old
		// password.
		JSONObject wrong = JSONObject.parseObject(client("jd", "CLIENT_USER_INFO_UPDATEPASSWORD", "oldPassword", "9", "password", "n3w-pass"));
		assertEquals("原口令不正确", wrong.getString("msg"));
		// Old and new both set to 1 is refused, so a new password equal to the old one fails even
		// when the old one is right.
		JSONObject same = JSONObject.parseObject(client("jd", "CLIENT_USER_INFO_UPDATEPASSWORD", "oldPassword", "1", "password", "1"));
		assertEquals("error", same.getString("result"));
		// Everything after a successful change runs inside try, so the finally block always puts 1
		// back for the later sign-in checks.
		try {
			JSONObject changed = JSONObject.parseObject(client("jd", "CLIENT_USER_INFO_UPDATEPASSWORD", "oldPassword", "1", "password", "n3w-pass"));
			assertEquals(changed.toJSONString(), "ok", changed.getString("result"));
			// A sign-in counts as successful when the reply contains a "sid" key; the reply is not
			// parsed.
			assertTrue(send("jd", "cmd=CLIENT_USER_LOGIN&userid=admin&pwd=n3w-pass&lang=cn").contains("\"sid\""));
			assertFalse(send("jd", "cmd=CLIENT_USER_LOGIN&userid=admin&pwd=1&lang=cn").contains("\"sid\""));
		} finally {
			client("jd", "CLIENT_USER_INFO_UPDATEPASSWORD", "oldPassword", "n3w-pass", "password", "1");
		}
		// Checked after the restore, so a restore that did not take fails this test instead of
		// breaking later sign-ins.
		assertTrue(send("jd", "cmd=CLIENT_USER_LOGIN&userid=admin&pwd=1&lang=cn").contains("\"sid\""));
	}

	@Test
	public void signingOutEndsTheSession() throws Exception {
		// A separate session, so closing it leaves clientSid working for the other tests.
		String own = login("CLIENT_USER_LOGIN");
		// Sign-out goes to the w endpoint and answers with a page that carries the login URL, not
		// with JSON.
		String page = send("w", "cmd=CLIENT_USER_INFO_LOGOUT&sid=" + own);
		assertTrue(page, page.contains("loginUrl") && page.contains("../"));
		JSONObject after = JSONObject.parseObject(send("jd", "cmd=CLIENT_USER_INFO_LOAD_USERINFO&sid=" + own));
		// The closed sid is refused with errorCode 401, and its SYS_SESSION row stays in place
		// with CLOSED=1 instead of being deleted.
		assertEquals("401", after.getString("errorCode"));
		assertEquals("1", column("SELECT COUNT(*) FROM SYS_SESSION WHERE SESSIONID=? AND CLOSED=1", own));
	}

	/**
	 * Builds cmd, the shared client sid and then name/value pairs taken two at a time from params;
	 * only the values are URL-encoded, and the i + 1 < length bound drops a trailing name that has
	 * no value. Example: ("jd", "X", "a", "1 2") sends cmd=X&sid=...&a=1+2.
	 */
	private static String client(String type, String cmd, String... params) throws IOException {
		StringBuilder sb = new StringBuilder("cmd=").append(cmd).append("&sid=").append(clientSid);
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return send(type, sb.toString());
	}

	/**
	 * Uploads a photo of admin to /r/uf as the profile page does (repository !photo-).
	 */
	private static String upload(String fileName, byte[] content) throws IOException {
		// nanoTime makes the boundary unlikely to occur inside the image bytes; the same string
		// must appear in the body parts and in the Content-Type header.
		String boundary = "----b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Plain form fields come first, one part each: the session, the !photo- repository, the
		// app, and the group and file values.
		String[][] fields = { { "sid", clientSid }, { "repositoryName", "!photo-" }, { "appId", "_bpm.platform" }, { "groupValue", "admin" }, { "fileValue", ADMIN_UNIQUE_ID } };
		for (String[] f : fields) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// The file part comes last. Its raw bytes follow the blank line unchanged, and the closing
		// boundary ends with two extra dashes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE + "uf").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		// read also returns the error body for status 400 and above, so a refused upload still
		// yields its JSON message.
		return new String(read(conn), StandardCharsets.UTF_8);
	}

	/**
	 * Fetches a path under BASE and fails the test unless the status is exactly 200.
	 */
	private static byte[] get(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
		assertEquals(200, conn.getResponseCode());
		return read(conn);
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		// getInputStream throws for codes of 400 and above, so those codes read the error stream;
		// the finally block closes the stream even when reading fails.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * A JPEG as a camera held upright writes it: the EXIF orientation 6 says to turn it a quarter
	 */
	private static byte[] sideways(int w, int h) throws IOException {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		byte[] b = jpg.toByteArray();
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The extra segment is spliced in after the first two bytes of the encoded JPEG and ahead
		// of all the rest, so it comes before the image data.
		out.write(b, 0, 2);
		out.write(exif);
		out.write(b, 2, b.length - 2);
		return out.toByteArray();
	}

	/**
	 * Fills a gradient in which red grows with x, green grows with y and blue stays at 128, so the
	 * picture is not a single flat color; for x=100 of w=200, red is 100*255/200 = 127.
	 */
	private static byte[] png(int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
