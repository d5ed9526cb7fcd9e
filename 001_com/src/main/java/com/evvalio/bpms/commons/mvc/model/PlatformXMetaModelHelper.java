/*
 * Static helpers that decide who may administer a platform model and that edit and save the
 * administrator list or category of business-object, form, report (DWModel), process and
 * dictionary models. An administrator list is one string of space-separated tokens, each a user ID
 * or a role ID. isAdministrator matches a user against such a list; addAdministrator and transfer
 * change it. The private union method merges new tokens into the current list, and transfer then
 * also removes one token. Each model type is saved its own way: BO, form and DW models through
 * their DAO store call, process definitions through the BPMN file or ProcessDefUtil, and
 * dictionaries as an XML property.
 */
package com.evvalio.bpms.commons.mvc.model;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.ResourceBundler;
import com.evvalio.apps.resource.bundler.BOModelResourceBundler;
import com.evvalio.apps.resource.bundler.DWModelResourceBundler;
import com.evvalio.apps.resource.bundler.FormModelResourceBundler;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessBPMNDesignerWeb;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 元模型辅助工具
 */
public class PlatformXMetaModelHelper {


    /**
     * 判断当前用户是否是管理员
     *
     * @param appId 应用标识
     * @param uid   用户ID
     * @param admStr 管理员字符串
     */
    public static boolean isAdministrator(String appId, String uid,String admStr) {
        // The checks run from broadest to narrowest: super master, then global master, then
        // app-level rights, then the model's own administrator list; the first match returns true.
        if(GradeSecurityUtil.isSuperMaster(uid)) {
            return  true;
        }
        if(GradeSecurityUtil.isGlobalMaster(uid)){
            return true;
        }
        boolean result = false;

        // App-level checks apply only when an appId is given; with an empty appId only the
        // platform masters and admStr can grant rights.
        if(!UtilString.isEmpty(appId)) {
            AppContext app = SDK.getAppAPI().getAppContext(appId);
            String appAdmin = app.getModelAdministrator();//应用管理员
            // Management or development rights on the app grant access before the app's model
            // administrator list is consulted.
            if(AMCAPIManager.isManagementApp(appId, uid)||AMCAPIManager.isDevelopApp(appId, uid)) {
                return true;
            }
            // Calls the two-argument overload with the app's model administrator list, so
            // app-level admins pass for every model in the app.
            result = isAdministrator(appAdmin, uid);
            if (result) {
                return true;
            }
        }


        // 判断模型设计时的管理员
        if(!UtilString.isEmpty(admStr)) {
            result = isAdministrator(admStr, uid);
        }
        return result;
    }


    /**
     * Matches uid against a space-separated admStr in three ways: as a listed user ID, as the
     * user's own role, or as any role the user holds through UserMapCache. An empty admStr always
     * gives false.
     */
    public static boolean isAdministrator(String admStr, String uid) {
        UserModel me = UserCache.getModel(uid);
        if(!UtilString.isEmpty(admStr)){
            // Padding both sides with spaces makes this a whole-token match: for admStr "u1 u2",
            // uid "u2" matches " u1 u2 ", but uid "u" does not.
            if ((" " + admStr.trim() + " ").contains(" " + uid + " ")) {
                return true;
            }

            String[] manager = admStr.split(" ");
            for (int j = 0; j < manager.length; j++) {
                // Only tokens exactly 36 characters long are looked up as role IDs; shorter or
                // longer tokens are not passed to RoleCache.
                if (manager[j].length() == 36) {
                    RoleModel role = RoleCache.getModel(manager[j]);
                    // Compares the role against the user's role ID from UserCache, so this branch
                    // uses the user model loaded at the start of the method.
                    if (role != null && role.getId().equals(me.getRoleId())) {
                        return true;
                    }
                }
            }

            // 角色
            List<UserMapModel> roleList = UserMapCache.getMapListOfUser(uid);
            for (UserMapModel umm : roleList) {
                // This is a plain substring test on the whole admStr, not a token match, so a role
                // ID anywhere inside the string counts.
                if (admStr.contains(umm.getRoleId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the new category on the model and stores it through the DAO for its concrete type; a
     * bean that is not a BO, form or DW model is left unchanged. Returns null in every case.
     */
    public static ResponseObject migrateCatetory(PlatformXMetaModelBean model,String newCategory){
        /**
         * BO表数据更换分类
         */

        if (model instanceof BOModel) {
            // A BO model is stored through a DAO built from the model itself, while forms and DW
            // models use factory DAOs that take no argument.
            BOModel boModel = (BOModel)model;
            boModel.setCategoryName(newCategory);
            BODaoFactory.createBO(boModel).store(boModel);
        }

        /**
         * 表单数据更换分类
         */
        if (model instanceof FormModel) {
            FormModel formModel = (FormModel)model;
            formModel.setCategoryName(newCategory);
            FormDaoFactory.createForm().store(formModel);
        }

        /**
         * 报表数据更换分类
         */
        if (model instanceof DWModel) {
            DWModel dwModel = (DWModel)model;
            dwModel.setCategoryName(newCategory);
            AWSDWDaoFactory.createAwsDw().store(dwModel);
        }
        return null;
    }

    /**
     * Changes the category only on the given in-memory DictModel; nothing here writes it to
     * storage, and the result is always null.
     */
    public static ResponseObject migrateCatetory(DictModel model,String newCategory){
        /**
         * 数据字典更换分类
         */
        model.setCategoryName(newCategory);
        JSONObject json = new JSONObject();
        json.put("categoryName", newCategory);
        return null;
    }

    /**
     * 增加管理员
     *
     * @param model
     * @param admStr
     */
    public static void addAdministrator(PlatformXMetaModelBean model, String admStr) {

        //BO表数据增加管理员
        if (model instanceof BOModel) {
            // Each branch merges admStr into the model's current list, trims the result and stores
            // the model at once, so existing administrators are kept.
            BOModel boModel = (BOModel)model;
            //模型设计时管理员
            String admin = boModel.getAdministrator();
            //加入原来的管理员
            admin = union(admin, admStr);
            boModel.setAdministrator(admin.trim());
            BODaoFactory.createBO(boModel).store(boModel);
        }

        /**
         * 表单数据增加管理员
         */
        if (model instanceof FormModel) {
            FormModel formModel = (FormModel)model;
            //模型设计时管理员
            String admin = formModel.getAdministrator();
            //加入原来的管理员
            admin = union(admin, admStr);
            formModel.setAdministrator(admin.trim());
            // 保存
            FormDaoFactory.createForm().store(formModel);
        }

        /**
         * 报表数据增加管理员
         */
        if (model instanceof DWModel) {
            // DW models keep their administrators in the processAdministrator property rather than
            // administrator.
            DWModel dwModel = (DWModel)model;
            //模型设计时管理员
            String admin = dwModel.getProcessAdministrator();
            //加入原来的管理员
            admin = union(admin, admStr);
            dwModel.setProcessAdministrator(admin.trim());
            // 保存
            AWSDWDaoFactory.createAwsDw().store(dwModel);
        }
    }

    /**
     * Writes the merged list into the processAdministrator key of the first process's JSON
     * properties and saves the whole BPMN definitions file for that process.
     */
    public static void addAdministrator(ProcessDefinition model, String admStr) {
        //流程管理员
        String admin = model.getProcessAdministrator();
        //加入原来的管理员
        admin = union(admin, admStr);

        String appId = model.getAppId();
        Definitions definitions = BPMNIO.getDefinitions(appId, model.getId());
        // Only the first process in the definitions is updated; this assumes the list is not
        // empty.
        com.evvalio.bpms.bpmn.modeler.model.Process proces = definitions.getProcesses().get(0);
        //保存
        JSONObject pp = JSONArray.parseObject(proces.getProperties());
        pp.put("processAdministrator", admin.trim());
        proces.setProperties(pp.toString());
        BPMNFile.getInstance(appId, model.getId()).saveBPMN(appId, definitions);
    }
    /**
     * Saves the merged list as the administrator property of the dictionary XML named by appId,
     * fileName and isDict; a failed write is printed and the method returns normally.
     */
    public static void addAdministrator(DictModel model,String appId,String fileName,boolean isDict,String admStr){
        //管理员
        String admin = model.getAdministrator();
        //加入原来的管理员
        admin = union(admin, admStr);
        //保存
        JSONObject json = new JSONObject();
        json.put("administrator", admin);
        try {
            Xml2DictUtil.setXmlProperty(appId, fileName, isDict, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Appends each token of s2 that is not already a whole token of s1, keeping s1's order. For s1
     * "a b" and s2 "b c", padded is " a b ", "b" is found, "c" is not, and the result is "a b c".
     */
    private static String union(String s1, String s2) {
        String padded = " " + s1 + " ";
        // Splitting on a single space yields empty tokens for repeated spaces; the empty check
        // below discards them.
        String[] array = s2.split(" ");
        for (int i = 0; i < array.length; i++) {
            String item = array[i];
            if (UtilString.isEmpty(item)) {
                continue;
            }
            // The check uses the original s1 captured in padded, not the growing s1.
            if (!padded.contains(" " + item + " ")) {
                s1 += " " + item;
            }
        }
        return s1.trim();
    }

    /**
     * 变更管理员
     *
     * @param _me 被移除的管理员
     * @param model
     * @param admStr
     */
    public static void transfer(String _me, PlatformXMetaModelBean model, String admStr) {



        // Each branch first merges admStr into the list and then removes _me, so _me is dropped
        // even if it was also listed in admStr.
        if (model instanceof BOModel) {
            BOModel boModel = (BOModel)model;
            //模型设计时管理员
            String admin = boModel.getAdministrator();
            //加入原来的管理员
            admin = union(admin, admStr);
            //移除自己
            admin = (" " + admin + " ").replace(" " + _me + " ", " ");
            // Removal works on the padded string: "a me b" becomes " a me b ", then " a b ", and
            // trims to "a b"; every whole-token occurrence of _me is replaced.
            boModel.setAdministrator(admin.trim());
            BODaoFactory.createBO(boModel).store(boModel);
        }

        /**
         * 表单数据变更管理员
         */
        if (model instanceof FormModel) {
            FormModel formModel = (FormModel)model;
            //模型设计时管理员
            String admin = formModel.getAdministrator();
            //加入原来的管理员
            admin = union(admin, admStr);
            //移除自己
            admin = (" " + admin + " ").replace(" " + _me + " ", " ");
            formModel.setAdministrator(admin.trim());
            // 保存
            FormDaoFactory.createForm().store(formModel);
        }

        /**
         * 报表数据变更管理员
         */
        if (model instanceof DWModel) {
            DWModel dwModel = (DWModel)model;
            //模型设计时管理员
            String admin = dwModel.getProcessAdministrator();
            //加入原来的管理员
            admin = union(admin, admStr);
            //移除自己
            admin = (" " + admin + " ").replace(" " + _me + " ", " ");
            dwModel.setProcessAdministrator(admin.trim());
            // 保存
            AWSDWDaoFactory.createAwsDw().store(dwModel);
        }
    }

    /**
     * 变更管理员
     *
     * @param _me 被移除的管理员
     * @param model
     * @param admStr
     */
    public static void transfer(String _me, ProcessDefinition model, String admStr) {
        // Unlike addAdministrator for processes, the new list is saved through
        // ProcessDefUtil.updateProcessDefinition with a one-entry map rather than by rewriting the
        // BPMN file.
        String admin = model.getProcessAdministrator();
        //加入原来的管理员
        admin = union(admin, admStr);
        //移除自己
        admin = (" " + admin + " ").replace(" " + _me + " ", " ");
        String appId = model.getAppId();
        Map<String, Object> pp = new HashMap<String, Object>();
        pp.put("processAdministrator", admin.trim());
        ProcessDefUtil.updateProcessDefinition(appId, model.getId(), pp);
    }
    /**
     * Same merge-then-remove as the other transfer overloads; the trimmed list is saved as the
     * dictionary's administrator XML property and any error is only printed.
     */
    public static void transfer(String _me,DictModel model,String appId,String fileName,boolean isDict,String admStr){
        //管理员
        String admin = model.getAdministrator();
        //加入原来的管理员
        admin = union(admin, admStr);
        //移除自己
        admin = (" " + admin + " ").replace(" " + _me + " ", " ");
        //保存
        JSONObject json = new JSONObject();
        json.put("administrator", admin.trim());
        try {
            Xml2DictUtil.setXmlProperty(appId, fileName, isDict, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns a JSON array string of entries with updateUser, updateTime and title. Process
     * history comes from the designer's version list; form, DW and BO history comes from numbered
     * XML snapshot files in the model's folder.
     */
    public static String getModelOpHistory(UserContext userContext ,AppContext app,String defId,String modelType){
        // BO is the default bundler; it is replaced below for "form" and "dw", so any other
        // non-process type reads the BO folder.
        ResourceBundler bundler = new BOModelResourceBundler(app);
        String path = "";
        //获取页面操作记录
        JSONArray dataArr = new JSONArray();
        if("process".equals(modelType)){
            ProcessBPMNDesignerWeb web = new ProcessBPMNDesignerWeb(userContext);
            Map<String,Object> map = web.getHistoryVersions(app.getId(),defId);
            JSONArray versions = (JSONArray) map.get("versions");
            if(!UtilString.isEmpty(versions)){
                int len = versions.size();
                // Walks from the last version down to index 1, so index 0 never appears in the
                // result, and versions whose versionId is not positive are also skipped.
                for(int i=len-1;i>0;i--){
                    JSONObject item = UtilSerialize.parseObject(versions.get(i).toString());
                    Integer verId = Integer.valueOf(item.getString("versionId"));
                    if(verId > 0){
                        JSONObject obj = new JSONObject();
                        JSONArray user = JSONArray.parseArray(item.getString("userIds"));
                        // Only the first user in userIds is reported, and every process entry
                        // takes its title from the cached definition's current name.
                        obj.put("updateUser", user.getString(0));
                        obj.put("updateTime",item.getString("updateTime"));
                        obj.put("title",ProcessDefCache.getInstance().getModel(defId).getName());
                        dataArr.add(obj);
                    }
                }
            }
        }else{
            if ("form".equals(modelType)) {
                bundler = new FormModelResourceBundler(app);
            } else if ("dw".equals(modelType)) {
                bundler = new DWModelResourceBundler(app);
            }
            // The snapshot folder is the bundler's real path plus "/_" and defId, and files inside
            // are named defId_N.xml.
            path += bundler.getRealpath()+"/_"+defId;
            File file = new File(path);
            if(!UtilString.isEmpty(file)){
                File[] pathList = file.listFiles();
                if(!UtilString.isEmpty(pathList)){
                    int len =  pathList.length;
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        //工厂获得构建
                        SAXReader saxReader = new SAXReader();
                        // 不解析外部实体
                        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        // These SAX features stop the reader from loading external general
                        // entities, external parameter entities and external DTDs while parsing
                        // snapshot files.
                        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        dbf.newDocumentBuilder();
                        if(len>0){
                            // File numbers run from 1 to len-1, where len counts every entry in
                            // the folder; a folder with 4 entries reads defId_1.xml to
                            // defId_3.xml, and missing numbers are skipped.
                            for(int i=0;i<len-1;i++){
                                String xmlPath = path+"/"+defId+"_"+(i+1)+".xml";
                                File f = new File(xmlPath);
                                if(f.exists()){
                                    try {
                                        Document document = saxReader.read(xmlPath);
                                        Element employees = document.getRootElement();
                                        // Falls back to createUser when updateUser is empty, so a
                                        // snapshot that was never updated still names its creator.
                                        String user =  employees.elementText("updateUser");
                                        if(UtilString.isEmpty(user)){
                                            user = employees.elementText("createUser");
                                        }
                                        String time = employees.elementText("updateTime");
                                        String title = "";
                                        if("dw".equals(modelType)){
                                            // DW snapshots store the title in the label attribute
                                            // of the title element; other types store it as the
                                            // element's text.
                                            title = employees.element("title").attributeValue("label");
                                        }else{
                                            title = employees.elementText("title");
                                        }
                                        JSONObject obj = new JSONObject();
                                        obj.put("updateUser", user);
                                        obj.put("updateTime",time);
                                        obj.put("title",title);
                                        // A snapshot that fails to parse is left out of the result
                                        // and the loop goes on to the next number.
                                        dataArr.add(obj);
                                    } catch (DocumentException e) {
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return dataArr.toString();
    }

    public static boolean isTemplateApp(String appId){
        // The platform property holds a comma-separated list of template app IDs.
        String templateApp = SDK.getAppAPI().getProperty("_bpm.platform", "templateApp");
        // Only the whole value is trimmed, so an entry written after ", " keeps its leading space
        // and does not equal the bare appId.
        String[] array = templateApp.trim().split(",");
        if(ArrayUtils.contains(array, appId)){
            return true;
        }else{
            return false;
        }
    }
}
