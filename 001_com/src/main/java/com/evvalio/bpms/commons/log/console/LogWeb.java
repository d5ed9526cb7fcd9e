/*
 * Serves the console's log pages: it renders HTML templates for runtime log files and audit logs,
 * answers paged audit queries as JSON, exports one page of audit rows to an Excel workbook, zips
 * the whole log directory and builds the audit chart data. An audit request turns a JSON filter
 * into parallel lists of WHERE clauses and bind values in getQuery. queryDataByAuditType then runs
 * those against SYS_AUDIT_LOG, SYS_PATCH or the session table, and toDisplayModel flattens each
 * row into a map the page or export can show. When HighSecurity is on, the system-master,
 * security-master and auditor-master checks decide who may see these pages and which op_user rows
 * are returned. Nothing is shared between calls except static lookup tables and the inherited user
 * context.
 */
package com.evvalio.bpms.commons.log.console;

import com.evvalio.apps.lifecycle.log.RoundQueue;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.dao.LogDao;
import com.evvalio.bpms.commons.log.auditing.model.CatalogModel;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.session.dao.Session;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ManagementAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class LogWeb extends ActionWeb {
    private static int TIME_SEG_TYPE_IN3DAY = 2;
    private static int TIME_SEG_TYPE_INWEEK = 3;
    private static int TIME_SEG_TYPE4_1MONTH = 4;
    private static int TIME_SEG_TYPE4_6MONTH = 5;
    /**
     * Audit type codes compared with the integer "audittype" in the query JSON: 0, 2 and 3 read
     * SYS_AUDIT_LOG, 1 reads SYS_PATCH and 4 reads the session table; getQuery and toDisplayModel
     * branch on the same codes.
     */
    private static int AUDIT_TYPE_AUDIT = 0;
    private static int AUDIT_TYPE_SYS_UPGRADE = 1;
    private static int AUDIT_TYPE_ACCOUNT_LOCK = 2;
    private static int AUDIT_TYPE_ACCESS_UNAUTH = 3;
    private static int AUDIT_TYPE_SESSION = 4;
    /**
     * Maps SYS_PATCH OPSTATE codes to the labels shown in the info column for upgrade rows; a code
     * not in this map is printed as "null" inside that text.
     */
    private static Map<String, String> OPSTATE = new HashMap();

    static {
        OPSTATE.put("downloading", "下载中");
        OPSTATE.put("downloaded", "下载完成");
        OPSTATE.put("planning", "准备安装");
        OPSTATE.put("upgrading", "安装中");
        OPSTATE.put("upgraded", "已安装");
        OPSTATE.put("deplanning", "准备降级");
        OPSTATE.put("degraded", "降级安装");
    }

    public LogWeb(UserContext me) {
        super(me);
    }

    /**
     * Compresses everything under the log root into logs.zip in the platform app's tmp repository
     * and returns a JSON response whose "url" is the download link. The UUID path segment gives
     * each call its own folder, so two exports at once do not write to the same file.
     */
    public String genZip() throws Exception {
        DCPluginProfile df = DCProfileManager.getDCProfile("_bpm.platform", "tmp");
        DCContext dc = new DCContext(getContext(), df, "_bpm.platform", "logs", UUIDGener.getUUID(), "logs.zip");
        File destZipFile = new File(dc.getFilePath());
        UtilFile.zipCompress(ConfigConst.DIR_LOG_ROOT, destZipFile);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("url", dc.getDownloadURL());
        return ro.toString();
    }

    /**
     * Renders the runtime-log main page. With HighSecurity off every user gets isVisible true;
     * with it on, a system master is hidden, and so is anyone who is neither security master nor
     * auditor master, so only those two roles see the restricted parts of the template.
     */
    public String getWeb() {
        Map<String, Object> macroLibraries = new HashMap();
        macroLibraries.put("sid", this.getSIDFlag());
        macroLibraries.put("sessionId", this.getContext().getSessionId());
        macroLibraries.put("rtLogTypes", this.getRtLogTypes());
        boolean isVisible = true;
        boolean isHighSecurity = false;
        if (HighSecurity.isON()) {
            isHighSecurity = true;
            if (GradeSecurityUtil.isSystemMaster(this.getContext().getUID())) {
                isVisible = false;
            } else if (!GradeSecurityUtil.isSecurityMaster(this.getContext().getUID()) && !GradeSecurityUtil.isAuditorMaster(this.getContext().getUID())) {
                isVisible = false;
            }
        }

        macroLibraries.put("isVisible", isVisible);
        macroLibraries.put("isHighSecurity", isHighSecurity);
        return this.merge("console.log.main.htm", macroLibraries);
    }

    /**
     * Builds one li/div entry per log type found in the log root. A type is the part of a file
     * name before ".log". Names are sorted shortest first, so a base name is registered before its
     * longer variants, and any later name that starts with a known type is folded into it.
     * Example: "app.log" gives type "app"; "app.log.1" and "app1.log" both yield names starting
     * with "app" and are skipped. Output order follows the HashSet, not the sort.
     */
    private String getRtLogTypes() {
        File root = new File(ConfigConst.DIR_LOG_ROOT);
        Set<String> types = new HashSet();
        String[] fns = root.list();
        Arrays.sort(fns, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.length() - o2.length();
            }
        });
        String[] names = fns;
        int length = fns.length;

        for (int i = 0; i < length; ++i) {
            String fn = names[i];
            // Files whose names do not contain ".log" never become a type.
            if (fn.indexOf(".log") != -1) {
                fn = fn.substring(0, fn.indexOf(".log"));
                boolean typeExist = false;
                Iterator iterator = types.iterator();

                while (iterator.hasNext()) {
                    String t = (String) iterator.next();
                    // The prefix test is plain startsWith, so a type "web" would also absorb
                    // "webapi.log".
                    if (fn.startsWith(t)) {
                        typeExist = true;
                        break;
                    }
                }

                if (!typeExist) {
                    types.add(fn);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        Iterator typeIterator = types.iterator();

        while (typeIterator.hasNext()) {
            String type = (String) typeIterator.next();
            sb.append("<li><div id='").append(type).append("'>").append(type).append("</div></li>");
        }

        return sb.toString();
    }

    /**
     * Renders the audit-log page. Under HighSecurity, system masters and users who are neither
     * security nor auditor master get an authority-denied page instead. Anyone who gets past those
     * two checks is a security or auditor master, so the report button is always added in that
     * mode and never added when HighSecurity is off.
     */
    public String getAudit() {
        Map<String, Object> macroLibraries = new HashMap();
        String showCartogramBtn = "";
        if (HighSecurity.isON()) {
            if (GradeSecurityUtil.isSystemMaster(this.getContext().getUID())) {
                return AlertWindow.getAuthorityMessagePage("内容暂时无法访问", "权限不够");
            }

            if (!GradeSecurityUtil.isSecurityMaster(this.getContext().getUID()) && !GradeSecurityUtil.isAuditorMaster(this.getContext().getUID())) {
                return AlertWindow.getAuthorityMessagePage("内容暂时无法访问", "权限不够");
            }

            if (GradeSecurityUtil.isSecurityMaster(this.getContext().getUID()) || GradeSecurityUtil.isAuditorMaster(this.getContext().getUID())) {
                showCartogramBtn = "<input type='button'  class='button blue' value=\"报表\" onclick=\"showCartogram();\">";
            }
        }

        macroLibraries.put("sid", this.getSIDFlag());
        macroLibraries.put("sessionId", this.getContext().getSessionId());
        macroLibraries.put("catalog", this.getCatalogs());
        macroLibraries.put("showCartogramBtn", showCartogramBtn);
        return this.merge("console.log.audit.htm", macroLibraries);
    }

    /**
     * Builds the catalog drop-down: an empty "all" option, four fixed special-audit options, then
     * one option per configured catalog. A channel header is written each time a catalog's channel
     * differs from the one before it. Catalogs that share a channel therefore sit under one header
     * only if they come consecutively; a channel that reappears after another gets a second
     * header.
     */
    private String getCatalogs() {
        StringBuilder sb = new StringBuilder();
        sb.append("<option value=''>全部</option>");
        sb.append("<optgroup label=\"——专项审计——\"></optgroup>");
        sb.append("<option value='audit-1'>平台升级</option>");
        sb.append("<option value='audit-2'>账户冻结</option>");
        sb.append("<option value='audit-3'>越权访问</option>");
        sb.append("<option value='audit-4'>用户登录</option>");
        List<CatalogModel> catalogs = Auditor.getLgConf().getCatalogs();
        String group = "";
        Iterator iterator = catalogs.iterator();

        while (iterator.hasNext()) {
            CatalogModel c = (CatalogModel) iterator.next();
            String channel = c.getChannel();
            if (!channel.equals(group)) {
                String s = AuditConst.getChannelI18N(channel);
                sb.append("<optgroup label=\"——" + s + "——\"></optgroup>");
                group = channel;
            }

            sb.append("<option value='" + c.getId() + "'>" + AuditConst.getCatalogI18N(c.getId()) + "</option>");
        }

        return sb.toString();
    }

    /**
     * Shared by the JSON query and the export: converts a 1-based page number into a row offset
     * and fills the response through queryDataByAuditType. Page 0 is treated as page 1; example:
     * page 3 with limit 20 gives start (3-1)*20 = 40. Non-numeric page or limit strings throw
     * NumberFormatException. curPage is echoed back exactly as received.
     */
    private ResponseObject getAuditDataResponseObject(String q, String currentPage, String limitStr) {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.put("curPage", currentPage);
        int start = Integer.valueOf(currentPage) == 0 ? 1 : Integer.valueOf(currentPage);
        int limit = Integer.valueOf(limitStr);
        start = (start - 1) * limit;
        JSONObject Q = UtilSerialize.parseObject(q);
        this.queryDataByAuditType(Q, start, limit, responseObject);
        return responseObject;
    }

    public String getAuditData(String q, String currentPage, String limitStr) {
        return this.getAuditDataResponseObject(q, currentPage, limitStr).toString();
    }

    /**
     * Exports only the rows of the requested page, because it reuses the paged query. When the
     * query set no "data" key, as on a permission denial, a bare error response is returned.
     * Otherwise it writes a styled sheet: a header row, then one row per display map. It stores
     * the file in the tmp repository, records the export in the audit log and returns the download
     * URL. Any exception in between becomes an error response carrying its message.
     */
    public String getAuditDataExport(String q, String currentPage, String limitStr) {
        ResponseObject responseObject = this.getAuditDataResponseObject(q, currentPage, limitStr);
        Object datas = responseObject.get("data");
        if (datas != null) {
            try {
                List dataList = (List) datas;
                // Streaming workbook that keeps a window of 10000 rows in memory and flushes older
                // rows to a temporary file.
                SXSSFWorkbook wb = new SXSSFWorkbook(10000);
                Row row = null;
                Cell cell = null;
                Sheet sheet = wb.createSheet();
                // Styles are created once here and shared by every row rather than being made per
                // cell.
                XSSFCellStyle headStyle = this.creatHeadStyle(wb, "left");
                XSSFCellStyle headStyleC = this.creatHeadStyle(wb, "center");
                XSSFCellStyle cellStyleC = this.creatCellStyle(wb, "center", "normal");
                XSSFCellStyle cellStyleCB = this.creatCellStyle(wb, "center", "blue");
                XSSFCellStyle cellStyleCY = this.creatCellStyle(wb, "center", "yellow");
                XSSFCellStyle cellStyleCR = this.creatCellStyle(wb, "center", "red");
                XSSFCellStyle cellStyle = this.creatCellStyle(wb, "left", "normal");
                row = sheet.createRow(0);
                row.setHeight((short) 500);
                this.createCell(sheet, row, 0, headStyleC, 2000, I18nRes.findValue("_bpm.platform", "级别"));
                this.createCell(sheet, row, 1, headStyle, 8000, I18nRes.findValue("_bpm.platform", "主体"));
                this.createCell(sheet, row, 2, headStyleC, 6000, I18nRes.findValue("_bpm.platform", "操作时间"));
                this.createCell(sheet, row, 3, headStyle, 5000, I18nRes.findValue("_bpm.platform", "地点"));
                this.createCell(sheet, row, 4, headStyle, 5000, I18nRes.findValue("_bpm.platform", "分类"));
                this.createCell(sheet, row, 5, headStyle, 7000, I18nRes.findValue("_bpm.platform", "客体"));
                this.createCell(sheet, row, 6, headStyle, 5000, I18nRes.findValue("_bpm.platform", "操作"));
                this.createCell(sheet, row, 7, headStyle, 20000, I18nRes.findValue("_bpm.platform", "信息"));
                // Data rows start at sheet row 1 because row 0 is the header, hence k + 1 below.
                int sizek = dataList.size();

                for (int k = 0; k < sizek; ++k) {
                    Map data = (Map) dataList.get(k);
                    // Upgrade and session rows store "" for level, so they stay at -1 and get an
                    // empty level cell.
                    int level = -1;
                    if (!UtilString.isEmpty(data.get("level"))) {
                        level = (Integer) data.get("level");
                    }

                    String source = (String) data.get("source");
                    String sourceTitle = (String) data.get("sourceTitle");
                    String date = (String) data.get("date");
                    String ip = (String) data.get("ip");
                    String auditObject = (String) data.get("auditObject");
                    String info = (String) data.get("info");
                    String catalog = (String) data.get("catalog");
                    String op = (String) data.get("op");
                    row = sheet.createRow(k + 1);
                    row.setHeight((short) 375);
                    // Levels 5, 7 and 9 map to normal/blue, warning/yellow and error/red labels.
                    // Any other non-empty level leaves column 0 without a cell in that row.
                    if (level == -1) {
                        this.createCell(row, 0, cellStyleCB, "");
                    } else if (level == 5) {
                        this.createCell(row, 0, cellStyleCB, I18nRes.findValue("_bpm.platform", "普通"));
                    } else if (level == 7) {
                        this.createCell(row, 0, cellStyleCY, I18nRes.findValue("_bpm.platform", "警告"));
                    } else if (level == 9) {
                        this.createCell(row, 0, cellStyleCR, I18nRes.findValue("_bpm.platform", "错误"));
                    }

                    // Subject shows "name<uid>" when setUserTitle found a user name, otherwise
                    // just the raw source id.
                    this.createCell(row, 1, cellStyle, UtilString.isEmpty(sourceTitle) ? source : sourceTitle + "<" + source + ">");
                    this.createCell(row, 2, cellStyleC, date);
                    this.createCell(row, 3, cellStyle, ip);
                    this.createCell(row, 4, cellStyle, catalog);
                    this.createCell(row, 5, cellStyle, auditObject);
                    this.createCell(row, 6, cellStyle, op);
                    this.createCell(row, 7, cellStyle, info);
                }

                // The workbook is written to a temp file first; the session and the tmp repository
                // profile are then attached so that getDownloadURL can build a link for this user.
                DCContext dc = ImpExpHelper.createExcel2007TmpFile(wb, "_bpm.platform");
                dc.setSession(this.getContext());
                DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
                // A missing tmp repository aborts the export; the exception is caught below and
                // its message is returned as the error.
                if (dcProfile == null) {
                    throw new AWSException("Not Find DCProfile! repositoryName=tmp");
                }

                dc.setDCProfile(dcProfile);
                String auditObject = "日志文件名称：" + dc.getFileName();
                String logInfo = "日志导出路径：" + dc.getFilePath();
                // Each successful export is written to the audit log with the generated file name
                // and path.
                SDK.getLogAPI().auditClient("client", this.getContext().getUID(), AuditConst.getOpI18N("导出"), auditObject, logInfo, this.getContext().getClientIP(), Level.INFO);
                return ResponseObject.newOkResponse(dc.getDownloadURL()).toString();
            } catch (Exception e) {
                e.printStackTrace();
                return ResponseObject.newErrResponse(e.getMessage()).toString();
            }
        } else {
            return ResponseObject.newErrResponse().toString();
        }
    }

    /**
     * Data-cell variant: passes no width, so the column width set by the header row is kept. A
     * null sheet is only acceptable because the width is null and the sheet is then never used.
     */
    private void createCell(Row row, int index, XSSFCellStyle style, String value) {
        this.createCell((Sheet) null, row, index, style, (Integer) null, value);
    }

    /**
     * Creates a cell at index and sets its style and text. The column width is changed only when w
     * is given, which the header row does once per column.
     */
    private void createCell(Sheet sheet, Row row, int index, XSSFCellStyle style, Integer w, String value) {
        final Cell cell = row.createCell(index);
        if (w != null) {
            sheet.setColumnWidth(index, w);
        }

        cell.setCellStyle(style);
        cell.setCellValue(value);
    }

    /**
     * Header style: the common bordered style plus a grey solid fill and a bold 12-point font. The
     * final setAlignment overrides whatever align set, so both header styles built above end up
     * centered.
     */
    private XSSFCellStyle creatHeadStyle(SXSSFWorkbook wb, String align) {
        XSSFCellStyle cellStyle = this.creatCellStyle(wb, align, "normal");
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font hf = wb.createFont();
        hf.setFontHeightInPoints((short) 12);
        hf.setBold(true);
        cellStyle.setFont(hf);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Common style: thin black borders on all four sides, vertical centering, and horizontal
     * alignment "center", "left" or, for any other value, right. Only "red", "blue" and "yellow"
     * get their own font with that color; "normal" or any other color keeps the workbook's default
     * font. Every call adds a new style to the workbook.
     */
    private XSSFCellStyle creatCellStyle(SXSSFWorkbook wb, String align, String color) {
        XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        if ("center".equals(align)) {
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
        } else if ("left".equals(align)) {
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
        } else {
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
        }

        Font hf;
        if ("red".equals(color)) {
            hf = wb.createFont();
            hf.setColor((short) 10);
            cellStyle.setFont(hf);
        } else if ("blue".equals(color)) {
            hf = wb.createFont();
            hf.setColor(HSSFColor.BLUE.index);
            cellStyle.setFont(hf);
        } else if ("yellow".equals(color)) {
            hf = wb.createFont();
            hf.setColor(HSSFColor.YELLOW.index);
            cellStyle.setFont(hf);
        }

        return cellStyle;
    }

    /**
     * Fills responseObject with totalRecords and data for one audit type, using start as the row
     * offset and limit as the page size. With HighSecurity on, a system master or a user who is
     * neither security nor auditor master only gets an error, with no data key. Upgrade rows
     * ignore start and limit. The audit-log type also reports recent password-mismatch entries.
     * Every allowed query is itself audited when HighSecurity is on.
     */
    private void queryDataByAuditType(JSONObject Q, int start, int limit, ResponseObject responseObject) {
        if (HighSecurity.isON() && (GradeSecurityUtil.isSystemMaster(this.getContext().getUID()) || !GradeSecurityUtil.isSecurityMaster(this.getContext().getUID()) && !GradeSecurityUtil.isAuditorMaster(this.getContext().getUID()))) {
            responseObject.err("无权限");
        } else {
            // A missing audittype reads as 0, so a filter without it queries the general audit
            // log.
            int audittype = Q.getIntValue("audittype");
            String c_sql;
            Object[] c_params;
            String sqlWhere;
            Object[] ps;
            Object[] rets;
            int c;
            List list;
            // The general audit log, account freezes and unauthorized access all live in
            // SYS_AUDIT_LOG and differ only by the catalog clauses getQuery adds.
            if (audittype == AUDIT_TYPE_AUDIT || audittype == AUDIT_TYPE_ACCOUNT_LOCK || audittype == AUDIT_TYPE_ACCESS_UNAUTH) {
                c_sql = "select count(id) from SYS_AUDIT_LOG";
                c_params = new Object[0];
                sqlWhere = null;
                ps = null;
                rets = this.getQuery(Q, audittype);
                List<String> sql = (List) rets[0];
                List<Object> params = (List) rets[1];
                // sqlWhere stays null when no filter applied, which later selects the unfiltered
                // count and list calls.
                if (sql.size() > 0) {
                    sqlWhere = UtilString.join(sql, " AND ");
                }

                // High-security row restriction. By default rows by "admin" are excluded. A 3-role
                // security admin also excludes the configured system-admin and security-admin
                // accounts. A 3-role auditor instead sees only those two accounts, since the
                // clause switches to IN. Example: an auditor with sysAdmin "sa" and secAdmin "sec"
                // gets "op_user IN( ? ,?) " with values sa and sec appended.
                if (HighSecurity.isON()) {
                    String users = "admin";
                    String sqlInStr = " op_user NOT IN( ? ";
                    if (HighSecurity.is3PSecAdmin(this.getContext())) {
                        users = users + " " + HighSecurity.getSecModel().getSysAdmin();
                        users = users + " " + HighSecurity.getSecModel().getSecAdmin();
                    } else if (HighSecurity.is3PAuditor(this.getContext())) {
                        users = "";
                        users = users + HighSecurity.getSecModel().getSysAdmin();
                        users = users + " " + HighSecurity.getSecModel().getSecAdmin();
                        sqlInStr = " op_user IN( ? ";
                    }

                    if (UtilString.isNotEmpty(users)) {
                        // Names are space-separated and empty entries are skipped. The clause
                        // opener is written at array index 0, every later name adds ",?", and the
                        // closing parenthesis is written only if at least one name was bound.
                        String[] userArray = users.split(" ");
                        boolean needEnd = false;
                        int i = 0;

                        for (int size_i = userArray.length; i < size_i; ++i) {
                            String user = userArray[i];
                            if (!UtilString.isEmpty(user)) {
                                if (i == 0) {
                                    if (UtilString.isEmpty(sqlWhere)) {
                                        sqlWhere = "";
                                    } else {
                                        sqlWhere = sqlWhere + " AND";
                                    }

                                    sqlWhere = sqlWhere + sqlInStr;
                                } else {
                                    sqlWhere = sqlWhere + ",?";
                                }

                                params.add(user);
                                needEnd = true;
                            }
                        }

                        if (needEnd) {
                            sqlWhere = sqlWhere + ") ";
                        }
                    }
                }

                // The same parameter array serves both the count and the page query, so
                // totalRecords counts exactly the rows the filter selects.
                ps = params.toArray();
                if (sqlWhere != null) {
                    c_sql = c_sql + " where " + sqlWhere;
                    c_params = ps;
                }

                c = DBSql.getInt(c_sql, c_params);
                list = null;
                if (sqlWhere != null) {
                    // Newest entries first; list(start, limit) returns the requested page.
                    list = (new LogDao()).query(sqlWhere, ps).orderBy("op_time").desc().list(start, limit);
                } else {
                    list = (new LogDao()).query().orderBy("op_time").desc().list(start, limit);
                }

                List datas = new ArrayList();
                boolean chkLog = false;
                // The integrity check and reset warning in toDisplayModel run only when the page
                // size is not 10, and only under HighSecurity.
                if (limit != 10) {
                    chkLog = true;
                }

                Iterator logIterator = list.iterator();

                while (logIterator.hasNext()) {
                    LogModel lm = (LogModel) logIterator.next();
                    datas.add(this.toDisplayModel(lm, audittype, chkLog));
                }

                // Separate lookup, independent of the user's filter: the three newest rows from
                // the last six days whose info text contains the fixed password-mismatch message.
                // Their users are reported as "[u1],[u2]" in opUsers and their ids in
                // opUserUnqids.
                List<LogModel> userLogList = new ArrayList();
                String opUsers = "";
                String opUserUnqids = "";
                Calendar cal = Calendar.getInstance();
                Date date = null;
                Object[] paraMap = new Object[0];

                try {
                    // Calendar is lenient, so going back six days from an early day of the month
                    // rolls into the previous month (the 3rd minus 6 becomes a day near the end of
                    // last month). The format/parse round trip drops the time, making the cutoff
                    // midnight of that day.
                    int day = cal.get(Calendar.DATE);
                    cal.set(Calendar.DATE, day - 6);
                    String dayAfter = (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
                    paraMap = new Object[]{(new SimpleDateFormat("yyyy-MM-dd")).parse(dayAfter)};
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String searchStrt = "OP_INFO like '%口令校验信息匹配错误%' AND OP_TIME>=?";
                userLogList = (new LogDao()).query(searchStrt, paraMap).orderBy("op_time").desc().list(0, 3);
                Iterator userLogIterator = ((List) userLogList).iterator();

                while (userLogIterator.hasNext()) {
                    LogModel model = (LogModel) userLogIterator.next();
                    opUsers = opUsers + "[" + model.getOpUser() + "],";
                    opUserUnqids = opUserUnqids + model.getId() + ",";
                }

                // Drops the final comma of opUsers; an empty result leaves both strings empty.
                if (opUsers.length() > 0) {
                    opUsers = opUsers.substring(0, opUsers.length() - 1);
                    opUserUnqids = opUserUnqids.substring(0, opUserUnqids.length());
                }

                responseObject.put("opUsers", opUsers);
                responseObject.put("opUserUnqids", opUserUnqids);
                responseObject.put("totalRecords", c);
                responseObject.put("data", datas);
            } else if (audittype == AUDIT_TYPE_SYS_UPGRADE) {
                c_sql = "select count(id) from SYS_PATCH";
                String sql = "select * from SYS_PATCH order by OPDATE desc";
                list = DBSql.getMaps(sql);
                List datas = new ArrayList();
                Iterator patchIterator = list.iterator();

                while (patchIterator.hasNext()) {
                    RowMap lm = (RowMap) patchIterator.next();
                    datas.add(this.toDisplayModel(lm, audittype, true));
                }

                responseObject.put("totalRecords", DBSql.getInt(c_sql));
                responseObject.put("data", datas);
            } else if (audittype == AUDIT_TYPE_SESSION) {
                c_sql = "select count(sessionid) from " + SessionModel.DATABASE_ENTITY;
                String sql = "select * from " + SessionModel.DATABASE_ENTITY + " ";
                rets = this.getQuery(Q, audittype);
                List<String> wsql = (List) rets[0];
                List<Object> params = (List) rets[1];
                ps = new Object[0];
                if (wsql.size() > 0) {
                    sql = sql + " where " + UtilString.join(wsql, " AND ");
                    c_sql = c_sql + " where " + UtilString.join(wsql, " AND ");
                }

                // Only a 3-role auditor is restricted here, to sessions of the system-admin and
                // security-admin accounts. For everyone else users stays empty and no USERID
                // clause is added.
                if (HighSecurity.isON()) {
                    String users = "";
                    if (HighSecurity.is3PAuditor(this.getContext())) {
                        users = HighSecurity.getSecModel().getSysAdmin();
                        users = users + " " + HighSecurity.getSecModel().getSecAdmin();
                    }

                    String[] userArr = users.split(" ");
                    if (UtilString.isNotEmpty(users)) {
                        if (wsql.size() > 0) {
                            sql = sql + " AND USERID IN(";
                            c_sql = c_sql + " AND USERID IN(";
                        } else {
                            sql = sql + " WHERE USERID IN(";
                            c_sql = c_sql + " WHERE USERID IN(";
                        }

                        for (int k = 0; k < userArr.length; ++k) {
                            sql = sql + "?,";
                            c_sql = c_sql + "?,";
                            params.add(userArr[k]);
                        }

                        // Strips the trailing comma of the last "?," before closing the IN list,
                        // on both statements.
                        sql = sql.substring(0, sql.length() - 1) + ")";
                        c_sql = c_sql.substring(0, c_sql.length() - 1) + ")";
                    }
                }

                ps = params.toArray();
                sql = sql + " order by STARTTIME desc ";
                // Ordering is added before the pagination wrapper so that the page is cut from the
                // sorted result.
                sql = SQLPagination.getPaginitionSQL(sql, start, limit);
                list = DBSql.query(sql, new Session.SessionModelMapper(), ps);
                List datas = new ArrayList();
                Iterator sessionIterator = list.iterator();

                while (sessionIterator.hasNext()) {
                    SessionModel lm = (SessionModel) sessionIterator.next();
                    datas.add(this.toDisplayModel(lm, audittype, true));
                }

                responseObject.put("totalRecords", DBSql.getInt(c_sql, ps));
                responseObject.put("data", datas);
            }

            // Under HighSecurity each permitted audit query is itself written to the audit log as
            // an access record.
            if (HighSecurity.isON()) {
                String auditObject = "审计日志";
                String logInfo = this.getContext().getUserName() + "查询审计日志";
                SDK.getLogAPI().auditClient("access", this.getContext().getUID(), "access", auditObject, logInfo, this.getContext().getClientIP(), Level.INFO);
            }

        }
    }

    /**
     * Builds the data for the audit report charts: one entry per level, counts per category name,
     * the total of upgrades, the number of sessions matching the filter, and a caption for the
     * time range. The permission rule is the same as in queryDataByAuditType.
     */
    private void getLogDataByGroup(JSONObject Q, ResponseObject responseObject) {
        if (HighSecurity.isON() && (GradeSecurityUtil.isSystemMaster(this.getContext().getUID()) || !GradeSecurityUtil.isSecurityMaster(this.getContext().getUID()) && !GradeSecurityUtil.isAuditorMaster(this.getContext().getUID()))) {
            responseObject.err("无权限");
        } else {
            // This session count mirrors the session branch of queryDataByAuditType: the same
            // filter from getQuery with type 4 and the same auditor-only USERID restriction.
            String sessionsql = "select count(sessionid) from SYS_SESSION";
            Object[] srets = this.getQuery(Q, 4);
            List<String> swsql = (List) srets[0];
            List<Object> sparams = (List) srets[1];
            if (swsql.size() > 0) {
                sessionsql = sessionsql + " where " + UtilString.join(swsql, " AND ");
            }

            if (HighSecurity.isON()) {
                String susers = "";
                if (HighSecurity.is3PAuditor(this.getContext())) {
                    susers = HighSecurity.getSecModel().getSysAdmin();
                    susers = susers + " " + HighSecurity.getSecModel().getSecAdmin();
                }

                String[] suserArr = susers.split(" ");
                if (UtilString.isNotEmpty(susers)) {
                    if (swsql.size() > 0) {
                        sessionsql = sessionsql + " AND USERID IN(";
                    } else {
                        sessionsql = sessionsql + " WHERE USERID IN(";
                    }

                    for (int k = 0; k < suserArr.length; ++k) {
                        sessionsql = sessionsql + "?,";
                        sparams.add(suserArr[k]);
                    }

                    sessionsql = sessionsql.substring(0, sessionsql.length() - 1) + ")";
                }
            }

            // The per-catalog query must run before the level loop, because commonGetData writes
            // "lv" into Q. Run afterwards, it would count only level 9 rows.
            List<Map<String, String>> list = this.commonGetData(Q, "");
            String[] lvArr = new String[]{"lv5", "lv7", "lv9"};
            JSONArray lvjsonArr = new JSONArray();
            String[] levels = lvArr;
            int levelCount = lvArr.length;

            // Each level call returns exactly one map, so cartogramLvData ends with three entries:
            // normal, warning and error counts.
            for (int i = 0; i < levelCount; ++i) {
                String lv = levels[i];
                List<Map<String, String>> lvList = this.commonGetData(Q, lv);
                Iterator lvIterator = lvList.iterator();

                while (lvIterator.hasNext()) {
                    Map<String, String> map = (Map) lvIterator.next();
                    JSONObject lvobj = new JSONObject();
                    if ("lv5".equals(lv)) {
                        lvobj.put("name", "普通日志");
                    } else if ("lv7".equals(lv)) {
                        lvobj.put("name", "警告日志");
                    } else if ("lv9".equals(lv)) {
                        lvobj.put("name", "错误日志");
                    }

                    lvobj.put("value", Integer.valueOf(map.get(lv)));
                    lvjsonArr.add(lvobj);
                }
            }

            responseObject.put("cartogramLvData", lvjsonArr);
            // Every legend name starts at zero so that it appears in the chart even without
            // matching rows. Names produced below but not in the legend ("其他" and "security") are
            // added the first time they occur. The order of the final entries follows HashMap
            // iteration.
            Map<String, Integer> initMap = new HashMap();
            String[] legned = new String[]{"平台升级", "账户冻结", "越权访问", "用户会话", "组织服务", "业务建模", "调度服务", "连接服务", "运行管理", "应用管理", "导航服务", "工具附加", "日志审计", "附件上传", "工作台"};
            String[] legends = legned;
            int legendCount = legned.length;

            String item;
            for (int i = 0; i < legendCount; ++i) {
                item = legends[i];
                initMap.put(item, 0);
            }

            Iterator listIterator = list.iterator();

            // Maps each LOG_CATALOG to a chart category by exact name or by prefix, tested in
            // order. Example: "org.user" matches the "org" prefix, and a catalog matching none of
            // the tests is counted under "其他". Counts for the same category are summed.
            while (listIterator.hasNext()) {
                Map<String, String> map = (Map) listIterator.next();
                String typeName = map.get("logcatalog");
                String chName = "";
                if ("freeze".equals(typeName)) {
                    chName = "账户冻结";
                } else if ("unauthorized".equals(typeName)) {
                    chName = "越权访问";
                } else if (typeName.indexOf("org") == 0) {
                    chName = "组织服务";
                } else if ("job".equals(typeName)) {
                    chName = "调度服务";
                } else if (typeName.indexOf("model") == 0) {
                    chName = "业务建模";
                } else if (typeName.indexOf("cc") == 0) {
                    chName = "连接服务";
                } else if (typeName.indexOf("prm") == 0) {
                    chName = "运行管理";
                } else if (typeName.indexOf("amc") == 0) {
                    chName = "应用管理";
                } else if (typeName.indexOf("nav") == 0) {
                    chName = "导航服务";
                } else if (typeName.indexOf("addnos") == 0) {
                    chName = "工具附加";
                } else if (typeName.indexOf("audit") == 0) {
                    chName = "日志审计";
                } else if (typeName.indexOf("security") == 0) {
                    chName = "security";
                } else if (typeName.indexOf("A10") == 0) {
                    chName = "附件上传";
                } else if (typeName.indexOf("CO1") == 0) {
                    chName = "工作台";
                } else {
                    chName = "其他";
                }

                if (initMap.containsKey(chName)) {
                    int currNum = initMap.get(chName);
                    int newNum = currNum + Integer.valueOf(map.get("lognum"));
                    initMap.put(chName, newNum);
                } else {
                    initMap.put(chName, Integer.valueOf(map.get("lognum")));
                }
            }

            JSONArray cartoggramData = new JSONArray();
            Iterator keyIterator = initMap.keySet().iterator();

            JSONObject obj;
            while (keyIterator.hasNext()) {
                item = (String) keyIterator.next();
                obj = new JSONObject();
                obj.put("value", initMap.get(item));
                obj.put("name", item);
                cartoggramData.add(obj);
            }

            // The upgrade count covers the whole SYS_PATCH table regardless of the time filter,
            // while the session count uses the filtered session query built above.
            JSONObject patchObj = new JSONObject();
            String patchsql = "select count(id) from SYS_PATCH";
            int patchNum = DBSql.getInt(patchsql);
            patchObj.put("value", patchNum);
            patchObj.put("name", "平台升级");
            cartoggramData.add(patchObj);
            obj = new JSONObject();
            int sessionNum = DBSql.getInt(sessionsql, sparams.toArray());
            obj.put("value", sessionNum);
            obj.put("name", "用户会话");
            cartoggramData.add(obj);
            // Caption for the time range. With no bounds it reads "up to today"; with only an end
            // E it reads "up to E"; with only a start S it reads "S to today"; with both it reads
            // "S to E".
            String currDate = UtilDate.dateFormat(UtilDate.getCalendar().getTime());
            String logtime = "";
            String startTime = Q.getString("startTime");
            String endTime = Q.getString("endTime");
            if (UtilString.isEmpty(startTime)) {
                if (UtilString.isEmpty(endTime)) {
                    logtime = "（" + currDate + "及之前）";
                } else {
                    logtime = "（" + endTime + "及之前）";
                }
            } else if (UtilString.isEmpty(endTime)) {
                logtime = "（" + startTime + "至" + currDate + "）";
            } else {
                logtime = "（" + startTime + "至" + endTime + "）";
            }

            responseObject.put("logtime", logtime);
            responseObject.put("cartoggramData", cartoggramData);
        }
    }

    /**
     * Runs audit-log counts for the chart. With an empty type it returns one map per LOG_CATALOG
     * holding logcatalog and lognum. With "lv5", "lv7" or "lv9" it sets Q's "lv" to 5, 7 or 9 and
     * returns a single map from that type to the matching count. The "lv" value is left in the
     * caller's Q.
     */
    private List<Map<String, String>> commonGetData(JSONObject Q, String type) {
        String c_sql = "select LOG_CATALOG AS logcatalog ,count(id) AS lognum from SYS_AUDIT_LOG";
        if (!UtilString.isEmpty(type)) {
            if ("lv5".equals(type)) {
                Q.put("lv", "5");
            } else if ("lv7".equals(type)) {
                Q.put("lv", "7");
            } else if ("lv9".equals(type)) {
                Q.put("lv", "9");
            }

            // For a level count the grouped select is replaced by a plain count, because the level
            // filter is passed through Q into getQuery.
            c_sql = "select count(id) from SYS_AUDIT_LOG";
        }

        Object[] ps = null;
        String sqlWhere = null;
        Object[] rets = this.getQuery(Q, 0);
        List<String> sql = (List) rets[0];
        List<Object> params = (List) rets[1];
        if (sql.size() > 0) {
            sqlWhere = UtilString.join(sql, " AND ");
        }

        // Same row restriction as the audit query, except that a 3-role security admin here
        // excludes "admin", their own UID and the system-admin account.
        if (HighSecurity.isON()) {
            String users = "admin";
            String sqlInStr = " op_user NOT IN( ? ";
            if (HighSecurity.is3PSecAdmin(this.getContext())) {
                users = users + " " + this.getContext().getUID();
                users = users + " " + HighSecurity.getSecModel().getSysAdmin();
            } else if (HighSecurity.is3PAuditor(this.getContext())) {
                users = "";
                users = users + HighSecurity.getSecModel().getSysAdmin();
                users = users + " " + HighSecurity.getSecModel().getSecAdmin();
                sqlInStr = " op_user IN( ? ";
            }

            if (UtilString.isNotEmpty(users)) {
                String[] userArray = users.split(" ");
                boolean needEnd = false;
                int i = 0;

                for (int size_i = userArray.length; i < size_i; ++i) {
                    String user = userArray[i];
                    if (!UtilString.isEmpty(user)) {
                        if (i == 0) {
                            if (UtilString.isEmpty(sqlWhere)) {
                                sqlWhere = "";
                            } else {
                                sqlWhere = sqlWhere + " AND";
                            }

                            sqlWhere = sqlWhere + sqlInStr;
                        } else {
                            sqlWhere = sqlWhere + ",?";
                        }

                        params.add(user);
                        needEnd = true;
                    }
                }

                if (needEnd) {
                    sqlWhere = sqlWhere + ") ";
                }
            }
        }

        ps = params.toArray();
        if (sqlWhere != null) {
            c_sql = c_sql + " where " + sqlWhere;
        }

        List<Map<String, String>> list = new ArrayList();
        if (UtilString.isEmpty(type)) {
            c_sql = c_sql + " GROUP BY LOG_CATALOG";
            // Each result row becomes a string map; lognum is stored as text and parsed back with
            // Integer.valueOf by getLogDataByGroup.
            list = DBSql.query(c_sql, new RowMapper<Map<String, String>>() {
                public Map<String, String> mapRow(ResultSet rs, int i) throws SQLException {
                    Map<String, String> item = new HashMap();
                    item.put("logcatalog", rs.getString("logcatalog"));
                    item.put("lognum", String.valueOf(rs.getInt("lognum")));
                    return item;
                }
            }, ps);
        } else {
            int lvNum = DBSql.getInt(c_sql, ps);
            Map<String, String> map = new HashMap();
            map.put(type, String.valueOf(lvNum));
            list.add(map);
        }

        return list;
    }

    /**
     * Returns the day offset from today to Monday of the current week. DAY_OF_WEEK is 1 for
     * Sunday, so after subtracting 1 Monday is 1 and returns 0, Wednesday is 3 and returns -2, and
     * Sunday is 0 and returns +1.
     */
    private int getMondayPlus() {
        Calendar cd = Calendar.getInstance();
        int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 1) {
            return 0;
        } else {
            return 1 - dayOfWeek;
        }
    }

    /**
     * Adds sourceTitle with the user's display name when the trimmed id is found in the user
     * cache. Otherwise the key stays absent and the page and export fall back to the raw id.
     */
    private void setUserTitle(Map m, String opUser) {
        if (UtilString.isNotEmpty(opUser)) {
            UserModel um = UserCache.getModel(opUser.trim());
            if (um != null) {
                m.put("sourceTitle", um.getUserName());
            }
        }

    }

    /**
     * Turns one record into the map the page and export read: keys level, source, sourceTitle,
     * date, ip, auditObject, info and catalog, plus id, op and isDistrotLog for audit-log rows.
     * The record must be a LogModel for types 0, 2 and 3, a RowMap for 1 and a SessionModel for 4.
     * Any other type returns null.
     */
    private Object toDisplayModel(Object record, int audittype, boolean chkLog) {
        Map m;
        if (audittype != AUDIT_TYPE_AUDIT && audittype != AUDIT_TYPE_ACCESS_UNAUTH && audittype != AUDIT_TYPE_ACCOUNT_LOCK) {
            if (audittype == AUDIT_TYPE_SYS_UPGRADE) {
                RowMap lm = (RowMap) record;
                m = new HashMap();
                m.put("level", "");
                m.put("source", "");
                m.put("date", UtilDate.datetimeFormat(lm.getDate("OPDATE")));
                m.put("ip", "");
                m.put("auditObject", lm.getString("VERSIONID"));
                // Example info for an upgrade row with OPSTATE "upgraded", ISDEGRADE 1 and
                // RELEASETYPE 0: the installed label, then the supports-downgrade text, then the
                // preview-release text. Any value other than 1 counts as no downgrade or preview.
                m.put("info", "操作状态：" + OPSTATE.get(lm.getString("OPSTATE")) + "，" + (lm.getInt("ISDEGRADE") == 1 ? "支持降级" : "不支持降级") + "，" + (lm.getInt("RELEASETYPE") == 1 ? "正式版" : "预览版"));
                m.put("catalog", "平台升级");
                return m;
            }

            if (audittype == AUDIT_TYPE_SESSION) {
                SessionModel lm = (SessionModel) record;
                m = new HashMap();
                m.put("level", "");
                m.put("source", lm.getUid());
                this.setUserTitle(m, lm.getUid());
                m.put("date", UtilDate.datetimeFormat(new Date(lm.getStartTime())));
                m.put("ip", lm.getIp());
                m.put("auditObject", "会话ID：" + lm.getSessionId());
                JSONObject jo = new JSONObject();
                // "closed" is written only for open sessions, so its value is always false, and
                // "sdk" only when true. Consumers should treat a missing key as the other value.
                if (!lm.isClosed()) {
                    jo.put("closed", lm.isClosed());
                }

                if (lm.isSdk()) {
                    jo.put("sdk", lm.isSdk());
                }

                jo.put("scope", lm.getSessionScope());
                // Assumes the device type is non-null and upper-cases it.
                jo.put("deviceType", lm.getDeviceType().toUpperCase());
                jo.put("refreshTime", UtilDate.datetimeFormat(new Date(lm.getRefreshTime())));
                m.put("info", jo.toString());
                m.put("catalog", "用户会话");
                return m;
            } else {
                return null;
            }
        } else {
            LogModel lm = (LogModel) record;
            m = new HashMap();
            m.put("id", lm.getId());
            m.put("level", lm.getOpLevel());
            m.put("source", lm.getOpUser());
            this.setUserTitle(m, lm.getOpUser());
            m.put("date", UtilDate.datetimeFormat(lm.getOpTime()));
            m.put("ip", lm.getOpIp());
            // The stored log object text is passed through the rule API's @-expression evaluation
            // before display.
            m.put("auditObject", SDK.getRuleAPI().executeAtScript(lm.getLogObj()));
            m.put("info", lm.getOpInfo());
            m.put("catalog", AuditConst.getCatalogI18N(lm.getLogCatalog()));
            m.put("op", AuditConst.getOpI18N(lm.getOp()));
            // Under HighSecurity, with chkLog set, a user reset in catalog org.user is always
            // flagged with a warning naming the affected user. Other rows are flagged by the
            // model's own distortion check. Without HighSecurity or chkLog the flag is false.
            if (HighSecurity.isON() && chkLog) {
                if ("org.user".equals(lm.getLogCatalog()) && "reset".equals(lm.getOp())) {
                    m.put("isDistrotLog", true);
                    m.put("warnMsg", "用户[" + lm.getLogObj() + "]口令校验信息匹配错误，请核实是否本人操作");
                } else {
                    m.put("isDistrotLog", lm.checkLogDistort());
                }
            } else {
                m.put("isDistrotLog", false);
            }

            return m;
        }
    }

    /**
     * Translates the filter JSON into parallel lists: index 0 holds WHERE fragments, index 1 their
     * bind values in the same order. Callers join the fragments with AND. Which keys apply depends
     * on audittype: session queries honour only startTime, user and ip. Unparseable dates drop
     * their clause silently, apart from a printed trace for the end date.
     */
    private Object[] getQuery(JSONObject Q, int audittype) {
        List<String> sql = new ArrayList();
        List<Object> params = new ArrayList();
        // Dates are parsed with "yy-MM-dd". SimpleDateFormat takes a four-digit year literally and
        // maps a two-digit one into the century window around now.
        if (Q.getString("startTime") != null || Q.getString("endTime") != null) {
            String startTime = Q.getString("startTime");
            String endTime = Q.getString("endTime");
            if (audittype != AUDIT_TYPE_AUDIT && audittype != AUDIT_TYPE_ACCOUNT_LOCK && audittype != AUDIT_TYPE_ACCESS_UNAUTH) {
                // Sessions get a lower start bound only; endTime is not applied to them.
                if (audittype == AUDIT_TYPE_SESSION && startTime != null) {
                    try {
                        params.add((new SimpleDateFormat("yy-MM-dd")).parse(startTime));
                        sql.add(" STARTTIME>=? ");
                    } catch (ParseException e) {
                    }
                }
            } else {
                if (!UtilString.isEmpty(startTime)) {
                    try {
                        params.add((new SimpleDateFormat("yy-MM-dd")).parse(startTime));
                        sql.add("op_time>=? ");
                    } catch (ParseException e) {
                    }
                }

                // Upper bound is midnight after the end date, so the whole end day is included.
                // Example: end E becomes "op_time<=" E+1 00:00, through the format/parse round
                // trip that drops the time.
                if (!UtilString.isEmpty(endTime)) {
                    Calendar c = Calendar.getInstance();
                    Date date = null;

                    try {
                        date = (new SimpleDateFormat("yy-MM-dd")).parse(endTime);
                        c.setTime(date);
                        int day = c.get(Calendar.DATE);
                        c.set(Calendar.DATE, day + 1);
                        String dayAfter = (new SimpleDateFormat("yyyy-MM-dd")).format(c.getTime());
                        sql.add("op_time<=? ");
                        params.add((new SimpleDateFormat("yyyy-MM-dd")).parse(dayAfter));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Whenever either time key is present for an audit-log type, APP-channel entries
                // are also excluded. Without time keys they are not.
                sql.add("LOG_CHANNEL<>? ");
                params.add("APP");
            }
        }

        if (!UtilString.isEmpty(Q.get("user"))) {
            if (audittype != AUDIT_TYPE_AUDIT && audittype != AUDIT_TYPE_ACCOUNT_LOCK && audittype != AUDIT_TYPE_ACCESS_UNAUTH) {
                if (audittype == AUDIT_TYPE_SESSION) {
                    sql.add(" userid=?  ");
                    params.add(Q.getString("user"));
                }
            } else {
                sql.add(" op_user=?  ");
                params.add(Q.getString("user"));
            }
        }

        if (!UtilString.isEmpty(Q.get("auditobj")) && (audittype == AUDIT_TYPE_AUDIT || audittype == AUDIT_TYPE_ACCOUNT_LOCK || audittype == AUDIT_TYPE_ACCESS_UNAUTH)) {
            sql.add(" log_object like ?  ");
            params.add("%" + Q.getString("auditobj") + "%");
        }

        if (!UtilString.isEmpty(Q.get("info")) && (audittype == AUDIT_TYPE_AUDIT || audittype == AUDIT_TYPE_ACCOUNT_LOCK || audittype == AUDIT_TYPE_ACCESS_UNAUTH)) {
            sql.add(" op_info like ?  ");
            params.add("%" + Q.getString("info") + "%");
        }

        if (!UtilString.isEmpty(Q.get("ip"))) {
            if (audittype != AUDIT_TYPE_AUDIT && audittype != AUDIT_TYPE_ACCOUNT_LOCK && audittype != AUDIT_TYPE_ACCESS_UNAUTH) {
                if (audittype == AUDIT_TYPE_SESSION) {
                    sql.add(" ip like ?  ");
                    params.add("%" + Q.getString("ip") + "%");
                }
            } else {
                sql.add(" op_ip like ?  ");
                params.add("%" + Q.getString("ip") + "%");
            }
        }

        // For type 0 the catalog value "job" means an exact SYSTEM-channel match, and any other
        // value is a prefix match. For types 2 and 3 the given value is ignored and replaced by
        // the SECURITY channel with catalog freeze or unauthorized. These are added only when the
        // filter carries some catalog value.
        if (!UtilString.isEmpty(Q.get("catalog"))) {
            if (audittype == AUDIT_TYPE_AUDIT) {
                if ("job".equals(Q.getString("catalog"))) {
                    sql.add(" LOG_CHANNEL=?  ");
                    sql.add(" log_catalog=?  ");
                    params.add("SYSTEM");
                    params.add(Q.getString("catalog"));
                } else {
                    sql.add(" log_catalog like ?  ");
                    params.add(Q.getString("catalog") + "%");
                }
            } else if (audittype == AUDIT_TYPE_ACCOUNT_LOCK) {
                sql.add(" LOG_CHANNEL=?  ");
                sql.add(" log_catalog=?  ");
                params.add("SECURITY");
                params.add("freeze");
            } else if (audittype == AUDIT_TYPE_ACCESS_UNAUTH) {
                sql.add(" LOG_CHANNEL=?  ");
                sql.add(" log_catalog=?  ");
                params.add("SECURITY");
                params.add("unauthorized");
            }
        }

        // "lv" is a comma list of levels from 5, 7 and 9. One value gives an equality test. Two
        // values exclude the one level not listed; example: "5,9" gives "op_level<>?" bound to 7.
        // Three or more values add no level clause.
        if (!UtilString.isEmpty(Q.get("lv")) && (audittype == AUDIT_TYPE_AUDIT || audittype == AUDIT_TYPE_ACCOUNT_LOCK || audittype == AUDIT_TYPE_ACCESS_UNAUTH)) {
            String str = Q.getString("lv");
            String[] lvs = str.split(",");
            if (lvs.length == 1) {
                sql.add(" op_level=?  ");
                params.add(Integer.parseInt(lvs[0]));
            } else if (lvs.length == 2) {
                sql.add(" op_level<>?  ");
                int[] levels = new int[]{5, 7, 9};
                int[] allLevels = levels;
                int length = levels.length;

                for (int i = 0; i < length; ++i) {
                    int level = allLevels[i];
                    if (str.indexOf(Integer.toString(level)) == -1) {
                        params.add(level);
                    }
                }
            }
        }

        return new Object[]{sql, params};
    }

    /**
     * Picks the default file for a type: the shortest name that starts with type, the first one
     * winning a tie. Returns null when no file matches.
     */
    private String getTypeDefFile(String type, File[] list) {
        String defFile = null;
        File[] files = list;
        int length = list.length;

        for (int i = 0; i < length; ++i) {
            File file = files[i];
            if (file.getName().startsWith(type)) {
                if (defFile == null) {
                    defFile = file.getName();
                } else if (defFile.length() > file.getName().length()) {
                    defFile = file.getName();
                }
            }
        }

        return defFile;
    }

    /**
     * Builds the file selector: files sorted by name length and then alphabetically, so the base
     * log precedes its rotated copies. Each option value is "name_type" and the label shows the
     * size in KB to two decimals. The file equal to excludeFile is the one marked selected.
     */
    private String listFile(String excludeFile, String type, File[] list) {
        // Sorts the caller's array in place.
        Arrays.sort(list, new Comparator<File>() {
            public int compare(File o1, File o2) {
                if (o1.getName().length() != o2.getName().length()) {
                    return o1.getName().length() - o2.getName().length();
                } else {
                    return o1.getName().compareTo(o2.getName());
                }
            }
        });
        StringBuilder sb = new StringBuilder();
        sb.append("<select id='logfs'>");
        File[] files = list;
        int length = list.length;

        for (int i = 0; i < length; ++i) {
            File f = files[i];
            String dn = f.getName();
            String label = dn + "<b>  (" + UtilNumber.div((double) f.length(), 1024.0D, 2) + "KB)";
            if (dn.equals(excludeFile)) {
                sb.append("<option selected value=\"" + f.getName() + "_" + type + "\">" + label + "</option>");
            } else {
                sb.append("<option value=\"" + f.getName() + "_" + type + "\">" + label + "</option>");
            }
        }

        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Returns the files in the log root whose names start with type. In every branch that prefix
     * test decides the result, since a name starting with type also contains it.
     */
    private File[] getListLogs(String type, String instId) {
        File root = new File(ConfigConst.DIR_LOG_ROOT);
        final boolean c = SDK.getPlatformAPI().isCluster();
        return root.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (c) {
                    if (!UtilString.isEmpty(instId) && name.indexOf(type) == -1) {
                        return false;
                    }
                }

                return name.startsWith(type);
            }
        });
    }

    /**
     * Renders the runtime-log page for one type. In a cluster, an empty instId defaults to this
     * server's instance name. The shown file is the requested one or else the type's default. The
     * page embeds the viewer URL, the last-modified time and a file selector, plus an instance
     * selector in a cluster or a hidden instance field otherwise.
     */
    public String getRtLog(String file, String type, String instId) {
        if (SDK.getPlatformAPI().isCluster() && UtilString.isEmpty(instId)) {
            instId = AWSServerConf.getInstanceName();
        }

        File[] list = this.getListLogs(type, instId);
        Map<String, Object> macroLibraries = new HashMap();
        String logFileName = UtilString.isEmpty(file) ? this.getTypeDefFile(type, list) : file;
        // No matching file leaves an empty name, so the selector has no selected option and the
        // viewer is given an empty file name.
        if (logFileName == null) {
            logFileName = "";
        }

        String liststr = this.listFile(logFileName, type, list);
        File logFile = new File(ConfigConst.DIR_LOG_ROOT, logFileName);
        // A file that does not exist reports lastModified 0, which formats as the epoch time.
        long modifyLong = logFile == null ? 0L : logFile.lastModified();
        String modifyTime = logFile == null ? "" : DateFormat.getDateTimeInstance().format(new Date(modifyLong));
        macroLibraries.put("SID_THREAD", "var threadSID='" + super.getContext().getSessionId() + "'");
        // The viewer frame loads the CONSOLE_LOG_RT_FILE command for this file, in ascending order
        // with 50 lines. The file name is URL-encoded because it travels as a query parameter.
        macroLibraries.put("src", "./w?sid=" + this.getContext().getSessionId() + "&cmd=" + "CONSOLE_LOG_RT_FILE" + "&type=" + type + "&file=" + Html.encodeURLUtf8(logFileName) + "&sort=asc&pageSize=50");
        macroLibraries.put("modifyDate", modifyTime);
        StringBuilder sb = new StringBuilder();
        String s;
        if (SDK.getPlatformAPI().isCluster()) {
            sb.append("<select name='instId' onchange='changeInstId();'>");
            // Web-type logs list the web nodes from the cluster API. Other types list this
            // instance first and then every server node, with the entry equal to instId marked
            // SELECTED.
            if (type == null || type.indexOf("web") == -1) {
                sb.append("<option value='" + SDK.getConfAPI().getInstanceName() + "'" + this.getSelected(SDK.getConfAPI().getInstanceName(), instId) + ">" + SDK.getConfAPI().getInstanceName() + "</option>");
                List<ManagementAPI.ServerNode> serverNodes = SDK.getManagementAPI().getServerNodes();
                Iterator nodeIterator = serverNodes.iterator();

                while (nodeIterator.hasNext()) {
                    ManagementAPI.ServerNode n = (ManagementAPI.ServerNode) nodeIterator.next();
                    sb.append("<option value='" + n.getName() + "'" + this.getSelected(n.getName(), instId) + ">" + n.getName() + "</option>");
                }
            } else {
                List<String> ws = ClusterAPI.getWEBS();
                Iterator webIterator = ws.iterator();

                while (webIterator.hasNext()) {
                    s = (String) webIterator.next();
                    sb.append("<option value='" + s + "'" + this.getSelected(s, instId) + ">" + s + "</option>");
                }
            }

            sb.append("</select>&nbsp;&nbsp;");
        } else {
            sb.append("<input type='hidden' name='instId' value='" + SDK.getConfAPI().getInstanceName() + "'>");
        }

        sb.append(liststr);
        macroLibraries.put("logFile", liststr);
        macroLibraries.put("sid", this.getSIDFlag());
        macroLibraries.put("type", type);
        macroLibraries.put("file", logFileName);
        return this.merge("console.log.rt.htm", macroLibraries);
    }

    /**
     * Returns the option attribute " SELECTED" when both names are equal; s1 must not be null.
     */
    private String getSelected(String s1, String s2) {
        return s1.equals(s2) ? " SELECTED" : "";
    }

    /**
     * Renders the tail of a log file: it reads every line into a RoundQueue sized pageSize,
     * numbers the last pageSize lines and emits each line HTML-escaped. Blank lines become &nbsp;
     * so that the text rows stay aligned with the number column. Errors, including a name
     * resolving outside the log folder, are printed, and the page is then rendered with whatever
     * was built so far.
     */
    public String getFileViewer(String logFileName, String sort, int pageSize) {
        StringBuffer num = new StringBuffer();
        StringBuffer content = new StringBuffer();
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(this.resolveLogFile("../logs/", logFileName))));
            int totalNumLines = 0;
            RoundQueue<String> rq = new RoundQueue(pageSize);
            boolean asc = "asc".equals(sort);
            String line;
            while ((line = in.readLine()) != null) {
                ++totalNumLines;
                rq.add(line);
            }

            in.close();
            List<String> list = rq.get();
            // Descending order reverses the kept lines so that the newest comes first.
            if (!asc) {
                Collections.reverse(list);
            }

            if (asc) {
                // Example with 120 lines and pageSize 50: ascending prints the numbers 70 to 119,
                // while descending prints 120 down to 71.
                for (int j = totalNumLines > pageSize ? totalNumLines - pageSize : 0; j < totalNumLines; ++j) {
                    num.append(j + "").append("<br>").append("\n");
                }
            } else {
                for (int j = totalNumLines; j > (totalNumLines > pageSize ? totalNumLines - pageSize : 0); --j) {
                    num.append("<nobr><span>" + j + "</span></nobr><br>").append("\n");
                }
            }

            if (list != null) {
                String line1;
                for (Iterator iterator = list.iterator(); iterator.hasNext(); content.append("<nobr><span class=\"hilite\">").append(line1).append("</span></nobr><br>\n")) {
                    line1 = (String) iterator.next();
                    line1 = line1 != null && line1.trim().length() != 0 ? Html.escape(line1) : "&nbsp;";
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }

        }

        Map<String, Object> macroLibraries = new HashMap();
        macroLibraries.put("num", num.toString());
        macroLibraries.put("Row", I18nRes.findValue(super.getContext().getLanguage(), "行"));
        macroLibraries.put("content", content.toString());
        return this.merge("console.log.rt.file.htm", macroLibraries);
    }

    /**
     * Canonicalizes both the folder and the requested file, then rejects any file whose path does
     * not start with the folder. Example: "../x" resolves beside the folder and throws
     * IOException.
     */
    private File resolveLogFile(String baseDir, String fileName) throws IOException {
        File dir = new File(baseDir).getCanonicalFile();
        File target = new File(dir, fileName).getCanonicalFile();
        if (!target.toPath().startsWith(dir.toPath())) {
            throw new IOException("Log file is not inside the log directory: " + fileName);
        }
        return target;
    }

    /**
     * All page templates are loaded from the platform app's template resources.
     */
    private String merge(String template, Map<String, Object> macroLibraries) {
        return HtmlPageTemplate.merge("_bpm.platform", template, macroLibraries);
    }

    /**
     * Renders the report page with the host name, the local address and the OS name. If the host
     * lookup fails, those keys are simply left out. Under HighSecurity the viewing of the report
     * is recorded in the audit log. The time range is passed through to the template unchanged.
     */
    public String getAuditShowCartogram(UserContext me, String startTime, String endTime) {
        Map<String, Object> macroLibraries = new HashMap();

        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostname = addr.getHostName();
            String addrIp = addr.toString();
            macroLibraries.put("instname", hostname);
            // InetAddress.toString returns "hostname/address", so only the text after the slash is
            // kept.
            macroLibraries.put("addr", addrIp.substring(addrIp.indexOf("/") + 1, addrIp.length()));
            Properties props = System.getProperties();
            macroLibraries.put("osName", props.getProperty("os.name"));
        } catch (Exception e) {
        }

        if (HighSecurity.isON()) {
            String auditObject = "审计日志报表";
            String logInfo = this.getContext().getUserName() + "查询审计日志报表";
            SDK.getLogAPI().auditClient("access", this.getContext().getUID(), "access", auditObject, logInfo, this.getContext().getClientIP(), Level.INFO);
        }

        macroLibraries.put("sid", me.getSessionId());
        macroLibraries.put("startTime", startTime);
        macroLibraries.put("endTime", endTime);
        return this.merge("console.log.audit.cartogram.htm", macroLibraries);
    }

    /**
     * Parses the filter JSON and returns the chart data built by getLogDataByGroup, or an error
     * response when that method denies access.
     */
    public String getAuditCartogramData(UserContext me, String q) {
        ResponseObject rs = ResponseObject.newOkResponse();
        JSONObject Q = UtilSerialize.parseObject(q);
        this.getLogDataByGroup(Q, rs);
        return rs.toString();
    }
}
