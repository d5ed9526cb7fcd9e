/*
 * Helpers that turn a designer diagram's JSON into the pieces a BPMN model needs.
 * getElementsJSONObjectToArray flattens the keyed "elements" map into an array, which the linker
 * lookups and getLaneChildren then scan. Linkers are matched to a node by their from or to id. A
 * shape belongs to a lane when the axis-aligned box around its rotated corners lies wholly inside
 * the lane's props. setLableBoundFormDesignerToBPMN places a label by adding the shape's position
 * to a text-block offset, which getVal may compute by evaluating an expression over the block's w
 * and h; every method is static and none keeps state between calls.
 */
package com.evvalio.bpms.bpmn.modeler.io.helper;

import com.evvalio.bpms.bpmn.modeler.diagram.dc.BoundsModel;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * 将json对象转换成bpmnJson对象的工具类
 */
public class JsonToBpmnUtil {
	/**
	 * Collects the values of the "elements" object into a new array in the map's iteration order.
	 * When the key is missing the result is empty, and a value that is not a JSON object fails the
	 * cast with a ClassCastException.
	 */
	public static JSONArray getElementsJSONObjectToArray(JSONObject obj) {
		JSONArray elements = new JSONArray();
		JSONObject json = (JSONObject) obj.get("elements");
		if (json != null) {
			Iterator it = json.values().iterator();
			while (it.hasNext()) {
				JSONObject element = (JSONObject) it.next();
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * Returns the ids of every linker whose "from" id equals the node's id, that is the node's
	 * outgoing connections, in the order they occur in elements. Non-linker elements are skipped
	 * before "from" is read, so they need no such field.
	 */
	public static JSONArray getOutLinkersJSONOArray(JSONArray elements, JSONObject nodeElement) {
		JSONArray outLinkers = new JSONArray();
		for (int j = 0; j < elements.size(); j++) {
			JSONObject element = elements.getJSONObject(j);
			if (UtilJson.optString(element,"name").equals("linker")) {
				String linkFormId = UtilJson.optString(element.getJSONObject("from"),"id");
				String nodeElementId = UtilJson.optString(nodeElement,"id");
				if (linkFormId.equals(nodeElementId)) {
					outLinkers.add(UtilJson.optString(element,"id"));
				}
			}
		}
		return outLinkers;
	}

	/**
	 * Mirrors getOutLinkersJSONOArray but matches on the linker's "to" id, so it yields the node's
	 * incoming connections; the local list keeps the name outLinkers.
	 */
	public static JSONArray getInLinkersJSONOArray(JSONArray elements, JSONObject nodeElement) {
		JSONArray outLinkers = new JSONArray();
		for (int j = 0; j < elements.size(); j++) {
			JSONObject element = elements.getJSONObject(j);
			if (UtilJson.optString(element,"name").equals("linker")) {
				String linkToId = UtilJson.optString(element.getJSONObject("to"),"id");
				String nodeElementId = UtilJson.optString(nodeElement,"id");
				if (linkToId.equals(nodeElementId)) {
					outLinkers.add(UtilJson.optString(element,"id"));
				}
			}
		}
		return outLinkers;
	}

	/**
	 * The node type is the element's "name" passed through getTerminateType, which hands it back
	 * as the same string.
	 */
	public static String getNodeType(JSONObject element) {
		String nodeType = UtilJson.optString(element,"name");
		nodeType = getTerminateType(nodeType);
		return nodeType;
	}

	public static String getTerminateType(String nodeType) {
		if (nodeType.equals("terminateEndEvent")) {
			nodeType = "terminateEndEvent";
		}
		return nodeType;
	}

	/**
	 * 设置文本显示框的位置
	 * 
	 * @param lableBound
	 * @param props
	 * @param textBlock
	 */
	public static void setLableBoundFormDesignerToBPMN(BoundsModel lableBound,
			JSONObject props, JSONObject textBlock) {
		// The label position is the shape's props x/y plus the text block's x/y offset. For
		// example, props x 100 and an offset of "w/2" with w 40 gives 120; missing props keys read
		// as 0 through getDoubleValue.
		Double px = props.getDoubleValue("x");
		Double py = props.getDoubleValue("y");
		Double xval=0.0;
		Double yval=0.0;
		// getVal returns "0" for a null text block, so this parse succeeds; a result that is not
		// numeric makes Double.valueOf throw NumberFormatException, which this method does not
		// catch.
		String ttx=getVal(textBlock, "x");
		xval=Double.valueOf(ttx);
		String tty=getVal(textBlock, "y");
		yval=Double.valueOf(tty);
		// For a null block these checks give 0, the same value getVal already produced.
		Double tx = textBlock == null ? 0 :xval;
		Double ty = textBlock == null ? 0 : yval;
		Double x = px + tx;
		Double y = py + ty;
		// Coordinates are stored as strings in Double form, for example "120.0".
		lableBound.setX(String.valueOf(x));
		lableBound.setY(String.valueOf(y));
	}

	/**
	 * Returns the text block's coordinate as a string, starting from "0". A value containing the
	 * letter w or h has every w and h replaced by the block's own w and h values, and the result
	 * is evaluated as JavaScript. For example, "w/2-10" with w 100 becomes "100/2-10" and yields
	 * "40".
	 */
	private static String getVal(JSONObject textBlock, String flag) {
		String val="0";
		// Failures anywhere below are swallowed by the outer catch, so the caller gets whatever
		// val held when the exception occurred.
		try {
			if(textBlock!=null&& UtilJson.optString(textBlock, flag)!=null && (UtilJson.optString(textBlock, flag).indexOf("w")>-1||UtilJson.optString(textBlock, flag).indexOf("h")>-1)){
				val=UtilJson.optString(textBlock, flag).replaceAll("w",  UtilJson.optString(textBlock, "w")).replaceAll("h", UtilJson.optString(textBlock, "h"));
				try {
					// Context.enter binds a Rhino context to the current thread, and the
					// Context.exit in finally must pair with it, so each evaluation enters and
					// leaves exactly once even when the script throws.
					Context cx = Context.enter();
					// evaluate the position expression without access to Java classes
					Scriptable scope = cx.initSafeStandardObjects();
					Object result = cx.evaluateString(scope, val, null, 1, null);
					// Context.toString renders the result in JavaScript form, for example 40
					// rather than 40.0.
					val = Context.toString(result);
				}
				finally {
					Context.exit();
				}
			}
		} catch (Exception e) {
		}
		return val;
	}
	
	

	/**
	 * 转换json对象
	 * @param jsonStr
	 * @return
	 */
	public static JSONObject strToJson(String jsonStr) {
		// An empty string yields a new empty object instead of reaching the parser; any other text
		// goes to fastjson and must describe a JSON object.
		JSONObject json = null;
		String text="";
		text = jsonStr;
		if (!text.equals("")) {
			json = JSONObject.parseObject(text);
		} else {
			json = new JSONObject();
		}
		return json;
	}

	/**
	 * Returns the ids of the shapes lying inside the lane. A shape qualifies when it is not the
	 * lane itself, is not a linker and is not flagged as a container. Its rotation-adjusted box
	 * must also fit wholly within the lane's props box.
	 */
	public static JSONArray getLaneChildren(JSONObject laneShape,JSONArray elements) {
		JSONArray children=new JSONArray();
		for (int i = 0; i < elements.size(); i++) {
	         JSONObject shape = elements.getJSONObject(i);
	         String shapeId=UtilJson.optString(shape,"id");
	         String lanshapeId=UtilJson.optString(laneShape,"id");
	         // The duplicate test looks for shapeId as text within the serialized children array,
	         // so an id already collected is not added a second time.
	         if(!lanshapeId.equals(shapeId)&&children.toString().indexOf(shapeId)<0){
                 JSONObject attribute=shape.getJSONObject("attribute");
	        	 // A missing attribute object, or a container value of "" or "false", counts as a
	        	 // non-container.
	        	 if((attribute==null ||UtilJson.optString(attribute, "container").equals("") || UtilJson.optString(attribute, "container").equals("false")) && !UtilJson.optString(shape, "name").equals("linker")){
	        		 JSONObject rotatedProps = getShapeBox(shape);
		        	 // Containment is inclusive, so a shape whose edge touches the lane border
		        	 // still counts as a child.
		        	 if(rectInRect(rotatedProps,laneShape.getJSONObject("props"))){
		        		 children.add(shapeId);
		        	 }
	        	 }
	         }
	    }
		return children;
	}

	/**
	 * Reads the shape's "angle" from props; it is 0 when absent, in which case getRotatedBox hands
	 * back props itself.
	 */
	private static JSONObject getShapeBox(JSONObject shape) {
		JSONObject props=shape.getJSONObject("props");
		double angle = props.getDoubleValue("angle");
		return getRotatedBox(props, angle, null);
	}

	/**
	 * Rotates the four corners of pos about center, which defaults to the box's middle when null,
	 * and returns the axis-aligned box enclosing them. Example: a 40x20 box at (0,0) turned by π/2
	 * about (20,10) becomes a 20x40 box at (10,-10). With angle 0 the same pos object is returned,
	 * not a copy.
	 */
	private static JSONObject getRotatedBox(JSONObject pos, double angle, JSONObject center) {
		if (angle == 0) {
	        return pos;
	    }
	    if (center == null) {
	    	center = new JSONObject();
	        center.put("x",pos.getDoubleValue("x") + pos.getDoubleValue("w")/2);
	        center.put("y",pos.getDoubleValue("y") + pos.getDoubleValue("h")/2);
	    }
	    JSONObject p1p=new JSONObject();
	    JSONObject p2p=new JSONObject();
	    JSONObject p3p=new JSONObject();
	    JSONObject p4p=new JSONObject();
	    
	    p1p.put("x",pos.getDoubleValue("x"));p1p.put("y",pos.getDoubleValue("y"));  
	    p2p.put("x",pos.getDoubleValue("x") + pos.getDoubleValue("w"));p2p.put("y",pos.getDoubleValue("y")); 
	    p3p.put("x",pos.getDoubleValue("x") + pos.getDoubleValue("w"));p3p.put("y",pos.getDoubleValue("y") + pos.getDoubleValue("h"));
	    p4p.put("x",pos.getDoubleValue("x"));p4p.put("y",pos.getDoubleValue("y") + pos.getDoubleValue("h"));
	    
	    JSONObject p1 = getRotated(center, p1p, angle);
	    JSONObject p2 = getRotated(center, p2p, angle);
	    JSONObject p3 = getRotated(center, p3p, angle);
	    JSONObject p4 = getRotated(center, p4p, angle);

	    // The min and max over the rotated corners give the enclosing box's edges; width and
	    // height are the differences between them.
	    double minX = getMin(p1.getDoubleValue("x"),p2.getDoubleValue("x"),p3.getDoubleValue("x"),p4.getDoubleValue("x"));
	    double maxX = getMax(p1.getDoubleValue("x"),p2.getDoubleValue("x"),p3.getDoubleValue("x"),p4.getDoubleValue("x"));
	    double minY = getMin(p1.getDoubleValue("y"),p2.getDoubleValue("y"),p3.getDoubleValue("y"),p4.getDoubleValue("y"));
	    double maxY = getMax(p1.getDoubleValue("y"),p2.getDoubleValue("y"),p3.getDoubleValue("y"),p4.getDoubleValue("y"));
	    JSONObject json = new JSONObject();
	    json.put("x", minX);
	    json.put("y", minY);
	    json.put("w", maxX - minX);
	    json.put("h", maxY - minY);
	    return json;
	}

	private static double getMax(double p1, double p2, double p3, double p4) {
		double[] p={p1,p2,p3,p4};
		double max=p[0];
		for(int i=0;i<p.length;i++){
			if(p[i]>=max){
				max=p[i];
			}
		}
		return max;
	}

	private static double getMin(double p1, double p2, double p3, double p4) {
		double[] p={p1,p2,p3,p4};
		double min=p[0];
		for(int i=1;i<p.length;i++){
			if(p[i]<=min){
				min=p[i];
			}
		}
		return min;
	}

	/**
	 * Rotates point about center by angle radians, clockwise on screen because y grows downward.
	 * The point's bearing is measured clockwise from straight up: atan of |dx|/|dy| gives the
	 * angle from the vertical, and the branches below move it into the correct quadrant. A point
	 * at the center, or a zero angle, returns the input object itself.
	 */
	private static JSONObject getRotated(JSONObject center, JSONObject point, double angle) {
		double r = measureDistance(center, point);
	    
	    if (r == 0 || angle == 0) {
	        return point;
	    }
	    // When dy is 0 and dx is not, the quotient is infinite and atan yields π/2, a horizontal
	    // bearing; the r==0 check has already excluded the case where both are 0.
	    double pointAngle = Math.atan(Math.abs(point.getDoubleValue("x") -center.getDoubleValue("x"))/Math.abs(center.getDoubleValue("y") - point.getDoubleValue("y")));
	   
	    // Lower right gives a bearing of π minus a, lower left π plus a, upper left 2π minus a,
	    // and upper right keeps a unchanged.
	    if (point.getDoubleValue("x") >=center.getDoubleValue("x") && point.getDoubleValue("y")>=center.getDoubleValue("y")) {
	        pointAngle = Math.PI - pointAngle;
	    }
	    else if (point.getDoubleValue("x") <=center.getDoubleValue("x") &&point.getDoubleValue("y") >= center.getDoubleValue("y")) {
	        pointAngle = Math.PI + pointAngle;
	    }
	    else if (point.getDoubleValue("x") <=center.getDoubleValue("x") && point.getDoubleValue("y") <=center.getDoubleValue("y")) {
	        pointAngle = 2 * Math.PI - pointAngle;
	    }
	    pointAngle %= 2 * Math.PI;
	    
	    // Example: center (0,0) and point (10,0) give a bearing of π/2; rotating by π/2 gives π,
	    // so the result is (sin π·10, −cos π·10) = (0,10), directly below the center.
	    double rotateAngle = (pointAngle + angle) % (2 * Math.PI);
	    JSONObject result = new JSONObject();
	    // Using sin for x and minus cos for y turns the clockwise-from-up bearing back into screen
	    // coordinates.
	    result.put("x",center.getDoubleValue("x") + Math.sin(rotateAngle)* r);
	    result.put("y",center.getDoubleValue("y") - Math.cos(rotateAngle)* r);
	    return result;
	}

	private static double measureDistance(JSONObject p1, JSONObject p2) {
		double h = p2.getDoubleValue("y") - p1.getDoubleValue("y");
	    double w = p2.getDoubleValue("x")- p1.getDoubleValue("x");
	    return Math.sqrt(Math.pow(h, 2) + Math.pow(w, 2));
	}

	/**
	 * True when all four corners of rect lie in containerRect; for two axis-aligned boxes this
	 * means rect is wholly contained. Missing keys read as 0.
	 */
	private static boolean rectInRect(JSONObject rect, JSONObject containerRect) {
		JSONObject p1=new JSONObject();
	    JSONObject p2=new JSONObject();
	    JSONObject p3=new JSONObject();
	    JSONObject p4=new JSONObject();
	    
	    p1.put("x",rect.getDoubleValue("x"));p1.put("y",rect.getDoubleValue("y"));  
	    p2.put("x",rect.getDoubleValue("x") + rect.getDoubleValue("w"));p2.put("y",rect.getDoubleValue("y")); 
	    p3.put("x",rect.getDoubleValue("x") + rect.getDoubleValue("w"));p3.put("y",rect.getDoubleValue("y") + rect.getDoubleValue("h"));
	    p4.put("x",rect.getDoubleValue("x"));p4.put("y",rect.getDoubleValue("y") + rect.getDoubleValue("h"));
		
		
		if(pointInRect(p1.getDoubleValue("x"), p1.getDoubleValue("y"), containerRect) 
				&& pointInRect(p2.getDoubleValue("x"), p2.getDoubleValue("y"), containerRect) 
				&& pointInRect(p3.getDoubleValue("x"), p3.getDoubleValue("y"), containerRect) 
				&& pointInRect(p4.getDoubleValue("x"), p4.getDoubleValue("y"), containerRect)){
			return true;
		}
		return false;
	}

	private static boolean pointInRect(double px, double py, JSONObject rect) {
		// All four bounds are inclusive, so a point on the rectangle's edge counts as inside.
		if(px >= rect.getDoubleValue("x") && px <= rect.getDoubleValue("x") + rect.getDoubleValue("w") && py >= rect.getDoubleValue("y") && py <= rect.getDoubleValue("y") + rect.getDoubleValue("h")){
			return true;
		}
		return false;
	}
}
