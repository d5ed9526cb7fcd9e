/*
 * Describes a connecting line in the diagram: from and to hold endpoint data as JSON objects, and
 * points holds the route as a JSON array; all three start empty rather than null.
 */
package com.evvalio.bpms.bpmn.modeler.model.extension.diagram;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 连接线扩展
 *
 */
public class LinkerExtension extends ElementSchema {


    private JSONObject from=new JSONObject();
    private JSONArray points=new JSONArray();
    private JSONObject to=new JSONObject();
    /**
     * 线的路径
     */
    String linkerType="broken";

    public JSONObject getFrom() {
        return from;
    }

    public void setFrom(JSONObject from) {
        this.from = from;
    }

    public JSONArray getPoints() {
        return points;
    }

    public void setPoints(JSONArray points) {
        this.points = points;
    }

    public JSONObject getTo() {
        return to;
    }

    public void setTo(JSONObject to) {
        this.to = to;
    }

    /**
     * Returns "broken" unless setLinkerType has replaced it; the value is not checked against any
     * list of allowed types.
     */
    public String getLinkerType() {
        return linkerType;
    }

    public void setLinkerType(String linkerType) {
        this.linkerType = linkerType;
    }
}
