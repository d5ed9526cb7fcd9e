/*
 * Serves one file upload or download request that arrives on an accepted socket. executeCommand
 * reads a single UTF command line, checks its security prefix, then checks the user session unless
 * a content token allows a download without one. It then dispatches on the command word. An upload
 * streams the rest of the socket input into storage through WriteDCFile, and a download streams
 * stored bytes back over the same socket through ReadDCFile. Each step writes at most one
 * JSON-style reply through a shared writer, and the finally block always closes the writer, the
 * input and the socket, so one instance handles exactly one request.
 */
package com.evvalio.bpms.server.fs;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.log.logging.AWSLogger;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.CmdFilePush;
import com.evvalio.bpms.commons.security.logging.AuditLogger;
import com.evvalio.bpms.server.HandlerExceptionResolver;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WEB服务器文件上下行处理服务<br>
 */
public class DispatcherFileStream {
	/**
	 * Encoding of the reply writer; it does not apply to the command line, which readUTF decodes
	 * in its own length-prefixed modified UTF-8 form.
	 */
	public static final String CHARSET = "UTF-8"; // 数据内容传输编码
	private Socket _clientSocket;
	private String _myCmdLine = null;
	/**
	 * Holds the second space-separated token of the command line, either CLIENT_FILE_UP or
	 * CLIENT_FILE_DOWN; any other value passes the checks but matches neither branch, so only the
	 * closing of the streams happens.
	 */
	private String _socketCmd = new String(); // 数据内容传输命令
	
	public DispatcherFileStream(Socket receivedSocket) {
		this._clientSocket = receivedSocket;
	}
	
	/**
	 * 执行服务器端的传过来文件上传下载的命令
	 */
	public void executeCommand() {
		UserContext me = null;
		DataInputStream in = null;
		OutputStreamWriter myOut = null;
		List<String> myCmdArray = null;
		// Tri-state gate: 0 means rejected before the session check or not yet checked, -1 means
		// the session check failed with a reply already written, and 1 means the transfer branch
		// may run.
		int success = 0;
		// Starts as the server-side local address, so the catch blocks have a value if parsing
		// fails; it is replaced by the address taken from the command prefix once parsing
		// succeeds.
		String clientIP = _clientSocket.getLocalAddress().getHostAddress();
		String sid = "";
		String responseType = "JD";
		try {
			in = new DataInputStream(_clientSocket.getInputStream());

			myOut = new OutputStreamWriter(_clientSocket.getOutputStream(), CHARSET);

			// The whole command is one readUTF string; for uploads the file bytes follow it on the
			// same stream, so nothing else may read from in before WriteDCFile does.
			_myCmdLine = in.readUTF();
			UtilString myStr = new UtilString(_myCmdLine);
			// 安全码+IP CMD SESSION_ID
			// 获取当前请求[Socket] 操作类型
			myCmdArray = myStr.split(" ");
			// Indexes 0 to 2 are read without length checks; a short command line throws
			// IndexOutOfBoundsException, which the outer Throwable catch turns into an error
			// reply.
			this._socketCmd = myCmdArray.get(1).toString();
			// 安全校验
			String prefix = myCmdArray.get(0).toString();
			clientIP = prefix.substring(prefix.lastIndexOf("}") + 1);
			String contentTokenId = "";
			// The first token must equal the configured security code followed by that IP, so both
			// the code and the IP must match exactly.
			if (!myCmdArray.get(0).toString().equals(AWSPortalConf.getSecurityCode() + clientIP)) {
				myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
				        "error",
				        null,
				        I18nRes.findValue("_bpm.platform", "网络安全配置检查未通过"),
				        "401"));
			} else {
				contentTokenId = myStr.matchValue("_contentTokenId[", "]contentTokenId_");
				// The literal text "null" is treated the same as an absent token.
				if (!UtilString.isEmpty(contentTokenId) && contentTokenId.equals("null")) {
					contentTokenId = "";
				}
				// A non-empty content token on a download skips the session lookup entirely, so on
				// this path me is never assigned from a session.
				if (!UtilString.isEmpty(contentTokenId) && this._socketCmd.equals("CLIENT_FILE_DOWN")) {
					success = 1;
				} else {
					// The session id is the third token; the fixed parameter markers are matched
					// anywhere in the full command line, not by position.
					sid = myCmdArray.get(2).toString();
					// 会话管理
					if (sid.equals("")) {
						myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
						        "error",
						        null,
						        I18nRes.findValue("_bpm.platform", "没有用户会话"),
						        "400"));
					} else {
						try {
							me = UserContext.fromSessionId(sid, clientIP);

							// Each failing session state writes its own localized 401 reply and
							// sets success to -1; only a state outside these four counts as valid.
							int sessionState = me.validateSession();
							if (sessionState == UserContext.SESSION_USER_NOT_EXIST) {
								myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
								        "error",
								        null,
								        I18nRes.findValue("_bpm.platform", me.getLanguage(), "用户不存在"),
								        "401"));
								success = -1;
							} else if (sessionState == UserContext.SESSION_NOT_EXIST) {
								myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
								        "error",
								        null,
								        I18nRes.findValue("_bpm.platform", me.getLanguage(),
								                "用户会话不存在或已超时无效请重新登录"),
								        "401"));
								success = -1;
							} else if (sessionState == UserContext.SESSION_ERROR) {
								myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
								        "error",
								        null,
								        I18nRes.findValue("_bpm.platform", me.getLanguage(),
								                "在校验用户会话时发生内部错误"),
								        "401"));
								success = -1;
							} else if (sessionState == UserContext.SESSION_TIMEOUT) {
								myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
								        "error",
								        null,
								        I18nRes.findValue("_bpm.platform", me.getLanguage(), "用户会话已超时请重新登录"),
								        "401"));
								success = -1;
							} else {
								// 有效会话
								success = 1;
							}
						} catch (Exception e) {
							// A failure while building or validating the context leaves success at
							// 0, so no transfer runs after this reply.
							myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveThrowable(e));
						}
					}
				}
			}
			if (success == 1) {
				if (this._socketCmd.equals("CLIENT_FILE_UP")) {
					/******************************
					 * FILE UP TO SERVER
					 ******************************/
					AWSLogger.cmd2access("[UPFILE ACCESS]");
					String groupValue = myStr.matchValue("_groupValue[", "]groupValue_");
					String fileValue = myStr.matchValue("_fileValue[", "]fileValue_");
					String fileName = myStr.matchValue("_fileName[", "]fileName_");
					String repositoryName = myStr.matchValue("_repositoryName[", "]repositoryName_");
					String appId = myStr.matchValue("_appId[", "]appId_");
					String extParam = myStr.matchValue("_extParam[", "]extParam_");
					// Only the key "error" is ever stored, and the else-if chain records just the
					// first missing parameter in the order group, file, name, app, repository.
					Map<String, String> errorMap = new HashMap<String, String>();
					boolean validate = true;
					// 必要参数校验
					if (groupValue == null || groupValue.trim().length() == 0) {
						validate = false;
						errorMap.put("error", "groupValue " + I18nRes.findValue("_bpm.platform", "为空"));
					} else if (fileValue == null || fileValue.trim().length() == 0) {
						validate = false;
						errorMap.put("error", "fileValue " + I18nRes.findValue("_bpm.platform", "为空"));
					} else if (fileName == null || fileName.trim().length() == 0) {
						validate = false;
						errorMap.put("error", "fileName " + I18nRes.findValue("_bpm.platform", "为空"));
					} else if (appId == null || appId.trim().length() == 0) {
						validate = false;
						errorMap.put("error", "appId " + I18nRes.findValue("_bpm.platform", "为空"));
					} else if (repositoryName == null || repositoryName.trim().length() == 0) {
						validate = false;
						errorMap.put("error", "repositoryName " + I18nRes.findValue("_bpm.platform", "为空"));
					}
					if (validate) {
						try {
							// The worker thread is renamed only when the session id has an
							// underscore after its first character; any failure while renaming is
							// printed and ignored, and the upload continues.
							if (sid.indexOf("_") > 0) {
								Thread.currentThread()
								        .setName(
								                new StringBuilder("UPFILE").append("--")
								                        .append(me.getUID())
								                        .append("--")
								                        .append(fileName)
								                        .append("--")
								                        .append(clientIP)
								                        .append("--")
								                        .append(me.getLanguage())
								                        .toString());
							}
						} catch (Exception e) {
							e.printStackTrace(System.err);
							// ignore this exception
						}
						// Group and file values are checked as well as the name, and a flagged
						// request is audited and answered with 403 before any profile lookup or
						// read from in.
						if (DCUtil.isDangerFileName(fileName) || DCUtil.isDangerFileName(groupValue)
						        || DCUtil.isDangerFileName(fileValue)
						        || DCUtil.isDangerFileName(fileName, true)) {
							// 对文件名称进行检查
							myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
							        "warning",
							        null,
							        I18nRes.findValue("_bpm.platform", "已被记录为潜在攻击性的安全事件请确认附件名的合法性"),
							        "403"));
							AuditLogger.logFile(null, fileName, "warning", false, false);
						} else {
							DCPluginProfile dcProfile = DCProfileManager.getDCProfile(appId, repositoryName);
							// The context is built even when the profile is null, because the
							// rejection branch still needs it to hold the reply message and the
							// audit path.
							DCContext dcContext = new DCContext(me, dcProfile, appId, groupValue, fileValue, fileName, extParam);// 从这里开始后续内容最好都从DCContext中进行获取
							if (dcProfile != null) {
								// The SLA timing context is closed through end only when the write
								// succeeds; a failed write leaves it unclosed.
								SLATimeCollectionContext slaCtx = CmdFilePush.getInstance().begin();
								boolean isStore = WriteDCFile.getInstance().write(in, dcContext); // 写入文件数据
								if (isStore) {
									CmdFilePush.getInstance().end(slaCtx, true, dcContext);
								} else {
									// WriteDCFile may already have set a more specific message, so
									// the generic failure text is only a fallback.
									if (dcContext.getDCMessage() == null) {
										dcContext.setDCMessage("error",
										        I18nRes.findValue("_bpm.platform",
										                me.getLanguage(),
										                "上传失败可能无法连接上云端请检查配置"));
									}
								}

								AuditLogger.logFile(dcContext, fileName, dcContext.getPath(), isStore, true);
							} else {
								System.err.println(I18nRes.findValue("_bpm.platform",
								        me.getLanguage(),
								        "未定义类型的文件上传处理请求上传被拒绝")
								        + ".repositoryName=[" + repositoryName + "]");

								dcContext.setDCMessage(
								        "warning",
								        I18nRes.findValue("_bpm.platform",
								                me.getLanguage(),
								                "未定义类型的文件上传处理请求上传被拒绝") + ".repositoryName=[" + repositoryName + "]");
								AuditLogger.logFile(dcContext, fileName, dcContext.getPath(), false, true);
							}
							// The context's message is sent in every upload outcome after the
							// danger check, success included, so the writer must always leave a
							// message on the context.
							myOut.write(dcContext.getDCMessage().toJson());
						}
					} else {
						String error = !UtilString.isEmpty(errorMap.get("error").toString()) ? errorMap.get("error")
						        .toString() : "";
						myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
						        "error",
						        null,
						        I18nRes.findValue("_bpm.platform", me.getLanguage(), "不正常的访问请求参数不完整") + ": " + error,
						        "400"));
						AuditLogger.logFile(null, fileName, "warning", false, true);
					}
				} else if (this._socketCmd.equals("CLIENT_FILE_DOWN")) {
					/******************************
					 * FILE DOWN FROM SERVER
					 ******************************/
					AWSLogger.cmd2access("[DOWNFILE ACCESS]");
					String groupValue = myStr.matchValue("_groupValue[", "]groupValue_");
					String fileValue = myStr.matchValue("_fileValue[", "]fileValue_");
					String fileName = myStr.matchValue("_fileName[", "]fileName_");
					String repositoryName = myStr.matchValue("_repositoryName[", "]repositoryName_");
					String appId = myStr.matchValue("_appId[", "]appId_");
					String range = myStr.matchValue("_range[", "]range_");
					Map<String, String> errorMap = new HashMap<String, String>();
					boolean validate = true;
					if (groupValue == null || groupValue.trim().length() == 0) {
						validate = false;
						errorMap.put(
						        "error",
						        I18nRes.findValue("_bpm.portal", me.getLanguage(), "groupValue "
						                + I18nRes.findValue("_bpm.platform", "为空")));
					} else if (fileValue == null || fileValue.trim().length() == 0) {
						validate = false;
						errorMap.put(
						        "error",
						        I18nRes.findValue("_bpm.portal", me.getLanguage(), "fileValue "
						                + I18nRes.findValue("_bpm.platform", "为空")));
					} else if (fileName == null || fileName.trim().length() == 0) {
						validate = false;
						errorMap.put(
						        "error",
						        I18nRes.findValue("_bpm.portal", me.getLanguage(), "fileName"
						                + I18nRes.findValue("_bpm.platform", "为空")));
					} else if (appId == null || appId.trim().length() == 0) {
						validate = false;
						errorMap.put(
						        "error",
						        I18nRes.findValue("_bpm.portal", me.getLanguage(), "appId "
						                + I18nRes.findValue("_bpm.platform", "为空")));
					} else if (repositoryName == null || repositoryName.trim().length() == 0) {
						validate = false;
						errorMap.put(
						        "error",
						        I18nRes.findValue("_bpm.portal", me.getLanguage(), "repositoryName "
						                + I18nRes.findValue("_bpm.platform", "为空")));
					}
					// The default start 0 with length -1 means the whole file when no range marker
					// is present.
					Range r = new Range(0, -1);
					if (!UtilString.isEmpty(range)) {
						r = parseRange(range);
					}
					if (validate) {
						try {
							Thread.currentThread()
							        .setName(
							                new StringBuilder("DOWNFILE").append("--")
							                        .append(me.getUID())
							                        .append("--")
							                        .append(fileName)
							                        .append("--")
							                        .append(clientIP)
							                        .toString());
						} catch (Exception e) {
							e.printStackTrace(System.err);
							// ignore this exception
						}
						// 去掉在线文档前缀后再进行后续判断
						if (fileName.indexOf("AWS-ONLINE-OFFICE-PREFIX") > -1) {
							fileName = fileName.substring("AWS-ONLINE-OFFICE-PREFIX".length());
						}
						// 对文件名称进行检查
						if (DCUtil.isDangerFileName(fileName) || DCUtil.isDangerFileName(groupValue)
						        || DCUtil.isDangerFileName(fileValue)
						        || DCUtil.isDangerFileName(fileName, true)) {
							// Unlike the upload branch, this warning is a hand-built single-quoted
							// object, not a resolved message.
							myOut.write("{type:'" + "warning"
							        + "',message:'"
							        + I18nRes.findValue("_bpm.platform", me.getLanguage(), "已被记录为潜在攻击性的安全事件请确认附件名的合法性")
							        + "'}");
							AuditLogger.logFile(null, fileName, "warning", false, false);
						} else {
							DCPluginProfile dcProfile = DCProfileManager.getDCProfile(appId, repositoryName);
							DCContext dcContext = new DCContext(me, dcProfile, appId, groupValue, fileValue, fileName);
							if (dcProfile != null) {
								dcContext.setContentTokenId(contentTokenId);
								SLATimeCollectionContext slaCtx = CmdFilePush.getInstance().begin();
								// ReadDCFile writes the file bytes straight to the socket output,
								// bypassing myOut.
								boolean isRead = ReadDCFile.getInstance().read(_clientSocket, dcContext, r.start,
								        r.length);// 读取文件数据并发送
								if (isRead) {
									CmdFilePush.getInstance().end(slaCtx, false, dcContext);
								}
								AuditLogger.logFile(dcContext, fileName, dcContext.getPath(), isRead, false);
								// Text is written to myOut only on failure, because on success it
								// would be appended after the raw file bytes already sent to the
								// client.
								if (!isRead) {// 如果文件读取成功，则什么都不输出
									myOut.write(dcContext.getDCMessage().toJson());
								}
							} else {
								System.err.println(I18nRes.findValue("_bpm.platform",
								        me.getLanguage(),
								        "未定义类型的文件下载处理请求下载被拒绝")
								        + ".repositoryName=[" + repositoryName + "]");
								dcContext.setDCMessage(
								        "warning",
								        I18nRes.findValue("_bpm.platform",
								                me.getLanguage(),
								                "未定义类型的文件下载处理请求下载被拒绝") + ".repositoryName=[" + repositoryName + "]");
								AuditLogger.logFile(dcContext, fileName, dcContext.getPath(), false, false);
								myOut.write(dcContext.getDCMessage().toJson());
							}
						}
					} else {
						// Reached only when validate is false, so the "error" entry is always
						// present here.
						String error = !UtilString.isEmpty(errorMap.get("error").toString()) ? errorMap.get("error")
						        .toString() : "";
						myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveMessage(
						        "error",
						        null,
						        I18nRes.findValue("_bpm.platform", me.getLanguage(), "不正常的访问请求参数不完整") + ": " + error,
						        "400"));
						AuditLogger.logFile(null, fileName, "warning", false, false);
					}
				}
			}// 验证结束
		} catch (Throwable e) {
			try {

				// If the failure happened before myOut was created, this call throws
				// NullPointerException, which the inner catch prints.
				myOut.write(HandlerExceptionResolver.getInstance(responseType).resolveThrowable(e));

			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		} finally {
			// Each resource is closed in its own try block, so a failure while closing one
			// (including a null stream) does not stop the others from closing.
			try {
				myOut.flush();
				myOut.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			try {
				_clientSocket.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Returns -1 for an empty slice so parseRange can tell an omitted bound from 0; text that is
	 * not a number throws NumberFormatException, which the caller's Throwable catch reports.
	 */
	private static long sublong(String value, int beginIndex, int endIndex) {
		String substring = value.substring(beginIndex, endIndex);
		return (substring.length() > 0) ? Long.parseLong(substring) : -1;
	}

	/**
	 * Converts a value of the form bytes=A-B into a start and a length for ReadDCFile:
	 * "bytes=200-299" gives Range(200, 100), and "bytes=500-" gives Range(500, -1).
	 */
	private Range parseRange(String range) {
		List<Range> ranges = new ArrayList<Range>();
		// Range headers are formatted like so: bytes=0-100,200-300,400-500
		for (String part : range.substring(6).split(",")) {

			// A part with no "-" makes indexOf return -1, so substring(0, -1) throws instead of
			// producing a bound.
			long start = sublong(part, 0, part.indexOf("-"));
			long end = sublong(part, part.indexOf("-") + 1, part.length());

			long rangeLength = 0L;
			if (start == -1) {
				// Range header is formatted like "-500": start at 0 with a
				// range length of 0.
				start = 0L;
			} else if (end == -1) {
				// Range header is formatted like "500-": the range length is
				// left open as -1.
				rangeLength = -1;
			} else {
				// Range header is formatted like "0-500": calculate the length
				// based on the range start and end.
				rangeLength = end - start + 1L;
			}
			ranges.add(new Range(start, rangeLength));
		}
		// Every part is parsed, but only the first is used: "bytes=0-9,20-29" yields Range(0, 10).
		return ranges.get(0);
	}

	/**
	 * Start is a byte offset and length is a byte count, where -1 means read to the end of the
	 * file.
	 */
	protected class Range {
		public Range(long start, long length) {
			this.start = start;
			this.length = length;
		}

		long start;
		long length;
	}
}
