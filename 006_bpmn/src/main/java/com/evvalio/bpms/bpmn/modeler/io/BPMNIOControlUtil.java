/*
 * Copies designer JSON into NodeExtension objects and writes values into the AWSProperties entry
 * of a node's businessProperties array. That entry's value is held as JavascriptEscape-escaped
 * JSON text, so writers unescape, change and re-escape it. The getNodeExtensionHasPool overloads
 * build a NodeExtension through setNodeExtensionAttr and then set its parent.
 */
package com.evvalio.bpms.bpmn.modeler.io;

import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;
import com.evvalio.bpms.bpmn.modeler.type.ElementNodeType;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BPMNIOControlUtil {

	/**
	 * 设置节点的默认顺序流到AWSProperties业务属性
	 */

	public static void setDefaultSequenceFlowBusinessProperties(JSONArray businessProperties, String defaultFlow) {
		// Every entry named AWSProperties is updated, not just the first.
		for (int i = 0; i < businessProperties.size(); i++) {
			JSONObject property = businessProperties.getJSONObject(i);
			if (property.get("name").equals("AWSProperties")) {
				String value = UtilJson.optString(property, "value");
				JSONObject val = new JSONObject();
				// An empty value starts a new object; otherwise existing keys are kept, e.g.
				// {"a":1} with defaultFlow f1 becomes {"a":1,"defaultSequenceFlow":"f1"} before
				// re-escaping.
				if (!value.equals("")) {
					value = JavascriptEscape.unescape(value);
					val = JSONObject.parseObject(value);
				}
				val.put("defaultSequenceFlow", defaultFlow);
				property.put("value", JavascriptEscape.escape(val.toString()));
			}
		}
	}

	/**
	 * 获取节点扩展属性
	 * 
	 * @param map
	 * @param isPool
	 * @param elementNodeType
	 * @return
	 */

	public static NodeExtension getNodeExtensionHasPool(JSONObject map, boolean isPool,
			ElementNodeType elementNodeType) {
		String parent = "";
		if (isPool) {
			try {
				// Parent is read only for pool layouts, and a failed cast is ignored so parent
				// stays empty.
				parent = (String) map.get("parent");
			} catch (Exception e) {

			}
		}
		NodeExtension parentNodeExtension = new NodeExtension();
		setNodeExtensionAttr(parentNodeExtension, map, elementNodeType);
		// This overrides the parent copied from the map by setNodeExtensionAttr, so outside a pool
		// the extension always ends with an empty parent.
		parentNodeExtension.setParent(parent);
		return parentNodeExtension;
	}

	public static NodeExtension getNodeExtensionHasPool(JSONObject map, boolean isPool, String nodeType) {
		String parent = "";
		if (isPool) {
			try {
				parent = (String) map.get("parent");
			} catch (Exception e) {

			}
		}
		NodeExtension parentNodeExtension = new NodeExtension();
		setNodeExtensionAttr(parentNodeExtension, map, nodeType);
		parentNodeExtension.setParent(parent);
		return parentNodeExtension;
	}

	/**
	 * 设置扩展protoType属性到JSON业务数据
	 * 
	 * @param businessProperties
	 * @param value
	 */

	public static void setExtendNodeToJSONValue(JSONArray businessProperties, JSONObject value) {
		for (int i = 0; i < businessProperties.size(); i++) {
			JSONObject property = (JSONObject) businessProperties.get(i);
			if (UtilJson.optString(property, "name").equals("AWSProperties")) {
				// Unlike the default-flow setter, the whole value is replaced and only the first
				// AWSProperties entry changes.
				property.put("value", JavascriptEscape.escape(value.toString()));
				break;
			}
		}
	}

	/**
	 * 设置扩展属性值
	 * 
	 * @param nodeExtension
	 * @param map
	 * @param nodeType
	 */
	public static void setNodeExtensionAttr(NodeExtension nodeExtension, JSONObject map, String nodeType) {
		ElementNodeType elementNodeType = new ElementNodeType();
		// The string type is wrapped in a new ElementNodeType so both overloads share one code
		// path.
		elementNodeType.setNodeType(nodeType);
		setNodeExtensionAttr(nodeExtension, map, elementNodeType);
	}

	/**
	 * Copies the designer shape fields such as anchors, styles, path and text block onto
	 * nodeExtension together with the node type; linker nodes are skipped entirely, leaving the
	 * extension unchanged.
	 */
	public static void setNodeExtensionAttr(NodeExtension nodeExtension, JSONObject map,
			ElementNodeType elementNodeType) {
		/**
		 * 根据nodeType获取节点域
		 */
		if (!elementNodeType.getNodeType().equals("linker")) {
			JSONArray anchors = map.getJSONArray("anchors");
			JSONObject attribute = map.getJSONObject("attribute");
			String category = UtilJson.optString(map, "category");
			JSONArray children = map.getJSONArray("children");
			JSONObject fillStyle = map.getJSONObject("fillStyle");
			String groupName = UtilJson.optString(map, "groupName");
			String link = UtilJson.optString(map, "link");
			String parent = UtilJson.optString(map, "parent");
			JSONArray path = map.getJSONArray("path");
			JSONArray resizeDir = map.getJSONArray("resizeDir");
			JSONObject shapeStyle = map.getJSONObject("shapeStyle");
			JSONObject textBlock = map.getJSONObject("textBlock");
			nodeExtension.setAnchors(anchors);
			nodeExtension.setAttribute(attribute);
			nodeExtension.setCategory(category);
			nodeExtension.setChildren(children);
			nodeExtension.setFillStyle(fillStyle);
			nodeExtension.setGroupName(groupName);
			nodeExtension.setLink(link);
			nodeExtension.setParent(parent);
			nodeExtension.setPath(path);
			nodeExtension.setResizeDir(resizeDir);
			nodeExtension.setShapeStyle(shapeStyle);
			nodeExtension.setTextBlock(textBlock);
			nodeExtension.setElementNodeType(elementNodeType);
		}
	}
}
