/*
 * Runs a native-call connector as a trial in the background and lets the console watch and cancel
 * those runs. simulate starts a run on ThreadMgr with in-memory output and error buffers, and
 * records it in the static extList under the connector id and a fresh process id. The page it
 * returns carries that process id. simulateJson is then polled to drain the buffers,
 * getExecutorList lists the runs whose watchdog is still active, and destroyProcessShell kills one
 * run and prunes finished ones. All four methods go through extList, so a process id only works
 * after simulate has registered it.
 */
package com.evvalio.bpms.cc.connector.nativecall;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.ThreadMgr;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;

public class NativeCallHandler extends HandlerAbst {
    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    private static NativeCallHandler handler = new NativeCallHandler();
    private NativeCallHandler() {
    }
    public static NativeCallHandler getInstance() {
        return handler;
    }

    /**
     * Connector id to (process id to running call); static and shared across requests, and entries
     * are removed only in destroyProcessShell.
     */
    private static Map<String, Map<String, Adapter.NativeCall>> extList = new ConcurrentHashMap<String, Map<String, Adapter.NativeCall>>();

    // 获取execor用于关闭进程
    public String getExecutorList(String id) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        String wdogsList = "";
        // An unknown id gives an empty map, so the page renders with no rows.
        Map<String, Adapter.NativeCall> execMap = extList.get(id) != null ? extList.get(id) : new ConcurrentHashMap<String, Adapter.NativeCall>();
        Iterator<String> iters = execMap.keySet().iterator();
        int i = 1;
        while (iters.hasNext()) {
            String nextVal = iters.next();
            Adapter.NativeCall execu = execMap.get(nextVal);
            ExecuteWatchdog watchdog = execu.getWatchdog();
            String status = watchdog.isWatching() ? "执行中" : "完毕";
            String oper = "";
            // Finished runs are skipped, so every listed row shows the running status and a cancel
            // link; i counts only listed rows, for example three runs with the middle one finished
            // give rows 1 and 2.
            if (!watchdog.isWatching()) {
                continue;
            }
            oper = watchdog.isWatching() ? "<a href='javascript:void(0)' onclick=\"destroy('" + nextVal + "')\">取消</a>" : "";
            wdogsList += "<tr align='center'><td><input type='hidden' vlaue='" + nextVal + "' id='" + nextVal + "'/>" + i++ + "</td><td>" + status + "</td><td>" + oper + "</td></tr>";
        }
        macroLibraries.put("wdogsList", wdogsList);
        macroLibraries.put("id", id);
        return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.nativecall.run.list.htm", macroLibraries);
    }

    public String simulate(final String id, String proId) {
        // A run is reused only when proId is non-empty and already registered under this id; the
        // page then just reattaches to that run's output without starting a new process.
        boolean proIdExecing = !UtilString.isEmpty(proId) && null != extList.get(id) && extList.get(id).get(proId) != null;
        //直接新起
        if (!proIdExecing) {
            // Otherwise a new UUID replaces whatever proId was passed, so a stale or unknown id
            // starts a new run.
            proId = UUIDGener.getUUID();
            final Adapter.NativeCall call = Adapter.NativeCall.binding(id);

            // Output is kept in memory; simulateJson casts the streams back to
            // ByteArrayOutputStream, so these must stay of that type.
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            call.setErrorStream(err);
            call.setOutputStream(out);
            call.setExitValue(1); //设置异常退出值.
            call.setProcessTimeout(15 * 5000);//超时时间为75秒

            // The call is registered before its thread starts, so a poll that arrives right away
            // already finds it.
            Map<String, Adapter.NativeCall> m = extList.get(id);
            if (m != null) {
                m.put(proId, call);
            } else {
                m = new ConcurrentHashMap<String, Adapter.NativeCall>();
                m.put(proId, call);
                extList.put(id, m);
            }

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        call.execute();
                    } catch (Exception e) {
                        try {
                            // A failure message is written into the error buffer, so the next
                            // simulateJson poll shows it in red.
                            err.write(e.getMessage().getBytes());
                        } catch (IOException e1) {
                            //ignore
                        }
                    }
                }
            };
            ThreadMgr.execute(r);
        }
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("id", id);
        // The page gets the connector id, the current session id and the process id it needs to
        // poll simulateJson and cancel the run.
        macroLibraries.put("sid", DispatcherRequest.getUserContext().getSessionId());

        macroLibraries.put("proc_id", proId);
        return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.nativecall.run.htm", macroLibraries);
    }


    public String simulateJson(String id, String proId) {
        // Expects simulate to have registered at least one run for this id, because
        // extList.get(id) is dereferenced directly.
        Adapter.NativeCall api = extList.get(id).get(proId);
        StringBuilder sb = new StringBuilder();
        if (api != null) {
            ByteArrayOutputStream err = (ByteArrayOutputStream) api.getErrStream();
            ByteArrayOutputStream out = (ByteArrayOutputStream) api.getOutStream();
            if (out.size() > 0) {
                CCModel cc = CCCache.getInstance().getModel(id);
                try {
                    String s = null;
                    String cs = "UTF-8";
                    // Output is decoded with the connector's charset property when set, otherwise
                    // with UTF-8.
                    if (null != cc && !UtilString.isEmpty(cc.optString(NativeCallProfile.KEY_CHARSET))) {
                        cs = cc.optString(NativeCallProfile.KEY_CHARSET);
                    }
                    s = out.toString(cs);
                    // Only CRLF pairs become line breaks; a lone LF stays as it is in the escaped
                    // text.
                    sb.append("<tr><td>" + Html.escape(s).replaceAll("\r\n", "<br>") + "</td></tr>");
                } catch (UnsupportedEncodingException ex) {
                }

                // Resetting after each read makes every poll return only output produced since the
                // last one; it also runs when the charset is unsupported, so that chunk is
                // dropped.
                out.reset();
            }
            if (err.size() > 0) {
                // Error text is decoded with the platform default charset, not the connector
                // charset.
                sb.append("<tr><td><font color = 'red'>" + Html.escape(err.toString()).replaceAll("\r\n", "<br>") + "</font></td></tr>");
                err.reset();
            }
        }

        ResponseObject r = ResponseObject.newOkResponse();
        // info is set only when there is new text, so an idle poll returns a bare OK response.
        if (sb.length() > 0) {
            r.put("info", sb.toString());
        }
        return r.toString();
    }

    @Override
    protected Object fromInner(CCModel model) {
        // The inner object for this connector type is a new Commons Exec DefaultExecutor.
        return new DefaultExecutor();
    }

    //关闭
    public String destroyProcessShell(String id, String processId) {
        // Cancels one run and also prunes other runs under the same id whose watchdog has stopped;
        // for example, with finished A, running B and target C, A is removed, B is kept, and C is
        // destroyed and removed.
        Executor executorEn = null;
        Map<String, Adapter.NativeCall> execMap = extList.get(id);
        Set<String> keys = execMap.keySet();
        Iterator<String> its = keys.iterator();
        List<String> delList = new ArrayList<String>();

        while (its.hasNext()) {
            String nextString = its.next();
            Adapter.NativeCall ec = execMap.get(nextString);
            Executor exen = ec.getExecutor();
            ExecuteWatchdog wg = exen.getWatchdog();

            if (!wg.isWatching() && !nextString.equals(processId)) {
                delList.add(nextString);
            }
        }
        // Removal happens after the scan rather than while iterating over the key set.
        for (String index : delList) {
            execMap.remove(index);
        }

        // The target is excluded from pruning, so it is still in the map here.
        Adapter.NativeCall ec = execMap.get(processId);
        executorEn = ec.getExecutor();
        if (null != executorEn) {
            ExecuteWatchdog wg = executorEn.getWatchdog();
            wg.destroyProcess();// 直接关闭
            execMap.remove(processId);
        }

        // The same success message is returned whether or not an executor was found.
        return ResponseObject.newOkResponse("取消成功").toString();

    }

    @Override
    public boolean test(String id, String profileMeta) throws Exception {
        throw new Exception("测试连接不支持！");
    }

}
