package com.evvalio.bpms.server.netty;

import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.MVCCmdCollector;
import com.alibaba.fastjson.JSON;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.apps.AppCmd;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.monitor.ThreadMonit;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.framework.io.Exchange;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs one command for an Exchange: finds the command, checks the session, binds the request
 * to the thread, calls the mapped method with its bound arguments and turns the result into
 * the answer's text.
 */
public final class CommandDispatcher {

	/**
	 * The answer to one command.
	 */
	public static final class Result {

		private final int status;

		private final String body;

		Result(int status, String body) {
			this.status = status;
			this.body = body;
		}

		/**
		 * HTTP status: 200, 400 (bad request), 401 (no valid session), 404 (unknown command),
		 * 500 (the command failed), 503 (server not ready).
		 */
		public int getStatus() {
			return status;
		}

		public String getBody() {
			return body;
		}
	}

	private CommandDispatcher() {
	}

	public static Result execute(Exchange exchange) {
		String cmd = exchange.getCmd();
		boolean json = !"W".equalsIgnoreCase(exchange.getResponseType());
		if (cmd == null || cmd.length() == 0) {
			return error(json, 400, "缺少cmd参数");
		}
		AppCmd appCmd = AppsLoader.getInstance().getCmd(cmd);
		if (appCmd == null) {
			return error(json, 404, "未定义的命令[" + cmd + "]");
		}
		AppContext app = appCmd.getController().getAppLoader().getAppContext();
		if (!AppsAPIManager.getInstance().isActive(app)) {
			return error(json, 503, "应用[" + app.getName() + "]未启动");
		}
		AWSServer server = AWSServer.getInstance();
		if (!server.isServiceReady() && appCmd.getMapping().session()) {
			return error(json, 503, server.isServicePausing() ? "正在例行维护，请稍后再试" : "服务正在启动，请稍后再试");
		}
		String sid = exchange.getSid();
		if (sid == null || sid.length() == 0) {
			sid = exchange.getParameters().get("sid");
			exchange.setSid(sid);
		}
		UserContext me = null;
		if (sid != null && sid.length() > 0 && new SessionImpl().checkSession(sid) != null) {
			me = UserContext.fromSessionId(sid, exchange.getClientIp());
			if (me.validateSession() != UserContext.SESSION_VALID) {
				me = null;
			}
		}
		if (me == null && appCmd.getMapping().session()) {
			return error(json, 401, "用户会话不存在或已超时无效请重新登录");
		}
		if (me != null) {
			me.setLanguages(exchange.getParameters().get("lang"));
		}
		Thread thread = Thread.currentThread();
		String threadName = thread.getName();
		thread.setName(threadName + "-cmd[" + cmd + "]" + (me == null ? "" : "-lang[" + me.getLanguage() + "]"));
		ThreadMonit.start(1, exchange);
		DispatcherRequest.bind(new RequestContext(exchange, me, app));
		long begin = System.currentTimeMillis();
		SLATimeCollectionContext slaCtx = MVCCmdCollector.getInstance().begin();
		try {
			Object controller = appCmd.getController().newInstance();
			Object[] args = appCmd.bind(me, exchange.getParameters());
			Object r = appCmd.getMethod().invoke(controller, args);
			return new Result(200, toText(r));
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause() == null ? e : e.getCause();
			t.printStackTrace(System.err);
			return error(json, 500, t.getMessage() == null ? t.toString() : t.getMessage());
		} catch (AWSIllegalArgumentException e) {
			return error(json, 400, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return error(json, 500, e.getMessage() == null ? e.toString() : e.getMessage());
		} finally {
			MVCCmdCollector.getInstance().end(slaCtx, cmd, exchange.getResponseType(), app.getId());
			DispatcherRequest.unbind();
			ThreadMonit.end();
			thread.setName(threadName);
			if (AWSServerConf.isDebugCmd()) {
				ConsolePrinter.info("[" + cmd + "][" + (me == null ? "" : me.getUID()) + "][" + (System.currentTimeMillis() - begin) + "ms]");
			}
		}
	}

	private static String toText(Object r) {
		if (r == null) {
			return "";
		}
		if (r instanceof String) {
			return (String) r;
		}
		if (r instanceof ResponseObject || r instanceof StringBuilder || r instanceof StringBuffer) {
			return r.toString();
		}
		return JSON.toJSONString(r);
	}

	private static Result error(boolean json, int status, String msg) {
		if (json) {
			return new Result(status, ResponseObject.newErrResponse(msg).errorCode(String.valueOf(status)).toString());
		}
		String text = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return new Result(status, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + status + "</title></head><body><h3>" + text + "</h3></body></html>");
	}
}
