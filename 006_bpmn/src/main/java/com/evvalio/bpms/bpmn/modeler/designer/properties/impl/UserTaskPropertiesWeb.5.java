package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerGroup;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerPluginProfile;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskPropertiesActorUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.performer.HumanPerformerManager;
import com.evvalio.bpms.commons.performer.impl.department.ClaimDepartment;
import com.evvalio.bpms.commons.performer.impl.role.ClaimRole;
import com.evvalio.bpms.commons.performer.impl.team.ClaimTeam;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.server.AWSServerEngineConfiguration;
import com.evvalio.bpms.ui.dict.address.FormUIComponentAddressImpl;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserTaskPropertiesWeb extends BasePropertiesWeb {

    /**
     * Fills macroLibraries with the HTML fragments and JSON the user-task participant settings are
     * rendered from. It covers route buttons and options, per-performer settings HTML, team list,
     * reference tasks, levels, check box states, service options and the route JSON.
     */
    public void getParticipantsForm(ProcessDefinition pd, UserTaskModel userTaskModel, Map<String, Object> macroLibraries) {
        StringBuilder routeTypeSelect = new StringBuilder();
        StringBuilder customSetting = new StringBuilder();
        List<HumanPerformerPluginProfile> performers = HumanPerformerManager.getList();

        List<HumanPerformerGroup> performersGroup = new ArrayList<HumanPerformerGroup>();

        // Distinct groups are kept in the order performers first show them, and the group buttons
        // follow that order.
        for (HumanPerformerPluginProfile profile : performers) {
            if (!performersGroup.contains(profile.getGroup())) {
                performersGroup.add(profile.getGroup());
            }
        }
        // 后台设置认领的线路
        // <property
        // name="engine.claim.support">team,role,department,personal</property>
        List<String> claimSupportList = new ArrayList<String>();
        // Only team, role and department claims are mapped, and matching is by substring. For
        // example, "team,role,personal" enables ClaimTeam and ClaimRole and nothing for personal.
        String engineClaimSupport = AWSServerEngineConfiguration.getEngineClaimSupport();
        if (UtilString.isNotEmpty(engineClaimSupport)) {
            if (engineClaimSupport.indexOf("team") > -1) {
                claimSupportList.add(ClaimTeam.class.getName());
            }
            if (engineClaimSupport.indexOf("role") > -1) {
                claimSupportList.add(ClaimRole.class.getName());
            }
            if (engineClaimSupport.indexOf("department") > -1) {
                claimSupportList.add(ClaimDepartment.class.getName());
            }
        }

        String filterRouteScheme = "";
        JSONObject descriptionJSONObject = new JSONObject();

        filterRouteScheme = SDK.getAppAPI().getProperty("_bpm.platform", "filterRouteScheme");
        // Entries are a group name and a performer title joined by '/', separated by commas. An
        // entry without '/' leaves type and title empty and matches no performer.
        if (!UtilString.isEmpty(filterRouteScheme)) {
            String[] filterRouteSchemes = filterRouteScheme.split(",");
            for (int i = 0; i < filterRouteSchemes.length; i++) {
                String routeInfo = filterRouteSchemes[i];
                String[] routeArr = routeInfo.split("\\/");
                String type = "";
                String routetitle = "";
                if (routeArr.length >= 2) {
                    type = routeArr[0];
                    routetitle = routeArr[1];
                }
                // 过滤掉配置中要隐藏的路由
                for (HumanPerformerPluginProfile profile : performers) {
                    String groupName = profile.getGroup().getName();
                    // The group named 团队群组 is configured as 群组, so a hidden-route entry written as
                    // 群组 still matches it.
                    groupName = groupName.equals("团队群组") ? "群组" : groupName;
                    if (groupName.equals(type) && profile.getTitle().equals(routetitle)) {
                        // Removing from the list inside a for-each is only safe because the loop
                        // breaks straight after. So each hidden-route entry removes at most the
                        // first performer whose group and title match.
                        performers.remove(profile);
                        break;
                    }
                }
            }
        }
        // Performers listed here are gathered under an extra often button at the front.
        String commonRouteScheme = SDK.getAppAPI().getProperty("_bpm.platform", "commonRouteScheme");
        JSONObject routeInfos = new JSONObject();
        if (!UtilString.isEmpty(commonRouteScheme)) {
            // The often button is appended before the group buttons, so it comes first.
            routeTypeSelect
                    .append("<button type='button' class='awsui-btn' onclick = 'changeSchemeGroup(this,true)' name='often'>" + I18nRes.findValue("_bpm.platform", "常用") + "</button>");
            JSONArray routeOpt = new JSONArray();
            String[] commonRouteItem = commonRouteScheme.split(",");
            for (int i = 0; i < commonRouteItem.length; i++) {
                String routeInfo = commonRouteItem[i];
                String[] routeArr = routeInfo.split("\\/");
                String type = "";
                String routetitle = "";
                if (routeArr.length >= 2) {
                    type = routeArr[0];
                    routetitle = routeArr[1];
                }
                // commonRouteScheme 不为空时必须在 常用路由中展示
                for (HumanPerformerPluginProfile profile : performers) {
                    String groupName = profile.getGroup().getName();
                    String clazzName = profile.getClazzName();
                    // Claim performers from the built-in performer package stay hidden unless
                    // enabled in engine.claim.support. Classes outside that package are never
                    // filtered this way.
                    if (clazzName.startsWith("com.evvalio.bpms.commons.performer.impl")) {
                        // 认领默认不展示
                        if (clazzName.indexOf("Claim") > -1) {
                            if (!claimSupportList.contains(clazzName)) {
                                continue;
                            }
                        }
                    }
                    // A type of 群组 also matches the group 团队群组, the same rule as the hidden-route
                    // filter.
                    if (groupName.equals(type) || ("群组".equals(type) && "团队群组".equals(groupName))) {
                        if (profile.getTitle().equals(routetitle)) {
                            JSONObject opt = new JSONObject();
                            // The text carries the group name because the often list mixes
                            // performers from several groups.
                            opt.put("text",
                                    I18nRes.findValue("_bpm.platform", groupName) + "/" + I18nRes.findValue("_bpm.platform", profile.getTitle()));
                            opt.put("id", profile.getId());
                            routeOpt.add(opt);
                            descriptionJSONObject.put(profile.getId(), I18nRes.findValue("_bpm.platform", profile.getDesc()));

                            // Each performer's getSetting reads the task model from this key, so
                            // it is put before every call.
                            macroLibraries.put("####usertaskmodel####", userTaskModel);
                            String html = HumanPerformerManager.getHumanPerformerObject(profile.getClazzName()).getSetting(getContext(),
                                    macroLibraries);
                            // getSetting may return null, which adds nothing to the custom
                            // settings HTML.
                            customSetting.append(html == null ? "" : html);
                            // Same break-after-remove rule as the filter above. Removing the
                            // performer here keeps it from showing again under its own group
                            // button below.
                            performers.remove(profile);
                            break;
                        }
                    }
                }
                // routeOpt is shared across all entries, so this key ends up holding every matched
                // option in configuration order. It is overwritten with the same array on each
                // pass.
                routeInfos.put("often", routeOpt);
            }
        }

        // A button is written for every group even when all its performers were removed or hidden.
        // Only routeInfos leaves out groups with no options.
        for (HumanPerformerGroup group : performersGroup) {
            routeTypeSelect
                    .append("<button type='button' class='awsui-btn' onclick = 'changeSchemeGroup(this,true)' name='" + group.getName() + "'>"
                            + I18nRes.findValue("_bpm.platform", group.getName()) + "</button>");
            JSONArray routeOpt = new JSONArray();

            for (HumanPerformerPluginProfile profile : performers) {
                String clazzName = profile.getClazzName();
                if (clazzName.startsWith("com.evvalio.bpms.commons.performer.impl")) {
                    // 认领默认不展示
                    if (clazzName.indexOf("Claim") > -1) {
                        if (!claimSupportList.contains(clazzName)) {
                            continue;
                        }
                    }
                }
                // Membership is decided by group equality, the same test used to collect the
                // distinct groups.
                if (profile.getGroup().equals(group)) {
                    JSONObject opt = new JSONObject();
                    opt.put("text", I18nRes.findValue("_bpm.platform", profile.getTitle()));
                    opt.put("id", profile.getId());
                    routeOpt.add(opt);
                    descriptionJSONObject.put(profile.getId(), I18nRes.findValue("_bpm.platform", profile.getDesc()));

                    macroLibraries.put("####usertaskmodel####", userTaskModel);
                    String html = HumanPerformerManager.getHumanPerformerObject(profile.getClazzName()).getSetting(getContext(),
                            macroLibraries);
                    customSetting.append(html == null ? "" : html);
                }

            }
            if (routeOpt.size() > 0) {
                routeInfos.put(group.getName(), routeOpt);
            }

        }
        // routeInfos is written into an inline script that sets routeParamConfig.routeTypeSelect
        // for the page.
        routeTypeSelect.append("<script> routeParamConfig.routeTypeSelect = ").append(routeInfos.toJSONString()).append("; </script>");
        // 取得team列表
        JSONArray teamId = new JSONArray();
        Iterator<TeamModel> h = TeamCache.getInstance().iterator();
        while (h.hasNext()) {
            TeamModel teamModel = h.next();
            JSONObject jsono = new JSONObject();
            jsono.put("id", teamModel.getId());
            jsono.put("text", I18nRes.findValue("_bpm.platform", teamModel.getName()));
            teamId.add(jsono);
        }

        // 取得流程中的人工任务节点列表
        List tmpPositionList = ProcessDefUtil.getUserTasks(pd.getId());
        StringBuilder activityIdList = new StringBuilder();
        // The placeholder option is added only when no reference task is set, so a stored
        // reference stays the selected option.
        if (userTaskModel.getRefActivityDefId() == null || "".equals(userTaskModel.getRefActivityDefId())) {
            activityIdList.append("<option value=0>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
        }

        for (int i = 0; i < tmpPositionList.size(); i++) {
            UserTaskModel tmpModel = (UserTaskModel) tmpPositionList.get(i);
            // The task being edited is left out of its own reference list.
            if (!tmpModel.getId().equals(userTaskModel.getId())) {
                activityIdList.append("<option value='").append(tmpModel.getId()).append(
                        "'" + (tmpModel.getId().equals(userTaskModel.getRefActivityDefId()) ? " selected" : "") + ">").append(
                        I18nRes.findValue("_bpm.platform", tmpModel.getName())).append("</option>");
            }
        }
        // 取得设计器输入参数
        JSONObject jo = UserTaskPropertiesActorUtil.getDesignData(userTaskModel.getRouteText());
        StringBuilder dLayerStr = new StringBuilder();
        // Level options 1 to 10 are built only when design data exists; otherwise dLayer is an
        // empty string. A stored level outside 1 to 10 leaves no option selected.
        if (!jo.isEmpty()) {
            int dLayer = jo.getIntValue(UserTaskPropertiesActorUtil.KEY_dLayer);
            dLayerStr = new StringBuilder();
            for (int i = 1; i <= 10; i++) {
                String selected = "";
                if (i == dLayer) {
                    selected = "selected";
                }
                dLayerStr.append("<option value=" + i + " " + selected + " >" + i + I18nRes.findValue("_bpm.platform", "级") + "</option>");
            }
        }
        // 是否包含自己默认包含
        boolean includeSelf = true;
        // These flags are stored as integers, and any value above 0 means checked. A missing key
        // keeps the default of checked.
        if (jo.containsKey(UserTaskPropertiesActorUtil.KEY_INCLUDESELF)) {
            includeSelf = jo.getInteger(UserTaskPropertiesActorUtil.KEY_INCLUDESELF) > 0 ? true : false;
        }
        // 是否多选默认多选
        boolean multiSelect = true;
        if (jo.containsKey(UserTaskPropertiesActorUtil.KEY_multiSelect)) {
            multiSelect = jo.getInteger(UserTaskPropertiesActorUtil.KEY_multiSelect) > 0 ? true : false;
        }
        // 是否多选人员可直接点击人员名字，不需要点击复选框来勾选，默认勾选
        boolean multiSelectDisabledCheckBox = true;
        if (jo.containsKey(UserTaskPropertiesActorUtil.KEY_multiSelectDisabledCheckBox)) {
            multiSelectDisabledCheckBox = jo.getInteger(UserTaskPropertiesActorUtil.KEY_multiSelectDisabledCheckBox) > 0 ? true : false;
        }

        macroLibraries.put("companySource", JSON.toJSONString(FormUIComponentAddressImpl.getCompanySource()));
        macroLibraries.put("stepTogetherUser", userTaskModel.getPotentialOwnerModel().getName());
        macroLibraries.put("dLayer", dLayerStr.toString());
        macroLibraries.put("teamId", teamId.toString());
        macroLibraries.put("refStepId", activityIdList.toString());

        macroLibraries.put("diyRoute", "");
        macroLibraries.put("isHistoryRoute", userTaskModel.isHistoryRoute() ? "checked" : "");
        macroLibraries.put("includeSelf", includeSelf ? "checked" : "");
        macroLibraries.put("multiSelect", multiSelect ? "checked" : "");
        macroLibraries.put("multiSelectDisabledCheckBox", multiSelectDisabledCheckBox ? "checked" : "");

        macroLibraries.put("routeTypeSelect", routeTypeSelect.toString());

        macroLibraries.put("descriptionObject", descriptionJSONObject);
        macroLibraries.put("customR", customSetting.toString());

        StringBuilder soapId = new StringBuilder();
        Map<Integer, CCModel> soapMap = CCCache.getInstance().getListByType("ws");
        Set<Integer> soapSet = soapMap.keySet();

        String appId = pd.getAppId();
        int j = soapSet.size();
        for (int i = 0; i < j; i++) {
            CCModel cc = soapMap.get(i);
            // Only ws services whose app matches the process's app are offered.
            if (appId.equals(cc.getAppId())) {
                soapId.append("<option value='").append(cc.getId()).append("'>").append(I18nRes.findValue("_bpm.platform", cc.getName())).append(
                        "</option>");
            }
        }

        StringBuilder soapId2 = new StringBuilder();
        Map<Integer, CCModel> soapMap2 = CCCache.getInstance().getListByType("http");
        Set<Integer> soapSet2 = soapMap2.keySet();

        int j1 = soapSet2.size();
        for (int i = 0; i < j1; i++) {
            CCModel cc = soapMap2.get(i);
            // Only http services whose app matches the process's app are offered.
            if (appId.equals(cc.getAppId())) {
                soapId2.append("<option value='").append(cc.getId()).append("'>").append(I18nRes.findValue("_bpm.platform", cc.getName())).append(
                        "</option>");
            }
        }
        macroLibraries.put("serviceIdsoap", soapId.toString());
        macroLibraries.put("serviceIdrest", soapId2.toString());
        JSONObject json = userTaskModel.getRouteJSONObject();
        // rebuildParticipantJSON changes json in place, adding display names, and also puts
        // addressSetting into macroLibraries.
        json = rebuildParticipantJSON(json, macroLibraries);
        macroLibraries.put("routeExt", json);
    }

    /**
     * Adds display names next to the stored ids for the chosen performer type so the form can show
     * them. jo is changed in place and returned. For ids whose model is not found, role names fall
     * back to the id and range or department names are not added.
     */
    private JSONObject rebuildParticipantJSON(JSONObject jo, Map<String, Object> macroLibraries) {
        // includeSelf defaults to true when absent, matching the checked default in the form.
        if (!jo.containsKey(UserTaskPropertiesActorUtil.KEY_INCLUDESELF)) {
            jo.put(UserTaskPropertiesActorUtil.KEY_INCLUDESELF, true);
        }
        String routeType = jo.getString("routeType");
        String addressSetting = "{}";
        // The roleId1 and roleId2 names are resolved whatever the route type is.
        if (routeType != null) {
            String roleId1 = jo.getString("roleId1");
            if (UtilString.isNotEmpty(roleId1)) {
                String roleIdName1 = roleId1;
                RoleModel m1 = RoleCache.getModel(roleId1);
                if (m1 != null) {
                    // The name is category and role joined by '/'; a role "Manager" in category
                    // "HR" gives "HR/Manager".
                    roleIdName1 = m1.getCategoryNameI18N() + "/" + m1.getNameI18N();
                }
                jo.put("roleId1Name", roleIdName1);

            }
            String roleId2 = jo.getString("roleId2");
            if (UtilString.isNotEmpty(roleId2)) {
                String roleIdName2 = roleId2;
                RoleModel m2 = RoleCache.getModel(roleId2);
                if (m2 != null) {
                    roleIdName2 = m2.getCategoryNameI18N() + "/" + m2.getNameI18N();
                }
                jo.put("roleId2Name", roleIdName2);
            }
            switch (routeType) {
                case "com.evvalio.bpms.commons.performer.impl.role.FixRoles":
                    if (jo.containsKey("roleIds")) {
                        JSONArray roleIds = jo.getJSONArray("roleIds");
                        if (roleIds.size() > 0) {
                            JSONArray roleNames = new JSONArray();
                            int size = roleIds.size();
                            for (int i = 0; i < size; i++) {
                                String roleId = roleIds.getString(i);
                                RoleModel model = RoleCache.getModel(roleId);
                                if (model != null) {
                                    roleNames.add(I18nRes.findValue("_bpm.platform", model.getCategoryName()) + "/"
                                            + model.getNameI18N());
                                } else {
                                    // An unknown role id is kept as its own text so roleIdsName
                                    // stays aligned with roleIds by index.
                                    roleNames.add(roleId);
                                }
                            }
                            jo.put("roleIdsName", roleNames);
                        }
                    }

                    // For FixRoles, filterRangeIds is an array of range objects, each given
                    // rangeName and pathName. Companies get an empty pathName.
                    JSONArray jArray = jo.getJSONArray("filterRangeIds");
                    for (int i = 0; i < jArray.size(); i++) {
                        JSONObject jObject = (JSONObject) jArray.get(i);
                        String rangeType = jObject.getString("rangeType");
                        if ("company".equals(rangeType)) {
                            CompanyModel model = CompanyCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", "");
                            }
                        }
                        if ("vcompany".equals(rangeType)) {
                            CompanyModel model = CompanyCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", "");
                            }
                        }
                        if ("department".equals(rangeType)) {
                            DepartmentModel model = DepartmentCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathNameOfCache()));
                            }
                        }
                        if ("vdepartment".equals(rangeType)) {
                            VDeptModel model = VDeptCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathName()));
                            }
                        }
                    }
                    break;
                case "com.evvalio.bpms.commons.performer.impl.role.DynamicRoles": {
                    // 动态角色
                    String rangeType = jo.getString("filterRangeType");
                    if ("company".equals(rangeType)) {
                        // For DynamicRoles, filterRangeIds holds a single id, and the names go on
                        // jo itself.
                        CompanyModel model = CompanyCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", "");
                        }
                    }
                    if ("vcompany".equals(rangeType)) {
                        CompanyModel model = CompanyCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", "");
                        }
                    }
                    if ("department".equals(rangeType)) {
                        DepartmentModel model = DepartmentCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathNameOfCache()));
                        }
                    }
                    if ("vdepartment".equals(rangeType)) {
                        VDeptModel model = VDeptCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathName()));
                        }
                    }

                    // For DynamicRoles, roleIds is a single id.
                    RoleModel model = RoleCache.getModel(jo.getString("roleIds"));
                    if (model != null) {
                        jo.put("roleIdsName", I18nRes.findValue("_bpm.platform", model.getCategoryName()) + "/" + I18nRes.findValue(
                                "_bpm.platform", model.getName()));
                    }
                    break;
                }
                case "com.evvalio.bpms.commons.performer.impl.department.FixDepartments":
                    // For FixDepartments, departmentIds is an array of range objects. Only
                    // department and vdepartment entries get names.
                    JSONArray jArrayFix = jo.getJSONArray("departmentIds");
                    for (int i = 0; i < jArrayFix.size(); i++) {
                        JSONObject jObject = (JSONObject) jArrayFix.get(i);
                        String rangeTypeFix = jObject.getString("rangeType");
                        if ("department".equals(rangeTypeFix)) {
                            DepartmentModel modelFix = DepartmentCache.getModel(jObject.getString("rangeId"));
                            if (modelFix != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", modelFix.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", modelFix.getPathNameOfCache()));
                            }
                        }
                        if ("vdepartment".equals(rangeTypeFix)) {
                            VDeptModel modelFix = VDeptCache.getModel(jObject.getString("rangeId"));
                            if (modelFix != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", modelFix.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", modelFix.getPathName()));
                            }
                        }
                    }
                    break;
                case "com.evvalio.bpms.commons.performer.impl.department.DynamicDepartments":
                    // For DynamicDepartments, departmentType chooses the cache and departmentIds
                    // holds one id.
                    String rangeTypeDy = jo.getString("departmentType");
                    if ("department".equals(rangeTypeDy)) {
                        DepartmentModel modelDy = DepartmentCache.getModel(jo.getString("departmentIds"));
                        if (modelDy != null) {
                            jo.put("departmentIdsName", I18nRes.findValue("_bpm.platform", modelDy.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", modelDy.getPathNameOfCache()));
                        }
                    }
                    if ("vdepartment".equals(rangeTypeDy)) {
                        VDeptModel modelDy = VDeptCache.getModel(jo.getString("departmentIds"));
                        if (modelDy != null) {
                            jo.put("departmentIdsName", I18nRes.findValue("_bpm.platform", modelDy.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", modelDy.getPathName()));
                        }
                    }
                    break;
                // Type "1" and any other type need no names added.
                case "1":
                default:
                    break;
            }
        }

        // A stored addressSetting is passed as Base64 of its UTF-8 bytes. When it is absent, the
        // plain "{}" is passed unencoded.
        if (jo != null && jo.containsKey("addressSetting")) {
            addressSetting = jo.getString("addressSetting");
            try {
                addressSetting = new String(Base64.encode(addressSetting.getBytes("utf-8")), "utf-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this is not expected to run. If it
                // did, the unencoded text would be passed.
                e.printStackTrace();
            }
        }

        macroLibraries.put("addressSetting", addressSetting);
        return jo;
    }


}
