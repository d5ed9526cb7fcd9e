/*
 * Builds the sort list of a named group. A non-empty orderText wins, with a leading ORDER BY
 * keyword removed so the caller adds its own. Otherwise the order map is walked in the order
 * sortHashMap returns, and each Order is joined with commas, skipping entries with an empty field.
 * isDisable and isShow are plain flags set by other code.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

/**
 * A named sort order that the user picks in a data view: either a list of Order entries (keyed
 * 0..n-1 in their order) or a raw order text. A group is disabled when one of its fields is not a
 * column of the grid.
 */
public class OrderGroup extends AbstractComponent {

	private String name = "";
	private boolean show = true;
	private boolean disable = false;
	private String orderText = "";
	/**
	 * A raw map whose values must be Order objects, because toSqlString casts them.
	 */
	private HashMap order = new HashMap();

	public OrderGroup(UserContext me) {
		super(me);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public String getOrderText() {
		return orderText;
	}

	public void setOrderText(String orderText) {
		this.orderText = orderText == null ? "" : orderText;
	}

	public HashMap getOrder() {
		return order;
	}

	public void setOrder(HashMap order) {
		this.order = order;
	}

	/**
	 * The ORDER BY list of this group without the keywords: the raw order text when set, otherwise
	 * the orders joined by commas in their index order, e.g. "NAME ASC,CREATEDATE DESC".
	 */
	public String toSqlString() {
		if (!UtilString.isEmpty(orderText)) {
			String text = orderText.trim();
			// The prefix check ignores case, so "order by NAME" becomes "NAME". An orderText
			// without the keyword is returned trimmed.
			if (text.toUpperCase().startsWith("ORDER BY")) {
				text = text.substring("ORDER BY".length()).trim();
			}
			return text;
		}
		StringBuilder sb = new StringBuilder();
		Map.Entry[] entries = sortHashMap(order);
		for (Map.Entry e : entries) {
			Order o = (Order) e.getValue();
			if (UtilString.isEmpty(o.getField())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(o.toString());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toSqlString();
	}
}
