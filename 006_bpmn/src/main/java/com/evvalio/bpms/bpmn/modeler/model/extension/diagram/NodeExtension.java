/*
 * Extends the shared element schema with a diagram node's shape, fill, text, anchor and
 * containment data. Every field starts as an empty string or an empty JSON container, so a newly
 * built node carries blank values rather than nulls. Getters return the live containers, so a
 * caller that edits a returned JSONArray such as children or anchors changes this node in place.
 */
package com.evvalio.bpms.bpmn.modeler.model.extension.diagram;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 节点视图扩展信息
 *
 */
public class NodeExtension extends ElementSchema {
    /**
     * attachTo, link and parent start as empty strings, so callers must test for an empty string
     * rather than for null, unless a setter has stored null.
     */
    private String attachTo="";
    private JSONArray anchors=new JSONArray();
    private JSONObject attribute=new JSONObject();
    private String category="";
    private JSONArray children=new JSONArray();
    private JSONObject fillStyle=new JSONObject();
    private String groupName="";
    private String link="";
    private String parent="";
    private JSONArray path=new JSONArray();
    private JSONArray resizeDir=new JSONArray();
    private JSONObject shapeStyle=new JSONObject();
    private JSONObject textBlock=new JSONObject();

    public JSONArray getAnchors() {
        return anchors;
    }

    public void setAnchors(JSONArray anchors) {
        this.anchors = anchors;
    }

    public JSONObject getAttribute() {
        return attribute;
    }

    public void setAttribute(JSONObject attribute) {
        this.attribute = attribute;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public JSONArray getChildren() {
        return children;
    }

    public void setChildren(JSONArray children) {
        this.children = children;
    }

    public JSONObject getFillStyle() {
        return fillStyle;
    }

    public void setFillStyle(JSONObject fillStyle) {
        this.fillStyle = fillStyle;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Overrides the inherited accessor to read this class's own parent field, so callers holding
     * an ElementSchema reference also get the value stored here, which defaults to an empty
     * string.
     */
    @Override
    public String getParent() {
        return parent;
    }

    @Override
    public void setParent(String parent) {
        this.parent = parent;
    }

    public JSONArray getPath() {
        return path;
    }

    public void setPath(JSONArray path) {
        this.path = path;
    }

    public JSONArray getResizeDir() {
        return resizeDir;
    }

    public void setResizeDir(JSONArray resizeDir) {
        this.resizeDir = resizeDir;
    }

    public JSONObject getShapeStyle() {
        return shapeStyle;
    }

    public void setShapeStyle(JSONObject shapeStyle) {
        this.shapeStyle = shapeStyle;
    }

    public JSONObject getTextBlock() {
        return textBlock;
    }

    public void setTextBlock(JSONObject textBlock) {
        this.textBlock = textBlock;
    }

    public String getAttachTo() {
        return attachTo;
    }

    /**
     * Accepts any string, including null, without checking it against the existing elements.
     */
    public void setAttachTo(String attachTo) {
        this.attachTo = attachTo;
    }
}
