/*
 * Backs the portal's public pages: password checks and changes, the console that links PAL
 * repository entries to BPMN process definitions, the login password-security policy, and the
 * previous login time. The marked-entry list, the flag query and the setting page read "mark_"
 * properties and resolve each rid through getCoeProcessLevelModelByRid, which returns only entries
 * whose workspace is also in use. The cascading menu JSON feeds saveCoEPMDSSC, which either links
 * the entry to an existing definition or builds a new one from the entry's stored model file. In
 * both cases it then writes the mark, link and app properties for that rid.
 */
package com.evvalio.bpms.commons.portal.pub.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.org.cache.UserPwdCycleCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.UserPwdCycleModel;
import com.evvalio.bpms.repository.ModelRepositoryWeb;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.coe.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.coe.pal.repository.dao.PALRepository;
import com.evvalio.coe.pal.repository.model.PALRepositoryModel;
import com.evvalio.coe.pal.ws.dao.CoeWorkSpace;
import com.evvalio.coe.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.coe.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.coe.system.property.CoePropertyUtil;
import com.evvalio.coe.team.user.dao.CoeUserDaoFactory;
import com.evvalio.coe.util.CoEInitUtil;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 基础的门户页面
 *
 */
public class PublicPortalWeb extends ActionWeb {

    public PublicPortalWeb(UserContext uc) {
        super(uc);
    }


    /**
     * Delegates to the SDK portal API with the current session context and returns that API's
     * string result unchanged.
     */
    public String savePwd(String oldPwd, String newPwd) {
        return SDK.getPortalAPI().changePasswd(getContext(), oldPwd, newPwd);
    }

    public String getPwdIsRight(UserContext me, String oldPwd) {
        // The DAO turns the candidate password into the stored form for the given uid, so it can
        // be compared directly with the stored value.
        String md5_oldPwd = OrgDaoFactory.createUser().getPassword(me.getUID(), oldPwd);
        // The comparison uses the session context's user model, not the `me` argument, which only
        // supplies the uid; the result is "1" on a match and "-1" otherwise.
        if (super.getContext().getUserModel().getPassword().equals(md5_oldPwd)) {
            return "1";
        }

        return "-1";
    }


    /**
     * PAL标记分配列表
     */
    public String getCoEPalMarkDistributionHtml() {

        // Only properties whose key starts with "mark_" are read; each key names one marked PAL
        // entry.
        Map<String, String> map = CoePropertyUtil.getPropertysValue2("PROPERTYKEY like 'mark_%'", "0");
        Iterator<String> iterator = map.keySet().iterator();

        StringBuffer asb = new StringBuffer();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Drops the five-character "mark_" prefix, so the key "mark_abc" yields the rid "abc".
            String id = key.substring(5, key.length());
            PALRepositoryModel coeProcessLevelModel = getCoeProcessLevelModelByRid(id);
            // Marked rids that no longer resolve to an in-use entry in an in-use workspace are
            // skipped without notice.
            if (coeProcessLevelModel != null) {
                // Each link carries the session id and rid, so clicking it opens the setting page
                // for that one entry.
                asb.append(new StringBuilder("<a child-list href='javascript:void(0)' url='./w?&sid=").append(super.getContext().getSessionId()).append("&cmd=CONSOLE_OPEN_COE_PAL_MARK_DISTRIBUTION_SETTING&rid=").append(id).append("'>").append(coeProcessLevelModel.getName()).append("</a>").toString());
            }
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        macroLibraries.put("list", asb.toString());

        // The concatenated anchors are handed to the template as the single "list" macro.
        return HtmlPageTemplate.merge("_bpm.platform", "console.p.portlet.coe.pal.distribution.htm", macroLibraries);
    }

    public String getIsCoEPalMarkDistribution() {
        ResponseObject ro = ResponseObject.newOkResponse();
        boolean exist = false;
        // Any exception from the table check is swallowed and treated as a missing table, so the
        // caller gets flag "false".
        try {
            exist = CoeUserDaoFactory.createUser().isExistTable();
        } catch (Exception e) {
        }

        if (!exist) {
            ro.put("flag", "false");
            return ro.toString();
        }


        // While CoE initialization is unfinished this returns an empty string instead of JSON, and
        // callers must handle both shapes.
        if (!CoEInitUtil.isCoeInitEnd()) {
            return "";
        }

        Map<String, String> map = CoePropertyUtil.getPropertysValue2("PROPERTYKEY like 'mark_%'", "0");
        Iterator<String> iterator = map.keySet().iterator();
        String flag = "false";
        // Scans every marked rid; the flag becomes "true" if at least one of them still resolves
        // to an in-use entry.
        while (iterator.hasNext()) {
            String key = iterator.next();
            String id = key.substring(5, key.length());
            PALRepositoryModel plModel = getCoeProcessLevelModelByRid(id);
            if (plModel != null) {
                flag = "true";
            }
        }
        ro.put("flag", flag);
        return ro.toString();

    }

    /**
     * PAL关联设置页面
     */
    public String getCoEPalMarkDistributionSettingHtml(String rid) {
        StringBuffer appsoption = new StringBuffer();

        String imgdata = "";
        String name = "";
        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        try {
            List<AppContext> apps = new ArrayList<AppContext>();
            // Lists only apps visible to the current user; any failure is logged and leaves the
            // app dropdown empty.
            apps = ModelRepositoryWeb.getVisibleInstalledApps(super.getContext().getUID());
            if (apps != null) {
                for (int i = 0; i < apps.size(); i++) {
                    AppContext appContext = apps.get(i);
                    appsoption.append(new StringBuilder("<option value='").append(appContext.getId()).append("' >").append(appContext.getName()).append("</option>").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取流程关联信息
        PALRepositoryModel coeProcessLevelModel = getCoeProcessLevelModelByRid(rid);
        if (coeProcessLevelModel != null) {
            String p = coeProcessLevelModel.getFilePath();
            // The thumbnail is expected at <filePath>/<id>.small.png beside the entry's model
            // file.
            UtilFile utilFile = new UtilFile(p + "/" + coeProcessLevelModel.getId() + ".small.png");
            // The entry name is filled only when the thumbnail exists, so a missing image leaves
            // both imgdata and name empty.
            if (utilFile.exists()) {
                byte[] base64Bytes = Base64.encode(utilFile.readBytes());
                // Prefixes the Base64 text so the page can use it directly as an inline PNG data
                // URI.
                imgdata = "data:image/png;base64," + new String(base64Bytes);
                name = coeProcessLevelModel.getName();
            }
        }

        macroLibraries.put("option", appsoption.toString());
        macroLibraries.put("imgdata", imgdata);
        macroLibraries.put("name", name);
        macroLibraries.put("rid", rid);
        macroLibraries.put("sid", super.getContext().getSessionId());

        return HtmlPageTemplate.merge("_bpm.platform", "console.p.portlet.coe.pal.distribution.setting.htm", macroLibraries);
    }

    /**
     * 分组类型选择后，获取二级菜单内容
     *
     * @param type    0分类 1分组 2流程
     * @param appid   选择应用id
     * @param value   选择参数（分类名称 分组id）
     * @return {"list":[分类1,分类2,分类3···],"type":"0","groups":{key:value}  }
     */
    public String getCoEPMDSSCJson(String type, String appid, String value) {
        List<String> list = new ArrayList<String>();
        ResponseObject newOkResponse = ResponseObject.newOkResponse();
        newOkResponse.put("type", type);
        // The type selects one menu level; any other value returns an empty list, and a null type
        // throws.
        if (type.equals("0")) {
            // 获取初始应用下的所有分类
            String[] categorys = ProcessDefCache.getInstance().getCategorys(appid);
            for (int i = 0; i < categorys.length; i++) {
                list.add(categorys[i]);
            }
        } else if (type.equals("1")) {
            // 选择分类后获取分类下分组
            Map<String, String> map = ProcessDefCache.getInstance().getGroupsOfCategory(appid, value);
            if (map != null) {
                Iterator<String> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Only the map values go into the displayed list, while the whole map is
                    // returned under "groups" for the client to look up.
                    list.add(map.get(key));
                }
                newOkResponse.put("groups", map);
            }
        } else if (type.equals("2")) {
            // 选择分组后获取流程数据
            List<ProcessDefinition> listOfProcessGroup = ProcessDefCache.getInstance().getListOfProcessGroup(appid, value);
            // Groups definitions by versionId, so a process with several versions appears once in
            // the menu.
            Map<String, List<ProcessDefinition>> versionsOfProcess = new HashMap<>();
            for (ProcessDefinition proc : listOfProcessGroup) {
                if (versionsOfProcess.get(proc.getVersionId()) == null) {
                    versionsOfProcess.put(proc.getVersionId(), new ArrayList<>());
                }
                versionsOfProcess.get(proc.getVersionId()).add(proc);
            }
            Iterator<String> iterator = versionsOfProcess.keySet().iterator();
            while (iterator.hasNext()) {
                List<ProcessDefinition> list2 = versionsOfProcess.get(iterator.next());
                String proceName = "";

                // Prefers the running definition for that version; otherwise it sorts by versionNo
                // ascending and shows the lowest, so versions 3, 1 and 2 with none running show as
                // v.1.0.
                ProcessDefinition runDefsOfVersion = ProcessDefCache.getInstance().getRunDefsOfVersion(appid, list2.get(0).getVersionId());
                if (runDefsOfVersion != null) {
                    proceName = getProcessShowTitle(runDefsOfVersion);
                } else {
                    Collections.sort(list2, new Comparator<ProcessDefinition>() {
                        public int compare(ProcessDefinition p1, ProcessDefinition p2) {
                            return Integer.valueOf(p1.getVersionNo()).compareTo(Integer.valueOf(p2.getVersionNo()));
                        }
                    });
                    proceName = getProcessShowTitle(list2.get(0));
                }

                list.add(proceName);
            }
        }
        // 按字符串自然顺序排序
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });

        newOkResponse.put("list", list);
        return newOkResponse.toString();
    }

    /**
     * Builds the label that getProcessOfRegex later strips back to a name, for example "Leave
     * v.2.0(运行)"; a status other than 1, 0 or -1 gets no suffix.
     */
    private String getProcessShowTitle(ProcessDefinition model) {
        StringBuffer title = new StringBuffer();
        if (model == null) {
            return "";
        }
        title.append(model.getName());
        title.append(" v.").append(model.getVersionNo()).append(".0");

        switch (model.getVersionStatus()) {
            case 1:
                title.append("(运行)");
                break;
            case 0:
                title.append("(设计)");
                break;
            case -1:
                title.append("(停用)");
                break;
        }

        return title.toString();
    }

    /**
     * 流程分配
     *
     * @param rid         pal rid
     * @param appid       初始化所选应用id
     * @param processType 关联流程类型
     * @param processGroup 关联流程分组
     * @param processName 关联流程名称
     * @param tmpProcessGroupId 未使用
     * @return {"message":"返回关联流程操作信息"}
     */
    public String saveCoEPMDSSC(String rid, String appid, String processType, String processGroup, String processName, String tmpProcessGroupId) {
        try {
            // The quota is checked before anything is linked or created; the quota message is
            // returned inside an error response.
            checkActiveDefSize();
        } catch (Exception e) {
            ResponseObject ro = ResponseObject.newErrResponse(e.getMessage());
            return ro.toString();
        }

        PALRepositoryModel plModel = getCoeProcessLevelModelByRid(rid);

        List<ProcessDefinition> plist = null;
        // Looks up existing definitions by group name, not by id; the tmpProcessGroupId argument
        // is never read.
        plist = ProcessDefCache.getInstance().getListOfGroupName(appid, processGroup);

        String processGroupId = "";
        String processDefId = "";
        boolean isBpmnLinkCoe = false;

        // 处理流程名称
        processName = getProcessOfRegex(processName);

        // With no definitions in the group a fresh group id is generated; otherwise the first
        // definition's group id is reused so a new process joins that group.
        if (plist.size() == 0) {
            // 之前未创建过分组生成新分组
            processGroupId = UUIDGener.getObjectId();
        } else {
            processGroupId = plist.get(0).getProcessGroupId();
        }

        // The name is compared exactly after title stripping; the first match is linked and no new
        // definition is created.
        for (ProcessDefinition proc : plist) {
            // 流程名称比较
            if (proc.getName().equals(processName)) {
                isBpmnLinkCoe = true;
                processDefId = proc.getId();
                break;
            }
        }

        String msg = "分配失败";

        // 流程已经存在
        if (isBpmnLinkCoe) {
            saveCoeLink(appid, rid, processDefId);
            msg = "分配成功";
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("message", msg);
            return ro.toString();
        }

        // BPM新建流程将模板与流程绑定
        if (plModel != null) {
            // If the rid resolves to no in-use entry, the method falls through to the failure
            // response below.
            String filePath = plModel.getFilePath();
            if (UtilString.isEmpty(filePath)) {
                // These AWSExceptions are not caught here and propagate to the caller instead of
                // becoming a JSON error.
                throw new AWSException("PAL文件路径不存在<br>流程名称:" + plModel.getName() + "<br>uuid:" + plModel.getId());
            }

            // The entry's model JSON lives at <filePath>/<id> and is read as UTF-8.
            UtilFile utilFile = new UtilFile(filePath + "/" + plModel.getId());
            String content = utilFile.readStrUTF8();

            if (UtilString.isEmpty(content)) {
                throw new AWSException("PAL文件读取失败<br>流程名称:" + plModel.getName() + "<br>uuid:" + plModel.getId());
            }

            // A plain text replace over the whole content, so every occurrence of "process_bpmn2"
            // becomes "bpmn", not just a type field.
            content = content.replace("process_bpmn2", "bpmn");

            JSONObject define = JSONArray.parseObject(content);

            // Engine process properties are initialized from the process name and then given the
            // chosen category, group name and group id.
            JSONObject processProperties = BPMNIOControl.getJsonInitOfEngineModel("process", null, "", processName, null);
            processProperties.put("categoryName", processType);
            processProperties.put("processGroupName", processGroup);
            processProperties.put("processGroupId", processGroupId);

            define.put("processName", processName);
            // Gives the definition a freshly generated uuid before saving it as "new".
            define.put("uuid", UUIDGener.getObjectId());
            define.put("processProperties", processProperties);

            try {
                String rvalue = BPMNIO.saveJsonToBPMNFile(getContext(), appid, "", "new", define.toString(), false, null);
                JSONObject rvalueObject = JSONArray.parseObject(rvalue);
                // The save result is parsed as JSON, and its processDefId becomes the linked
                // definition.
                saveCoeLink(appid, rid, rvalueObject.getString("processDefId"));
                msg = "分配成功";
                ResponseObject ro = ResponseObject.newOkResponse();
                ro.put("message", msg);
                return ro.toString();
            } catch (BPMNDefException e) {
                e.printStackTrace();
            }
        }

        msg = "分配失败";
        ResponseObject ro = ResponseObject.newErrResponse();
        ro.put("message", msg);
        return ro.toString();
    }

    private void checkActiveDefSize() {
        int activeDefSize = ProcessDefCache.getInstance().getActiveDefs().size();

        int maxDefSize = Quota.getMaxprocess();

        // The check fails once the active count reaches the maximum: with a maximum of 50 and 50
        // active definitions it throws, because one more would exceed the quota.
        if (activeDefSize >= maxDefSize) {
            throw new AWSQuotaException("流程数超出最大配额");
        }
    }

    private String getProcessOfRegex(String processName) {
        // Group 1 captures the name before " v.N.0(status)", with N of one to three digits and one
        // of the three status words that getProcessShowTitle appends.
        String regex = "^(\\S*)\\sv\\.\\d{1,3}\\.0\\((设计|运行|停用)\\)$";
        Pattern compile = Pattern.compile(regex);
        Matcher matcher = compile.matcher(processName);
        // "Leave v.2.0(运行)" becomes "Leave". "Leave Request v.1.0(设计)" does not match, because \S*
        // cannot span the space, so it is returned unchanged, as is any version with four or more
        // digits.
        if (matcher.find()) {
            return matcher.group(1);
        }

        return processName;
    }


    /**
     * pal 与流程链接
     */
    private void saveCoeLink(String appId, String rid, String processDefId) {
        // 记录标记
        CoePropertyUtil.createProperty("mark_" + rid, "1");
        // 记录关联的流程定义ID
        CoePropertyUtil.createProperty("link_" + rid, processDefId);
        // 记录关联的应用ID
        CoePropertyUtil.createProperty("link_app_" + rid, appId);
    }

    private PALRepositoryModel getCoeProcessLevelModelByRid(String rid) {
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        CoeWorkSpace coeWorkSpace = CoeWorkSpaceDaoFactory.createCoeWorkSpace();
        List<PALRepositoryModel> list = coeProcessLevel.getCoeUseProcessLevelByRid(rid);
        PALRepositoryModel plModel = null;
        // Rows are tried in list order, and the first one that is in use and whose workspace is in
        // use wins; null means none qualifies.
        for (int i = 0; i < list.size(); i++) {
            plModel = list.get(i);
            final CoeWorkSpaceModel model = coeWorkSpace.getInstance(plModel.getWsId());
            if (model.getIsUse() == 1 && plModel.isUse()) {
                return plModel;
            }
        }
        return null;
    }


    public net.sf.json.JSONObject loginCheckSecurity() {
        JSONObject loginCheckSecurityInfo = getLoginCheckSecurityInfo();
        // Converts the fastjson result to a net.sf.json object through a JSON string round-trip.
        return net.sf.json.JSONObject.fromObject(loginCheckSecurityInfo.toString());
    }

    public JSONObject getLoginCheckSecurityInfo() {
        String msg = "";
        boolean isSecurityPwdChange = AWSPortalConf.isSecurityPwdChange(); // 是否需要修改密码
        UserModel userModel = getContext().getUserModel();
        JSONObject obj = new JSONObject();
        obj.put("isSecurityPwdChange", isSecurityPwdChange);

        boolean ifOpenSecurity = false;
        try {
            // Any failure while reading the high-security switch is treated as high security being
            // off.
            ifOpenSecurity = HighSecurity.isON();
        } catch (Exception e) {
            ifOpenSecurity = false;
        }

        // 默认密码复杂度判断
        boolean isSecurityPwdComplexity = AWSPortalConf.isSecurityPwdComplexity();// 是否需要密码复杂度认证

        //默认允许密码长度
        int securityMinPwdLength = AWSPortalConf.getSecurityMinPwdLength();
        int securityMaxPwdLength = AWSPortalConf.getSecurityMaxPwdLength();

        int securityPwdCycle = AWSPortalConf.getSecurityPwdCycle(); //默认过期时间
        boolean forceChangePwd = false;

        // The configured default password is converted by the same DAO method as login passwords,
        // so an equal stored value means the user still has the default. This forces a change only
        // when the change option or high security is on.
        if (userModel.getPassword().equals(OrgDaoFactory.createUser().getPassword(userModel.getUID(), AWSPortalConf.getSecurityPwdDefault())) && (isSecurityPwdChange || ifOpenSecurity)) {
            // 使用默认密码，触发密码修改
            forceChangePwd = true;
            msg = I18nRes.findValue("_bpm.portal", "您当前的账户是初始化默认口令，请设置新口令");
        }

        // 高安全开启时按用户安全级别取密码策略
        if (ifOpenSecurity) {
            // 将密码复杂度认证关闭
            isSecurityPwdComplexity = false;
            // Security levels 1 to 3 have their own cycle and minimum length; any other level,
            // including 0, uses the level-0 settings. The maximum length always stays at the
            // portal default.
            int level = userModel.getSecurityLevel();
            HighSecurityModel secModel = HighSecurity.getSecModel();

            if (level == 1) {
                securityPwdCycle = Integer.valueOf(secModel.getLevel1Cycle());
                securityMinPwdLength = Integer.valueOf(secModel.getLevel1MinLength());
            } else if (level == 2) {
                securityPwdCycle = Integer.valueOf(secModel.getLevel2Cycle());
                securityMinPwdLength = Integer.valueOf(secModel.getLevel2MinLength());
            } else if (level == 3) {
                securityPwdCycle = Integer.valueOf(secModel.getLevel3Cycle());
                securityMinPwdLength = Integer.valueOf(secModel.getLevel3MinLength());
            } else{
                securityPwdCycle = Integer.valueOf(secModel.getLevel0Cycle());
                securityMinPwdLength = Integer.valueOf(secModel.getLevel0MinLength());
            }
        }

        long currentTime = System.currentTimeMillis();//当前日期
        // A cycle of zero or less turns expiry off, and users with no password history are never
        // treated as expired.
        if (securityPwdCycle > 0) {
            List<UserPwdCycleModel> pwdList = UserPwdCycleCache.getCurrentPwds(userModel.getUID());
            if (pwdList.size() > 0) {
                // Element 0 is taken as the most recent password change.
                Timestamp lastDate = pwdList.get(0).getLastDate(); //最近一次修改密码
                // Uses long arithmetic because 90 days is 7,776,000,000 ms, which is too large for
                // an int.
                long msCycle = securityPwdCycle * 24L * 60L * 60L * 1000L; //判断多久过期
                long pluCycle = currentTime - lastDate.getTime();

                // Expiry only adds to the default-password result and never clears it; if both
                // apply, the expiry message replaces the default-password message.
                forceChangePwd = forceChangePwd || (pluCycle >= msCycle);

                if (pluCycle >= msCycle) {
                    // 判断密码是否过期
                    msg = I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "您当前的账户口令已过期，请设置新口令");
                }
            }
        }

        obj.put("forceChangePwd", forceChangePwd);
        obj.put("isSecurityPwdComplexity", isSecurityPwdComplexity);
        obj.put("securityMinPwdLength", securityMinPwdLength);
        obj.put("securityMaxPwdLength", securityMaxPwdLength);
        obj.put("securityPwdMsg", msg);
        return obj;
    }


    /**
     * 获取上次登录时间
     */
    public long  getPrevLoginTime(String userId) {
        long prevLoginTime = 0;
        // Sessions are ordered newest first, so the current session is normally the first row.
        String sql = " select * from SYS_SESSION s where s.userid = ? order by s.STARTTIME desc ";

        // The query is paged by SQLPagination with arguments 0 and 2, and each row is mapped to
        // its starttime value read as a long.
        List<Long> list = DBSql.query(SQLPagination.getPaginitionSQL(sql, 0, 2), new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet rs, int paramInt) throws SQLException {
                Long prevLoginTime = rs.getLong("starttime");
                return prevLoginTime;
            }
        }, userId);
        if (list != null && list.size() > 0) {
            // Takes the last row of the page, normally the session before the current one; with
            // only one row it is that row, and with none the result stays 0.
            prevLoginTime = list.get(list.size() - 1);
        }
        return prevLoginTime;
    }
}
