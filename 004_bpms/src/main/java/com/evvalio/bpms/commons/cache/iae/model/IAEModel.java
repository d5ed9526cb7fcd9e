/*
 * Tracks the progress and outcome of one import or export task and keeps its entry in IAECache
 * current. Every setter except setId writes its field and then calls synchronousCache, which
 * re-puts this object under its id only if an entry for that id already exists. A model must
 * therefore be added with IAECache.putValue before later changes reach the cache. ok and error
 * close the task: they mark it complete with a final state and result JSON, which moves it from
 * the unfinished to the completed queries of IAECache.
 */
package com.evvalio.bpms.commons.cache.iae.model;

import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * 导入导出缓存模型
 *
 */
public class IAEModel implements Serializable {

    public static final String STATE_LOADING = "loading";
    public static final String STATE_READING = "reading";
    public static final String STATE_WRITING = "writing";
    public static final String STATE_FAIL = "fail";
    public static final String STATE_SUCCESS = "success";

    public static final String ACTION_IMPORT = "import";
    public static final String ACTION_EXPORT = "export";

    private static final long serialVersionUID = 1L;

    /**
     * Cache key, a fresh UUID per model; setId does not call synchronousCache, and every later
     * sync looks up the new id rather than the one the entry was stored under.
     */
    private String id = UUIDGener.getUUID();    //导入任务id
    private String state = "";      // 当前状态
    /**
     * IAECache queries drop any task whose order is "stop"; the default empty string keeps a new
     * task visible.
     */
    private String order = "";                  // 导入任务指令
    private Long total = 0L;              // 导入总量

    private Integer nowNum = 0;           // 当前完成数量
    private Date date = new Date();
    private String userId = "";                 // 用户id
    private String objectId = "";               //对象id
    private String fileName = "";
    private boolean complete = false;           // 是否已经完成
    private String urlJson = "";

    private String title = "";
    private String action = "";
    /**
     * Sort key for IAECache queries, newest first; set by the constructor.
     */
    private Timestamp startTime = null;

    /**
     * Takes the user id from the context and stamps the start time as now. The sync inside
     * setStartTime runs here too, but id is already assigned by its initializer, so the lookup
     * uses the new UUID and finds nothing until the model is put.
     */
    public IAEModel(UserContext me) {
        this.userId = me.getUID();
        setStartTime(new Timestamp(System.currentTimeMillis()));
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
        synchronousCache();
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
        synchronousCache();
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
        synchronousCache();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
        synchronousCache();
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
        synchronousCache();
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
        synchronousCache();
    }

    public Integer getNowNum() {
        return nowNum;
    }

    public void setNowNum(Integer nowNum) {
        this.nowNum = nowNum;
        synchronousCache();
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
        synchronousCache();
    }

    public String getUrlJson() {
        return urlJson;
    }

    public void setUrlJson(String urlJson) {
        this.urlJson = urlJson;
        synchronousCache();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        synchronousCache();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        synchronousCache();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        synchronousCache();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        synchronousCache();
    }

    /**
     * Sets complete and state directly, then lets setUrlJson sync, so the cached entry receives
     * all three changes together; the final call syncs once more.
     */
    public void error(String urljson) {
        this.complete = true;
        this.state = IAEModel.STATE_FAIL;
        setUrlJson(urljson);
        // 同步缓存
        synchronousCache();
    }

    public void ok(String urljson) {
        this.complete = true;
        this.state = IAEModel.STATE_SUCCESS;
        setUrlJson(urljson);
        // 同步缓存
        synchronousCache();
    }

    @Override
    public String toString() {
        // Lists the fields as Label:value pairs, each followed by a comma, the last one included.
        StringBuilder sb = new StringBuilder();
        sb.append("Id:").append(getId()).append(",");
        sb.append("ObjectId:").append(getObjectId()).append(",");
        sb.append("UserId:").append(getUserId()).append(",");
        sb.append("Title:").append(getTitle()).append(",");
        sb.append("FileName:").append(getFileName()).append(",");
        sb.append("StartTime:").append(UtilDate.datetimeFormat(getStartTime())).append(",");
        sb.append("Date:").append(UtilDate.datetimeFormat(getDate())).append(",");
        sb.append("Action:").append(getAction()).append(",");
        sb.append("Order:").append(getOrder()).append(",");
        sb.append("State:").append(getState()).append(",");
        sb.append("UrlJson:").append(getUrlJson()).append(",");
        sb.append("NowNum:").append(getNowNum()).append(",");
        sb.append("Total:").append(getTotal()).append(",");
        return sb.toString();
    }

    /**
     * Uses the same keys as toString, with both timestamps formatted by UtilDate; NowNum and Total
     * stay numeric in the JSON.
     */
    public String toJSONString() {
        JSONObject sb = new JSONObject();
        sb.put("Id", getId());
        sb.put("ObjectId", getObjectId());
        sb.put("UserId", getUserId());
        sb.put("Title", getTitle());
        sb.put("FileName", getFileName());
        sb.put("StartTime", UtilDate.datetimeFormat(getStartTime()));
        sb.put("Date", UtilDate.datetimeFormat(getDate()));
        sb.put("Action", getAction());
        sb.put("Order", getOrder());
        sb.put("State", getState());
        sb.put("UrlJson", getUrlJson());
        sb.put("NowNum", getNowNum());
        sb.put("Total", getTotal());
        return sb.toString();
    }

    /**
     * Does nothing for a model that was never put or has been removed, so setters never add
     * entries on their own.
     */
    private void synchronousCache() {
        if (IAECache.getValue(id) != null)
            IAECache.putValue(id, this);
    }
}
