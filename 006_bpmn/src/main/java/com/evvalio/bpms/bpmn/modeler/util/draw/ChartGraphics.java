/*
 * Renders a thumbnail PNG of a process drawn in the designer. draw parses the JSON, splits its
 * elements into shapes (with props) and linkers (with from and to), and takes the box that holds
 * them all. It maps that box into the image with one uniform scale and centring offsets, then
 * fills the shapes through drawShape and draws the linker segments over them in grey. points gives
 * a linker's path as from, the inner points and to; both the bounding box and the line drawing
 * read it, so the two always agree.
 */
package com.evvalio.bpms.bpmn.modeler.util.draw;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 流程图缩略图：按设计器JSON（elements）绘制节点与连线，输出PNG
 */
public class ChartGraphics {

	private static final int MARGIN = 10;

	/**
	 * Draws the process of the designer JSON (its "elements": shapes with props x, y, w, h, and
	 * linkers with from, points and to) scaled to fit width x height, and returns the PNG bytes.
	 * A null width or height takes the size of the drawing itself. JSON without elements gives an
	 * empty array.
	 */
	public byte[] draw(String json, Integer width, Integer height) throws IOException {
		if (json == null || json.trim().length() == 0) {
			return new byte[0];
		}
		JSONObject chart = JSONObject.parseObject(json);
		JSONObject elements = chart.getJSONObject("elements");
		if (elements == null || elements.isEmpty()) {
			return new byte[0];
		}
		List<JSONObject> shapes = new ArrayList<JSONObject>();
		List<JSONObject> linkers = new ArrayList<JSONObject>();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Object o : elements.values()) {
			if (!(o instanceof JSONObject)) {
				continue;
			}
			JSONObject e = (JSONObject) o;
			JSONObject props = e.getJSONObject("props");
			// An element with both from and to counts as a linker even when it also has props, and
			// its extent is that of its path points, not of props.
			if (e.containsKey("from") && e.containsKey("to")) {
				linkers.add(e);
				for (JSONObject p : points(e)) {
					minX = Math.min(minX, p.getDoubleValue("x"));
					minY = Math.min(minY, p.getDoubleValue("y"));
					maxX = Math.max(maxX, p.getDoubleValue("x"));
					maxY = Math.max(maxY, p.getDoubleValue("y"));
				}
			} else if (props != null) {
				shapes.add(e);
				minX = Math.min(minX, props.getDoubleValue("x"));
				minY = Math.min(minY, props.getDoubleValue("y"));
				maxX = Math.max(maxX, props.getDoubleValue("x") + props.getDoubleValue("w"));
				maxY = Math.max(maxY, props.getDoubleValue("y") + props.getDoubleValue("h"));
			}
		}
		if (shapes.isEmpty() && linkers.isEmpty()) {
			return new byte[0];
		}
		// Floored at 1 so that a single point or a zero-width drawing cannot divide by zero in the
		// scale below.
		double chartW = Math.max(1, maxX - minX);
		double chartH = Math.max(1, maxY - minY);
		int w = width == null ? (int) chartW + 2 * MARGIN : width;
		int h = height == null ? (int) chartH + 2 * MARGIN : height;
		// One scale for both axes keeps the aspect ratio: a 400 x 200 drawing in a 220 x 220 image
		// has 200 x 200 inside the margins, so scale = min(200/400, 200/200) = 0.5.
		double scale = Math.min((w - 2.0 * MARGIN) / chartW, (h - 2.0 * MARGIN) / chartH);
		// A width or height of 2 * MARGIN or less makes the scale zero or negative, and drawing
		// then falls back to 1:1.
		if (scale <= 0) {
			scale = 1;
		}

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			AffineTransform t = new AffineTransform();
			// The transforms apply to points in reverse order: the box is shifted to start at 0,0,
			// then scaled, then moved past the margin and centred in the spare room. In the
			// example above the scaled drawing is 200 x 100, so the y offset is 10 + (200 - 100) /
			// 2 = 60.
			t.translate(MARGIN + (w - 2 * MARGIN - chartW * scale) / 2, MARGIN + (h - 2 * MARGIN - chartH * scale) / 2);
			t.scale(scale, scale);
			t.translate(-minX, -minY);
			g.transform(t);
			// When the drawing is shrunk, the stroke widens in drawing units so that it stays
			// about one pixel in the image; when it is enlarged, the stroke stays at 1 unit and
			// grows with the scale.
			g.setStroke(new BasicStroke((float) Math.max(1, 1 / scale)));
			for (JSONObject e : shapes) {
				drawShape(g, e);
			}
			g.setColor(new Color(0x66, 0x66, 0x66));
			for (JSONObject e : linkers) {
				List<JSONObject> ps = points(e);
				for (int i = 1; i < ps.size(); i++) {
					g.drawLine((int) ps.get(i - 1).getDoubleValue("x"), (int) ps.get(i - 1).getDoubleValue("y"), (int) ps.get(i).getDoubleValue("x"), (int) ps.get(i).getDoubleValue("y"));
				}
			}
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * Picks the figure from the lower-cased name. A name ending in event gives an oval, red-tinted
	 * when it starts with end and green otherwise. A name ending in gateway gives a diamond, and
	 * lane, pool or names starting with horizontal or vertical give an unfilled frame. Anything
	 * else, including a missing name, gives a rounded box.
	 */
	private void drawShape(Graphics2D g, JSONObject e) {
		JSONObject props = e.getJSONObject("props");
		int x = (int) props.getDoubleValue("x");
		int y = (int) props.getDoubleValue("y");
		int w = (int) props.getDoubleValue("w");
		int h = (int) props.getDoubleValue("h");
		String name = e.getString("name") == null ? "" : e.getString("name").toLowerCase();
		if (name.endsWith("event")) {
			g.setColor(name.startsWith("end") ? new Color(0xF5, 0xC6, 0xC6) : new Color(0xD5, 0xEE, 0xD0));
			g.fillOval(x, y, w, h);
			g.setColor(new Color(0x55, 0x55, 0x55));
			g.drawOval(x, y, w, h);
		} else if (name.endsWith("gateway")) {
			// The diamond's corners are the midpoints of the box's sides: x=0, y=0, w=40, h=40
			// gives (20,0), (40,20), (20,40), (0,20).
			int[] xs = { x + w / 2, x + w, x + w / 2, x };
			int[] ys = { y, y + h / 2, y + h, y + h / 2 };
			g.setColor(new Color(0xFF, 0xF1, 0xC1));
			g.fillPolygon(xs, ys, 4);
			g.setColor(new Color(0x55, 0x55, 0x55));
			g.drawPolygon(xs, ys, 4);
		} else if (name.equals("lane") || name.equals("pool") || name.startsWith("horizontal") || name.startsWith("vertical")) {
			g.setColor(new Color(0x99, 0x99, 0x99));
			g.drawRect(x, y, w, h);
		} else {
			g.setColor(new Color(0xE3, 0xEE, 0xFB));
			g.fillRoundRect(x, y, w, h, 10, 10);
			g.setColor(new Color(0x55, 0x55, 0x55));
			g.drawRoundRect(x, y, w, h, 10, 10);
		}
	}

	/** from, points and to of a linker, in drawing order */
	private List<JSONObject> points(JSONObject linker) {
		List<JSONObject> ps = new ArrayList<JSONObject>();
		// Values of from, points or to that are not objects are skipped, so a malformed linker
		// yields a shorter list and fewer segments, or none.
		if (linker.get("from") instanceof JSONObject) {
			ps.add(linker.getJSONObject("from"));
		}
		Object points = linker.get("points");
		if (points instanceof JSONArray) {
			for (Object p : (JSONArray) points) {
				if (p instanceof JSONObject) {
					ps.add((JSONObject) p);
				}
			}
		}
		if (linker.get("to") instanceof JSONObject) {
			ps.add(linker.getJSONObject("to"));
		}
		return ps;
	}
}
