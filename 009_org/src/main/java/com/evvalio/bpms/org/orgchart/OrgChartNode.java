/*
 * Holds one chart block and renders HTML fragments for it. The block keeps its escaped display
 * text, pixel size, computed outer width, parent link, indexed children table, direct-leaf count
 * and a map of CSS styles. The builder sets the tree fields and widths through the setters, and
 * renderers then call getNodeHtmlOfMain, getNodeHtml or getVLine for markup. Render methods write
 * width or height into the persistent styles map before serializing it, so those keys stay set
 * between calls alongside any other entries.
 */
package com.evvalio.bpms.org.orgchart;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class OrgChartNode {
	/**
	 * Sibling position codes used by the renderer for the first, middle, last and only child.
	 */
	public static final int NODE_Left = -1;

	public static final int NODE_Normal = 0;

	public static final int NODE_Right = 2;

	public static final int NODE_Single = 1;
	/**
	 * HTML-escaped name shown inside the block; title keeps the same text even when innerHtml is
	 * cleared for narrow blocks.
	 */
	private String innerHtml = "";

	private String title = "";
	private final Properties styles = new Properties();
	private int blockWidth = 80;
	private int blockHeight = 60;
	private int outBlockWidth = 0;
	private boolean isRootNode = false;
	private boolean isLeafNode = false;
	private OrgChartNode parentNode = null;

	/**
	 * Keyed by Integer 0..n-1 by the builder; it starts empty, so a node without children reports
	 * size 0.
	 */
	private Hashtable nodeChildrenList = new Hashtable();

	private int layer = 0;

	/**
	 * Number of direct leaf children, raised one at a time through setLeafNodeCountAddOne.
	 */
	private int leafNodeCount = 0;

	public OrgChartNode() {
		this.innerHtml = "";
		this.blockWidth = 80;
		this.blockHeight = 60;
	}

	/**
	 * Blocks narrower than 80 px show no text, though title still holds the escaped name. A null
	 * model gives empty text, and a null name yields a null innerHtml.
	 */
	public OrgChartNode(CompanyModel model, int blockWidth, int blockHeight) {
		if (model != null) {
			this.innerHtml = escapeHtml(model.getName());
		} else {
			this.innerHtml = "";
		}
		this.title = this.innerHtml;
		if (blockWidth < 80) {
			this.innerHtml = "";
		}
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
	}

	/**
	 * Applies the same escaping and narrow-block rule as the company constructor; the four model
	 * overloads differ only in where the name comes from.
	 */
	public OrgChartNode(DepartmentModel model, int blockWidth, int blockHeight) {
		if (model != null) {
			this.innerHtml = escapeHtml(model.getName());
		} else {
			this.innerHtml = "";
		}
		this.title = this.innerHtml;
		if (blockWidth < 80) {
			this.innerHtml = "";
		}
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
	}

	public OrgChartNode(VUnitModel model, int blockWidth, int blockHeight) {
		if (model != null) {
			this.innerHtml = escapeHtml(model.getName());
		} else {
			this.innerHtml = "";
		}
		this.title = this.innerHtml;
		if (blockWidth < 80) {
			this.innerHtml = "";
		}
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
	}

	public OrgChartNode(VDeptModel model, int blockWidth, int blockHeight) {
		if (model != null) {
			this.innerHtml = escapeHtml(model.getName());
		} else {
			this.innerHtml = "";
		}
		this.title = this.innerHtml;
		if (blockWidth < 80) {
			this.innerHtml = "";
		}
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
	}

	/**
	 * Replaces the five HTML-special characters with entities so names render as text inside divs
	 * and single-quoted attributes. For example, A&B<C> becomes A&amp;B&lt;C&gt;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public int getBlockHeight() {
		return this.blockHeight;
	}

	public int getBlockWidth() {
		return this.blockWidth;
	}

	private String getDivEndTag() {
		return "</div>";
	}

	public String getInnerHtml() {
		return this.innerHtml;
	}

	/**
	 * Turns a Properties map into a single-quoted style attribute, adding px to width and height,
	 * so width 80 gives style='width:80px;'. Key order follows Properties enumeration, which is
	 * unspecified, and an empty map gives an empty string.
	 */
	private String getInnerStyle(Properties innerStyles) {
		StringBuilder sb = new StringBuilder();
		sb.append("style='");
		Enumeration keys = innerStyles.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (innerStyles.getProperty(key) != null) {
				sb.append(key);
				sb.append(":").append(innerStyles.getProperty(key));
				if ((key.toLowerCase().equals("width")) || (key.toLowerCase().equals("height"))) {
					sb.append("px");
				}
				sb.append(";");
			}
		}
		if (innerStyles.size() == 0) {
			return "";
		}
		sb.append("'");
		return sb.toString();
	}

	public int getLayer() {
		return this.layer;
	}

	public int getLeafNodeCount() {
		return this.leafNodeCount;
	}

	public String getMainLineEnd() {
		return getDivEndTag();
	}

	public String getMainLineHead() {
		return "<div class='main_line'>\n";
	}

	public Hashtable getNodeChildrenList() {
		return this.nodeChildrenList;
	}

	/**
	 * Picks the markup for a leaf by its sibling position; any unknown code falls back to the
	 * normal layout.
	 */
	public String getNodeHtml(int nodePosition) {
		if (nodePosition == NODE_Left) {
			return getNodeHtmlOfLeft();
		}

		if (nodePosition == NODE_Right) {
			return getNodeHtmlOfRight();
		}
		if (nodePosition == NODE_Single) {
			return getNodeHtmlOfSingle();
		}

		return getNodeHtmlOfNormal();
	}

	/**
	 * The outer div fixes the block size and an empty up div draws the connector. The down div
	 * carries the node's styles, with height forced to blockHeight.
	 */
	public String getNodeHtmlOfLeft() {
		StringBuilder html = new StringBuilder();

		Properties innerStyles = new Properties();
		innerStyles.setProperty("width", String.valueOf(this.blockWidth));
		innerStyles.setProperty("height", String.valueOf(this.blockHeight));
		String hw = getInnerStyle(innerStyles);

		setStyle("height", String.valueOf(this.blockHeight));
		String style = stylesToHtml();
		html.append("<div class='block_left' ").append(hw).append(">");
		html.append("<div class='block_left_up'></div>");
		html.append("<div class='block_left_down' ").append(style);
		html.append(">");
		html.append(this.innerHtml).append("</div>");
		html.append("</div>\n");
		return html.toString();
	}

	/**
	 * Writes both width and height into styles, so the width set here stays in the map for later
	 * renders.
	 */
	public String getNodeHtmlOfMain() {
		StringBuilder html = new StringBuilder();
		setStyle("width", String.valueOf(this.blockWidth));
		setStyle("height", String.valueOf(this.blockHeight));
		html.append("<div class='block_main' ");
		html.append(stylesToHtml());
		html.append(">");
		html.append(this.innerHtml);
		html.append("</div>\n");
		return html.toString();
	}

	private String getNodeHtmlOfNormal() {
		StringBuilder html = new StringBuilder();

		Properties innerStyles = new Properties();
		innerStyles.setProperty("width", String.valueOf(this.blockWidth));
		innerStyles.setProperty("height", String.valueOf(this.blockHeight));
		String hw = getInnerStyle(innerStyles);

		setStyle("height", String.valueOf(this.blockHeight));
		String style = stylesToHtml();
		html.append("<div class='block_normal' ").append(hw).append(">");
		html.append("<div class='block_normal_up'></div>");
		html.append("<div class='block_normal_down' ").append(style);
		html.append(">");
		html.append(this.innerHtml).append("</div>");
		html.append("</div>\n");
		return html.toString();
	}

	private String getNodeHtmlOfRight() {
		StringBuilder html = new StringBuilder();

		Properties innerStyles = new Properties();
		innerStyles.setProperty("width", String.valueOf(this.blockWidth));
		innerStyles.setProperty("height", String.valueOf(this.blockHeight));
		String hw = getInnerStyle(innerStyles);

		setStyle("height", String.valueOf(this.blockHeight));
		String style = stylesToHtml();
		html.append("<div class='block_right' ").append(hw).append(">");
		html.append("<div class='block_right_up'></div>");
		html.append("<div class='block_right_down' ").append(style);
		html.append(">");
		html.append(this.innerHtml).append("</div>");
		html.append("</div>\n");
		return html.toString();
	}

	/**
	 * Unlike the other positions, the connector pair is closed before the text block instead of
	 * wrapping it.
	 */
	private String getNodeHtmlOfSingle() {
		StringBuilder html = new StringBuilder();
		setStyle("width", String.valueOf(this.blockWidth));
		setStyle("height", String.valueOf(this.blockHeight));
		String style = stylesToHtml();
		html.append("<div class='block_single'>");
		html.append("<div class='block_single_up_left'></div>");
		html.append("<div class='block_single_up_right'></div>");
		html.append("</div>");
		html.append("<div class='block_single_down' ").append(style);
		html.append(">");
		html.append(this.innerHtml).append("</div>\n");
		return html.toString();
	}

	public int getOutBlockWidth() {
		return this.outBlockWidth;
	}

	public OrgChartNode getParentNode() {
		return this.parentNode;
	}

	/**
	 * Position defaults to Normal, which yields the plain v_line placed above a main_line.
	 */
	public String getVLine(int leafNodeCount) {
		return getVLine(NODE_Normal, leafNodeCount);
	}

	/**
	 * Left and Right give one-sided connectors pulled up 1 px. Single with one or more leaves
	 * gives the split connector pair, and both Single branches emit the same markup. Single with
	 * zero or negative leaves, and every other code, give a plain v_line.
	 */
	public String getVLine(int nodePosition, int leafNodeCount) {
		StringBuilder v = new StringBuilder();
		if (nodePosition == NODE_Left) {
			v.append("<div style='margin-top:-1px;'>");
			v.append("<div class='v_line_left'></div>");
			v.append("</div>\n");
		} else if (nodePosition == NODE_Right) {
			v.append("<div style='margin-top:-1px;'>");
			v.append("<div class='v_line_right'></div>");
			v.append("</div>\n");
		} else if ((nodePosition == NODE_Single) && (leafNodeCount == 1)) {
			v.append("<div class='block_single'>");
			v.append("<div class='block_single_up_left'></div>");
			v.append("<div class='block_single_up_right'></div>");
			v.append("</div>\n");
		} else if ((nodePosition == NODE_Single) && (leafNodeCount > 1)) {
			v.append("<div class='block_single'>");
			v.append("<div class='block_single_up_left'></div>");
			v.append("<div class='block_single_up_right'></div>");
			v.append("</div>\n");
		} else {
			v.append("<div class='v_line'></div>\n");
		}

		return v.toString();
	}

	public boolean isLeafNode() {
		return this.isLeafNode;
	}

	public boolean isRootNode() {
		return this.isRootNode;
	}

	public void setBlockHeight(int blockHeight) {
		this.blockHeight = blockHeight;
	}

	public void setBlockWidth(int blockWidth) {
		this.blockWidth = blockWidth;
	}

	public void setInnerHtml(String innerHtml) {
		this.innerHtml = innerHtml;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void setLeafNode(boolean isLeafNode) {
		this.isLeafNode = isLeafNode;
	}

	public void setLeafNodeCount(int leafNodeCount) {
		this.leafNodeCount = leafNodeCount;
	}

	public void setLeafNodeCountAddOne() {
		this.leafNodeCount += 1;
	}

	public void setNodeChildrenList(Hashtable nodeChildrenList) {
		this.nodeChildrenList = nodeChildrenList;
	}

	public void setOutBlockWidth(int outBlockWidth) {
		this.outBlockWidth = outBlockWidth;
	}

	public void setParentNode(OrgChartNode parentNode) {
		this.parentNode = parentNode;
	}

	public void setRootNode(boolean isRootNode) {
		this.isRootNode = isRootNode;
	}

	/**
	 * Null removes the key because Properties, being a Hashtable, rejects null values.
	 */
	public void setStyle(String name, String value) {
		if (value == null) {
			this.styles.remove(name);
		} else {
			this.styles.setProperty(name, value);
		}
	}

	/**
	 * Same serialization as getInnerStyle, applied to this node's persistent styles map.
	 */
	public String stylesToHtml() {
		StringBuilder sb = new StringBuilder();
		sb.append("style='");
		Enumeration keys = this.styles.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (this.styles.getProperty(key) != null) {
				sb.append(key);
				sb.append(":").append(this.styles.getProperty(key));
				if ((key.toLowerCase().equals("width")) || (key.toLowerCase().equals("height"))) {
					sb.append("px");
				}
				sb.append(";");
			}
		}
		if (this.styles.size() == 0) {
			return "";
		}
		sb.append("'");
		return sb.toString();
	}
}
