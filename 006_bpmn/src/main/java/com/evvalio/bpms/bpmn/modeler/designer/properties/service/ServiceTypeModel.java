/*
 * Serves as the base for service types listed in the designer tree. Each type holds an id, a
 * description, an executor class and a regist flag. Subclasses build the tree nodes through
 * getNoGroup and getGroup, and group2Json supplies the folder nodes. ID and TYPEID are the keys
 * subclasses write into each node's optSetting map; resolveTitle reads ID back to find the model's
 * name.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.service;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServiceTypeModel {

    public final static String ID = "id";
    public final static String TYPEID = "typeId";

    private String id;
    private boolean isRegist = false;
    private String discription;
    private Class execClass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Class getExecClass() {
        return execClass;
    }

    public void setExecClass(Class execClass) {
        this.execClass = execClass;
    }

    public boolean isRegist() {
        return isRegist;
    }

    public void setRegist(boolean isRegist) {
        this.isRegist = isRegist;
    }

    public String getDiscription() {
        return discription;
    }

    public void setDiscription(String discription) {
        this.discription = discription;
    }

    public abstract List<Map<String, Object>> getNoGroup(List<Map<String, Object>> list, String parentId, String appId, String uid);

    public abstract List<Map<String, Object>> getGroup(List<Map<String, Object>> list, String parentId, String appId, String uid);

    /**
     * Folder nodes start collapsed and not selectable. The id is chosen by the caller so that
     * child nodes can reference it as their pid.
     */
    protected Map<String, Object> group2Json(String id, String groupName, String parentId) {
        Map<String, Object> groupNode = new HashMap<String, Object>();
        groupNode.put("id", id);
        groupNode.put("pid", parentId);
        groupNode.put("open", false);
        groupNode.put("name", groupName);
        groupNode.put("icon", "../commons/img/folder1_16.png");
        groupNode.put("isSelect", false);
        return groupNode;
    }

    public String resolveTitle(String optSetting) {
        JSONObject jo = new JSONObject();
        // Parse errors are swallowed and jo then stays the empty object created above, so a
        // malformed setting ends in a cache lookup rather than an exception.
        try {
            jo = JSONObject.parseObject(optSetting);
        } catch (Exception e) {
        }
        String ccid = UtilJson.optString(jo, ID);
        CCModel cc = CCCache.getInstance().getModel(ccid);
        // Returns an empty string when no cached model matches the id.
        return cc == null ? "" : cc.getName();
    }
}
